/*
 * Holds one channel type's entries of a DVR manifest, looked up by index, time key or time, and
 * split into recorded and live views.
 */
package com.lanteza.wms.dvr;

import java.util.List;
import java.util.Map;

public interface IDvrChannelManifest
{
	public long getDvrTime();
	public int getType();
	public Map<Integer, DvrManifestEntry> getIndexMap();
	public List<DvrManifestEntry> getRecordedEntries();
	public List<DvrManifestEntry> getRecordedEntries(long timeStart);
	public List<DvrManifestEntry> getRecordedEntriesInRange(int startIndex, int endIndex);
	public DvrManifestEntry getRecordedEntryByTimeKey(long timeKey);
	public DvrManifestEntry getRecordedEntryByIndex(int index);
	public DvrManifestEntry getRecordedEntryStartingBeforeTime(long time, boolean inclusive);
	public long getClosestStartTime(long time);
	public List<DvrManifestEntry> getLiveEntries();
	public List<DvrManifestEntry> getLiveEntries(long timeStart);
	public List<DvrManifestEntry> getLiveTailEntries(int startIndex);
	public List<DvrManifestEntry> getLiveEntriesWithLimit(long timeStart, int count);
	public DvrManifestEntry getLastLiveEntry();
	public DvrManifestEntry getLastRecordedEntry();
	/**
	 * DvrPurgeControllerBase calls the two-argument form with true and treats a null or empty
	 * range as nothing to purge.
	 */
	public DvrManifestEntryRange getLiveRangeEndingBeforeTime(long endSeek);
	public DvrManifestEntryRange getLiveRangeEndingBeforeTime(long endSeek, boolean retainDeltaEntry);
	public long expandStartTime(long startTime);
	public long expandEndTime(long endTime);
}
