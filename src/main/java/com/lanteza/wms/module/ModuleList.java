/*
 * Every method locks on the list. getModuleItems returns a new map in load order that callers can
 * walk while modules change. put with a name already present replaces the item but keeps its
 * place.
 */
package com.lanteza.wms.module;

import java.util.LinkedHashMap;
import java.util.Map;

/** The modules of an application instance by name, in the order they were loaded. */
public class ModuleList
{
	private Map<String, ModuleItem> moduleItems = new LinkedHashMap<String, ModuleItem>();

	public synchronized boolean exists(String name)
	{
		return moduleItems.containsKey(name);
	}

	public synchronized void put(String name, ModuleItem item)
	{
		moduleItems.put(name, item);
	}

	public synchronized ModuleItem getModuleItem(String name)
	{
		return moduleItems.get(name);
	}

	public synchronized Map<String, ModuleItem> getModuleItems()
	{
		return new LinkedHashMap<String, ModuleItem>(moduleItems);
	}
}
