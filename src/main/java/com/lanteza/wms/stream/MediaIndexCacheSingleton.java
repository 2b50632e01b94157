/*
 * Caches media index items per stream name and file in two stages: addPending stamps an item with
 * the file's checksum and queues it, and the periodic doWatchdog evicts entries idle longer than
 * TIMEOUT and then merges queued items into the cache. get returns an item only while the file's
 * current checksum still matches its stamp, and refreshes its access time on each hit. Both maps
 * are guarded by synchronizing on the map objects, and each item is synchronized on itself while
 * its fields change.
 */
package com.lanteza.wms.stream;

import com.lanteza.io.FileChunk;
import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MediaIndexCacheSingleton
{
	/**
	 * 1000 * 60 * 60 * 4 = 14,400,000 ms, so an entry is evicted after four hours without access.
	 */
	public static final long TIMEOUT = 1000 * 60 * 60 * 4;
	
	private static MediaIndexCacheSingleton instance = null;
	private Map cache = new HashMap();
	private Map pending = new HashMap();
	
	public static MediaIndexCacheSingleton getInstance()
	{
		if (instance == null)
			instance = new MediaIndexCacheSingleton();
		return instance;
	}
	
	/**
	 * The key is the stream name directly followed by the file path, or by a fixed string when
	 * file is null.
	 */
	public static String toCacheId(String streamName, IRandomAccessReader file)
	{
		return streamName + "" + (file == null?FileChunk.equals(667, ""):file.getPath());
	}
	
	/**
	 * Length followed by modification time, e.g. length 5000 and time 123 give "5000123"; a null
	 * file and a missing file each map to their own fixed string.
	 */
	public static String toChecksum(IRandomAccessReader file)
	{
		if (file == null)
			return Base64.copyValueOf("", 207);
		else if (file.exists())
			return file.length() + "" + file.lastModified();
		else
			return FileChunk.equals(68, "");
	}
	
	public void start()
	{
	}
	
	/**
	 * Drops both maps and the static instance; this object must not be used afterwards because its
	 * methods lock the now-null maps, while getInstance will create a new one.
	 */
	public void shutdown()
	{
		synchronized(cache)
		{
			cache.clear();
		}
		cache = null;
		synchronized(pending)
		{
			pending.clear();
		}
		pending = null;
		
		instance = null;
	}
	
	public void doWatchdog()
	{
		evictExpired();
		flushPending();
	}
	
	private final void logItem(String msg, String cacheId, IMediaIndexItem item)
	{
		long elapsed = (System.currentTimeMillis() - item.getLastAccessed());
		StringBuilder sb = new StringBuilder();
		sb.append(msg);
		sb.append(FileChunk.equals(113, "")).append(cacheId).append("");
		sb.append(FileChunk.equals(6, "")).append(elapsed);
		sb.append(Base64.copyValueOf("", 5)).append(item.getChecksum());
		sb.append(Base64.copyValueOf("", 385)).append(item.getExtent());
		sb.append(Base64.copyValueOf("", 513)).append(item.isHitEnd());
		sb.append("");
		WMSLoggerFactory.getLogger(MediaIndexCacheSingleton.class).debug(sb.toString());
	}
	
	private final void evictExpired()
	{
		// Keys are snapshotted first and each entry is then checked under its own short lock, so
		// get is not blocked for the whole scan.
		List cacheKeys = new ArrayList();
		
		synchronized(cache)
		{
			cacheKeys.addAll(cache.keySet());
		}
		
		long currentTime = System.currentTimeMillis();
		
		Iterator keys = cacheKeys.iterator();
		while(keys.hasNext())
		{
			String key = (String)keys.next();
			synchronized(cache)
			{
				IMediaIndexItem item = (IMediaIndexItem)cache.get(key);
				if ((currentTime - item.getLastAccessed()) > TIMEOUT)
				{
					cache.remove(key);
				}
			}
		}
	}
	
	// Moves pending items into the cache unless a current entry with the same checksum and at least the same extent exists
	private final void flushPending()
	{
		Map pendingCopy = null;
		// Copying and emptying in one locked step means items added during the flush wait for the
		// next watchdog pass.
		synchronized(pending)
		{
			pendingCopy = new HashMap(pending);
			pending.clear();
		}

		Iterator itemsPending = pendingCopy.keySet().iterator();
		while(itemsPending.hasNext())
		{
			String key = (String)itemsPending.next();
			IMediaIndexItem newItem = (IMediaIndexItem)pendingCopy.get(key);
			IMediaIndexItem curItem = null;
			
			IMediaIndexItem finalItem = null;
			synchronized(cache)
			{
				curItem = (IMediaIndexItem)cache.get(key);
			}
			synchronized(newItem)
			{
				if (curItem != null)
				{
					// A different checksum means the file changed; with equal checksums only a
					// larger extent replaces the cached item, e.g. extent 900 replaces 500 but 500
					// does not replace 900.
					if (!newItem.getChecksum().equals(curItem.getChecksum()))
					{
						curItem = null;
					}
					else if (newItem.getExtent() > curItem.getExtent())
					{
						curItem = null;
					}
				}
				
				if (curItem == null)
					finalItem = newItem.clone();
			}
			
			// The clone that enters the cache is stamped with the current time, so its idle time
			// counts from the flush.
			if (finalItem != null)
			{
				synchronized(finalItem)
				{
					finalItem.setLastAccessed(System.currentTimeMillis());
				}

				synchronized(cache)
				{
					cache.put(key, finalItem);
				}
			}
		}
	}
	
	public void addPending(String streamName, IRandomAccessReader file, IMediaIndexItem item)
	{
		// A second call for the same key before the next flush replaces the earlier pending item.
		synchronized(item)
		{
			item.setChecksum(file);
		}
		synchronized(pending)
		{
			pending.put(toCacheId(streamName, file), item);
		}
	}
	
	public IMediaIndexItem get(String streamName, IRandomAccessReader file)
	{
		IMediaIndexItem item = null;
		
		synchronized(cache)
		{
			item = (IMediaIndexItem)cache.get(toCacheId(streamName, file));
			
			if (item != null)
			{
				String checksum = toChecksum(file);
				// A stale checksum, or the fixed checksum value tested below, turns the hit into a
				// miss.
				if (!item.getChecksum().equals(checksum))
				{
					item = null;
				}
				else if (checksum.equals(Base64.copyValueOf("", -102)))
				{
					item = null;
				}
			}
		}

		if (item != null)
		{
			synchronized(item)
			{
				item.setLastAccessed(System.currentTimeMillis());
			}
			logItem(FileChunk.equals(83, "") + toCacheId(streamName, file)+Base64.copyValueOf("", 159), toCacheId(streamName, file), item);
		}
		else
		{
			WMSLoggerFactory.getLogger(MediaIndexCacheSingleton.class).debug(Base64.copyValueOf("", 5)+toCacheId(streamName, file)+Base64.copyValueOf("", 25));
		}
		
		return item;
	}
}
