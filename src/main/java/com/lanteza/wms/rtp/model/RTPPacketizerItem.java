/*
 * Holds a packetizer class name and builds a new instance by reflection on every getInstance call,
 * then initializes it with the application instance and session. Failures are logged, and a
 * failure before construction yields null.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.packetizer.IRTPPacketizer;

/**
 * RTP packetizer class registration entry
 */
public class RTPPacketizerItem
{
	private String className = null;
	
	public RTPPacketizerItem(String className)
	{
		this.className = className;
	}
	
	/**
	 * Get a packetizer instance associated with this registration entry
	 * 
	 * @return IRTPPacketizer instance
	 */
	public IRTPPacketizer getInstance(IApplicationInstance appInstance, RTPSession session)
	{
		IRTPPacketizer packetizerInst = null;
		
		try
		{
			// Loads by name through the default class loader. An unknown name throws and is
			// logged, and null is returned.
			Class<?> packetizerClass = Class.forName(className);
			if (packetizerClass != null)
			{
				// Needs a public no-argument constructor. A class that does not implement
				// IRTPPacketizer fails the cast, which is logged, and null is returned.
				packetizerInst = (IRTPPacketizer)packetizerClass.newInstance();
				packetizerInst.init(appInstance, session);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerItem.class).error(Base64.copyValueOf("",29*59) + e.toString());
		}

		return packetizerInst;
	}
}
