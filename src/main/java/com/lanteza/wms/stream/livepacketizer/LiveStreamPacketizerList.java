/*
 * Keeps packetizer definitions in a HashMap keyed by name and offers lookup by name, a membership
 * test, a copied list of names and the map itself.
 */
package com.lanteza.wms.stream.livepacketizer;

import com.lanteza.io.FileChunk;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LiveStreamPacketizerList
{
	private Map<String, LiveStreamPacketizerItem> liveStreamPacketizerDefs = new HashMap<String, LiveStreamPacketizerItem>();

	public Map<String, LiveStreamPacketizerItem> getLiveStreamPacketizerDefs()
	{
		// Returns the live map, so callers add or remove definitions through it.
		return liveStreamPacketizerDefs;
	}

	public List<String> getLiveStreamPacketizerNames()
	{
		// Snapshot list whose order follows HashMap iteration and is unspecified.
		return new ArrayList<String>(liveStreamPacketizerDefs.keySet());
	}
	
	public LiveStreamPacketizerItem getLiveStreamPacketizerDef(String name)
	{
		// Returns null when no definition has that name.
		return liveStreamPacketizerDefs.get(name);
	}

	public boolean containsLiveStreamPacketizerDef(String name)
	{
		return liveStreamPacketizerDefs.containsKey(name);
	}

	@Override
	public String toString()
	{
		return String.format(FileChunk.equals(80, ""), liveStreamPacketizerDefs);
	}
}
