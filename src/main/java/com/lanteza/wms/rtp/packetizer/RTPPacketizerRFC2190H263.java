/*
 * Turns FLV video tags carrying Sorenson Spark into RTP packets. handleAMFPacket first lets the
 * RTCP sender run. It then rewrites the Sorenson picture header as an H.263 header and copies the
 * rest of the bitstream bit for bit behind it. The result is cut into packets, each led by a
 * two-byte payload header, and passed to the base class's pending-block writer. getDescribeInfo
 * supplies the SDP line and the timescale, which defaults to 90 kHz. Each call writes all its
 * blocks before returning, so flushPackets has nothing to send.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BitWriter;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h263.H263Utils;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class RTPPacketizerRFC2190H263 extends RTPPacketizerVideoBase implements IRTPPacketizer
{
	/**
	 * Upper bound on the two-byte payload header plus payload in one packet, with the RTP header
	 * not counted, so each fragment carries at most 1436 bytes.
	 */
	protected int maxPacketSize = 1438;
	protected List<PacketFragment> pendingFragments = new ArrayList<PacketFragment>();
	protected boolean isBalanced = true;
	
	public RTPPacketizerRFC2190H263()
	{
		// Payload type 96 is in the dynamic RTP range, so it has meaning only through the SDP this
		// class builds.
		sdpTypeId = 96;
	}
	
	@SuppressWarnings("unused")
	public int handleAMFPacket(OutputStream outputStream, IMediaStream stream, RTPTrack rtpTrack, AMFPacket amfPacket, long ts)
	{
		int bytesSent = 0;
		bytesSent += rtcpSender.sendRTCP(outputStream, this, stream, rtpTrack, amfPacket, ts);

		try
		{
			// A tag shorter than two bytes produces no RTP packets, and only the RTCP byte count
			// is returned.
			if (amfPacket.getSize() >= 2)
			{
				int flvAudioTag = amfPacket.getFirstByte();
				int flvVideoTag = amfPacket.getSecondByte();
			
				// Only Sorenson Spark video, skipping frame type 3
				if (FLVUtils.getVideoCodec(flvAudioTag) != 2)
					return bytesSent;
				if (FLVUtils.getFrameType(flvAudioTag) == 3)
					return bytesSent;
				
				byte[] flvAudioBuffer = amfPacket.getData();
				int flvAudioBufferOffset=1;
				int flvAudioBufferSize=amfPacket.getSize()-flvAudioBufferOffset;
				
				
				// Sized at the payload length plus 20 bytes, so the rewritten header may take up
				// to 20 bytes more than the bits it replaces.
				byte[] rtpH263Buffer=new byte[20+flvAudioBufferSize];
				
				// Reading starts at byte 0 and ends at the tag's last byte, and the skip below
				// steps over the first byte.
				BitReader br = new BitReader(flvAudioBuffer,flvAudioBufferOffset+flvAudioBufferSize);
				BitWriter bw = new BitWriter(rtpH263Buffer);
								
				br.skip(8); // skip codec
				
				H263Utils.encodeH263Header(bw,H263Utils.decodeSorensonSparkHeader(br));

				// copy data
				int rem;
				// Copies the remaining bits 32 at a time, with a shorter final read, so the frame
				// data stays bit-aligned behind the new header.
				while ((rem=br.remaining())>0)
				{
					int inc=32;
					if(inc > rem)
						inc = rem;
					int v=br.getInt(inc);
					bw.putInt(inc, v);
				}
				
				// payload packets
				int timescale = rtpTrack.getTimescale();
				
				int rtpH263BufferSize=0;
				rtpH263BufferSize += bw.count() / 8;
				// Bits are rounded up to whole bytes: 8001 bits give 1000 + 1 = 1001 bytes.
				rtpH263BufferSize += (bw.count() % 8 > 0)?1:0;
				int rtpH263BufferOffset = 0;
				int base_header_size = 2;
				// The do-while emits at least one packet, even one with an empty payload.
				do
				{
					// Each fragment takes what is left, capped at 1436 bytes, so 3000 bytes split
					// into 1436, 1436 and 128.
					int base_size = ((maxPacketSize-base_header_size)>(rtpH263BufferSize-rtpH263BufferOffset))?(rtpH263BufferSize-rtpH263BufferOffset):(maxPacketSize-base_header_size);	
					int rtpPacketSize = RTPHEADERSIZE + base_header_size + base_size;
					
					// ts is in milliseconds: ts 1000 at timescale 90000 gives 90000, and every
					// fragment of a frame shares that timestamp.
					PendingBlock pb = new PendingBlock(new byte[rtpPacketSize], rtpPacketSize, (ts*timescale/1000));
					addPendingBlock(pb);
					
					// flag set only on the first fragment of the frame
					pb.buffer[RTPHEADERSIZE] = (byte)((rtpH263BufferOffset == 0)?0x04:0x00);

					System.out.println(Base64.copyValueOf("", 35*11)+rtpH263BufferOffset +""+base_size+""+rtpH263BufferSize+""+rtpH263Buffer.length);
					System.arraycopy(rtpH263Buffer, rtpH263BufferOffset, pb.buffer, RTPHEADERSIZE+base_header_size, base_size);
					
					rtpH263BufferOffset += base_size;
				}
				while(rtpH263BufferOffset<rtpH263BufferSize);
				
				// Sends every block queued above in one call, tagged with this class's payload
				// type.
				bytesSent += writePendingBlocks(outputStream, rtpTrack, this.sdpTypeId);
			}
		}
		catch(Exception e)
		{
			// On failure the RTCP byte count gathered so far is still returned.
			WMSLoggerFactory.getLogger(RTPPacketizerRFC2190H263.class).error(FileChunk.equals(13*31, "")+e.toString());
			e.printStackTrace();
		}

		return bytesSent;
	}
	
	public int flushPackets(OutputStream outputStream, IMediaStream stream, RTPTrack rtpTrack)
	{
		// Always 0, since handleAMFPacket never holds data back between calls.
		return 0;
	}

	public RTPDescribeInfo getDescribeInfo(RTPTrack rtpTrack, IMediaStream stream, AMFPacket amfPacketVideo, AMFPacket amfPacketAudio, int mediatype, int timescale)
	{
		StringBuffer sdpBuff = new StringBuffer();

		if (timescale <= 0)
			timescale = 90000;

		try
		{
			int ptype = sdpTypeId; // payload type
			sdpBuff.append(FileChunk.equals(107+79, "")+ptype+Base64.copyValueOf("", 23*45)+timescale+Base64.copyValueOf("", 95-65));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerRFC2190H263.class).error(FileChunk.equals(55*11, "")+e.toString());
		}
		
		// Built even when the SDP append threw, in which case the SDP string is empty.
		RTPDescribeInfo rtpDescribeInfo = new RTPDescribeInfo();
		rtpDescribeInfo.setSDPStr(sdpBuff.toString());
		rtpDescribeInfo.setTimescale(timescale);
		rtpDescribeInfo.setSDPTypeId(sdpTypeId);
		
		return rtpDescribeInfo;
	}

}
