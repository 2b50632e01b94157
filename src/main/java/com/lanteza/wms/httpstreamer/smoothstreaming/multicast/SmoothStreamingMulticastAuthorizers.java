/*
 * A process-wide registry that shares one listener thread per multicast address among any number
 * of holders, handing out a new numeric id on every acquire. One map finds an entry by id, another
 * by address, and each entry's id set counts its holders; when a release empties that set the
 * entry is dropped and its thread is told to stop. The maps and id counter are guarded by one
 * lock, while thread start and shutdown happen after the lock is released.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.multicast;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class SmoothStreamingMulticastAuthorizers
{
	static public Object staticLock = new Object();
	static public SmoothStreamingMulticastAuthorizers instance = null;
	
	/**
	 * Creates the single instance lazily; staticLock keeps concurrent first calls from creating
	 * two.
	 */
	public static SmoothStreamingMulticastAuthorizers getInstance()
	{
		synchronized(staticLock)
		{
			if (instance == null)
			{
				instance = new SmoothStreamingMulticastAuthorizers();
			}
			return instance;
		}
	}
	
	
	class AuthorizerEntry
	{
		Set<Long> ids = new HashSet<Long>();
		String address = null;
		SmoothStreamingMulticastAuthorizer authorizer = null;
	}

	/**
	 * Ids start at 1 and only grow, so ids are never reused and acquire never returns the initial
	 * -1.
	 */
	private long nextId = 1;
	
	private Map<Long, AuthorizerEntry> entriesById = new HashMap<Long, AuthorizerEntry>();
	private Map<String, AuthorizerEntry> entriesByAddress = new HashMap<String, AuthorizerEntry>();
	private Object lock = new Object();
	
	
	public SmoothStreamingMulticastAuthorizer getAuthorizer(long authorizerId)
	{
		SmoothStreamingMulticastAuthorizer authorizer = null;
		Long key = new Long(authorizerId);
		synchronized(lock)
		{
			AuthorizerEntry entry = entriesById.get(key);
			if (entry != null)
				authorizer = entry.authorizer;
		}
		
		return authorizer;
	}
	
	/**
	 * Returns false for an unknown or already released id. Example: two acquires for one address
	 * give ids 1 and 2; releasing 1 leaves {2}, and releasing 2 empties the set and stops the
	 * thread.
	 */
	public boolean releaseAuthorizer(long authorizerId)
	{
		boolean result = false;
		Long key = new Long(authorizerId);
		AuthorizerEntry shutDownEntry = null;
		synchronized(lock)
		{
			AuthorizerEntry entry = entriesById.remove(key);
			if (entry != null)
			{
				result = true;
				entry.ids.remove(key);
				if (entry.ids.size() <= 0)
				{
					entriesByAddress.remove(entry.address);
					shutDownEntry = entry;
				}
			}
		}
		
		// shutdown runs outside the lock so the registry is not held while the thread is
		// signalled.
		if (shutDownEntry != null)
		{
			try
			{
				shutDownEntry.authorizer.shutdown();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizers.class).error(FileChunk.equals(25,"") + e.toString());
			}
		}
		
		return result;
	}
	
	public long acquireAuthorizer(String address)
	{
		return acquireAuthorizer(address, 0);
	}
	
	public long acquireAuthorizer(String address, int listenerPort)
	{
		AuthorizerEntry newEntry = null;
		long newId = -1;
		synchronized(lock)
		{
			AuthorizerEntry entry = entriesByAddress.get(address);
			// Only the caller that creates the entry starts its thread, after leaving the lock; a
			// concurrent caller for the same address may get its id before that thread is running.
			if (entry == null)
			{
				entry = new AuthorizerEntry();
				entry.address = address;
				entry.authorizer = new SmoothStreamingMulticastAuthorizer(address);
				newEntry = entry;
				
				entriesByAddress.put(address, entry);
			}
			
			newId = nextId;
			Long id = new Long(nextId);
			entry.ids.add(id);
			entriesById.put(id, entry);
			
			nextId += 1;
		}
			
		if (newEntry != null)
		{
			try
			{
				// The entry stays registered even if init fails, so releasing its ids still works.
				newEntry.authorizer.init();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizers.class).error(FileChunk.equals(4,"") + e.toString());
			}
		}
		return newId;
	}
	
	
	
}
