/*
 * Groups an ordered list of renditions with an optional property set, and records the media list
 * it was last added to. Adding a rendition gives it this segment's current lock and a
 * back-reference. MediaList.addSegment later swaps this segment's own lock for the list's lock.
 * Rendering walks the renditions in order and appends each one's toString or toSMILString between
 * this segment's fixed opening and closing text.
 */
package com.lanteza.wms.medialist;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MediaListSegment
{
	/**
	 * MediaList.addSegment replaces this object. Renditions added before that keep whatever object
	 * this field held when they were added.
	 */
	protected Object lock = new Object();
	protected MediaList mediaList = null;
	protected List<MediaListRendition> renditions = new ArrayList<MediaListRendition>();
	protected WMSProperties properties = null;

	@Override
	public String toString()
	{
		StringBuffer str = new StringBuffer(); 
		str.append(FileChunk.equals(3 + 10, ""));
		
		if (properties!=null)
		{
			str.append(Base64.copyValueOf("", 926 / 226));

		    Iterator<String> props = properties.keySet().iterator();
		    String key;
		    Object val;
		    while (props.hasNext())
		    {
		    	key = props.next();
		    	val = properties.get(key);
		    	
		    	str.append(key + FileChunk.equals(348 / 65, "") + (val==null?FileChunk.equals(55 * 41, ""):("" + val.toString()+ ""))+ "");
		    }                
			
			str.append(Base64.copyValueOf("", 49 * 13));
		}
		
		str.append(FileChunk.equals(-52 - -10, ""));
		
		for(MediaListRendition rendition : renditions)
		{
			str.append(rendition.toString() + "");
		}

		
		str.append("");
		str.append("");
		
		return str.toString(); 
	}

	public String toSMILString()
	{
		StringBuffer str = new StringBuffer(); 
		str.append(Base64.copyValueOf("", 107 - 32));
		
		for(MediaListRendition rendition : renditions)
		{
			str.append(rendition.toSMILString());
		}
		
		str.append(Base64.copyValueOf("", 397 / 94));
		
		return str.toString(); 
	}

	/**
	 * The copy is taken under the lock, so later changes to this segment do not show in the
	 * returned list.
	 */
	public List<MediaListRendition> getRenditions()
	{
		List<MediaListRendition> list = new ArrayList<MediaListRendition>();
		
		synchronized(lock)
		{
			list.addAll(renditions);
		}
		
		return list;
	}
	
	public void addRendition(MediaListRendition rendition)
	{
		synchronized(lock)
		{
			renditions.add(rendition);
			rendition.setLock(lock);
			rendition.setMediaListSegment(this);
		}
	}
	
	/**
	 * An index at or past the end appends. A negative index throws IndexOutOfBoundsException from
	 * ArrayList.add.
	 */
	public void addRendition(int index, MediaListRendition rendition)
	{
		synchronized(lock)
		{
			if (index < renditions.size())
				renditions.add(index, rendition);
			else
				renditions.add(rendition);
			
			rendition.setLock(lock);
			rendition.setMediaListSegment(this);
		}
	}
	
	public void removeRendition(MediaListRendition rendition)
	{
		synchronized(lock)
		{
			renditions.remove(rendition);
		}
	}
	
	/**
	 * Returns null for an index at or past the end. The removed rendition keeps its lock and
	 * segment reference.
	 */
	public MediaListRendition removeRendition(int index)
	{
		MediaListRendition rendition = null;

		synchronized(lock)
		{
			if (renditions.size()>index)
				rendition = renditions.remove(index);
		}
		
		return rendition;
	}

	/**
	 * Empties the renditions list; the properties and the media list reference stay.
	 */
	public void clearSegments()
	{
		synchronized(lock)
		{
			renditions.clear();
		}
	}

	public MediaListRendition getFirstRendition()
	{
		MediaListRendition rendition = null;
		
		synchronized(lock)
		{
			if (renditions.size()>0)
				rendition = renditions.get(0);
		}
		
		return rendition;
	}

	public MediaListRendition getRendition(int index)
	{
		MediaListRendition rendition = null;
		
		synchronized(lock)
		{
			if (renditions.size()>index)
				rendition = renditions.get(index);
		}
		
		return rendition;
	}

	public Object getLock()
	{
		return lock;
	}

	public void setLock(Object lock)
	{
		this.lock = lock;
	}
	
	public MediaList getMediaList()
	{
		synchronized(lock)
		{
			return mediaList;
		}
	}
	
	public void setMediaList(MediaList mediaList)
	{
		synchronized(lock)
		{
			this.mediaList = mediaList;
		}
	}
	
	public WMSProperties getProperties()
	{
		synchronized(lock)
		{
			return properties;
		}
	}

	/**
	 * With create true, builds the property set on first use under the lock. With false it just
	 * returns the current value, which may be null.
	 */
	public WMSProperties getProperties(boolean create)
	{
		synchronized(lock)
		{
			if (create && properties==null)
				properties = new WMSProperties();
			
			return properties;
		}
	}
}
