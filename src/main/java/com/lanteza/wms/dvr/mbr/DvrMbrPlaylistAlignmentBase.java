/*
 * Resolves a playlist index or time requested for one bitrate rendition to a recorded entry, taken
 * from that rendition's own store or, when it has none, from another rendition. The constructor
 * pairs bitrates with stores, registers as a recording listener on every store's DVR manager, and
 * reads gap sizes, debug flags and the time scale from the application's DVR properties.
 * Subclasses fill the entry maps through add and supply recalculateAlignment. The synchronized
 * lookups may call it before resolving or when the chosen store lacks the entry. They then search
 * lower bitrates, nearest first, and then higher bitrates in ascending order.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrChannelManifest;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrRecordingListener;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.TimeMapRecord;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public abstract class DvrMbrPlaylistAlignmentBase implements IDvrRecordingListener, IDvrMbrPlaylistAlignment
{
	private static final Class<DvrMbrPlaylistAlignmentBase> loggerClass = DvrMbrPlaylistAlignmentBase.class;
    
    /**
     * Defaults that the constructor may replace from properties; getMinimumGapSize returns one of
     * them depending on the current time scale.
     */
    protected int minimumPacketTimeGapSize = 100;
    protected int minimumUtcTimeGapSize = 750;
    
    /**
     * Keyed by stream name for direct lookup; add keeps it in step with sortedMap.
     */
    protected final HashMap<String, DvrPlaylistAlignmentEntry> streamMap = new HashMap<String, DvrPlaylistAlignmentEntry>();

    /**
     * Keyed by bitrate, so iteration runs from lowest to highest bitrate, which the before/after
     * searches and needsRecalculated depend on. A second entry with an equal bitrate replaces the
     * first here but not in streamMap.
     */
    protected final TreeMap<Long, DvrPlaylistAlignmentEntry> sortedMap = new TreeMap<Long, DvrPlaylistAlignmentEntry>();
    /**
     * Built in the constructor; a repeated bitrate keeps only the last store paired with it.
     */
    protected TreeMap<Long, IDvrStreamStore> orderedStores = new TreeMap<Long, IDvrStreamStore>();

    /**
     * Passed to every recorded-entry lookup and to getDeltaSinceLastAlignment; the constructor
     * switches it to 8 when any store has no video.
     */
    protected int alignmentType = 9;
    
    protected IDvrConstants.DvrTimeScale timeScale = IDvrConstants.DvrTimeScale.PACKET_TIME;
    
    protected String id;
    
	protected boolean doDebug = false;
	protected boolean doAlignmentResolutionDebug = false;
	protected WMSProperties properties = new WMSProperties();
    
    /**
     * Bitrates and stores are paired by list position, so stores needs at least as many elements
     * as bitRates or get throws. The id is then derived from the stores in ascending bitrate
     * order.
     */
    public DvrMbrPlaylistAlignmentBase(List<Long> bitRates, List<IDvrStreamStore> stores)
    {
    	int x = 0;
        for (Long bitrate : bitRates) {
        	orderedStores.put(bitrate, stores.get(x++));
        }
        
        id = DvrMbrAlignmentManager.determineId(orderedStores.values());
        
        // Every store in the list is registered, including any beyond the length of bitRates.
        for(IDvrStreamStore store : stores)
        	store.getDvrManager().addDvrRecordingListener(this);

        IApplicationInstance appInstance = null;
        // Properties come from the first store whose app instance is non-null; if none has one,
        // the defaults above stay in force.
        for(IDvrStreamStore store : stores)
        {
        	if(appInstance == null)
        		appInstance = store.getAppInstance();
        	
        	if(store.hasVideo() == false)
        		this.alignmentType = 8;
        }

        if(appInstance != null)
        {
        	properties.putAll(appInstance.getDvrProperties());
        }
    	
    	// Each setting falls back to the value already in its field when the property is absent.
    	minimumPacketTimeGapSize = properties.getPropertyInt(FileChunk.equals(366 / 58, ""), minimumPacketTimeGapSize);
    	minimumUtcTimeGapSize = properties.getPropertyInt(FileChunk.equals(991 / 151, ""), minimumUtcTimeGapSize);

    	// This reads before doDebug is loaded, so its default is always false, whatever the debug
    	// property holds.
    	doAlignmentResolutionDebug = properties.getPropertyBoolean(FileChunk.equals(1401 / 216, ""), doDebug);
    	doDebug = properties.getPropertyBoolean(FileChunk.equals(-23 - -48, ""), doDebug);
    	
    	// A property can force UTC time; otherwise the time scale is chosen from the stores.
    	boolean alwaysUseUtcTime = properties.getPropertyBoolean(FileChunk.equals(7 - 27, ""), false);
    	if(alwaysUseUtcTime)
    		timeScale = IDvrConstants.DvrTimeScale.UTC_TIME;
    	else
    		timeScale = DvrMbrUtils.chooseAlignmentTimeScale(stores);
    }

	public WMSProperties getProperties()
	{
		return properties;
	}
	
    /**
     * Both maps must be filled together, because lookups go by name while the searches walk the
     * map sorted by bitrate.
     */
    public void add(DvrPlaylistAlignmentEntry entry)
    {
    	streamMap.put(entry.getStreamName(), entry);
    	sortedMap.put(entry.getBitRate(), entry);
    }
    
    public DvrPlaylistAlignmentEntry get(String streamName)
    {
    	return streamMap.get(streamName);
    }
    
    public int size()
    {
    	return streamMap.size();
    }
    
    /**
     * Walks entries in ascending bitrate and stops at the store's own entry. For bitrates 300, 600
     * and 1200 with the store at 600, the result is [300]. If the store's name is not present,
     * every entry is returned.
     */
    public List<DvrPlaylistAlignmentEntry> getAlignmentsBefore(IDvrStreamStore store)
    {
    	List<DvrPlaylistAlignmentEntry> result = new ArrayList<DvrPlaylistAlignmentEntry>();
    	Iterator<DvrPlaylistAlignmentEntry> iter = sortedMap.values().iterator();
    	while(iter.hasNext()) {
    		DvrPlaylistAlignmentEntry entry = iter.next();
    		if(entry.getStreamName().equals(store.getStreamName()) == true)
    			break;
    		result.add(entry);
    	}
    	return result;
    }

    /**
     * Collects entries after the store's own entry in ascending bitrate order; if the name never
     * matches, the list stays empty.
     */
    public List<DvrPlaylistAlignmentEntry> getAlignmentsAfter(IDvrStreamStore store)
    {
    	List<DvrPlaylistAlignmentEntry> result = new ArrayList<DvrPlaylistAlignmentEntry>();
    	boolean doAdd = false;
    	Iterator<DvrPlaylistAlignmentEntry> iter = sortedMap.values().iterator();
    	while(iter.hasNext()) {
    		DvrPlaylistAlignmentEntry entry = iter.next();
    		if(entry.getStreamName().equals(store.getStreamName()) == true)
    		{
    			doAdd = true;
    			continue;
    		}
    		if(doAdd)
    			result.add(entry);
    	}
    	return result;
    }
    
    /**
     * The stream must already have been added, since a missing name makes get return null.
     */
    public synchronized long getPlaylistIndexByStoreIndex(IDvrStreamStore store, long storeIndex)
    {
    	if(doDebug)
    	{
    		WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.equals(17 * 53, ""), store.getStreamName(), storeIndex));
    		Iterator<DvrPlaylistAlignmentEntry> iter = sortedMap.values().iterator();
    		while(iter.hasNext()) 
    		{
    			DvrPlaylistAlignmentEntry entry = iter.next();
    			logManifestState(entry.getStore());
    			WMSLoggerFactory.getLogger(loggerClass).info(FileChunk.equals(53 * 49, "")+entry);
    		}
    	}
    	
    	long playlistIndex = get(store.getStreamName()).getPlaylistIndex(storeIndex);
    	return playlistIndex;
    }
    
    /**
     * Resolves a playlist index to a store and store index plus delta. With no entry for the
     * stream, the result keeps a null store, the requested index as store index and a zero delta.
     */
    public synchronized DvrMbrAlignedEntry getAlignedEntryByIndex(IDvrStreamStore store, long index)
    {
    	if(doDebug)
    	{
    		WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.equals(45 - -41, ""), store.getStreamName(), index));
    		Iterator<DvrPlaylistAlignmentEntry> iter = sortedMap.values().iterator();
    		while(iter.hasNext()) 
    		{
    			DvrPlaylistAlignmentEntry entry = iter.next();
    			logManifestState(entry.getStore());
    			WMSLoggerFactory.getLogger(loggerClass).info(FileChunk.equals(27 * 21, "")+entry);
    		}
    	}
    	
    	// Recalculates first when some entry ends before this index and lacks it, so the mappings
    	// below already cover it.
    	recalculateIfIndexMissing(index);
    	
    	DvrPlaylistAlignmentEntry playlistEntry = get(store.getStreamName());
    	boolean fallback = false;

    	IDvrStreamStore altStore = null;
    	long altStoreIndex = index;
    	long storeDelta = 0;
    	
    	if(playlistEntry != null)
    	{
    		fallback = playlistEntry.hasAlternative(index);
        	if(fallback == false)
        	{
        		altStore = store;
    			altStoreIndex = playlistEntry.getStoreIndex(index);
        		storeDelta = playlistEntry.getStoreDelta(index);

        		// The mapped index is checked against the store's recorded entries. When none is
        		// found, the alignment is rebuilt and the other renditions are searched. A
        		// negative mapped index skips this check and is returned as is.
        		if(altStoreIndex >= 0 && altStore.getRecordedEntryByIndex(alignmentType, (int)altStoreIndex) == null)
        		{
        			if(doDebug)
        				WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.equals(9 * 33, ""), index, store.getStreamName(), altStoreIndex));
        			fallback = true;
        			
        			recalculateAlignment();
        			altStore = null;
        			altStoreIndex = -1;
        			storeDelta = 0;
        		}
        	}
        	
        	if(fallback)
        	{
            	// Searches lower bitrates nearest first, then higher ones.
            	DvrPlaylistAlignmentEntry dpae = findEntryByIndex(store, index);
            	if(dpae != null)
            	{
            		altStore = dpae.getStore();
            		altStoreIndex = dpae.getStoreIndex(index);
            		storeDelta = dpae.getStoreDelta(index);

            		DvrManifestEntry altEntry = altStore.getRecordedEntryByIndex(alignmentType, (int)altStoreIndex);
            		if(doDebug)
            			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.copyValueOf("", 925 / 151), index, altStore, altStoreIndex, storeDelta, altEntry));
            		// The fallback store is dropped when it also lacks the entry, leaving a null
            		// store and index -1.
            		if(altEntry == null)
            		{
            			altStore = null;
            			altStoreIndex = -1;
            			storeDelta = 0;            			
            		}
            	}
            	else
            	{
        			if(doDebug)
        				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.copyValueOf("", 809 / 165), store, index));        				
            	}
        	}
    	}
    	
    	DvrMbrAlignedEntry entry = new DvrMbrAlignedEntry(store, index, altStore, altStoreIndex, storeDelta);

    	if(doAlignmentResolutionDebug || doDebug)
    		WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.copyValueOf("", 99 - 50), store.getStreamName(), index, entry));
    	
    	return entry;
    }
    

    /**
     * Resolves a time the same way, but maps it to an adjusted store time first. The returned
     * delta is time minus adjusted time: time 10000 adjusted to 9950 gives 50. When nothing is
     * found, the delta is the last adjustment computed, or 0.
     */
    public synchronized DvrMbrAlignedEntry getAlignedEntryByTime(IDvrStreamStore store, long time)
    {
    	if(doDebug)
    	{
    		WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.copyValueOf("", 51 + 62), store.getStreamName(), time));
    		Iterator<DvrPlaylistAlignmentEntry> iter = sortedMap.values().iterator();
    		while(iter.hasNext()) 
    		{
    			DvrPlaylistAlignmentEntry entry = iter.next();
    			logManifestState(entry.getStore());
    			WMSLoggerFactory.getLogger(loggerClass).info(FileChunk.equals(37 * 15, "")+entry);
    		}
    	}
    	
    	// Rebuilds the alignment first if the renditions have drifted apart.
    	recalculateIfNeeded();
    	
    	DvrPlaylistAlignmentEntry playlistEntry = get(store.getStreamName());
    	boolean fallback = false;
    	int altStoreIndex = -1;
    	long adjustedTime = time;
    	IDvrStreamStore altStore = null;
    	if(playlistEntry != null)
    	{
    		fallback = playlistEntry.hasAlternativeByTime(time);
        	if(fallback == false)
        	{
        		// Converts the requested time into this store's time before asking for a recorded
        		// entry at that time.
        		adjustedTime = playlistEntry.getStoreAdjustedTime(time);
        		DvrManifestEntry altEntry = store.getRecordedEntryByTime(alignmentType, adjustedTime);
        		if(altEntry != null)
        		{
        			altStoreIndex = altEntry.getIndex();
        			altStore = store;
        		}
        		else
        		{
        			if(doDebug)
        				WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.equals(99 - 58, ""), time, store.getStreamName(), adjustedTime));
        			fallback = true;
        			// The alignment is rebuilt and other renditions are searched, as in the index
        			// lookup.
        			recalculateAlignment();
        			altStore = null;
        		}
        	}
        	if(fallback)
        	{
            	DvrPlaylistAlignmentEntry dpae = findEntryByTime(store, time);
            	if(dpae != null)
            	{
            		adjustedTime = dpae.getStoreAdjustedTime(time);
            		altStore = dpae.getStore();
            		DvrManifestEntry altEntry = altStore.getRecordedEntryByTime(alignmentType, adjustedTime);
            		if(altEntry == null)
            		{
            			altStore = null;
            			altStoreIndex = -1;
            		}
            		else
            			altStoreIndex = altEntry.getIndex();
            		if(doDebug)
            			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.copyValueOf("", 457 / 105), time, altStore, adjustedTime, altEntry));
            	}
            	else
            	{
        			if(doDebug)
        				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.copyValueOf("", 6 - 2), store, time));        				
            	}
        	}
    	}
    	
    	// Unlike the index variant, the index stays -1 whenever no recorded entry was found, even
    	// for a stream with no entry.
    	DvrMbrAlignedEntry entry = new DvrMbrAlignedEntry(store, time, altStore, altStoreIndex, time-adjustedTime);

    	if(doAlignmentResolutionDebug || doDebug)
    		WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.copyValueOf("", 24 - -53), store.getStreamName(), time, entry));
    	return entry;
    }
    
    /**
     * Logs the first and last entries of manifest channel 9, whatever alignmentType is, and only
     * when doDebug is set.
     */
    private final void logManifestState(IDvrStreamStore store)
    {
		if(doDebug)
		{
			DvrChannelManifest manifest = store.getManifest().getManifestChannel(9);
			DvrManifestEntry firstEntry = manifest.getFirstEntry();
			DvrManifestEntry lastEntry = manifest.getLastRecordedEntry();
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.copyValueOf("", 14 - -35), store.getStreamName(), firstEntry.getIndex(), lastEntry.getIndex(), firstEntry, lastEntry));
		}
    }
    
    /**
     * Takes effect only with two or more entries, and stops at the first entry whose last playlist
     * index is below the requested index and which lacks it.
     */
    private final void recalculateIfIndexMissing(long index)
    {
    	boolean recalc = false;
    	DvrPlaylistAlignmentEntry[] entries = sortedMap.values().toArray(new DvrPlaylistAlignmentEntry[0]);
    	if(entries.length > 1)
    	{
        	for(DvrPlaylistAlignmentEntry entry : entries)
        	{
        		if(index > entry.getLastPlaylistIndex() && entry.hasEntry(index) == false)
        		{
        			recalc = true;
        			break;
        		}
        	}
    	}
    	
    	if(recalc)
    		recalculateAlignment();
    }
    
    private final void recalculateIfNeeded()
    {
    	if(needsRecalculated())
    		recalculateAlignment();
    }
    
    public abstract void recalculateAlignment();

    
    /**
     * Compares each entry's delta since its last alignment with that of the lowest-bitrate entry.
     * For example, 40 against 180 differs by 140, which exceeds 100, so a recalculation is needed.
     * With fewer than two entries it always returns false.
     */
    public boolean needsRecalculated()
    {
    	boolean recalculate = false;
    	DvrPlaylistAlignmentEntry[] entries = sortedMap.values().toArray(new DvrPlaylistAlignmentEntry[0]);
    	if(entries.length > 1)
    	{
        	long delta = entries[0].getDeltaSinceLastAlignment(alignmentType);
        	for(int x=1; x<entries.length; x++)
        	{
        		long deltaFromFirst = entries[x].getDeltaSinceLastAlignment(alignmentType) - delta;
        		if(Math.abs(deltaFromFirst) > 100)
        		{
        			recalculate = true;
        			break;
        		}
        	}
    	}
    	
    	return recalculate;
    }
    

    /**
     * Lower bitrates are reversed so the nearest lower rendition is tried first. Higher ones are
     * tried only when no lower rendition has the index.
     */
    private final DvrPlaylistAlignmentEntry findEntryByIndex(IDvrStreamStore store, long index)
    {
    	DvrPlaylistAlignmentEntry entry = null;
    	
    	List<DvrPlaylistAlignmentEntry> alignments = getAlignmentsBefore(store);
    	if(alignments.isEmpty() == false)
    	{
    		Collections.reverse(alignments);
    		entry = findEntryByIndexInList(index, alignments);
    	}
    	
    	if(entry == null)
    	{
    		alignments = getAlignmentsAfter(store);
	    	if(alignments.isEmpty() == false)
	    		entry = findEntryByIndexInList(index, alignments);
    	}
    	
    	return entry;
    }
    
    private final DvrPlaylistAlignmentEntry findEntryByTime(IDvrStreamStore store, long time)
    {
    	DvrPlaylistAlignmentEntry entry = null;
    	
    	List<DvrPlaylistAlignmentEntry> alignments = getAlignmentsBefore(store);
    	if(alignments.isEmpty() == false)
    	{
    		Collections.reverse(alignments);
    		entry = findEntryByTimeInList(time, alignments);
    	}
    	
    	if(entry == null)
    	{
    		alignments = getAlignmentsAfter(store);
	    	if(alignments.isEmpty() == false)
	    		entry = findEntryByTimeInList(time, alignments);
    	}
    	
    	return entry;
    }

    /**
     * Returns the first entry, in list order, covering the time, or null.
     */
    private final DvrPlaylistAlignmentEntry findEntryByTimeInList(long time, List<DvrPlaylistAlignmentEntry> alignments)
    {
    	DvrPlaylistAlignmentEntry entry = null;
    	for(DvrPlaylistAlignmentEntry dpae : alignments)
    	{
    		if(dpae.hasEntryByTime(time))
    		{
    			entry = dpae;
    			break;
    		}
    	}
    	
    	return entry;
    }
    
    /**
     * Returns the first entry, in list order, holding the index, or null.
     */
    private final DvrPlaylistAlignmentEntry findEntryByIndexInList(long index, List<DvrPlaylistAlignmentEntry> alignments)
    {
    	DvrPlaylistAlignmentEntry entry = null;
    	for(DvrPlaylistAlignmentEntry dpae : alignments)
    	{
    		if(dpae.hasEntry(index))
    		{
    			entry = dpae;
    			break;
    		}
    	}

    	return entry;
    }
    
	public String getId()
	{
		return id;
	}

	public int getAlignmentType()
	{
		return alignmentType;
	}

	/**
	 * Returns the live key view, so changes to orderedStores show through it.
	 */
	public Set<Long> getBitRates()
	{
		return this.orderedStores.keySet();
	}

	/**
	 * Bitrates strictly below the given one, copied into a new set.
	 */
	public Set<Long> getLowerBitRates(Long bitrate)
	{
		Set<Long> bitrates = orderedStores.headMap(bitrate).keySet();
		Set<Long> lower = new TreeSet<Long>();
		lower.addAll(bitrates);
		return lower;
	}

	/**
	 * tailMap includes the given bitrate, so it is removed to leave strictly higher bitrates in a
	 * new set.
	 */
	public Set<Long> getHigherBitRates(Long bitrate)
	{
		Set<Long> bitrates = orderedStores.tailMap(bitrate).keySet();
		Set<Long> higher = new TreeSet<Long>();
		higher.addAll(bitrates);
		higher.remove(bitrate);
		return higher;
	}

	public IDvrStreamStore getStore(Long bitrate)
	{
		return orderedStores.get(bitrate);
	}

	public DvrPlaylistAlignmentEntry getAlignmentByBitrate(Long bitrate)
	{
		return sortedMap.get(bitrate);
	}

	public IDvrConstants.DvrTimeScale getTimeScale()
	{
		return timeScale;
	}
	
	public void setTimeScale(IDvrConstants.DvrTimeScale timeScale)
	{
		this.timeScale = timeScale;
	}

	public int getMinimumGapSize()
	{
		if(timeScale == IDvrConstants.DvrTimeScale.UTC_TIME)
			return minimumUtcTimeGapSize;
		else
			return minimumPacketTimeGapSize;
	}

	/**
	 * A time reset in any store can shift the mappings, so the drift check runs here.
	 */
	public void timeReset(IDvrStreamStore store, long oldDvrTime, long oldPacketTime, TimeMapRecord timeMap)
	{
    	recalculateIfNeeded();
	}

	/**
	 * The other recording events need no action.
	 */
	public void recordingPaused(IDvrStreamStore store){}
	public void recordingStopped(IDvrStreamStore store){}
	public void recordingReset(IDvrStreamStore store){}
	public void recordingStarted(IDvrStreamStore store){}
	public void recordingResumed(IDvrStreamStore store){}
}
