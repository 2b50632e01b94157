/*
 * Turns RTP packets of a G.711 audio track into audio packets for the track. canHandle chooses
 * codec id 7 or 8 from the sample-type prefix. Each RTP packet passes the SSRC checks, then has
 * its padding and extensions removed, and its 32-bit timestamp is extended through a rollover
 * counter. The payload becomes a single-fragment packet, which is written only once the RTCP
 * handler reports time sync ready; until then each packet is dropped and a missing-RTCP warning
 * may fire. startup registers this instance as timecode provider for the RTCP event handlers, and
 * getAdjTimecode reports the last timecode converted through the same sync.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;

public class RTPDePacketizerG711ALaw extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();

	private RTPSequence rtpSequence = new RTPSequence();	
    /**
     * -1 until the first accepted RTP packet, which makes getAdjTimecode return -1 before then.
     */
    private long lastTimecode = -1;
    /**
     * Extends the 32-bit RTP timestamp across wraparound so that timecodes keep increasing.
     */
    private RolloverLong timecodeRollover = new RolloverLong(32);

    private RTPPacket currentPacket = null;
    private int fragmentCount = 0;
	private boolean firstPacket = true;
	/**
	 * Set by canHandle, or lazily in handleRTPPacket if canHandle never matched. Zero means the
	 * codec is still unknown.
	 */
	private int codecId = 0;
    
    public RTPDePacketizerG711ALaw()
    {
    }
    
	@Override
	public void init(RTPContext rtpContext,RTPDePacketizerItem rtpDePacketizerItem)
    {
		super.init(rtpContext, rtpDePacketizerItem);
		if (debugLog)
		{
			WMSLoggerFactory.getLogger(null).debug(Base64.copyValueOf("", 27 * 35));
		}
    }
    
	public boolean canHandle(RTPTrack rtpTrack)
	{
		if (rtpTrack.isAudio())
		{
			String sampleType = rtpTrack.getSampleType();
			if (sampleType != null)
			{
				if (sampleType.toLowerCase().startsWith(Base64.copyValueOf("", 82 + 110)))
				{
					codecId = 7; // G.711 A-law
					return true;
				}
				else if (sampleType.toLowerCase().startsWith(FileChunk.equals(41 + 10, "")))
				{
					codecId = 8; // G.711 mu-law
					return true;
				}
			}
		}
		return false;
	}
	
	
	public void handleRTCPPacket(SocketAddress socketAddress, RTPTrack rtpTrack, byte[] data, int position, int packetLength)
	{
		if (debugLog)
		{
			int dbgLen = Math.min(packetLength, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.copyValueOf("", 531 / 78)+rtpTrack.getTrackId()+""+packetLength+Base64.copyValueOf("", -56 - 40)+DebugUtils.formatBytesShort(data,position,dbgLen)+"");
		}

		if (!checkRTCPSSRC(socketAddress,rtpTrack,data,position,packetLength))
		{
			return;
		}

		rtcpHandler.handleRTCPPacket(socketAddress,rtpTrack,data,position,packetLength);
	}
	
	
	
	public void handleRTPPacket(SocketAddress socketAddress, RTPTrack rtpTrack, byte[] data, int position, int packetLength)
	{
		if (debugLog)
		{
			int dbgLen = Math.min(packetLength, 16);
			WMSLoggerFactory.getLogger(null).debug(FileChunk.equals(5 * 59, "")+rtpTrack.getTrackId()+""+packetLength+FileChunk.equals(58 + 51, "")+DebugUtils.formatBytesShort(data,position,dbgLen)+"");
		}

		// Receiver-report statistics see every packet, including ones the SSRC check rejects just
		// below.
		this.receiverReportHandler.handleRTPPacket(socketAddress, rtpTrack, data, position, packetLength);

		if (!checkRTPSSRC(socketAddress,rtpTrack,data,position,packetLength))  
		{
			return;
		}

		packetLength = removeRTPPadding(data,position,packetLength);

		rtpSequence.handleRTPPacket(rtpTrack, data, position, packetLength);

		long timecode = BufferUtils.byteArrayToLong(data, position + 4, 4);
		timecodeRollover.set(timecode);
		lastTimecode = timecodeRollover.get();
		
		int timescale = rtpTrack.getTimescale();
		int channelCount = rtpTrack.getChannelCount();
		// Treats a missing or invalid channel count as mono.
		if (channelCount <= 0)
			channelCount = 1;

		// The codec id is published here, before the lazy lookup below, so a 0 published on the
		// first packet sticks.
		this.setAudioCodecId(rtpTrack, codecId);

		try
		{
			// See if there are any RTP extensions
			int cpos = 12;
			cpos = this.skipRTPExtensions(data, position, packetLength, cpos);

			// Payload size after padding and header removal, for example 172 - 12 = 160 bytes.
			int frameSize = packetLength-cpos;

			if (codecId <= 0)
			{
				String sampleType = rtpTrack.getSampleType();
				if (sampleType != null)
				{
					if (sampleType.toLowerCase().startsWith(Base64.copyValueOf("", 16 + 14)))
					{
						codecId = 7;
					}
					else if (sampleType.toLowerCase().startsWith(FileChunk.equals(31 - 54, "")))
					{
						codecId = 8;
					}
				}
			}

			if(currentPacket == null)
			{
				currentPacket = new RTPPacket();
				currentPacket.setType(8); // RTMP audio message
				currentPacket.setCodec(codecId);				
				int codecFlags = 0x00;
				// Sets the low bits to 2 for mono and 3 for stereo, and the timescale then adds
				// the rate bits. For example, mono at 8000 gives 0x02, and stereo at 44100 gives
				// 0x03 | 0x0C = 0x0F.
				codecFlags |= (channelCount - 1) + 2;				
				if(timescale > 22050)
					codecFlags = (byte)(codecFlags | 0x0C);
				else if(timescale > 11025)
					codecFlags = (byte)(codecFlags | 0x08);
				else if(timescale > 8000)
					codecFlags = (byte)(codecFlags | 0x04);

				currentPacket.setFrameType(codecFlags);
				currentPacket.setTimecode(timecodeRollover.get());
			}
			
			PacketFragment pfrag = new PacketFragment(data,position + cpos,frameSize);
			currentPacket.addFragment(pfrag);
			fragmentCount++;
			// Sync is tested with the unconverted timecode, and the value passed to write is the
			// one converted to the track's timescale.
			boolean writePacket = rtcpHandler.isTimeSyncReady(rtpTrack, currentPacket.getTimecode());
			if (!writePacket)
			{
				if (!writePacket)
					checkRTCPMissingWarning();
			}
			else
			{
				timecode = rtcpHandler.convertTimeSyncTimecode(timecodeRollover.get(),timescale);

				if(debugLog)
				{
					currentPacket.setDebugLog(true);
				}

				currentPacket.write(rtpTrack,timecode);
			}

			// Cleared on both paths, so each RTP packet becomes exactly one output packet and
			// packets from before sync are never written.
			currentPacket = null;
			fragmentCount = 0;

		}
		catch(Exception e)
		{
			// Errors here are logged only at debug level, and the packet is lost.
			WMSLoggerFactory.getLogger(null).debug(FileChunk.equals(1123 / 233, "") + e.toString());
		}
		
	}

	public void startup(RTPTrack rtpTrack)
	{
		// Must run before packets arrive, so that RTCP events reach this instance as timecode
		// provider.
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);
		setupAppInstanceRTCPEventHandler(this,rtcpHandler,rtpTrack);
	}

	public void shutdown(RTPTrack rtpTrack)
	{
	}

	public long getAdjTimecode(RTPTrack rtpTrack)
	{
		if (lastTimecode == -1 || !rtcpHandler.isTimeSyncReady(rtpTrack, lastTimecode))
			return -1;
	    return rtcpHandler.convertTimeSyncTimecode(lastTimecode,rtpTrack.getTimescale());
	}

}
