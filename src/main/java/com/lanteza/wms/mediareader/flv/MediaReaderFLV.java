/*
 * Indexes an FLV file once when it opens and plays from that index. open checks the file header
 * and walks every tag, recording body offset, type, size, timecode and key-frame flag; data tags
 * at timecode 0 before any audio or video become metadata instead. position is a cursor into the
 * index: seek returns positions in it, and setStreamPosition and rewind move it. Both writePackets
 * variants read bodies on demand, advance the cursor and record progress through track. open,
 * close, seek and the writers run under lock.
 */
package com.lanteza.wms.mediareader.flv;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;
import com.lanteza.wms.util.StreamUtils;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays FLV files: on open it indexes the file's tags (offset, type, size, timecode,
 * key frame); it seeks on that index and hands the tags out in file order, to a player's
 * RTMP output or as packets.
 */
public class MediaReaderFLV implements IMediaReader
{
	/**
	 * Only the signature in bytes 0 to 2 and the big-endian header length in bytes 5 to 8 are
	 * used.
	 */
	private static final int HEADER_SIZE = 9;
	/**
	 * Type, 24-bit body size and a 24-bit timecode with an extension byte fill bytes 0 to 7; bytes
	 * 8 to 10 are not used.
	 */
	private static final int TAG_HEADER_SIZE = 11;

	/**
	 * offset points at the body, past the tag header, and size counts the body only; keyFrame is
	 * set only for video tags with a body.
	 */
	private static class Tag
	{
		long offset;
		int type;
		int size;
		long timecode;
		boolean keyFrame;
	}

	private static class FLVStreamPosition implements IMediaReaderStreamPosition
	{
		private int index;

		FLVStreamPosition(int index)
		{
			this.index = index;
		}

		public boolean isValid()
		{
			return index >= 0;
		}
	}

	private IApplicationInstance appInstance = null;
	private IMediaStream stream = null;
	private MediaReaderItem mediaReaderItem = null;
	/**
	 * Read by init, so setProperties must run before init to change the reader class.
	 */
	private String randomAccessReaderClass = "com.lanteza.io.DirectRandomAccessReader";
	private String mediaExtension = "flv";
	private IRandomAccessReader file = null;
	/**
	 * Own object until init swaps in the stream, so code that synchronizes on the stream also
	 * excludes this reader's indexing and writing.
	 */
	private Object lock = new Object();
	private boolean open = false;
	private List<Tag> tags = new ArrayList<Tag>();
	private List<ByteBuffer> metadata = new ArrayList<ByteBuffer>();
	private int position = 0;
	private long length = 0;
	private long duration = 0;

	public void setProperties(WMSProperties props)
	{
		if (props != null)
			randomAccessReaderClass = props.getPropertyStr("randomAccessReaderClass", randomAccessReaderClass);
	}

	public void setMediaReaderItem(MediaReaderItem mediaReaderItem)
	{
		this.mediaReaderItem = mediaReaderItem;
	}

	public void init(IApplicationInstance appInstance, IMediaStream stream, String streamName, String basePath, String mediaName)
	{
		this.appInstance = appInstance;
		this.stream = stream;
		if (stream != null)
			lock = stream;
		if (mediaReaderItem != null && mediaReaderItem.getFileExtension() != null)
			mediaExtension = mediaReaderItem.getFileExtension();
		file = RandomAccessReaderFactory.createInstance(appInstance, randomAccessReaderClass, basePath, mediaName, mediaExtension, stream);
		if (appInstance != null)
			appInstance.notifyMediaReaderInit(this, stream);
	}

	public void open(String basePath, String mediaName)
	{
		synchronized (lock)
		{
			if (open)
				close();
			try
			{
				file.open();
				length = file.length();
				index();
				// Set only after indexing succeeds; on any failure the file is closed, the reader
				// stays closed and no open notifications go out.
				open = true;
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaReaderFLV.class).warn("MediaReaderFLV.open[" + mediaName + "]: " + e.toString());
				try
				{
					file.close();
				}
				catch (Exception ce)
				{
				}
				return;
			}
		}
		if (appInstance != null)
		{
			appInstance.notifyMediaReaderOpen(this, stream);
			appInstance.notifyMediaReaderExtractMetaData(this, stream);
		}
	}

	private boolean readFully(byte[] buf, int len)
	{
		int done = 0;
		while (done < len)
		{
			// A read may return fewer bytes than asked, so it loops; a count of 0 or less ends
			// with false and a partly filled buffer.
			int count = file.read(buf, done, len - done);
			if (count <= 0)
				return false;
			done += count;
		}
		return true;
	}

	private void index() throws Exception
	{
		tags.clear();
		metadata.clear();
		position = 0;
		duration = 0;

		byte[] head = new byte[TAG_HEADER_SIZE];
		file.seek(0);
		if (!readFully(head, HEADER_SIZE) || head[0] != 'F' || head[1] != 'L' || head[2] != 'V')
			throw new Exception("not an FLV file");
		// Big-endian header length with the top byte widened to long; 00 00 00 09 gives 9, and
		// adding 4 skips the first previous-tag-size field, so the first tag sits at 13.
		long pos = ((head[5] & 0xFFL) << 24) | ((head[6] & 0xFF) << 16) | ((head[7] & 0xFF) << 8) | (head[8] & 0xFF);
		pos += 4;

		boolean mediaSeen = false;
		while (pos + TAG_HEADER_SIZE <= length)
		{
			file.seek(pos);
			if (!readFully(head, TAG_HEADER_SIZE))
				break;
			Tag tag = new Tag();
			tag.type = head[0] & 0x1F;
			tag.size = ((head[1] & 0xFF) << 16) | ((head[2] & 0xFF) << 8) | (head[3] & 0xFF);
			// Bytes 4 to 6 are the low 24 bits and byte 7 the top 8: 00 01 00 with 01 gives
			// 0x01000100 = 16777472.
			tag.timecode = ((head[7] & 0xFFL) << 24) | ((head[4] & 0xFF) << 16) | ((head[5] & 0xFF) << 8) | (head[6] & 0xFF);
			tag.offset = pos + TAG_HEADER_SIZE;
			// A tag whose body runs past the file end stops indexing; earlier tags stay.
			if (tag.offset + tag.size > length)
				break;

			if (tag.type == 9 && tag.size > 0)
			{
				byte[] first = new byte[1];
				// The file already sits at the body after the header read, so this is the body's
				// first byte; an upper nibble of 1 marks a key frame.
				readFully(first, 1);
				tag.keyFrame = ((first[0] >> 4) & 0x0F) == 1;
			}

			// Types 8, 9, 18 and 15 are indexed, except type 18 at timecode 0 before any audio or
			// video, which goes to metadata; other types are stepped over.
			if (tag.type == 18 && !mediaSeen && tag.timecode == 0)
				metadata.add(ByteBuffer.wrap(readData(tag)));
			else if (tag.type == 8 || tag.type == 9 || tag.type == 18 || tag.type == 15)
			{
				tags.add(tag);
				duration = Math.max(duration, tag.timecode);
			}
			if (tag.type == 8 || tag.type == 9)
				mediaSeen = true;
			pos = tag.offset + tag.size + 4;
		}
	}

	private byte[] readData(Tag tag)
	{
		byte[] data = new byte[tag.size];
		file.seek(tag.offset);
		readFully(data, tag.size);
		return data;
	}

	private AMFPacket readPacket(Tag tag)
	{
		AMFPacket packet = new AMFPacket(tag.type, stream == null ? 0 : stream.getSrc(), tag.size);
		packet.addData(readData(tag), 0, tag.size);
		packet.setTimecode(tag.timecode);
		packet.setAbsTimecode(tag.timecode);
		return packet;
	}

	public boolean isOpen()
	{
		return open;
	}

	public void close()
	{
		synchronized (lock)
		{
			// Closing twice does nothing; exceptions from closing the file are dropped, and the
			// notification goes out after the lock is released.
			if (!open)
				return;
			open = false;
			try
			{
				file.close();
			}
			catch (Exception e)
			{
			}
		}
		if (appInstance != null)
			appInstance.notifyMediaReaderClose(this, stream);
	}

	public long getDuration()
	{
		return duration;
	}

	public long getLength()
	{
		return length;
	}

	public String getMediaExtension()
	{
		return mediaExtension;
	}

	public List getMetadata()
	{
		return metadata;
	}

	public String getPath()
	{
		return file == null ? null : file.getPath();
	}

	public IMediaReaderStreamPosition getStreamPosition()
	{
		return new FLVStreamPosition(position);
	}

	public void setStreamPosition(IMediaReaderStreamPosition streamPos)
	{
		// Foreign or negative positions are ignored; this and rewind run without taking lock.
		if (streamPos instanceof FLVStreamPosition && streamPos.isValid())
			position = ((FLVStreamPosition)streamPos).index;
	}

	public void rewind()
	{
		position = 0;
	}

	public void startPlayback()
	{
	}

	/**
	 * Finds where playback of timecode starts: the last tag at or before it (seek type 4:
	 * the first tag at or after it), and the last video key frame at or before it.
	 */
	public PlaylistSeekResult seek(long timecode, int seekType)
	{
		PlaylistSeekResult result = new PlaylistSeekResult(timecode);
		synchronized (lock)
		{
			if (tags.size() == 0)
				return null;
			int before = -1;
			int keyFrame = -1;
			for (int i = 0; i < tags.size(); i++)
			{
				Tag tag = tags.get(i);
				if (tag.timecode > timecode)
					break;
				before = i;
				if (tag.keyFrame)
					keyFrame = i;
			}
			// Seeking does not move position. With tags at 0, 40 (key), 80 and 120, seeking 100
			// finds index 2 at 80 and key frame index 1 at 40; type 4 finds index 3 at 120, or the
			// last tag when none reaches the timecode. A timecode before the first tag gives index
			// 0 and no key frame.
			int found = before >= 0 ? before : 0;
			if (seekType == 4)
			{
				found = tags.size() - 1;
				for (int i = 0; i < tags.size(); i++)
				{
					if (tags.get(i).timecode >= timecode)
					{
						found = i;
						break;
					}
				}
			}
			Tag tag = tags.get(found);
			result.setResults(new FLVStreamPosition(found), tag.timecode, tag.type, 0);
			if (keyFrame >= 0)
			{
				result.setVideoStreamPos(new FLVStreamPosition(keyFrame));
				result.setResultVideoTimecode(tags.get(keyFrame).timecode);
			}
		}
		return result;
	}

	public int writeGeneratedKeyFrame(IMediaStream stream, OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long[] counters, FastPlaySettings fastPlaySettings, boolean zeroTimecode)
	{
		return 0;
	}

	public int sendZeroLengthPacket(int type, int timecode, boolean isAbsolute, IMediaStream stream, OutputStream out, AMFObj amfObj, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long[] counters, boolean seekOffset)
	{
		return 0;
	}

	/**
	 * Writes the tags from the current position up to the write control's highest
	 * timecode (0: one frame) to a player's RTMP output.
	 */
	public int writePackets(IMediaStream stream, OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long[] counters, FastPlaySettings fastPlaySettings, boolean zeroTimecode)
	{
		int sent = 0;
		long maxTC = writeControl.getMaxTC();
		int chunkSize = writeControl.getChunkSize();
		byte[] partHdr = new byte[16];
		synchronized (lock)
		{
			while (position < tags.size())
			{
				if (cursor.isBreakLoop())
					break;
				Tag tag = tags.get(position);
				// Timecodes are compared after the cursor's adjustment; stopping here leaves
				// position on this tag for the next call.
				if (maxTC != 0 && cursor.calcTCAdj(tag.timecode) > maxTC)
					break;
				// Position advances before any filtering, so tags skipped below are consumed, not
				// retried.
				position++;

				AMFObj obj = null;
				int counterIndex = 0;
				switch (tag.type)
				{
					case 8:
						if (!stream.isReceiveAudio() || writeControl.isSkipAudio() || writeControl.isAudioFilter())
							continue;
						obj = audioObj;
						// When the cursor asks, the header object is marked new once and the
						// request is cleared; video and data do the same.
						if (cursor.isSendAbsAudioTC())
						{
							obj.setNew(true);
							cursor.setSendAbsAudioTC(false);
						}
						break;
					case 9:
						if (!stream.isReceiveVideo())
							continue;
						// While waiting for a key frame, non-key video is dropped; the first key
						// frame clears the wait.
						if (cursor.isWaitForKeyFrame())
						{
							if (!tag.keyFrame)
								continue;
							cursor.setWaitForKeyFrame(false);
						}
						obj = videoObj;
						// counters holds byte and packet counts in pairs: 0-1 audio, 2-3 video,
						// 4-5 data; a shorter array skips counting.
						counterIndex = 2;
						if (cursor.isSendAbsVideoTC())
						{
							obj.setNew(true);
							cursor.setSendAbsVideoTC(false);
						}
						break;
					default:
						obj = dataObj;
						counterIndex = 4;
						if (cursor.isSendAbsBroadcastTC())
						{
							obj.setNew(true);
							cursor.setSendAbsBroadcastTC(false);
						}
						break;
				}

				AMFPacket packet = readPacket(tag);
				// Video is read before its first byte is tested, so a rejected frame is still
				// consumed.
				if (tag.type == 9 && !writeControl.testVideoFrame(packet.getFirstByte()))
					continue;
				// File timecode plus the start offset, or 0 when zeroTimecode; tag 500 with offset
				// -1000 gives -500 and is skipped.
				long absTC = zeroTimecode ? 0 : tag.timecode + cursor.getStartTCOffset();
				if (absTC < 0)
					continue;

				int size = StreamUtils.packetOutput(out, stream, packet, absTC, obj, partHdr, chunkSize);
				sent += size;
				if (counters != null && counters.length > counterIndex + 1)
				{
					counters[counterIndex] += size;
					counters[counterIndex + 1]++;
				}
				track(tag, cursor, writeResults);

				// With maxTC 0 the call ends after one audio or video tag; data tags (18, 15)
				// don't end it, so they go out ahead of the next frame.
				if (maxTC == 0 && tag.type != 18 && tag.type != 15)
					break;
			}
			if (position >= tags.size())
				writeResults.setHitEnd(true);
		}
		return sent;
	}

	/**
	 * Hands out as packets (absolute timecodes) the tags from the current position up to
	 * the write control's highest timecode (0: one packet).
	 */
	public int writePackets(List<AMFPacket> packets, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long[] counters, FastPlaySettings fastPlaySettings)
	{
		int size = 0;
		long maxTC = writeControl.getMaxTC();
		synchronized (lock)
		{
			while (position < tags.size())
			{
				if (cursor.isBreakLoop())
					break;
				Tag tag = tags.get(position);
				// Compares raw file timecodes, unlike the stream writer's adjusted ones, and
				// filters only audio by isSkipAudio.
				if (maxTC != 0 && tag.timecode > maxTC)
					break;
				position++;
				if (tag.type == 8 && writeControl.isSkipAudio())
					continue;

				AMFPacket packet = readPacket(tag);
				packets.add(packet);
				size += packet.getSize();
				track(tag, cursor, writeResults);

				// With maxTC 0 one packet of any type ends the call.
				if (maxTC == 0)
					break;
			}
			if (position >= tags.size())
				writeResults.setHitEnd(true);
		}
		return size;
	}

	private void track(Tag tag, PlaylistCursor cursor, PlaylistReaderWriteResults writeResults)
	{
		// Records the last timecode on cursor and results, then counts the tag by type; anything
		// not 8 or 9 counts as data.
		cursor.setLastTC(tag.timecode);
		writeResults.setLastTC(tag.timecode);
		switch (tag.type)
		{
			case 8:
				cursor.setLastAudioTC(tag.timecode);
				cursor.incAudioPacketCount();
				writeResults.incAudioPackets();
				break;
			case 9:
				cursor.setLastVideoTC(tag.timecode);
				cursor.incVideoPacketCount();
				writeResults.incVideoPackets();
				break;
			default:
				cursor.setLastBroadcastTC(tag.timecode);
				cursor.incDataPacketCount();
				writeResults.incDataPackets();
				break;
		}
	}
}
