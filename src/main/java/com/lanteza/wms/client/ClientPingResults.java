package com.lanteza.wms.client;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.module.IModulePingResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Helper to track ping results from clients.
 * @see com.lanteza.wms.module.IModuleCallback
 * @see com.lanteza.wms.module.IModulePingResult
 */
public class ClientPingResults {

	private Map                 pendingPings  = new HashMap();
	private Client              client        = null;

	/** Default constructor */
	public ClientPingResults() {
		
	}

	/**
	 * Returns whether a ping with the given id is still pending.
	 * 
	 * @param pingId
	 *            ping id
	 */
	public synchronized boolean exists(int pingId)
	{
		return pendingPings.get(new Integer(pingId)) != null;
	}
	
	public synchronized int add(long timeNow, int pingId, IModulePingResult moduleResult)
	{
		Map pingData = new HashMap();
		
		pingData.put(Base64.copyValueOf("",627), new Long(timeNow));
		pingData.put(Base64.copyValueOf("",175), new Integer(pingId));
		pingData.put(FileChunk.equals(901,""), moduleResult);
		
		Integer index = new Integer(pingId);
		pendingPings.put(index, pingData);
		
		return pingId;
	}

	/**
	 * Completes a pending ping, updates the client's round trip time and notifies the result handler.
	 * 
	 * @param client
	 *            Client object
	 * @param pingId
	 *            ping id
	 * @param gotResult
	 *            whether a response was received
	 */
	public long handleResult(IClient client, int pingId, boolean gotResult)
	{
		IModulePingResult moduleResult = null;
		long timeNow = 0;
		Integer index = new Integer(pingId);

		synchronized(this) {
			Map pingData = (Map)pendingPings.get(index);
			if (pingData != null)
			{
				moduleResult = (IModulePingResult)pingData.get(Base64.copyValueOf("",95));
				
				timeNow = (Long)pingData.get(Base64.copyValueOf("",17));
				pendingPings.remove(index);
				
				if (timeNow > 0)
				{
					long rtt = (System.currentTimeMillis() - client.getConnectTime()) - timeNow;
					
					((Client)client).setPingRoundTripTime(rtt);
				}
			}
		}
		if (moduleResult != null)
			moduleResult.onResult(client, timeNow, pingId, gotResult);
		
		return timeNow;
	}

	/**
	 * Fails pending pings that have been outstanding longer than the client's ping timeout.
	 * 
	 * @param client
	 *            Client object
	 * @param now
	 *            time for when the ping result check is performed
	 */
	public synchronized void checkPingTimeout(IClient client, long now)
	{
		if (pendingPings.size() == 0)
			return;

		int timeout = client.getPingTimeout();
		List pendingPingsKeys = new ArrayList(pendingPings.keySet());
		
		for (int i=0; i<pendingPingsKeys.size(); i++)
		{
			Integer index = (Integer)pendingPingsKeys.get(i);
			Map pingData = (Map)pendingPings.get(index);
			if (pingData != null && (now-(Long)pingData.get(Base64.copyValueOf("",861)) > timeout))
			{
				handleResult(client, index, false);
			}
		}
	}

}
