/*
 * Hands out random positive int ids and remembers which ones are taken, so no two holders get the
 * same id at once. A released id is parked in recycledIds and recycleQueue for timeoutMillis, so
 * getNextId will not reissue it straight away. doIdle must be called from time to time to free ids
 * whose wait has passed. init has to run before getNextId because it creates the Random, and the
 * shared collections are guarded by synchronizing on the instance.
 */
package com.lanteza.util;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class RandomIdGenerator
{
	/**
	 * 10 * 60000 = 600000 ms.
	 */
	public static final long TIMEOUT = 10 * 60000;		// 10 minute timeout for id reuse

	private long timeoutMillis = TIMEOUT;
	private int maxId = Integer.MAX_VALUE;
	private Set<Integer> usedIds = new HashSet<Integer>();
	/**
	 * recycledIds gives fast lookup by id, while recycleQueue keeps release order for doIdle.
	 * Releasing the same id twice leaves one map entry but two queue entries, so the two size
	 * getters can differ.
	 */
	private Map<Integer, IdHolder> recycledIds = new HashMap<Integer, IdHolder>();
	private List<IdHolder> recycleQueue = new ArrayList<IdHolder>();
	
	private Random random = null;
	
	class IdHolder
	{
		long releasedAt = -1;
		Integer id = null;
	}

	public RandomIdGenerator()
	{
	}
	
	public RandomIdGenerator(int maxId)
	{
		this.maxId = maxId;
	}
	
	public void init(WMSProperties props)
	{
		random = new Random(System.currentTimeMillis());
		
		// Reads the timeout from the properties and keeps the current value as the default. Zero
		// or less switches off the parking delay in both releaseId and getNextId.
		timeoutMillis = props.getPropertyLong(Base64.copyValueOf("", 80 - 4), timeoutMillis);
		if (timeoutMillis <= 0)
		{
			WMSLoggerFactory.getLogger(RandomIdGenerator.class).info(Base64.copyValueOf("", 108 + 39));  
		}
	}
	
	/**
	 * Claims a chosen id and returns it if it is free, or returns -1 if it is taken. A parked id
	 * can be claimed this way, which also removes it from both recycle collections.
	 */
	public int tryToGetId(int streamId)
	{
		Integer objId = new Integer(streamId);
		synchronized(this)
		{
			if (!usedIds.contains(objId))
			{
				usedIds.add(objId);
				if (timeoutMillis > 0)
				{
					IdHolder idHolder = recycledIds.remove(objId);
					if (idHolder != null)
					{
						recycleQueue.remove(idHolder);
					}
				}
			}
			else
			{
				streamId = -1;
			} 
		}
		
		return streamId;
	}
	
	public int getNextId()
	{
		Integer objId = null;
		int newId = -1;

		do
		{
			// nextInt gives 0 to maxId-1 and 0 is rejected, so ids run from 1 to maxId-1. The loop
			// retries until it finds an id that is neither used nor parked.
			newId = random.nextInt(maxId);
			if (newId <= 0)
				continue;

			objId = new Integer(newId);
			
			if (timeoutMillis > 0)
			{
				synchronized(this)
				{
					if (usedIds.contains(objId))
						continue;
					if (recycledIds.containsKey(objId))
						continue;

					usedIds.add(objId);
				}
			}
			else
			{
				synchronized(this)
				{
					if (usedIds.contains(objId))
						continue;

					usedIds.add(objId);
				}
			}

			break;
		} while (true);

		return newId;
	}

	public void releaseId(int streamId)
	{
		Integer objId = new Integer(streamId);
		if (timeoutMillis > 0)
		{
			IdHolder idHolder = new IdHolder();
			idHolder.id = objId;
			idHolder.releasedAt = System.currentTimeMillis();
			synchronized(this)
			{
				recycledIds.put(objId, idHolder);
				recycleQueue.add(idHolder);
			}
		}
		synchronized(this)
		{
			usedIds.remove(objId);
		}
	}
	
	public int getRecycleSize()
	{
		int size = 0;
		synchronized(this)
		{
			size = recycledIds.size();
		}
		return size;
	}

	public int getRecycleDelaySize()
	{
		int size = 0;
		synchronized(this)
		{
			size = recycleQueue.size();
		}
		return size;
	}
	
	public void doIdle()
	{
		if (timeoutMillis > 0)
		{
			// Working on a copy lets the time checks run without holding the lock.
			List<IdHolder> recycled = new ArrayList<IdHolder>();
			synchronized(this)
			{
				recycled.addAll(recycleQueue);
			}
			
			long now = System.currentTimeMillis();
			for(IdHolder idHolder : recycled)
			{
				// With the 600000 default, an entry released at 1000 expires once now passes
				// 601000.
				if (idHolder.releasedAt + timeoutMillis < now)
				{
					synchronized(this)
					{
						recycledIds.remove(idHolder.id);
						recycleQueue.remove(idHolder);
					}
				}
				else
				{
					// The queue is appended in release order, so the first entry that has not
					// expired ends the scan.
					break;
				}
			}
		}
	}

	public long getRandomIdGeneratorTimeout()
	{
		return timeoutMillis;
	}
	
	public void setRandomIdGeneratorTimeout(long timeoutMillis)
	{
		this.timeoutMillis = timeoutMillis;
	}
}
