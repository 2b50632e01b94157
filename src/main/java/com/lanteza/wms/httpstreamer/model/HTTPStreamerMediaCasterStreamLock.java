/*
 * Acquires repeater streams for a session and releases them all together. lockRepeaterStreams
 * acquires each named stream at most once and remembers the returned item under its name.
 * unlockRepeaterStreams empties the map under the lock and then releases each item outside the
 * lock, so every acquire is matched by one release.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Holds the repeater (media caster) streams that an HTTP session plays, so they keep running until the session ends. */
public class HTTPStreamerMediaCasterStreamLock
{
	private Map<String, MediaCasterStreamItem> lockedStreams = new HashMap<String, MediaCasterStreamItem>();

	public void lockRepeaterStreams(List<String> streamNames, IApplicationInstance appInstance, String liveStreamPacketizer, String liveStreamRepeater, String mediaCasterName)
	{
		if (streamNames == null || appInstance == null)
			return;

		MediaCasterStreamMap mediaCasterStreams = appInstance.getMediaCasterStreams();
		synchronized(lockedStreams)
		{
			for (String streamName : streamNames)
			{
				// Names already held are skipped, so a repeated lock call never acquires the same
				// stream twice.
				if (streamName == null || lockedStreams.containsKey(streamName))
					continue;
				MediaCasterStreamItem item = mediaCasterStreams.acquire(streamName, liveStreamPacketizer, liveStreamRepeater, mediaCasterName);
				// A null item is not stored, so unlock releases only what was actually acquired.
				if (item != null)
					lockedStreams.put(streamName, item);
			}
		}
	}

	public void unlockRepeaterStreams(IApplicationInstance appInstance)
	{
		List<MediaCasterStreamItem> items = null;
		synchronized(lockedStreams)
		{
			items = new ArrayList<MediaCasterStreamItem>(lockedStreams.values());
			lockedStreams.clear();
		}
		// Without an instance, the items are cleared from the map but not released.
		if (appInstance == null)
			return;
		MediaCasterStreamMap mediaCasterStreams = appInstance.getMediaCasterStreams();
		for (MediaCasterStreamItem item : items)
			mediaCasterStreams.release(item);
	}
}
