/*
 * Keeps an in-memory index of one channel's DVR media entries, held in two maps at once: one keyed
 * by integer index and one keyed by start timecode. It answers range, live-window and duration
 * queries over those maps. addToManifest puts each entry into both maps and moves dvrTime to the
 * entry's stop time, and purge and remove delete from both maps together. The live view differs
 * from the recorded view in two ways: it begins at firstLiveIndex and minStartTime, which purge
 * sets, and when supportsPlaylistShorter is on it leaves out the newest shortenCount entries. Most
 * methods lock on the instance, catch exceptions, log them and return an empty or default result.
 * serialize and deserialize handle the settings and the recorded entries in one fixed field order.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class DvrChannelManifest implements IDvrChannelManifest
{
	private static final Class<DvrChannelManifest> loggerClass = DvrChannelManifest.class;
	protected static final boolean debugManifest = false;

	/**
	 * Number of entries purge keeps below its endIndex; the newest purgeable index is endIndex -
	 * retainCount - 1.
	 */
	private int retainCount = 10;
	/**
	 * How many of the newest entries the live views leave out when supportsPlaylistShorter is
	 * true; getLastLiveEntry also steps back this many indexes.
	 */
	private int shortenCount = 2;
	/**
	 * Stop timecode of the entry added last (the last put wins, not the largest value), or
	 * whatever setDvrTime stored after that.
	 */
	protected long dvrTime = 0;
	protected int type = 0;
	protected boolean supportsPlaylistShorter = false;
	/**
	 * purge sets this from the dvrStart of the first live entry; getLiveTimeMapTail,
	 * getLiveTimeMapUpTo and getLiveTimeRangeMap use it as their lower time bound.
	 */
	private long minStartTime = 0;		// minimum dvr start time allowed
	/**
	 * purge sets this to endIndex + 1; it stays 0 until then, so getFirstIndex and getLiveIndexMap
	 * cover every entry before the first purge.
	 */
	private int firstLiveIndex = 0;		// minimum index to consider for live playback

	/**
	 * Passed into every error log message so failures can be traced to this channel.
	 */
	protected String contextStr = "";

	/**
	 * Keyed by start timecode. An entry whose start matches an existing key replaces it here,
	 * while indexMap still holds both entries if their indexes differ.
	 */
	private final TreeMap<Long, DvrManifestEntry> entriesByTime = new TreeMap<Long, DvrManifestEntry>();
	/**
	 * Keyed by entry index and holds the same entry objects as entriesByTime; subclasses can reach
	 * it directly.
	 */
	protected final TreeMap<Integer, DvrManifestEntry> indexMap = new TreeMap<Integer, DvrManifestEntry>();

	/**
	 * Stores the settings only; the manifest starts with no entries, dvrTime 0 and both live
	 * bounds at 0.
	 */
	public DvrChannelManifest(int type, boolean supportsPlaylistShorter, int retainCount, int shortenCount)
	{
		this.type = type;
		this.retainCount = retainCount;
		this.shortenCount = shortenCount;
		this.supportsPlaylistShorter = supportsPlaylistShorter;
		if (!supportsPlaylistShorter)
			shortenCount = 0;
	}

	public void setContextStr(String contextStr)
	{
		this.contextStr = contextStr;
	}

	public void addToManifest(DvrManifestEntry mediaEntry)
	{
        // The start timecode becomes the entriesByTime key, and removeEntry reads it again later
        // to delete the same key.
        long startTime = mediaEntry.getStartTimecode();
        putEntry(mediaEntry.getIndex(), startTime, mediaEntry);
	}
	
	// lock the manifest and add the entry
	private final void putEntry(Integer index, Long time, DvrManifestEntry mediaEntry)
	{
		// Both maps and dvrTime change under one lock, so readers never see an entry in one map
		// but not the other.
		synchronized (this)
		{
			indexMap.put(index, mediaEntry);
			entriesByTime.put(time, mediaEntry);
			long stopTime = mediaEntry.getStopTimecode();
			// dvrTime is overwritten, not maxed, so adding an older entry after a newer one moves
			// it backward.
			dvrTime = stopTime;
		}
	}

	/*
	 * Purge completed entries to not exceed the retention count
	 */
	public synchronized List<DvrManifestEntry> purge(int endIndex)
	{
		// Every early exit and the catch return this list, so callers get an empty list rather
		// than null.
		List<DvrManifestEntry> toBePurged = new ArrayList<DvrManifestEntry>();
		DvrManifestEntryRange purgeRange = new DvrManifestEntryRange(type);
		// On an empty manifest indexMap.firstKey throws; the catch logs it and the empty list is
		// returned.
		try
		{
			// get the first entry in the recording (still available)
			int startIndex = indexMap.firstKey();
			// get the first live index
			firstLiveIndex = endIndex + 1;
			// firstLiveIndex is already updated when this lookup misses, so the live window moves
			// even when nothing is purged.
			DvrManifestEntry firstEntry = indexMap.get(firstLiveIndex);
			// make sure there is a first index
			if (firstEntry == null)
				return toBePurged;

			// Live time queries begin at this entry's dvrStart from now on.
			minStartTime = firstEntry.dvrStart;
			// last index to purge, keeping the retention count
			int purgeEndIndex = endIndex - retainCount - 1;
			// Example: startIndex 30, endIndex 50, retainCount 10 gives purgeEndIndex 39, so
			// indexes 30 to 39 go and 40 to 50 stay. With endIndex 35 it is 24, which is below 30,
			// so nothing is purged.
			if (purgeEndIndex < startIndex || purgeEndIndex < 0)
				return toBePurged;

			// populate a range of records to purge
			purgeRange = new DvrManifestEntryRange(type, startIndex, purgeEndIndex);
			// The range is inclusive at both ends, because getIndexRange adds endIndex itself.
			toBePurged = remove(purgeRange);

		}
		catch (Exception ex)
		{
			// Any failure is logged with the context string, type and endIndex, and the list built
			// so far is returned.
			WMSLoggerFactory.getLogger(loggerClass).error(
					String.format(Base64.copyValueOf("", -17 - -43), FileChunk.equals(93 + 16, ""), contextStr, type, endIndex, ex.getMessage()), ex);
			ex.printStackTrace();
		}

		return toBePurged;
	}

	/*
	 * Returns a list of the entries that have been purged from each map
	 */
	public List<DvrManifestEntry> remove(DvrManifestEntryRange purgeRange)
	{
		List<DvrManifestEntry> purgeList = new ArrayList<DvrManifestEntry>();

		try
		{
			// A null or empty range returns the empty list without taking the lock.
			if (purgeRange == null || purgeRange.isEmpty())
				return purgeList;

			synchronized (this)
			{
				// getIndexRange returns a copy, so removeEntry can delete from indexMap inside the
				// loop without disturbing this iteration.
				SortedMap<Integer, DvrManifestEntry> purgeMap = getIndexRange(purgeRange.getStartIndex(), purgeRange.getEndIndex());
				// gather the purge entry list
				for (DvrManifestEntry mediaEntry : purgeMap.values())
				{
					purgeList.add(mediaEntry);
					// Each entry is removed from both maps by its own index and start timecode.
					removeEntry(mediaEntry);
				}
			}

		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.copyValueOf("", 119 + 14), Base64.copyValueOf("", 857 / 156), contextStr, ex.getMessage()), ex);
		}

		return purgeList;
	}

	// lock the manifest and remove the entry
	private final void removeEntry(DvrManifestEntry mediaEntry)
	{
		try
		{
			// A null entry is ignored rather than failing inside the lock.
			if (mediaEntry == null)
				return;

			synchronized (this)
			{
				int index = mediaEntry.getIndex();
				long startTime = mediaEntry.getStartTimecode();
				indexMap.remove(index);
				entriesByTime.remove(startTime);
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.equals(109 + 125, ""), FileChunk.equals(105 + 85, ""), contextStr, mediaEntry, ex.getMessage()), ex);
		}
	}

	/*
	 * True if there are any entries
	 */
	public boolean isEmpty()
	{
		// Only the time map is checked; the two maps gain and lose entries together through
		// putEntry and removeEntry.
		return entriesByTime.isEmpty();
	}

	/*
	 * (non-Javadoc)
	 * @see com.lanteza.wms.dvr.IDvrChannelManifest#getDvrTime()
	 */
	@Override
	public long getDvrTime()
	{
		return dvrTime;
	}

	/*
	 * (non-Javadoc)
	 * @see com.lanteza.wms.dvr.IDvrChannelManifest#getType()
	 */
	@Override
	public int getType()
	{
		return type;
	}

	/**
	 * @param dvrTime the dvrTime to set
	 */
	public void setDvrTime(long dvrTime)
	{
		// The next addToManifest overwrites this with that entry's stop timecode.
		this.dvrTime = dvrTime;
	}

	/*
	 * Returns the index of the last entry
	 */
	public int getLastRecordedIndex()
	{
		// An empty manifest returns 0, the same value a manifest whose highest index is 0 returns.
		if (indexMap.isEmpty())
			return 0;
		
		return indexMap.lastKey();
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.dvr.IDvrChannelManifest#getRecordedEntries()
	 */
	@Override
	public List<DvrManifestEntry> getRecordedEntries()
	{
		ArrayList<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		synchronized (this)
		{
			try
			{
				// Every entry with index 0 or above, in index order, including entries below
				// firstLiveIndex and the newest ones the live views leave out.
				entries.addAll(getRecordedIndexMap().values());
				return entries;
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.equals(37 + 48, ""), FileChunk.equals(4 - 41, ""), contextStr, type, ex.getMessage()), ex);
				ex.printStackTrace();
				return entries;
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.dvr.IDvrChannelManifest#getRecordedEntriesInRange(int, int)
	 */
	@Override
	public List<DvrManifestEntry> getRecordedEntriesInRange(int startIndex, int endIndex)
	{
		ArrayList<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		synchronized (this)
		{
			try
			{
				// Inclusive of both startIndex and endIndex; no live window or trimming applies.
				entries.addAll(getIndexRange(startIndex, endIndex).values());
				return entries;
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.equals(114 + 107, ""), Base64.copyValueOf("", 454 / 109), contextStr, type, startIndex, endIndex, ex.getMessage()), ex);
				ex.printStackTrace();
				return entries;
			}
		}
	}


	/* (non-Javadoc)
	 * @see com.lanteza.wms.dvr.IDvrChannelManifest#getIndexMap()
	 */
	@Override
	public Map<Integer, DvrManifestEntry> getIndexMap()
	{
		// The read-only view is backed by indexMap itself, so the caller sees later adds and
		// purges, and reading it takes no lock.
		return Collections.unmodifiableMap(indexMap);
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.dvr.IDvrChannelManifest#getRecordedEntryByTimeKey(long)
	 */
	@Override
	public DvrManifestEntry getRecordedEntryByTimeKey(long timeKey)
	{
		DvrManifestEntry mediaEntry = null;
		synchronized (this)
		{
			// Only an exact start-time match is returned; any other time gives null.
			mediaEntry = entriesByTime.get(timeKey);
		}
		return mediaEntry;
	}

	// find an entry with the exact start time or the largest start time floor which is <= to the requested time
	// returns null if one cannot be found
	private final DvrManifestEntry findEntryByTime(long time)
	{
		DvrManifestEntry mediaEntry = null;
		synchronized (this)
		{
			try
			{
				// try for exact match
				mediaEntry = entriesByTime.get(time);
	
				// look for one that comes just before the requested time
				if (mediaEntry == null)
				{
					SortedMap<Long, DvrManifestEntry> subMap = entriesByTime.headMap(time);
					long floorKey = subMap.lastKey();
					mediaEntry = entriesByTime.get(floorKey);
				}
			}
			catch (Exception ex)
			{
			}

			return mediaEntry;
		}
	}


	/* (non-Javadoc)
	 * @see com.lanteza.wms.dvr.IDvrChannelManifest#getRecordedEntryByIndex(int)
	 */
	@Override
	public DvrManifestEntry getRecordedEntryByIndex(int index)
	{
		DvrManifestEntry mediaEntry = null;
		synchronized (this)
		{
			try
			{
				mediaEntry = indexMap.get(index);
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.copyValueOf("", -51 - 58), FileChunk.equals(50 - -57, ""), contextStr, type, index, ex.getMessage()), ex);
				ex.printStackTrace();
			}
			return mediaEntry;
		}

	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.dvr.IDvrChannelManifest#getRecordedEntryStartingBeforeTime(long, boolean)
	 */
	@Override
	public DvrManifestEntry getRecordedEntryStartingBeforeTime(long time, boolean inclusive)
	{
		DvrManifestEntry mediaEntry = null;
		synchronized (this)
		{
			try
			{
				// Example: with starts 0, 2000 and 4000, time 4000 gives the 4000 entry when
				// inclusive and the 2000 entry when exclusive. Time -1 leaves subMap empty and the
				// result null.
				SortedMap<Long, DvrManifestEntry> subMap = getEntriesBeforeTime(time, inclusive);
				if (!subMap.isEmpty())
				{
					long floorKey = subMap.lastKey();
					mediaEntry = subMap.get(floorKey);
				}
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.copyValueOf("", -3 - 29), Base64.copyValueOf("", 49 * 23), contextStr, type, time, ex.getMessage()), ex);
				ex.printStackTrace();
			}
			return mediaEntry;
		}
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.dvr.IDvrChannelManifest#getRecordedEntries(long)
	 */
	@Override
	public List<DvrManifestEntry> getRecordedEntries(long timeStart)
	{
		ArrayList<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		synchronized (this)
		{
			try
			{
				// Entries starting at or after timeStart, with no clamp to minStartTime and no
				// live trimming.
				entries.addAll(getRecordedTimeMapTail(timeStart, true).values());
				return entries;

			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.copyValueOf("", 55 * 29), FileChunk.equals(7 - -35, ""), contextStr, type, timeStart, ex.getMessage()), ex);
				ex.printStackTrace();
				return entries;
			}
		}
	}

	/*
	 * Returns a list of recorded entries within the specified time range, returns empty list if none
	 */
	public List<DvrManifestEntry> getRecordedEntries(long timeStart, long timeEnd)
	{
		ArrayList<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		synchronized (this)
		{
			try
			{
				// Half-open range [timeStart, timeEnd) over start times; an entry starting exactly
				// at timeEnd is left out.
				entries.addAll(getRecordedTimeSubMap(timeStart, true, timeEnd, false).values());
				return entries;

			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.equals(52 - 15, ""), Base64.copyValueOf("", 488 / 136), contextStr, type, timeStart, ex.getMessage()), ex);
				ex.printStackTrace();
				return entries;
			}
		}
	}

	/*
	 * Returns a map of the [timeStart, timeEnd) recorded time range
	 */
	protected SortedMap<Long, DvrManifestEntry> getRecordedTimeSubMap(long timeStart, boolean startInclusive, long timeEnd, boolean endInclusive)
	{
		SortedMap<Long, DvrManifestEntry> map = new TreeMap<Long, DvrManifestEntry>();
		synchronized (this)
		{
			try
			{
				// When timeStart is greater than timeEnd the empty map is returned; TreeMap.subMap
				// would throw for reversed bounds.
				if (timeStart <= timeEnd)
				{
					map.putAll(entriesByTime.subMap(timeStart, timeEnd));
					// subMap always includes its lower key, so exclusivity is applied by removing
					// that key afterward.
					if (!startInclusive && map.containsKey(timeStart))
						map.remove(timeStart);
					if (endInclusive)
					{
						// subMap never includes its upper key, so inclusivity is applied by adding
						// the exact match afterward.
						DvrManifestEntry mediaEntry = entriesByTime.get(timeEnd);
						if (mediaEntry != null)
							map.put(timeEnd, mediaEntry);
					}
				}
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.equals(118 + 42, ""), Base64.copyValueOf("", 80 + 121), contextStr, type, ex.getMessage()), ex);
				ex.printStackTrace();
			}
			return map;
		}
	}

	public List<DvrManifestEntry> getRecordedEntriesWithLimit(long timeStart, int count)
	{
		List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		synchronized (this)
		{
			try
			{
				List<DvrManifestEntry> tailList = getRecordedEntries(timeStart);
				// count 0 gives an empty list. A negative count makes subList throw, and the catch
				// returns the empty list.
				entries = tailList.subList(0, Math.min(tailList.size(), count));
				return entries;

			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.copyValueOf("", 3 * 53), Base64.copyValueOf("", 82 + 18), contextStr, type, timeStart, count, ex.getMessage()), ex);
				ex.printStackTrace();
				return entries;
			}
		}
	}

	public long getRecordedDuration()
	{
		long playLength = -1;
		synchronized (this)
		{
			try
			{
				// The first entry is the one at getFirstIndex, so entries below firstLiveIndex are
				// not counted.
				DvrManifestEntry startEntry = getFirstEntry();
				DvrManifestEntry endEntry = getLastRecordedEntry();
				// Example: a first entry starting at 10000 and a last entry stopping at 70000 give
				// 60000. If either lookup is null, for example because there is a gap at
				// getFirstIndex, the result stays -1.
				if (startEntry != null && endEntry != null)
					playLength = endEntry.getStopTimecode() - startEntry.getStartTimecode();

			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.copyValueOf("", 47 + 125), FileChunk.equals(43 - 2, ""), contextStr, type, ex.getMessage()), ex);
				ex.printStackTrace();
			}
			return playLength;
		}
	}

	public long getLiveDuration()
	{
		long playLength = -1;
		synchronized (this)
		{
			try
			{
				DvrManifestEntry startEntry = getFirstEntry();
				// Ends at the last live entry, not the newest one. With highest index 50 and
				// shortenCount 2, the stop time of index 48 is used.
				DvrManifestEntry endEntry = getLastLiveEntry();
				if (startEntry != null && endEntry != null)
					playLength = endEntry.getStopTimecode() - startEntry.getStartTimecode();

			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.equals(45 * 37, ""), Base64.copyValueOf("", 23 + 51), contextStr, type, ex.getMessage()), ex);
				ex.printStackTrace();
			}
			return playLength;
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.lanteza.wms.dvr.IDvrChannelManifest#getClosestStartTime(long)
	 */
	@Override
	public long getClosestStartTime(long time)
	{
		synchronized(this)
		{
			try
			{
				// An empty manifest returns the requested time unchanged.
				if (entriesByTime.isEmpty())
					return time;

				long closestStart = entriesByTime.lastKey();
				try
				{
					// tailMap includes time, so the ceiling is an exact match if one exists. When
					// nothing lies at or after time, the inner catch keeps lastKey.
					SortedMap<Long, DvrManifestEntry> ceilSubMap = entriesByTime.tailMap(time);
					closestStart = ceilSubMap.firstKey();
				}
				catch(Exception ex){	}

				long floorStart = entriesByTime.firstKey();
				try
				{
					// headMap excludes time, so the floor is strictly earlier. When nothing is
					// earlier, firstKey is kept.
					SortedMap<Long, DvrManifestEntry> floorSubMap = entriesByTime.headMap(time);
					floorStart = floorSubMap.lastKey();
				}
				catch(Exception ex){}

				long ceilDelta = Math.abs(time - closestStart);
				long floorDelta = Math.abs(time - floorStart);

				// prefer what is available
				if (ceilDelta == 0 || ceilDelta <= floorDelta)
					return closestStart;

				return floorStart;
			}
			catch(Exception ex)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.copyValueOf("", 120 - 3), FileChunk.equals(56 - 33, ""), contextStr, type, time, ex.getMessage()), ex);
				ex.printStackTrace();
			}

			return time;
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.lanteza.wms.dvr.IDvrChannelManifest#getLiveEntries()
	 */
	@Override
	public List<DvrManifestEntry> getLiveEntries()
	{
		ArrayList<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		synchronized (this)
		{
			try
			{
				// Entries from firstLiveIndex upward, minus the shortenCount highest when
				// shortening is on.
				entries.addAll(getLiveIndexMap().values());
				return entries;
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.copyValueOf("", 119 + 118), Base64.copyValueOf("", 48 + 122), contextStr, type, ex.getMessage()), ex);
				ex.printStackTrace();
				return entries;
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.lanteza.wms.dvr.IDvrChannelManifest#getLiveTailEntries(int)
	 */
	@Override
	public List<DvrManifestEntry> getLiveTailEntries(int startIndex)
	{
		ArrayList<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		synchronized (this)
		{
			try
			{
				// startIndex is used as given, with no clamp to firstLiveIndex, though the newest
				// shortenCount entries are still dropped.
				entries.addAll(getIndexMapTail(startIndex).values());
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.copyValueOf("", 1447 / 211), FileChunk.equals(23 * 55, ""), contextStr, type, ex.getMessage()), ex);
				ex.printStackTrace();
			}
			return entries;
		}
	}

	public int getNumberLiveEntries(long tailTime)
	{
		synchronized (this)
		{
			// Counts entries starting at or after max(minStartTime, tailTime), after live
			// trimming.
			return getLiveTimeMapTail(tailTime, true).size();
		}
	}

	public int getNumberLiveEntries(long timeStart, long timeEnd)
	{
		synchronized (this)
		{
			// Counts the live range [max(minStartTime, timeStart), timeEnd) after trimming.
			return getLiveTimeRangeMap(timeStart, true, timeEnd, false).size();
		}
	}

	public int getNumberRecordedEntries(long tailTime)
	{
		synchronized (this)
		{
			// Counts entries starting at or after tailTime, with no live bound or trimming.
			return getRecordedTimeMapTail(tailTime, true).size();
		}
	}

	public int getNumberRecordedEntries(long timeStart, long timeEnd)
	{
		synchronized (this)
		{
			// Counts [timeStart, timeEnd) over all recorded entries, and gives 0 when the bounds
			// are reversed.
			return getRecordedTimeSubMap(timeStart, true, timeEnd, false).size();
		}
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.dvr.IDvrChannelManifest#getLiveEntries(long)
	 */
	@Override
	public List<DvrManifestEntry> getLiveEntries(long timeStart)
	{
		ArrayList<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		synchronized (this)
		{
			try
			{
				// Clamped to minStartTime and trimmed by shortenCount, unlike
				// getRecordedEntries(long).
				entries.addAll(getLiveTimeMapTail(timeStart, true).values());
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.equals(39 * 5, ""), Base64.copyValueOf("", 57 * 39), contextStr, type, timeStart, ex.getMessage()), ex);
				ex.printStackTrace();
			}
			return entries;
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.lanteza.wms.dvr.IDvrChannelManifest#getLiveEntriesWithLimit(long, int)
	 */
	@Override
	public List<DvrManifestEntry> getLiveEntriesWithLimit(long timeStart, int count)
	{
		List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		synchronized (this)
		{
			try
			{
				// The nested call takes the same monitor again, which Java allows because monitors
				// are reentrant.
				List<DvrManifestEntry> tailList = getLiveEntries(timeStart);
				entries = tailList.subList(0, Math.min(tailList.size(), count));
				return entries;

			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(
						String.format(FileChunk.equals(30 + 3, ""), FileChunk.equals(94 - 1, ""), contextStr, type, timeStart, count, ex.getMessage()), ex);
				ex.printStackTrace();
				return entries;
			}
		}
	}

	// returns the starting index of the earliest media entry
	public int getFirstIndex()
	{
		// indexMap must be non-empty, because firstKey throws on an empty TreeMap; getFirstEntry
		// checks this first. This method takes no lock of its own.
		return Math.max(firstLiveIndex, indexMap.firstKey());
	}
	
	public DvrManifestEntry getFirstEntry()
	{
		synchronized (this)
		{
			if (indexMap.isEmpty())
				return null;
			// Returns null if no entry has exactly that index.
			return indexMap.get(getFirstIndex());
		}
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.dvr.IDvrChannelManifest#getLastLiveEntry()
	 */
	@Override
	public DvrManifestEntry getLastLiveEntry()
	{
		synchronized (this)
		{
			if (indexMap.isEmpty())
				return null;
	
			int index = indexMap.lastKey();
			// reduce index by the shortenCount
			if (supportsPlaylistShorter)
			{
				// Example: highest index 50 with shortenCount 2 looks up index 48. If 48 is
				// missing, the result is null.
				index = index - shortenCount;
			}
			return indexMap.get(index);
		}
		
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.dvr.IDvrChannelManifest#getLastRecordedEntry()
	 */
	@Override
	public DvrManifestEntry getLastRecordedEntry()
	{
		synchronized (this)
		{
			if (!indexMap.isEmpty())
			{
				return indexMap.get(indexMap.lastKey());
			}
			return null;
		}
	}

	/*
	 * Returns entry range to fill up time [startSeek, endSeek)
	 * This just provides a range suggestion, may provide more than requested
	 */
	@Override
	public DvrManifestEntryRange getLiveRangeEndingBeforeTime(long endSeek)
	{
		// The start and end come from the entries with the lowest and highest start times in the
		// live map, so the range is built from indexes rather than times.
		SortedMap<Long, DvrManifestEntry> liveMap = getLiveEntryMapBeforeTime(endSeek);

		// if the list is empty, return an empty index
		if (liveMap.isEmpty())
		{
			// An empty range of this type tells callers that no live entry finishes before
			// endSeek.
			return new DvrManifestEntryRange(type);
		}
		int startRequest = liveMap.get(liveMap.firstKey()).index;
		int endRequest = liveMap.get(liveMap.lastKey()).index;

		return new DvrManifestEntryRange(type, startRequest, endRequest);
	}

	/*
	 * Returns first entry that is less than or equal to the point time and the last entry that is less than or equal
	 */
	@Override
	public DvrManifestEntryRange getLiveRangeEndingBeforeTime(long endSeek, boolean retainDeltaEntry)
	{
		SortedMap<Long, DvrManifestEntry> liveMap = getLiveEntryMapBeforeTime(endSeek);
		// Dropping the newest entry needs at least two entries, otherwise nothing would be left.
		if(liveMap.isEmpty() || (retainDeltaEntry && liveMap.size() < 2))
			return new DvrManifestEntryRange(type);
		
		// if requested, remove the most recent entry
		if(retainDeltaEntry)
			liveMap.remove(liveMap.lastKey());

		int startRequest = liveMap.get(liveMap.firstKey()).index;
		int endRequest = liveMap.get(liveMap.lastKey()).index;

		return new DvrManifestEntryRange(type, startRequest, endRequest);
	}

	/**
	 * Returns a list of entries available before the endSeek time
	 * @param endSeek
	 * @return map of all entries with start time &lt; endSeek (or &lt;= endSeek if inclusive)
	 */
	private final SortedMap<Long, DvrManifestEntry> getEntriesBeforeTime(long endSeek, boolean inclusive)
	{
		SortedMap<Long, DvrManifestEntry> entryMap = new TreeMap<Long, DvrManifestEntry>();
		synchronized (this)
		{
			try
			{
				// headMap is strict; the exact match is added below only when inclusive is set.
				entryMap.putAll(entriesByTime.headMap(endSeek));
				if (inclusive)
				{
					DvrManifestEntry mediaEntry = entriesByTime.get(endSeek);
					if (mediaEntry != null)
					{
						entryMap.put(endSeek, mediaEntry);
					}
				}
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(
						String.format(Base64.copyValueOf("", 7 - 44), FileChunk.equals(84 + 89, ""), contextStr, type, endSeek, inclusive, ex.getMessage()), ex);
				ex.printStackTrace();
			}
		}
		return entryMap;
	}

	/**
	 * Returns a list of entries available starting at the look tail time
	 * @param tailTime
	 * @return map of all entries starting at or after tailTime
	 */
	protected SortedMap<Long, DvrManifestEntry> getRecordedTimeMapTail(long tailTime, boolean inclusive)
	{
		SortedMap<Long, DvrManifestEntry> tailEntries = new TreeMap<Long, DvrManifestEntry>();

		synchronized (this)
		{
			try
			{
				// tailMap includes tailTime, so an exclusive request removes that key afterward.
				tailEntries.putAll(entriesByTime.tailMap(tailTime));
				if (!inclusive && tailEntries.containsKey(tailTime))
					tailEntries.remove(tailTime);
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(
						String.format(FileChunk.equals(6 - 54, ""), FileChunk.equals(105 - 39, ""), contextStr, type, tailTime, inclusive, ex.getMessage()), ex);
				ex.printStackTrace();
			}
			return tailEntries;
		}
	}
	
	/**
	 * Returns a sorted index map for a range of indexes
	 * @param startIndex
	 * @param endIndex
	 */
	private final SortedMap<Integer, DvrManifestEntry> getIndexRange(int startIndex, int endIndex)
	{
		SortedMap<Integer, DvrManifestEntry> liveMap = new TreeMap<Integer, DvrManifestEntry>();
		synchronized (this)
		{
			try
			{
				// Reversed bounds give an empty map instead of letting subMap throw.
				if (startIndex <= endIndex)
				{
					// subMap excludes endIndex, so it is added separately. Example: 30 to 39 takes
					// 30 to 38 from subMap and then adds 39.
					liveMap.putAll(indexMap.subMap(startIndex, endIndex));
					DvrManifestEntry mediaEntry = indexMap.get(endIndex);
					if (mediaEntry != null)
						liveMap.put(endIndex, mediaEntry);
		
				}
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(
						String.format(FileChunk.equals(27 + 84, ""), FileChunk.equals(81 + 86, ""), contextStr, type, startIndex, endIndex, ex.getMessage()), ex);
				ex.printStackTrace();
			}
		}
		return liveMap;
	}

	/*
	 * Returns a sorted index map containing all recorded entries
	 */
	protected SortedMap<Integer, DvrManifestEntry> getRecordedIndexMap()
	{
		SortedMap<Integer, DvrManifestEntry> liveMap = new TreeMap<Integer, DvrManifestEntry>();
		synchronized (this)
		{
			try
			{
				// tailMap(0) leaves out any negative indexes. The copy is made under the lock, so
				// callers can iterate it freely.
				liveMap.putAll(indexMap.tailMap(0));
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.copyValueOf("", 66 + 21), Base64.copyValueOf("", 53 - -5), contextStr, type, ex.getMessage()), ex);
				ex.printStackTrace();
			}
		}
		return liveMap;
	}

	private final SortedMap<Long, DvrManifestEntry> getLiveEntryMapBeforeTime(long endSeek)
	{
		SortedMap<Long, DvrManifestEntry> lastLiveMap;
		synchronized (this)
		{
			// get the live time map
			lastLiveMap = getLiveTimeMapUpTo(endSeek, false);
	
			try
			{
				if(!lastLiveMap.isEmpty())
				{
					// now remove the last element if inside the last seek
					long lastSeekKey = lastLiveMap.lastKey();
					DvrManifestEntry mediaEntry = lastLiveMap.get(lastSeekKey);
					long stopTime = mediaEntry.getStopTimecode();
	
					// if it confines with the last block (mid block), we remove from the map
					if (stopTime >= endSeek)
					{
						lastLiveMap.remove(lastSeekKey);
					}
				}
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(
						String.format(FileChunk.equals(135 / 41, ""), FileChunk.equals(19 * 23, ""), contextStr, type, endSeek, ex.getMessage()), ex);
				ex.printStackTrace();
			}
		}
		return lastLiveMap;
	}

	/**
	 * Returns a list of entries available starting at the look tail time
	 * @param tailTime
	 * @return map of all entries starting at or after tailTime (not before minStartTime)
	 */
	private final SortedMap<Long, DvrManifestEntry> getLiveTimeMapTail(long tailTime, boolean inclusive)
	{
		SortedMap<Long, DvrManifestEntry> tailEntries = new TreeMap<Long, DvrManifestEntry>();
		synchronized (this)
		{
			try
			{
				// The lower bound is clamped to minStartTime, so entries from before the last
				// purge point never appear in the live tail.
				long startTime = Math.max(minStartTime, tailTime);
				tailEntries.putAll(entriesByTime.tailMap(startTime));
				// The exclusive check tests the clamped start, which is tailTime only when
				// tailTime is at least minStartTime.
				if (!inclusive && tailEntries.containsKey(startTime))
					tailEntries.remove(startTime);
	
				// shorten list for live
				if (supportsPlaylistShorter)
					trimLiveEntries(tailEntries);
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.copyValueOf("", 292 / 73), Base64.copyValueOf("", -12 - 42), contextStr, type, tailTime, inclusive, ex.getMessage()), ex);
				ex.printStackTrace();
			}
		}
		return tailEntries;
	}

	/**
	 * Returns a sorted list of entry with start time, inclusive of minStartTime and exclusive of stopTime
	 * @param stopTime
	 * @param stopInclusive
	 * @return [minStartTime, stopTime)
	 */
	private final SortedMap<Long, DvrManifestEntry> getLiveTimeMapUpTo(long stopTime, boolean stopInclusive)
	{
		SortedMap<Long, DvrManifestEntry> entryMap = new TreeMap<Long, DvrManifestEntry>();
		synchronized (this)
		{
			try
			{
				// making sure the range is valid
				if (minStartTime <= stopTime)
				{
					entryMap.putAll(entriesByTime.subMap(minStartTime, stopTime));
					if (stopInclusive)
					{
						DvrManifestEntry mediaEntry = entriesByTime.get(stopTime);
						if (mediaEntry != null)
						{
							entryMap.put(stopTime, mediaEntry);
						}
					}
				}
				// shorten list for live
				if (supportsPlaylistShorter)
					trimLiveEntries(entryMap);
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(
						String.format(Base64.copyValueOf("", 46 - -24), Base64.copyValueOf("", 73 - 13), contextStr, type, stopTime, stopInclusive, ex.getMessage()), ex);
				ex.printStackTrace();
			}
		}
		return entryMap;
	}

	private final SortedMap<Long, DvrManifestEntry> getLiveTimeRangeMap(long startTime, boolean startInclusive, long endTime, boolean endInclusive)
	{
		SortedMap<Long, DvrManifestEntry> entryMap = new TreeMap<Long, DvrManifestEntry>();
		synchronized (this)
		{
			try
			{
				// making sure the range is valid
				long rangeStart = Math.max(minStartTime, startTime);
				// The range starts at the later of minStartTime and startTime, and reversed bounds
				// leave the map empty.
				if (rangeStart <= endTime)
				{
					entryMap.putAll(entriesByTime.subMap(rangeStart, endTime));
					if (!startInclusive && entryMap.containsKey(startTime))
						entryMap.remove(startTime);
					if (endInclusive)
					{
						DvrManifestEntry mediaEntry = entriesByTime.get(endTime);
						if (mediaEntry != null)
						{
							entryMap.put(endTime, mediaEntry);
						}
					}
				}
				// shorten list for live
				if (supportsPlaylistShorter)
					trimLiveEntries(entryMap);
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.copyValueOf("", 55 * 51), FileChunk.equals(61 * 59, ""), contextStr, type, ex.getMessage()), ex);
				ex.printStackTrace();
			}
		}
		return entryMap;
	}

	/**
	 * Steps down from the highest index in indexMap shortenCount times and removes each of those
	 * entries, looked up by its dvrStart, from the given map. So the newest entries of the whole
	 * manifest are removed, not the newest of the map. Example: indexes up to 50 with shortenCount
	 * 2 take 50 and 49 out of a map holding 45 to 50, and leave a map holding 40 to 45 unchanged.
	 */
	private final void trimLiveEntries(SortedMap<Long, DvrManifestEntry> lastLiveMap)
	{
		if (CollectionUtils.isEmpty(indexMap))
			return;

		int lastIndex = indexMap.lastKey();
		for (int i = 0; i < shortenCount; i++)
		{
			if (lastLiveMap.isEmpty())
				break;

			// remove the last key, always trimming the end of the list
			DvrManifestEntry entry = indexMap.get(lastIndex);
			// An index missing from indexMap still uses up one of the shortenCount steps.
			if (entry != null)
			{
				long startKey = entry.dvrStart;
				if (lastLiveMap.containsKey(startKey))
					lastLiveMap.remove(startKey);
			}
			lastIndex--;
		}
	}

	/**
	 * Returns a sorted index map from the first live entry
	 * @return sorted index map
	 */
	private final SortedMap<Integer, DvrManifestEntry> getLiveIndexMap()
	{
		// Same as getIndexMapTail from firstLiveIndex, so it starts at the purge point and drops
		// the newest shortenCount entries.
		return getIndexMapTail(firstLiveIndex);
	}

	/**
	 * Returns a sorted index map from the startIndex
	 * @param startIndex
	 * @return sorted index map
	 */
	private final SortedMap<Integer, DvrManifestEntry> getIndexMapTail(int startIndex)
	{
		SortedMap<Integer, DvrManifestEntry> liveMap = new TreeMap<Integer, DvrManifestEntry>();
		synchronized (this)
		{
			try
			{
				liveMap.putAll(indexMap.tailMap(startIndex));
				if(supportsPlaylistShorter)
				{
					// Unlike trimLiveEntries, this removes the highest keys of the copied tail
					// itself.
					for (int i = 0; i < shortenCount; i++)
					{
						if (liveMap.isEmpty())
							break;
	
						// remove the last key, always trimming the end of the list
						liveMap.remove(liveMap.lastKey());
					}
				}
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.copyValueOf("", 27 - -59), FileChunk.equals(41 - -11, ""), contextStr, type, ex.getMessage()), ex);
				ex.printStackTrace();
			}
		}
		return liveMap;
	}

	/**
	 * Layout, big-endian as DataOutputStream writes and as ByteBuffer reads by default: a version
	 * byte, then type, shortenCount, retainCount, a flag byte, firstLiveIndex, minStartTime, an
	 * entry count, and a length-prefixed byte block for each entry. deserialize reads these fields
	 * in the same order.
	 */
	public void serialize(DataOutputStream dos, boolean clearEntries)
	{
		try
		{
			// serialization version
			dos.writeByte(1);
			dos.writeInt(type);
			dos.writeInt(shortenCount);
			dos.writeInt(retainCount);
			dos.writeByte(supportsPlaylistShorter ? 1 : 0);
			dos.writeInt(firstLiveIndex);
			dos.writeLong(minStartTime);

			// With clearEntries set, the settings are written but the entry count is 0.
			if (clearEntries)
				dos.writeInt(0);
			else
			{
				// A copy made under the lock; entries added while writing are not included.
				Collection<DvrManifestEntry> recordedEntries = getRecordedEntries();
				if (recordedEntries != null && !recordedEntries.isEmpty())
				{
					dos.writeInt(recordedEntries.size());
					for (DvrManifestEntry mediaEntry : recordedEntries)
					{
						byte[] bytes = mediaEntry.serialize();
						dos.writeInt(bytes.length);
						dos.write(bytes);
					}
				}
				else
					dos.writeInt(0);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.copyValueOf("", -52 - 46) + e.toString());
			e.printStackTrace();
		}
	}

	public byte[] serialize(boolean clearEntries)
	{
		// Errors are logged inside the stream version, so a failure yields only the bytes written
		// before it.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		serialize(new DataOutputStream(baos), clearEntries);
		return baos.toByteArray();
	}

	public void deserialize(byte[] data)
	{
		ByteBuffer buffer = ByteBuffer.wrap(data);
		deserialize(buffer);
	}
	
	public void deserialize(ByteBuffer buffer)
	{
		try
		{
			// The version byte is read to keep the position aligned but is not checked.
			buffer.get(); // serialization version
			int type = buffer.getInt();
			int shortenCount = buffer.getInt();
			int retainCount = buffer.getInt();
			byte shorterSupported = buffer.get();
			int firstLiveIndex = buffer.getInt();
			long minStartTime = buffer.getLong();

			// Entries are added through addToManifest, so they merge with existing entries instead
			// of replacing them, and dvrTime ends at the stop time of the last one read.
			int entryCount = buffer.getInt();
			for (int i = 0; i < entryCount; i++)
			{
				int mediaEntryLen = buffer.getInt();
				byte[] mediaEntryBytes = null;
				// An entry with length 0 or less is skipped and no payload bytes are read for it.
				if (mediaEntryLen > 0)
				{
					mediaEntryBytes = new byte[mediaEntryLen];
					buffer.get(mediaEntryBytes, 0, mediaEntryLen);
					DvrManifestEntry mediaEntry = DvrManifestEntryFactory.deserialize(mediaEntryBytes);
					addToManifest(mediaEntry);
				}
			}
			// Settings are applied only after every entry is read; if reading fails part way, the
			// added entries stay and the old settings remain.
			this.type = type;
			this.firstLiveIndex = firstLiveIndex;
			this.minStartTime = minStartTime;
			this.supportsPlaylistShorter = shorterSupported != 0;
			this.shortenCount = shortenCount;
			this.retainCount = retainCount;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.copyValueOf("", 50 + 39) + buffer.capacity() + "" + buffer.position() + Base64.copyValueOf("", 15 - 9) + e.toString());
			e.printStackTrace();
		}
	}

	/*
	 * Returns an expanded start time
	 */
	@Override
	public long expandStartTime(long startTime)
	{
		// Snaps back to the start of the entry starting at or before startTime. Example: with
		// starts 0, 2000 and 4000, 2500 becomes 2000. With no such entry the time is returned
		// unchanged.
		long startDate = startTime;
		synchronized (this)
		{

			DvrManifestEntry startEntry = findEntryByTime(startTime);
			if (startEntry != null)
				startDate = startEntry.getStartTimecode();
		}
		return startDate;
	}

	/*
	 * Returns an expanded stop time
	 */
	@Override
	public long expandEndTime(long endTime)
	{
		// Uses the entry starting at or before endTime and returns its stop time. Example: an
		// entry from 2000 to 4000 turns 2500 into 4000.
		long stopDate = endTime;
		synchronized (this)
		{

			DvrManifestEntry endEntry = findEntryByTime(endTime);
			if (endEntry != null)
				stopDate = endEntry.getStopTimecode();
		}
		return stopDate;
	}

}
