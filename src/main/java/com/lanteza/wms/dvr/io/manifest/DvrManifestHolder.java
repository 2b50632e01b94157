/*
 * Carries the version string and the typed properties of a stored main manifest. Values are boxed
 * into one map, and each typed getter returns the caller's default when a name is absent or holds
 * a value of the wrong kind.
 */
package com.lanteza.wms.dvr.io.manifest;

import java.util.HashMap;
import java.util.Map;

/**
 * The main manifest of a DVR store as read back from storage: its version and its named properties.
 */
public class DvrManifestHolder
{
	private String version;
	private Map<String, Object> properties = new HashMap<String, Object>();

	public DvrManifestHolder(String version)
	{
		this.version = version;
	}

	/**
	 * Setting a name again replaces its value, whatever type the earlier value had.
	 */
	public void setProperty(String name, boolean value)
	{
		properties.put(name, Boolean.valueOf(value));
	}

	public void setProperty(String name, int value)
	{
		properties.put(name, Integer.valueOf(value));
	}

	public void setProperty(String name, long value)
	{
		properties.put(name, Long.valueOf(value));
	}

	public boolean getPropertyBoolean(String name, boolean defaultValue)
	{
		Object value = properties.get(name);
		// Only a stored boolean counts; an int 1 under the same name still gives the default.
		if (value instanceof Boolean)
			return ((Boolean)value).booleanValue();
		return defaultValue;
	}

	public int getPropertyInt(String name, int defaultValue)
	{
		Object value = properties.get(name);
		// Any stored number converts, so a long 5000000000 read as an int gives its low 32 bits,
		// 705032704.
		if (value instanceof Number)
			return ((Number)value).intValue();
		return defaultValue;
	}

	public long getPropertyLong(String name, long defaultValue)
	{
		Object value = properties.get(name);
		if (value instanceof Number)
			return ((Number)value).longValue();
		return defaultValue;
	}

	@Override
	public String toString()
	{
		return "DvrManifestHolder[version=" + version + ", properties=" + properties + "]";
	}
}
