/*
 * Packs AAC frames into RTP packets whose payload starts with an AU-headers-length field and one
 * 16-bit AU header per frame. handleAMFPacket skips the 2 header bytes of each frame, converts its
 * millisecond time to sample units, and either gathers it into pendingFragments or, when it cannot
 * fit one packet, flushes the group and splits the frame across several packets.
 * writePendingFragments turns a gathered group into one pending block that writePendingBlocks
 * stamps and sends; flushPackets sends a leftover group. getDescribeInfo builds the description
 * text and sets timescale and channels, which handleAMFPacket then uses.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Converts AAC audio to RTP packets with AU-header (RFC 3640 style) encapsulation.
 */
public class RTPPacketizerMPEG4AAC extends RTPPacketizerAudioBase implements IRTPPacketizer
{
	/**
	 * Limit on AU-headers-length, AU headers and AU data in one packet; the RTP header is not
	 * counted.
	 */
	protected int maxPacketSize = 1360;

	protected List<PacketFragment> pendingFragments = new ArrayList<PacketFragment>();
	/**
	 * Most frames per grouped packet; replaced once by a stream property on the first
	 * handleAMFPacket call.
	 */
	protected int maxAudioGroupSize = 4;

	/**
	 * Frame count, data bytes and first frame's timestamp of the open group; they must match
	 * pendingFragments and are reset after every flush.
	 */
	protected int pendingCount = 0;
	protected int pendingSize = 0;
	protected long pendingTimecode = -1;

	/**
	 * Sample rate used as the RTP clock; while it is not positive, incoming frames are ignored.
	 */
	protected int timescale = -1;
	protected int channels = -1;
	protected int sampleCount = 1024;

	protected long lastTimecode = -1;

	/**
	 * Rate and RTP timestamp of the previous frame, kept so consecutive timestamps step by exactly
	 * sampleCount.
	 */
	protected int lastAACSampleRate = -1;
	protected long lastAACTimecode = -1;

	protected boolean inited = false;

	public RTPPacketizerMPEG4AAC()
	{
		super();
		this.sdpTypeId = 96;
	}

	public int handleAMFPacket(OutputStream os, IMediaStream stream, RTPTrack mediaStream, AMFPacket amfPacket, long absTimecode)
	{
		int size = 0;

		// read the audio group size from the stream properties once
		if(!inited)
		{
			if (stream != null)
			{
				WMSProperties wprops = stream.getProperties();

				if (wprops != null)
				{
					maxAudioGroupSize = wprops.getPropertyInt(Base64.copyValueOf("", 47 * 11), maxAudioGroupSize);
				}
			}

			inited = true;
		}

		// RTCP is offered before every packet, even ones then skipped, and its bytes count in the
		// result.
		size += rtcpSender.sendRTCP(os, this, stream, mediaStream, amfPacket, absTimecode);

		try
		{
			// Packets under 4 bytes are ignored; the first two bytes are header and never copied
			// into RTP payload.
			if (amfPacket.getSize() >= 4)
			{
				int audiohdr = amfPacket.getFirstByte();
				int aacControl = amfPacket.getSecondByte();

				int acodec = FLVUtils.getAudioCodec(audiohdr);

				// Codec config packets are not sent as audio; the lookup below reads the config
				// from the stream instead.
				if (FLVUtils.isAudioCodecConfig(amfPacket))
				{
					return size;
				}

				if (timescale < 0)
				{
					AMFPacket acPacket = stream.getAudioCodecConfigPacket(absTimecode);

					if (acPacket != null)
					{
						if (acPacket.getSize() >= 4)
						{
							AACFrame aacFrame = AACUtils.decodeAACCodecConfig(acPacket.getData(), 2);

							if (aacFrame != null)
							{
								timescale = aacFrame.getSampleRate();
								channels = aacFrame.getChannels();
								sampleCount = aacFrame.getSampleCount();
							}
						}
					}
				}

				if (timescale > 0)
				{
					long timecode = Math.round((absTimecode * timescale) / 1000.0);

					// At 44100 Hz with 1024 samples, a previous timestamp of 44100 predicts 45124,
					// about 1023 ms; if absTimecode is within 1 ms of that, the prediction is used
					// so rounding does not make steps uneven, otherwise the reference resyncs to
					// absTimecode and this frame keeps the millisecond-based value.
					if (lastAACSampleRate != -1 && lastAACSampleRate == timescale)
					{
						long calcAbsTimecode = lastAACTimecode + sampleCount;
						int calcTimeDiff = (int) Math.abs(Math.round((calcAbsTimecode * 1000.0) / (double) lastAACSampleRate) - absTimecode);

						if (calcTimeDiff <= 1)
						{
							timecode = calcAbsTimecode;
							lastAACTimecode = timecode;
						}
						else
						{
							lastAACTimecode = Math.round((absTimecode * (long) lastAACSampleRate) / 1000.0);
						}
					}
					else
					{
						lastAACSampleRate = timescale;
						lastAACTimecode = Math.round((absTimecode * (long) lastAACSampleRate) / 1000.0);
					}

					byte[] audioBuffer = amfPacket.getData();
					int startOffset = 2;
					int audioLen = amfPacket.getSize() - startOffset;

					// The frame length shifted left 3 bits fills a 16-bit AU header with its low 3
					// bits zero.
					int auHeaderSize = audioLen << 3;
					// Two bytes of AU-headers-length plus one 2-byte AU header precede the data; a
					// frame that cannot fit with them is split.
					if (4 + audioLen > maxPacketSize)
					{
						writePendingFragments(os, pendingCount, pendingSize, pendingTimecode);
						size += writePendingBlocks(os, mediaStream, sdpTypeId);

						pendingCount = 0;
						pendingSize = 0;
						pendingTimecode = -1;

						// Example: a limit of 1360 leaves 1356 data bytes per piece, so a
						// 3000-byte frame becomes 3 pieces of 1000 rather than 1356, 1356 and 288.
						int maxLen = maxPacketSize - 2 - 2;
						int nPackets = audioLen / maxLen + (audioLen % maxLen > 0 ? 1 : 0);

						int eachPacketSize = audioLen / nPackets + (audioLen % nPackets > 0 ? 1 : 0);

						int pktOffset = 0;
						int packetIndex = 0;
						do
						{
							int dataLen = eachPacketSize;

							if (pktOffset + dataLen > audioLen)
								dataLen = audioLen - pktOffset;

							int pendingHeaderSize = 2 + 2;
							int currSize = dataLen + pendingHeaderSize + RTPPacketizerMPEG4AAC.RTPHEADERSIZE;

							byte[] sendBuffer = new byte[currSize];
							// Every piece shares one timestamp, computed with truncating division
							// from absTimecode rather than the timecode derived above.
							addPendingBlock(new PendingBlock(sendBuffer, currSize, absTimecode * timescale / 1000L));

							// Each piece declares 16 bits of AU headers and carries the whole
							// frame's size, not the piece's size.
							BufferUtils.intToByteArray(16, sendBuffer, RTPPacketizerMPEG4AAC.RTPHEADERSIZE + 0, 2);
							BufferUtils.intToByteArray(auHeaderSize, sendBuffer, RTPPacketizerMPEG4AAC.RTPHEADERSIZE + 2, 2);

							System.arraycopy(audioBuffer, startOffset + pktOffset, sendBuffer, RTPPacketizerMPEG4AAC.RTPHEADERSIZE + pendingHeaderSize, dataLen);
							packetIndex++;
							pktOffset += dataLen;
						}
						while (pktOffset < audioLen);

						size += writePendingBlocks(os, mediaStream, sdpTypeId);
					}
					else
					{
						// Payload size if this frame joins: two pending frames of 600 bytes in
						// total plus a 400-byte frame give 2 + 3 * 2 + 1000 = 1008.
						int totalSize = 2 + (pendingCount + 1) * 2 + (pendingSize + audioLen);
						// A full or overflowing group is sent first, and this frame then opens the
						// next group.
						if (pendingCount >= maxAudioGroupSize || (totalSize > maxPacketSize))
						{
							writePendingFragments(os, pendingCount, pendingSize, pendingTimecode);
							size += writePendingBlocks(os, mediaStream, sdpTypeId);

							pendingCount = 0;
							pendingSize = 0;
							pendingTimecode = -1;
						}

						pendingFragments.add(new PacketFragment(audioBuffer, startOffset, audioLen));

						pendingCount++;
						pendingSize += audioLen;

						if (pendingTimecode < 0)
							pendingTimecode = timecode;
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(FileChunk.equals(-65 - 20, "") + e.toString());
			e.printStackTrace();
		}
		return size;
	}

	/**
	 * Queues one block laid out as RTP header space, a 16-bit AU-headers-length in bits, one
	 * 2-byte AU header per frame, then all frame data; it sends nothing itself, and pendingCount
	 * must equal the list size. Frames of 300 and 200 bytes give a headers length of 32 and a 12 +
	 * 2 + 4 + 500 = 518-byte block.
	 */
	private final void writePendingFragments(OutputStream os, int pendingCount, int pendingSize, long pendingTimecode)
	{
		int auHeadersLengthSize = 2;
		int pendingFragmentsSize = pendingFragments.size();

		if (pendingFragmentsSize > 0)
		{
			int pendingFragmentHeaderSize = auHeadersLengthSize + 2 * pendingCount;
			int currSize = pendingFragmentHeaderSize + pendingSize + RTPPacketizerMPEG4AAC.RTPHEADERSIZE;

			byte[] sendBuffer = new byte[currSize];
			addPendingBlock(new PendingBlock(sendBuffer, currSize, pendingTimecode));

			int offset = 0;

			PacketFragment pfrag;
			int auHeaderSize = (2 * pendingCount) << 3;
			BufferUtils.intToByteArray(auHeaderSize, sendBuffer, RTPPacketizerMPEG4AAC.RTPHEADERSIZE + offset, 2);
			offset += 2;

			for (int i = 0; i < pendingFragmentsSize; i++)
			{
				pfrag = pendingFragments.get(i);
				BufferUtils.intToByteArray(pfrag.getLen() << 3, sendBuffer, RTPPacketizerMPEG4AAC.RTPHEADERSIZE + offset, 2);
				offset += 2;
			}

			for (int i = 0; i < pendingFragmentsSize; i++)
			{
				pfrag = pendingFragments.get(i);
				System.arraycopy(pfrag.getBuffer(), pfrag.getOffset(), sendBuffer, RTPPacketizerMPEG4AAC.RTPHEADERSIZE + offset, pfrag.getLen());
				offset += pfrag.getLen();
			}

			pendingFragments.clear();
		}
	}

	/**
	 * Sends a partly filled group; with nothing pending it returns 0.
	 */
	public int flushPackets(OutputStream os, IMediaStream stream, RTPTrack mediaStream)
	{
		int size = 0;

		if (pendingCount > 0)
		{
			writePendingFragments(os, pendingCount, pendingSize, pendingTimecode);
			size += writePendingBlocks(os, mediaStream, sdpTypeId);

			pendingCount = 0;
			pendingSize = 0;
			pendingTimecode = -1;
		}
		return size;
	}

	/**
	 * Resets channels to 0 and sets timescale from the argument, with the config packet filling it
	 * only when the argument is not positive; afterwards handleAMFPacket skips its own config
	 * lookup unless timescale is still negative.
	 */
	public RTPDescribeInfo getDescribeInfo(RTPTrack mediaStream, IMediaStream stream, AMFPacket amfPacket, AMFPacket audioCodecConfigPacket, int videoWidth, int timescale)
	{
		StringBuffer sbSDP = new StringBuffer();
		this.channels = 0;
		this.timescale = timescale;

		try
		{
			long absTimecode = amfPacket == null ? 0 : amfPacket.getAbsTimecode();

			// Without a usable config packet, a single zero byte is hex-encoded into the
			// description.
			byte[] aacConfigBuffer = new byte[1];
			if (audioCodecConfigPacket != null && audioCodecConfigPacket.getSize() >= 4)
			{
				aacConfigBuffer = new byte[audioCodecConfigPacket.getSize() - 2];
				System.arraycopy(audioCodecConfigPacket.getData(), 2, aacConfigBuffer, 0, aacConfigBuffer.length);
				AACFrame aacFrame = AACUtils.decodeAACCodecConfig(aacConfigBuffer, 0);

				if (aacFrame != null)
				{
					if (this.timescale <= 0)
						this.timescale = aacFrame.getSampleRate();
					this.channels = aacFrame.getChannels();
				}
			}

			// Text built from constant pieces, the payload type, clock rate and channel count; on
			// error it may be partial, but an info object is still returned.
			sbSDP.append(FileChunk.equals(70 + 76, "") + sdpTypeId + FileChunk.equals(625 / 126, "") + this.timescale + "" + this.channels + Base64.copyValueOf("", 654 / 190));
			sbSDP.append(Base64.copyValueOf("", 15 - 61) + sdpTypeId + FileChunk.equals(-39 - -16, "") + BufferUtils.encodeHexString(aacConfigBuffer) + FileChunk.equals(479 / 77, ""));

		}
		catch (Exception se)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(Base64.copyValueOf("", 18 + 108) + se.toString());
		}

		RTPDescribeInfo info = new RTPDescribeInfo();
		info.setSDPStr(sbSDP.toString());
		info.setTimescale(this.timescale);
		info.setChannels(this.channels);
		info.setSDPTypeId(sdpTypeId);
		return info;
	}

	public int getMaxAudioGroupSize()
	{
		return maxAudioGroupSize;
	}

	public void setMaxAudioGroupSize(int size)
	{
		maxAudioGroupSize = size;
	}

}
