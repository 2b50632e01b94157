/*
 * Looks up reader definitions by name: an exact match wins, otherwise the first case-insensitive
 * match in insertion order, and a null name gives null.
 */
package com.lanteza.wms.stream;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The media reader definitions of a virtual host, by name, as loaded from its config.
 */
public class MediaReaderList
{
	/**
	 * A linked map keeps insertion order, so when keys differ only in case the fallback returns
	 * the one added first.
	 */
	private Map<String, MediaReaderItem> mediaReaderDefs = new LinkedHashMap<String, MediaReaderItem>();

	public Map<String, MediaReaderItem> getMediaReaderDefs()
	{
		return mediaReaderDefs;
	}

	public MediaReaderItem getMediaReaderDef(String name)
	{
		if (name == null)
			return null;
		MediaReaderItem item = mediaReaderDefs.get(name);
		if (item == null)
		{
			// Only reached when the exact lookup fails; the scan is linear over all definitions.
			for (Map.Entry<String, MediaReaderItem> entry : mediaReaderDefs.entrySet())
			{
				if (entry.getKey().equalsIgnoreCase(name))
					return entry.getValue();
			}
		}
		return item;
	}
}
