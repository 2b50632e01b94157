/*
 * Every accessor here locks the map itself, so calls made through these methods don't interleave.
 * Plain HashMap calls such as put and get are not locked. Getters convert on the way out rather
 * than when a value is set, so one stored value can be read as several types.
 */
package com.lanteza.wms.application;

import java.util.HashMap;
import java.util.Map;

/**
 * WMSProperties is the name to value map of a configured item (server, vhost, application,
 * stream, module...). Values are kept as set (String, Integer, Long, Boolean or any object)
 * and read back converted to the type asked for; a value that can't be converted gives the default.
 */
public class WMSProperties extends HashMap<String, Object>
{
	private static final long serialVersionUID = 1L;

	/**
	 * Copies every property of src into dst (a value already in dst is replaced).
	 */
	public static void cloneProperties(WMSProperties src, WMSProperties dst)
	{
		if (src == null || dst == null)
			return;
		// Locks src so it can't change during the copy; the putAll override locks dst as well.
		synchronized (src)
		{
			dst.putAll(src);
		}
	}

	public synchronized void setProperty(String name, Object value)
	{
		// A null value removes the name, so getProperty then returns null.
		if (value == null)
			remove(name);
		else
			put(name, value);
	}

	public synchronized Object getProperty(String name)
	{
		return get(name);
	}

	public String getPropertyStr(String name)
	{
		return getPropertyStr(name, null);
	}

	public synchronized String getPropertyStr(String name, String defaultValue)
	{
		Object value = get(name);
		return value == null ? defaultValue : value.toString();
	}

	public synchronized int getPropertyInt(String name, int defaultValue)
	{
		Object value = get(name);
		// Any Number narrows: a Double 2.9 gives 2, and a Long 4294967297 gives 1.
		if (value instanceof Number)
			return ((Number)value).intValue();
		if (value instanceof String)
		{
			try
			{
				// Text is trimmed first, so " 42 " gives 42; "4.2", or any other text that fails
				// to parse, gives the default.
				return Integer.parseInt(((String)value).trim());
			}
			catch (NumberFormatException e)
			{
			}
		}
		return defaultValue;
	}

	public synchronized long getPropertyLong(String name, long defaultValue)
	{
		Object value = get(name);
		if (value instanceof Number)
			return ((Number)value).longValue();
		if (value instanceof String)
		{
			try
			{
				return Long.parseLong(((String)value).trim());
			}
			catch (NumberFormatException e)
			{
			}
		}
		return defaultValue;
	}

	public synchronized double getPropertyDouble(String name, double defaultValue)
	{
		Object value = get(name);
		if (value instanceof Number)
			return ((Number)value).doubleValue();
		if (value instanceof String)
		{
			try
			{
				return Double.parseDouble(((String)value).trim());
			}
			catch (NumberFormatException e)
			{
			}
		}
		return defaultValue;
	}

	public synchronized boolean getPropertyBoolean(String name, boolean defaultValue)
	{
		Object value = get(name);
		// Only a Boolean, or the text true or false in any case, counts; "yes" or the number 1
		// gives the default.
		if (value instanceof Boolean)
			return ((Boolean)value).booleanValue();
		if (value instanceof String)
		{
			String str = ((String)value).trim();
			if (str.equalsIgnoreCase("true"))
				return true;
			if (str.equalsIgnoreCase("false"))
				return false;
		}
		return defaultValue;
	}

	@Override
	public synchronized void putAll(Map<? extends String, ? extends Object> map)
	{
		super.putAll(map);
	}
}
