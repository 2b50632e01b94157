/*
 * Holds the state shared by transcoders, all filled in by init. init stores the stream name and
 * extension, the application instance and the definition, then builds properties from the
 * definition and the application instance. Subclasses read these through the protected fields or
 * the getters.
 */
package com.lanteza.wms.stream.livetranscoder;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStream;

/**
 * What every live stream transcoder keeps: the stream it transcodes, its application instance,
 * its definition and its properties: the definition's, then the application's transcoder properties.
 */
public abstract class LiveStreamTranscoderBase implements ILiveStreamTranscoder
{
	protected String streamName = null;
	protected String streamExt = null;
	protected IApplicationInstance appInstance = null;
	protected LiveStreamTranscoderItem liveStreamTranscoderItem = null;
	/**
	 * Created once with the object, so a second init call adds to the same properties.
	 */
	protected WMSProperties properties = new WMSProperties();

	public void init(String streamName, IMediaStream stream, String streamExt, IApplicationInstance appInstance, LiveStreamTranscoderItem liveStreamItem)
	{
		this.streamName = streamName;
		this.streamExt = streamExt;
		this.appInstance = appInstance;
		this.liveStreamTranscoderItem = liveStreamItem;
		// A null definition or a null application instance just adds nothing from that source.
		if (liveStreamItem != null)
			properties.putAll(liveStreamItem.getProperties());
		// Copied second. Where putAll replaces existing keys, as a Map does, an application value
		// overrides the definition's value for the same key.
		if (appInstance != null)
			properties.putAll(appInstance.getTranscoderProperties());
	}

	public String getStreamName()
	{
		return streamName;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}
}
