/*
 * Plain holder of the application name, media caster type and stream name for one startup stream;
 * all fields start as null.
 */
package com.lanteza.wms.vhost;

/**
 * A stream that a virtual host starts through a media caster when it starts.
 */
public class StartupStream
{
	private String applicationName = null;
	private String mediaCasterType = null;
	private String streamName = null;

	public String getApplicationName()
	{
		return applicationName;
	}

	public void setApplicationName(String applicationName)
	{
		this.applicationName = applicationName;
	}

	public String getMediaCasterType()
	{
		return mediaCasterType;
	}

	public void setMediaCasterType(String mediaCasterType)
	{
		this.mediaCasterType = mediaCasterType;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public String toString()
	{
		// For example, "live", "rtp" and "cam1" print as "live/cam1 (rtp)"; an unset field prints
		// as "null".
		return applicationName + "/" + streamName + " (" + mediaCasterType + ")";
	}
}
