package com.lanteza.wms.dvr.mbr;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrStreamStore;

import java.util.Set;

/**
 * The interface for all playlist alignment classes. The alignment determines
 * how stores are aligned for any given playlist.
 *
 */
public interface IDvrMbrPlaylistAlignment {
    public int getAlignmentType();

    public IDvrConstants.DvrTimeScale getTimeScale();

    public WMSProperties getProperties();

    public Set<Long> getBitRates();

    public IDvrStreamStore getStore(Long bitrate);

    public DvrPlaylistAlignmentEntry getAlignmentByBitrate(Long bitrate);

    public void add(DvrPlaylistAlignmentEntry item);

    public String getId();

    public int size();

    /**
     * Get the playlist alignment entry for a given stream
     * 
     * @param streamName
     *            The stream name
     */
    public DvrPlaylistAlignmentEntry get(String streamName);

    /**
     * Get a AlignedEntry from the store by index. This is an absolute index.
     * 
     * @param store
     *            The store
     * @param absStoreIndex
     *            The absolute store index
     */
    public DvrMbrAlignedEntry getAlignedEntryByIndex(IDvrStreamStore store, long absStoreIndex);

    /**
     * Get a AlignedEntry from the store by time.
     * 
     * @param store
     *            The store
     * @param time
     *            The time
     */
    public DvrMbrAlignedEntry getAlignedEntryByTime(IDvrStreamStore store, long time);

    /**
     * Get the playlist index for an absolute store index.
     * 
     * @param store
     *            The store
     * @param absStoreIndex
     *            The absolute store index
     */
    public long getPlaylistIndexByStoreIndex(IDvrStreamStore store, long absStoreIndex);

    public int getMinimumGapSize();

    /**
     * Get the set of bitrates that are higher than the provided bitrate.
     * 
     * @param bitrate
     *            The reference bitrate
     */
    public Set<Long> getHigherBitRates(Long bitrate);

    /**
     * Get the set of bitrates that are lower than the provided bitrate.
     * 
     * @param bitrate
     *            The reference bitrate
     */
    public Set<Long> getLowerBitRates(Long bitrate);

}
