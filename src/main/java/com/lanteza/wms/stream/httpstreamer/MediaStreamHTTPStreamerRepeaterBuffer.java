/*
 * A live media stream whose receiver is picked per stream name at repeating time. It starts with a
 * NullLiveReceiver. initLiveStreamRepeating then walks from the application instance to the
 * virtual host to the live stream packetizer list, reads the receiver class name from that
 * stream's packetizer definition, and loads and installs it by reflection. Any null link, missing
 * definition, missing class name or failed instantiation keeps the receiver already set and logs a
 * message. Exceptions are logged, not thrown.
 */
package com.lanteza.wms.stream.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.ILiveReceiver;
import com.lanteza.wms.stream.live.MediaStreamLiveAbstract;
import com.lanteza.wms.stream.live.NullLiveReceiver;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.vhost.IVHost;

public class MediaStreamHTTPStreamerRepeaterBuffer extends MediaStreamLiveAbstract
{
	@Override
	public void init(MediaStreamMap parent, int id, WMSProperties streamProps)
	{		
		// Set before super.init, so the stream still has a receiver when no configured class is
		// later loaded.
		liveReceiver = new NullLiveReceiver();
		super.init(parent, id, streamProps);
	}
	
	@Override
	public void initLiveStreamRepeating(String applicationName, String streamName)
	{
		// Base repeating setup runs first; the receiver is swapped only afterwards.
		super.initLiveStreamRepeating(applicationName, streamName);
		
		try
		{
			IApplicationInstance appInstance = getStreams().getAppInstance();
			if (appInstance != null)
			{
				IVHost vhost = appInstance.getVHost();
				if (vhost != null)
				{
					LiveStreamPacketizerList liveStreamPacketizerList = vhost.getLiveStreamPacketizerList();
					if (liveStreamPacketizerList != null)
					{
						// The definition is keyed by stream name; without one the NullLiveReceiver
						// stays in place.
						LiveStreamPacketizerItem lspi = liveStreamPacketizerList.getLiveStreamPacketizerDef(streamName);
						if (lspi == null)
						{
							WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).warn(FileChunk.equals(347 / 62, "")+streamName);
							return;
						}
						
						//use the receiver class that was set on the corresponding live stream packetizer
						String liveRepeaterBufferClass = lspi.getLiveRepeaterReceiverClass();
						if (liveRepeaterBufferClass == null)
						{
							WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).warn(Base64.copyValueOf("", -4 - -22)+liveRepeaterBufferClass);
							return;
						}
						
						WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).info(FileChunk.equals(61 * 45, "")+liveRepeaterBufferClass);
				
						ILiveReceiver liveReceiver = null;
						try
						{
							// Class.forName needs a fully qualified name and throws
							// ClassNotFoundException for an unknown one; the catch below handles
							// that.
							Class< ? > newClass = Class.forName(liveRepeaterBufferClass);
	
							if (newClass == null)
							{
								WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).warn(Base64.copyValueOf("", 63 * 45)+liveRepeaterBufferClass);
								return;
							}
							
							// Needs an accessible no-argument constructor. A class that does not
							// implement ILiveReceiver fails the cast, and that failure is caught
							// below with the local still null.
							liveReceiver = (ILiveReceiver)newClass.newInstance();
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).error(Base64.copyValueOf("", 730 / 193)+e.toString());
						}
						// Null here means loading or instantiation failed, so the current receiver
						// is kept.
						if (liveReceiver == null)
						{
							WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).warn(FileChunk.equals(-19 - 46, "")+liveRepeaterBufferClass);
						}
						else
						{
							// The field is assigned before init, so if init throws, the outer
							// catch logs it and the field still points at the new receiver.
							this.liveReceiver = liveReceiver;
							liveReceiver.init(this);
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			// Covers the lookup chain and the new receiver's init.
			WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).error(Base64.copyValueOf("", 63 * 25)+e.toString());
		}		
	}	
}
