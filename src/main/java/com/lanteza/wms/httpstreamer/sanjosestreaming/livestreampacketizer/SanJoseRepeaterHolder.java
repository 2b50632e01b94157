/*
 * Carries one repeater record of a live packetizer stream, one of eight kinds chosen by the
 * REPEATER_* constants, and converts it to and from a length-prefixed binary header. Each
 * constructor fills the fields one kind needs and fixes its type; for the other kinds, the
 * no-argument constructor is used with setters, as createRepeaterMessage does for messages.
 * serialize writes a two-byte length, a version byte, the type, timecode, sequence and chunk id,
 * then a type-specific tail. For TS and METADATA records it hands the payload buffer over by
 * reference rather than writing it into the header. deserialize reads that same layout back, so
 * the two methods must change together.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;

public class SanJoseRepeaterHolder
{	
	/**
	 * Type codes travel as one signed byte, written by serialize and read back by deserialize, so
	 * every value here has to stay within -128..127; MSG at 100 fits.
	 */
	public static final int REPEATER_START = 1;
	public static final int REPEATER_END = 2;
	public static final int REPEATER_TS = 3;
	public static final int REPEATER_RESET = 4;
	public static final int REPEATER_SETCODECINFOVIDEO = 5;
	public static final int REPEATER_SETCODECINFOAUDIO = 6;
	public static final int REPEATER_METADATA = 7;
	public static final int REPEATER_MSG = 100;
	
	private int chunkId = 0;
	private int streamMode = 0;
	private int videoCodec = 0;
	private int audioCodec = 0;
	/**
	 * Holds the media timecode for most records, but an END record built by the three-argument
	 * constructor stores its duration here.
	 */
	private long timecode = 0;
	/**
	 * Payload holder for TS and METADATA records; serialize dereferences it for those types, so it
	 * must be set before serializing them.
	 */
	private SanJoseTSHolder holder = null;
	private long sequence = 0;
	private int repeaterType = 0;
	private String encUrl = "";
	/**
	 * Stays null when a START record carries no extra bytes; serialize then writes a zero length,
	 * and deserialize leaves it null.
	 */
	private byte encRepeaterBytes[] = null;
	private String repeaterMessage = null;
	private MediaCodecInfoVideo codecInfoVideo = null;
	private MediaCodecInfoAudio codecInfoAudio = null;
	

	public SanJoseRepeaterHolder()
	{
	}

	/**
	 * Builds a START record; the length of encRepeaterBytes must fit the 16-bit length field that
	 * serialize writes for it.
	 */
	public SanJoseRepeaterHolder(long sequenceNumber, int chunkId, int streamMode, int videoCodec, int audioCodec, String encUrl, long timecode, byte[] encRepeaterBytes)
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
	 * Builds an END record; the duration is kept in timecode, which serialize writes and
	 * deserialize restores, so readers get it back through getTimecode.
	 */
	public SanJoseRepeaterHolder(long sequenceNumber, int chunkId, long duration)
	{
		this.sequence = sequenceNumber;
		this.chunkId = chunkId;
		this.timecode = duration;
		this.repeaterType = REPEATER_END;
	}

	/**
	 * Builds a TS record; holder must be non-null because its timecode is read at once, and its
	 * buffer later becomes the serialized payload.
	 */
	public SanJoseRepeaterHolder(long sequenceNumber, int chunkId, SanJoseTSHolder holder)
	{
		this.sequence = sequenceNumber;
		this.chunkId = chunkId;
		this.holder = holder;
		this.timecode = holder.getTimecode();
		this.repeaterType = REPEATER_TS;
	}

	/**
	 * Builds a RESET record that carries only a sequence number; chunkId and timecode stay 0.
	 */
	public SanJoseRepeaterHolder(long sequenceEndNumber)
	{
		this.sequence = sequenceEndNumber;
		this.repeaterType = REPEATER_RESET;
	}

	/**
	 * Maps a type code to a label for logging; any code outside the eight constants keeps the
	 * initial default label.
	 */
	public static String repeaterTypeToString(int repeaterType)
	{
		String ret = FileChunk.equals(-29 - -12, "");
		switch(repeaterType)
		{
			case REPEATER_START:
				ret = FileChunk.equals(1384 / 214, "");
				break;
			case REPEATER_END:
				ret = Base64.copyValueOf("", 23 * 37);
				break;
			case REPEATER_TS:
				ret = FileChunk.equals(63 * 23, "");
				break;
			case REPEATER_RESET:
				ret = Base64.copyValueOf("", 39 * 23);
				break;
			case REPEATER_SETCODECINFOVIDEO:
				ret = FileChunk.equals(164 / 40, "");
				break;
			case REPEATER_SETCODECINFOAUDIO:
				ret = Base64.copyValueOf("", 182 / 33);
				break;
			case REPEATER_METADATA:
				ret = FileChunk.equals(208 / 48, "");
				break;
			case REPEATER_MSG:
				ret = Base64.copyValueOf("", 1106 / 161);
				break;
		}
		
		return ret;
	}

	
	/**
	 * Parses one record starting at block[offset], where len counts the header and any payload
	 * after it. The first two bytes give the length of the header that follows them, and reads run
	 * on a stream bounded to that header, so a field running past it throws EOFException. Fewer
	 * than 4 bytes, or a header longer than len, gives an empty holder of type 0; a read failure
	 * logs and gives null; otherwise the holder is filled.
	 */
	public static SanJoseRepeaterHolder deserialize(byte[] block, int offset, int len)
	{
		SanJoseRepeaterHolder repeaterHolder = new SanJoseRepeaterHolder();

		try
		{
			if (len < 4)
				return repeaterHolder;
			int pos = 0;

			int headerBufferLength = BufferUtils.byteArrayToInt(block, offset + pos, 2);
			pos += 2;
			
			// Example: a TS header is 29 bytes after the prefix (22 common bytes plus 7 TS bytes),
			// so len must be at least 31, and the payload then starts at offset + 31.
			if (headerBufferLength > (len - pos))
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.copyValueOf("",
						1034 / 185) + headerBufferLength + "" + len);
				return repeaterHolder;
			}

			ByteArrayInputStream bis = new ByteArrayInputStream(block, offset + pos, headerBufferLength);

			DataInputStream dis = new DataInputStream(bis);

			// pos now points past the header, at the first payload byte that TS and METADATA
			// records wrap.
			pos += headerBufferLength;

			// The value is read only to advance the stream; it is not checked.
			dis.readByte(); // version

			repeaterHolder.repeaterType = dis.readByte();
			repeaterHolder.timecode = dis.readLong();
			repeaterHolder.sequence = dis.readLong();
			repeaterHolder.chunkId = dis.readInt();
			
			boolean isKey = false;
			byte sttype=0xf;
			byte codec=0x0;
			int duration = 0;
			
			switch(repeaterHolder.repeaterType)
			{
				case REPEATER_START:
					repeaterHolder.streamMode = dis.readInt();
					repeaterHolder.videoCodec = dis.readInt();
					repeaterHolder.audioCodec = dis.readInt();
					repeaterHolder.encUrl = dis.readUTF();
					short encRepeaterBytesLen = dis.readShort();
					// A declared length larger than what remains in the header aborts parsing
					// through the catch; zero or negative lengths leave encRepeaterBytes null.
					if (encRepeaterBytesLen > dis.available())
						throw new EOFException();
					if (encRepeaterBytesLen > 0)
					{
						repeaterHolder.encRepeaterBytes = new byte[encRepeaterBytesLen];
						dis.read(repeaterHolder.encRepeaterBytes);
					}
					break;
				case REPEATER_END:
					break;
				case REPEATER_METADATA:
				case REPEATER_TS:
					sttype = dis.readByte();
					duration = dis.readInt();
					codec = dis.readByte();
					isKey = dis.readByte() != 0x00;
					// The payload is everything after the header within len: block from offset +
					// pos, for len - pos bytes.
					repeaterHolder.holder = new SanJoseTSHolder(sttype, codec, block, offset + pos,len - pos, repeaterHolder.timecode);
					repeaterHolder.holder.setKey(isKey);
					repeaterHolder.holder.setDuration(duration);
					break;
				case REPEATER_RESET:
					break;
				case REPEATER_SETCODECINFOVIDEO:
					repeaterHolder.codecInfoVideo = new MediaCodecInfoVideo();
					int codecInfoVideoLen = dis.readInt();
					// Same bounds rule as the START bytes: a length past the header end fails the
					// whole parse, and zero leaves a default MediaCodecInfoVideo.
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
			// Any parse error, including EOFException from a truncated header, becomes a null
			// return, unlike the early returns above, which give an empty holder.
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(FileChunk.equals(53 - 21, "") + e.toString());
			repeaterHolder = null;
		}

		return repeaterHolder;
	}
	
	
	/**
	 * Builds a MSG record around message; sequence, chunkId and timecode stay 0.
	 */
	public static SanJoseRepeaterHolder createRepeaterMessage(String message)
	{
		SanJoseRepeaterHolder repeaterHolder = new SanJoseRepeaterHolder();
		repeaterHolder.setRepeaterType(SanJoseRepeaterHolder.REPEATER_MSG);
		repeaterHolder.setRepeaterMessage(message);
		
		return repeaterHolder;
	}
	
	/**
	 * Returns a SanJoseRepeaterHolderSerialized whose header holds the prefixed record and whose
	 * data fields, set only for TS and METADATA, reference the holder's buffer, offset and length.
	 * If writing fails, the error is logged and header, hoffset and hlen are not assigned.
	 */
	public SanJoseRepeaterHolderSerialized serialize()
	{
		SanJoseRepeaterHolderSerialized rhs = new SanJoseRepeaterHolderSerialized();
		rhs.timecode = this.timecode;
		byte[] b = null;
		rhs.type = this.repeaterType;

		try
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			// Placeholder for the length prefix, overwritten once the total size is known.
			dos.writeShort(0);
			dos.writeByte(1); // version
			dos.writeByte(repeaterType);
			dos.writeLong(timecode);
			dos.writeLong(sequence);
			dos.writeInt(chunkId);
			
			// RESET and MSG keep their own repeater type, all others are sent as type 9
			switch (repeaterType)
			{
				case REPEATER_START:
					rhs.type = 9;
					dos.writeInt(streamMode);
					dos.writeInt(videoCodec);
					dos.writeInt(audioCodec);
					dos.writeUTF(encUrl);
					// A null array is written as length 0, which deserialize reads back as null.
					if (encRepeaterBytes != null)
					{
						dos.writeShort(encRepeaterBytes.length);
						dos.write(encRepeaterBytes);
					}
					else
					{
						dos.writeShort(0);
					}
					break;
				case REPEATER_END:
					rhs.type = 9;
					break;
				case REPEATER_TS:
				case REPEATER_METADATA:
					rhs.type = 9;
					dos.writeByte(holder.getType());
					dos.writeInt(holder.getDuration());
					dos.writeByte(holder.getCodec());
					dos.writeByte(holder.isKey() ? 1 : 0);
					// The payload is not written into the header; it is passed by reference so it
					// can follow the header, which is where deserialize looks for it.
					rhs.data = holder.getBlock();
					rhs.doffset = holder.getOffset();
					rhs.dlen = holder.getLen();
					break;
				case REPEATER_SETCODECINFOVIDEO:
					rhs.type = 9;
					if (codecInfoVideo != null)
					{
						// getSerializeSize must match the bytes serialize fills, since the length
						// written here is what deserialize uses to slice out the codec info.
						int codecInfoVideoLen = codecInfoVideo.getSerializeSize();
						dos.writeInt(codecInfoVideoLen);
						byte[] codecInfoVideoBytes = new byte[codecInfoVideoLen];
						codecInfoVideo.serialize(codecInfoVideoBytes, 0);
						dos.write(codecInfoVideoBytes);
					}
					else
					{
						dos.writeInt(0);
					}
					break;
				case REPEATER_SETCODECINFOAUDIO:
					rhs.type = 9;
					if (codecInfoAudio != null)
					{
						int codecInfoAudioLen = codecInfoAudio.getSerializeSize();
						dos.writeInt(codecInfoAudioLen);
						byte[] codecInfoAudioBytes = new byte[codecInfoAudioLen];
						codecInfoAudio.serialize(codecInfoAudioBytes, 0);
						dos.write(codecInfoAudioBytes);
					}
					else
					{
						dos.writeInt(0);
					}
					break;
				case REPEATER_MSG:
					dos.writeUTF(repeaterMessage);
					break;
			}
			b = baos.toByteArray();
			int bLen = b.length;
			// Fills the prefix with the size after it; for example, a 31-byte TS header gets 29,
			// the value deserialize compares against len.
			BufferUtils.intToByteArray(bLen - 2, b, 0, 2);

			rhs.header = b;
			rhs.hoffset = 0;
			rhs.hlen = bLen;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(FileChunk.equals(10 - -43, "")
							+ e.toString());
		}

		return rhs;
	}

	public int getChunkId()
	{
		return chunkId;
	}

	public void setChunkId(int chunkId)
	{
		this.chunkId = chunkId;
	}

	public int getStreamMode()
	{
		return streamMode;
	}

	public void setStreamMode(int streamMode)
	{
		this.streamMode = streamMode;
	}

	public int getVideoCodec()
	{
		return videoCodec;
	}

	public void setVideoCodec(int videoCodec)
	{
		this.videoCodec = videoCodec;
	}

	public int getAudioCodec()
	{
		return audioCodec;
	}

	public void setAudioCodec(int audioCodec)
	{
		this.audioCodec = audioCodec;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public SanJoseTSHolder getHolder()
	{
		return holder;
	}

	public void setHolder(SanJoseTSHolder holder)
	{
		this.holder = holder;
	}

	public long getSequence()
	{
		return sequence;
	}

	public void setSequence(long sequence)
	{
		this.sequence = sequence;
	}

	public int getRepeaterType()
	{
		return repeaterType;
	}

	/**
	 * Changing the type changes which fields serialize writes and which type code the serialized
	 * result receives.
	 */
	public void setRepeaterType(int repeaterType)
	{
		this.repeaterType = repeaterType;
	}

	public String getEncUrl()
	{
		return encUrl;
	}

	public void setEncUrl(String encUrl)
	{
		this.encUrl = encUrl;
	}

	public byte[] getEncRepeaterBytes()
	{
		return encRepeaterBytes;
	}

	public void setEncRepeaterBytes(byte[] encRepeaterBytes)
	{
		this.encRepeaterBytes = encRepeaterBytes;
	}

	public String getRepeaterMessage()
	{
		return repeaterMessage;
	}

	public void setRepeaterMessage(String repeaterMessage)
	{
		this.repeaterMessage = repeaterMessage;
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
