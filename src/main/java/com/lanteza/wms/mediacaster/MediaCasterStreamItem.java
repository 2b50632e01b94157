/*
 * Tracks one media-caster stream whose caster is created lazily on the first acquire or player
 * registration, with players and lock holders counted under one shared lock. The watchdog shuts
 * the caster down once it has sat with no players or locks longer than the item's keep-alive time.
 * Registration, unregistration, creation and destruction are each reported to the application
 * instance. After shutdown the item is invalid and its player list is empty, but the caster
 * reference is kept.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.stream.IMediaStreamPlay;

import java.util.ArrayList;
import java.util.List;

public class MediaCasterStreamItem
{
	private String mediaCasterId = "";
	private String streamExt = Base64.copyValueOf("", 9- -26);
	private String liveStreamPacketizer = null;
	private String liveStreamRepeater = null;
	private MediaCasterItem mediaCasterItem = null;
	private MediaCasterStreamMap mediaCasterStreamMap = null;
	private IMediaCaster mediaCaster = null;
	private boolean shutdownOnRelease = false;
	private boolean valid = true;
	private List<IMediaStreamPlay> players = new ArrayList<IMediaStreamPlay>();
	/**
	 * Outstanding acquire calls not yet matched by release; any nonzero value blocks idle
	 * shutdown.
	 */
	private int lockCount = 0;
	/**
	 * Millisecond time the item last went idle. Zero means it has never been released or left by a
	 * player, so the watchdog never idles it out.
	 */
	private long idleSince = 0L;
	private Object lock = new Object();
	private long uniqueId = -1;

	public MediaCasterStreamItem(long uniqueId)
	{
		this.uniqueId = uniqueId;
	}

	public Object getLock()
	{
		return lock;
	}

	public long getUniqueId()
	{
		return uniqueId;
	}

	public boolean isValid()
	{
		synchronized (lock)
		{
			return valid;
		}
	}

	public void setValid(boolean valid)
	{
		synchronized (lock)
		{
			this.valid = valid;
		}
	}

	public void init(String streamName, String streamExt, MediaCasterItem mediaCasterItem, MediaCasterStreamMap mediaCasterStreamMap,
			String liveStreamPacketizer, String liveStreamRepeater)
	{
		this.mediaCasterId = streamName;
		this.streamExt = streamExt;
		this.mediaCasterItem = mediaCasterItem;
		this.mediaCasterStreamMap = mediaCasterStreamMap;
		this.liveStreamPacketizer = liveStreamPacketizer;
		this.liveStreamRepeater = liveStreamRepeater;
	}

	public String getMediaCasterId()
	{
		return mediaCasterId;
	}

	public IMediaCaster getMediaCaster()
	{
		synchronized (lock)
		{
			return mediaCaster;
		}
	}

	private final IMediaCaster getOrCreateMediaCaster(boolean create)
	{
		synchronized (lock)
		{
			// Creation and its notification happen inside the lock, so two concurrent callers
			// cannot build two casters for the same item.
			if (mediaCaster == null && create)
			{
				mediaCaster = MediaCasterFactory.createMediaCaster(this, mediaCasterItem, mediaCasterStreamMap.getApplicationInstance(), mediaCasterId, streamExt);
				((ApplicationInstance) mediaCasterStreamMap.getApplicationInstance()).notifyMediaCasterCreate(mediaCaster);
			}
			return mediaCaster;
		}
	}

	public void registerPlayer(IMediaStreamPlay player)
	{
		IMediaCaster mediaCaster = getOrCreateMediaCaster(true);
		if (mediaCaster == null)
			return;

		synchronized (lock)
		{
			if (!players.contains(player))
				players.add(player);
		}

		mediaCaster.registerPlayer(player);

		((ApplicationInstance) mediaCasterStreamMap.getApplicationInstance()).notifyMediaCasterRegisterPlayer(mediaCaster, player);

	}

	public void unregisterPlayer(IMediaStreamPlay player)
	{
		// Passing false means unregistering never creates a caster just to remove a player.
		IMediaCaster mediaCaster = getOrCreateMediaCaster(false);
		if (mediaCaster == null)
			return;

		synchronized (lock)
		{
			if (players.contains(player))
				players.remove(player);
			// The idle clock restarts on every unregister, even when the player was not in the
			// list.
			idleSince = System.currentTimeMillis();
		}

		mediaCaster.unregisterPlayer(player);

		((ApplicationInstance) mediaCasterStreamMap.getApplicationInstance()).notifyMediaCasterUnRegisterPlayer(mediaCaster, player);

	}

	public boolean doWatchdog()
	{
		IMediaCaster mediaCaster = getOrCreateMediaCaster(false);
		if (mediaCaster == null)
			return false;
		boolean shutdown = false;
		long now = System.currentTimeMillis();
		int keepAliveTime = mediaCasterItem.getKeepAliveTime();
		synchronized (lock)
		{
			// Example: with keepAliveTime 5000 and idleSince 10000, a run at 16000 sees 6000 >
			// 5000 and shuts down, while a run at 14000 falls through to the caster's own
			// watchdog. A keep-alive of zero or less disables idle shutdown.
			if (lockCount == 0 && players.size() == 0 && keepAliveTime > 0)
			{
				if (idleSince > 0 && now - idleSince > keepAliveTime)
				{
					shutdown = true;
					valid = false;
				}
			}
		}

		if (shutdown)
		{
			// Runs after the lock is released, so the caster and application callbacks are not
			// invoked while holding it.
			shutdown(false);
		}
		else
		{
			shutdown = mediaCaster.doWatchdog();
		}

		return shutdown;
	}

	public void reset()
	{
		IMediaCaster mediaCaster = getOrCreateMediaCaster(false);
		if (mediaCaster == null)
			return;
		mediaCaster.forceReset();
	}

	public void shutdown(boolean goIdle)
	{
		IMediaCaster mediaCaster = getOrCreateMediaCaster(false);
		if (mediaCaster == null)
			return;
		synchronized (lock)
		{
			valid = false;
			players.clear();
		}

		// Each step swallows its own exception, so the destroy notification still goes out when
		// the caster's shutdown throws.
		try
		{
			mediaCaster.shutdown(goIdle);
		}
		catch (Exception e)
		{
		}

		try
		{
			((ApplicationInstance) mediaCasterStreamMap.getApplicationInstance()).notifyMediaCasterDestroy(mediaCaster);
		}
		catch (Exception e)
		{
		}

	}

	public int getPlayerCount()
	{
		synchronized (lock)
		{
			return players.size();
		}
	}

	public int getLockCount()
	{
		synchronized (lock)
		{
			return lockCount;
		}
	}

	public void acquireAndRelease()
	{
		synchronized (lock)
		{
			// Starts the idle clock without taking a lock count, so the caster created below can
			// be idled out after the keep-alive time.
			idleSince = System.currentTimeMillis();
		}
		getOrCreateMediaCaster(true);
	}

	public void acquire()
	{
		synchronized (lock)
		{
			lockCount++;
		}
		getOrCreateMediaCaster(true);
	}

	public void release()
	{
		synchronized (lock)
		{
			lockCount--;
			idleSince = System.currentTimeMillis();
		}
	}

	public String getStreamExt()
	{
		return streamExt;
	}

	public void setStreamExt(String useStreamExt)
	{
		this.streamExt = useStreamExt;
	}

	public boolean isShutdownOnRelease()
	{
		return shutdownOnRelease;
	}

	public void setShutdownOnRelease(boolean shutdownOnRelease)
	{
		this.shutdownOnRelease = shutdownOnRelease;
	}

	public String getLiveStreamPacketizer()
	{
		return liveStreamPacketizer;
	}

	public void setLiveStreamPacketizer(String liveStreamPacketizer)
	{
		this.liveStreamPacketizer = liveStreamPacketizer;
	}

	public String getLiveStreamRepeater()
	{
		return liveStreamRepeater;
	}

	public void setLiveStreamRepeater(String liveStreamRepeater)
	{
		this.liveStreamRepeater = liveStreamRepeater;
	}

}
