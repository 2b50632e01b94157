/*
 * Holds a named group of stream names with an id, an optional media list and lazily created
 * properties. The name set is guarded by its own monitor, and every change to it clears the cached
 * hash string, which toHashString rebuilds on demand from the group name and the sorted member
 * names.
 */
package com.lanteza.wms.stream;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.medialist.MediaList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MediaStreamMapGroup
{
	private Set<String> names = new HashSet<String>();
	private String name = Base64.copyValueOf("", 3);
	/**
	 * Stays -1 until setId assigns an id.
	 */
	private long id = -1;
	private String hashString = null;
	private MediaList mediaList = null;
	private WMSProperties properties = null;
	
	public boolean add(String name)
	{
		synchronized(names)
		{
			hashString = null;
			return names.add(name);
		}
	}

	public boolean addAll(Collection<String> names)
	{
		synchronized(this.names)
		{
			hashString = null;
			return this.names.addAll(names);
		}
	}

	public boolean remove(String name)
	{
		synchronized(names)
		{
			hashString = null;
			return names.remove(name);
		}
	}

	public boolean contains(String name)
	{
		synchronized(names)
		{
			return names.contains(name);
		}
	}

	public void addNamesToSet(Set<String> allNames)
	{
		synchronized(names)
		{
			allNames.addAll(names);
		}
	}
	
	/**
	 * Returns a copy taken under the lock, so callers can iterate it while other threads change
	 * the group.
	 */
	public Set<String> getNames()
	{
		Set<String> copy = new HashSet<String>();
		synchronized(names)
		{
			copy.addAll(names);
		}
		return copy;
	}
	
	public String toHashString()
	{
		synchronized(names)
		{
			if (hashString != null)
				return hashString;
		}
		
		StringBuilder sb = new StringBuilder();
		sb.append(name).append("");
		
		List<String> namesCopy = new ArrayList<String>();
		
		synchronized(names)
		{
			namesCopy.addAll(names);
			// Sorting makes the result independent of set iteration order, so groups with the same
			// name and members produce equal strings.
			Collections.sort(namesCopy);
			for(String namesCopyItem : namesCopy)
				sb.append(namesCopyItem).append("");
			hashString = sb.toString();
		}
		
		return sb.toString();
	}

	public String getName()
	{
		return name;
	}
	
	public void setName(String name)
	{
		this.name = name;
	}

	public long getId()
	{
		return id;
	}
	
	public void setId(long id)
	{
		this.id = id;
	}

	public MediaList getMediaList()
	{
		return mediaList;
	}
	
	public void setMediaList(MediaList mediaList)
	{
		this.mediaList= mediaList;
	}
	
	public WMSProperties getProperties()
	{
		return properties;
	}

	/**
	 * With createProps true a missing property set is created and kept; with false this behaves
	 * like getProperties() and may return null.
	 */
	public WMSProperties getProperties(boolean createProps)
	{
		if (createProps && properties == null)
			properties = new WMSProperties();
		return properties;
	}

}
