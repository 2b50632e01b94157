/*
 * Holds the settings for one media writer: a name, a description, a base class name, a file
 * extension, and a WMSProperties bag of named values, all read and changed through plain
 * accessors. The properties object is created once with the item and never replaced. getProperties
 * returns that same instance, so changes made through it show up in getProperty and toString.
 */
package com.lanteza.wms.stream;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

import java.util.Set;

public class MediaWriterItem
{
	private String name = null;
	/**
	 * Description starts as an empty string, while name, baseClass and fileExtension start as null
	 * unless set.
	 */
	private String description = "";
	private String baseClass = null;
	private String fileExtension = null;
	
	/**
	 * Never null, because no setter replaces it, so the property methods need no null check.
	 */
	private WMSProperties properties = new WMSProperties();
	
	public MediaWriterItem(String name, String baseClass)
	{
		this.name = name;
		this.baseClass = baseClass;
	}
	
	public String getBaseClass()
	{
		return baseClass;
	}

	public void setBaseClass(String baseClass)
	{
		this.baseClass = baseClass;
	}

	public String getName()
	{
		return name;
	}
	
	public void setName(String name)
	{
		this.name = name;
	}
	
	public void setProperty(String name, String value)
	{
		properties.setProperty(name, value);
	}
	
	public void clearProperty(String name)
	{
		properties.remove(name);
	}
	
	public String getProperty(String name)
	{
		return properties.getPropertyStr(name);
	}

	public WMSProperties getProperties()
	{
		return properties;
	}
	
	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	@Override
	public String toString()
	{
		// Fixed text pieces are joined with name, description and baseClass; a null field is
		// printed as "null" by string concatenation.
		String ret = "";
		
		ret += FileChunk.equals(568 / 133, "");
		ret += name;
		ret += Base64.copyValueOf("", 50 + 17);
		ret += description;
		ret += Base64.copyValueOf("", 5 - -32);
		ret += baseClass;
		ret += FileChunk.equals(105 + 62, "");
		
		String propStr = "";
		// The unchecked cast treats every property key as a String.
		for (String propName : (Set<String>) properties.keySet())
		{
			// The space goes only between entries, so there is no leading space, and with no
			// properties propStr stays empty.
			if (propStr.length() > 0)
				propStr += " ";
			// Name and value are joined with an empty string, so a property bitrate=500 prints as
			// "bitrate500".
			propStr += propName + "" + properties.get(propName);
		}
		ret += propStr;
		ret += FileChunk.equals(122 - 36, "");
		
		return ret;
	}

	public String getFileExtension()
	{
		return fileExtension;
	}

	public void setFileExtension(String fileExtension)
	{
		this.fileExtension = fileExtension;
	}
}
