/*
 * Builds a transcoder by reflection from a definition's class name and sets it up for one stream,
 * telling the application instance about the new object before init and again after it.
 */
package com.lanteza.wms.stream.livetranscoder;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class LiveStreamTranscoderFactory
{
	/**
	 * Creates the transcoder class of the definition for a stream and initializes it; null when it can't be created
	 * (a missing class, or a transcoder whose licence check refuses it).
	 */
	public static ILiveStreamTranscoder createInstance(IMediaStream stream, LiveStreamTranscoderItem liveStreamTranscoderDef)
	{
		ILiveStreamTranscoder transcoder = null;
		try
		{
			// Any failure from here on ends up in the catch, is logged with the definition name,
			// and gives null. Failures include an unknown class, a class without an accessible
			// no-argument constructor, a class that does not implement ILiveStreamTranscoder, and
			// an exception thrown by a notification or by init.
			Class<?> transcoderCls = Class.forName(liveStreamTranscoderDef.getClassName());
			@SuppressWarnings("deprecation")
			Object transcoderObj = transcoderCls.newInstance();
			transcoder = (ILiveStreamTranscoder)transcoderObj;

			// The application instance is reached through the stream's map, so the stream must
			// already belong to a MediaStreamMap.
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			appInstance.notifyLiveStreamTranscoderCreate(transcoder, stream);
			transcoder.init(stream.getName(), stream, stream.getExt(), appInstance, liveStreamTranscoderDef);
			appInstance.notifyLiveStreamTranscoderInit(transcoder, stream);
		}
		catch (Throwable e)
		{
			WMSLoggerFactory.getLogger(LiveStreamTranscoderFactory.class).error("LiveStreamTranscoderFactory.createInstance[" + liveStreamTranscoderDef.getName() + "]: " + e.toString());
			// Set to null even when the object was already built, so a transcoder whose init
			// failed is never returned.
			transcoder = null;
		}
		return transcoder;
	}
}
