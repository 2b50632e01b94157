/*
 * Reassembles screen-video frames from RTP payloads that each start with a two-byte header. The
 * first header byte carries start and end flags, a 2-bit shape and a 2-bit zlibFlag that picks
 * codec id 3 or 6. Fragments are appended to currentPacket only after a start-flagged packet, and
 * only while sequence numbers run without a break. The first packet or any gap clears the frame.
 * On the end flag the frame is written with an RTCP-synchronised timecode, or dropped if time sync
 * is not ready. adjTimecodeBase keeps the latest timestamp for getAdjTimecode.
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

public class RTPDePacketizerScreenCodec extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{ 	
	private RTPSequence sequence = new RTPSequence();

	/**
	 * Latest RTP timestamp, or -1 before the first packet.
	 */
	private long adjTimecodeBase = -1;
	private RTCPEventHandlerGeneric timecodeEventHandler = new RTCPEventHandlerGeneric();
	private RolloverLong timestamp = new RolloverLong(32);

	private boolean waitForFirstEnd = false;
	private RTPPacket currentPacket = null;
	/**
	 * Sequence of the previous packet, updated for dropped packets too; -1 forces a restart on the
	 * first packet.
	 */
	private long expectedSequence = -1;
	/**
	 * Starts true, so nothing is collected before a start-flagged packet.
	 */
	private boolean waitForStart = true;

	@Override
	public void init(RTPContext context, RTPDePacketizerItem item)
	{
		super.init(context, item);
		
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.copyValueOf("", -23 - 39));
	}
	
	public boolean canHandle(RTPTrack track)
	{
		boolean result = false;
		if (track.isVideo())
		{
			String sampleType = track.getSampleType();
			// The sample type is matched case-insensitively as a prefix.
			if (sampleType != null && sampleType.toLowerCase().startsWith(Base64.copyValueOf("", 31 * 41)))
				result = true;
		}
		return result;
	}
	
	public void handleRTCPPacket(SocketAddress address, RTPTrack track, byte[] src, int offset, int size)
	{	
		if (debugLog)
		{
			int numSourceBytes = Math.min(size, 16);
			WMSLoggerFactory.getLogger(null).debug(FileChunk.equals(16 + 15, "")+track.getTrackId()+""+size + FileChunk.equals(3 * 5, "")+DebugUtils.formatBytesShort(src, offset, numSourceBytes)+"");
		}

		// check received SSRC against source SSRC
		
		if (!checkRTCPSSRC(address, track, src, offset, size))
			return;

		rtcpHandler.handleRTCPPacket(address, track, src, offset, size);
	}
	
	private final void clearPacket()
	{
		currentPacket = null;
	}
	
	/**
	 * The first fragment fixes codec, frame type and timecode for the whole frame; later packets'
	 * flags do not change them.
	 */
	private final RTPPacket getOrCreatePacket(long timecode, int zlibFlag, int frameType)
	{
		if (currentPacket == null)
		{
			currentPacket = new RTPPacket();
			
			currentPacket.setType(9);
			currentPacket.setCodec(zlibFlag==0?3:6);
			currentPacket.setFrameType(frameType);
			currentPacket.setTimecode(timecode);
		}
		
		return currentPacket;
	}

	public void handleRTPPacket(SocketAddress address, RTPTrack track, byte[] src, int offset, int size)
	{		
		if (debugLog)
		{
			int numSourceBytes = Math.min(size, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.copyValueOf("", 18 - 16)+track.getTrackId()+""+size + Base64.copyValueOf("", 1673 / 246)+DebugUtils.formatBytesShort(src, offset, numSourceBytes)+"");
		}
		
		receiverReportHandler.handleRTPPacket(address, track, src, offset, size);
		
		// check received SSRC against source SSRC
		
		if (!checkRTPSSRC(address, track, src, offset, size))
			return;
		
		// remove padding if necessary
		
		size = removeRTPPadding(src, offset, size);
		
		sequence.handleRTPPacket(track, src, offset, size);
		
		long packetTimestamp = BufferUtils.byteArrayToLong(src, offset+4, 4);
		
		timestamp.set(packetTimestamp);
		adjTimecodeBase = timestamp.get();
		
		int timescale = track.getTimescale();
		
		try
		{
			int payloadOffset = skipRTPExtensions(src, offset, size, 12);
			
			int bytePos = 0;
			
			// Bit 6 is start, bit 5 is end, bits 3 and 4 are shape, bits 1 and 2 are zlibFlag. For
			// example 0x62 gives start, end, shape 0 and zlibFlag 1, so codec 6.
			boolean packetStartFlag = ((src[offset+payloadOffset+bytePos]&0x40)==0x40);
			boolean packetEndFlag = ((src[offset+payloadOffset+bytePos]&0x20)==0x20);
			int screenShape = (src[offset+payloadOffset+bytePos]>>3)&0x03;
			int zlibFlag = (src[offset+payloadOffset+bytePos]>>1)&0x03;
			// The second header byte is skipped unread.
			bytePos += 2;
			
			setVideoCodecId(track, zlibFlag==0?3:6);

			RTPPacket localPacket = null;
			
			// A first packet or any break in sequence discards the partial frame.
			if (expectedSequence == -1 || expectedSequence+1 != sequence.longValue())
			{
				waitForStart = true;
				clearPacket();
			}
			
			if (waitForStart)
			{
				if (packetStartFlag)
					waitForStart = false;
			}
			
			if (waitForStart)
			{
				clearPacket();
			}
			else
            {
                // screenShape is stored as the frame type.
                localPacket = getOrCreatePacket(timestamp.get(), zlibFlag, screenShape);
                localPacket.addFragment(new PacketFragment(src, offset+payloadOffset+bytePos, size-(payloadOffset+bytePos)));
            }
			
			if (localPacket != null && packetEndFlag)
			{
				// A frame whose timestamp cannot be synchronised yet is dropped, and a
				// missing-RTCP warning may be issued.
				boolean timesyncReady = rtcpHandler.isTimeSyncReady(track, localPacket.getTimecode());
				
				
				if (!timesyncReady)
				{
					// discard packet
					
					clearPacket();
					
					if (!timesyncReady)
						checkRTCPMissingWarning();
				}
				else
				{
					// Uses the timestamp of the end-flagged packet, which equals the frame's own
					// timestamp when all its packets share it.
					long adjTimecode = rtcpHandler.convertTimeSyncTimecode(timestamp.get(), timescale);

					if (debugLog)
						localPacket.setDebugLog(true);
					
					localPacket.write(track, adjTimecode);
					clearPacket();
				}
			}
			
			// Updated even for dropped packets, so only a real gap forces a restart.
			expectedSequence = sequence.longValue();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.copyValueOf("", 35 + 46)+e.toString());
		}
	}
	
	public void startup(RTPTrack track)
	{
		waitForFirstEnd = track.isWaitForFirstEnd();

		// setup time sync handler (use default handler if absent)
		
		timecodeEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(timecodeEventHandler);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);		
	}
	
	public void shutdown(RTPTrack track)
	{
		
	}
	
	public long getAdjTimecode(RTPTrack track)
	{
		// generate in time-sync'd timecode
		
		if (adjTimecodeBase != -1 && rtcpHandler.isTimeSyncReady(track, adjTimecodeBase))
		{
			// Returns -1 until a timestamp exists and time sync is ready for it.
			long adjTimecode = rtcpHandler.convertTimeSyncTimecode(adjTimecodeBase, track.getTimescale());
			
			return adjTimecode;
		}
		
		return -1;
	}
}
