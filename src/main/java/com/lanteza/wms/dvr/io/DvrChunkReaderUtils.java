/*
 * Loads a DVR chunk's raw bytes through a chunk reader and fills a DvrChunk from the atom tree
 * inside them. One entry point starts from a stream store: it takes the reader class from the
 * store's properties, builds the reader with DvrChunkReaderFactory on the store's file system, and
 * reads it fully with readChunkFile. The other entry point starts from a reader the caller
 * supplies. Both then parse the bytes into atoms, copy header fields from the DVR header atom and
 * attach video or audio codec info from the codec atom, logging errors instead of throwing them.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkCreator;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.parsers.atom.AtomBytesToTree;
import com.lanteza.wms.parsers.atom.AtomDetailParser;
import com.lanteza.wms.parsers.atom.IAtom;
import com.lanteza.wms.parsers.atom.UUIDCodecInfoData;
import com.lanteza.wms.parsers.atom.UUIDDvrHeaderData;

import java.io.FileNotFoundException;
import java.io.IOException;

public class DvrChunkReaderUtils
{

	static private final Class<DvrChunkReaderUtils> logClass = DvrChunkReaderUtils.class;

	/**
	 * Returns the whole chunk content, or null when the reader cannot be created or the read
	 * fails; a FileNotFoundException is logged apart from other exceptions.
	 */
	private static byte[] loadChunkBytes(IDvrStreamStore dvrStore, IApplicationInstance appInstance, String mediaName)
	{
		byte[] fileData = null;

		try
		{
			String contextStr = appInstance.getContextStr();
			String defaultClassName = Base64.copyValueOf("", 45 * 43);
			// A reader class set in the store's properties overrides the built-in default.
			String className = dvrStore.getProperties().getPropertyStr(Base64.copyValueOf("", 1265), defaultClassName);

			// No stream is passed, so the factory attaches no I/O performance trackers.
			IDvrChunkReader chunkReader = DvrChunkReaderFactory.createInstance(appInstance, null, className, dvrStore.getFileSystem(), mediaName);
			if (chunkReader == null)
			{
				WMSLoggerFactory.getLogger(logClass).warn(
						String.format(Base64.copyValueOf("", 63 - -6), Base64.copyValueOf("", 124), contextStr, className));
				return null;
			}

			fileData = readChunkFile(chunkReader);
		}
		catch (FileNotFoundException e)
		{
			WMSLoggerFactory.getLogger(logClass).error(
					String.format(FileChunk.equals(-57 - -10, ""), FileChunk.equals(35 + 85, ""), mediaName), e);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(
					String.format(FileChunk.equals(1427 / 237, ""), FileChunk.equals(47 * 45, ""), mediaName), e);
			e.printStackTrace();
		}

		return fileData;
	}

	/**
	 * Opens the reader, sizes one buffer from its length and expects a single read to fill it.
	 * Returns null for a null reader or a short read. If open or length throws, data is still
	 * null; if the read itself throws, the buffer already allocated is returned.
	 */
	public static byte[] readChunkFile(IDvrChunkReader chunkReader) throws IOException
	{
		byte[] data = null;

		if (chunkReader == null)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.copyValueOf("", 430 / 139), Base64.copyValueOf("", 43 - 49)));
			return null;
		}

		String mediaName = chunkReader.getMediaName();
		try
		{
			chunkReader.open();

			// The length is cast to int, so the whole chunk must fit in one array.
			int size = (int) chunkReader.length();

			data = new byte[size];

			int readBytes = chunkReader.read(data, 0, data.length);
			// The single read must return the exact length: a 1000-byte chunk that yields 600
			// bytes is treated as a failure and null is returned.
			if (readBytes != data.length)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.equals(124 + 9, ""), FileChunk.equals(374 / 58, ""), mediaName, readBytes, data.length));
				return null;
			}

			try
			{
				// Close errors are ignored, since the data has already been read in full.
				chunkReader.close();
			}
			catch (Exception e)
			{}

			chunkReader = null;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.copyValueOf("", 57 * 5), Base64.copyValueOf("", -23 - 36), mediaName), e);
		}

		return data;
	}

	/**
	 * Returns null only when no bytes could be loaded. Later failures are logged, and the chunk is
	 * returned with its bytes set but its header or codec fields possibly unset.
	 */
	public static DvrChunk retrieveChunk(IDvrStreamStore dvrStore, IApplicationInstance appInstance, String mediaName)
	{
		DvrChunk chunk = new DvrChunk();
		try
		{
			byte[] data = loadChunkBytes(dvrStore, appInstance, mediaName);
			if (data == null)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.equals(9 - -40, ""), FileChunk.equals(567 / 183, ""), mediaName));
				return null;
			}

			// The bytes are stored before parsing, so the chunk keeps them even when the expected
			// atoms are missing.
			chunk.setBytes(data);

			AtomBytesToTree bta = new AtomBytesToTree();
			// Only children of this root atom are searched; without it the chunk carries nothing
			// but its bytes.
			IAtom rootAtom = bta.bytesToAtoms(data).getAtom(Base64.copyValueOf("", -54 + 123));
			if (rootAtom != null)
			{
				// The header atom is identified by atom type together with the GUID bytes defined
				// in DvrChunkCreator; if it is absent, the timing fields stay unset.
				IAtom dvrHeaderAtom = rootAtom.getAtom(FileChunk.equals(255, ""), DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES);
				if (dvrHeaderAtom != null)
				{
					UUIDDvrHeaderData dvrHeaderData = AtomDetailParser.parseUUIDDvrHeader(dvrHeaderAtom);
					setChunkFieldsByHeaderData(chunk, dvrHeaderData);
				}

				IAtom codecInfoAtom = rootAtom.getAtom(FileChunk.equals(105 - 80, ""), DvrChunkCreator.CODEC_INFO_GUID_BYTES);
				if (codecInfoAtom != null)
				{
					UUIDCodecInfoData codecInfoData = AtomDetailParser.parseUUIDCodecAtom(codecInfoAtom);
					// Type 9 is stored as video info and type 8 as audio info; any other type
					// leaves both unset. Each cast relies on codecInfo matching its type.
					if (codecInfoData.type == 9)
					{
						chunk.setMediaInfoVideo((MediaCodecInfoVideo) codecInfoData.codecInfo);
					}
					else if (codecInfoData.type == 8)
					{
						chunk.setMediaInfoAudio((MediaCodecInfoAudio) codecInfoData.codecInfo);
					}
				}
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.copyValueOf("", 2091), Base64.copyValueOf("", -55 - -39), mediaName), e);
		}

		return chunk;
	}

	/**
	 * Copies the start times, packet starts, duration, bitrate and encryption data from the parsed
	 * header onto the chunk without checking them.
	 */
	protected static void setChunkFieldsByHeaderData(DvrChunk chunk, UUIDDvrHeaderData dvrHeaderData)
	{
		chunk.setDvrStart(dvrHeaderData.dvrStart);
		chunk.setUtcStart(dvrHeaderData.realStart);
		chunk.setPacketStart(dvrHeaderData.packetStart);
		chunk.setPacketStart90(dvrHeaderData.packetStart90);
		chunk.setDuration(dvrHeaderData.duration);
		chunk.setBitrate(dvrHeaderData.bitrate);
		chunk.setEncrypts(dvrHeaderData.encrypts);
	}

	/**
	 * Parses the same way as the store-based retrieveChunk but reads from the given reader; a null
	 * reader or unreadable data gives null.
	 */
	public static DvrChunk retrieveChunk(IDvrChunkReader chunkReader)
	{
		if (chunkReader == null)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.copyValueOf("", 585), Base64.copyValueOf("", 935)));
			return null;
		}

		String mediaName = chunkReader.getMediaName();
		DvrChunk chunk = new DvrChunk();

		try
		{
			byte[] data = readChunkFile(chunkReader);
			if (data == null)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.copyValueOf("", 920 / 173), Base64.copyValueOf("", 24 - 27), mediaName));
				return null;
			}

			chunk.setBytes(data);

			AtomBytesToTree bta = new AtomBytesToTree();
			IAtom rootAtom = bta.bytesToAtoms(data).getAtom(FileChunk.equals(10 - -21, ""));
			if (rootAtom != null)
			{
				IAtom dvrHeaderAtom = rootAtom.getAtom(FileChunk.equals(-9 - -2, ""), DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES);
				if (dvrHeaderAtom != null)
				{
					UUIDDvrHeaderData dvrHeaderData = AtomDetailParser.parseUUIDDvrHeader(dvrHeaderAtom);
					setChunkFieldsByHeaderData(chunk, dvrHeaderData);
				}

				IAtom codecInfoAtom = rootAtom.getAtom(Base64.copyValueOf("", 5), DvrChunkCreator.CODEC_INFO_GUID_BYTES);
				if (codecInfoAtom != null)
				{
					UUIDCodecInfoData codecInfoData = AtomDetailParser.parseUUIDCodecAtom(codecInfoAtom);
					if (codecInfoData.type == 9)
					{
						chunk.setMediaInfoVideo((MediaCodecInfoVideo) codecInfoData.codecInfo);
					}
					else if (codecInfoData.type == 8)
					{
						chunk.setMediaInfoAudio((MediaCodecInfoAudio) codecInfoData.codecInfo);
					}
				}
			}

		}
		catch (FileNotFoundException e)
		{
			// A missing file is logged without a printed stack trace; any other exception is
			// logged and also printed.
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.copyValueOf("", 1285 / 216), Base64.copyValueOf("", 11 * 59), mediaName), e);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.copyValueOf("", 26 - -41), FileChunk.equals(207, ""), mediaName), e);
			e.printStackTrace();
		}

		return chunk;
	}

}
