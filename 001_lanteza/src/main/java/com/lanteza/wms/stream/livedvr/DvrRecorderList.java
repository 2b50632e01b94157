package com.lanteza.wms.stream.livedvr;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The DVR recorder definitions of a virtual host, by name.
 */
public class DvrRecorderList
{
	private Map<String, DvrRecorderItem> dvrRecorderDefs = new HashMap<String, DvrRecorderItem>();

	public Map<String, DvrRecorderItem> getDvrRecorderDefs()
	{
		return dvrRecorderDefs;
	}

	public List<String> getDvrRecorderNames()
	{
		return new ArrayList<String>(dvrRecorderDefs.keySet());
	}

	public DvrRecorderItem getDvrRecorderDef(String name)
	{
		return dvrRecorderDefs.get(name);
	}

	public boolean containsDvrRecorderDef(String name)
	{
		return dvrRecorderDefs.containsKey(name);
	}

	@Override
	public String toString()
	{
		return "DvrRecorderList" + dvrRecorderDefs;
	}
}
