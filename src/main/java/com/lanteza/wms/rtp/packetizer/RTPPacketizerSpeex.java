/*
 * Turns FLV Speex audio packets into RTP packets and builds the matching SDP description.
 * handleAMFPacket first sends RTCP through rtcpSender. If the packet carries codec 11, it cuts the
 * bytes after the one-byte FLV audio header into chunks of at most maxPacketSize bytes. Each chunk
 * is padded to a multiple of 4 and queued with addPendingBlock, and writePendingBlocks then sends
 * the queue. getDescribeInfo fills the timescale and channels fields from the first audio packet
 * and returns them inside an RTPDescribeInfo.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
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

public class RTPPacketizerSpeex extends RTPPacketizerAudioBase implements IRTPPacketizer
{	
	/**
	 * Upper bound, in bytes, on the Speex payload placed in a single RTP packet; larger FLV
	 * payloads are split across several packets.
	 */
	protected int maxPacketSize = 1438;
	protected List<PacketFragment> pendingFragments = new ArrayList<PacketFragment>();

	protected int timescale = -1;
	protected int channels = -1;
	
	public RTPPacketizerSpeex()
	{
		// 96 lies in the RTP dynamic payload type range, so the type id is only meaningful
		// together with the SDP built in getDescribeInfo.
		sdpTypeId = 96;
	}
	
	@Override
	public int handleAMFPacket(OutputStream outStream, IMediaStream stream, RTPTrack track, AMFPacket amfPacket, long timecode)
	{
		int sentBytes = 0;
		// RTCP output is counted even when the packet is not Speex or is too short to carry audio.
		sentBytes += rtcpSender.sendRTCP(outStream, this, stream, track, amfPacket, timecode);
				
		try
		{
			// At least two bytes are needed: one FLV audio header byte plus at least one payload
			// byte, so len below is never zero.
			if (amfPacket.getSize() >= 2)
			{
				int audioCodec = FLVUtils.getAudioCodec(amfPacket.getFirstByte());

				// 11 is the FLV audio codec id for Speex
				if (audioCodec == 11)
				{
					byte speexData[] = amfPacket.getData();
					// Offset 1 skips the FLV audio header byte; only the bytes after it go into
					// RTP payloads.
					int offset = 1;
					int len = amfPacket.getSize()-offset;				
					
					// Uses the track's timescale for RTP timestamps, not the field set in
					// getDescribeInfo.
					int timescale = track.getTimescale();					
					int speexOffset = 0;
					
					do
					{
						// construct Speex RTP frame
						int speexPayloadLen = maxPacketSize;
						// Example: len 3000 gives chunks of 1438, 1438 and 124 bytes; the last
						// chunk takes whatever is left.
						if (speexPayloadLen > len-speexOffset)
							speexPayloadLen = len-speexOffset;
			
						// set the packet padding in bytes based on the next speex payload length
						int padding = 0;
						// Example: a 1438-byte chunk has 1438 % 4 = 2, so 2 padding bytes follow
						// it; a 124-byte chunk needs none.
						if (speexPayloadLen%4 > 0)
							padding = 4 - (speexPayloadLen % 4);
						
						int rtpPacketLen = RTPHEADERSIZE + speexPayloadLen + padding;
						byte rtspPacket[] = new byte[rtpPacketLen];

						// add the speex payload to the rtp packet
						int rtpHeaderOffset = RTPHEADERSIZE;
						int rtpPayloadOffset = rtpHeaderOffset+speexPayloadLen;
						// Converts milliseconds to timescale units, e.g. 500 ms at 16000 gives
						// 8000; every chunk of one FLV packet gets the same timestamp.
						long packetTimecode = (timecode * timescale)/1000;
										
						addPendingBlock(new RTPPacketizerBase.PendingBlock(rtspPacket, rtpPacketLen, packetTimecode));
						// The payload lands right after the reserved RTP header space; the header
						// bytes are left for writePendingBlocks to fill.
						System.arraycopy(speexData,offset+speexOffset, rtspPacket, rtpHeaderOffset,speexPayloadLen);

						// add padding to the end of the rtp packet
						int paddingOffset = rtpPayloadOffset;
						for(int i=0;i<padding;i++)
						{
							int padValue = 255; // pad the remaining bytes with 0xFF
							if (i == 0)
								padValue = 127; // except for the first byte which should be 0x7F
							
							rtspPacket[paddingOffset+i] = (byte)padValue;
						}
					
						
						// Advancing by the chunk length ends the do-while once every payload byte
						// has been placed.
						speexOffset += speexPayloadLen;
					}
					while(speexOffset < len);
					
					// All chunks of this FLV packet are sent together here, so nothing stays
					// queued between calls.
					sentBytes += writePendingBlocks(outStream, track, sdpTypeId);
				}
			}
		}
		catch (Exception e)
		{
        	WMSLoggerFactory.getLogger(RTPPacketizerSpeex.class).error(FileChunk.equals(26 + 76, "")+e.toString());
        	e.printStackTrace();
		}
		
		return sentBytes;
	}
	
	/**
	 * Returns 0 because handleAMFPacket has already written its pending blocks before returning.
	 */
	@Override
	public int flushPackets(OutputStream outStream, IMediaStream stream, RTPTrack track)
	{
		return 0;
	}
	

	@Override
	public RTPDescribeInfo getDescribeInfo(RTPTrack track, IMediaStream stream, AMFPacket audioPacket,AMFPacket videoPacket, int streamId, int timescale)
	{
		StringBuffer sdp = new StringBuffer();

		String pre = Base64.copyValueOf("",21 * 47);

		// Reset on every call, so the value is stereo only when the current audio packet says so.
		channels = 1;
		this.timescale = timescale;
		
		try
		{
			if (audioPacket != null)
			{
				byte buff[] = audioPacket.getData();
				int officialHdrSize = 1; // official means: according to the FLV file format specification
				int contentsLen = audioPacket.getSize() - officialHdrSize;
				
				// The 16000 default is applied only when an audio packet is present; with no
				// packet, the timescale argument is used as given.
				if(this.timescale <=0)			
					this.timescale = 16000;
				
				// lowest bit of the FLV audio header: 0 - mono, 1 - stereo
				int stereoByte = buff[0] & 1;
				if(stereoByte==1)
					channels=2;
			}

			// The SDP line combines the prefix, the payload type id, the timescale and the channel
			// count.
			sdp.append(pre + sdpTypeId+Base64.copyValueOf("",519/99)+this.timescale+""+channels+Base64.copyValueOf("",733/222));
		}
		catch (Exception e)
		{
        	WMSLoggerFactory.getLogger(RTPPacketizerSpeex.class).error(FileChunk.equals(180 / 45, "")+e.toString());

		}

		
		RTPDescribeInfo describeInfo = new RTPDescribeInfo();
		describeInfo.setSDPStr(sdp.toString());
		describeInfo.setTimescale(this.timescale);
		describeInfo.setChannels(channels);
		describeInfo.setSDPTypeId(sdpTypeId);
		
		return describeInfo;	
	}
}
