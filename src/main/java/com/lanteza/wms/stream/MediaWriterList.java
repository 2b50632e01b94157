/*
 * Looks up writer definitions by name, trying an exact key first and then the first key that
 * matches ignoring case; null gives null.
 */
package com.lanteza.wms.stream;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The media writer definitions of a virtual host, by name, as loaded from its config.
 */
public class MediaWriterList
{
	/**
	 * Insertion order is kept, so among keys differing only in case the earliest added wins.
	 */
	private Map<String, MediaWriterItem> mediaWriterDefs = new LinkedHashMap<String, MediaWriterItem>();

	public Map<String, MediaWriterItem> getMediaWriterDefs()
	{
		return mediaWriterDefs;
	}

	public MediaWriterItem getMediaWriterDef(String name)
	{
		if (name == null)
			return null;
		MediaWriterItem item = mediaWriterDefs.get(name);
		if (item == null)
		{
			// Linear scan, reached only when the exact lookup misses.
			for (Map.Entry<String, MediaWriterItem> entry : mediaWriterDefs.entrySet())
			{
				if (entry.getKey().equalsIgnoreCase(name))
					return entry.getValue();
			}
		}
		return item;
	}
}
