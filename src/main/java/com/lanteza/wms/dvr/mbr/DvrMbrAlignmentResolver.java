/*
 * Builds and extends a multi-bitrate playlist alignment. For each bitrate's stream store it turns
 * the manifest and time map into contiguous chunk spans, then marks gaps inside each span list and
 * at its edges against the timeline shared by all stores. Gaps that every bitrate shares are then
 * subtracted away. Finally it walks each store's spans and gaps in time order, recording playlist
 * indices and DVR times into DvrPlaylistAlignmentEntry objects and filling gaps with chunks
 * borrowed from other bitrates. createAlignment starts from each manifest's first entry, while
 * updateAlignment resumes after the last store index already aligned, and both pass one span
 * array, filled in bitrate-iteration order, through every step.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestTimeMapEntry;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrConstants.DvrTimeScale;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.IDvrTimeMap;
import com.lanteza.wms.dvr.TimeMapRecord;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class DvrMbrAlignmentResolver implements IDvrMbrAlignmentResolver
{
	/**
	 * Diagnostic switches, all off by default: span dumps, step-by-step details, and gap set
	 * operations; logToSystem makes log print to standard output instead of the platform logger.
	 */
	private boolean logSpans = false;
	private boolean logDetails = false;
	private boolean logGaps = false;
	private boolean logToSystem = false;
	
	/**
	 * The alignment being built. It supplies the bitrates, their stores, the time scale, the
	 * minimum gap size and the alignment type, and it receives each finished entry.
	 */
	private IDvrMbrPlaylistAlignment playlistAlignment = null;
	/**
	 * Cached once at construction and used by isGapLongEnough and the gap-filling loops. The
	 * deduce methods read the size again from playlistAlignment on each call instead.
	 */
	private int minimumGapSize = 0;
	
	private static final Class<DvrMbrAlignmentResolver> loggerClass = DvrMbrAlignmentResolver.class;
	
	/**
	 * Caches the minimum gap size and lets the alignment's properties override each of the four
	 * logging flags, passing the flag's current value as the fallback so an absent property keeps
	 * the default.
	 */
	public DvrMbrAlignmentResolver(IDvrMbrPlaylistAlignment playlistAlignment)
	{
		this.playlistAlignment = playlistAlignment;
		
		minimumGapSize = playlistAlignment.getMinimumGapSize();
		
		WMSProperties props = playlistAlignment.getProperties();
		logSpans = props.getPropertyBoolean(Base64.copyValueOf("", 728 / 220), logSpans);
		logDetails = props.getPropertyBoolean(Base64.copyValueOf("", 63 * 57), logDetails);
		logGaps = props.getPropertyBoolean(Base64.copyValueOf("", 51 * 15), logGaps);
		logToSystem = props.getPropertyBoolean(FileChunk.equals(15 * 31, ""), logToSystem);
	}
	
	public boolean isLogToSystem()
	{
		return logToSystem;
	}
	
	/**
	 * Replaces all four flags at once, overriding whatever the constructor read from the
	 * properties.
	 */
	public void setLogging(boolean logToSystem, boolean logSpans, boolean logDetails, boolean logGaps)
	{
		this.logToSystem = logToSystem;
		this.logSpans = logSpans;
		this.logDetails = logDetails;
		this.logGaps = logGaps;
	}
	
	/**
	 * The steps must run in this order. Interior gaps need the spans, exterior gaps need every
	 * store's spans to find the global bounds, duplicate removal needs every store's gap set, and
	 * the playlist map consumes the gaps that remain.
	 */
	@Override
	public void createAlignment()
	{
		DvrChunkSpans[] storeSpans = this.getStoreSpans();
		this.deduceInteriorGaps(storeSpans);
		this.deduceExteriorGaps(storeSpans);
		this.removeDuplicateGaps(storeSpans);
		this.createPlaylistMap(storeSpans);
	}
	
	/**
	 * Same pipeline as createAlignment, but the spans cover only chunks recorded since the last
	 * alignment and the map is appended to the existing entries instead of new ones.
	 */
	@Override
	public void updateAlignment()
	{
		DvrChunkSpans[] storeSpans = this.getStoreSpansUpdate();
		this.deduceInteriorGaps(storeSpans);
		this.deduceExteriorGaps(storeSpans);
		this.removeDuplicateGaps(storeSpans);
		this.updatePlaylistMap(storeSpans);
	}
	
	/**
	 * Returns one slot per bitrate, in the set's iteration order. idx advances only when the store
	 * exists, so built spans are packed from slot 0 in the order their bitrates are visited.
	 */
	public DvrChunkSpans[] getStoreSpans()
	{
		Set<Long> bitRates = playlistAlignment.getBitRates();
		
		DvrChunkSpans[] storeSpans = new DvrChunkSpans[bitRates.size()];
		
		Iterator<Long> iter = bitRates.iterator();
		
		int idx = 0;
		while (iter.hasNext())
		{
			Long bitRate = iter.next();
			IDvrStreamStore store = playlistAlignment.getStore(bitRate);
			
			if (store == null)
				continue;
			
			storeSpans[idx] = createSpans(store, playlistAlignment.getAlignmentType());
			
			if (logSpans)
				this.logSpans(FileChunk.equals(-23 - 28, "") + store.getContextStr(), storeSpans[idx]);
			
			idx++;
		}
		// The second logging pass walks the bitrates again with the same skip rule, so its idx
		// lines up with the slots filled by the first loop.
		if (logSpans)
		{
			idx = 0;
			iter = bitRates.iterator();
			while (iter.hasNext())
			{
				Long bitRate = iter.next();
				IDvrStreamStore store = playlistAlignment.getStore(bitRate);
				
				if (store == null)
					continue;
				
				logSpans(FileChunk.equals(56 + 73, "") + store.getContextStr(), storeSpans[idx]);
				idx++;
			}
		}
		return storeSpans;
	}
	
	/**
	 * Mirrors getStoreSpans, but each store's spans start after the index its existing alignment
	 * entry last covered, via createSpansFromAlignment.
	 */
	public DvrChunkSpans[] getStoreSpansUpdate()
	{
		Set<Long> bitRates = playlistAlignment.getBitRates();

		DvrChunkSpans[] storeSpans = new DvrChunkSpans[bitRates.size()];
		
		Iterator<Long> iter = bitRates.iterator();
		
		int idx = 0;
		while (iter.hasNext())
		{
			Long bitRate = iter.next();
			DvrPlaylistAlignmentEntry alignmentEntry = playlistAlignment.getAlignmentByBitrate(bitRate);
			IDvrStreamStore store = playlistAlignment.getStore(bitRate);
			
			if (store == null)
				continue;

			storeSpans[idx] = createSpansFromAlignment(alignmentEntry, store, playlistAlignment.getAlignmentType());
			
			if (logSpans)
				this.logSpans(FileChunk.equals(-66 - -2, "") + store.getContextStr(), storeSpans[idx]);
			
			idx++;
		}
		if (logSpans)
		{
			idx = 0;
			iter = bitRates.iterator();
			while (iter.hasNext())
			{
				Long bitRate = iter.next();
				IDvrStreamStore store = playlistAlignment.getStore(bitRate);
				
				if (store == null)
					continue;
				
				logSpans(FileChunk.equals(122 - 61, "") + store.getContextStr(), storeSpans[idx]);
				idx++;
			}
		}
		return storeSpans;
	}
	
	/**
	 * Logs every span with its position in the list, then the store's gap set under the same
	 * context plus the spans' identifier.
	 */
	private final void logSpans(String contextStr, DvrChunkSpans storeSpans)
	{
		int len = storeSpans.size();
		for (int i = 0; i < len; i++)
		{
			DvrChunkSpan chunkSpan = storeSpans.get(i);
			log(String.format(Base64.copyValueOf("", 15 * 49), contextStr, storeSpans.identifier, i, chunkSpan));
		}

		logGaps(contextStr + " " + storeSpans.identifier, storeSpans.gaps);
	}

	/**
	 * Gaps come out in the TreeSet's sorted order.
	 */
	private final void logGaps(String contextStr, TreeSet<DvrSpanGap> gaps)
	{
		Iterator<DvrSpanGap> iter = gaps.iterator();
		while (iter.hasNext())
		{
			DvrSpanGap gap = iter.next();
			log(String.format(Base64.copyValueOf("", 17 * 55), contextStr, gap));
		}

		return;
	}

	/**
	 * Holds the store's monitor while reading its manifest and time map, so the entries read stay
	 * consistent. Each recorded time map entry from the one at or before the first manifest entry
	 * up to the last recorded one starts a span. Span i covers manifest indices indices[i] to
	 * indices[i+1]-1 and lasts until the next boundary's DVR time. The result is empty when the
	 * manifest has no first or last recorded entry.
	 */
	private final DvrChunkSpans createSpans(IDvrStreamStore store, int manifestType)
	{
		synchronized(store)
		{
			DvrChunkSpans retSpans = new DvrChunkSpans(store.getStreamName());
			
			IDvrManifest manifest = store.getManifest();
			
			DvrManifestEntry startEntry = manifest.getFirstEntry(manifestType);
			DvrManifestEntry stopEntry = manifest.getLastRecordedEntry(manifestType);
			
			if (startEntry == null || stopEntry == null)
				return retSpans;
	
			IDvrTimeMap timeMap = manifest.getTimeMap();
			// The time map entry starting at or before the first manifest entry is taken, so the
			// first span covers that entry even when a time map record began earlier.
			DvrManifestTimeMapEntry beginTimeMapEntry = (DvrManifestTimeMapEntry)timeMap.getRecordedEntryStartingBeforeTime(startEntry.getStartTimecode(), true);
			DvrManifestTimeMapEntry endTimeMapEntry = (DvrManifestTimeMapEntry)timeMap.getLastRecordedEntry();
			
			List<?> timeMapEntries = timeMap.getRecordedEntriesInRange(beginTimeMapEntry.getIndex(), endTimeMapEntry.getIndex());
			int spanCount = timeMapEntries.size();
			
			// Example: start timecode 1000 at index 0, a second record at dvrTime 5000 mapping to
			// chunk 3, and a stop entry at index 6 ending at 9000 give durations [4000, 4000] and
			// indices [0, 3, 7], so the spans are chunks 0..2 and 3..6. The extra slot in indices
			// holds one past the stop index, so the last span's end can be derived the same way as
			// the others.
			long[] durations = new long[spanCount];
			long[] indices = new long[spanCount + 1];
			
			// The first duration is measured from the manifest entry's own start rather than the
			// first record's dvrTime, so a record that begins before the first entry does not
			// lengthen the first span.
			long prevDvrTime = startEntry.getStartTimecode();
			indices[0] = startEntry.getIndex();
			for (int i = 1; i < spanCount; i++)
			{
				DvrManifestTimeMapEntry timeMapEntry = (DvrManifestTimeMapEntry)timeMapEntries.get(i);
				TimeMapRecord timeMapRecord = timeMapEntry.getTimeMapping();
				long dvrTime = timeMapRecord.dvrTime;
				int startIndex = timeMapEntry.getChunkIndex();
				DvrManifestEntry manifestEntry = manifest.getRecordedEntryByIndex(manifestType, startIndex);
				
				if (logDetails)
					log(String.format(FileChunk.equals(784 / 142, ""), Base64.copyValueOf("", -54 - -41), timeMapRecord, manifestEntry));
				
				// A boundary is recorded only when the record's chunk index resolves to a recorded
				// manifest entry, and prevDvrTime advances only then.
				if (manifestEntry != null)
				{
					indices[i] = startIndex;
					durations[i - 1] = dvrTime - prevDvrTime;
					prevDvrTime = dvrTime;
				}
			}
			
			// The last span ends at the stop entry's stop timecode, not at a time map boundary.
			durations[spanCount - 1] = stopEntry.getStopTimecode() - prevDvrTime;
			indices[spanCount] = stopEntry.getIndex() + 1;
			
			for (int i = 0; i < spanCount; i++)
			{
				DvrManifestTimeMapEntry timeMapEntry = (DvrManifestTimeMapEntry)timeMapEntries.get(i);
				TimeMapRecord timeMapRecord = timeMapEntry.getTimeMapping();

				DvrChunkSpan span = DvrChunkSpan.create(timeMapRecord);
				span.duration = durations[i];
				span.startIndex = indices[i];
				span.endIndex = indices[i + 1] - 1;

				// The first record may start before the first manifest entry, so its DVR, UTC and
				// packet times are raised to that entry's start values. Math.max keeps the
				// record's values when they are already later.
				if (i == 0)
				{
					span.dvrTime = Math.max(span.dvrTime, startEntry.getStartTimecode());
					span.utcTimecode = Math.max(span.utcTimecode, startEntry.getUtcStartTime());
					span.packetTimecode = Math.max(span.packetTimecode, startEntry.getPacketStartTime());
				}

				retSpans.addSpan(span);
			}
			
			return retSpans;
		}
	}

	/**
	 * Same construction as createSpans, but it starts at the manifest entry one past the alignment
	 * entry's last aligned store index, so only newly recorded chunks become spans. When nothing
	 * has been recorded since, that lookup finds no entry and the spans come back empty.
	 */
	private final DvrChunkSpans createSpansFromAlignment(DvrPlaylistAlignmentEntry alignmentEntry, IDvrStreamStore store, int manifestType)
	{
		synchronized(store)
		{
			DvrChunkSpans retSpans = new DvrChunkSpans(store.getStreamName());

			IDvrManifest manifest = store.getManifest();

			DvrManifestEntry startEntry = manifest.getRecordedEntryByIndex(manifestType, alignmentEntry.getLastAlignmentStoreIndex() + 1);
			DvrManifestEntry stopEntry = manifest.getLastRecordedEntry(manifestType);
			
			if (startEntry == null || stopEntry == null)
				return retSpans;

			IDvrTimeMap timeMap = manifest.getTimeMap();
			DvrManifestTimeMapEntry beginTimeMapEntry = (DvrManifestTimeMapEntry)timeMap.getRecordedEntryStartingBeforeTime(startEntry.getStartTimecode(), true);
			DvrManifestTimeMapEntry endTimeMapEntry = (DvrManifestTimeMapEntry)timeMap.getLastRecordedEntry();

			List<?> timeMapEntries = timeMap.getRecordedEntriesInRange(beginTimeMapEntry.getIndex(), endTimeMapEntry.getIndex());
			int spanCount = timeMapEntries.size();

			long[] durations = new long[spanCount];
			long[] indices = new long[spanCount + 1];

			long prevDvrTime = startEntry.getStartTimecode();
			indices[0] = startEntry.getIndex();
			for (int i = 1; i < spanCount; i++)
			{
				DvrManifestTimeMapEntry timeMapEntry = (DvrManifestTimeMapEntry)timeMapEntries.get(i);
				TimeMapRecord timeMapRecord = timeMapEntry.getTimeMapping();
				long dvrTime = timeMapRecord.dvrTime;
				int startIndex = timeMapEntry.getChunkIndex();
				DvrManifestEntry manifestEntry = manifest.getRecordedEntryByIndex(manifestType, startIndex);

				if (logDetails)
					log(String.format(Base64.copyValueOf("", 33 * 7), Base64.copyValueOf("", -30 - -7), timeMapRecord, manifestEntry));

				if (manifestEntry != null)
				{
					indices[i] = startIndex;
					durations[i - 1] = dvrTime - prevDvrTime;
					prevDvrTime = dvrTime;
				}
			}

			durations[spanCount - 1] = stopEntry.getStopTimecode() - prevDvrTime;
			indices[spanCount] = stopEntry.getIndex() + 1;

			for (int i = 0; i < spanCount; i++)
			{
				DvrManifestTimeMapEntry timeMapEntry = (DvrManifestTimeMapEntry)timeMapEntries.get(i);
				TimeMapRecord timeMapRecord = timeMapEntry.getTimeMapping();

				DvrChunkSpan span = DvrChunkSpan.create(timeMapRecord);
				span.duration = durations[i];
				span.startIndex = indices[i];
				span.endIndex = indices[i + 1] - 1;

				if (i == 0)
				{
					span.dvrTime = Math.max(span.dvrTime, startEntry.getStartTimecode());
					span.utcTimecode = Math.max(span.utcTimecode, startEntry.getUtcStartTime());
					span.packetTimecode = Math.max(span.packetTimecode, startEntry.getPacketStartTime());
				}

				retSpans.addSpan(span);
			}

			return retSpans;
		}
	}
	
	/**
	 * Looks for a chunk covering timecode in another bitrate's store. Lower bitrates are tried
	 * first, walking the lower set's array from its last element backward, then higher bitrates in
	 * iteration order. The first store whose manifest has a matching entry wins, and the entry is
	 * returned with that store. Null is returned, with a warning when details are logged, if no
	 * store matches.
	 */
	final DvrMbrAlternateEntry findAlternateEntry(int manifestType, long timecode, IDvrConstants.DvrTimeScale timeScale, Long bitRate)
	{
		if (logDetails)
			log(FileChunk.equals(17 * 63, "") + timecode + FileChunk.equals(57 - 37, "") + timeScale + FileChunk.equals(274 / 81, "") + bitRate);
		
		Set<Long> ltBitrates = this.playlistAlignment.getLowerBitRates(bitRate);
		
		if (!CollectionUtils.isEmpty(ltBitrates))
		{
			Long[] rates = ltBitrates.toArray(new Long[] {});
			
			for (int i = rates.length - 1; i >= 0; i--)
			{
				Long lowerBitRate = rates[i];
				
				IDvrStreamStore lowerStore = playlistAlignment.getStore(lowerBitRate);
				
				DvrManifestEntry entry = findEntryInStore(manifestType, timecode, timeScale, lowerStore);
				if (entry != null)
				{
					if (logDetails)
						log(String.format(Base64.copyValueOf("", 973 / 194), FileChunk.equals(3 * 51, ""), bitRate, lowerStore.getStreamName(), entry));
					return new DvrMbrAlternateEntry(entry, lowerStore);
				}
			}
			
		}
		
		Set<Long> gtBitrates = playlistAlignment.getHigherBitRates(bitRate);
		
		if (!CollectionUtils.isEmpty(gtBitrates))
		{
			Iterator<Long> iter = gtBitrates.iterator();
			while (iter.hasNext())
			{
				Long higherBitRate = iter.next();
				IDvrStreamStore higherStore = playlistAlignment.getStore(higherBitRate);
				
				DvrManifestEntry entry = findEntryInStore(manifestType, timecode, timeScale, higherStore);
				if (entry != null)
				{
					if (logDetails)
						log(String.format(FileChunk.equals(-50 + 84, ""), Base64.copyValueOf("", 378 / 124), bitRate, higherStore.getStreamName(), entry));
					return new DvrMbrAlternateEntry(entry, higherStore);
				}
			}
		}

		if (logDetails)
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.equals(24 + 35, ""), Base64.copyValueOf("", 524 / 96)));
		return null;
	}
	
	/**
	 * Returns null when the store's time map does not contain the timecode on the given scale.
	 * Otherwise the timecode is converted to DVR time, snapped to the closest manifest start time,
	 * and the entry keyed by that time is returned.
	 */
	private final DvrManifestEntry findEntryInStore(int manifestType, long timecode, IDvrConstants.DvrTimeScale timeScale, IDvrStreamStore store)
	{
		IDvrManifest manifest = store.getManifest();
		IDvrTimeMap timeMap = manifest.getTimeMap();
		if (!timeMap.containsTime(timecode, timeScale))
			return null;
		timecode = manifest.getClosestStartTime(manifestType, timeMap.toDvr(timecode, timeScale));
		return manifest.getRecordedEntryByTimeKey(manifestType, timecode);
	}

	/**
	 * For each store, compares each span's start with the previous span's start plus its duration
	 * on the alignment's time scale; PACKET_TIME uses packet timecodes and every other scale uses
	 * UTC. When the next span starts more than minDuration late, a gap from the expected end to
	 * the actual start is added. Example: previous packet time 10000 with duration 4000, next span
	 * at 16000, minDuration 500: the expected start is 14000, 2000 exceeds 500, so gap [14000,
	 * 16000] is added.
	 */
	protected void deduceInteriorGaps(DvrChunkSpans[] storeSpans)
	{
		DvrTimeScale timeScale = this.playlistAlignment.getTimeScale(); // determines which timeline the gaps are marked on
		int minDuration = this.playlistAlignment.getMinimumGapSize();

		// The previous-span values are reset from each store's first span before its loop, so
		// comparisons never cross stores. idx counts non-empty stores only for the log lines.
		long prevPacketTimecode = 0;
		long prevUtcTimecode = 0;
		long prevDuration = 0;
		long thisPacketTimecode = 0;
		long thisUtcTimecode = 0;
		long gapPacketTimecode = 0;
		long gapUtcTimecode = 0;

		int idx = 0;

		DvrSpanGap spanGap = null;

		for (DvrChunkSpans chunkSpans : storeSpans)
		{
			if (chunkSpans == null)
				continue;

			int len = chunkSpans.size();
			if (len == 0)
				continue;
			DvrChunkSpan span = chunkSpans.get(0);
			prevPacketTimecode = span.packetTimecode;
			prevUtcTimecode = span.utcTimecode;
			prevDuration = span.duration;

			for (int i = 1; i < len; i++)
			{
				span = chunkSpans.get(i);

				if (logDetails)
					log(String.format(FileChunk.equals(45 - -3, ""), Base64.copyValueOf("", 42 - -10), idx, i, span, timeScale));

				thisPacketTimecode = span.packetTimecode;
				thisUtcTimecode = span.utcTimecode;

				if (timeScale == DvrTimeScale.PACKET_TIME)
				{
					gapPacketTimecode = prevPacketTimecode + prevDuration;
					// Taking the absolute value first means any difference within minDuration,
					// early or late, counts as continuous. A larger early start, an overlap, is
					// only logged and adds no gap.
					if (Math.abs(gapPacketTimecode - thisPacketTimecode) > minDuration)
					{
						if (thisPacketTimecode > gapPacketTimecode)
						{
							spanGap = new DvrSpanGap(timeScale, gapPacketTimecode, thisPacketTimecode);
							chunkSpans.addGap(spanGap);
							if (logDetails)
								log(String.format(FileChunk.equals(41 * 59, ""), FileChunk.equals(25 + 84, ""), spanGap));
						}
						else
						{
							if (logDetails)
								log(String.format(FileChunk.equals(53 * 39, ""), FileChunk.equals(1 + 27, ""), gapPacketTimecode, thisPacketTimecode));
						}
					}
				}
				else
				{
					gapUtcTimecode = prevUtcTimecode + prevDuration;
					if (Math.abs(gapUtcTimecode - thisUtcTimecode) > minDuration)
					{
						if (thisUtcTimecode > gapUtcTimecode)
						{
							spanGap = new DvrSpanGap(timeScale, gapUtcTimecode, thisUtcTimecode);
							chunkSpans.addGap(spanGap);
							if (logDetails)
								log(String.format(Base64.copyValueOf("", 4 - -1), FileChunk.equals(-10 - -44, ""), spanGap));
						}
						else
						{
							if (logDetails)
								log(String.format(Base64.copyValueOf("", 18 + 59), Base64.copyValueOf("", 1 + 4), gapUtcTimecode, thisUtcTimecode));
						}
					}
				}

				prevPacketTimecode = thisPacketTimecode;
				prevUtcTimecode = thisUtcTimecode;
				prevDuration = span.duration;
			}
			idx++;
		}
	}

	/**
	 * The first pass finds the earliest start and the latest end over all non-empty stores on the
	 * chosen scale, using DVR time for scales other than packet and UTC. The second pass adds a
	 * leading gap from that global start to the store's first span and a trailing gap from the
	 * store's end to the global end when either differs by more than minDuration. Example: stores
	 * starting at 0 and 3000, both ending at 20000, minDuration 500: only the second store gets a
	 * gap, [0, 3000].
	 */
	protected void deduceExteriorGaps(DvrChunkSpans[] storeSpans)
	{
		DvrTimeScale timeScale = this.playlistAlignment.getTimeScale(); // determines which timeline the gaps are marked on
		int minDuration = this.playlistAlignment.getMinimumGapSize();

		// calculate the global begin and end timeStamps

		long globalBeginTimecodePacket = -1;
		// The two -1 values mean no store has been seen yet; the first non-empty store sets both
		// directly. Whatever the scale, they end up holding the minimum start and maximum end. If
		// every store is empty they stay -1, their difference is 0, and no gaps are added.
		long globalEndTimecodePacket = -1;
		long globalBeginTimecode = 0;
		long globalEndTimecode = 0;

		for (DvrChunkSpans chunkSpans : storeSpans)
		{
			if (chunkSpans == null)
				continue;

			 if (chunkSpans.size() == 0)
				 continue;
			
			TimeMapRecord beginSpan = chunkSpans.getFirstSpan();
			DvrChunkSpan endSpan = chunkSpans.getLastSpan();

			if (timeScale == DvrTimeScale.PACKET_TIME)
			{
				globalBeginTimecode = beginSpan.packetTimecode;
				globalEndTimecode = endSpan.packetTimecode + endSpan.duration;
			}
			else if (timeScale == DvrTimeScale.UTC_TIME)
			{
				globalBeginTimecode = beginSpan.utcTimecode;
				globalEndTimecode = endSpan.utcTimecode + endSpan.duration;
			}
			else
			{
				globalBeginTimecode = beginSpan.dvrTime;
				globalEndTimecode = endSpan.dvrTime + endSpan.duration;
			}

			if (globalBeginTimecodePacket == -1) globalBeginTimecodePacket = globalBeginTimecode;
			else globalBeginTimecodePacket = Math.min(globalBeginTimecodePacket, globalBeginTimecode);

			if (globalEndTimecodePacket == -1) globalEndTimecodePacket = globalEndTimecode;
			else globalEndTimecodePacket = Math.max(globalEndTimecodePacket, globalEndTimecode);
		}
		
		// check for gaps at the beginning and end of the timeline
		for (DvrChunkSpans chunkSpans : storeSpans)
		{
			// Reset for every store, because the trailing gap is computed from each store's own
			// last span.
			long lastSpanEnd = 0;
			long lastEndTimecode = 0;

			if (chunkSpans == null)
				continue;

			// A store with no spans is given one gap covering the whole global timeline, so
			// another bitrate can supply all of it.
			if (chunkSpans.size() == 0)
			{
				if (Math.abs(globalBeginTimecodePacket - globalEndTimecodePacket) > minDuration)
					chunkSpans.addGap(new DvrSpanGap(timeScale, globalBeginTimecodePacket, globalEndTimecodePacket));
				continue;
			}

			TimeMapRecord beginSpan = chunkSpans.get(0);
			long beginTimecodePacket = beginSpan.packetTimecode;
			long beginTimecodeUTC = beginSpan.utcTimecode;

			if (timeScale == DvrTimeScale.PACKET_TIME)
			{
				if (Math.abs(globalBeginTimecodePacket - beginTimecodePacket) > minDuration)
					chunkSpans.addGap(new DvrSpanGap(timeScale, globalBeginTimecodePacket, beginTimecodePacket));
			}
			else
			{
				if (Math.abs(globalBeginTimecodePacket - beginTimecodeUTC) > minDuration)
					chunkSpans.addGap(new DvrSpanGap(timeScale, globalBeginTimecodePacket, beginTimecodeUTC));
			}

			DvrChunkSpan endSpan = chunkSpans.getLastSpan();
			if (timeScale == DvrTimeScale.PACKET_TIME)
			{
				lastSpanEnd = endSpan.packetTimecode;
				lastEndTimecode = lastSpanEnd + endSpan.duration;

				if (Math.abs(lastEndTimecode - globalEndTimecodePacket) > minDuration)
					chunkSpans.addGap(new DvrSpanGap(timeScale, lastEndTimecode, globalEndTimecodePacket));
			}
			else
			{
				lastSpanEnd = endSpan.utcTimecode;
				lastEndTimecode = lastSpanEnd + endSpan.duration;

				if (Math.abs(lastEndTimecode - globalEndTimecodePacket) > minDuration)
					chunkSpans.addGap(new DvrSpanGap(timeScale, lastEndTimecode, globalEndTimecodePacket));
			}
		}
	}

	/**
	 * A gap that every bitrate shares has no store to borrow chunks from. So the intersection of
	 * all stores' gap sets is folded left to right, and each common gap is then subtracted from
	 * every store's set. Example: store A has gap [10, 20] and store B has [15, 30]. The common
	 * part is [15, 20], so A keeps [10, 15] and B keeps [20, 30], each only if it is longer than
	 * the minimum gap size. With one store there is no other bitrate, so its gaps are cleared.
	 */
	public void removeDuplicateGaps(DvrChunkSpans[] storeSpans)
	{
		if(storeSpans == null || storeSpans.length == 0)
			return;

		if (logDetails)
		{
			String contextStr = String.format(Base64.copyValueOf("", 782 / 144), FileChunk.equals(519/130, ""));
			for (DvrChunkSpans chunkSpans : storeSpans)
				logSpans(contextStr, chunkSpans);
		}

		TreeSet<DvrSpanGap> commonGaps = new TreeSet<DvrSpanGap>();

		if (storeSpans.length == 1)
		{
			DvrChunkSpans chunkSpans = storeSpans[0];
			if (chunkSpans != null)
				chunkSpans.getGaps().clear();
		}
		else
		{
			TreeSet<DvrSpanGap> gaps = storeSpans[0].getGaps();

			for (int i = 1; i < storeSpans.length; i++)
			{
				// The running intersection is copied each round, so intersectGaps reads a snapshot
				// while gaps takes the new result.
				TreeSet<DvrSpanGap> commonSet = new TreeSet<DvrSpanGap>();
				commonSet.addAll(gaps);
				commonGaps = intersectGaps(commonSet, storeSpans[i].getGaps());
				gaps = commonGaps;
			}

			if (logSpans)
				logGaps(Base64.copyValueOf("", 39 - -56), commonGaps);

			for (DvrSpanGap gap : commonGaps)
			{
				for (DvrChunkSpans chunkSpans : storeSpans)
				{
					if (logDetails)
						log(String.format(Base64.copyValueOf("", 7 * 43), chunkSpans.identifier));

					gaps = chunkSpans.getGaps();
					// The loop removes and adds gaps in the live set, so it iterates over a copy.
					// Changing a TreeSet while iterating it directly throws
					// ConcurrentModificationException.
					TreeSet<DvrSpanGap> gapsCopy = new TreeSet<DvrSpanGap>();
					gapsCopy.addAll(gaps);
					
					for (DvrSpanGap compGap : gapsCopy)
					{
						if (logDetails)
							log(String.format(Base64.copyValueOf("", 1748 / 253), gap, compGap));
						if (overlaps(gap, compGap))
						{
							if (logDetails)
								log(String.format(FileChunk.equals(80 + 30, ""), Base64.copyValueOf("", 389 / 121)));
							gaps.remove(compGap);
							// subtractGap returns the parts of compGap outside the common gap,
							// already dropping pieces not longer than the minimum gap size. An
							// empty list means the whole gap was common.
							List<DvrSpanGap> newGaps = subtractGap(compGap, gap);
							if(!CollectionUtils.isEmpty(newGaps))
							{
								if (logDetails) log(String.format(FileChunk.equals(63 * 13, ""), newGaps));
								gaps.addAll(newGaps);
							}
						}
						else if (logDetails)
							log(String.format(Base64.copyValueOf("", 97 + 21), FileChunk.equals(397 / 123, "")));
					}
				}
			}
		}
		if (logSpans)
		{
			String contextStr = String.format(Base64.copyValueOf("", 13 * 21), FileChunk.equals(107 - 98, ""));
			for (DvrChunkSpans chunkSpans : storeSpans)
				logSpans(contextStr, chunkSpans);
		}
	}

	/**
	 * Intersects every gap of the first set with each overlapping gap of the second. Results go
	 * into a TreeSet, so intersections that compare equal under DvrSpanGap's ordering are kept
	 * once.
	 */
	private final TreeSet<DvrSpanGap> intersectGaps(TreeSet<DvrSpanGap> gaps1, TreeSet<DvrSpanGap> gaps2)
	{
		TreeSet<DvrSpanGap> retGaps = new TreeSet<DvrSpanGap>();

		for (DvrSpanGap gap1 : gaps1)
		{
			ArrayList<DvrSpanGap> overlappingGaps = findOverlappingGaps(gap1, gaps2);
			for (DvrSpanGap gap2 : overlappingGaps)
			{
				DvrSpanGap intersectedGap = intersectGap(gap2, gap1);
				if (intersectedGap == null)
					continue;
				retGaps.add(intersectedGap);
			}
		}

		if (logDetails)
		{
			log(String.format(Base64.copyValueOf("", 461 / 82), gaps1));
			log(String.format(Base64.copyValueOf("", -58 - -57), gaps2));
			log(String.format(Base64.copyValueOf("", -27 - -10), retGaps));
		}

		return retGaps;
	}

	/**
	 * Returns the overlap as [later start, earlier end] on the first gap's scale, or null when
	 * either gap is null or they do not overlap. Example: [10, 20] and [15, 30] give [15, 20].
	 */
	private final DvrSpanGap intersectGap(DvrSpanGap spanGap1, DvrSpanGap spanGap2)
	{
		DvrSpanGap intersection = null;

		if (logGaps)
			log(String.format(FileChunk.equals(92 + 67, ""), spanGap1, spanGap2));

		if (spanGap1 == null || spanGap2 == null)
			return intersection;
		
		if (!overlaps(spanGap1, spanGap2))
			intersection = null;
		else
			intersection = new DvrSpanGap(spanGap1.timeScale, Math.max(spanGap1.startTime, spanGap2.startTime), Math.min(spanGap1.endTime, spanGap2.endTime));

		if (logGaps)
			log(String.format(Base64.copyValueOf("", 39 * 49), spanGap1, spanGap2, intersection));
		return intersection;
	}

	/**
	 * Returns the parts of Ag that Bg does not cover. A null Bg gives an empty list, a
	 * non-overlapping Bg returns Ag unchanged, and an identical Bg returns nothing. The branches
	 * are tested in order and each kept piece must pass isGapLongEnough. Example: A [10, 30] minus
	 * B [5, 20] takes the first branch and yields [20, 30]. A [10, 30] minus B [15, 20] reaches
	 * the inside case and yields [10, 15] and [20, 30].
	 */
	private final List<DvrSpanGap> subtractGap(DvrSpanGap Ag, DvrSpanGap Bg)
	{
		if (logDetails)
			log(String.format(FileChunk.equals(25 - -2, ""), Ag, Bg));

		List<DvrSpanGap> gaps = new ArrayList<DvrSpanGap>();

		if (Bg == null)
			return gaps;

		if (!overlaps(Ag, Bg))
		{
			if (logDetails)
				log(String.format(Base64.copyValueOf("", 59 * 27), Ag));
			gaps.add(Ag);
			return gaps;
		}

		if (Bg.startTime == Ag.startTime && Bg.endTime == Ag.endTime)
		{
			if (logDetails)
				log(String.format(FileChunk.equals(490 / 100, ""), Base64.copyValueOf("", 23 * 55)));
			return gaps;
		}

		DvrSpanGap gapPiece = null;

		// B covers the start of A, clips start
		if (Bg.startTime <= Ag.startTime && Bg.endTime >= Ag.startTime)
		{
			gapPiece = new DvrSpanGap(Ag.timeScale, Bg.endTime, Ag.endTime);
			if (logDetails)
				log(String.format(FileChunk.equals(52 - 11, ""), gapPiece));
			if (isGapLongEnough(Ag.timeScale, gapPiece))
				gaps.add(gapPiece);
			else
			{
				if (logDetails)
					log(String.format(Base64.copyValueOf("", -28 - -13), gapPiece));
			}
		}
		// B covers the end of A, clips end, extends past end
		else if (Bg.startTime <= Ag.endTime && Bg.endTime >= Ag.endTime)
		{
			gapPiece = new DvrSpanGap(Ag.timeScale, Ag.startTime, Bg.startTime);
			if (logDetails)
				log(String.format(Base64.copyValueOf("", 47 * 5), gapPiece));
			if(isGapLongEnough(Ag.timeScale, gapPiece))
				gaps.add(gapPiece);
			else
			{
				if (logDetails)
					log(String.format(FileChunk.equals(789 / 198, ""), gapPiece));
			}
		}
		// B covers all of A
		else if (Bg.startTime <= Ag.startTime && Bg.endTime >= Ag.endTime)
		{
			if (logDetails)
				log(String.format(FileChunk.equals(53 * 37, ""), Base64.copyValueOf("", 24 + 111)));
		}
		// start and end of B inside Ag
		else if (Bg.startTime >= Ag.startTime && Bg.endTime <= Ag.endTime)
		{
			DvrSpanGap gapFront = new DvrSpanGap(Ag.timeScale, Ag.startTime, Bg.startTime);
			DvrSpanGap gapEnd = new DvrSpanGap(Ag.timeScale, Bg.endTime, Ag.endTime);
			if (logDetails)
				log(String.format(Base64.copyValueOf("", 388 / 63), gapFront, gapEnd));
			if (isGapLongEnough(Ag.timeScale, gapFront))
				gaps.add(gapFront);
			else
			{
				if (logDetails)
					log(String.format(Base64.copyValueOf("", -1 - 16), gapFront));
			}
			if (isGapLongEnough(Ag.timeScale, gapEnd))
				gaps.add(gapEnd);
			else
			{
				if (logDetails)
					log(String.format(FileChunk.equals(879 / 155, ""), gapEnd));
			}
		}

		return gaps;
	}

	/**
	 * The length must be strictly greater than the cached minimum gap size, so a gap exactly that
	 * long is dropped. Scales other than packet and UTC always return false.
	 */
	private final boolean isGapLongEnough(DvrTimeScale timeScale, DvrSpanGap gap)
	{
		if (timeScale == DvrTimeScale.PACKET_TIME)
		{
			if (gap.endTime - gap.startTime > minimumGapSize)
				return true;
		}
		else if (timeScale == DvrTimeScale.UTC_TIME)
		{
			if (gap.endTime - gap.startTime > minimumGapSize)
				return true;
		}
		return false;
	}

	/**
	 * A linear scan that returns, in the set's sorted order, every member of searchGaps
	 * overlapping spanGap.
	 */
	private final ArrayList<DvrSpanGap> findOverlappingGaps(DvrSpanGap spanGap, TreeSet<DvrSpanGap> searchGaps)
	{
		ArrayList<DvrSpanGap> gaps = new ArrayList<DvrSpanGap>();

		Iterator<DvrSpanGap> iter = searchGaps.iterator();
		while (iter.hasNext())
		{
			DvrSpanGap compGap = iter.next();
			if (overlaps(spanGap, compGap))
				gaps.add(compGap);
		}

		if (logGaps)
			log(String.format(FileChunk.equals(315 / 94, ""), spanGap, searchGaps, gaps));
		return gaps;
	}

	/**
	 * Intervals are treated as half-open, so gaps that only touch do not overlap. Example: [10,
	 * 20] and [20, 30] give false, while [10, 21] and [20, 30] give true.
	 */
	private final boolean overlaps(DvrSpanGap spanGap, DvrSpanGap compGap)
	{
		boolean overlapping = true;
		
		if(spanGap.endTime <= compGap.startTime)
			overlapping = false;
		else if(compGap.endTime <= spanGap.startTime)
			overlapping = false;

		if (logGaps)
			log(String.format(Base64.copyValueOf("", 1331 / 227), spanGap, overlapping ? FileChunk.equals(1205 / 228, "") : Base64.copyValueOf("", 1287 / 189), compGap));

		return overlapping;
	}

	/**
	 * For each bitrate it creates a new alignment entry and walks that store's spans and gaps,
	 * merged in time order on the alignment scale. Along the way it keeps a running playlist index
	 * and a cumulative DVR time that starts at 0. Each span records its playlist index, first
	 * manifest index, DVR time and offset from the manifest entry's start. Each gap is filled with
	 * chunks from other bitrates. The final index and DVR time are marked on the entry before it
	 * is added to the alignment.
	 */
	public void createPlaylistMap(DvrChunkSpans[] storeSpans)
	{
		Set<Long> bitRates = playlistAlignment.getBitRates();

		if (ArrayUtils.isEmpty(storeSpans) || CollectionUtils.isEmpty(bitRates))
			return;

		DvrTimeScale alignmentScale = playlistAlignment.getTimeScale();
		int minimumGapSize = playlistAlignment.getMinimumGapSize();
		int alignmentType = playlistAlignment.getAlignmentType();
		
		if (logSpans)
			log(String.format(FileChunk.equals(43 * 3, ""), Base64.copyValueOf("", 51 * 45), alignmentScale, alignmentType));

		int storeSpansIndex = 0;
		
		Iterator<Long> iter = bitRates.iterator();
		while (iter.hasNext())
		{
			Long thisBitRate = iter.next();
			
			IDvrStreamStore thisStore = this.playlistAlignment.getStore(thisBitRate);
			IDvrManifest thisManifest = thisStore.getManifest();

			// storeSpansIndex advances once per bitrate, in the same iteration order that
			// getStoreSpans used to fill the array.
			DvrChunkSpans thisChunkSpans = storeSpans[storeSpansIndex];

			if (logSpans)
				log(String.format(FileChunk.equals(63 - 27, ""), Base64.copyValueOf("", -47 - 51), thisBitRate, thisStore.getStreamName()));

			DvrPlaylistAlignmentEntry alignmentEntry = new DvrPlaylistAlignmentEntry(playlistAlignment, thisStore, thisBitRate);
			
			int playlistIndex = 0;
			long dvr = 0;

			ArrayList<Object> list = thisChunkSpans.getSpansAndGaps(alignmentScale); 
			Iterator<Object> listIter = list.iterator();
			while(listIter.hasNext())
			{
				Object obj = listIter.next();

				if (logSpans)
					log(String.format(FileChunk.equals(8 - 4, ""), FileChunk.equals(18 - 38, ""), playlistIndex, dvr));

				if (obj instanceof DvrChunkSpan)
				{
					DvrChunkSpan span = (DvrChunkSpan) obj;

					// The span's long start index is narrowed to int for the manifest lookup.
					DvrManifestEntry manifestEntry = thisManifest.getRecordedEntryByIndex(alignmentType, (int)span.startIndex);

					// A span whose first manifest entry cannot be found is logged and skipped, so
					// neither dvr nor playlistIndex advances for it.
					if (manifestEntry == null)
					{
						log(String.format(Base64.copyValueOf("", 372 / 56), Base64.copyValueOf("", 72 + 23), span));
						continue;
					}

					if (logSpans)
						log(String.format(FileChunk.equals(109 + 58, ""), Base64.copyValueOf("", 863 / 127), dvr, manifestEntry, playlistIndex, span.startIndex, dvr - manifestEntry.getStartTimecode()));
					// The last argument is how far the playlist's timeline sits from the manifest
					// entry's own start time. It is used the same way for spans and borrowed gap
					// chunks.
					alignmentEntry.addSpan(playlistIndex, span.startIndex, dvr, dvr - manifestEntry.getStartTimecode());

					// Example: a span covering chunks 0..4 with duration 10000, starting at
					// playlistIndex 0 and dvr 0, leaves playlistIndex 5 and dvr 10000.
					dvr += span.duration;
					playlistIndex += span.endIndex - span.startIndex + 1;
				}
				else if (obj instanceof DvrSpanGap)
				{
					DvrSpanGap spanGap = (DvrSpanGap) obj;

					if (logSpans)
						log(String.format(FileChunk.equals(55 * 13, ""), FileChunk.equals(119 + 94, ""), spanGap));

					// Example: gap [20000, 28000], minimum gap size 1000, alternate chunks of 4000
					// each. Chunks are borrowed at 20000 and 24000; at 28000, 28000 + 1000 exceeds
					// the end, so filling stops after two chunks. The check at the top also stops
					// a gap that is too short before the first lookup.
					long timestamp = spanGap.startTime;

					do
					{
						if (timestamp + this.minimumGapSize > spanGap.endTime)
						{
							if (logSpans)
								log(String.format(Base64.copyValueOf("", 921 / 208), FileChunk.equals(20 - 48, ""), timestamp, spanGap.endTime));
							break;
						}

						DvrMbrAlternateEntry alternate = findAlternateEntry(alignmentType, timestamp, spanGap.timeScale, thisBitRate);

						if (logSpans)
							log(String.format(FileChunk.equals(33 * 11, ""), FileChunk.equals(59 * 27, ""), timestamp, alternate));

						// When no other bitrate has a chunk at this timestamp, filling stops for
						// the rest of this gap and nothing more is added for it.
						if (alternate == null)
							break;
						
						DvrManifestEntry manifestEntry = alternate.entry;
						if (logSpans)
							log(String.format(Base64.copyValueOf("", 56 + 49), Base64.copyValueOf("", 1055 / 161), dvr, playlistIndex, -manifestEntry.getIndex(), manifestEntry.getDuration()));
						// The alternate's manifest index is passed negated, and both timestamp and
						// dvr advance by that chunk's duration so the next lookup starts where it
						// ends.
						alignmentEntry.addGaps(playlistIndex, alternate, -manifestEntry.getIndex(), dvr, dvr - manifestEntry.getStartTimecode());
						timestamp += manifestEntry.getDuration();
						dvr += manifestEntry.getDuration();
						playlistIndex++;
					}
					while (timestamp + minimumGapSize <= spanGap.endTime);
				}
			}
			
			if (logSpans)
				log(String.format(Base64.copyValueOf("", 13 * 27), Base64.copyValueOf("", 106 + 16), alignmentEntry));
			// The final playlist index and DVR time are marked on the entry; updatePlaylistMap
			// later reads an entry's next index and DVR time to continue from.
			alignmentEntry.markLastAlignment(playlistIndex, dvr);
			this.playlistAlignment.add(alignmentEntry);

			storeSpansIndex++;
		}
	}

	/**
	 * Repeats the createPlaylistMap walk on the spans built since the last alignment. Instead of
	 * creating entries, it appends to each bitrate's existing entry, starting from that entry's
	 * next playlist index and DVR time so numbering and timing continue where the previous pass
	 * stopped.
	 */
	public void updatePlaylistMap(DvrChunkSpans[] storeSpans)
	{
		Set<Long> bitRates = playlistAlignment.getBitRates();
		
		if (ArrayUtils.isEmpty(storeSpans) || CollectionUtils.isEmpty(bitRates))
			return;
		
		DvrTimeScale alignmentScale = playlistAlignment.getTimeScale();
		int minimumGapSize = playlistAlignment.getMinimumGapSize();

		int alignmentType = playlistAlignment.getAlignmentType();
		if (logSpans)
			log(String.format(FileChunk.equals(-52 - 62, ""), FileChunk.equals(30 - 22, ""), alignmentScale, alignmentType));

		int storeSpansIndex = 0;
		Iterator<Long> iter = bitRates.iterator();
		while (iter.hasNext())
		{
			Long thisBitRate = iter.next();
			
			IDvrStreamStore thisStore = this.playlistAlignment.getStore(thisBitRate);
			IDvrManifest thisManifest = thisStore.getManifest();

			DvrChunkSpans thisChunkSpans = storeSpans[storeSpansIndex];

			if (logSpans)
				log(String.format(Base64.copyValueOf("", -57 - -54), Base64.copyValueOf("", 14 - -62), thisBitRate, thisStore.getStreamName()));

			DvrPlaylistAlignmentEntry alignmentEntry = this.playlistAlignment.getAlignmentByBitrate(thisBitRate);

			// Initialize the count from the previous stop point
			
			int playlistIndex = alignmentEntry.getNextPlaylistIndex();
			long dvr = alignmentEntry.getNextPlaylistDvrTime();

			ArrayList<Object> list = thisChunkSpans.getSpansAndGaps(alignmentScale); 
			Iterator<Object> listIter = list.iterator();
			while(listIter.hasNext())
			{
				Object obj = listIter.next();
				
				if (logSpans)
					log(String.format(FileChunk.equals(987 / 227, ""), Base64.copyValueOf("", 183 / 56), playlistIndex, dvr));

				if (obj instanceof DvrChunkSpan)
				{
					DvrChunkSpan span = (DvrChunkSpan) obj;

					if (logSpans)
						log(String.format(FileChunk.equals(13 * 57, ""), FileChunk.equals(15 * 17, ""), span));

					DvrManifestEntry manifestEntry = thisManifest.getRecordedEntryByIndex(alignmentType, (int)span.startIndex);
					
					if (manifestEntry == null)
					{
						log(String.format(FileChunk.equals(85 + 91, ""), Base64.copyValueOf("", 80 + 90), span));
						// As in createPlaylistMap, an unresolvable span is skipped without
						// advancing the counters.
						continue;
					}
					
					if (logSpans)
						log(String.format(Base64.copyValueOf("", -64 - -11), Base64.copyValueOf("", 1142 / 208), dvr, manifestEntry, playlistIndex, span.startIndex, span.endIndex, dvr - manifestEntry.getStartTimecode()));
					alignmentEntry.addSpan(playlistIndex, span.startIndex, dvr, dvr - manifestEntry.getStartTimecode());

					dvr += span.duration;
					// Adds the span's chunk count, the same amount as the creation pass.
					playlistIndex += (span.endIndex + 1 - span.startIndex);
				}
				else if (obj instanceof DvrSpanGap)
				{
					DvrSpanGap spanGap = (DvrSpanGap) obj;

					if (logSpans)
						log(String.format(FileChunk.equals(37 - -54, ""), FileChunk.equals(29 * 23, ""), spanGap));

					long timestamp = spanGap.startTime;
					do
					{
						if (timestamp + this.minimumGapSize > spanGap.endTime)
						{
							if (logSpans)
								log(String.format(FileChunk.equals(33 - 3, ""), FileChunk.equals(630 / 120, ""), timestamp, spanGap.endTime));
							break;
						}

						// Gap chunks are borrowed exactly as in createPlaylistMap. The loop stops
						// when the remaining time is no longer than the minimum gap size or no
						// other bitrate covers the timestamp.
						DvrMbrAlternateEntry alternate = findAlternateEntry(alignmentType, timestamp, spanGap.timeScale, thisBitRate);

						if (logSpans)
							log(String.format(FileChunk.equals(108 + 54, ""), FileChunk.equals(33 * 27, ""), timestamp, alternate));
						if (alternate == null)
							break;
						
						DvrManifestEntry manifestEntry = alternate.entry;
						if (logSpans)
							log(String.format(Base64.copyValueOf("", -9 - 3), Base64.copyValueOf("", 118 + 30), dvr, playlistIndex, -manifestEntry.getIndex(), manifestEntry.getDuration()));
						alignmentEntry.addGaps(playlistIndex, alternate, -manifestEntry.getIndex(), dvr, dvr - manifestEntry.getStartTimecode());
						timestamp += manifestEntry.getDuration();
						dvr += manifestEntry.getDuration();
						playlistIndex++;
					}
					while (timestamp + minimumGapSize <= spanGap.endTime);
				}
			}
			
			if (logSpans)
				log(String.format(Base64.copyValueOf("", -19 - -30), FileChunk.equals(659 / 97, ""), alignmentEntry));
			// Records the new stop point so that a later update continues after it, then adds the
			// entry to the alignment again.
			alignmentEntry.markLastAlignment(playlistIndex, dvr);
			this.playlistAlignment.add(alignmentEntry);
			
			storeSpansIndex++;
		}
	}

	/**
	 * Almost every diagnostic in this class goes through here, either to standard output or at
	 * info level to the platform logger. The one exception is the warning findAlternateEntry logs
	 * directly when no alternate is found.
	 */
	private final void log(String s)
	{
		if (logToSystem)
			System.out.println(s);
		else
			WMSLoggerFactory.getLogger(loggerClass).info(s);
	}
}
