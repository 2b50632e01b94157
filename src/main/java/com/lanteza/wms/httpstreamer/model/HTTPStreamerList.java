/*
 * A name-keyed map of streamer definitions plus a separate list of names in order. Both are
 * exposed live and nothing here keeps them in step, so callers must add to both.
 */
package com.lanteza.wms.httpstreamer.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The HTTP streamer definitions of a vhost, by name, and the order they were loaded in. */
public class HTTPStreamerList
{
	private Map<String, HTTPStreamerItem> httpStreamerDefs = new HashMap<String, HTTPStreamerItem>();
	private List<String> order = new ArrayList<String>();

	public Map<String, HTTPStreamerItem> getHTTPStreamerDefs()
	{
		return httpStreamerDefs;
	}

	public List<String> getOrder()
	{
		return order;
	}

	public HTTPStreamerItem getHTTPStreamerDef(String name)
	{
		// A null name returns null here, and false in containsHTTPStreamerDef, without reaching
		// the map.
		return name == null ? null : httpStreamerDefs.get(name);
	}

	public boolean containsHTTPStreamerDef(String name)
	{
		return name != null && httpStreamerDefs.containsKey(name);
	}
}
