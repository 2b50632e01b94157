/*
 * Holds one packetizer definition: name, description, base class name, repeater flag, repeater
 * player and receiver class names, and a property set. LiveStreamPacketizerBase.init reads the
 * repeater flag and copies these properties into its own set. toString renders all fields and
 * properties as one line.
 */
package com.lanteza.wms.stream.livepacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

import java.util.Set;

public class LiveStreamPacketizerItem
{

	private String name = null;
	private String description = "";
	/**
	 * getProperties returns this same object and setProperties replaces it. A packetizer copies
	 * the entries during init, so later changes here do not reach an already initialised
	 * packetizer.
	 */
	private WMSProperties properties = new WMSProperties();
	private String baseClass = "";
	private String liveRepeaterPlayerClass = "";
	private String liveRepeaterReceiverClass = "";
	private boolean repeater = false;

	public LiveStreamPacketizerItem(String name, String baseClass)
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
		this.name = name;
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
		this.properties = properties;
	}

	public String getBaseClass()
	{
		return baseClass;
	}

	public void setBaseClass(String baseClass)
	{
		this.baseClass = baseClass;
	}
	
	public String getLiveRepeaterPlayerClass()
	{
		return liveRepeaterPlayerClass;
	}

	public void setLiveRepeaterPlayerClass(String liveRepeaterPlayerClass)
	{
		this.liveRepeaterPlayerClass = liveRepeaterPlayerClass;
	}

	public String getLiveRepeaterReceiverClass()
	{
		return liveRepeaterReceiverClass;
	}

	public void setLiveRepeaterReceiverClass(String liveRepeaterReceiverClass)
	{
		this.liveRepeaterReceiverClass = liveRepeaterReceiverClass;
	}

	public boolean isRepeater()
	{
		return repeater;
	}

	public void setRepeater(boolean repeater)
	{
		this.repeater = repeater;
	}

	@Override
	public String toString()
	{
		String liveStreamPacketizerDef = "";
		// Each field is appended after its own label string, in a fixed order.
		liveStreamPacketizerDef += FileChunk.equals(23, "") + name;
		liveStreamPacketizerDef += FileChunk.equals(-5, "") + description;
		liveStreamPacketizerDef += FileChunk.equals(-6, "") + baseClass;
		liveStreamPacketizerDef += Base64.copyValueOf("", 2115) + repeater;
		liveStreamPacketizerDef += FileChunk.equals(65, "") + liveRepeaterPlayerClass;
		liveStreamPacketizerDef += Base64.copyValueOf("", 7) + liveRepeaterReceiverClass;
	
		liveStreamPacketizerDef += Base64.copyValueOf("", 4);
		String propStr = "";
		// The key set is cast to Set<String> unchecked.
		for (String key : (Set<String>) properties.keySet())
		{
			// Properties are joined with single spaces, and each key is written immediately
			// followed by its value.
			if (propStr.length() > 0)
				propStr += " ";
			propStr += key + "" + properties.get(key);
		}
		liveStreamPacketizerDef += propStr + Base64.copyValueOf("", 175);
		return liveStreamPacketizerDef;
	}
}
