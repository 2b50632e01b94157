/*
 * A name-keyed registry whose LinkedHashMap keeps insertion order. Every method synchronizes on
 * the list, so callers on different threads see each put as a whole.
 */
package com.lanteza.wms.rtp.depacketizer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The depacketizers of an RTP context by name, in the order they were configured.
 */
public class RTPDePacketizerList
{
	private Map<String, RTPDePacketizerItem> dePacketizerItems = new LinkedHashMap<String, RTPDePacketizerItem>();

	public synchronized boolean exists(String name)
	{
		return dePacketizerItems.containsKey(name);
	}

	public synchronized void put(String name, RTPDePacketizerItem dePacketizerItem)
	{
		// Putting a name that is already present replaces its item but keeps the name's first
		// position.
		dePacketizerItems.put(name, dePacketizerItem);
	}

	public synchronized RTPDePacketizerItem getDePacketizerItem(String name)
	{
		return dePacketizerItems.get(name);
	}

	public synchronized List<String> getDePacketizerItemNames()
	{
		// A copy, so callers can iterate over it while others put.
		return new ArrayList<String>(dePacketizerItems.keySet());
	}
}
