/*
 * Creates the RTCP sender for a packetizer. A class named in the application's RTP properties is
 * loaded by reflection through its no-argument constructor; otherwise the default
 * RTPPacketizerRTCPSender is used. Either way, the sender is initialized with the application,
 * session and packetizer.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPSession;

public class RTPPacketizerRTCPSenderFactory
{
	public static IRTPPacketizerRTCPSender getInstance(IApplicationInstance appInstance, RTPSession rtpSession, IRTPPacketizer rtpPacketizer)
	{
		IRTPPacketizerRTCPSender rtcpSender = null;
		try
		{
			// see if the application's RTP properties specify an alternative RTCP sender class
			String rtcpSenderClassType = appInstance.getRTPProperties().getPropertyStr(Base64.copyValueOf("", 3 + 29), null);
			if(rtcpSenderClassType!=null)
			{
				try
				{
					// If the class is missing or incompatible, rtcpSender stays null. The
					// exception is dropped, and only the warning below reports the name.
					Class<?> genericClass = Class.forName(rtcpSenderClassType);
					if(genericClass != null)
		    			rtcpSender = (IRTPPacketizerRTCPSender)genericClass.newInstance();
				} catch (Exception e){}
			}
			else
			{
				// default to RTPPacketizerRTCPSender
				rtcpSender = new RTPPacketizerRTCPSender();
			}
	    				
			if(rtcpSender!=null)
			{
				rtcpSender.init(appInstance, rtpSession, rtpPacketizer);
			}
	    	else
	    	{
				WMSLoggerFactory.getLogger(RTPPacketizerRTCPSenderFactory.class).warn(Base64.copyValueOf("", 19 * 55) + rtcpSenderClassType);
	    				
	    	}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerRTCPSenderFactory.class).error(FileChunk.equals(-7 - -57, "") + e.toString());
		}
		
		// May return null, so callers must handle a sender that could not be built.
		return rtcpSender;
	}
}
