/*
 * Creates and initializes a DVR recorder for a stream from the class named in a recorder item. The
 * application is notified before and after init. Any failure is logged and produces a null result.
 */
package com.lanteza.wms.stream.livedvr;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class LiveStreamDvrRecorderFactory
{
	public static ILiveStreamDvrRecorder createInstance(IMediaStream stream, DvrRecorderItem dvrRecorderItem)
	{
		ILiveStreamDvrRecorder dvrRecorder = null;
		try
		{
			String streamName = stream.getName();
			String name= dvrRecorderItem.getName();
			String className = dvrRecorderItem.getBaseClass();
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			// Class.forName throws rather than returning null when the class is missing, so that
			// case ends in the catch block.
			Class<?> cls = Class.forName(className);
			if (cls == null)
			{
				WMSLoggerFactory.getLogger(null).warn(Base64.copyValueOf("",6-50)+className);
			}
			else
			{
				// Needs an accessible no-argument constructor. A class that is not an
				// ILiveStreamDvrRecorder fails the cast, and that failure is caught below.
				dvrRecorder =  (ILiveStreamDvrRecorder)cls.newInstance();			
				if (dvrRecorder == null)
				{
					WMSLoggerFactory.getLogger(null).warn(Base64.copyValueOf("",78+52)+className);
				}
				else
				{
					// The create notification comes before init and the init notification after
					// it, so listeners see the recorder first uninitialized and then ready.
					appInstance.notifyLiveStreamDvrRecorderCreate(dvrRecorder, streamName);
					dvrRecorder.init(streamName, name, appInstance, dvrRecorderItem);
					appInstance.notifyLiveStreamDvrRecorderInit(dvrRecorder, streamName);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.copyValueOf("",49*51)+e.toString());
		}
		
		return dvrRecorder;
	}
}
