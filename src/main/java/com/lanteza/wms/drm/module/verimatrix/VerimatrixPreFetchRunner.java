/*
 * Caches Verimatrix key responses by position id and fetches them either on demand or in the
 * background. preFetchKey queues resources that are not yet cached, and runIfNeeded then hands
 * this runner to the thread pool. run drains the queue one resource at a time and stores each good
 * key in resourceList, while getKey reads the cache and falls back to a blocking server request.
 * trim evicts entries not accessed within trimTimeout, and deactivate stops both draining and
 * trimming. fetchQueue, resourceList, isRunning and active are shared between threads and guarded
 * by lock.
 */
package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VerimatrixPreFetchRunner implements Runnable
{
	protected boolean isRunning = false;
	protected boolean active = true;
	protected Object lock = new Object();
	protected ThreadPool threadPool = null;
	protected ModuleDRMVerimatrix module = null;
	/**
	 * Pending background fetches, taken from the front; preFetchKey skips a resource that contains
	 * already reports as queued.
	 */
	protected List<VerimatrixResource> fetchQueue = new ArrayList<VerimatrixResource>();
	protected Map<String, VerimatrixResource> resourceList = new HashMap<String, VerimatrixResource>();
	/**
	 * Milliseconds since lastAccessTime after which trim evicts a cached entry.
	 */
	protected int trimTimeout = 600000;	// 10 minutes
	
	public void init(ThreadPool threadPool, ModuleDRMVerimatrix module)
	{
		this.threadPool = threadPool;
		this.module = module;
	}
	
	/**
	 * Returns the cached resource for this position id. Otherwise it requests the key from the
	 * server when the module reports it available, and caches the result if the key is good.
	 * Returns null if the server is down, the key is not good or the request throws. A cache hit
	 * here does not refresh lastAccessTime.
	 */
	public VerimatrixResource getKey(long resourceId, long position, String keyID)
	{
		VerimatrixResource resource = null;
		String positionId = VerimatrixResource.getPositionId(resourceId, position, keyID);
		
		// see if the key has been received already
		if (resource == null)
		{
			synchronized(lock)
			{
				resource = resourceList.get(positionId);
			}
			if (resource != null && module.debugLog)
				WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).info(Base64.copyValueOf("", 53 * 53) + positionId);
		}
		
		// if we don't have the key then request it from the server
		if (resource == null)
		{
			try
			{
				if (module.isServerAvailable())
				{
					// The request runs outside the lock, so other threads are not blocked during
					// network I/O. Two callers that miss at once may both fetch, and the later put
					// replaces the earlier entry.
					VerimatrixKeyResponse keyResponse = VerimatrixUtils.vermatrixKeyFileRequest(module.serverIpAddress, module.serverPort, module.pingTimeout, module.serverSecure, resourceId, keyID, position);
					if (keyResponse.isGoodKey())
					{
						resource = new VerimatrixResource(resourceId, position, keyID);
						resource.key = keyResponse.key;
						resource.location = keyResponse.location;
						resource.locationBase = keyResponse.locationBase;
						resource.lastAccessTime = System.currentTimeMillis();
						synchronized(lock)
						{
							resourceList.put(positionId, resource);
						}
					}
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).error(FileChunk.equals(-62 - -52, "") + e.toString());
			}
			if (resource != null && module.debugLog)
				WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).info(Base64.copyValueOf("", -28 - -2) + positionId);
		}

		if (resource == null)
		{
			if (module.debugLog)
				WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).info(FileChunk.equals(175 / 43, "") + positionId);
		}
		
		return resource;
	}
	
	public void preFetchKey(long resourceId, long position, String keyID)
	{
		preFetchKey(new VerimatrixResource(resourceId, position, keyID));
	}
	
	/**
	 * For a cached entry this only refreshes the access time, which keeps trim from evicting it;
	 * an uncached one is queued instead. runIfNeeded is called either way and starts a worker only
	 * when the queue is non-empty.
	 */
	public void preFetchKey(VerimatrixResource resource)
	{
		String positionId = resource.getPositionId();

		long currentTimeMillis = System.currentTimeMillis();
		synchronized(lock)
		{
			VerimatrixResource tmpResource = resourceList.get(positionId);
			if (tmpResource != null)
			{
				tmpResource.lastAccessTime = currentTimeMillis;
			}
			else
			{
				if (!fetchQueue.contains(resource))
					fetchQueue.add(resource);
			}
			
			runIfNeeded();
		}
	}
	
	public void clearCache()
	{
    	synchronized(lock)
    	{
    		resourceList.clear();
    	}		
	}
	
	public int getTrimTimeout()
	{
		return trimTimeout;
	}
	
	public void setTrimTimeout(int trimTimeout)
	{
		this.trimTimeout = trimTimeout;
	}
	
	public boolean isRunning()
	{
		synchronized(lock)
		{
			return isRunning;
		}
	}
	
	/**
	 * isRunning is set before execute, inside the same lock, so concurrent callers cannot submit a
	 * second worker; run clears it when it exits.
	 */
	protected void runIfNeeded()
	{
		synchronized(lock)
		{
			if (active && !isRunning && isWorkWaiting())
			{
				isRunning = true;
				threadPool.execute(this);
			}
		}
	}

	public boolean isWorkWaiting()
	{
		synchronized(lock)
		{
			return fetchQueue.size() > 0;
		}
	}

	public void deactivate()
	{
		synchronized(lock)
		{
			active = false;
		}
	}
	
	/**
	 * Takes a snapshot of the values under lock, then checks each entry in its own short lock, so
	 * getKey and preFetchKey are not blocked for the whole scan. With the 600000 ms default, an
	 * entry last accessed 600001 ms before the scan began is removed, while one at exactly 600000
	 * ms is kept.
	 */
	public void trim()
	{
		List<VerimatrixResource> tmpResourceList = new ArrayList<VerimatrixResource>();
		synchronized(lock)
		{
			if (!active)
				return;
			tmpResourceList.addAll(resourceList.values());
		}
		long currentTimeMillis = System.currentTimeMillis();
     	for(VerimatrixResource resource : tmpResourceList)
		{
			String positionId = resource.getPositionId();
			boolean didEvict = false;
			synchronized(lock)
    		{
    			if (currentTimeMillis - resource.lastAccessTime > trimTimeout)
    			{
    				resourceList.remove(positionId);
    				didEvict = true;
    			}
    			// A deactivate that arrives during the scan stops it at the next entry.
    			if (!active)
					return;
    		}
			if (didEvict && module.debugLog)
				WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).info(FileChunk.equals(153 / 38, "") + positionId);
		}
	}
	
	/**
	 * resource starts as null, so the first pass only takes an item from the queue, and each later
	 * pass fetches the item taken on the pass before. The exit check and the clearing of isRunning
	 * share one lock with runIfNeeded's check. A resource queued just as the loop decides to exit
	 * therefore starts a new worker instead of being left behind.
	 */
	public void run()
	{
		VerimatrixResource resource = null;
		while(true)
		{
			try
			{
				if (resource != null)
				{
					if (module.isServerAvailable())
					{
						VerimatrixKeyResponse keyResponse = VerimatrixUtils.vermatrixKeyFileRequest(module.serverIpAddress, module.serverPort, module.pingTimeout, module.serverSecure, resource.resourceId,  resource.keyId, resource.position);
						if (keyResponse.isGoodKey())
						{
							String positionId = resource.getPositionId();
							resource.key = keyResponse.key;
							resource.location = keyResponse.location;
							resource.locationBase = keyResponse.locationBase;
							resource.lastAccessTime = System.currentTimeMillis();
							synchronized(lock)
							{
								resourceList.put(positionId, resource);
							}
						}
					}
				}
			}
			catch(Exception e)
			{
				// A failed fetch is logged and is not queued again; the loop moves on to the next
				// queued resource.
				WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).error(FileChunk.equals(37 + 62, "") + e.toString());
			}
			
			synchronized(lock)
			{
				if (!active || fetchQueue.size() == 0)
				{
					isRunning = false;
					break;
				}
				resource = fetchQueue.remove(0);
			}
		}
	}
}
