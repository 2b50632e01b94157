/*
 * Base for audio depacketizers. Its sendPacket converts a packet's RTP timecode through the shared
 * RTCP handler, using the track's timescale, and writes the packet to the track with the given
 * forceSend flag. Any exception during conversion or writing is logged, and the packet is then
 * dropped.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

public abstract class RTPDePacketizerAudioBase extends RTPDePacketizerBase
{

	public RTPDePacketizerAudioBase() {
		super();
	}

	@Override
	public void init(RTPContext rtpcontext,	RTPDePacketizerItem rtpdepacketizeritem)
	{
		super.init(rtpcontext, rtpdepacketizeritem);
	}


	//utility method for audio data
	protected void sendPacket(RTPTrack inTrack, RTPPacket packet, boolean forceSend)
	{
		try
		{
			int timescale = inTrack.getTimescale();

			long finalTimecode = rtcpHandler.convertTimeSyncTimecode(packet.getTimecode(), timescale);

			if(debugLog)
				packet.setDebugLog(true);

			packet.write(inTrack, finalTimecode, forceSend);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(FileChunk.equals(180 / 45, "") + e.toString());
			e.printStackTrace();
		}

	}

}
