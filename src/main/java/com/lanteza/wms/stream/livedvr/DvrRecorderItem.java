/*
 * Holds one configured DVR recorder entry: its name, the class to create for it, a description and
 * its own properties. Its toString output is built from those fields, and the properties are
 * flattened into a single run of entries.
 */
package com.lanteza.wms.stream.livedvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

import java.util.Set;

public class DvrRecorderItem
{
	private String name = null;
	private String description = "";
	private WMSProperties properties = new WMSProperties();
	private String baseClass = "";
	
	public DvrRecorderItem(String name, String baseClass)
	{
		this.name = name;
		this.baseClass = baseClass;
	}
	
	public String getName()
	{
		return name;
	}
	
	public void setName(String name)
	{
		this.name  = name;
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
	
	public void setProperties(WMSProperties properties)
	{
		this.properties  = properties;
	}
	
	public String getBaseClass()
	{
		return baseClass;
	}
	
	public void setBaseClass(String baseClass)
	{
		this.baseClass  = baseClass;
	}
	
	/**
	 * Builds the text by appending name, description and base class to fixed pieces of text. It
	 * then appends the properties and one more fixed piece. With no properties, the properties
	 * part is empty.
	 */
	public String toString()
	{
		String ret = FileChunk.equals(51*57,"")+name;
		ret += Base64.copyValueOf("",17*37)+description;
		ret += Base64.copyValueOf("",1438/225)+baseClass;
		ret += FileChunk.equals(1+117,"");
		
		String propStr = "";
		// Entries appear in the order the properties' key set iterates. Each entry is a key
		// followed by its value, with one space between entries and none before the first.
		Set<String> keySet = properties.keySet();
		for(String key : keySet)
		{
			if (propStr.length() > 0)
				propStr +=" ";
			propStr += key+""+properties.get(key);
		}
		
		ret += propStr+FileChunk.equals(89-42,"");
		return ret;
	}
}
