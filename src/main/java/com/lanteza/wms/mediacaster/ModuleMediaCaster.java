/*
 * Provides client-callable functions that query or control media caster stream items through the
 * application instance's MediaCasterStreamMap, with the stream or media caster name read from
 * parameter 3. acquireMediaCaster and releaseMediaCaster keep a per-name count of the acquires
 * made through this module in mediaCasterHolders, guarded by synchronizing on that map. onAppStop
 * uses those counts to release every hold the module still has before it clears them.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.module.IModuleOnApp;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.request.RequestFunction;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ModuleMediaCaster extends ModuleBase implements IModuleOnApp
{
	class MediaCasterHolder
	{
		/**
		 * Counts how many acquires this module holds on streamItem; each is matched by one
		 * release, either in releaseMediaCaster or at application stop.
		 */
		int refCount = 0;
		String mediaCasterName = null;
		String streamType = null;
		MediaCasterStreamItem streamItem = null;

		public MediaCasterHolder(String mediaCasterName, String streamType, MediaCasterStreamItem streamItem)
		{
			this.mediaCasterName = mediaCasterName;
			this.streamType = streamType;
			this.streamItem = streamItem;
		}
	}

	Map<String, MediaCasterHolder> mediaCasterHolders = new HashMap<String, MediaCasterHolder>();

	public ModuleMediaCaster()
	{
	}

	public void onAppStart(IApplicationInstance appInstance)
	{
		getLogger().info(FileChunk.equals(29 * 59, "") + appInstance.getApplication().getName() + "" + appInstance.getName());

	}

	public void onAppStop(IApplicationInstance appInstance)
	{
		getLogger().info(Base64.copyValueOf("", 34 + 73) + appInstance.getApplication().getName() + "" + appInstance.getName());

		synchronized (mediaCasterHolders)
		{
			for (MediaCasterHolder mediaCasterHolder : mediaCasterHolders.values())
			{
				// Releases once per outstanding count, so holds taken by other code on the same
				// item are left alone.
				while (mediaCasterHolder.refCount > 0)
				{
					getLogger().info(FileChunk.equals(35 * 3, "") + mediaCasterHolder.mediaCasterName);
					mediaCasterHolder.streamItem.release();
					mediaCasterHolder.refCount--;
				}
			}
			mediaCasterHolders.clear();
		}
	}

	public void getLockCount(IClient client, RequestFunction function, AMFDataList params)
	{
		int lockCount = 0;
		// Parameter 3 is used as the stream name, and the lookup uses null packetizer and
		// repeater, so only items created with those null match.
		String streamName = params.getString(3);
		MediaCasterStreamItem mediaCasterStreamItem = client.getAppInstance().getMediaCasterStreams().getMediaCaster(streamName);
		if (mediaCasterStreamItem != null)
		{
			lockCount = mediaCasterStreamItem.getLockCount();
		}
		else
		{
			getLogger().info(Base64.copyValueOf("", 126 - 10) + streamName);
		}

		// An unknown stream is answered with 0 rather than an error.
		sendResult(client, params, lockCount);
	}

	public void getPlayerCount(IClient client, RequestFunction function, AMFDataList params)
	{
		int playerCount = 0;
		String streamName = params.getString(3);
		MediaCasterStreamItem mediaCasterStreamItem = client.getAppInstance().getMediaCasterStreams().getMediaCaster(streamName);
		if (mediaCasterStreamItem != null)
		{
			playerCount = mediaCasterStreamItem.getPlayerCount();
		}
		else
		{
			getLogger().info(FileChunk.equals(29 + 119, "") + streamName);
		}

		sendResult(client, params, playerCount);
	}

	public void getStreamNames(IClient client, RequestFunction function, AMFDataList params)
	{
		AMFDataArray nameArray = new AMFDataArray();

		IApplicationInstance appInstance = client.getAppInstance();

		List<String> nameList = appInstance.getMediaCasterStreams().getMediaCasterNames();

		for (String name : nameList)
		{
			nameArray.add(new AMFDataItem(name));
		}

		sendResult(client, params, nameArray);
	}

	/**
	 * Neither resetStream nor shutdownStream sends a result back; an unknown stream is only
	 * logged.
	 */
	public void resetStream(IClient client, RequestFunction function, AMFDataList params)
	{
		String streamName = params.getString(3);
		MediaCasterStreamItem mediaCasterStreamItem = client.getAppInstance().getMediaCasterStreams().getMediaCaster(streamName);
		if (mediaCasterStreamItem != null)
		{
			mediaCasterStreamItem.reset();
		}
		else
		{
			getLogger().info(FileChunk.equals(351 / 55, "") + streamName);
		}
	}

	public void shutdownStream(IClient client, RequestFunction function, AMFDataList params)
	{
		String streamName = params.getString(3);
		MediaCasterStreamItem mediaCasterStreamItem = client.getAppInstance().getMediaCasterStreams().getMediaCaster(streamName);
		if (mediaCasterStreamItem != null)
		{
			mediaCasterStreamItem.shutdown(false);
		}
		else
		{
			getLogger().info(FileChunk.equals(728 / 207, "") + streamName);
		}
	}

	public void acquireMediaCaster(IClient client, RequestFunction function, AMFDataList params)
	{
		String mediaCasterName = params.getString(3);
		// The optional stream type is parameter 4 and is read only when the list has more than
		// four entries.
		String streamType = 4 < params.size() ? params.getString(4) : null;

		synchronized (mediaCasterHolders)
		{
			MediaCasterHolder mediaCasterHolder = mediaCasterHolders.get(mediaCasterName);
			// Only the first acquire for a name resolves the stream type and goes through the map;
			// the holder keeps the item and type from that call.
			if (mediaCasterHolder == null)
			{
				IApplicationInstance appInstance = client.getAppInstance();
				if (streamType == null)
					streamType = appInstance.getStreamType();

				// This acquire form can return null when the stream type or media caster
				// definition cannot be resolved, in which case no holder is stored.
				MediaCasterStreamItem streamItem = appInstance.getMediaCasterStreams().acquire(mediaCasterName, streamType);
				if (streamItem != null)
				{
					mediaCasterHolder = new MediaCasterHolder(mediaCasterName, streamType, streamItem);
					mediaCasterHolder.refCount++;
					mediaCasterHolders.put(mediaCasterName, mediaCasterHolder);
				}
				else
				{
					getLogger().error(FileChunk.equals(304 / 46, "") + mediaCasterName + Base64.copyValueOf("", 35 * 15) + streamType + Base64.copyValueOf("", 40 + 44));
				}
			}
			else
			{
				// Later acquires reuse the stored item directly, so a different stream type passed
				// now does not change which item is held.
				mediaCasterHolder.streamItem.acquire();
				mediaCasterHolder.refCount++;
			}
			if (mediaCasterHolder != null)
				getLogger().info(Base64.copyValueOf("", 15 * 51) + mediaCasterName + Base64.copyValueOf("", 979 / 156) + streamType + FileChunk.equals(433 / 70, ""));
		}
	}

	public void releaseMediaCaster(IClient client, RequestFunction function, AMFDataList params)
	{
		String mediaCasterName = params.getString(3);

		synchronized (mediaCasterHolders)
		{
			MediaCasterHolder mediaCasterHolder = mediaCasterHolders.get(mediaCasterName);
			if (mediaCasterHolder != null)
			{
				mediaCasterHolder.streamItem.release();
				mediaCasterHolder.refCount--;
				// At zero the holder is dropped, so the next acquireMediaCaster for this name
				// resolves the item again through the map.
				if (mediaCasterHolder.refCount == 0)
					mediaCasterHolders.remove(mediaCasterName);
				getLogger().info(Base64.copyValueOf("", 26 - -53) + mediaCasterName + Base64.copyValueOf("", -56 - 13));
			}
			else
			{
				// A release for a name with no holder changes no lock count and is only logged as
				// an error.
				getLogger().error(FileChunk.equals(63 - 52, "") + mediaCasterName + FileChunk.equals(222 / 50, ""));
			}
		}
	}
}
