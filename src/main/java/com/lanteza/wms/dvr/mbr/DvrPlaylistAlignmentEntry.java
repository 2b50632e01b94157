package com.lanteza.wms.dvr.mbr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrStreamStore;

import java.util.Collection;
import java.util.TreeMap;

/**
 * Each instance of this class represents a single store entry that has been
 * aligned for the playlist namespace. This is simply a mapping of indexes for
 * spans and gaps that have been coalesced for playlist time.
 */
public class DvrPlaylistAlignmentEntry {
    public class AlignerItem {
        public long playlistIndex;
        public long storeIndex;
        public long dvrStart;
        public long delta;
        public DvrMbrAlternateEntry altEntry;

        /*
         * A deposit box of data from the aligner. This data is either a span or
         * a gap.
         */
        public AlignerItem(long playlistIndex, long storeIndex, long dvrStart, long delta, DvrMbrAlternateEntry altEntry) {
            this.playlistIndex = playlistIndex;
            this.storeIndex = storeIndex;
            this.dvrStart = dvrStart;
            this.delta = delta;
            this.altEntry = altEntry;
        }

        @Override
        public String toString() {
            if (altEntry == null)
                return String.format(FileChunk.equals(165 / 40, ""), playlistIndex, storeIndex, dvrStart, delta);
            else
                return String.format(Base64.copyValueOf("", 61 * 29), playlistIndex, dvrStart, delta, altEntry);

        }
    }

    private String streamName;
    private IDvrStreamStore store;
    private long bitRate;
    private final TreeMap<Long, AlignerItem> storeItems = new TreeMap<Long, AlignerItem>();
    private final TreeMap<Long, Long> timeToPlaylistIndex = new TreeMap<Long, Long>();
    private final TreeMap<Long, Long> absStoreIndexToPlaylistIndex = new TreeMap<Long, Long>();
    private IDvrMbrPlaylistAlignment alignment;
    /*
     * This is the last DVR timecode that was aligned to playlist time.
     */
    private long lastAlignmentTime = 0;
    /* the absolute index of the last frame aligned for playlist time */
    private int lastAlignmentStoreIndex = 0;
    /*
     * The index for the next span that will be created for a currently running
     * playlist
     */
    private int nextPlaylistIndex = 0;
    /*
     * The next time for the next item that will be created for a currently
     * running playlist
     */
    private long nextPlaylistDvrTime = 0;

    public DvrPlaylistAlignmentEntry(IDvrMbrPlaylistAlignment alignment, IDvrStreamStore store, long bitRate) {
        this.alignment = alignment;
        this.store = store;
        streamName = store.getStreamName();
        this.bitRate = bitRate;
    }

    public String getStreamName() {
        return streamName;
    }

    public Collection<AlignerItem> getStoreItems() {
        return storeItems.values();
    }

    public Long getBitRate() {
        return bitRate;
    }

    public IDvrStreamStore getStore() {
        return store;
    }

    /**
     * Called from the aligner to associate a DVR time for the last alignment.
     * 
     * @param lastTime
     *            The DVR time of the last alignment
     */
    public void setLastAlignmentTime(long lastTime) {
        lastAlignmentTime = lastTime;
    }

    /**
     * Maps a span starting at the given store index and DVR time to a playlist
     * index.
     * 
     * @param playlistIndex
     *            The playlist index of the span
     * @param startIndex
     *            The store index the span starts at
     * @param time
     *            The playlist DVR time of the span
     * @param delta
     *            The time difference between playlist and store time
     */
    public void addSpan(long playlistIndex, long startIndex, long time, long delta) {
        AlignerItem item = new AlignerItem(playlistIndex, startIndex, time, delta, null);
        storeItems.put(playlistIndex, item);
        timeToPlaylistIndex.put(time, playlistIndex);
        absStoreIndexToPlaylistIndex.put(Math.abs(startIndex), playlistIndex);
    }

    public void addGaps(long playlistIndex, DvrMbrAlternateEntry alternateEntry, long startIndex, long time, long delta) {
        AlignerItem item = new AlignerItem(playlistIndex, startIndex, time, delta, alternateEntry);
        storeItems.put(playlistIndex, item);
        timeToPlaylistIndex.put(time, playlistIndex);
        /* don't associate index because this is a gap */
    }

    /**
     * Does the playlist store have the index? This will only be true for
     * non-gap entries.
     */
    public boolean hasEntry(long playlistIndex) {
        AlignerItem item = CollectionUtils.floorValue(storeItems, playlistIndex);
        if (item != null)
            return (item.altEntry == null);
        return false;
    }

    /**
     * Does the playlist store have an alternate for the index?
     */
    public boolean hasAlternative(long playlistIndex) {
        AlignerItem item = storeItems.get(playlistIndex);
        if (item != null)
            return (item.altEntry != null);
        return false;
    }

    /**
     * Does the store have an entry mapped playlist time?
     */
    public boolean hasEntryByTime(long time) {
        Long floorTime = CollectionUtils.floorKey(timeToPlaylistIndex, time);
        if (floorTime == null)
            return false;

        Long idx = timeToPlaylistIndex.get(floorTime);
        if (idx == null)
            return false;

        AlignerItem item = storeItems.get(idx);
        if (item != null)
            return (item.altEntry == null);
        return false;
    }

    /**
     * Does the playlist store have an alternate for the playlist index
     * associated with this time?
     */
    public boolean hasAlternativeByTime(long time) {
        Long floorTime = CollectionUtils.floorKey(timeToPlaylistIndex, time);
        if (floorTime == null)
            return false;

        Long idx = timeToPlaylistIndex.get(floorTime);
        if (idx == null)
            return false;

        AlignerItem item = storeItems.get(idx);
        if (item != null)
            return (item.altEntry != null);
        return false;
    }

    /**
     * The store index either equals the playlist index or it is adjusted in the
     * case of a gap.
     */

    public long getStoreIndex(long idx) {
        Long floorIndex = CollectionUtils.floorKey(storeItems, idx);
        if (floorIndex == null)
            return idx;

        AlignerItem item = storeItems.get(floorIndex);
        return idx - (floorIndex - item.storeIndex);
    }

    /**
     * Get the applicable playlist index for a given absolute store index
     */
    public long getPlaylistIndex(long absStoreIndex) {
        Long floorStoreIndex = CollectionUtils.floorKey(absStoreIndexToPlaylistIndex, absStoreIndex);
        if (floorStoreIndex == null)
            return -1;

        Long idx = absStoreIndexToPlaylistIndex.get(floorStoreIndex);
        if (idx == null)
            return -1;

        long rel_delta = absStoreIndex - floorStoreIndex;

        return idx + rel_delta;
    }

    /**
     * Given an arbitrary time, find the time that is adjusted to the correct
     * value for the selected store. The difference is that the time received
     * in is not adjusted for this store.
     * 
     * @param time
     *            The time adjusted for playlist 0
     */
    public long getStoreAdjustedTime(long time) {
        Long floorTime = CollectionUtils.floorKey(timeToPlaylistIndex, time);
        if (floorTime == null)
            return time;

        Long idx = timeToPlaylistIndex.get(floorTime);
        if (idx == null)
            return time;

        AlignerItem item = storeItems.get(idx);
        return time - item.delta;
    }

    /**
     * The store delta that applies for the given playlist index
     */
    public long getStoreDelta(long playlistIndex) {
        AlignerItem item = CollectionUtils.floorValue(storeItems, playlistIndex);
        if (item == null)
            return 0;
        return item.delta;
    }

    /**
     * Compute the delta since the last alignment. This is a dvr timecode value.
     */
    public long getDeltaSinceLastAlignment(int type) {
        long currentTime = store.getManifest().getDvrTime(type);
        long delta = currentTime - lastAlignmentTime;
        return delta;
    }

    /**
     * Associate the last alignment context with this entry.
     * 
     * @param nextIndex
     *            The next playlist entry - this is the first index after this
     *            alignment
     * @param nextTime
     *            The next DVR time - this is the time after this alignment
     */
    public void markLastAlignment(int nextIndex, long nextTime) {
        nextPlaylistIndex = nextIndex;
        nextPlaylistDvrTime = nextTime;

        /* This is the DVR time of the end of the newest packet */
        DvrManifestEntry last = store.getManifest().getLastRecordedEntry(alignment.getAlignmentType());
        if (last != null) {
            lastAlignmentTime = last.getStopTimecode();
            lastAlignmentStoreIndex = last.getIndex();
        }
    }

    /**
     * The last playlist index used by this entry for an alignment.
     */
    public long getLastPlaylistIndex() {
        if (storeItems.isEmpty())
            return -1;
        return storeItems.lastKey();
    }

    public int getLastAlignmentStoreIndex() {
        return lastAlignmentStoreIndex;
    }

    public int getNextPlaylistIndex() {
        return nextPlaylistIndex;
    }

    public long getNextPlaylistDvrTime() {
        return nextPlaylistDvrTime;
    }

    public IDvrConstants.DvrTimeScale getTimeScale() {
        return alignment.getTimeScale();
    }

    @Override
    public String toString() {
        String serial = Base64.copyValueOf("", 1333 / 215) + bitRate + Base64.copyValueOf("", 35 - 61) + streamName + Base64.copyValueOf("", 47 * 7);
        for (Long key : storeItems.keySet()) {
            AlignerItem ai = storeItems.get(key);
            serial += String.format(Base64.copyValueOf("", 3 * 49), key, ai);
        }

        return serial;

    }
}
