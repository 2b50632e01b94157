/*
 * Mutable description of one HTTP streamer. The name and base class are fixed at construction and
 * the other fields are set afterwards through setters. Callers fill the properties set in place
 * through getProperties. The packetizer and repeater names are plain strings, looked up by name
 * elsewhere, as getRepeaterMediaCasterDef in the application context does.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.application.WMSProperties;

/** One HTTP streamer definition (HTTPStreamers.xml): adapter class, application context class, request filter, packetizers. */
public class HTTPStreamerItem
{
	private String name = null;
	private String baseClass = null;
	private String description = null;
	private String applicationContextClass = null;
	private String requestFilter = null;
	private String liveStreamPacketizer = null;
	private String liveStreamRepeater = null;
	/**
	 * Stays -1 until setIdleFrequency is called, and the value is stored without any check.
	 */
	private int idleFrequency = -1;
	private WMSProperties properties = new WMSProperties();

	public HTTPStreamerItem(String name, String baseClass)
	{
		this.name = name;
		this.baseClass = baseClass;
	}

	public String getName()
	{
		return name;
	}

	public String getBaseClass()
	{
		return baseClass;
	}

	/**
	 * The description has no getter and appears only in toString.
	 */
	public void setDescription(String description)
	{
		this.description = description;
	}

	public String getApplicationContextClass()
	{
		return applicationContextClass;
	}

	public void setApplicationContextClass(String applicationContextClass)
	{
		this.applicationContextClass = applicationContextClass;
	}

	public String getRequestFilter()
	{
		return requestFilter;
	}

	public void setRequestFilter(String requestFilter)
	{
		this.requestFilter = requestFilter;
	}

	public String getLiveStreamPacketizer()
	{
		return liveStreamPacketizer;
	}

	public void setLiveStreamPacketizer(String liveStreamPacketizer)
	{
		this.liveStreamPacketizer = liveStreamPacketizer;
	}

	public String getLiveStreamRepeater()
	{
		return liveStreamRepeater;
	}

	public void setLiveStreamRepeater(String liveStreamRepeater)
	{
		this.liveStreamRepeater = liveStreamRepeater;
	}

	public int getIdleFrequency()
	{
		return idleFrequency;
	}

	public void setIdleFrequency(int idleFrequency)
	{
		this.idleFrequency = idleFrequency;
	}

	public WMSProperties getProperties()
	{
		// Returns the live properties object. Application contexts copy from it during their init.
		return properties;
	}

	public String toString()
	{
		return "HTTPStreamerItem[name:" + name + " class:" + baseClass + " context:" + applicationContextClass + " filter:" + requestFilter
			+ " packetizer:" + liveStreamPacketizer + " repeater:" + liveStreamRepeater + " idle:" + idleFrequency + " desc:" + description + "]";
	}
}
