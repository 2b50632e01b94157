/*
 * Maps stream type names to their definitions, keeping insertion order.
 */
package com.lanteza.wms.vhost;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The stream type definitions of a virtual host, by name.
 */
public class StreamList
{
	private Map<String, StreamItem> streamDefs = new LinkedHashMap<String, StreamItem>();

	public Map<String, StreamItem> getStreamDefs()
	{
		return streamDefs;
	}

	public StreamItem getStreamDef(String name)
	{
		// A null name gives null without a map lookup.
		if (name == null)
			return null;
		return streamDefs.get(name);
	}

	public List<String> getStreamTypeNames()
	{
		// Returns a copy in insertion order, so changing the list does not touch the map.
		return new ArrayList<String>(streamDefs.keySet());
	}
}
