/*
 * Creates and initializes the depacketizer named by an item. It merges the item's properties first
 * and then the app instance's RTP properties, so the app instance wins on a shared key. It
 * optionally instantiates a wrapper class named by a property, instantiates the item's base class
 * by reflection, wraps it, and then calls setProperties and init on the result. Failures are
 * logged and return null, except a LicensingException, which returns null silently.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.server.LicensingException;

public class RTPDePacketizerFactory
{
	public static IRTPDePacketizer createInstance(RTPContext rtpContext,RTPDePacketizerItem rtpDePacketizerItem)
	{
		return createInstance(rtpContext,rtpDePacketizerItem, null);
	}

	public static IRTPDePacketizer createInstance(RTPContext rtpContext,RTPDePacketizerItem rtpDePacketizerItem,IApplicationInstance appInstance)
	{
		IRTPDePacketizer rdePacketizer = null;

		try
		{
			WMSProperties properties = new WMSProperties();

			if (rtpDePacketizerItem != null)
			{
				properties.putAll(rtpDePacketizerItem.getProperties());
			}

			if (appInstance != null)
			{
				properties.putAll(appInstance.getRTPProperties());
			}


			IRTPDePacketizerWrapper wrapper = null;
			// A wrapper is optional, and if it fails to load, the unwrapped depacketizer is still
			// returned.
			String propDePacketizerWrapper = properties.getPropertyStr(Base64.copyValueOf("", 741 / 127));
			if (propDePacketizerWrapper != null)
			{
				try
				{
					wrapper = (IRTPDePacketizerWrapper)Class.forName(propDePacketizerWrapper).newInstance();
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(RTPDePacketizerFactory.class).error(FileChunk.equals(485 / 91, "")+propDePacketizerWrapper+FileChunk.equals(285 / 69, "") + e.toString());
					e.printStackTrace();
					wrapper = null;
				}
			}


			
			// A null item passes the guard above but throws here. The outer catch logs the error
			// and null is returned.
			String baseClass = rtpDePacketizerItem.getBaseClass();	
			
			try
			{
				Class<?> clazz = Class.forName(baseClass);
				if (clazz == null)
				{
					WMSLoggerFactory.getLogger(RTPDePacketizerFactory.class).error(FileChunk.equals(1 - 36, "") + propDePacketizerWrapper + "");
				}
				else
				{
					rdePacketizer = (IRTPDePacketizer)clazz.newInstance();
				}
			}
			catch(Exception e)
			{
				if (!(e instanceof LicensingException))
				{
					WMSLoggerFactory.getLogger(RTPDePacketizerFactory.class).error(FileChunk.equals(307 / 44, "")+baseClass+Base64.copyValueOf("", 11 * 59) + e.toString());
					e.printStackTrace();
				}
			}

			if (rdePacketizer != null)
			{
				// The wrapper takes the real depacketizer and replaces it, so setProperties and
				// init reach the wrapper rather than the inner instance.
				if (wrapper != null)
				{
					wrapper.setDePacketizer(rdePacketizer);
					rdePacketizer = wrapper;
				}
				rdePacketizer.setProperties(properties);
				rdePacketizer.init(rtpContext, rtpDePacketizerItem);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerFactory.class).error(Base64.copyValueOf("", 33 * 31) + e.toString());
			e.printStackTrace();
		}
		
		return rdePacketizer;

	}
}
