/*
 * Carries one step of a chunk passed between servers. The sending side builds it with the typed
 * constructors, and the receiving side parses it from bytes with deserialize. Fields that a step
 * does not use keep their defaults, so readers must check getRepeaterType before trusting the
 * others. For TS and metadata steps the payload stays in the received block and is reached through
 * a CupertinoTSHolder.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;

/** One step of a live chunk as an edge repeats it from its origin: chunk start/end, a TS block, codec info, reset or a message. */
public class CupertinoRepeaterHolder
{	
	/**
	 * These values are the type byte on the wire; each audio variant is 10 above its combined
	 * counterpart.
	 */
	public static final int REPEATER_START = 1;
	public static final int REPEATER_END = 2;
	public static final int REPEATER_TS = 3;
	public static final int REPEATER_RESET = 4;
	public static final int REPEATER_SETCODECINFOVIDEO = 5;
	public static final int REPEATER_SETCODECINFOAUDIO = 6;
	public static final int REPEATER_METADATA = 7;
	public static final int REPEATER_AUDIO_START = 11;
	public static final int REPEATER_AUDIO_END = 12;
	public static final int REPEATER_AUDIO_TS = 13;
	public static final int REPEATER_MSG = 100;
	
	private int chunkId = 0;
	private int streamMode = 0;
	private int videoCodec = 0;
	private int audioCodec = 0;
	private long timecode = 0;
	private CupertinoTSHolder holder = null;
	private long sequence = 0;
	private int repeaterType = 0;
	private String encUrl = "";
	private byte encRepeaterBytes[] = null;
	private String repeaterMessage = null;
	private MediaCodecInfoVideo codecInfoVideo = null;
	private MediaCodecInfoAudio codecInfoAudio = null;
	

	/**
	 * Used only by deserialize, which then fills the fields from the header.
	 */
	private CupertinoRepeaterHolder()
	{
	}

	public CupertinoRepeaterHolder(long sequenceNumber, int chunkId, int streamMode, int videoCodec, int audioCodec, String encUrl, long timecode, byte[] encRepeaterBytes)
	{
		this.sequence = sequenceNumber;
		this.chunkId = chunkId;
		this.streamMode = streamMode;
		this.videoCodec = videoCodec;
		this.audioCodec = audioCodec;
		this.encUrl = encUrl;
		this.timecode = timecode;
		this.encRepeaterBytes = encRepeaterBytes;
		this.repeaterType = REPEATER_START;
	}
	
	/**
	 * For an end step the timecode field holds the chunk duration.
	 */
	public CupertinoRepeaterHolder(long sequenceNumber, int chunkId, long duration)
	{
		this.sequence = sequenceNumber;
		this.chunkId = chunkId;
		this.timecode = duration;
		this.repeaterType = REPEATER_END;
	}

	public CupertinoRepeaterHolder(long sequenceNumber, int chunkId, CupertinoTSHolder holder)
	{
		this.sequence = sequenceNumber;
		this.chunkId = chunkId;
		this.holder = holder;
		this.timecode = holder.getTimecode();
		this.repeaterType = REPEATER_TS;
	}

	/**
	 * A reset step carries only a sequence number; every other field stays at its default.
	 */
	public CupertinoRepeaterHolder(long sequenceEndNumber)
	{
		this.sequence = sequenceEndNumber;
		this.repeaterType = REPEATER_RESET;
	}

	/**
	 * Layout: a 2-byte big-endian header length, then the header (version byte, type byte,
	 * timecode long, sequence long, chunk id int and type-specific fields), then for TS-like types
	 * the payload up to len. Input that is too short or has an oversized header returns an empty
	 * holder of type 0, while a parse error returns null, so callers must handle both.
	 */
	public static CupertinoRepeaterHolder deserialize(byte[] block, int offset, int len)
	{
		CupertinoRepeaterHolder repeaterHolder = new CupertinoRepeaterHolder();

		try
		{
			if (len < 4)
				return repeaterHolder;
			int pos = 0;

			// For example the bytes 0x01 0x02 give a header length of 258.
			int headerBufferLength = ((block[offset + pos] & 0xFF) << 8) | (block[offset + pos + 1] & 0xFF);
			pos += 2;
			
			// The header must fit in the bytes after the length field; with len 20 a header length
			// of 19 is rejected because only 18 bytes remain.
			if (headerBufferLength > (len - pos))
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error("CupertinoRepeaterHolder.deserialize: header length " + headerBufferLength + " > " + len);
				return repeaterHolder;
			}

			ByteArrayInputStream bis = new ByteArrayInputStream(block, offset + pos, headerBufferLength);

			DataInputStream dis = new DataInputStream(bis);

			// pos now marks the first payload byte after the header.
			pos += headerBufferLength;

			dis.readByte(); // version

			repeaterHolder.repeaterType = dis.readByte();
			repeaterHolder.timecode = dis.readLong();
			repeaterHolder.sequence = dis.readLong();
			repeaterHolder.chunkId = dis.readInt();
			
			boolean isKey = false;
			// Defaults for the TS fields, replaced only for TS and metadata steps.
			byte sttype=0xf;
			byte codec=0x0;
			int duration = 0; // data length of the block
			
			// Unknown types leave only the common header fields set.
			switch(repeaterHolder.repeaterType)
			{
				case REPEATER_START:
				case REPEATER_AUDIO_START:
					repeaterHolder.streamMode = dis.readInt();
					repeaterHolder.videoCodec = dis.readInt();
					repeaterHolder.audioCodec = dis.readInt();
					repeaterHolder.encUrl = dis.readUTF();
					// The length is a signed short, checked against the bytes left in the header
					// before any array is allocated.
					short encRepeaterBytesLen = dis.readShort();
					if (encRepeaterBytesLen > dis.available())
						throw new EOFException();
					if (encRepeaterBytesLen > 0)
					{
						repeaterHolder.encRepeaterBytes = new byte[encRepeaterBytesLen];
						dis.read(repeaterHolder.encRepeaterBytes);
					}
					break;
				case REPEATER_END:
				case REPEATER_AUDIO_END:
					break;
				case REPEATER_METADATA:
				case REPEATER_TS:
				case REPEATER_AUDIO_TS:
					sttype = dis.readByte();
					duration = dis.readInt();
					codec = dis.readByte();
					isKey = dis.readByte() != 0x00;
					// The holder points into the caller's block from pos to len rather than owning
					// a copy, so the block must stay unchanged while the holder is in use;
					// timecode90 is the timecode times 90, e.g. 2000 gives 180000.
					repeaterHolder.holder = new CupertinoTSHolder(sttype, codec, block, offset + pos, len - pos, repeaterHolder.timecode, repeaterHolder.timecode*90);
					repeaterHolder.holder.setKey(isKey);
					repeaterHolder.holder.setDataLen(duration);
					break;
				case REPEATER_RESET:
					break;
				case REPEATER_SETCODECINFOVIDEO:
					// The codec info object exists even when the length is 0, in which case it is
					// left empty.
					repeaterHolder.codecInfoVideo = new MediaCodecInfoVideo();
					int codecInfoVideoLen = dis.readInt();
					if (codecInfoVideoLen > dis.available())
						throw new EOFException();
					if (codecInfoVideoLen > 0)
					{
						byte[] codecInfoVideoBytes = new byte[codecInfoVideoLen];
						dis.read(codecInfoVideoBytes);
						repeaterHolder.codecInfoVideo.deserialize(codecInfoVideoBytes, 0, codecInfoVideoLen);
					}
					break;
				case REPEATER_SETCODECINFOAUDIO:
					repeaterHolder.codecInfoAudio = new MediaCodecInfoAudio();
					int codecInfoAudioLen = dis.readInt();
					if (codecInfoAudioLen > dis.available())
						throw new EOFException();
					if (codecInfoAudioLen > 0)
					{
						byte[] codecInfoAudioBytes = new byte[codecInfoAudioLen];
						dis.read(codecInfoAudioBytes);
						repeaterHolder.codecInfoAudio.deserialize(codecInfoAudioBytes, 0, codecInfoAudioLen);
					}
					break;
				case REPEATER_MSG:
					repeaterHolder.repeaterMessage = dis.readUTF();
					break;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error("CupertinoRepeaterHolder.deserialize: " + e.toString());
			// Any failed read, including the EOFExceptions thrown above, turns into a null result.
			repeaterHolder = null;
		}

		return repeaterHolder;
	}
	
	
	public int getChunkId()
	{
		return chunkId;
	}

	public int getStreamMode()
	{
		return streamMode;
	}

	public int getVideoCodec()
	{
		return videoCodec;
	}

	public int getAudioCodec()
	{
		return audioCodec;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public CupertinoTSHolder getHolder()
	{
		return holder;
	}

	public long getSequence()
	{
		return sequence;
	}

	public int getRepeaterType()
	{
		return repeaterType;
	}

	public void setRepeaterType(int repeaterType)
	{
		this.repeaterType = repeaterType;
	}

	public String getEncUrl()
	{
		return encUrl;
	}

	public byte[] getEncRepeaterBytes()
	{
		return encRepeaterBytes;
	}

	public String getRepeaterMessage()
	{
		return repeaterMessage;
	}

	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		return codecInfoVideo;
	}

	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo)
	{
		this.codecInfoVideo = codecInfoVideo;
	}

	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		return codecInfoAudio;
	}

	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio)
	{
		this.codecInfoAudio = codecInfoAudio;
	}
}
