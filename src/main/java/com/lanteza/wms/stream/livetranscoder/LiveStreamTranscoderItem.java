/*
 * One transcoder definition. The constructor fixes its name and class name; the description
 * defaults to empty. getProperties returns the field itself, so callers fill in the properties
 * through it.
 */
package com.lanteza.wms.stream.livetranscoder;

import com.lanteza.wms.application.WMSProperties;

/**
 * A transcoder definition of the vhost's transcoder list: its name, the class that implements it and its properties.
 */
public class LiveStreamTranscoderItem
{
	private String name = null;
	private String className = null;
	private String description = "";
	private WMSProperties properties = new WMSProperties();

	public LiveStreamTranscoderItem(String name, String className)
	{
		this.name = name;
		this.className = className;
	}

	public String getName()
	{
		return name;
	}

	public String getClassName()
	{
		return className;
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

	/**
	 * Joins the four values with single spaces. Example: name a, class b and an empty description
	 * give "a b  " followed by the properties' own text.
	 */
	public String toString()
	{
		return name + " " + className + " " + description + " " + properties;
	}
}
