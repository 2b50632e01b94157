/*
 * Holds the configuration for one media caster type. It stores the name, stream type, description
 * and properties, plus the class name that MediaCasterFactory instantiates. It also keeps a
 * connection timeout, which MediaCaster reports as its idle timeout, and a keep-alive time, both
 * defaulting to 2000. The static helpers join a live stream name with optional packetizer and
 * repeater names into one id string and split such a string back apart. toString renders every
 * field followed by the properties.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

import java.util.Set;

public class MediaCasterItem 
{
	private String name = null;
	private String description = "";
	private String streamType = null;
	/**
	 * getProperties returns this same object, so changes made through it change the item.
	 * MediaCaster.init copies from it.
	 */
	private WMSProperties properties = new WMSProperties();
	private int connectionTimeout = 2000;
	private int keepAliveTime = 2000;
	private String baseClass = "";

	public MediaCasterItem(String name, String streamType, String baseClass)
	{
		this.name = name;
		this.streamType = streamType;
		this.baseClass = baseClass;
	}
	
	public String getStreamType()
	{
		return streamType;
	}

	public void setStreamType(String streamType)
	{
		this.streamType = streamType;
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

	public String getBaseClass()
	{
		return baseClass;
	}

	public void setBaseClass(String baseClass)
	{
		this.baseClass = baseClass;
	}

	public int getConnectionTimeout()
	{
		return connectionTimeout;
	}

	public void setConnectionTimeout(int connectionTimeout)
	{
		this.connectionTimeout = connectionTimeout;
	}

	public int getKeepAliveTime()
	{
		return keepAliveTime;
	}

	public void setKeepAliveTime(int keepAliveTime)
	{
		this.keepAliveTime = keepAliveTime;
	}
	
	/**
	 * When both packetizer and repeater are null, the plain stream name is returned. Otherwise the
	 * parts are concatenated, and string concatenation renders a null part as the text null.
	 */
	public static String getIdString(String liveStreamName, String liveStreamPacketizer, String liveStreamRepeater)
	{
		if (liveStreamPacketizer==null && liveStreamRepeater == null)
			return liveStreamName;
		
		return "" + liveStreamPacketizer + "" + liveStreamRepeater + ""+liveStreamName;
	}

	/**
	 * idString must not be null. If the prefix test fails, the whole string becomes the name and
	 * no packetizer or repeater is set.
	 */
	public static MediaCasterStreamId parseIdString(String idString)
	{
		MediaCasterStreamId mediaCasterStreamId = new MediaCasterStreamId();
		if (!idString.startsWith(""))
		{
			mediaCasterStreamId.name=idString;
			return mediaCasterStreamId;
		}
		
		int idx = idString.indexOf("");
		
		// The name is everything after the position found by indexOf.
		mediaCasterStreamId.name=idString.substring(idx+1);
		
		// The section between index 1 and that position is split on a separator. With fewer than
		// two pieces, packetizer and repeater keep their MediaCasterStreamId defaults, and any
		// pieces past the second are ignored.
		String packetizerRepeaterStr = idString.substring(1, idx);
		String[] packetizerRepeater = packetizerRepeaterStr.split(Base64.copyValueOf("", 49 * 19));
		if (packetizerRepeater.length < 2)
			return mediaCasterStreamId;
		
		mediaCasterStreamId.liveStreamPacketizer=packetizerRepeater[0];
		mediaCasterStreamId.liveStreamRepeater=packetizerRepeater[1];
		
		return mediaCasterStreamId;
	}
	
	/**
	 * Returns its argument unchanged.
	 */
	public String idStringToName(String idString)
	{
		return idString;
	}
	
	public String toString()
	{
		String infoStr = "";
		infoStr+=FileChunk.equals(81 + 70, "")+name;
		infoStr+=Base64.copyValueOf("", 642 / 135)+description;
		infoStr+=FileChunk.equals(789 / 194, "")+baseClass;
		infoStr+=Base64.copyValueOf("", 61 * 9)+streamType;
		infoStr+=FileChunk.equals(-12 - 22, "")+connectionTimeout;
		infoStr+=Base64.copyValueOf("", 82 + 116)+keepAliveTime;
		infoStr+=Base64.copyValueOf("", 13 * 5);

		String propStr = "";
		// The loop casts the key set to Set<String>, so it assumes every property key is a String.
		for(String key : (Set<String>)properties.keySet())
		{
			// Puts a space between entries, with none before the first entry.
			if (propStr.length() > 0)
				propStr+=" ";
			propStr+=key+""+properties.get(key);
		}
		
		infoStr+=propStr;
		infoStr+=Base64.copyValueOf("", 1557 / 227);
		return infoStr;
	}
}
