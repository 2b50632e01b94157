/*
 * Turns the raw data of fragment atoms into value objects, with one static parser for each kind of
 * atom. Each parser first checks through hasData that the atom and its data exist and are long
 * enough, and returns null if not. It then moves a position through the data and reads fixed
 * fields, or fields chosen by flags, with BufferUtils. The uuid parsers skip the guid by the
 * length of the writers' own guid arrays, so a change to a writer's guid length also moves where
 * these parsers read.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.dvr.DvrChunkCreator;
import com.lanteza.wms.dvr.DvrEncryptionInfoHolder;
import com.lanteza.wms.dvr.DvrOnMetadataChunkWriter;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoBase;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the data of the fragment atoms that the MP4 fragment and DVR chunk writers make: movie
 * fragment header, track fragment header, track run, sample dependencies and the uuid atoms
 * (guid, version, flags, then their fields). Each uuid atom starts with the guid its writer puts
 * there, so its fields start after as many bytes.
 */
public class AtomDetailParser
{
	/**
	 * One version byte followed by three flag bytes, which is how these atoms' data begins.
	 */
	public static final int VERSIONFLAGS_SIZE = 4;

	private static int getInt(byte[] data, int offset, int len)
	{
		return BufferUtils.byteArrayToInt(data, offset, len);
	}

	private static long getLong(byte[] data, int offset, int len)
	{
		return BufferUtils.byteArrayToLong(data, offset, len);
	}

	private static boolean hasData(IAtom atom, int minLen)
	{
		// A null atom, null data or data shorter than minLen all make the calling parser return
		// null instead of throwing.
		return atom != null && atom.getData() != null && atom.getDataLen() >= minLen;
	}

	public static MfhdData parseMfhdAtom(IAtom atom)
	{
		// Needs eight bytes: the version and flags, then the fragment sequence number at offset 4.
		if (!hasData(atom, 8))
			return null;
		return new MfhdData(getInt(atom.getData(), 4, 4));
	}

	public static TfhdData parseTfhdAtom(IAtom atom)
	{
		if (!hasData(atom, 8))
			return null;
		byte[] data = atom.getData();
		int version = data[0] & 0xFF;
		// The flags are the three bytes after the version byte.
		int flags = getInt(data, 1, 3);
		int trackId = getInt(data, 4, 4);
		int pos = 8;
		// -1 marks a field that the flags leave out.
		long baseDataOffset = -1;
		int sampleDescriptionIndex = -1;
		int defaultSampleDuration = -1;
		int defaultSampleSize = -1;
		int defaultSampleFlags = -1;
		// The optional fields follow in this fixed order, each present only when its bit is set,
		// and pos moves past each one read; for example, flags 0x18 puts the default duration at
		// offset 8 and the default size at offset 12.
		if ((flags & 0x01) != 0)
		{
			baseDataOffset = getLong(data, pos, 8);
			pos += 8;
		}
		if ((flags & 0x02) != 0)
		{
			sampleDescriptionIndex = getInt(data, pos, 4);
			pos += 4;
		}
		if ((flags & 0x08) != 0)
		{
			defaultSampleDuration = getInt(data, pos, 4);
			pos += 4;
		}
		if ((flags & 0x10) != 0)
		{
			defaultSampleSize = getInt(data, pos, 4);
			pos += 4;
		}
		// This is the last field, so pos needs no advance.
		if ((flags & 0x20) != 0)
			defaultSampleFlags = getInt(data, pos, 4);
		return new TfhdData(version, flags, trackId, baseDataOffset, sampleDescriptionIndex, defaultSampleDuration, defaultSampleSize, defaultSampleFlags);
	}

	public static TrunData parseTrunAtom(IAtom atom)
	{
		if (!hasData(atom, 8))
			return null;
		byte[] data = atom.getData();
		int version = data[0] & 0xFF;
		int flags = getInt(data, 1, 3);
		int sampleCount = getInt(data, 4, 4);
		int pos = 8;
		// Header fields that the flags leave out stay -1, while per-sample fields left out below
		// read as 0.
		int dataOffset = -1;
		int firstSampleFlags = -1;
		if ((flags & MP4FragmentWriter.MP4_TRUN_DATA_OFFSET) != 0)
		{
			dataOffset = getInt(data, pos, 4);
			pos += 4;
		}
		if ((flags & MP4FragmentWriter.MP4_TRUN_FIRST_FLAGS) != 0)
		{
			firstSampleFlags = getInt(data, pos, 4);
			pos += 4;
		}
		List<TrunDataRecord> records = new ArrayList<TrunDataRecord>();
		// Each record holds only the fields its flags select, in the order duration, size, flags,
		// time offset; with only duration and size set, every record is 8 bytes, so sample i
		// starts 8 * i bytes after the header fields.
		for (int i = 0; i < sampleCount; i++)
		{
			int duration = 0, size = 0, sampleFlags = 0, ctts = 0;
			if ((flags & MP4FragmentWriter.MP4_TRUN_SAMPLE_DURATION) != 0)
			{
				duration = getInt(data, pos, 4);
				pos += 4;
			}
			if ((flags & MP4FragmentWriter.MP4_TRUN_SAMPLE_SIZE) != 0)
			{
				size = getInt(data, pos, 4);
				pos += 4;
			}
			if ((flags & MP4FragmentWriter.MP4_TRUN_SAMPLE_FLAGS) != 0)
			{
				sampleFlags = getInt(data, pos, 4);
				pos += 4;
			}
			if ((flags & MP4FragmentWriter.MP4_TRUN_SAMPLE_TIME_OFFSET) != 0)
			{
				ctts = getInt(data, pos, 4);
				pos += 4;
			}
			records.add(new TrunDataRecord(duration, size, sampleFlags, ctts));
		}
		return new TrunData(version, flags, dataOffset, firstSampleFlags, records);
	}

	public static SdtpData parseSdtpAtom(IAtom atom)
	{
		if (!hasData(atom, 4))
			return null;
		byte[] data = atom.getData();
		// Everything after the version and flags is kept as one byte per sample; an atom of
		// exactly 4 bytes gives an empty array.
		byte[] flags = new byte[data.length - 4];
		System.arraycopy(data, 4, flags, 0, flags.length);
		return new SdtpData(data[0] & 0xFF, flags);
	}

	public static UUIDDurationData parseUUIDDurationAtom(IAtom atom)
	{
		// The fields start after the guid and the version and flags, and the atom must hold both
		// 8-byte values.
		int pos = MP4FragmentWriter.DURATION_GUID_BYTES.length + VERSIONFLAGS_SIZE;
		if (!hasData(atom, pos + 16))
			return null;
		byte[] data = atom.getData();
		long startTime = getLong(data, pos, 8);
		long duration = getLong(data, pos + 8, 8);
		// The start time is stored before the duration but passed after it, because the
		// constructor takes them in the other order.
		return new UUIDDurationData(duration, startTime);
	}

	public static UUIDReadAheadData parseUUIDReadAheadAtom(IAtom atom)
	{
		int pos = MP4FragmentWriter.READ_AHEAD_GUID_BYTES.length + VERSIONFLAGS_SIZE;
		if (!hasData(atom, pos + 1))
			return null;
		byte[] data = atom.getData();
		// A single count byte, then 16 bytes per entry: the start time and then the duration.
		int count = data[pos] & 0xFF;
		pos++;
		// Clamped to the whole entries present: a count of 5 with 40 bytes left reads 2 entries
		// and ignores the last 8 bytes.
		count = Math.min(count, (data.length - pos) / 16);
		long[] startTimes = new long[count];
		long[] durations = new long[count];
		for (int i = 0; i < count; i++)
		{
			startTimes[i] = getLong(data, pos, 8);
			durations[i] = getLong(data, pos + 8, 8);
			pos += 16;
		}
		return new UUIDReadAheadData(startTimes, durations);
	}

	public static UUIDMetadataData parseUUIDMetadataAtom(IAtom atom)
	{
		int pos = DvrOnMetadataChunkWriter.METADATA_INFO_GUID_BYTES.length + VERSIONFLAGS_SIZE;
		if (!hasData(atom, pos + 4))
			return null;
		byte[] data = atom.getData();
		// The stored size is clamped to the bytes that follow it, and a negative result gives an
		// empty array; for example, size 100 with 60 bytes left copies 60.
		int size = Math.min(getInt(data, pos, 4), data.length - pos - 4);
		byte[] metadata = new byte[Math.max(0, size)];
		System.arraycopy(data, pos + 4, metadata, 0, metadata.length);
		return new UUIDMetadataData(metadata);
	}

	/**
	 * type (2 bytes, 8 audio or 9 video), codec (4), length (2), then the serialized codec info.
	 */
	public static UUIDCodecInfoData parseUUIDCodecAtom(IAtom atom)
	{
		int pos = DvrChunkCreator.CODEC_INFO_GUID_BYTES.length + VERSIONFLAGS_SIZE;
		if (!hasData(atom, pos + 8))
			return null;
		byte[] data = atom.getData();
		// Any type but 9 is read as audio below.
		int type = getInt(data, pos, 2);
		int codec = getInt(data, pos + 2, 4);
		int len = getInt(data, pos + 6, 2);
		pos += 8;
		MediaCodecInfoBase codecInfo = null;
		// Codec info is built only when its length is above zero and all its bytes are present;
		// otherwise it stays null, but type and codec are still returned.
		if (len > 0 && pos + len <= data.length)
		{
			codecInfo = type == 9 ? (MediaCodecInfoBase) new MediaCodecInfoVideo() : new MediaCodecInfoAudio();
			codecInfo.deserialize(data, pos, pos + len);
		}
		return new UUIDCodecInfoData(type, codec, codecInfo);
	}

	/**
	 * dvr start (8), real start (8), packet start (8), packet start at 90kHz (8), duration (4),
	 * bitrate (4), then the length (4) and bytes of the encryption info.
	 */
	public static UUIDDvrHeaderData parseUUIDDvrHeader(IAtom atom)
	{
		int pos = DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES.length;
		// Unlike the other uuid parsers, this one reads the version byte after the guid, and the
		// minimum length covers only the dvr start.
		if (!hasData(atom, pos + VERSIONFLAGS_SIZE + 8))
			return null;
		byte[] data = atom.getData();
		int version = data[pos] & 0xFF;
		pos += VERSIONFLAGS_SIZE;
		long dvrStart = getLong(data, pos, 8);
		pos += 8;
		long realStart = 0, packetStart = 0, packetStart90 = 0;
		int duration = 0, bitrate = 0;
		// The next 32 bytes are read only as a whole block; an atom that ends after the dvr start
		// leaves these fields zero.
		if (pos + 24 + 8 <= data.length)
		{
			realStart = getLong(data, pos, 8);
			packetStart = getLong(data, pos + 8, 8);
			packetStart90 = getLong(data, pos + 16, 8);
			duration = getInt(data, pos + 24, 4);
			bitrate = getInt(data, pos + 28, 4);
			pos += 32;
		}
		DvrEncryptionInfoHolder encrypts = null;
		// Encryption info needs its length field, a positive length and all its bytes; otherwise
		// encrypts stays null.
		if (pos + 4 <= data.length)
		{
			int encLen = getInt(data, pos, 4);
			pos += 4;
			if (encLen > 0 && pos + encLen <= data.length)
			{
				byte[] encData = new byte[encLen];
				System.arraycopy(data, pos, encData, 0, encLen);
				encrypts = new DvrEncryptionInfoHolder();
				encrypts.deserialize(encData);
			}
		}
		return new UUIDDvrHeaderData(version, dvrStart, realStart, packetStart, packetStart90, duration, bitrate, encrypts);
	}

	/**
	 * flags (1 key info present, 2 sub samples), then with a key the algorithm id (3), iv size (1)
	 * and key id (16), the record count (4) and the sample records. Kept as: the flags, the value
	 * offset and length where the records lie in the atom data, the algorithm id, the record
	 * count, and as value the records.
	 */
	public static UUIDPlayReadyData parseUUIDPlayreadyAtom(IAtom atom)
	{
		int pos = MP4FragmentWriter.PLAYREADY_GUID_BYTES.length;
		if (!hasData(atom, pos + VERSIONFLAGS_SIZE + 4))
			return null;
		byte[] data = atom.getData();
		int flags = getInt(data, pos + 1, 3);
		pos += VERSIONFLAGS_SIZE;
		int algorithmId = 0;
		// The key info is skipped as one 20-byte block, and only the algorithm id is kept; if
		// fewer than 20 bytes remain, the flag is ignored and the record count is read at the same
		// position.
		if ((flags & 0x01) != 0 && pos + 20 <= data.length)
		{
			algorithmId = getInt(data, pos, 3);
			pos += 20;
		}
		int recordCount = getInt(data, pos, 4);
		pos += 4;
		// All the remaining data becomes the records value, and pos is passed along as its offset
		// in the atom data.
		int valueLength = Math.max(0, data.length - pos);
		byte[] value = new byte[valueLength];
		System.arraycopy(data, pos, value, 0, valueLength);
		return new UUIDPlayReadyData(flags, pos, valueLength, algorithmId, recordCount, value);
	}
}
