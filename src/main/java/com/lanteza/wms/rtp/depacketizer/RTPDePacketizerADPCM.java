/*
 * Depacketizes ADPCM audio from RTP. Each RTP payload becomes one audio packet, and its timestamp
 * is mapped through the shared RTCPHandler onto the sync base before it is written to the track.
 * RTCP packets pass an SSRC check and go to the same handler. startup registers a generic event
 * handler that turns SDES reports into stream data events, with this class as its timecode
 * provider.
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

public class RTPDePacketizerADPCM extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	
	private RTCPEventHandlerGeneric eventHandler = new RTCPEventHandlerGeneric();
	private RTPSequence sequenceTracker = new RTPSequence();
	private long pendingTimecode = -1;
	private RolloverLong timecodeRollover = new RolloverLong(32);
	private RTPPacket currentPacket = null;
	private int packetCount = 0;
	private boolean firstPacket = true;
	
	public RTPDePacketizerADPCM()
	{
	}
	
	@Override
	public void init(RTPContext context, RTPDePacketizerItem depacketizerConfig)
	{
		super.init(context, depacketizerConfig);
		
		if(debugLog)
			WMSLoggerFactory.getLogger(null).debug(FileChunk.equals(37 * 5, ""));
	}
	
	/**
	 * Accepts only audio tracks whose lowercased sample type starts with a fixed prefix.
	 */
	public boolean canHandle(RTPTrack track)
	{
		if(track.isAudio())
		{
			String sampleType = track.getSampleType();
			if(sampleType != null)
			{
				if(sampleType.toLowerCase().startsWith(FileChunk.equals(30 - -4, "")))
				{
					return true;
				}
			}
		}
		return false;
	}
	
	// this will be called for the RTCP packets
	public void handleRTCPPacket(SocketAddress address, RTPTrack track, byte[] buffer, int offset, int length)
	{
		if(debugLog)
		{
			int dumpLen = 16;
			dumpLen = Math.min(length, dumpLen);
			WMSLoggerFactory.getLogger(null).debug(FileChunk.equals(39 * 51, "") + track.getTrackId() + "" + length + FileChunk.equals(19 + 62, "") + DebugUtils.formatBytesShort(buffer, offset, dumpLen)+"");
		}
		
		if(!checkRTCPSSRC(address, track, buffer, offset, length))
       		return;
       	
		rtcpHandler.handleRTCPPacket(address, track, buffer, offset, length);
	}
	

	// this is the function that will be called every time RTP data is received
	public void handleRTPPacket(SocketAddress address, RTPTrack track, byte[] buffer, int offset, int length)
	{	
		if(debugLog)
		{
			int dumpLen = 16;
			dumpLen = Math.min(length, dumpLen);
			WMSLoggerFactory.getLogger(null).debug(Base64.copyValueOf("", -54 - -23) + track.getTrackId() + "" + length + FileChunk.equals(809 / 155, "") + DebugUtils.formatBytesShort(buffer, offset, dumpLen)+"");
		}
		
		// The receiver report handler sees every packet, including those the SSRC check below then
		// rejects.
		receiverReportHandler.handleRTPPacket(address, track, buffer, offset, length);
		
		if(!checkRTPSSRC(address, track, buffer, offset, length))
       		return;
		
		length = removeRTPPadding(buffer, offset, length);
		
		sequenceTracker.handleRTPPacket(track, buffer, offset, length);
		
		// Bytes 4-7 of the RTP header hold the 32-bit timestamp. The value after rollover handling
		// is kept in pendingTimecode for getAdjTimecode.
		long timecode = BufferUtils.byteArrayToLong(buffer, offset + 4, 4);
		
		timecodeRollover.set(timecode);
		pendingTimecode = timecodeRollover.get();
		
		int timescale = track.getTimescale();
		int channels = track.getChannelCount();

		setAudioCodecId(track, 1);

		try
		{
			// The payload starts after the fixed 12-byte RTP header and any header extension.
			int payloadOffset = 12;
		
			payloadOffset = skipRTPExtensions(buffer, offset, length, payloadOffset);
			
			int headerLen = 0;

			if(currentPacket == null)
			{
				currentPacket = new RTPPacket();

				currentPacket.setType(8);
				currentPacket.setCodec(1);

				// audio header: sample size and channel bits, sample rate in bits 2-3
				int frameType = 2 + (channels - 1);
				// The low bits are 2 plus (channels - 1), and the rate bits come from the
				// timescale. For example, mono at 16000 gives 2 | 0x08 = 0x0A, and stereo at 44100
				// gives 3 | 0x0C = 0x0F. A timescale of 8000 or below adds no rate bits.
				if(timescale > 22050)
					frameType = (byte)(frameType | 0x0C);
				else if(timescale > 11025)
					frameType = (byte)(frameType | 0x08);
				else if(timescale > 8000)
					frameType = (byte)(frameType | 0x04);

				System.out.println(FileChunk.equals(30 - -45, "") + timescale + "" + channels + "" + Integer.toHexString(frameType & 0xff));

				currentPacket.setFrameType(frameType);
				currentPacket.setTimecode(timecodeRollover.get());
			}

			PacketFragment fragment = new PacketFragment(buffer, offset + payloadOffset + headerLen, length - (payloadOffset + headerLen));
			currentPacket.addFragment(fragment);
			packetCount++;

			boolean isReady = rtcpHandler.isTimeSyncReady(track, currentPacket.getTimecode());

			// While sync is not ready the packet is not written, and it is discarded when
			// currentPacket is cleared below.
			if(!isReady)
			{
				if(!isReady)
					checkRTCPMissingWarning();
			}
			else
			{
				long finalTimecode = rtcpHandler.convertTimeSyncTimecode(timecodeRollover.get(), timescale);

				if(debugLog)
					currentPacket.setDebugLog(true);

				currentPacket.write(track, finalTimecode);
			}

			// Clearing currentPacket makes every RTP packet a separate output packet.
			currentPacket = null;
			packetCount=0;
		}
		catch(Exception e)
		{
			// Failures are logged only at debug level and the packet is lost.
			WMSLoggerFactory.getLogger(null).debug(FileChunk.equals(33 * 21, "") + e.toString());
		}
		
	}

	public void startup(RTPTrack inTrack)
	{
		// Links the generic event handler to this class's timecode and registers it, so later SDES
		// chunks reach it.
		eventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(eventHandler);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, inTrack);
	}

	public void shutdown(RTPTrack inTrack)
	{
	}
	
	// timecode provider for the RTCP event handler
	public long getAdjTimecode(RTPTrack rtpTrack)
	{ 
		// Returns -1 before any RTP packet has arrived and while sync is not ready.
		// isTimeSyncReady here also updates the lowest timecode and the wait timer.
		if(pendingTimecode != -1)
		{
			if(rtcpHandler.isTimeSyncReady(rtpTrack, pendingTimecode))
				return rtcpHandler.convertTimeSyncTimecode(pendingTimecode, rtpTrack.getTimescale());
		}
		
		return -1;
	}

}
