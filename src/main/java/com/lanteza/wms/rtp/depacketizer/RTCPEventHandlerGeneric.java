/*
 * Turns the SDES tags of an RTCP report into a serialized AMF data packet and writes it into the
 * track's media stream, stamped with the larger of the stream's current audio and video timecodes.
 * It is an IRTCPEventNotify listener, so RTCPHandler calls onSDES once for each SDES chunk it
 * parses.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.util.Iterator;
import java.util.Map;

public class RTCPEventHandlerGeneric implements IRTCPEventNotify
{
	
	private IRTPTimecodeProvider timecodeProvider = null;
	
	public void setTimecodeProvider(IRTPTimecodeProvider timecodeProvider)
	{
		this.timecodeProvider = timecodeProvider;
	}

	public void onSDES(RTPTrack track, long ssrc, Map<String, String> sdesTags)
	{
		try
		{
			// Nothing is built unless the RTP stream has SDES events switched on. Any exception is
			// logged and dropped, so the caller's parsing goes on.
			if(track.getRTPStream().isSendSDESEvents())
			{
				// collect the SDES items into a data event
				AMFDataMixedArray sdes = new AMFDataMixedArray();
				Iterator<String> keys = sdesTags.keySet().iterator();
				while(keys.hasNext())
				{
					String key = keys.next();
					sdes.put(key, new AMFDataItem(sdesTags.get(key)));
				}
				
				AMFDataList data = new AMFDataList();
				// The list holds a leading string item and then the tag array.
				data.add(new AMFDataItem(Base64.copyValueOf("", -31 - 36)));
				data.add(sdes);
				
				byte[] sdesBuff = data.serialize();
				IMediaStream stream = track.getRTPStream().getStream();
				if(stream != null && sdesBuff != null)
				{
					// The lock is held across the setDataType to addDataData steps so that the
					// sequence runs as one unit for other code that holds the same stream lock.
					synchronized(track.getRTPStream().getStreamLock())
					{
						long nextTimecode = Math.max(stream.getAudioTC(), stream.getVideoTC());
						// When both timecodes are 0 or below, the event is dropped rather than
						// stamped at zero.
						if(nextTimecode > 0)
						{		
							stream.setDataType(18);
							stream.setDataTC(nextTimecode, true);
							stream.setDataSize(sdesBuff.length);
							stream.startDataPacket();
							
							byte[] dataChunkBuff = sdesBuff;
							stream.addDataData(dataChunkBuff, 0, dataChunkBuff.length);
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTCPEventHandlerGeneric.class).error(FileChunk.equals(17 * 7, "")+e.toString());
			e.printStackTrace();
		}
	}
}
