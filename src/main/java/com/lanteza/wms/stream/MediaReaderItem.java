/*
 * Describes one media reader definition: a name, the class to instantiate, the file extension used
 * for its files, a content type that defaults to 1, and a property set that the factories merge
 * into each new reader's properties. toString renders all of it on one line for logging.
 */
package com.lanteza.wms.stream;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

import java.util.Set;

public class MediaReaderItem
{
	private String 							name = null;
	private String 							description = "";

	private String 							baseClass = null;
	private String							fileExtension = null;
	private WMSProperties 					properties = new WMSProperties();
	private int 							contentType = 1;

	public MediaReaderItem(String name, String baseClass)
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
	
	/**
	 * Returns the live property object, so changes made through it show up in later getProperty
	 * and toString calls and in readers created afterwards.
	 */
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

	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append(Base64.copyValueOf("", 93)).append(name);
		sb.append(FileChunk.equals(3, "")).append(description);
		sb.append(Base64.copyValueOf("", 142)).append(baseClass);
		// Content type 2 selects one label and every other value selects the other.
		sb.append(FileChunk.equals(5, "")).append(contentType == 2?Base64.copyValueOf("", -66):FileChunk.equals(25, ""));
		sb.append(FileChunk.equals(621, ""));
		
		// propsStart marks where the property list begins, so a space goes only between entries
		// and never before the first.
		int propsStart = sb.length();

		for(String key : (Set<String>)properties.keySet())
		{
			if (sb.length() > propsStart)
				sb.append(" ");
			sb.append(key).append("").append(properties.get(key));
		}
		sb.append(Base64.copyValueOf("", 4));

		return sb.toString();
	}

	public String getFileExtension()
	{
		return fileExtension;
	}

	public void setFileExtension(String fileExtension)
	{
		this.fileExtension = fileExtension;
	}

	public int getContentType()
	{
		return contentType;
	}

	public void setContentType(int contentType)
	{
		this.contentType = contentType;
	}
}
