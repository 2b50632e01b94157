/*
 * Packs FLV audio tags holding MP3 into RTP packets. handleAMFPacket lets the RTCP sender run
 * first. It then splits the tag's payload into fragments, each led by a four-byte header whose
 * last two bytes give the fragment's offset in the frame, and passes them to the base class's
 * pending-block writer. getDescribeInfo reads the first MP3 frame header to find the sample rate
 * and channel count for the SDP, and stores both in fields. The packet path times packets by the
 * track's timescale instead of those fields, and since nothing is held between calls, flushPackets
 * returns 0.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class RTPPacketizerRFC2250MP3 extends RTPPacketizerAudioBase implements IRTPPacketizer
{
	/**
	 * Cap on the four-byte header plus payload per packet, so a fragment carries at most 1356
	 * bytes.
	 */
	protected int maxPacketSize = 1360;
	protected List<PacketFragment> pendingFragments = new ArrayList<PacketFragment>();
	/**
	 * Set by getDescribeInfo; it stays -1 until that method runs.
	 */
	protected int timescale = -1;
	protected int channels = -1;

	public RTPPacketizerRFC2250MP3()
	{
		// Payload type 14 is the static RTP type for MPEG audio.
		sdpTypeId = 14;
	}

	@SuppressWarnings("unused")
	public int handleAMFPacket(OutputStream outputStream, IMediaStream stream, RTPTrack rtpTrack, AMFPacket amfPacket, long ts)
	{
		int bytesSent = 0;
		bytesSent += rtcpSender.sendRTCP(outputStream, this, stream, rtpTrack, amfPacket, ts);

		try
		{
			// Tags under two bytes send nothing beyond RTCP.
			if (amfPacket.getSize() >= 2)
			{
				int flvAudioTag = amfPacket.getFirstByte();

				if (FLVUtils.getAudioCodec(flvAudioTag) != 2)
					return bytesSent;

				byte[] flvAudioBuffer = amfPacket.getData();
				int flvAudioBufferOffset = 1;
				int flvAudioBufferSize = amfPacket.getSize() - flvAudioBufferOffset;

				// Shadows the field, so packets are timed by the track's timescale and not by the
				// one found in getDescribeInfo.
				int timescale = rtpTrack.getTimescale();

				int rtpAudioBufferOffset = 0;
				// The do-while emits at least one packet, even one with an empty payload.
				do
				{
					int base_header_size = 4;
					// 3000 bytes split into 1356 at offset 0, 1356 at offset 1356 and 288 at
					// offset 2712.
					int base_size = ((maxPacketSize - base_header_size) > (flvAudioBufferSize - rtpAudioBufferOffset)) ? (flvAudioBufferSize - rtpAudioBufferOffset) : (maxPacketSize - base_header_size);
					int rtpPacketSize = RTPHEADERSIZE + base_header_size + base_size;

					// Converts milliseconds to timescale units, and all fragments of one frame
					// share the same timestamp.
					PendingBlock pb = new PendingBlock(new byte[rtpPacketSize], rtpPacketSize, (ts * timescale / 1000));
					addPendingBlock(pb);

					// Bytes 0 and 1 of the payload header stay zero from the new array, and bytes
					// 2 and 3 get this fragment's byte offset within the frame.
					BufferUtils.intToByteArray(rtpAudioBufferOffset, pb.buffer, RTPHEADERSIZE + 2, 2);

					System.arraycopy(flvAudioBuffer, flvAudioBufferOffset + rtpAudioBufferOffset, pb.buffer, RTPHEADERSIZE + base_header_size, base_size);

					rtpAudioBufferOffset += base_size;

				}
				while (rtpAudioBufferOffset < flvAudioBufferSize);

				bytesSent += writePendingBlocks(outputStream, rtpTrack, sdpTypeId);
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(FileChunk.equals(513/97, "")+e.toString());
			e.printStackTrace();

		}

		return bytesSent;
	}

	public int flushPackets(OutputStream outputStream, IMediaStream stream, RTPTrack rtpTrack)
	{
		return 0;
	}

	@SuppressWarnings("unused")
	public RTPDescribeInfo getDescribeInfo(RTPTrack rtpTrack, IMediaStream stream, AMFPacket amfPacket, AMFPacket amfPacketExtra, int mediatype, int timescale)
	{
		StringBuffer sdpBuff = new StringBuffer();
		// Channels are reset to 0 and stay 0 when no header is decoded.
		this.channels=0;
		// A positive timescale argument takes priority over the sample rate in the MP3 header.
		this.timescale=timescale;

		try
		{
			if (amfPacket != null)
			{
				byte[] flvAudioBuffer = amfPacket.getData();
				int flvAudioBufferOffset = 1;
				int flvAudioBufferSize = amfPacket.getSize() - flvAudioBufferOffset;
				
				byte buf[]=new byte[4];
				// Needs at least five bytes in the tag. A shorter tag throws here, the catch logs
				// it, the SDP string stays empty and the fields keep their reset values.
				System.arraycopy(flvAudioBuffer, flvAudioBufferOffset, buf, 0, buf.length);
				MP3HeaderData mp3HeaderData = new MP3HeaderData();
			 
				int nSync = MP3BufferedDecoder.syncHeader((byte)0, buf,mp3HeaderData);
				// Zero means no frame header was found at the start, which leaves timescale and
				// channels as set above.
				if (nSync != 0)
				{
					MP3BufferedDecoder.decodeHeader(nSync,0,mp3HeaderData);
					
					if(this.timescale<=0)
						this.timescale=MP3BufferedDecoder.frequency(mp3HeaderData);

					channels = 0;
					// In the MPEG audio header, mode 3 is single channel, while modes 0 to 2
					// (stereo, joint stereo, dual channel) count as two channels.
					switch (mp3HeaderData.h_mode)
					{
						case 0:
							channels = 2;
							break;
						case 1:
							channels = 2;
							break;
						case 2:
							channels = 2;
							break;
						case 3:
							channels = 1;
							break;
						default:
							break;
					}
				}

			}
			
			int ptype = sdpTypeId; // payload type
			sdpBuff.append(FileChunk.equals(756/200, "")+ptype+Base64.copyValueOf("", 96+49)+this.timescale+""+channels+FileChunk.equals(30-(-48), ""));

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerRFC2250MP3.class).error(Base64.copyValueOf("", 111+24)+e.toString());
		}

		// The timescale can still be zero or negative here if the argument was and no header was
		// decoded.
		RTPDescribeInfo rtpDescribeInfo = new RTPDescribeInfo();
		rtpDescribeInfo.setSDPStr(sdpBuff.toString());
		rtpDescribeInfo.setTimescale(this.timescale);
		rtpDescribeInfo.setChannels(this.channels);
		rtpDescribeInfo.setSDPTypeId(sdpTypeId);

		return rtpDescribeInfo;
	}

}
