/*
 * Describes the manifest of a DVR store: entries for each channel type, a time map, codec and
 * metadata lookups by DVR time, next-index counters, and serialization. Entries are added,
 * imported from another manifest, or purged as range groups.
 */
package com.lanteza.wms.dvr;

import java.util.List;

public interface IDvrManifest
{
	public void initialize();
	public void refreshManifest();
	public void addToManifest(List<DvrManifestEntry> entries);
	public void importManifest(IDvrManifest manifest, boolean clearFirst);
	/**
	 * DvrPurgeControllerBase builds its own range group from the channels instead of calling
	 * getEntriesToPurge, and it purges through the store rather than here.
	 */
	public DvrManifestEntryRangeGroup getEntriesToPurge(long packetTime);
	public List<DvrManifestEntry> purgeEntries(DvrManifestEntryRangeGroup rangeGroup);

	/**
	 * DvrPurgeControllerBase skips a channel type for which this returns null.
	 */
	public DvrChannelManifest getManifestChannel(int type);
	/**
	 * DvrTimeScaleUtils leaves a request unconverted when this returns null.
	 */
	public IDvrTimeMap getTimeMap();
	public boolean hasVideo();
	public boolean hasAudio();
	public boolean hasData();
	public boolean hasOnMetadata();
	public long getDvrTime(int type);

	/**
	 * Next-index counters, one each for chunks, time maps, codecs and metadata.
	 */
	public int getNextChunkIndex();
	public int getNextTimeMapIndex();
	public int getNextCodecIndex();
	public int getNextMetadataIndex();

	public DvrManifestCodecEntry getCodecEntryForTime(long dvrTime);
	public DvrManifestOnMetadataEntry getMetadataEntryForTime(long dvrTime);
	public long getClosestStartTime(int type, long time);
	public long expandStartTime(int type, long startTime);
	public long expandEndTime(int type, long endTime);

	public DvrManifestEntry getFirstEntry(int type);
	public DvrManifestEntry getLastRecordedEntry(int type);
	public DvrManifestEntry getRecordedEntryByIndex(int type, int index);
	public DvrManifestEntry getRecordedEntryByTimeKey(int type, long time);
	public List<DvrManifestEntry> getRecordedEntries(int type);
	public List<DvrManifestEntry> getRecordedEntries(int type, long timeStart);
	public List<DvrManifestEntry> getRecordedEntries(int type, long timeStart, long timeEnd);
	public List<DvrManifestEntry> getRecordedEntriesInRange(DvrManifestEntryRange range);
	public List<DvrManifestEntry> getRecordedEntriesWithLimit(int type, long timeStart, int count);
	public long getRecordedDuration(int type);
	public int getNumberRecordedEntries(int type, long timeStart, long timeEnd);
	public List<DvrManifestEntry> getLiveEntries(int type, long timeStart);
	public List<DvrManifestEntry> getLiveEntriesWithLimit(int type, long timeStart, int count);
	public int getNumberLiveEntries(int type, long tailTime);

	public byte[] serialize(boolean clearEntries);
	public void deserialize(byte[] data);
}
