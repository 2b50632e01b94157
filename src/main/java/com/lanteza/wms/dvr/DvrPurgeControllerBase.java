/*
 * init reads the window and picks how often to purge. Each setCurrentDvrTime then records the DVR
 * time and, once that time reaches the next scheduled check, asks purgeBefore to drop entries
 * older than the window. purgeBefore gathers, for each channel type, the live range ending before
 * the cut-off, and hands them all to the store in one group.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.dvr.io.manifest.DvrInternalManifest;
import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * Keeps a DVR store within its window: as the store's DVR time moves on, the chunks that end
 * before (current DVR time - window) are purged from the store. A window of 0 keeps everything.
 */
public class DvrPurgeControllerBase implements IDvrPurgeController
{
	private static final Class<DvrPurgeControllerBase> logClass = DvrPurgeControllerBase.class;

	public static final long DEFAULT_PURGE_INTERVAL = 10000;

	protected IDvrStreamStore streamStore;
	protected long dvrWindowSize = 0;
	protected long currentDvrTime = 0;
	protected long lastDvrTimePurgeOccurred = 0;
	protected long lastPurgeTime = 0;
	protected long nextPurgeTime = 0;
	protected long purgeInterval = DEFAULT_PURGE_INTERVAL;

	public void init(IDvrStreamStore streamStore)
	{
		this.streamStore = streamStore;
		// A DvrStreamStoreBase gives its own window; otherwise the store's DVR manager gives it.
		// With neither, the window stays 0 and nothing is ever purged.
		int windowSeconds = 0;
		if (streamStore instanceof DvrStreamStoreBase)
			windowSeconds = ((DvrStreamStoreBase)streamStore).getDvrStorageWindowSeconds();
		else if (streamStore.getDvrManager() != null)
			windowSeconds = streamStore.getDvrManager().getDvrStorageWindowSeconds();
		// The long literal keeps seconds times 1000 from overflowing int.
		this.dvrWindowSize = windowSeconds * 1000L;
		if (dvrWindowSize > 0)
			purgeInterval = Math.min(DEFAULT_PURGE_INTERVAL, Math.max(1, dvrWindowSize / 10));
	}

	public long getCurrentTime()
	{
		return currentDvrTime;
	}

	public long getLastPurgeTime()
	{
		return lastPurgeTime;
	}

	public void setCurrentDvrTime(long dvrTime)
	{
		this.currentDvrTime = dvrTime;
		if (dvrWindowSize <= 0 || streamStore == null)
			return;
		// nextPurgeTime starts at 0, so the first call checks right away. With a 60 s window and
		// time 30000 the cut-off is -30000 and nothing happens, and the next check waits until
		// 36000.
		if (dvrTime >= nextPurgeTime)
		{
			purgeBefore(dvrTime - dvrWindowSize);
			nextPurgeTime = dvrTime + purgeInterval;
		}
	}

	/**
	 * Purges from the store every entry that ends before the given DVR time; the last entry of each kind
	 * before that time stays, so that the remaining chunks keep their codec and time mapping.
	 */
	protected void purgeBefore(long purgeDvrTime)
	{
		// A cut-off that is not past the last one is skipped, including the negative ones right
		// after start.
		if (purgeDvrTime <= lastDvrTimePurgeOccurred)
			return;
		IDvrManifest manifest = streamStore.getManifest();
		if (manifest == null)
			return;

		DvrManifestEntryRangeGroup group = new DvrManifestEntryRangeGroup();
		for (int type : DvrInternalManifest.CHANNEL_TYPES)
		{
			DvrChannelManifest channel = manifest.getManifestChannel(type);
			if (channel == null)
				continue;
			DvrManifestEntryRange range = channel.getLiveRangeEndingBeforeTime(purgeDvrTime, true);
			if (range != null && !range.isEmpty())
				group.addRange(range);
		}

		// Recorded even when nothing is found, so the same span is not scanned again.
		lastDvrTimePurgeOccurred = purgeDvrTime;
		if (group.isEmpty())
			return;

		lastPurgeTime = System.currentTimeMillis();
		WMSLoggerFactory.getLogger(logClass).debug("DvrPurgeControllerBase.purgeBefore[" + streamStore.getContextStr() + "]: " + purgeDvrTime + " " + group);
		streamStore.purgeEntries(group);
	}
}
