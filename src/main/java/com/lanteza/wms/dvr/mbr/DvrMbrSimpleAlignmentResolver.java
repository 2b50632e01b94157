package com.lanteza.wms.dvr.mbr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Set;
import java.util.TreeSet;

/**
 * Resolves the playlist alignment by spanning each store from its first to
 * its last recorded entry and aligning every store to playlist time 0.
 */
public class DvrMbrSimpleAlignmentResolver implements IDvrMbrAlignmentResolver
{
	private IDvrMbrPlaylistAlignment playlistAlignment;
	private boolean debugEnabled = false;
	private boolean logToSystem = false;
	private static final Class<DvrMbrSimpleAlignmentResolver> loggerClass = DvrMbrSimpleAlignmentResolver.class;

	public boolean isLogToSystem()
	{
		return logToSystem;
	}

	public void setLogging(boolean logToSystem, boolean debugEnabled)
	{
		this.logToSystem = logToSystem;
		this.debugEnabled = debugEnabled;
	}

	public DvrMbrSimpleAlignmentResolver(IDvrMbrPlaylistAlignment playlistAlignment)
	{
		this.playlistAlignment = playlistAlignment;
		WMSProperties properties = playlistAlignment.getProperties();
		debugEnabled = properties.getPropertyBoolean(Base64.copyValueOf("", 53 - 28), debugEnabled);
		logToSystem = properties.getPropertyBoolean(FileChunk.equals(825 / 231, ""), logToSystem);
	}

	/**
	 * Compute the alignment for all tracks in the playlist.
	 */
	@Override
	public void createAlignment()
	{
		DvrChunkSpans[] spans = getStoreSpans();
		createPlaylistMap(spans);
	}

	/*
	 * Recompute the alignment for all tracks in the playlist.
	 */
	@Override
	public void updateAlignment()
	{
		DvrChunkSpans[] spans = getStoreSpansUpdate();
		updatePlaylistMap(spans);
	}

	/**
	 * A wrapper for getting the spans for all the stores in the playlist.
	 */
	public DvrChunkSpans[] getStoreSpans()
	{
		/* sorted bitrates. */
		Set<Long> bitrates = playlistAlignment.getBitRates();
		DvrChunkSpans[] spans = new DvrChunkSpans[bitrates.size()];
		int bitrate_index = 0;
		for (Long bitrate : bitrates)
		{
			IDvrStreamStore store = playlistAlignment.getStore(bitrate);
			if (store == null)
				continue;
			spans[bitrate_index] = createSpans(store, playlistAlignment.getAlignmentType());
			if (debugEnabled)
				logSpans(FileChunk.equals(21 * 49, "") + store.getContextStr(), spans[bitrate_index]);
			bitrate_index++;

		}
		if (debugEnabled)
		{
			bitrate_index = 0;
			for (Long bitrate : bitrates)
			{
				IDvrStreamStore store = playlistAlignment.getStore(bitrate);
				if (store == null)
					continue;
				logSpans(Base64.copyValueOf("", 90 - 50) + store.getContextStr(), spans[bitrate_index]);
				bitrate_index++;
			}
		}
		return spans;
	}

	/**
	 * A wrapper for retrieving the spans of all the stores in the playlist
	 * when the alignment is updated.
	 */
	public DvrChunkSpans[] getStoreSpansUpdate()
	{
		/* sorted bitrates. */
		Set<Long> bitrates = playlistAlignment.getBitRates();
		DvrChunkSpans[] spans = new DvrChunkSpans[bitrates.size()];
		int bitrate_index = 0;

		for (Long bitrate : bitrates)
		{
			DvrPlaylistAlignmentEntry entry = playlistAlignment.getAlignmentByBitrate(bitrate);
			IDvrStreamStore store = playlistAlignment.getStore(bitrate);
			if (store == null)
				continue;
			spans[bitrate_index] = createSpansFromEntry(entry, store, playlistAlignment.getAlignmentType());
			if (debugEnabled)
				logSpans(FileChunk.equals(43 - 12, "") + store.getContextStr(), spans[bitrate_index]);
			bitrate_index++;

		}
		if (debugEnabled)
		{
			bitrate_index = 0;
			for (Long bitrate : bitrates)
			{
				IDvrStreamStore store = playlistAlignment.getStore(bitrate);
				if (store == null)
					continue;
				logSpans(Base64.copyValueOf("", 60 - 16) + store.getContextStr(), spans[bitrate_index]);
				bitrate_index++;
			}
		}
		return spans;
	}

	/*
	 * Debug method for spans.
	 */
	private final void logSpans(String contextStr, DvrChunkSpans spans)
	{
		int size = spans.size();
		for (int index = 0; index < size; index++)
		{
			DvrChunkSpan span = spans.get(index);
			logMessage(String.format(Base64.copyValueOf("", -10 - 37), contextStr, spans.identifier, index, span));
		}
		logGaps(contextStr + " " + spans.identifier, spans.gaps);
	}

	/*
	 * Debug method for gaps.
	 */
	private final void logGaps(String contextStr, TreeSet<DvrSpanGap> gaps)
	{
		for (DvrSpanGap gap : gaps)
		{
			logMessage(String.format(Base64.copyValueOf("", 97 - 87), contextStr, gap));
		}
	}

	/**
	 * Factory method call to generate a new complete set of DvrChunkSpans for
	 * an entire store.
	 */
	private final DvrChunkSpans createSpans(IDvrStreamStore store, int alignmentType)
	{
		/* lock the store. */
		synchronized (store)
		{
			DvrChunkSpans spans = new DvrChunkSpans(store.getStreamName());
			IDvrManifest manifest = store.getManifest();
			DvrManifestEntry firstEntry = manifest.getFirstEntry(alignmentType);
			DvrManifestEntry lastEntry = manifest.getLastRecordedEntry(alignmentType);

			if (firstEntry != null && lastEntry != null)
			{
				long span_duration = lastEntry.getStopTimecode() - firstEntry.getStartTimecode();
				DvrChunkSpan span = new DvrChunkSpan(firstEntry.getIndex(), lastEntry.getIndex(), span_duration, firstEntry.getStartTimecode(), firstEntry.getPacketStartTime(), firstEntry.getUtcStartTime());
				spans.addSpan(span);
			}
			return spans;
		}
	}

	/**
	 * Factory method call to generate a new complete set of DvrChunkSpans for
	 * an entire store.
	 */
	private final DvrChunkSpans createSpansFromEntry(DvrPlaylistAlignmentEntry entry, IDvrStreamStore store, int alignmentType)
	{
		/* the entry is currently unused. */
		return createSpans(store, alignmentType);
	}

	/**
	 * Given the chunk spans of every store in bitrate order, align all of the
	 * stores to playlist time.
	 * 
	 * @param spans
	 *            The chunk spans.
	 */
	public void createPlaylistMap(DvrChunkSpans[] spans)
	{
		/* sorted bitrates. */
		Set<Long> bitrates = playlistAlignment.getBitRates();
		if (ArrayUtils.isEmpty(spans) || CollectionUtils.isEmpty(bitrates))
			return;

		int alignmentType = playlistAlignment.getAlignmentType();
		int bitrate_index = 0;
		for (Long bitrate : bitrates)
		{
			IDvrStreamStore store = playlistAlignment.getStore(bitrate);
			IDvrManifest manifest = store.getManifest();
			DvrChunkSpans storeSpans = spans[bitrate_index];
			if (debugEnabled)
				logMessage(String.format(FileChunk.equals(322 / 85, ""), Base64.copyValueOf("", 22 - 29), bitrate, store.getStreamName()));
			DvrPlaylistAlignmentEntry playlistEntry = new DvrPlaylistAlignmentEntry(playlistAlignment, store, bitrate);
			int playlistIndex = 0;
			long dvrTime = 0;
			for (DvrChunkSpan span : storeSpans.getSpans())
			{
				if (debugEnabled)
					logMessage(String.format(FileChunk.equals(-4 - 45, ""), FileChunk.equals(852 / 145, ""), playlistIndex, dvrTime));

				DvrManifestEntry manifestEntry = manifest.getRecordedEntryByIndex(alignmentType, (int) span.startIndex);

				if (manifestEntry == null)
				{
					logMessage(String.format(Base64.copyValueOf("", 41 - 37), FileChunk.equals(650 / 174, ""), span));
					continue;
				}
				// The delta aligns this store to playlist time 0.
				if (debugEnabled)
					logMessage(String.format(Base64.copyValueOf("", 1 + 110), FileChunk.equals(78 + 100, ""), dvrTime, manifestEntry, playlistIndex, span.startIndex, dvrTime - manifestEntry.getStartTimecode()));
				playlistEntry.addSpan(playlistIndex, span.startIndex, dvrTime, dvrTime - manifestEntry.getStartTimecode());

				dvrTime += span.duration;
				playlistIndex += span.endIndex - span.startIndex + 1;
			}
			// Record the next playlist index and DVR time after this
			// alignment.
			playlistEntry.markLastAlignment(playlistIndex, dvrTime);
			playlistAlignment.add(playlistEntry);
			bitrate_index++;
		}
	}

	/**
	 * Not implemented; updating the playlist map does nothing.
	 */
	public void updatePlaylistMap(DvrChunkSpans[] spans)
	{

	}

	/*
	 * Debug helper.
	 */
	private final void logMessage(String message)
	{
		if (logToSystem)
			System.out.println(message);
		else
			WMSLoggerFactory.getLogger(loggerClass).info(message);
	}

}
