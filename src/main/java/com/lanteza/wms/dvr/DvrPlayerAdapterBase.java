/*
 * Supplies shared logic for DVR playback adapters that feed HTTP packetizers: picking which stored
 * version of a stream to serve, checking that a store has manifest entries to play, and fetching
 * those entries for live or recorded windows. Request times are first converted into the
 * manifest's time scale through DvrTimeScaleUtils. Start times may then be clamped to the
 * retention window or widened by the manifest's index hints. For multi-bitrate playback, manifest
 * entries are rewrapped as shifted entries that carry their source store and new playlist times,
 * optionally rebuilt from an alignment found by the session's alignment id. Other helpers estimate
 * bitrate from chunk sizes, resolve the playlist-request delegate named in DVR properties, and
 * read the DVR header atom from a chunk's bytes.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.impl.DvrPlaylistRequestDelegateFactory;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignmentManager;
import com.lanteza.wms.dvr.mbr.DvrMbrAlternateEntry;
import com.lanteza.wms.dvr.mbr.DvrMbrShiftedEntry;
import com.lanteza.wms.dvr.mbr.DvrPlaylistAlignmentEntry;
import com.lanteza.wms.dvr.mbr.DvrPlaylistAlignmentEntry.AlignerItem;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.parsers.atom.AtomBytesToTree;
import com.lanteza.wms.parsers.atom.AtomDetailParser;
import com.lanteza.wms.parsers.atom.IAtom;
import com.lanteza.wms.parsers.atom.UUIDDvrHeaderData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class DvrPlayerAdapterBase implements IDvrPlayerAdapter
{
	/*
	 * Base DVR adapter class.   
	 * Serves up playlist items to the HTTP packetizers.  
	 */
	private static final Class<DvrPlayerAdapterBase> loggerClass = DvrPlayerAdapterBase.class;

	// detail text for the warning logged when a store has no DVR manager
	private static final Object missingManagerDetail = Base64.copyValueOf("", -4 - 29);

	/**
	 * Fallback for the property read by isDebug, used only when the application properties do not
	 * set that key.
	 */
	protected boolean debug = false;
	/**
	 * Fallback for the MBR shift debug property; when the resolved value is true,
	 * dvrEntriesToShiftedEntries logs every aligner item and every resulting shifted entry.
	 */
	protected boolean debugDvrShifted = false;
	
	/*
	 * Returns if debug is enabled for the DVR adapter
	 * 
	 */
	protected boolean isDebug(IHTTPStreamerApplicationContext ctx)
	{
		// The key is a fixed constant and the field is only the default, so a property set on the
		// context overrides it.
		return ctx.getProperties().getPropertyBoolean(Base64.copyValueOf("", 117 + 29), debug);
	}

	/*
	 * Returns if debug is enabled for the custom MBR shifting.   
	 * 
	 */
	protected boolean isMbrShiftDebug(IHTTPStreamerApplicationContext ctx)
	{
		return ctx.getProperties().getPropertyBoolean(FileChunk.equals(37 + 108, ""), debugDvrShifted);
	}

    /**
     * Tries stores in a fixed order of preference: the exact versioned store when the name carries
     * a version, then the manager's default streaming store, then the highest-versioned store.
     * Returns null when there is no manager or none of the three yields a store, so callers must
     * handle null.
     */
    @Override
    public String determineStreamVersion(IDvrStreamManager streamManager, String streamName)
    {
        String version = null;

        IDvrStreamStore store = null;

        if (streamManager != null)
        {
            // A value above -1 means the name carries a version; otherwise the lookup by name is
            // skipped and only the fallbacks run.
            int desiredVersion = DvrStreamManagerUtils.parseVersionedStreamForVersion(streamName);
            if (desiredVersion > -1)
            {
                // let the store manager find the correct version for us
                store = streamManager.getStreamStore(streamName);
            }

            if (store == null)
            {
                store = streamManager.getDefaultStreamingStore();
            }

            if (store == null)
            {
                // returns the store here with the highest version number
            	store = streamManager.getHighestVersionedStore();
            }
            
            if (store != null)
            {
                version = store.getStreamName();
            }
        }
        
        return version;
    }
    
    /**
     * Uses event type 9 unless the store is audio-only, in which case 8, then delegates to the
     * overload that applies the retention window. A null store returns the requested start
     * unchanged.
     */
    protected long determineDvrStartTime(long start, IDvrStreamStore store)
    {
    	int eventMessageType = 9;
    	if (store==null)
    		return start;
    	if (!store.hasVideo() && store.hasAudio())
    		eventMessageType = 8;
		return determineDvrStartTime(eventMessageType, start, store);
    }

    /**
     * Makes the same 9/8 choice as the start-time method but applies no retention clamp; the end
     * is only snapped through getClosestStartTime. A null store returns the end unchanged.
     */
    protected long determineDvrEndTime(long end, IDvrStreamStore store)
    {
    	int eventMessageType = 9;
    	if (store==null)
    		return end;
    	if (!store.hasVideo() && store.hasAudio())
    		eventMessageType = 8;
		return store.getClosestStartTime(eventMessageType, end);
    }

    /**
     * Raises the requested start to the beginning of the retention window, but only when the store
     * reports a positive storage window; zero or less leaves the start as given. The result is
     * then snapped to the closest entry start for the given event type.
     */
    protected long determineDvrStartTime(int eventMessageType, long start, IDvrStreamStore store)
    {
        long startTime = start;

        if (store==null)
        	return startTime;
        
        int retentionSeconds = store.getDvrStorageWindowSeconds();
        if (retentionSeconds > 0)
        {
			// The current time comes from the store's purge controller, so the window follows the
			// same clock that purging uses.
			long retentionStartTime = (store.getPurgeController().getCurrentTime() / 1000) - (retentionSeconds * 1000);
			
			// Clamping to zero keeps a window longer than the elapsed time from producing a
			// negative lower bound.
			if (retentionStartTime < 0 )
				retentionStartTime = 0; 
	
			// make sure we are not trying to retrieve a segment earlier than the current version being serviced.
			// this could happen if purging occurs but the client has 'gotten behind' the existing time window
			if (start < retentionStartTime)
				startTime = retentionStartTime;
        }
        
        return store.getClosestStartTime(eventMessageType, startTime);
    }

    /**
     * Returns false for a null or unloaded store, for a store with no DVR manager (logged as a
     * warning), or for one with no manifest. A null request is replaced by a default one whose end
     * is 0, so it counts as live and only live entries from time 0 are counted. Ready means at
     * least one entry of the chosen type lies in the converted window.
     */
    public boolean isPlaylistReady(IDvrStreamStore store, DvrPlaylistRequest dvrRequest)
    {
		/*
		 * Is this DvrStreamStore ready to be 'played back' by a client?
		 * 
		 */
		if (store!=null)
		{
			if (!store.isLoaded())
				return false;
			else
			{
				IDvrStreamManager dvrManager = store.getDvrManager();
				
				if (dvrManager == null)
				{
					WMSLogger log = WMSLoggerFactory.getLogger(loggerClass);
					// The warning pairs the fixed detail text with the store so the log shows
					// which store lacks a manager.
					log.warn(String.format(FileChunk.equals(49 - -8, ""), missingManagerDetail, store));
					return false;
				}
				
				IDvrManifest manifest = store.getManifest();
				if (manifest==null)
					return false;

				if (dvrRequest == null)
					dvrRequest = new DvrPlaylistRequest();

				// Convert request time scale to its manifest's time scale
				DvrPlaylistRequest timeMapPlaylistRequest = DvrTimeScaleUtils.convertToDvrTimeScale(manifest.getTimeMap(), dvrRequest);

				// Guards against the conversion returning null; the default request then supplies
				// a start and end of 0.
				if (timeMapPlaylistRequest == null)
					timeMapPlaylistRequest = new DvrPlaylistRequest();
				
				long playlistStart = timeMapPlaylistRequest.getPlaylistStart();
				long playlistEnd = timeMapPlaylistRequest.getPlaylistEnd();
				
				// Audio type 8 is the default and video stores use 9, so a store with both is
				// judged on its video entries.
				int eventMessageType = 8;
				if (store.hasVideo()) 
					eventMessageType = 9;
				
				int numEntries = 0;
				// The live or recorded choice is made on the original request, while the window
				// times come from the converted copy.
				if (dvrRequest.isLiveRequest())
					numEntries = manifest.getNumberLiveEntries(eventMessageType, playlistStart);
				else
					numEntries = manifest.getNumberRecordedEntries(eventMessageType, playlistStart, playlistEnd);
				
				return numEntries > 0;
			}
		}
		else
			return false;
    }

    /**
     * Every store must be ready; the first store that is not ends the loop with false, and a null
     * or empty list is never ready.
     */
    public boolean isPlaylistReady(List<IDvrStreamStore> storeList, DvrPlaylistRequest dvrRequest)
    {
    	if(CollectionUtils.isEmpty(storeList))
    	{
    		return false;
    	}
    	
        for (IDvrStreamStore dvrStore : storeList)
        {
        	if(!isPlaylistReady(dvrStore, dvrRequest))
        	{
        		return false;
        	}
        }
    	
    	return true;
    }
  
    /**
     * Spans from the first entry's start to the last entry's stop, relying on the list being in
     * playlist order. Fewer than two entries gives 0, even if one entry has a duration. Example:
     * first start 1000 and last stop 7000 give 6000.
     */
    protected long calculateDuration(List<DvrMbrShiftedEntry> entries)
    {
    	long duration = 0;
    	
    	if (entries != null)
    	{
	    	int size = entries.size();
	    	if (size > 1)
	    	{
	    		// last entry time - first entry time
	    		duration = entries.get(size-1).stop - entries.get(0).start;
	    	}
    	}
    	return duration;
    }
 
	/**
	 * Estimates bitrate from at most five recorded entries beginning at playlistStart; the
	 * manifest is used without a null check, so the store must have one.
	 */
	@Override
	public int calcBitrate(IDvrStreamStore store, int mediaType, long playlistStart)
	{
		IDvrManifest mf = store.getManifest();
		List<DvrManifestEntry> entries = mf.getRecordedEntriesWithLimit(mediaType, playlistStart, 5);
		int bitrate = calcBitrate(entries);
		return bitrate;
	}

	/**
	 * Only DvrManifestChunkEntry items add bytes and duration; other entries are skipped. Example:
	 * 500000 bytes over a total duration of 4000 gives 500000*8*1000/4000 = 1000000, which is bits
	 * per second when durations are in milliseconds. Null or empty input, or a zero total
	 * duration, returns 0.
	 */
	@Override
	public int calcBitrate(List<DvrManifestEntry> entries)
	{
		int bitrate = 0;
		long bytes = 0;
		long duration = 0;
		if (entries != null && !entries.isEmpty())
		{
			for (DvrManifestEntry e : entries)
			{
				if (e instanceof DvrManifestChunkEntry)
				{
					DvrManifestChunkEntry chunkEntry = (DvrManifestChunkEntry)e;
					bytes += chunkEntry.getDvrArtifact().size;
					duration += chunkEntry.getDuration();
				}
			}
           // The product and division run in long arithmetic and are cast to int only after
           // dividing.
           if (duration > 0)
        	   bitrate = (int)(((bytes * 8) * 1000) / duration);
		}
		return bitrate;
	}    
	
    /**
     * Chooses type 9 for any store with video and 8 for an audio-only store; a store with neither,
     * or a null store, returns null.
     */
    protected List<DvrManifestEntry> getEntries(IDvrStreamStore dvrStore, DvrPlaylistRequest dvrRequest, boolean applyIndexTimecodeHint)
    {
    	List<DvrManifestEntry> entries = null;
    	
		if (dvrStore == null)
			return null;
    	
		if (dvrStore.hasVideo())
			entries = getEntries(9, dvrStore, dvrRequest, applyIndexTimecodeHint);	
    	else if (dvrStore.hasAudio())
            entries = getEntries(8, dvrStore, dvrRequest, applyIndexTimecodeHint);
        
    	return entries;
    }

    /**
     * With no request, all live entries from time 0 are returned. Otherwise entries are live only
     * when both the request and the store are live, so a live request on a store that is no longer
     * live falls through to recorded entries. When applyIndexTimecodeHint is set, start and end
     * are widened through the manifest's expand methods before the lookup.
     */
    protected List<DvrManifestEntry> getEntries(int eventMessageType, IDvrStreamStore dvrStore, DvrPlaylistRequest dvrRequest, boolean applyIndexTimecodeHint)
    {
    	List<DvrManifestEntry> entries = null;
    	
		if (dvrStore == null)
			return null;
    	
		IDvrManifest manifest = dvrStore.getManifest();
		
		if (dvrRequest == null)
		{
			entries = manifest.getLiveEntries(eventMessageType, 0);
		}
		else
		{
			boolean isLive = dvrRequest.isLiveRequest() && dvrStore.isLive();
			
			// Convert request time scale to its manifest's time scale
			DvrPlaylistRequest timeMapPlaylistRequest = DvrTimeScaleUtils.convertToDvrTimeScale(dvrStore.getManifest().getTimeMap(), dvrRequest);
	
			long playlistStart = timeMapPlaylistRequest.getPlaylistStart();
			
			if (applyIndexTimecodeHint)
				playlistStart = manifest.expandStartTime(eventMessageType, playlistStart);
			
			if (isLive)
			{
				entries = manifest.getLiveEntries(eventMessageType, playlistStart);
			}
			else
			{
			    // A recorded request with no end (end 0) reads from the start to the end of the
			    // recording.
			    if (timeMapPlaylistRequest.hasSpecifiedEnd())
			    {
					long playlistEnd = timeMapPlaylistRequest.getPlaylistEnd();
					if (applyIndexTimecodeHint)
						playlistEnd = manifest.expandEndTime(eventMessageType, playlistEnd);
				    entries = manifest.getRecordedEntries(eventMessageType, playlistStart, playlistEnd);
			    }
			    else
			    	entries = manifest.getRecordedEntries(eventMessageType, playlistStart);
			}
		}
        
    	return entries;
    }

    /**
     * Never returns null: a null context, a null application instance or missing DVR properties
     * each yield a new empty WMSProperties, so callers can read keys directly.
     */
    protected WMSProperties getDvrProperties(IHTTPStreamerApplicationContext httpSessionContext)
    {
        IApplicationInstance appInstance;

        WMSProperties props = new WMSProperties();

        if(httpSessionContext == null)
        {
            return props;
        }
        
        appInstance = httpSessionContext.getAppInstance();
        if(appInstance == null)
        {
            return props;
        }
        
        props = appInstance.getDvrProperties();
        if(props ==  null)
        {
            props = new WMSProperties();
        }

        return props;
    }
    
    /**
     * A non-empty delegate class name in the DVR properties replaces the base delegate. If the
     * factory returns null, no delegate runs and the default request comes back: DVR_TIME scale,
     * start 0 and no end, so it is treated as live.
     */
    @Override
    public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext httpSessionContext, IDvrStreamStore dvrStream, Map<String, String> queryParameters)
    {
        DvrBasePlaylistRequestDelegate dvrRequestDelegate = new DvrBasePlaylistRequestDelegate();
        DvrPlaylistRequest dvrPlaylistRequest             = new DvrPlaylistRequest();
        String dvrPlaylistRequestDelegateClass;
        
        dvrPlaylistRequestDelegateClass = getDvrProperties(httpSessionContext).
                                          getPropertyStr(FileChunk.equals(25 - 61, ""), "");
        
        if(!StringUtils.isEmpty(dvrPlaylistRequestDelegateClass))
        {
            dvrRequestDelegate = DvrPlaylistRequestDelegateFactory.createInstance(dvrPlaylistRequestDelegateClass);
        }
        
        if(dvrRequestDelegate != null)
        {
            dvrPlaylistRequest = dvrRequestDelegate.getDvrPlaylistRequest(httpSessionContext, dvrStream, queryParameters);
        }
        
        return dvrPlaylistRequest;
    }
    
    /**
     * Resolves the delegate the same way as the single-store overload, but the delegate builds one
     * request for the whole store list.
     */
    @Override
    public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext httpSessionContext, List<IDvrStreamStore>  dvrStreamList, Map<String, String> queryParameters)
    {
        DvrBasePlaylistRequestDelegate dvrRequestDelegate = new DvrBasePlaylistRequestDelegate();
        DvrPlaylistRequest dvrPlaylistRequest             = new DvrPlaylistRequest();
        String dvrPlaylistRequestDelegateClass;
        
        dvrPlaylistRequestDelegateClass = getDvrProperties(httpSessionContext).getPropertyStr(FileChunk.equals(23 * 33, ""), "");
        if(!StringUtils.isEmpty(dvrPlaylistRequestDelegateClass))
        {
            dvrRequestDelegate = DvrPlaylistRequestDelegateFactory.createInstance(dvrPlaylistRequestDelegateClass);
        }
        
        if(dvrRequestDelegate != null)
        {
            dvrPlaylistRequest = dvrRequestDelegate.getDvrPlaylistRequest(httpSessionContext, dvrStreamList, queryParameters);
        }
        
        return dvrPlaylistRequest;
    }
    
    /**
     * Accessor to the encryption delegate set on the DVR Stream Manager
     * that is associated with the DvrStreamStore
     * 
     * @param dvrStore - DvrStreamStore we're getting the encryption delegate for
     * @return DvrBaseEncryptionInfoDelegate (or custom derived class instance), or null
     */
    protected DvrBaseEncryptionInfoDelegate getChunkEncryptionDelegate(IDvrStreamStore dvrStore)
    {		
		// Yields null when the store or its manager is missing, as well as whenever the manager
		// itself has no delegate.
		if (dvrStore!=null)
		{
			IDvrStreamManager sm = dvrStore.getDvrManager();
			if (sm!=null)
				return sm.getEncryptionDelegate();
		}
		return null;
	}

    /**
     * Convert the DvrManifestEntry's coming from a DvrStreamStore into DvrMbrShiftedEntries that contain the originating DvrStreamStore
     * and the new start and stop times in the playlist
     * 
     * 
     * @param ctx
     * @param store
     * @param entries
     * @return updated entries list
     */
    protected List<DvrMbrShiftedEntry> dvrEntriesToShiftedEntries(IHTTPStreamerApplicationContext ctx, IDvrStreamStore store, List<DvrManifestEntry> entries, DvrPlaylistRequest dvrReq, DvrPlaylistAlignmentEntry alignerEntry)
    {
    	// Read once per call so every log decision in this pass uses the same setting.
    	boolean debugMbrShifts = isMbrShiftDebug(ctx);
    	
        List<DvrMbrShiftedEntry> newEntries = new ArrayList<DvrMbrShiftedEntry>();
        
        // entries must be non-null; an empty list gives an empty result.
        int size = entries.size();
        
        if (size > 0)
        {
            // The first entry's event type is used for every index lookup below, so the list is
            // expected to hold a single media type.
            int eventMessageType = entries.get(0).type;
            
        	// The last entry's index bounds how far the final direct alignment segment reads from
        	// the store.
        	int lastIndex = entries.get(size-1).getIndex();

            if (alignerEntry == null)
            {
                // No custom alignment:
                 
                // Create DvrMbrShiftedEntry's (essentially copies of DvrManifestEntry pointers
                // with the storeID added) 

	        	for (int i=0; i<size; i++)
                {
                    DvrManifestEntry e = entries.get(i);
                    
                    long start = e.getStartTimecode();
                    long stop =  e.getStopTimecode();
                    long playlistIndex = e.getIndex();

                    newEntries.add(new DvrMbrShiftedEntry(store, e, playlistIndex, start, stop));
                }
            }
            else
            {
            	// Custom alignment:
            	//
            	
            	IDvrConstants.DvrTimeScale timeScale = IDvrConstants.DvrTimeScale.PACKET_TIME;
            	// Without a request the scale stays PACKET_TIME and the start 0, so isEntryInRange
            	// keeps every entry whose packet time plus 100 is not negative.
            	long playlistStart = 0;
            	if (dvrReq != null)
            	{
            		timeScale = dvrReq.getTimeScale();
            		playlistStart = dvrReq.getPlaylistStart();
            	}
            	
            	// Copied to an array so each item can look ahead to the next item's playlist
            	// index.
            	AlignerItem[] alignerItems = alignerEntry.getStoreItems().toArray(new AlignerItem[0]);
            	if (debugMbrShifts)
				{
                    WMSLogger log = WMSLoggerFactory.getLogger(loggerClass);
					for (AlignerItem ai : alignerItems)
						log.info(Base64.copyValueOf("", 1381 / 205) + ai);
				}

            	// Find and use the alignment segment for this store on this pass (could be 0,1...,n alignment segments)
            	//
            	if (alignerItems.length > 0)
            	{
		            for (int i=0; i<alignerItems.length; i++)
		            {
		                AlignerItem ai = alignerItems[i];
		        		// A non-null alternate entry means this playlist slot is filled from
		        		// another feed's store, looked up there by the alternate entry's index.
		        		DvrMbrAlternateEntry ae = ai.altEntry;
		
		                if (ae != null)
		                {
		                	IDvrStreamStore altFeedStore = ae.store;
		                	DvrManifestEntry rawManiEntry = altFeedStore.getRecordedEntryByIndex(eventMessageType, ae.entry.getIndex());
		                	if (rawManiEntry == null)
		                	{
		                        WMSLogger log = WMSLoggerFactory.getLogger(loggerClass);
		                        log.warn(String.format(FileChunk.equals(9 * 31, ""), ae));
		                	}
		                	else
		                	{
			    				boolean inRange = isEntryInRange(timeScale, playlistStart, rawManiEntry);
			    		    	if (inRange)
			    		    	{
				                	// The alternate entry is placed at the item's own dvrStart and
				                	// playlist index and lasts its raw duration.
				                	long shiftedStart = ai.dvrStart;
				                	long shiftedStop = shiftedStart + rawManiEntry.getDuration();
				                	newEntries.add(new DvrMbrShiftedEntry(altFeedStore, rawManiEntry, ai.playlistIndex, shiftedStart, shiftedStop));
			    		    	}
		                	}
		                }
		                else
		                {
		                	// this is a 'direct' segment that doesn't come from another feed
		                	
		                	if (i == (alignerItems.length-1))
		                	{
			                	// The last alignment segment that occurs in the store, add all remaining entries
		                		
		        		    	long shiftedStart = ai.dvrStart;
		        		    	// Reads from the item's store index through lastIndex with
		        		    	// back-to-back times; each index advances playlistIndex even when
		        		    	// its entry is missing or out of range, but only kept entries
		        		    	// advance shiftedStart. Example: dvrStart 0 and durations of 2000
		        		    	// and 2000 give spans 0 to 2000 and 2000 to 4000.
		        		    	long playlistIndex = ai.playlistIndex;

		        		        for(int n=(int)ai.storeIndex; n<=lastIndex; n++)
		        		        {
		                            DvrManifestEntry lastManiEntry = store.getRecordedEntryByIndex(eventMessageType, n);
		                            
		                            if (lastManiEntry != null)
		                            {
				    					boolean inRange = isEntryInRange(timeScale, playlistStart, lastManiEntry);
				    			    	if (inRange)
				    			    	{     
				    		    			long shiftedStop = shiftedStart+lastManiEntry.getDuration();
				                            newEntries.add(new DvrMbrShiftedEntry(store, lastManiEntry, playlistIndex, shiftedStart, shiftedStop));
				                            shiftedStart = shiftedStop;
				                        }
			                        }
		                            playlistIndex++;
		                        }
		                        playlistIndex++;
		                	}
		                	else
		                	{
		                		// An alignment segment that occurs in the middle of the final play list
		                		
					        	long entryCount = alignerItems[i+1].playlistIndex - ai.playlistIndex;
					        	// The segment fills the slots up to the next item: a next
					        	// playlistIndex of 14 minus this item's 10 gives 4 entries, read
					        	// from this item's store index onward.
					        	long shiftedStart = ai.dvrStart;
					        	long playlistIndex = ai.playlistIndex;
					            long shiftedStop;
					            
					            for(int n=0; n<entryCount; n++)
					            {
					            	// An exception from a lookup is printed and the loop continues
					            	// with the next slot, so one bad index does not abort the
					            	// whole pass.
					            	try
					            	{
					            		DvrManifestEntry rawManiEntry = store.getRecordedEntryByIndex(eventMessageType, (int)(ai.storeIndex+n));
						                if (rawManiEntry != null)
						                {
					    					boolean inRange = isEntryInRange(timeScale, playlistStart, rawManiEntry);
					    			    	if (inRange)
					    			    	{   
					                            shiftedStop = shiftedStart+rawManiEntry.getDuration();                            
					                            newEntries.add(new DvrMbrShiftedEntry(store, rawManiEntry, playlistIndex, shiftedStart, shiftedStop));
					                            shiftedStart = shiftedStop;
					    			    	}
						                }
							            playlistIndex++;
					                }
					            	catch(Exception e)
					            	{
					            		e.printStackTrace();
									}
					            }
		                	}
		                }
		            }
            	}

                // Logs the finished shifted list, one entry per line, for comparison with the
                // aligner items logged earlier.
                if (debugMbrShifts)
                {
                    WMSLogger log = WMSLoggerFactory.getLogger(loggerClass);
					for (DvrMbrShiftedEntry nme : newEntries)
						log.info(FileChunk.equals(63 * 35, "") + nme);
                }
            }
        }

        return newEntries;
    }

    /**
     * Drops only entries that lie well before the requested start: in PACKET_TIME an entry is out
     * when packetTime+100 < playlistStart, in UTC_TIME when utcTime+1000 < playlistStart; any
     * other scale keeps every non-null entry. Example: start 5000 and packetTime 4950 give 5050,
     * kept; packetTime 4800 gives 4900, dropped.
     */
    private final boolean isEntryInRange(IDvrConstants.DvrTimeScale timeScale, long playlistStart, DvrManifestEntry rawManiEntry)
    {
    	boolean inRange = true;
    	
        if (rawManiEntry == null)
        	inRange = false;
        else if (timeScale == IDvrConstants.DvrTimeScale.PACKET_TIME && (rawManiEntry.packetTime+100) < playlistStart)
        	inRange = false;
        else if (timeScale == IDvrConstants.DvrTimeScale.UTC_TIME && (rawManiEntry.utcTime+1000) < playlistStart)
        	inRange = false;

        return inRange;
    }
    
    /**
     * Follows session, then DVR session info, then its alignment id into DvrMbrAlignmentManager; a
     * null session or session info returns null.
     */
    @Override
    public IDvrMbrPlaylistAlignment getPlaylistAlignment(IHTTPStreamerSession session)
    {
		IDvrMbrPlaylistAlignment alignment = null;

		if (session == null)
			return alignment;

    	DvrSessionInfo dvrSessionInfo = session.getDvrSessionInfo();
		if (dvrSessionInfo == null)
			return alignment;

		String playlistAlignmentId = dvrSessionInfo.getPlaylistAlignmentId();
    	alignment = DvrMbrAlignmentManager.getDvrMbrPlaylistAlignment(playlistAlignmentId);
    	
    	return alignment;
    }

	/**
	 * Parses the chunk bytes into an atom tree, finds a container atom, then inside it the uuid
	 * atom matching DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES, and parses that as the DVR header.
	 * Empty bytes or either atom missing give null.
	 */
	protected UUIDDvrHeaderData getChunkHeader(DvrChunk chunk)
	{
		byte[] bytes = chunk.getBytes();
		
		if (bytes.length == 0)
			return null;

		IAtom rootAtom = new AtomBytesToTree().bytesToAtoms(bytes);

		IAtom containerAtom = rootAtom.getAtom(FileChunk.equals(657 / 101, ""));
    	if (containerAtom == null)
    		return null;
		
		IAtom uuidAtom = containerAtom.getAtom(FileChunk.equals(114 + 88, ""), DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES);
    	if (uuidAtom == null)
    		return null;

    	UUIDDvrHeaderData headerData = null;	
		headerData = AtomDetailParser.parseUUIDDvrHeader(uuidAtom); 
		
		return headerData;
	}
}
