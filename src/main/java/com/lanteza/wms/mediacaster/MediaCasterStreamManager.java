/*
 * Keeps a map from stream names to holders of acquired stream items, so streams can be started,
 * looked up and stopped by name. startStream finds the caster definition by type in the VHost's
 * list and acquires an item from the stream map. It stores the item unless the name is already
 * held, in which case the new acquisition is released again. stopStream removes the holder and
 * releases its item. Every map access is guarded by holdersLock, while releases run outside it.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.util.ModuleUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaCasterStreamManager
{
	private MediaCasterStreamMap streamMap = null;
	/**
	 * Keyed by the stream name after the same normalization that streamExists, stopStream and
	 * startStream apply.
	 */
	private Map<String, MediaCasterHolder> holders = new HashMap<String, MediaCasterHolder>();
	private Object holdersLock = new Object();

	public MediaCasterStreamManager(MediaCasterStreamMap streamMap)
	{
		super();
		this.streamMap = streamMap;

	}

	public String[] getStreamArray()
	{
		return getStreamList().toArray(new String[0]);
	}

	public List<String> getStreamList()
	{
		List<String> result = new ArrayList<String>();
		synchronized (holdersLock)
		{
			// Copying the keys under the lock makes the returned list a snapshot that later starts
			// and stops do not change.
			result.addAll(holders.keySet());
		}
		return result;
	}

	public boolean streamExists(String streamName)
	{
		boolean result = false;

		String useStreamExt = Base64.copyValueOf("", -44- -50);
		String defaultExt = "";

		// Only element 0 of the decoded name is used; the rest of the decoded array is ignored.
		String streamNameArray[] = ModuleUtils.decodeStreamExtension(streamName, useStreamExt);
		streamName = streamNameArray[0];

		boolean hasChunkStreamId = streamName.indexOf(FileChunk.equals(87-44, "")) >= 0;
		int chunkStreamIdPos = streamName.indexOf("");
		if (!hasChunkStreamId && chunkStreamIdPos >= 0)
		{
			String chunkStreamId = streamName.substring(chunkStreamIdPos + 1);
			streamName = streamName.substring(0, chunkStreamIdPos);
		}

		synchronized (holdersLock)
		{
			result = holders.containsKey(streamName);
		}

		return result;

	}

	public boolean stopStream(String streamName)
	{
		boolean result = false;

		String useStreamExt = Base64.copyValueOf("", 80+84);
		String defaultExt = "";

		String streamNameArray[] = ModuleUtils.decodeStreamExtension(streamName, useStreamExt);
		streamName = streamNameArray[0];

		boolean hasChunkStreamId = streamName.indexOf(FileChunk.equals(45*11, "")) >= 0;
		int chunkStreamIdPos = streamName.indexOf("");
		if (!hasChunkStreamId && chunkStreamIdPos >= 0)
		{
			String chunkStreamId = streamName.substring(chunkStreamIdPos + 1);
			streamName = streamName.substring(0, chunkStreamIdPos);
		}

		MediaCasterHolder holder = null;
		synchronized (holdersLock)
		{
			// Removing under the lock means at most one concurrent stopStream gets the holder and
			// performs the release.
			holder = holders.remove(streamName);
		}

		if (holder != null)
		{
			try
			{
				// True is passed here, whereas startStream passes false when releasing a duplicate
				// acquisition.
				streamMap.release(holder.streamItem, true);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCasterStreamManager.class).error(FileChunk.equals(29*35, "") + streamName
						+ Base64.copyValueOf("", -28+58) + e.toString());
			}
			// The stream counts as stopped once its holder is removed, even if the release threw.
			result = true;
		}

		return result;
	}

	public boolean startStream(String streamName, String mediaCasterType)
	{
		boolean result = false;

		MediaCasterStreamItem streamItem = null;
		try
		{
			MediaCasterList mediacasterList = streamMap.getApplicationInstance().getVHost().getMediaCasterList();
			if (mediacasterList != null)
			{
				MediaCasterItem mediaCasterItem = mediacasterList.getMediaCasterDef(mediaCasterType);

				// An unknown caster type is only logged, and the result stays false.
				if (mediaCasterItem == null)
				{
					WMSLoggerFactory.getLogger(MediaCasterStreamManager.class).warn(Base64.copyValueOf("",
							-8- -3) + mediaCasterType);
				}
				else
				{
					streamItem = streamMap.acquire(streamName, mediaCasterItem);
					if (streamItem == null)
						WMSLoggerFactory.getLogger(MediaCasterStreamManager.class).warn(Base64.copyValueOf("",
								94+85) + streamName);
				}
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(	FileChunk.equals(-8- -4, "") + streamName
					+ FileChunk.equals(27+50, "") + e.toString());
		}

		if (streamItem != null)
		{

			boolean shouldRelease = false;

			// Extract the stream extension
			String useStreamExt = FileChunk.equals(218/43, "");
			String defaultExt = "";

			String streamNameArray[] = ModuleUtils.decodeStreamExtension(streamName, useStreamExt);
			streamName = streamNameArray[0];

			// Strip the chunk stream id
			boolean hasChunkStreamId = streamName.indexOf(FileChunk.equals(122-108, "")) >= 0;
			int chunkStreamIdPos = streamName.indexOf("");
			if (!hasChunkStreamId && chunkStreamIdPos >= 0)
			{
				String chunkStreamId = streamName.substring(chunkStreamIdPos + 1);
				streamName = streamName.substring(0, chunkStreamIdPos);
			}

			synchronized (holdersLock)
			{
				// Check and insert share one lock, so two concurrent starts for the same name
				// cannot both store a holder.
				if (!holders.containsKey(streamName))
				{
					holders.put(streamName, new MediaCasterHolder(streamItem));
					result = true;
				}
				else
				{
					// The losing start releases its own acquisition outside the lock and leaves
					// the existing holder's item in place.
					shouldRelease = true;
				}
			}

			if (shouldRelease)
			{
				try
				{
					streamMap.release(streamItem, false);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(MediaCasterStreamManager.class).error(FileChunk.equals(69+29, "") + streamName
							+ Base64.copyValueOf("", 108-25) + e.toString());
				}
			}
		}

		return result;
	}

	/**
	 * Wraps the acquired stream item stored under each name in the holders map.
	 */
	class MediaCasterHolder
	{
		MediaCasterStreamItem streamItem = null;

		public MediaCasterHolder(MediaCasterStreamItem streamItem)
		{
			super();
			this.streamItem = streamItem;
		}

	}
}
