/*
 * Carries one repeater step from origin to edge. deserialize reads the wire form into a new holder
 * and fills only the fields its repeater type uses. Samples get a media packet, headers get header
 * bytes and media info, PlayReady keys get key info, and messages get a text. Start, end and clear
 * steps carry just the common header. Any read failure is logged and gives null, so callers must
 * check the result.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.util.PacketFragment;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;

/**
 * One step of a live smooth stream as an edge repeats it from its origin: fragment start (1), sample (2),
 * header (3), end (4), clear (5), PlayReady key (6) or a message (100), for the audio (8) or video (9) track.
 *
 * Wire form read by deserialize: a 2 byte length, then that many header bytes (version, repeater type, track
 * type, fragment id, start time, end time), then the item's payload.
 */
public class SmoothStreamingRepeaterHolder
{
	public static final int REPEATER_START = 1;
	public static final int REPEATER_MEDIAPACKET = 2;
	public static final int REPEATER_HEADER = 3;
	public static final int REPEATER_END = 4;
	public static final int REPEATER_CLEAR = 5;
	public static final int REPEATER_PLAYREADYKEY = 6;
	public static final int REPEATER_MSG = 100;

	/**
	 * This stays -1 until setSequence is called, because deserialize does not set it.
	 */
	private long sequence = -1;
	private int type = 0;
	private int repeaterType = 0;
	private long fragmentId = 0;
	private long startTime = 0;
	private long endTime = 0;
	private SmoothStreamingMediaPacket mediaPacket = null;
	private SmoothStreamingFragmentHeader fragmentHeader = null;
	private SmoothStreamingMediaInfoAudio mediaInfoAudio = null;
	private SmoothStreamingMediaInfoVideo mediaInfoVideo = null;
	private PlayReadyKeyInfo playReadyKeyInfo = null;
	private String repeaterMessage = null;

	public static SmoothStreamingRepeaterHolder deserialize(byte[] block, int offset, int len)
	{
		SmoothStreamingRepeaterHolder holder = new SmoothStreamingRepeaterHolder();
		try
		{
			// Needs at least the two length bytes, and the declared header must fit in the bytes
			// that follow them.
			if (len < 2)
				throw new EOFException();
			// The header length is a big-endian unsigned 16-bit value, so it is at most 65535.
			int headerLen = ((block[offset] & 0xFF) << 8) | (block[offset + 1] & 0xFF);
			if (headerLen > len - 2)
				throw new EOFException();
			// The stream starts after the length bytes and ends at the end of the given range, so
			// a read past it raises EOFException and lands in the catch.
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(block, offset + 2, len - 2));
			dis.readByte(); // version
			holder.repeaterType = dis.readByte() & 0xFF;
			holder.type = dis.readByte() & 0xFF;
			holder.fragmentId = dis.readLong();
			holder.startTime = dis.readLong();
			holder.endTime = dis.readLong();
			// The fixed fields take 27 bytes: three single bytes and three longs. The rest of the
			// declared header is skipped, so longer headers still parse. Example: a headerLen of
			// 35 skips 8 bytes.
			dis.skipBytes(headerLen - 27);

			switch (holder.repeaterType)
			{
				case REPEATER_MEDIAPACKET:
				{
					SmoothStreamingMediaPacket packet = new SmoothStreamingMediaPacket();
					// A sample is read as a track type byte, a long timecode, an int composition
					// offset and a frame type byte, which is kept signed. A length-prefixed
					// payload follows and is wrapped as a single packet fragment.
					packet.setType(dis.readByte() & 0xFF);
					packet.setTimecode(dis.readLong());
					packet.setCTTS(dis.readInt());
					packet.setFrameType(dis.readByte());
					byte[] data = readBytes(dis, dis.readInt());
					packet.getFragmentList().addPacketFragment(new PacketFragment(data, 0, data.length));
					holder.mediaPacket = packet;
					break;
				}
				case REPEATER_HEADER:
				{
					// A header is read as length-prefixed header bytes, then length-prefixed media
					// info. Empty media info leaves both infos null.
					byte[] headerData = readBytes(dis, dis.readInt());
					SmoothStreamingFragmentHeader header = new SmoothStreamingFragmentHeader();
					header.setHeaderData(new PacketFragment(headerData, 0, headerData.length));
					holder.fragmentHeader = header;
					byte[] mediaInfo = readBytes(dis, dis.readInt());
					if (mediaInfo.length > 0)
					{
						// Media info is decoded only for audio (8) or video (9); other track types
						// skip it.
						if (holder.type == 8)
							holder.mediaInfoAudio = SmoothStreamingMediaInfoAudio.deserialize(mediaInfo, 0, mediaInfo.length);
						else if (holder.type == 9)
							holder.mediaInfoVideo = SmoothStreamingMediaInfoVideo.deserialize(mediaInfo, 0, mediaInfo.length);
					}
					break;
				}
				case REPEATER_PLAYREADYKEY:
					holder.playReadyKeyInfo = readKeyInfo(dis);
					break;
				case REPEATER_MSG:
					holder.repeaterMessage = dis.readUTF();
					break;
				// Start, end, clear and unknown types keep only the common header fields.
				default:
					break;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).error("SmoothStreamingRepeaterHolder.deserialize: " + e.toString());
			holder = null;
		}
		return holder;
	}

	private static byte[] readBytes(DataInputStream dis, int len) throws Exception
	{
		// A length that is negative or larger than the bytes left is refused before any array is
		// allocated.
		if (len < 0 || len > dis.available())
			throw new EOFException();
		byte[] bytes = new byte[len];
		dis.readFully(bytes);
		return bytes;
	}

	/** Reads a key in the form PlayReadyKeyInfo.serialize writes it. */
	private static PlayReadyKeyInfo readKeyInfo(DataInputStream dis) throws Exception
	{
		PlayReadyKeyInfo keyInfo = new PlayReadyKeyInfo();
		// After the version short come the algorithm id and the IV length as ints. Key id, seed,
		// content key, checksum and license URL follow, each with an unsigned 16-bit length, and
		// any empty one becomes null.
		dis.readShort(); // version
		keyInfo.setAlgorithmId(dis.readInt());
		keyInfo.setIvLen(dis.readInt());
		keyInfo.setKeyId(orNull(readBytes(dis, dis.readUnsignedShort())));
		keyInfo.setSeed(orNull(readBytes(dis, dis.readUnsignedShort())));
		keyInfo.setContentKey(orNull(readBytes(dis, dis.readUnsignedShort())));
		keyInfo.setChecksum(orNull(readBytes(dis, dis.readUnsignedShort())));
		byte[] url = readBytes(dis, dis.readUnsignedShort());
		// The URL bytes are decoded as UTF-8.
		keyInfo.setLicenseURL(url.length > 0 ? new String(url, "UTF-8") : null);
		return keyInfo;
	}

	private static byte[] orNull(byte[] bytes)
	{
		return bytes.length > 0 ? bytes : null;
	}

	long getSequence()
	{
		return sequence;
	}

	void setSequence(long sequence)
	{
		this.sequence = sequence;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public int getRepeaterType()
	{
		return repeaterType;
	}

	public void setRepeaterType(int repeaterType)
	{
		this.repeaterType = repeaterType;
	}

	public void setFragmentId(long fragmentId)
	{
		this.fragmentId = fragmentId;
	}

	public long getStartTime()
	{
		return startTime;
	}

	public void setStartTime(long startTime)
	{
		this.startTime = startTime;
	}

	public long getEndTime()
	{
		return endTime;
	}

	public void setEndTime(long endTime)
	{
		this.endTime = endTime;
	}

	public SmoothStreamingMediaPacket getMediaPacket()
	{
		return mediaPacket;
	}

	public void setMediaPacket(SmoothStreamingMediaPacket mediaPacket)
	{
		this.mediaPacket = mediaPacket;
	}

	public SmoothStreamingFragmentHeader getFragmentHeader()
	{
		return fragmentHeader;
	}

	public void setFragmentHeader(SmoothStreamingFragmentHeader fragmentHeader)
	{
		this.fragmentHeader = fragmentHeader;
	}

	public SmoothStreamingMediaInfoAudio getMediaInfoAudio()
	{
		return mediaInfoAudio;
	}

	public void setMediaInfoAudio(SmoothStreamingMediaInfoAudio mediaInfoAudio)
	{
		this.mediaInfoAudio = mediaInfoAudio;
	}

	public SmoothStreamingMediaInfoVideo getMediaInfoVideo()
	{
		return mediaInfoVideo;
	}

	public void setMediaInfoVideo(SmoothStreamingMediaInfoVideo mediaInfoVideo)
	{
		this.mediaInfoVideo = mediaInfoVideo;
	}

	public PlayReadyKeyInfo getPlayReadyKeyInfo()
	{
		return playReadyKeyInfo;
	}

	public String getRepeaterMessage()
	{
		return repeaterMessage;
	}

	public String toString()
	{
		return "SmoothStreamingRepeaterHolder[seq:" + sequence + " type:" + type + " repeaterType:" + repeaterType + " fragment:" + fragmentId + " start:" + startTime + " end:" + endTime + "]";
	}
}
