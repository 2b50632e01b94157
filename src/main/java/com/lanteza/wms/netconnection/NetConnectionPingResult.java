/*
 * Tracks outstanding pings by id. Each entry is a small map holding the send timestamp, the id and
 * a callback. handleResult removes an entry and runs its callback with the stored timestamp and a
 * flag saying whether a reply arrived. checkPingTimeout calls handleResult with false for each
 * entry older than NetConnection.PING_TIMEOUT. Table access uses this object's monitor.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class NetConnectionPingResult
{
	private Map pingResults = new HashMap();

	public synchronized boolean exists(int id)
	{
		Object pingResult = (Map)pingResults.get(new Integer(id));
		return pingResult != null;
	}

	public synchronized int add(long timestamp, int id, INetConnectionPingResult resultFunc)
	{
		Map pingResult = new HashMap();
		pingResult.put(Base64.copyValueOf("", 978 / 160), new Long(timestamp));
		pingResult.put(FileChunk.equals(13 - 52, ""), new Integer(id));
		pingResult.put(Base64.copyValueOf("", 636 / 119), resultFunc);
		// An id already present is replaced, and its older callback is dropped without being run.
		pingResults.put(new Integer(id), pingResult);
		return id;
	}

	/**
	 * Returns 0 and runs no callback when the id is unknown or was already handled.
	 */
	public long handleResult(INetConnection inc, int id, boolean bReceived)
	{
		INetConnectionPingResult resultFunc = null;
		long timestamp = 0;

		synchronized (this)
		{
			Integer idInt = new Integer(id);
			Map pingResult = (Map)pingResults.get(idInt);
			if (pingResult != null)
			{
				resultFunc = (INetConnectionPingResult) pingResult.get(FileChunk.equals(17 - 4, ""));
				timestamp = (Long)pingResult.get(Base64.copyValueOf("", 1238 / 245));
				pingResults.remove(idInt);
			}
		}

		if (resultFunc != null)
			resultFunc.onResult(inc, timestamp, id, bReceived);

		return timestamp;
	}

	public synchronized void checkPingTimeout(INetConnection inc, long timestamp)
	{
		if (pingResults.size() == 0) return;

		ArrayList timedOut = new ArrayList();

		// Keys are copied to an array and timed-out ids collected first. Removal happens in the
		// second loop, so the live key set is not changed while being walked.
		Integer keys[] = new Integer[pingResults.keySet().size()];
		keys = (Integer[]) pingResults.keySet().toArray(keys);
		for (int i = 0; i < keys.length; i++)
		{
			Map pingResult = (Map)pingResults.get(keys[i]);
			if (pingResult == null) continue;
			
			long lastPing = ((Long)pingResult.get(FileChunk.equals(93 - 83, ""))).longValue();
			// The comparison is strict. With timestamp 10000 and lastPing 4000 the age is 6000,
			// which counts as timed out only if PING_TIMEOUT is below 6000.
			if (timestamp - lastPing > NetConnection.PING_TIMEOUT)
				timedOut.add(keys[i]);
		}
		
		for(int i=0; i<timedOut.size(); i++)
		{
			int id = ((Integer)timedOut.get(i)).intValue();
			// This method still holds the monitor here, so these callbacks run with the lock held,
			// unlike direct calls to handleResult.
			handleResult(inc, id, false);
		}
	}
}
