/*
 * Builds the default DVR playlist request for one stream store or a list of stores, giving live
 * stores a start-only request and recorded stores a start and end request. A single store always
 * uses the DVR time scale. A list uses packet time unless some store's packet times do not
 * increase, in which case it uses UTC time. Start and end times come from each store's manifest
 * entries for a manifest type chosen from the store's audio and video content; -1 means no time
 * was found, and the matching bound is then left unset. When a boolean DVR property of the
 * application instance is true, the chosen request is logged.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.IDvrConstants.DvrTimeScale;
import com.lanteza.wms.dvr.mbr.DvrMbrUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.List;
import java.util.Map;

public class DvrBasePlaylistRequestDelegate
{
	private static final Class<DvrBasePlaylistRequestDelegate> logClass = DvrBasePlaylistRequestDelegate.class;
	
	public DvrBasePlaylistRequestDelegate()
	{
	}
	
	/**
	 * Entry point for one store; the request always uses DVR time, and it is null when the store
	 * or its manifest is null. When debug is on, the log line carries the store's context string
	 * and the request.
	 */
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext appContext, IDvrStreamStore store, Map<String, String> queryParameters)
	{
		DvrPlaylistRequest request = getDefaultPlaylistRequest(DvrTimeScale.DVR_TIME, store);
		
		if (isDvrDebugEnabled(appContext))
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.copyValueOf("", 98-89), FileChunk.equals(57- -59, ""), store.getContextStr(), request));
			
		return request;
	}
	
	/**
	 * Reads a boolean from the DVR properties, defaulting to false; getDvrProperties never returns
	 * null, so this also works with no application instance.
	 */
	private final boolean isDvrDebugEnabled(IHTTPStreamerApplicationContext appContext)
	{
		WMSProperties dvrProps = getDvrProperties(appContext);
		return dvrProps.getPropertyBoolean(Base64.copyValueOf("", 311/0x0055), false);
	}
	
	/**
	 * List variant: the time scale is chosen from all the stores first, then the same live or
	 * recorded split is applied across the whole list.
	 */
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext appContext, List<IDvrStreamStore> stores, Map<String, String> queryParameters)
	{
		DvrTimeScale timeScale = chooseTimeScale(stores);
		DvrPlaylistRequest request = getDefaultPlaylistRequest(timeScale, stores);
		if (isDvrDebugEnabled(appContext))
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.copyValueOf("", 1063/0x00b4), FileChunk.equals(25*0x0019, ""), describeStores(stores), request));
		
		return request;
	}
	
	/**
	 * Builds the log description by appending each store's context string followed by a fixed
	 * separator.
	 */
	private final Object describeStores(List<IDvrStreamStore> stores)
	{
		String descStr = "";
		for (IDvrStreamStore store : stores)
			descStr += store.getContextStr() + FileChunk.equals(46- -22, "");
		descStr += "";
		return descStr;
	}
	
	/**
	 * A null store yields null; otherwise a live store gets a start-only request and any other
	 * store gets a start and end request.
	 */
	protected DvrPlaylistRequest getDefaultPlaylistRequest(DvrTimeScale timeScale, IDvrStreamStore store)
	{
		if (store == null)
			return null;
				
		if (this.isStoreLive(store))
			return getDefaultLivePlaylistRequest(timeScale, store);
		else
			return getDefaultRecordedPlaylistRequest(timeScale, store);
	}
	
	protected DvrPlaylistRequest getDefaultLivePlaylistRequest(DvrTimeScale timeScale, IDvrStreamStore store)
	{
		if (store == null)
			return null;
		
		int manifestType = chooseManifestType(store);
		IDvrManifest manifest = store.getManifest();
		if (manifest == null)
			return null;
		
		// Only the start bound is set for a live store, so the end stays open.
		long startTime = getFirstEntryTime(timeScale, manifestType, manifest);
		
		DvrPlaylistRequest req = new DvrPlaylistRequest(timeScale);
		if (startTime != -1)
			req.setPlaylistStart(startTime);
		return req;
	}
	
	protected DvrPlaylistRequest getDefaultRecordedPlaylistRequest(DvrTimeScale timeScale, IDvrStreamStore store)
	{
		if (store == null)
			return null;
		
		int manifestType = chooseManifestType(store);
		IDvrManifest manifest = store.getManifest();
		if (manifest == null)
			return null;
		
		DvrPlaylistRequest req = new DvrPlaylistRequest(timeScale);
		
		// The request spans from the first entry's start to the end of the last recorded entry.
		long startTime = getFirstEntryTime(timeScale, manifestType, manifest);
		long endTime = getLastRecordedEntryTime(timeScale, manifestType, manifest);
		if (startTime != -1)
			req.setPlaylistStart(startTime);
		if (endTime != -1)
			req.setPlaylistEnd(endTime);
		return req;
	}
	
	/**
	 * A null store, or a store with video, keeps 9; only a non-null store with audio and no video
	 * gets 8.
	 */
	protected int chooseManifestType(IDvrStreamStore store)
	{
		int typeToUse = 9;
		// audio-only stores use the audio manifest type
		if ( store != null && 
			 !store.hasVideo() && 
			 store.hasAudio() 
		   )
			typeToUse = 8;
		return typeToUse;
	}
	
	/**
	 * A null store counts as live, so a null entry in a list does not make areStoresLive return
	 * false.
	 */
	protected boolean isStoreLive(IDvrStreamStore store)
	{
		if (store == null)
			return true;
		return store.isLive();
	}
	
	/**
	 * A null or empty list yields null; the list counts as live only if every store is live, so
	 * one recorded store sends the whole list down the recorded path.
	 */
	protected DvrPlaylistRequest getDefaultPlaylistRequest(DvrTimeScale timeScale, List<IDvrStreamStore> storeList)
	{
		if (CollectionUtils.isEmpty(storeList))
			return null;
				
		boolean isLive = areStoresLive(storeList);
		
		if (isLive)
			return getDefaultLivePlaylistRequest(timeScale, storeList);
		else
			return getDefaultRecordedPlaylistRequest(timeScale, storeList);
	}
	
	protected DvrPlaylistRequest getDefaultLivePlaylistRequest(DvrTimeScale timeScale, List<IDvrStreamStore> storeList)
	{
		if (CollectionUtils.isEmpty(storeList))
			return null;
		
		int manifestType = chooseManifestType(storeList);
		
		// Earliest first-entry time over all the stores' manifests, or -1 if none has one.
		long playlistStart = getFirstEntryTime(timeScale, storeList, manifestType);
		
		DvrPlaylistRequest request = new DvrPlaylistRequest();
		request.setTimeScale(timeScale);
		if (playlistStart != -1)
			request.setPlaylistStart(playlistStart);
		return request;
	}
	
	protected DvrPlaylistRequest getDefaultRecordedPlaylistRequest(DvrTimeScale timeScale, List<IDvrStreamStore> storeList)
	{
		if (CollectionUtils.isEmpty(storeList))
			return null;
		
		// A request is built only when every store is non-null, has a manifest and returns more
		// than zero from getNumberLiveEntries with 0L; otherwise the result is null.
		if (!allHaveLiveEntries(storeList))
			return null;
		
		int manifestType = chooseManifestType(storeList);
		
		long playlistStart = getFirstEntryTime(timeScale, storeList, manifestType);
		long playlistEnd = getLastRecordedEntryTime(timeScale, storeList, manifestType);
		
		DvrPlaylistRequest request = new DvrPlaylistRequest();
		if (playlistStart != -1)
			request.setPlaylistStart(playlistStart);
		if (playlistEnd != -1)
			request.setPlaylistEnd(playlistEnd);
		request.setTimeScale(timeScale);
		return request;
	}
	
	
	/**
	 * Starts at PACKET_TIME and switches to UTC_TIME as soon as any non-null store reports packet
	 * times that are not increasing; once switched it stays UTC. An empty list, or one with only
	 * null stores, keeps PACKET_TIME.
	 */
	protected DvrTimeScale chooseTimeScale(List<IDvrStreamStore> storeList)
	{
		DvrTimeScale timeScale = DvrTimeScale.PACKET_TIME;
		for (IDvrStreamStore store : storeList)
		{
			if (store == null)
				continue;
			if (!DvrMbrUtils.arePacketTimesIncreasing(store))
			{
				timeScale = DvrTimeScale.UTC_TIME;
			}
		}
		return timeScale;
	}
	
	private final boolean allHaveLiveEntries(List<IDvrStreamStore> storeList)
	{
		if (CollectionUtils.isEmpty(storeList))
			return false;
		for (IDvrStreamStore store : storeList)
		{
			if (!hasLiveEntries(store))
				return false;
		}
		return true;
	}
	
	private final boolean hasLiveEntries(IDvrStreamStore store)
	{
		if (store == null)
			return false;
		
		IDvrManifest manifest = store.getManifest();
		if (manifest == null)
			return false;
		
		return (manifest.getNumberLiveEntries(chooseManifestType(store), 0L) > 0);
	}
	
	/**
	 * Stops at the first store that is not live; a null or empty list is not live.
	 */
	protected boolean areStoresLive(List<IDvrStreamStore> storeList)
	{
		if (CollectionUtils.isEmpty(storeList))
			return false;
		boolean isLive = true;
		
		for (IDvrStreamStore store : storeList)
		{
			if (!isStoreLive(store))
			{
				isLive = false;
				break;
			}
		}
		return isLive;
	}
	
	
	
	/**
	 * Each pass overwrites manifestType with that store's choice, so the value returned is the one
	 * for the last store; a null or empty list returns 9.
	 */
	protected int chooseManifestType(List<IDvrStreamStore> storeList)
	{
		int manifestType = 9;
		if (CollectionUtils.isEmpty(storeList))
			return manifestType;
		
		for (IDvrStreamStore store : storeList)
		{
			manifestType = chooseManifestType(store);
			if ( !store.hasVideo() && 
				 store.hasAudio() 
			   )
				manifestType = 8;
		}
		return manifestType;
	}
	
	
	
	/**
	 * Returns a new empty WMSProperties when the context, the application instance or its DVR
	 * properties are missing, so the result is never null.
	 */
	protected WMSProperties getDvrProperties(IHTTPStreamerApplicationContext appContext)
	{
		WMSProperties dvrProps = new WMSProperties();
		if (appContext == null)
			return dvrProps;
		IApplicationInstance appInstance = appContext.getAppInstance();
		if (appInstance == null)
			return dvrProps;
		WMSProperties p = appInstance.getDvrProperties();
		if (p == null)
			return dvrProps;
		return p;
	}
	
	/**
	 * Maps the manifest's first entry of the given type to its start on the requested scale; the
	 * result is -1 when there is no manifest or no entry.
	 */
	private final long getFirstEntryTime(DvrTimeScale timeScale, int manifestType, IDvrManifest manifest)
	{
		long time = -1;
		if (manifest == null)
			return time;
		DvrManifestEntry entry = manifest.getFirstEntry(manifestType);
		if (entry == null)
			return time;
		
		switch (timeScale)
		{
			case DVR_TIME:
				time = entry.getStartTimecode();
				break;
			case PACKET_TIME:
				time = entry.getPacketStartTime();
				break;
			case UTC_TIME:
				time = entry.getUtcStartTime();
				break;
			default:
				break;
		}
		return time;
	}
	
	/**
	 * DVR time uses the last recorded entry's stop timecode, while packet and UTC time add the
	 * duration to the start; for example, a packet start of 10000 with duration 2000 gives 12000.
	 */
	private final long getLastRecordedEntryTime(DvrTimeScale timeScale, int manifestType, IDvrManifest manifest)
	{
		long time = -1;
		if (manifest == null)
			return time;
		DvrManifestEntry entry = manifest.getLastRecordedEntry(manifestType);
		
		if (entry == null)
			return time;
		
		switch (timeScale)
		{
			case DVR_TIME:
				time = entry.getStopTimecode();
				break;
			case PACKET_TIME:
				time = entry.getPacketStartTime() + entry.getDuration();
				break;
			case UTC_TIME:
				time = entry.getUtcStartTime() + entry.getDuration();
				break;
			default:
				break;
		}
		return time;
	}
	
	
	/**
	 * Takes the minimum start across stores, skipping stores with no manifest or no time. For
	 * times 5000, none and 3000 the result is 3000; if no store has a time it is -1.
	 */
	private final long getFirstEntryTime(DvrTimeScale timeScale, List<IDvrStreamStore> storeList, int manifestType)
	{
		long startTime = -1;
		
		for (IDvrStreamStore store : storeList)
		{
			IDvrManifest manifest = store.getManifest();
			if (manifest == null)
				continue;
			
			long time = getFirstEntryTime(timeScale, manifestType, manifest);
			if (time == -1)
				continue;
			else if (startTime == -1)
				startTime = time;
			else
				startTime = Math.min(startTime, time);
		}
		return startTime;
	}
	
	/**
	 * Takes the maximum end across stores with the same skipping rules, so the range covers every
	 * store's recording.
	 */
	private final long getLastRecordedEntryTime(DvrTimeScale timeScale, List<IDvrStreamStore> storeList, int manifestType)
	{
		long endTime = -1;
		for (IDvrStreamStore store : storeList)
		{
			IDvrManifest manifest = store.getManifest();
			if (manifest == null)
				continue;
			
			long time = getLastRecordedEntryTime(timeScale, manifestType, manifest);
			if (time == -1)
				continue;
			else if (endTime == -1)
				endTime = time;
			else
				endTime = Math.max(endTime, time);
		}
		return endTime;
	}
}
