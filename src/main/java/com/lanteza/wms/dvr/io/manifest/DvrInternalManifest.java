/*
 * Keeps a store's manifest in memory as one channel per entry type; all channels are created
 * together, and initialize replaces all of them. Entries are routed to channels by type when they
 * are added or imported. A purge takes two steps: getEntriesToPurge plans a group of per-channel
 * ranges, and purgeEntries removes them. Chunk indexes are shared across audio, video and data.
 * The whole manifest travels as one length-prefixed byte form, which deserialize reads back into
 * the existing channels. Most queries pass straight to the channel of the given type and throw
 * NullPointerException for an unknown type, while a few return -1, null or an empty list instead.
 */
package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.wms.dvr.DvrChannelManifest;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestEntryRange;
import com.lanteza.wms.dvr.DvrManifestEntryRangeGroup;
import com.lanteza.wms.dvr.DvrManifestOnMetadataEntry;
import com.lanteza.wms.dvr.DvrTimeMap;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrTimeMap;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The manifest of a DVR store held in memory: one channel manifest for each kind of entry
 * (0 onMetadata, 8 audio, 9 video, 18 data, 998 time map, 999 codec).
 */
public class DvrInternalManifest implements IDvrManifest
{
	private static final Class<DvrInternalManifest> logClass = DvrInternalManifest.class;

	/**
	 * Every channel the manifest creates; this order fixes the order of serialize, importManifest,
	 * purge planning and toString.
	 */
	public static final int[] CHANNEL_TYPES = {0, 8, 9, 18, 998, 999};
	/**
	 * The media types whose channels share one chunk index in getNextChunkIndex.
	 */
	protected static final int[] CHUNK_TYPES = {8, 9, 18};

	/**
	 * Lookups and rebuilding both lock on this map, so a lookup never sees it half-filled during
	 * createChannels.
	 */
	protected final Map<Integer, DvrChannelManifest> channels = new TreeMap<Integer, DvrChannelManifest>();
	/**
	 * A high-water mark that never falls below the next index of any chunk channel, and rises by
	 * one on each getNextChunkIndex call.
	 */
	private int nextChunkIndex = 0;

	public DvrInternalManifest()
	{
		createChannels();
	}

	private final void createChannels()
	{
		synchronized (channels)
		{
			channels.clear();
			for (int type : CHANNEL_TYPES)
			{
				// The time map channel is a DvrTimeMap so that getTimeMap and getEntriesToPurge
				// can cast it; every other type gets a plain channel built with the same
				// arguments.
				if (type == 998)
					channels.put(type, new DvrTimeMap());
				else
					channels.put(type, new DvrChannelManifest(type, false, 10, 0));
			}
			// Reset together with the channels, so chunk indexes start again from 0 after
			// initialize.
			nextChunkIndex = 0;
		}
	}

	@Override
	public void initialize()
	{
		// Discards all entries by replacing every channel object; channel references taken earlier
		// still hold their old contents.
		createChannels();
	}

	/**
	 * Does nothing in memory; DvrPersistedManifest overrides it to write the main manifest.
	 */
	@Override
	public void refreshManifest()
	{
	}

	@Override
	public void addToManifest(List<DvrManifestEntry> entries)
	{
		addEntries(entries);
	}

	protected final void addEntries(List<DvrManifestEntry> entries)
	{
		// A null list is ignored.
		if (entries == null)
			return;
		for (DvrManifestEntry entry : entries)
		{
			DvrChannelManifest channel = getManifestChannel(entry.getType());
			// An entry whose type has no channel is logged and skipped, so the rest of the list is
			// still added.
			if (channel == null)
			{
				WMSLoggerFactory.getLogger(logClass).warn("DvrInternalManifest.addToManifest: no channel for entry type " + entry.getType());
				continue;
			}
			channel.addToManifest(entry);
		}
	}

	@Override
	public void importManifest(IDvrManifest manifest, boolean clearFirst)
	{
		// Clearing happens before the null check, so importing null with clearFirst still empties
		// this manifest.
		if (clearFirst)
			initialize();
		if (manifest == null)
			return;
		// Copies entries type by type in CHANNEL_TYPES order; any other types in the source are
		// not read.
		for (int type : CHANNEL_TYPES)
			addEntries(manifest.getRecordedEntries(type));
	}

	/**
	 * The entries that end before the given packet time, converted to DVR time through the time map.
	 * The last entry before that time is kept in each channel, so that what remains still has its codec and time mapping.
	 */
	@Override
	public DvrManifestEntryRangeGroup getEntriesToPurge(long packetTime)
	{
		// If the time map cannot map the packet time and returns a negative value, the packet time
		// itself is used as the DVR time; for example, -1 for 5000 leaves dvrTime at 5000.
		long dvrTime = packetTime;
		DvrTimeMap timeMap = (DvrTimeMap)getTimeMap();
		long mapped = timeMap.ptToDvr(packetTime);
		if (mapped >= 0)
			dvrTime = mapped;
		return getEntriesEndingBeforeDvrTime(dvrTime);
	}

	private final DvrManifestEntryRangeGroup getEntriesEndingBeforeDvrTime(long dvrTime)
	{
		DvrManifestEntryRangeGroup group = new DvrManifestEntryRangeGroup();
		for (int type : CHANNEL_TYPES)
		{
			DvrManifestEntryRange range = getManifestChannel(type).getLiveRangeEndingBeforeTime(dvrTime, true);
			// Channels with nothing to purge add no range, so the group may be empty but is never
			// null.
			if (range != null && !range.isEmpty())
				group.addRange(range);
		}
		return group;
	}

	@Override
	public List<DvrManifestEntry> purgeEntries(DvrManifestEntryRangeGroup rangeGroup)
	{
		List<DvrManifestEntry> purged = new ArrayList<DvrManifestEntry>();
		// A null group purges nothing and gives an empty list, not null.
		if (rangeGroup == null)
			return purged;
		for (DvrManifestEntryRange range : rangeGroup.ranges)
		{
			DvrChannelManifest channel = getManifestChannel(range.getType());
			// Ranges of unknown types are skipped; the result joins what each channel's remove
			// returns, in the group's range order.
			if (channel != null)
				purged.addAll(channel.remove(range));
		}
		return purged;
	}

	@Override
	public DvrChannelManifest getManifestChannel(int type)
	{
		synchronized (channels)
		{
			return channels.get(type);
		}
	}

	@Override
	public IDvrTimeMap getTimeMap()
	{
		// Channel 998 is created as a DvrTimeMap, the type this cast and getEntriesToPurge rely
		// on.
		return (IDvrTimeMap)getManifestChannel(998);
	}

	private final boolean hasEntries(int type)
	{
		// Only types in CHANNEL_TYPES have a channel; any other type throws NullPointerException
		// here.
		return !getManifestChannel(type).isEmpty();
	}

	@Override
	public boolean hasVideo()
	{
		return hasEntries(9);
	}

	@Override
	public boolean hasAudio()
	{
		return hasEntries(8);
	}

	@Override
	public boolean hasData()
	{
		return hasEntries(18);
	}

	@Override
	public boolean hasOnMetadata()
	{
		return hasEntries(0);
	}

	@Override
	public long getDvrTime(int type)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		// An unknown type gives -1 here, unlike the pass-through queries, which throw.
		return channel == null ? -1 : channel.getDvrTime();
	}

	private final int nextIndex(int type)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		// An empty channel starts at 0; otherwise the next index is one past the last recorded
		// one, so a last index of 41 gives 42.
		return channel.isEmpty() ? 0 : channel.getLastRecordedIndex() + 1;
	}

	/**
	 * The index of the next chunk group: audio, video and data chunks stored together share one index.
	 */
	@Override
	public synchronized int getNextChunkIndex()
	{
		// Example: audio's last index is 4, video's is 6, data is empty and the counter is 3, so
		// the counter becomes max(3, 5, 7, 0) = 7; 7 is returned and 8 remains. Two calls with no
		// new entries in between therefore get distinct indexes.
		for (int type : CHUNK_TYPES)
			nextChunkIndex = Math.max(nextChunkIndex, nextIndex(type));
		return nextChunkIndex++;
	}

	@Override
	public int getNextTimeMapIndex()
	{
		// No counter here, unlike chunk indexes, so two calls before an entry is added return the
		// same index.
		return nextIndex(998);
	}

	@Override
	public int getNextCodecIndex()
	{
		return nextIndex(999);
	}

	@Override
	public int getNextMetadataIndex()
	{
		return nextIndex(0);
	}

	@Override
	public DvrManifestCodecEntry getCodecEntryForTime(long dvrTime)
	{
		// Takes the codec channel's entry starting before dvrTime, giving null when there is none
		// or when it is not a codec entry.
		DvrManifestEntry entry = getManifestChannel(999).getRecordedEntryStartingBeforeTime(dvrTime, true);
		return (entry instanceof DvrManifestCodecEntry) ? (DvrManifestCodecEntry)entry : null;
	}

	@Override
	public DvrManifestOnMetadataEntry getMetadataEntryForTime(long dvrTime)
	{
		// Same lookup on the onMetadata channel, with null for no entry or an entry of another
		// class.
		DvrManifestEntry entry = getManifestChannel(0).getRecordedEntryStartingBeforeTime(dvrTime, true);
		return (entry instanceof DvrManifestOnMetadataEntry) ? (DvrManifestOnMetadataEntry)entry : null;
	}

	@Override
	public long getClosestStartTime(int type, long time)
	{
		return getManifestChannel(type).getClosestStartTime(time);
	}

	@Override
	public long expandStartTime(int type, long startTime)
	{
		return getManifestChannel(type).expandStartTime(startTime);
	}

	@Override
	public long expandEndTime(int type, long endTime)
	{
		return getManifestChannel(type).expandEndTime(endTime);
	}

	@Override
	public DvrManifestEntry getFirstEntry(int type)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		// An unknown type gives null instead of throwing.
		return channel == null ? null : channel.getFirstEntry();
	}

	@Override
	public DvrManifestEntry getLastRecordedEntry(int type)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? null : channel.getLastRecordedEntry();
	}

	@Override
	public DvrManifestEntry getRecordedEntryByIndex(int type, int index)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? null : channel.getRecordedEntryByIndex(index);
	}

	@Override
	public DvrManifestEntry getRecordedEntryByTimeKey(int type, long time)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? null : channel.getRecordedEntryByTimeKey(time);
	}

	@Override
	public List<DvrManifestEntry> getRecordedEntries(int type)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		// An unknown type gives an immutable empty list here, while the time-bounded variants
		// below throw instead.
		if (channel == null)
			return Collections.emptyList();
		return channel.getRecordedEntries();
	}

	@Override
	public List<DvrManifestEntry> getRecordedEntries(int type, long timeStart)
	{
		return getManifestChannel(type).getRecordedEntries(timeStart);
	}

	@Override
	public List<DvrManifestEntry> getRecordedEntries(int type, long timeStart, long timeEnd)
	{
		return getManifestChannel(type).getRecordedEntries(timeStart, timeEnd);
	}

	@Override
	public List<DvrManifestEntry> getRecordedEntriesInRange(DvrManifestEntryRange range)
	{
		DvrChannelManifest channel = getManifestChannel(range.getType());
		// An unknown type or an empty range gives a new mutable list; otherwise the channel reads
		// from the range's start index to its end index.
		if (channel == null || range.isEmpty())
			return new ArrayList<DvrManifestEntry>();
		return channel.getRecordedEntriesInRange(range.getStartIndex(), range.getEndIndex());
	}

	@Override
	public List<DvrManifestEntry> getRecordedEntriesWithLimit(int type, long timeStart, int count)
	{
		return getManifestChannel(type).getRecordedEntriesWithLimit(timeStart, count);
	}

	@Override
	public long getRecordedDuration(int type)
	{
		return getManifestChannel(type).getRecordedDuration();
	}

	@Override
	public int getNumberRecordedEntries(int type, long timeStart, long timeEnd)
	{
		return getManifestChannel(type).getNumberRecordedEntries(timeStart, timeEnd);
	}

	@Override
	public List<DvrManifestEntry> getLiveEntries(int type, long timeStart)
	{
		return getManifestChannel(type).getLiveEntries(timeStart);
	}

	@Override
	public List<DvrManifestEntry> getLiveEntriesWithLimit(int type, long timeStart, int count)
	{
		return getManifestChannel(type).getLiveEntriesWithLimit(timeStart, count);
	}

	@Override
	public int getNumberLiveEntries(int type, long tailTime)
	{
		return getManifestChannel(type).getNumberLiveEntries(tailTime);
	}

	/**
	 * Serializes every channel: a count, then each channel's bytes preceded by their length.
	 */
	@Override
	public byte[] serialize(boolean clearEntries)
	{
		// Layout: an int count, then for each channel an int type, an int length and the bytes,
		// all big-endian through DataOutputStream; six channels of 100 bytes each give 4 + 6 × (8
		// + 100) = 652 bytes.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		try
		{
			dos.writeInt(CHANNEL_TYPES.length);
			for (int type : CHANNEL_TYPES)
			{
				// clearEntries is passed unchanged to every channel.
				byte[] bytes = getManifestChannel(type).serialize(clearEntries);
				dos.writeInt(type);
				dos.writeInt(bytes.length);
				dos.write(bytes);
			}
			dos.flush();
		}
		catch (Exception e)
		{
			// A failure is logged, not thrown, and the bytes written before it are still returned.
			WMSLoggerFactory.getLogger(logClass).error("DvrInternalManifest.serialize: " + e.toString(), e);
		}
		return baos.toByteArray();
	}

	@Override
	public void deserialize(byte[] data)
	{
		try
		{
			// Reads back the layout that serialize writes; ByteBuffer is big-endian by default,
			// matching DataOutputStream.
			ByteBuffer buffer = ByteBuffer.wrap(data);
			int count = buffer.getInt();
			for (int i = 0; i < count; i++)
			{
				int type = buffer.getInt();
				int len = buffer.getInt();
				byte[] bytes = new byte[len];
				buffer.get(bytes);
				// The bytes of a type with no channel are still consumed and then dropped, so the
				// sections after it stay aligned.
				DvrChannelManifest channel = getManifestChannel(type);
				if (channel != null)
					channel.deserialize(bytes);
			}
		}
		catch (Exception e)
		{
			// Short or malformed data, including null, is logged rather than thrown; channels
			// filled before the failure keep what they read.
			WMSLoggerFactory.getLogger(logClass).error("DvrInternalManifest.deserialize: " + e.toString(), e);
		}
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder("DvrInternalManifest[");
		for (int type : CHANNEL_TYPES)
			sb.append(type).append('=').append(getManifestChannel(type).getIndexMap().size()).append(' ');
		return sb.append(']').toString();
	}
}
