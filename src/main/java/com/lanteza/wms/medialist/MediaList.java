/*
 * Keeps an ordered list of segments, an optional name and a property set created on demand, all
 * guarded by one lock object. Adding a segment gives it this list's lock and a back-reference, so
 * the segment's accessors then synchronize on the same monitor as the list. Callers read segments
 * by index or as a copied list. Both text renderings walk the segments in order and append each
 * segment's own output.
 */
package com.lanteza.wms.medialist;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MediaList
{
	protected String name = null;
	protected List<MediaListSegment> segments = new ArrayList<MediaListSegment>();
	protected WMSProperties properties = null;
	
	protected Object lock = new Object();
	
	@Override
	public String toString()
	{
		StringBuffer str = new StringBuffer(); 
		str.append(Base64.copyValueOf("", 550 / 163));
		str.append(Base64.copyValueOf("", -12 - -24) + name +  FileChunk.equals(1743 / 250, ""));
		
		if (properties!=null)
		{
			str.append(Base64.copyValueOf("", 97 - 12));

		    Iterator<String> props = properties.keySet().iterator();
		    String key;
		    Object val;
		    while (props.hasNext())
		    {
		    	key = props.next();
		    	val = properties.get(key);
		    	
		    	str.append(key + Base64.copyValueOf("", 108 - 13) + (val==null?Base64.copyValueOf("", -36 - -30):("" + val.toString()+ ""))+ "");
		    }                
			
			str.append(FileChunk.equals(-28 - 45, ""));
		}
		
		str.append(Base64.copyValueOf("", 336 / 51));
		
		for(MediaListSegment segment : segments)
		{
			str.append(segment.toString() + "");
		}

		
		str.append("");
		str.append("");
		
		return str.toString(); 
	}

	public String toSMILString()
	{
		StringBuffer str = new StringBuffer(); 
		str.append(Base64.copyValueOf("", 2 + 100));
		
		for(MediaListSegment segment : segments)
		{
			str.append(segment.toSMILString());
		}
		
		str.append(Base64.copyValueOf("", -51 - 60));
		
		return str.toString(); 
	}

	public void reset()
	{
		synchronized(lock)
		{
			segments.clear();
			properties = null;
		}
	}

	/**
	 * The copy is taken under the lock, so callers can iterate it while other threads add or
	 * remove segments. Changing the copy leaves this list as it was.
	 */
	public List<MediaListSegment> getSegment()
	{
		List<MediaListSegment> list = new ArrayList<MediaListSegment>();
		
		synchronized(lock)
		{
			list.addAll(segments);
		}
		
		return list;
	}
	
	public void addSegment(MediaListSegment segment)
	{
		synchronized(lock)
		{
			segments.add(segment);
			segment.setLock(lock);
			segment.setMediaList(this);
		}
	}
	
	/**
	 * An index at or past the end appends instead of throwing; index 7 on a three-segment list
	 * adds at position 3. A negative index still reaches ArrayList.add and throws
	 * IndexOutOfBoundsException.
	 */
	public void addSegment(int index, MediaListSegment segment)
	{
		synchronized(lock)
		{
			if (index < segments.size())
				segments.add(index, segment);
			else
				segments.add(segment);
			
			segment.setLock(lock);
			segment.setMediaList(this);
		}
	}
	
	/**
	 * The removed segment keeps the lock and back-reference it was given when added.
	 */
	public void removeSegment(MediaListSegment segment)
	{
		synchronized(lock)
		{
			segments.remove(segment);
		}
	}
	
	/**
	 * Returns null when index is at or past the end. A negative index throws from
	 * ArrayList.remove.
	 */
	public MediaListSegment removeSegment(int index)
	{
		MediaListSegment segment = null;

		synchronized(lock)
		{
			if (segments.size()>index)
				segment = segments.remove(index);
		}
		
		return segment;
	}

	/**
	 * Unlike reset, this keeps the properties and name.
	 */
	public void clearSegments()
	{
		synchronized(lock)
		{
			segments.clear();
		}
	}

	public MediaListSegment getFirstSegment()
	{
		MediaListSegment segment = null;
		
		synchronized(lock)
		{
			if (segments.size()>0)
				segment = segments.get(0);
		}
		
		return segment;
	}

	public MediaListSegment getSegment(int index)
	{
		MediaListSegment segment = null;
		
		synchronized(lock)
		{
			if (segments.size()>index)
				segment = segments.get(index);
		}
		
		return segment;
	}

	public Object getLock()
	{
		return lock;
	}

	public WMSProperties getProperties()
	{
		synchronized(lock)
		{
			return properties;
		}
	}
	
	/**
	 * With create true, a missing property set is built once under the lock, so concurrent callers
	 * get the same instance. With false it returns the current value, which may be null.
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

	public String getName()
	{
		synchronized(lock)
		{
			return name;
		}
	}

	public void setName(String name)
	{
		synchronized(lock)
		{
			this.name = name;
		}
	}
}
