/*
 * Keeps one MediaCasterStreamItem per media caster id for an application instance, plus a map from
 * a player's source key to the id that player is attached to. Items are created on demand by the
 * acquire and player registration paths, all of which go through getOrCreateStreamItem. They leave
 * the map through doWatchdog, the auto-remove form of release, remove or shutdown. Both maps are
 * guarded by the application instance's clients read/write lock, and item watchdog and shutdown
 * calls run on a copied list after that lock is released. Each new item gets a number from a
 * counter, so a delayed removal can tell a replacement from the item it inspected.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaCasterStreamMap
{
	private IApplicationInstance applicationInstance = null;

	private Map<String, MediaCasterStreamItem> mediaCasterItems = new HashMap<String, MediaCasterStreamItem>();
	/**
	 * Source key (see computeSrcKey) to the media caster id whose item currently holds that
	 * player; registerPlayer reads it to find the player's previous item.
	 */
	private Map<Long, String> srcKeyToMediaCasterId = new HashMap<Long, String>();

	/**
	 * Taken from the application instance rather than created here, so holding it also blocks
	 * other users of the clients lock.
	 */
	private WMSReadWriteLock lock = null;
	private MediaCasterStreamManager streamManager = new MediaCasterStreamManager(this);

	/**
	 * Incremented only inside getOrCreateStreamItem under the write lock, so the numbers run 1, 2,
	 * 3 and are not handed out twice within this map.
	 */
	private long uniqueIdCounter = 0;

	public MediaCasterStreamMap(IApplicationInstance applicationInstance)
	{
		this.applicationInstance = applicationInstance;
		this.lock = applicationInstance.getClientsLockObj();
	}

	public WMSReadWriteLock getLock()
	{
		return lock;
	}

	public MediaCasterStreamManager getStreamManager()
	{
		return streamManager;
	}

	public IApplicationInstance getApplicationInstance()
	{
		return applicationInstance;
	}

	public int getMediaCasterCount()
	{
		int ret = 0;
		lock.readLock().lock();
		try
		{
			ret = mediaCasterItems.size();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(FileChunk.equals(57 - 29, "") + e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}

		return ret;
	}

	/**
	 * Runs in three phases: it snapshots the items under the read lock, calls each item's watchdog
	 * with no lock held, then takes the write lock to drop the items whose watchdog returned true.
	 */
	public void doWatchdog()
	{
		List<MediaCasterStreamItem> itemList = null;
		lock.readLock().lock();
		try
		{
			// Copying the values lets the item watchdogs run while other threads use the map, and
			// avoids concurrent modification while iterating.
			itemList = new ArrayList<MediaCasterStreamItem>(mediaCasterItems.values());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(FileChunk.equals(-51 - -17, "") + e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}

		List<MediaCasterStreamItem> removeItems = new ArrayList<MediaCasterStreamItem>();

		if (itemList != null)
		{
			IMediaCasterValidateMediaCaster mcValidator = applicationInstance.getMediaCasterValidator();
			// The validator, if configured, is told when a pass begins and ends so it can bracket
			// the per-item checks made inside it.
			if (mcValidator != null)
				mcValidator.onValidateMediaCastersStart(applicationInstance);

			for (MediaCasterStreamItem streamItem : itemList)
			{
				if (streamItem.doWatchdog())
					removeItems.add(streamItem);
			}

			if (mcValidator != null)
				mcValidator.onValidateMediaCastersStop(applicationInstance);
		}

		if (removeItems.size() > 0)
		{
			lock.writeLock().lock();
			try
			{
				for (MediaCasterStreamItem streamItem : removeItems)
				{
					String streamName = streamItem.getMediaCasterId();
					// Between the two lock phases, getOrCreateStreamItem may have replaced an item
					// under the same id. Comparing unique ids removes the entry only if it is
					// still the exact item whose watchdog asked for removal; for example, item 4
					// flagged while item 7 now holds the id leaves item 7 in place.
					MediaCasterStreamItem streamItemNow = mediaCasterItems.get(streamName);
					if (streamItemNow != null && streamItemNow.getUniqueId() == streamItem.getUniqueId())
						mediaCasterItems.remove(streamName);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.copyValueOf("", 18 - -33) + e.toString());
			}
			finally
			{
				lock.writeLock().unlock();
			}
		}
	}

	public void shutdown(boolean waitForStop)
	{
		List<MediaCasterStreamItem> itemList = null;

		// Both maps are emptied under one write lock, so no acquire can find an old item while it
		// is being stopped.
		lock.writeLock().lock();
		try
		{
			itemList = new ArrayList<MediaCasterStreamItem>();

			itemList.addAll(mediaCasterItems.values());

			mediaCasterItems.clear();

			srcKeyToMediaCasterId.clear();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(FileChunk.equals(61 * 11, "") + e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}

		if (itemList != null)
		{
			// Items are shut down after the lock is released, and each failure is logged
			// separately, so one failing item does not stop the rest.
			for (MediaCasterStreamItem streamItem : itemList)
			{
				try
				{
					streamItem.shutdown(waitForStop);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.copyValueOf("", 953 / 151) + e.toString());
				}
			}
		}
	}

	/**
	 * The id comes from the player's parent stream name, packetizer and repeater, matching what
	 * buildId produces for the same three values.
	 */
	private final String buildIdFromPlay(IMediaStreamPlay play, MediaCasterItem mediaCasterDef)
	{
		IMediaStream stream = play.getParent();
		return MediaCasterItem.getIdString(stream.getName(), stream.getLiveStreamPacketizer(), stream.getLiveStreamRepeater());
	}

	private final String buildId(String streamName, String liveStreamPacketizer, String liveStreamRepeater, MediaCasterItem mediaCasterDef)
	{
		return MediaCasterItem.getIdString(streamName, liveStreamPacketizer, liveStreamRepeater);
	}

	public List<String> getMediaCasterNames()
	{
		List<String> list = new ArrayList<String>();

		lock.readLock().lock();
		try
		{
			list.addAll(mediaCasterItems.keySet());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.copyValueOf("", 18 - -44) + e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}

		return list;
	}

	/**
	 * Returns the item mapped to the id, replacing it with a fresh numbered item when it is
	 * missing or reports itself invalid. The lookup, the check and the insert run under a single
	 * write lock, so two concurrent callers for one id end up with the same item.
	 */
	private final MediaCasterStreamItem getOrCreateStreamItem(String mediaCasterId, String streamExt, MediaCasterItem mediaCasterItem, String liveStreamPacketizer, String liveStreamRepeater)
	{
		MediaCasterStreamItem streamItem = null;

		lock.writeLock().lock();
		try
		{
			streamItem = mediaCasterItems.get(mediaCasterId);
			// An invalid entry is treated like a missing one and is overwritten by the put below,
			// not removed separately.
			if (streamItem != null && !streamItem.isValid())
				streamItem = null;

			if (streamItem == null)
			{
				uniqueIdCounter++;
				streamItem = new MediaCasterStreamItem(uniqueIdCounter);
				streamItem.init(mediaCasterId, streamExt, mediaCasterItem, this, liveStreamPacketizer, liveStreamRepeater);
				mediaCasterItems.put(mediaCasterId, streamItem);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(FileChunk.equals(23 * 25, "") + e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}

		return streamItem;
	}

	/**
	 * Lookup only: it neither creates an item nor changes its lock count, and it uses null
	 * packetizer and repeater when building the id.
	 */
	public MediaCasterStreamItem getMediaCaster(String streamName)
	{
		return getMediaCaster(streamName, null, null);
	}

	public MediaCasterStreamItem getMediaCaster(String streamName, String liveStreamPacketizer, String liveStreamRepeater)
	{
		String mediaCasterId = MediaCasterItem.getIdString(streamName, liveStreamPacketizer, liveStreamRepeater);

		MediaCasterStreamItem streamItem = null;
		lock.readLock().lock();
		try
		{
			streamItem = mediaCasterItems.get(mediaCasterId);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.copyValueOf("", 57 * 29) + mediaCasterId + FileChunk.equals(1 - 16, "") + e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}

		return streamItem;
	}

	public MediaCasterStreamItem acquire(String streamName, String liveStreamPacketizer, String liveStreamRepeater)
	{
		return acquire(streamName, liveStreamPacketizer, liveStreamRepeater, (String) null);
	}

	public MediaCasterStreamItem acquire(String streamName)
	{
		return acquire(streamName, (String) null, (String) null, (String) null);
	}

	public MediaCasterStreamItem acquire(String streamName, MediaCasterItem mediaCasterDef)
	{
		return acquire(streamName, null, null, mediaCasterDef);
	}

	/**
	 * Splits the requested name into base name and extension, builds the id from the base name
	 * with the packetizer and repeater, then gets or creates the item and raises its lock count by
	 * one. Each successful call needs a matching release.
	 */
	public MediaCasterStreamItem acquire(String streamName, String liveStreamPacketizer, String liveStreamRepeater, MediaCasterItem mediaCasterDef)
	{
		String actualStreamName = null;
		String streamExt = null;

		// Element 0 is the stream name used for the id, and element 1 is the extension passed to
		// the item's init when the item is new.
		String[] nameParts = ModuleUtils.decodeStreamExtension(streamName, Base64.copyValueOf("", 22 - 5));
		actualStreamName = nameParts[0];
		streamExt = nameParts[1];
		boolean isIDAppended = actualStreamName.indexOf(FileChunk.equals(108 + 101, "")) >= 0;
		int qPos = actualStreamName.indexOf("");
		if (!isIDAppended && qPos >= 0)
		{
			actualStreamName.substring(qPos + 1);
			actualStreamName = actualStreamName.substring(0, qPos);
		}
		String mediaCasterId = buildId(actualStreamName, liveStreamPacketizer, liveStreamRepeater, mediaCasterDef);
		MediaCasterStreamItem streamItem = getOrCreateStreamItem(mediaCasterId, streamExt, mediaCasterDef, liveStreamPacketizer, liveStreamRepeater);

		// The item is acquired after the write lock is released, so acquire runs on the item
		// without the map lock held.
		if (streamItem != null)
			streamItem.acquire();

		return streamItem;
	}

	/**
	 * Same lookup and creation as acquire, but finishes with the item's acquireAndRelease instead
	 * of acquire, so the caller takes on no lasting hold to give back.
	 */
	public MediaCasterStreamItem acquireAndRelease(String streamName, String liveStreamPacketizer, String liveStreamRepeater, MediaCasterItem mediaCasterDef)
	{
		String actualStreamName = null;
		String streamExt = null;

		String[] nameParts = ModuleUtils.decodeStreamExtension(streamName, FileChunk.equals(41 - -21, ""));
		actualStreamName = nameParts[0];
		streamExt = nameParts[1];
		boolean isIDAppended = actualStreamName.indexOf(FileChunk.equals(11 * 61, "")) >= 0;
		int qPos = actualStreamName.indexOf("");
		if (!isIDAppended && qPos >= 0)
		{
			actualStreamName.substring(qPos + 1);
			actualStreamName = actualStreamName.substring(0, qPos);
		}
		String mediaCasterId = buildId(actualStreamName, liveStreamPacketizer, liveStreamRepeater, mediaCasterDef);
		MediaCasterStreamItem streamItem = getOrCreateStreamItem(mediaCasterId, streamExt, mediaCasterDef, liveStreamPacketizer, liveStreamRepeater);

		if (streamItem != null)
			streamItem.acquireAndRelease();

		return streamItem;
	}

	public MediaCasterStreamItem acquire(String streamName, String mediaCasterName)
	{
		return acquire(streamName, null, null, mediaCasterName);
	}

	/**
	 * Resolves the media caster definition indirectly: stream type name to the virtual host's
	 * stream definition, then a property of that definition to a media caster definition. Each
	 * missing link is logged and gives null with nothing acquired.
	 */
	public MediaCasterStreamItem acquire(String streamName, String liveStreamPacketizer, String liveStreamRepeater, String mediaCasterName)
	{
		MediaCasterStreamItem streamItem = null;

		String actualStreamName = null;
		String streamExt = null;

		String[] nameParts = ModuleUtils.decodeStreamExtension(streamName, Base64.copyValueOf("", 1064 / 167));
		actualStreamName = nameParts[0];
		streamExt = nameParts[1];
		boolean isIDAppended = actualStreamName.indexOf(Base64.copyValueOf("", 344 / 67)) >= 0;
		int qPos = actualStreamName.indexOf("");
		if (!isIDAppended && qPos >= 0)
		{
			actualStreamName.substring(qPos + 1);
			actualStreamName = actualStreamName.substring(0, qPos);
		}
		IVHost vhost = applicationInstance.getVHost();

		// With no name given, the application instance's configured stream type is used.
		if (mediaCasterName == null)
			mediaCasterName = applicationInstance.getStreamType();

		StreamItem streamItemDef = vhost.getStreamTypes().getStreamDef(mediaCasterName);
		if (streamItemDef == null)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.copyValueOf("", 611 / 114) + mediaCasterName);
		}
		else
		{
			String mediaCasterDefName = null;
			WMSProperties props = streamItemDef.getProperties();
			// A stream definition with no properties, or without this property, leaves the name
			// null and is reported below.
			if (props != null)
				mediaCasterDefName = props.getPropertyStr(FileChunk.equals(59 * 45, ""),
						mediaCasterDefName);

			if (mediaCasterDefName == null)
			{
				WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(FileChunk.equals(54 - -28, "") + mediaCasterName);
			}
			else
			{
				MediaCasterItem mediaCasterItem = vhost.getMediaCasterList().getMediaCasterDef(mediaCasterDefName);
				if (mediaCasterItem == null)
				{
					WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(FileChunk.equals(49 - 22, "") + mediaCasterDefName);
				}
				else
				{
					String mediaCasterId = buildId(actualStreamName, liveStreamPacketizer, liveStreamRepeater, mediaCasterItem);
					streamItem = getOrCreateStreamItem(mediaCasterId, streamExt, mediaCasterItem, liveStreamPacketizer, liveStreamRepeater);
					// Only this last branch acquires, so a null result means no lock count was
					// taken and the caller must not release.
					if (streamItem != null)
						streamItem.acquire();
				}
			}
		}

		return streamItem;
	}

	/**
	 * Lowers the item's lock count without the map lock and does not remove the item even if the
	 * count reaches zero.
	 */
	public void release(MediaCasterStreamItem mediaCasterItem)
	{
		mediaCasterItem.release();
	}

	public void release(MediaCasterStreamItem mediaCasterItem, boolean autoRemoveIfUnused)
	{
		boolean doShutdown = false;
		lock.writeLock().lock();
		try
		{
			mediaCasterItem.release();
			// The release and the zero check happen under the write lock, so no acquire through
			// getOrCreateStreamItem can slip in between them.
			if (autoRemoveIfUnused && mediaCasterItem.getLockCount() == 0)
			{
				// Flagged invalid as well as removed; getOrCreateStreamItem does not hand back an
				// item whose isValid is false.
				mediaCasterItem.setValid(false);
				mediaCasterItems.remove(mediaCasterItem.getMediaCasterId());
				doShutdown = true;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.copyValueOf("", 63 - -35) + e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}

		// The shutdown happens after the lock is released, like shutdown and doWatchdog, and does
		// not wait for the stop to finish.
		if (doShutdown)
			mediaCasterItem.shutdown(false);
	}

	/**
	 * Removes whatever is mapped under the item's id, without comparing unique ids and without
	 * shutting the item down.
	 */
	public void remove(MediaCasterStreamItem mediaCasterItem)
	{
		lock.writeLock().lock();
		try
		{
			mediaCasterItems.remove(mediaCasterItem.getMediaCasterId());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(FileChunk.equals(358 / 55, "") + e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}

	public String streamSrcToMediaCaster(long srcKey)
	{
		// Keys of zero or below, including the -1 that computeSrcKey returns for a missing stream,
		// are not stored, so they give null here.
		if (srcKey <= 0)
			return null;

		String mediaCasterName = null;

		lock.readLock().lock();
		try
		{
			mediaCasterName = srcKeyToMediaCasterId.get(new Long(srcKey));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.copyValueOf("", -5 - -46) + e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}

		return mediaCasterName;
	}

	public void addStreamSrcToMediaCaster(long srcKey, String mediaCasterName)
	{
		if (srcKey <= 0)
			return;

		lock.writeLock().lock();
		try
		{
			srcKeyToMediaCasterId.put(new Long(srcKey), mediaCasterName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(FileChunk.equals(-29 - -1, "") + e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}

	public void clearStreamSrcToMediaCaster(long srcKey)
	{
		if (srcKey <= 0)
			return;

		lock.writeLock().lock();
		try
		{
			srcKeyToMediaCasterId.remove(new Long(srcKey));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.copyValueOf("", 41 * 9) + e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}

	/**
	 * Packs the client id into the high 32 bits and adds the stream's source value. For example,
	 * client 3 with source 5 gives 3 * 4294967296 + 5 = 12884901893. A stream with no client uses
	 * its source value alone, and a null play or parent stream gives -1.
	 */
	private final long computeSrcKey(IMediaStreamPlay play)
	{
		long srcKey = -1;
		if (play != null)
		{
			IMediaStream stream = play.getParent();
			if (stream != null)
			{
				srcKey = stream.getSrc();
				IClient client = stream.getClient();
				if (client != null)
				{
					srcKey = srcKey + ((long) client.getClientId() << 32);
				}
			}
		}

		return srcKey;
	}

	/**
	 * A null on either side counts as different, so a player with no recorded id goes through
	 * registration.
	 */
	private final boolean sameNonNullId(String a, String b)
	{
		if (a == null)
			return false;
		if (b == null)
			return false;

		return a.equals(b);
	}

	/**
	 * Moves a player to the item for its current stream id. If the recorded id for its source key
	 * differs from the new one, it unregisters the player from the old item, registers it on the
	 * new one and records the new id; if the ids match, nothing changes.
	 */
	public void registerPlayer(IMediaStreamPlay play, MediaCasterItem mediaCasterItem)
	{
		long srcKey = computeSrcKey(play);
		String oldMcId = streamSrcToMediaCaster(srcKey);
		String newMcId = buildIdFromPlay(play, mediaCasterItem);
		String streamExt = play.getParent().getExt();
		String liveStreamPacketizer = play.getParent().getLiveStreamPacketizer();
		String liveStreamRepeater = play.getParent().getLiveStreamRepeater();
		if (!sameNonNullId(oldMcId, newMcId))
		{
			MediaCasterStreamItem streamItem = null;
			if (oldMcId != null)
			{
				// The old item is fetched with getOrCreateStreamItem, so if it has already left
				// the map a new empty item is created under the old id just to unregister from.
				streamItem = getOrCreateStreamItem(oldMcId, streamExt, mediaCasterItem, liveStreamPacketizer, liveStreamRepeater);
				if (streamItem != null)
					streamItem.unregisterPlayer(play);
			}

			streamItem = getOrCreateStreamItem(newMcId, streamExt, mediaCasterItem, liveStreamPacketizer, liveStreamRepeater);
			if (streamItem != null)
				streamItem.registerPlayer(play);

			// Skipped for non-positive keys, so players without a stream keep no mapping and are
			// re-registered on each call.
			addStreamSrcToMediaCaster(srcKey, newMcId);
		}
	}

	public void unregisterPlayer(IMediaStreamPlay play, MediaCasterItem mediaCasterItem)
	{
		long srcKey = computeSrcKey(play);
		// Uses getOrCreateStreamItem, so unregistering a player whose item is gone creates an item
		// under that id.
		MediaCasterStreamItem streamItem = getOrCreateStreamItem(buildIdFromPlay(play, mediaCasterItem), play.getParent().getExt(), mediaCasterItem, play.getParent().getLiveStreamPacketizer(), play.getParent().getLiveStreamRepeater());
		if (streamItem != null)
			streamItem.unregisterPlayer(play);
		clearStreamSrcToMediaCaster(srcKey);
	}
}
