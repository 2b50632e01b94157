/*
 * Holds one stream type's name, stream class and play class, fixed at construction, plus a
 * changeable description and its own property set.
 */
package com.lanteza.wms.vhost;

import com.lanteza.wms.application.WMSProperties;

/**
 * A stream type definition of a virtual host: its name, the stream class and the play class.
 */
public class StreamItem
{
	private String name = null;
	/**
	 * Starts as the empty string until setDescription is called.
	 */
	private String description = "";
	private String baseClass = null;
	private String playClass = null;
	private WMSProperties properties = new WMSProperties();

	public StreamItem(String name, String baseClass, String playClass)
	{
		this.name = name;
		this.baseClass = baseClass;
		this.playClass = playClass;
	}

	public String getName()
	{
		return name;
	}

	public String getBaseClass()
	{
		return baseClass;
	}

	public String getPlayClass()
	{
		return playClass;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public String toString()
	{
		// The description and properties are left out of the text.
		return "StreamItem[" + name + ": " + baseClass + ", " + playClass + "]";
	}
}
