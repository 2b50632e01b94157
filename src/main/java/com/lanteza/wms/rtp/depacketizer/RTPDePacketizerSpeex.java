/*
 * Turns each RTP packet of an audio track into one RTPPacket of type 8 and codec 11, and writes it
 * to the track with an RTCP-synchronized timecode. handleRTPPacket first runs the SSRC, padding,
 * sequence and timestamp steps. It then trims trailing 0xff/0x7f bytes, wraps the rest of the
 * payload as a single fragment, and writes it only once time sync is ready. packet and
 * fragmentCount are reset at the end of each successful call, so a frame never spans RTP packets.
 * startup registers this object as the timecode provider for RTCP events.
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

public class RTPDePacketizerSpeex extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{    
	private RTCPEventHandlerGeneric rtcpGenericHandler = new RTCPEventHandlerGeneric();
	
	private RTPSequence sequence = new RTPSequence();
	private long timecode = -1L;
	
	private RolloverLong timestamp = new RolloverLong(32);

	/**
	 * Built inside one call and cleared at its end, so null on entry means a new frame must be
	 * created.
	 */
	private RTPPacket packet = null;
	private int fragmentCount = 0;
	
	/**
	 * Keeps the clock-rate warning to one log line per instance.
	 */
	private boolean sampleRateWarningPending = true;
	
	public void init(RTPContext rtpContext, RTPDePacketizerItem dePacketizerItem)
	{
		super.init(rtpContext, dePacketizerItem);
		if(debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.copyValueOf("", 46 - 3));
	}
	
	public boolean canHandle(RTPTrack track)
	{
		if(!track.isAudio())
			return false;
		
		String sampleType = track.getSampleType();
		if(sampleType != null && sampleType.toLowerCase().startsWith(FileChunk.equals(49 - -46, "")))
			return true;
		
		return false;
	}
	
	public void handleRTCPPacket(SocketAddress localAddr, RTPTrack track, byte[] data, int offset, int length)
	{
		if(debugLog)
		{
			int dumpLength = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.copyValueOf("", 96 + 126)+track.getTrackId()+""+length+FileChunk.equals(-23 - 14, "")+DebugUtils.formatBytesShort(data, offset, dumpLength)+"");
		}
		
		if(!checkRTCPSSRC(localAddr, track, data, offset, length))
			return;
		
		rtcpHandler.handleRTCPPacket(localAddr, track, data, offset, length);
	}

	public void handleRTPPacket(SocketAddress localAddr, RTPTrack track, byte[] data, int offset, int length)
	{
		if(debugLog)
		{
			int dumpLength = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(FileChunk.equals(37 - -62, "")+track.getTrackId()+""+length+FileChunk.equals(64 - 58, "")+DebugUtils.formatBytesShort(data, offset, dumpLength)+"");
		}
		
		receiverReportHandler.handleRTPPacket(localAddr, track, data, offset, length);
		
		if(!checkRTPSSRC(localAddr, track, data, offset, length))
			return;
		
		int payloadLen = removeRTPPadding(data, offset, length);
		
		// RTPSequence
		sequence.handleRTPPacket(track, data, offset, payloadLen);
		
		// RTPTimecode
		long headerTimecode = BufferUtils.byteArrayToLong(data, offset + 4, 4);
		timestamp.set(headerTimecode);
		timecode = timestamp.get();
		int rtpClockRate = track.getTimescale();
		// The channel count sets the frame type: 1 channel gives 2 and 2 channels give 3.
		int channels = track.getChannelCount();

		setAudioCodecId(track, 11);
		
		try
		{
			int rtpIndex = skipRTPExtensions(data, offset, payloadLen, 12);
			
			int xOffset = 0;
			
			// are we the first packet of the frame?
			if(packet == null)
			{
				// create the new packet
				packet = new RTPPacket();
				packet.setType(8);
				packet.setCodec(11);
				int frameType = (2 + (channels - 1));
				// A clock rate other than 16000 only triggers the warning; the packet is still
				// built and written.
				if(rtpClockRate != 16000 && sampleRateWarningPending)
				{
					WMSLoggerFactory.getLogger(null).warn(Base64.copyValueOf("", 5 - -5));
					sampleRateWarningPending = false;
				}
				packet.setFrameType(frameType);
				packet.setTimecode(timestamp.get());
			}

			// Checks at most the last two payload bytes, starting at the end. A 0xff is counted
			// and the scan goes on; a 0x7f is counted and the scan stops; any other byte stops it.
			// So ...0xff 0xff gives 2, ...0x7f 0xff gives 2, and ...0xff 0x7f gives 1.
			int framePadding = 0;
			for(int i=1; i< 3; i++)
			{
				if((data[offset+payloadLen-i] == (byte)0xff) || (data[offset+payloadLen-i] == (byte)0x7f))
				{
					framePadding++;
					if(data[offset+payloadLen-i] == (byte)0x7f) 
						break;
				}
				else
					break;
			}
			
			// add the fragment to the packet
			PacketFragment fragment = new PacketFragment(data, offset+rtpIndex+xOffset, payloadLen - (rtpIndex+xOffset + framePadding));
			// The fragment starts after the header and extensions and leaves out the trailing
			// bytes counted above; for example, payloadLen 50, rtpIndex 12 and padding 1 give 37
			// bytes.
			packet.addFragment(fragment);
			
			fragmentCount++;
			
			// Before RTCP time sync is ready nothing is written, and the packet is discarded by
			// the reset below.
			boolean doSendPacket = rtcpHandler.isTimeSyncReady(track, packet.getTimecode());

			if(!doSendPacket)
			{
				if(!doSendPacket)
					checkRTCPMissingWarning();
			}
			else
			{
				// Uses the current extended timestamp, which equals the packet's timecode because
				// the packet was created in this same call.
				long adjTimecode = rtcpHandler.convertTimeSyncTimecode(timestamp.get(), rtpClockRate);

				if(debugLog)
					packet.setDebugLog(true);
				
				packet.write(track, adjTimecode);
			}

			// The reset runs on both the write and no-sync paths, so an unwritten packet is
			// dropped rather than carried into the next call.
			packet = null;
			fragmentCount = 0;
			
		}
		catch(Exception e)
		{
			// If the exception comes before the reset above, packet stays set and the next call
			// adds its fragment to it.
			WMSLoggerFactory.getLogger(null).debug(FileChunk.equals(62 - -12, "")+e.toString());
		}
		
	}

	@Override
	public void startup(RTPTrack track)
	{
		rtcpGenericHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpGenericHandler);
		
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}

	@Override
	public void shutdown(RTPTrack track)
	{
	}

	public long getAdjTimecode(RTPTrack track)
	{
		long adjTimecode = -1L;
		
		if(timecode != -1 && rtcpHandler.isTimeSyncReady(track, timecode))
			adjTimecode = rtcpHandler.convertTimeSyncTimecode(timecode, track.getTimescale());
		
		return adjTimecode;
	}
	
}
