/*
 * Shared base for video depacketizers. sendPacket decides whether an assembled frame can be
 * written, converts its timecode through the RTCP time sync, and for codec 7 writes the codec
 * configuration before the first written frame. Subclasses may override isCodecConfig and
 * getCodecConfig, whose defaults report no configuration.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;

public abstract class RTPDePacketizerVideoBase extends RTPDePacketizerBase {

	/**
	 * Set on the first written frame; before that frame is written, a codec 7 track gets its
	 * configuration written first.
	 */
	protected boolean isFirstPacket = true;
	
	public void init(RTPContext rtpContext, RTPDePacketizerItem dePacketizerItem)
	{
		super.init(rtpContext, dePacketizerItem);
	}
	
	protected boolean isCodecConfig(RTPTrack track)
	{
		return false;
	}
	
	protected byte[] getCodecConfig(RTPTrack track)
	{
		return null;
	}
	
	protected void sendPacket(RTPTrack track, RTPPacket packet, boolean flushCodecConfig)
	{
		try
		{
			int rtpClockRate = track.getTimescale();
			boolean isCodecConfig = isCodecConfig(track);
			boolean doSendPacket = rtcpHandler.isTimeSyncReady(track, packet.getTimecode());
			
			// cache the sps/pps in the track's codec config
			if(packet.getCodec() == 7 && !isCodecConfig)
			{
				RTPPacketCodecConfigInfo configInfo = packet.getH264CodecConfigInfo(track);
				if(configInfo != null)
				{
					byte[] profileLevelIDBytes = track.getProfileLevelIdBytes();
					byte[] configBytes = RTPUtils.formatH264CodecConfig(configInfo.sps, configInfo.ppss, profileLevelIDBytes);
					track.setCodecConfig(configBytes);
					isCodecConfig = true;
				}
			}
			
			if(!doSendPacket)
			{
				if(!doSendPacket)
					checkRTCPMissingWarning();
			}
			else if(doSendPacket && (packet.getCodec() != 7 || isCodecConfig))
			{
				long adjTimecode = rtcpHandler.convertTimeSyncTimecode(packet.getTimecode(), rtpClockRate);
			
				if(isFirstPacket)
				{
					if(packet.getCodec() == 7)
					{
						byte[] codecConfigBytes = getCodecConfig(track);
						if(debugLog)
							WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).debug(FileChunk.equals(9 * 5, "") + (codecConfigBytes == null ? Base64.copyValueOf("", 4 + 44) : DebugUtils.formatBytes(codecConfigBytes)));
						if(codecConfigBytes != null)
							RTPUtils.writeCodecConfig(track, adjTimecode, codecConfigBytes);
					}
					// Cleared even when no config bytes were found, so the config write is
					// attempted only for the first frame.
					isFirstPacket = false;
				}
				
				if(debugLog)
					packet.setDebugLog(true);
				
				packet.write(track, adjTimecode, flushCodecConfig);
			}
		}
		catch(Exception e)
		{
			// The exception is logged and this frame is not written.
			WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(FileChunk.equals(-63 - -32, "")+e.toString());
			e.printStackTrace();
		}
	}
	
}
