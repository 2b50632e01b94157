/*
 * Name-keyed caster definitions in insertion order; getMediaCasterDefs returns the map itself, so
 * changes made to it show here.
 */
package com.lanteza.wms.mediacaster;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The media caster definitions of a virtual host, by name, as loaded from its config.
 */
public class MediaCasterList
{
	private Map<String, MediaCasterItem> mediaCasterDefs = new LinkedHashMap<String, MediaCasterItem>();

	public Map<String, MediaCasterItem> getMediaCasterDefs()
	{
		return mediaCasterDefs;
	}

	public MediaCasterItem getMediaCasterDef(String name)
	{
		if (name == null)
			return null;
		MediaCasterItem item = mediaCasterDefs.get(name);
		// An exact match wins; on a miss, keys are compared ignoring case and the first in
		// insertion order is returned, so 'RTP' finds 'rtp'.
		if (item == null)
		{
			for (Map.Entry<String, MediaCasterItem> entry : mediaCasterDefs.entrySet())
			{
				if (entry.getKey().equalsIgnoreCase(name))
					return entry.getValue();
			}
		}
		return item;
	}
}
