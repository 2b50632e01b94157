/*
 * Serves DVR recordings to a player that uses a 10,000,000-ticks-per-second timescale. It builds
 * manifest text for one store or for a set of per-bitrate stores, and it returns single media
 * chunks looked up by playlist index or by timestamp. The manifest builders turn manifest entries
 * into shifted entries through the base class. They then format a header, an optional audio
 * stream, video quality levels that share one chunk timeline, and an optional protection header
 * taken from the first entry's key info. The chunk fetchers load a stored chunk, may
 * PlayReady-encrypt its packets, rewrite atoms in a deep copy, and return the result as one
 * fragment. Every store time is multiplied by 10,000 before it is written out.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyEncryptionResult;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadySampleData;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.dvr.DvrBaseEncryptionInfoDelegate;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkCreator;
import com.lanteza.wms.dvr.DvrChunkToAMFPacketParser;
import com.lanteza.wms.dvr.DvrEncryptionInfoHolder;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrPlayerAdapterBase;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.DvrStreamStoreBase;
import com.lanteza.wms.dvr.DvrTimeScaleUtils;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignedEntry;
import com.lanteza.wms.dvr.mbr.DvrMbrShiftedEntry;
import com.lanteza.wms.dvr.mbr.DvrPlaylistAlignmentEntry;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylist;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylistEntry;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia;
import com.lanteza.wms.parsers.atom.AtomBytesToTree;
import com.lanteza.wms.parsers.atom.AtomTreeToBytes;
import com.lanteza.wms.parsers.atom.IAtom;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DvrPlayerAdapterSmoothStreaming extends DvrPlayerAdapterBase
{
    /**
     * Logger category used by every log call in this class.
     */
    private final static Class<DvrPlayerAdapterSmoothStreaming> LOG_CLASS = DvrPlayerAdapterSmoothStreaming.class;
    /**
     * Passed as the first argument of every log format in this class, so all messages from this
     * adapter share one leading tag.
     */
    private static final Object LOG_PREFIX = Base64.copyValueOf("",61*27);
    

    /**
     * Passed as the last argument to PlayReadyUtils.encryptVideo for every video packet encrypted
     * by the two fragment fetchers. It is protected, so a subclass can change it before any
     * fragment is served.
     */
    protected int dvrSmoothPlayReadyH264ClearSize = 5;

	/**
	 * Tolerance handed to IDvrStreamStore.getDvrChunkNearTime, so a time lookup can match a chunk
	 * whose key is near but not equal to the requested timestamp.
	 */
	private long nearTimeTolerance = 50L;
	
    /**
     * Start time and length of one upcoming chunk, kept in store units. buildReadAheadBytes
     * multiplies both by 10,000 when it writes the read-ahead atom. For example, start 4000 and
     * duration 2000 become 40,000,000 and 20,000,000 ticks.
     */
    public class DvrStartDuration
    {
        private long startTime = 0;
        private long duration = 0;
        
        public DvrStartDuration(long startTime, long duration)
        {
            this.startTime = startTime;
            this.duration = duration;
        }
        
        @Override
        public String toString()
        {
        	// Renders both fields through a fixed format string; used only when the object is
        	// logged.
        	return String.format(Base64.copyValueOf("",13*61),startTime,duration);
        }
    }
    
	@Override
	protected boolean isDebug(IHTTPStreamerApplicationContext httpStreamerCtx) {
		if (super.isDebug(httpStreamerCtx))
			return true;

		return httpStreamerCtx.getProperties().getPropertyBoolean(FileChunk.equals(38- -16, ""), super.debug);
	}
    
	/**
	 * Builds the manifest for a single store. It returns the UTF-less platform-default bytes of
	 * the text, or null when the store is null, has no video, yields no usable video entries, or
	 * anything throws. The text is assembled in a fixed order: opening line, stream header, video
	 * stream, audio stream when present, protection header when present, closing line.
	 */
	public byte[] getAbsolutePlaylist(IHTTPStreamerApplicationContext httpStreamerCtx, IDvrStreamStore dvrStore, DvrPlaylistRequest playlistRequest)
	{
		if (dvrStore == null)
			return null;

		boolean debug = isDebug(httpStreamerCtx);
		if (debug)
			WMSLoggerFactory.getLogger(LOG_CLASS).info(String.format(Base64.copyValueOf("",917/152),LOG_PREFIX,playlistRequest,dvrStore.getContextStr()));
		
		DvrPlayerAdapterContextSmooth ctx = getSmoothContext(httpStreamerCtx);
		try
		{
			// Stays 0 unless the request converts into the store's time scale; it selects which
			// codec entry describes the streams.
			long playlistStartTimeDvrTimescale = 0;
			boolean isLive = true;
			if (playlistRequest != null)
			{
				// Non-live requests are honoured as they are, while a live request is only kept
				// live when the store itself is still live (see the check below).
				isLive = playlistRequest.isLiveRequest();
				DvrPlaylistRequest convertedPlaylistRequest = DvrTimeScaleUtils.convertToDvrTimeScale(dvrStore, playlistRequest);
				if (convertedPlaylistRequest != null)
				{
					playlistStartTimeDvrTimescale = convertedPlaylistRequest.getPlaylistStart();
				}                		
			}
			
			if (isLive && dvrStore.isLive() == false)
				isLive = false;

        	// The store manager's minimum chunk count; the live header writes one less than this
        	// value.
        	int minChunks = dvrStore.getDvrManager().getMinimumAvailableChunks();
		
            StringBuffer sb = new StringBuffer();
            sb.append(FileChunk.equals(123+99, "")).append("\n");
        
            if (dvrStore.hasVideo() == false)
            {
            	WMSLoggerFactory.getLogger(LOG_CLASS).warn(String.format(FileChunk.equals(911/173, ""),LOG_PREFIX, dvrStore));
            	return null;
            }
        
            // In this class packet type 9 is used for video entries and 8 for audio, matching the
            // encryptVideo and encryptAudio branches in the fragment fetchers.
            List<DvrManifestEntry> videoEntries = getEntries(9,dvrStore,playlistRequest,true);
        
            if (videoEntries == null || videoEntries.isEmpty())
                return null;
        
            // The codec entry active at the playlist start supplies the video and the audio codec
            // info; the same entry is reused for the audio stream below.
            DvrManifestCodecEntry videoCodecConfig = dvrStore.getManifest().getCodecEntryForTime(playlistStartTimeDvrTimescale);
                    
            DvrManifestCodecEntry manifestCodecEntry = null;
            if (videoCodecConfig != null && videoCodecConfig instanceof DvrManifestCodecEntry)
                manifestCodecEntry = videoCodecConfig;
        
            // Shifted entries carry the start, stop and index that go into the manifest; a null or
            // empty result means there is nothing to publish, so the method returns null.
            List<DvrMbrShiftedEntry> adjustedChunks = dvrEntriesToShiftedEntries(httpStreamerCtx,dvrStore, videoEntries, playlistRequest,null);
            if (CollectionUtils.isEmpty(adjustedChunks))
            	return null;
            
            // The total duration of the shifted video entries; it feeds both the window cap and
            // the non-live duration value.
            long segmentDuration = calculateDuration(adjustedChunks);
            // For example, a 60 second storage window and a 90,000 unit segment duration give
            // min(90000, 60000) = 60000. A window of zero or less gives 0.
            long dvrWindowDuration = determineDvrWindowDuration(dvrStore.getDvrStorageWindowSeconds(),segmentDuration);
            
            // Both values are converted to ticks at 10,000 per store unit, so 60000 becomes
            // 600,000,000.
            long duration3min = segmentDuration*10000L;
            long smBDuration = dvrWindowDuration*10000L;
            long timeScale = 10000000L;
            if (isLive)
            {
            	// Live output picks its seek and pause wording from the DVR and time-shift flags
            	// of the context. Non-live output below uses the seek and pause flags instead.
            	String seek = ctx.enableDvr ? FileChunk.equals(829/224, "") : Base64.copyValueOf("",192/62);
            	String pause = ctx.enableTimeShift ? Base64.copyValueOf("",87+42) : Base64.copyValueOf("",43+101);
            	
            	sb.append(String.format(Base64.copyValueOf("",475/136),ctx.dvrWindowSegments,ctx.dvrSegmentDuration,timeScale,seek,pause));
            	// The live header carries one less than the minimum available chunk count,
            	// together with the window duration in ticks.
            	sb.append(String.format(FileChunk.equals(-5-57, ""),(minChunks-1),smBDuration));
            }
            else
            {
            	String seek = ctx.enableSeek ? FileChunk.equals(43*19, "") : FileChunk.equals(41*23, "");
            	String pause = ctx.enablePause ? FileChunk.equals(87-83, "") : FileChunk.equals(15*29, "");
            	
            	sb.append(String.format(FileChunk.equals(-36+59, ""),ctx.dvrWindowSegments,ctx.dvrSegmentDuration,timeScale,seek,pause));
            	// A recorded stream reports its scaled total duration only when the context
            	// enables live; otherwise it writes 0.
            	sb.append(String.format(FileChunk.equals(86-68, ""),ctx.enableLive ? duration3min : 0L));
            }
            sb.append("\n");
            
            // A non-positive computed bitrate falls back to 400000 for video; audio below falls
            // back to 12500.
            int bitrate = calcBitrate(videoEntries);
            if (bitrate <= 0)
            	bitrate = 400000;
            
            sb.append(buildVideoStream(dvrStore,ctx,adjustedChunks,manifestCodecEntry,bitrate,null));
        
            if (dvrStore.hasAudio())
            {
                List<DvrManifestEntry> audioEntries = getEntries(8,dvrStore,playlistRequest,true);
                // This reassigns adjustedChunks, so the protection header below is built from the
                // audio entries when the store has audio, and from the video entries otherwise.
                adjustedChunks = dvrEntriesToShiftedEntries(httpStreamerCtx,dvrStore, audioEntries, playlistRequest,null);
            	bitrate = calcBitrate(audioEntries);
            	if (bitrate <= 0)
            		bitrate = 12500;
                sb.append(buildAudioStream(dvrStore,ctx,adjustedChunks,manifestCodecEntry,bitrate,null));
            }

        	// Returns an empty string when no PlayReady key is found, in which case nothing is
        	// appended.
        	String header = buildProtectionHeader(httpStreamerCtx, dvrStore, adjustedChunks);
        	if (!StringUtils.isEmpty(header))
        		sb.append(header);

        	sb.append(FileChunk.equals(62- -3, ""));
            
            
            if (debug)
            	WMSLoggerFactory.getLogger(LOG_CLASS).info(String.format(Base64.copyValueOf("",46+31),LOG_PREFIX,dvrStore.getContextStr(),sb.toString()));
            
            // Uses the platform default charset.
            return sb.toString().getBytes();
        }
        catch(Exception e)
        {
        	// Any failure while building is logged with the store context, and null is returned in
        	// place of a partial manifest.
        	WMSLoggerFactory.getLogger(LOG_CLASS).error(String.format(Base64.copyValueOf("",29-23),LOG_PREFIX,dvrStore.getContextStr()),e);
            e.printStackTrace();
            return null;
        }
	}

	/**
	 * Looks up encryption info with id 2 for the first shifted entry only, so that entry's key
	 * stands for the whole list. Only a PlayReadyKeyInfo produces output: a different info type is
	 * logged and ignored. A key without header bytes still emits the wrapper, just with an empty
	 * Base64 body. An empty list or a store without a delegate returns "".
	 */
	private final String buildProtectionHeader(IHTTPStreamerApplicationContext httpStreamerCtx,IDvrStreamStore dvrStore,List<DvrMbrShiftedEntry> shiftedEntries)
	{
		StringBuffer sb = new StringBuffer();

		DvrBaseEncryptionInfoDelegate encryptionManager =  getChunkEncryptionDelegate(dvrStore);
		
		if (encryptionManager != null && !shiftedEntries.isEmpty())
		{
        	DvrMbrShiftedEntry shiftedEntry = shiftedEntries.get(0);
            DvrManifestEntry manifestEntry = shiftedEntry.entry;
			IDvrEncryptionInfo encryptionInfo = encryptionManager.getEncryptionInfo(2, manifestEntry.getIndex(), manifestEntry, httpStreamerCtx, dvrStore);
        	if (encryptionInfo != null && (encryptionInfo instanceof PlayReadyKeyInfo) == false)
        	{
        		WMSLoggerFactory.getLogger(LOG_CLASS).warn(String.format(FileChunk.equals(122-25, ""),LOG_PREFIX,encryptionInfo));
        		encryptionInfo = null;
        	}
        		
        	if (encryptionInfo != null)
        	{
				PlayReadyKeyInfo keyInfo = (PlayReadyKeyInfo)encryptionInfo;
				// Always true after the cast above, since encryptionInfo was already checked for
				// null.
				if (keyInfo != null)
        		{
        			String base64Header = "";
        			byte[] headerBytes = keyInfo.getProtectionHeaderBytes();
        			if (headerBytes != null)
        				base64Header = Base64.encodeBytes(headerBytes,8);
        			
        			sb.append(FileChunk.equals(39*33, ""));
        			sb.append(Base64.copyValueOf("",12+10)+base64Header+Base64.copyValueOf("",-55-53)+"\n");
        			sb.append(Base64.copyValueOf("",544/111));
        		}
        	}
		}
		
		return sb.toString();
	}

    /**
     * Caps the segment duration at the requested window, which is given in seconds and multiplied
     * by 1000 to match segmentDuration's units. For example, window 30 and duration 45000 give
     * 30000; a window of 0 or less disables the cap and returns 0.
     */
    protected long determineDvrWindowDuration(int requestedDvrWindow,long segmentDuration)
    {
    	long dvrWindowDuration = 0;
        if (requestedDvrWindow > 0)
        {
            // The multiplication is done in int before widening, so the window value must stay
            // below about 2.1 million seconds.
            dvrWindowDuration = Math.min(segmentDuration, (requestedDvrWindow*1000));
        }
    	
        return dvrWindowDuration;
    }

	/**
	 * Builds one manifest for a set of bitrate streams that share a DVR manager. The audio track
	 * comes from a single primary store, and each bitrate store adds one video quality level. All
	 * quality levels share the timeline of the first store that has video entries. On any
	 * exception the method logs the error and returns an empty string.
	 */
	public String getMultibitratePlaylist(IHTTPStreamerApplicationContext httpStreamerCtx,Map<String, String> parameters, IApplicationInstance appInstance, DvrSessionInfo sessionInfo, String streamName, boolean generateAudio,SmoothStreamingLivePlaylist smoothPlaylist, DvrPlaylistRequest playlistRequest, IDvrMbrPlaylistAlignment playlistAlignment)
    {
        try
        {
            StringBuffer sb = new StringBuffer();
			boolean debug = isDebug(httpStreamerCtx);
			
			if (debug)
				WMSLoggerFactory.getLogger(LOG_CLASS).info(String.format(Base64.copyValueOf("",1260/182),LOG_PREFIX,playlistRequest,appInstance.getName(),sessionInfo,streamName));

        	String dvrManagerId = sessionInfo.getDvrManagerId();
        	int minChunks = -1;
            DvrPlayerAdapterContextSmooth ctx = getSmoothContext(httpStreamerCtx);
            
            String bitratePrimaryStreamName = null;
            int audioBitrate = 12500;
            
            String audioStreamName = smoothPlaylist.getAudioStreamName();
            String firstStreamName = null;
            // First pass over the bitrates, used only to choose the primary stream. The first
            // entry with a stream name sets the fallback name and also the default audio bitrate.
            // If any entry's name equals the playlist's audio stream name, that entry is used
            // instead.
            for(String bitrate : smoothPlaylist.getBitrates())
            {
            	int intBitrate = Integer.parseInt(bitrate);
            	SmoothStreamingLivePlaylistEntry entry = smoothPlaylist.get(bitrate);
            	String entryStreamName = entry.getStreamName();
            	if (entryStreamName == null)
            		continue;
            	
            	if (firstStreamName == null)
            	{
            		firstStreamName = entryStreamName;
            		audioBitrate = intBitrate;
            	}
            	
            	// If several entries match the audio stream name, the last match wins.
            	if (entryStreamName.equals(audioStreamName))
            	{
            		bitratePrimaryStreamName = entryStreamName;
            	}
            }
            
            if (bitratePrimaryStreamName == null)
            	bitratePrimaryStreamName = firstStreamName;
            
            IDvrStreamStore primaryStreamStore = null;
            // The primary store is looked up here; if this fails it stays null and may still be
            // filled by the first bitrate store that has audio in the loop below.
            IDvrStreamManager primaryStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrManagerId, bitratePrimaryStreamName, true);
            if (primaryStreamManager == null)
            {
            	WMSLoggerFactory.getLogger(LOG_CLASS).warn(String.format(FileChunk.equals(2-53, ""),LOG_PREFIX,appInstance == null ? "" : appInstance.getContextStr(),bitratePrimaryStreamName));
            }
            else
            {
                String dvrVersion = determineStreamVersion(primaryStreamManager,bitratePrimaryStreamName);
                primaryStreamStore = primaryStreamManager.getStreamStore(dvrVersion);
                if (primaryStreamStore == null)
                {
                	WMSLoggerFactory.getLogger(LOG_CLASS).warn(String.format(Base64.copyValueOf("",31*41),LOG_PREFIX,appInstance == null ? "" : appInstance.getContextStr(),bitratePrimaryStreamName,dvrVersion));
                }
            }
            
            Map<String,IDvrStreamStore> dvrStoreByBitrate = new HashMap<String,IDvrStreamStore>();
            List<String> bitrates = smoothPlaylist.getBitrates();
            boolean isLive = true;
            // Second pass: maps each bitrate to its store, skipping bitrates whose manager or
            // store cannot be found. One non-live store is enough to make the whole manifest
            // non-live.
            for (String bitrate : bitrates)
            {
            	SmoothStreamingLivePlaylistEntry entry = smoothPlaylist.get(bitrate);
            	IDvrStreamStore bitrateToStore = null;
            	String entryStreamName = entry.getStreamName();
            	IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrManagerId, entryStreamName, true);
            	if (streamManager == null)
            	{
                	WMSLoggerFactory.getLogger(LOG_CLASS).warn(String.format(Base64.copyValueOf("",-59-25),LOG_PREFIX,appInstance == null ? "" : appInstance.getContextStr(),entryStreamName));
                	continue;
            	}
            	
                String dvrVersion = determineStreamVersion(streamManager,entryStreamName);
            	
                bitrateToStore = streamManager.getStreamStore(dvrVersion);
            	if (bitrateToStore == null)
            	{
                	WMSLoggerFactory.getLogger(LOG_CLASS).warn(String.format(Base64.copyValueOf("",31*37),LOG_PREFIX,appInstance == null ? "" : appInstance.getContextStr(),entryStreamName,dvrVersion));
                	continue;
            	}

            	dvrStoreByBitrate.put(bitrate, bitrateToStore);
            	
            	if (bitrateToStore.isLive() == false)
            		isLive = false;
            	
            	if (primaryStreamStore == null && bitrateToStore.hasAudio())
            		primaryStreamStore = bitrateToStore;
            }
            
            // A request can turn a live manifest into a non-live one, but it can never make a
            // non-live set live.
            if (playlistRequest != null && isLive)
            {
            	isLive = playlistRequest.isLiveRequest();
            }
            
        	long smBTimeScale = 10000000L;
        	long dvrWindowDuration = 0;
            long segmentDuration = 0L;
            String audio = "";
        	// Audio is emitted only when a primary store exists and has audio; otherwise the audio
        	// section stays empty.
        	if (primaryStreamStore != null && primaryStreamStore.hasAudio())
            {
        		IDvrManifest manifest = primaryStreamStore.getManifest();
        		
        		// The request is converted with the primary store's own time map, because each
        		// store may use a different time base.
        		DvrPlaylistRequest convertedPlaylistRequest = DvrTimeScaleUtils.convertToDvrTimeScale(manifest.getTimeMap(),playlistRequest);
        		
                DvrManifestCodecEntry videoCodecConfig = manifest.getCodecEntryForTime(convertedPlaylistRequest.getPlaylistStart());
                        
                DvrManifestCodecEntry manifestCodecEntry = null;
                if (videoCodecConfig != null && videoCodecConfig instanceof DvrManifestCodecEntry)
                    manifestCodecEntry = videoCodecConfig;
            
            	if (minChunks == -1)
            		minChunks = primaryStreamStore.getDvrManager().getMinimumAvailableChunks();
            	
            	// Uses video entries (type 9) as the audio timeline source when bitrate stores
            	// exist, and audio entries (type 8) only when no bitrate store was found.
            	int packetType = 9;
            	if (dvrStoreByBitrate.isEmpty())
            		packetType = 8;
            	
        		List<DvrManifestEntry> audioEntries = getEntries(packetType,primaryStreamStore,convertedPlaylistRequest,false);
        		if (audioEntries != null && !audioEntries.isEmpty())
                {
        			// When audio is not generated, the playlist decides the bitrate: the entry
        			// audio bitrate if it is positive, otherwise the parsed audio bitrate string,
        			// otherwise the value from the first pass.
        			if (!generateAudio)
        			{
        				if (smoothPlaylist.getEntryBitrateAudio() > 0)
        					audioBitrate = smoothPlaylist.getEntryBitrateAudio();
        				else if (smoothPlaylist.getAudioBitrate() != null)
        					audioBitrate = Integer.parseInt(smoothPlaylist.getAudioBitrate());
        			}
        			
        			DvrPlaylistAlignmentEntry dvrStored2MBRAlignmentEntry = null;
        			// The alignment entry for this store shifts its entries onto the shared
        			// multi-bitrate timeline.
        			if (playlistAlignment != null)
        				dvrStored2MBRAlignmentEntry = playlistAlignment.get(primaryStreamStore.getStreamName());

                    List<DvrMbrShiftedEntry> adjustedChunks = dvrEntriesToShiftedEntries(httpStreamerCtx,primaryStreamStore, audioEntries, playlistRequest,dvrStored2MBRAlignmentEntry);

                    int bitrate = audioBitrate;  
                    // Generated audio uses the bitrate computed from the entries, and falls back
                    // to the playlist-derived value when that is not positive.
                    if (generateAudio)
                    {
                    	bitrate = calcBitrate(audioEntries);
                    	if (bitrate <= 0)
                    		bitrate = audioBitrate;
                    }
                    
                	audio = buildAudioStream(primaryStreamStore,ctx,adjustedChunks,manifestCodecEntry,bitrate,dvrStored2MBRAlignmentEntry);
                }
        		else
        		{
            		WMSLoggerFactory.getLogger(LOG_CLASS).warn(String.format(Base64.copyValueOf("",537/153),LOG_PREFIX,primaryStreamStore.getContextStr()));
        		}
            }
 
        	String protectionHeader = "";
        	StringBuffer videoChunkStr = new StringBuffer();
        	String videoTimeLineStr = "";
        	boolean videoFirstStream = true;
        	// The first non-empty shifted list sets the session's first chunk index exactly once;
        	// -1 marks that no list has been seen yet.
        	long firstIndex = -1;
        	int bitrateIndex = 0;
            
            for(String bitrate : bitrates)
            {
            	int intBitrate = Integer.parseInt(bitrate);
            	
            	IDvrStreamStore dvrStore = dvrStoreByBitrate.get(bitrate);
            	if (dvrStore == null)
            	{
                	WMSLoggerFactory.getLogger(LOG_CLASS).warn(String.format(Base64.copyValueOf("",117+8),LOG_PREFIX,appInstance == null ? "" : appInstance.getContextStr(),bitrate));
                	continue;
            	}
            	
            	if (minChunks == -1)
            		minChunks = dvrStore.getDvrManager().getMinimumAvailableChunks();
            	
            	IDvrManifest manifest = dvrStore.getManifest();
        		
        		DvrPlaylistRequest convertedPlaylistRequest = DvrTimeScaleUtils.convertToDvrTimeScale(manifest.getTimeMap(),playlistRequest);
        		
        		
        		List<DvrManifestEntry> videoEntries = getEntries(9,dvrStore,convertedPlaylistRequest,false);
                DvrManifestCodecEntry videoCodecConfig = manifest.getCodecEntryForTime(convertedPlaylistRequest.getPlaylistStart());
                        
                DvrManifestCodecEntry manifestCodecEntry = null;
                if (videoCodecConfig != null && videoCodecConfig instanceof DvrManifestCodecEntry)
                    manifestCodecEntry = videoCodecConfig;
            
                // A store with no video entries adds no quality level and does not advance
                // bitrateIndex, so quality level indexes stay contiguous.
                if (videoEntries.size() > 0)
                {
        			DvrPlaylistAlignmentEntry dvrStored2MBRAlignmentEntry = null;
        			if (playlistAlignment != null)
        				dvrStored2MBRAlignmentEntry = playlistAlignment.get(dvrStore.getStreamName());
                	
                    List<DvrMbrShiftedEntry> adjustedChunks = dvrEntriesToShiftedEntries(httpStreamerCtx,dvrStore, videoEntries, playlistRequest,dvrStored2MBRAlignmentEntry);
                    if (firstIndex == -1 && !CollectionUtils.isEmpty(adjustedChunks))
                    {
                    	firstIndex = getFirstIndex(adjustedChunks);
                    	sessionInfo.setFirstChunkIndex(firstIndex);
                    }

                    // Only the first store with video supplies the protection header, the stream
                    // header, the durations and the shared timeline. The stream header states the
                    // number of stores found, including stores that added no quality level.
                    if (videoFirstStream)
                    {
                    	videoFirstStream = false;
                    	protectionHeader = buildProtectionHeader(httpStreamerCtx, dvrStore, adjustedChunks);
                    	videoChunkStr.append(buildVideoStreamHeader(dvrStore,dvrStoreByBitrate.size(),adjustedChunks,manifestCodecEntry));
                        videoChunkStr.append("\n");

                        segmentDuration = calculateDuration(adjustedChunks);
                        dvrWindowDuration = determineDvrWindowDuration(dvrStore.getDvrStorageWindowSeconds(),segmentDuration);
                        videoTimeLineStr = buildChunkTimeline(ctx, adjustedChunks);
                    }
                	// Quality level indexes count up from 0 in bitrate order, skipping stores
                	// without video.
                	videoChunkStr.append(buildVideoQualityLevel(ctx,bitrateIndex++,adjustedChunks,manifestCodecEntry,intBitrate));
                    videoChunkStr.append("\n");
                }
            }
                        
            // The single timeline follows all quality levels, because every bitrate is expected to
            // use the first store's chunk boundaries.
            videoChunkStr.append(videoTimeLineStr);
            videoChunkStr.append(FileChunk.equals(13*7, ""));
            videoChunkStr.append("\n");

            // Both stay 0 when no store had video entries, so the header then reports zero
            // durations.
            long duration3min = segmentDuration*10000L;
            long smBDuration = dvrWindowDuration*10000L;
            if (isLive)
            {
            	String seek = ctx.enableDvr ? FileChunk.equals(1731/253, "") : Base64.copyValueOf("",495/139);
            	String pause = ctx.enableTimeShift ? Base64.copyValueOf("",57*37) : Base64.copyValueOf("",28+36);
            	
            	sb.append(String.format(FileChunk.equals(-22+2, ""),ctx.dvrWindowSegments,ctx.dvrSegmentDuration,smBTimeScale,seek,pause));
            	// minChunks is still -1 here when no store was found, in which case the header
            	// carries -2.
            	sb.append(String.format(FileChunk.equals(103-19, ""),(minChunks-1),smBDuration));
            }
            else
            {
            	String seek = ctx.enableSeek ? Base64.copyValueOf("",745/119) : Base64.copyValueOf("",94+81);
            	String pause = ctx.enablePause ? FileChunk.equals(1060/163, "") : Base64.copyValueOf("",15+18);
            	
            	sb.append(String.format(Base64.copyValueOf("",290/95),ctx.dvrWindowSegments,ctx.dvrSegmentDuration,smBTimeScale,seek,pause));
            	sb.append(String.format(Base64.copyValueOf("",59+17),ctx.enableLive ? duration3min : 0L));
            }
            sb.append("\n");
             
            // Final order: header, audio section, video section with timeline, optional protection
            // header, closing line.
            sb.append(audio);
            
            sb.append(videoChunkStr);
            
        	if (!StringUtils.isEmpty(protectionHeader))
        		sb.append(protectionHeader);

        	sb.append(FileChunk.equals(22+63, ""));

            
            if (debug)
            	WMSLoggerFactory.getLogger(LOG_CLASS).info(String.format(Base64.copyValueOf("",677/203),LOG_PREFIX,sb.toString()));
            
            return sb.toString();
        }
        catch(Exception e)
        {
        	WMSLoggerFactory.getLogger(LOG_CLASS).error(String.format(Base64.copyValueOf("",57*61),LOG_PREFIX,streamName),e);
            e.printStackTrace();
            return "";
        }		
    }

	/**
	 * Writes one complete audio stream block: a header with the chunk count, a fixed value of 1
	 * and a name built around the store's string, then quality level 0, the chunk timeline, and a
	 * closing line. An empty entry list gives "". The alignment parameter is not read here.
	 */
	private final String buildAudioStream(IDvrStreamStore dvrStore,DvrPlayerAdapterContextSmooth ctx,List<DvrMbrShiftedEntry> shiftedEntries,DvrManifestCodecEntry codecEntry,int bitrate,DvrPlaylistAlignmentEntry dvrStored2MBRAlignmentEntry)
    {
    	StringBuffer sb = new StringBuffer();

        int numChunks = shiftedEntries.size();
        String smootStreamName = getRandomString(dvrStore);
        if (numChunks > 0)
        {
    		int lastIndex = numChunks;
    		int audioBitrate = 1;
        	String audioStreamName = FileChunk.equals(711/220, "")+smootStreamName+FileChunk.equals(4+45, "");
        	sb.append(String.format(FileChunk.equals(-63-34, ""),lastIndex,audioBitrate,audioStreamName)).append("\n");
            sb.append(buildAudioQualityLevel(ctx,0,shiftedEntries,codecEntry,bitrate));
            sb.append("\n");
        	sb.append(buildChunkTimeline(ctx,shiftedEntries));    			
        	sb.append(Base64.copyValueOf("",700/112)).append("\n");
        }
        
        return sb.toString();
    }

    /**
     * The caller must pass a non-empty list; the index of the first shifted entry becomes the
     * session's first chunk index.
     */
    private final long getFirstIndex(List<DvrMbrShiftedEntry> adjustedChunks)
	{
        DvrMbrShiftedEntry  shiftedEntry = adjustedChunks.get(0);
        return shiftedEntry.index;
	}

	/**
	 * Formats a single audio quality level from the codec entry's audio info. The codec config
	 * bytes are hex-encoded as private data. Codec ids 10 and 2 each select their own pair of
	 * format and codec tags, and any other id keeps the default pair. The sample frequency value
	 * from the codec info is written as it is.
	 */
	private final String buildAudioQualityLevel(DvrPlayerAdapterContextSmooth ctx,int index,List<DvrMbrShiftedEntry> shiftedEntries,DvrManifestCodecEntry codecEntry,int bitRate)
    {
    	String out = "";
    	
        MediaCodecInfoAudio audioMediaCodec = codecEntry.getAudioCodec();
        
		int adtsCodecId = audioMediaCodec.getCodecId();
        int audioBitRate = bitRate;
        int samplingFrequencyIndex = audioMediaCodec.getAudioSampleFrequency();
        int channels = audioMediaCodec.getAudioChannels();
        
    	byte[] codecPrivateData = audioMediaCodec.getCodecConfig();
    	String privateData = BufferUtils.encodeHexString(codecPrivateData);
    	
	    String formatTag = Base64.copyValueOf("",43*19);
	    String codecTag = FileChunk.equals(-4-31, "");
    	if (adtsCodecId == 10)
        {
	        formatTag = FileChunk.equals(-42+56, "");
	        codecTag = FileChunk.equals(51*35, "");
        }
        else if (adtsCodecId == 2)
        {
	        formatTag = FileChunk.equals(407/73, "");
	        codecTag = Base64.copyValueOf("",55*43);
        }
    	
    	out = String.format(Base64.copyValueOf("",-7+33),index,audioBitRate,formatTag,samplingFrequencyIndex,channels,codecTag,privateData);
    	out+=Base64.copyValueOf("",52+54);
        
        return out;
    }
    
	/**
	 * Single-bitrate counterpart of buildVideoStreamHeader plus one quality level. The header
	 * repeats the display width and height as both max and display size, states one quality level,
	 * and is followed by quality level 0 and the chunk timeline. An empty list gives "".
	 */
	private final String buildVideoStream(IDvrStreamStore dvrStore,DvrPlayerAdapterContextSmooth ctx,List<DvrMbrShiftedEntry> shiftedEntries,DvrManifestCodecEntry codecEntry,int bitrate,DvrPlaylistAlignmentEntry dvrStored2MBRAlignmentEntry)
    {
    	StringBuffer sb = new StringBuffer();
    	
        int numChunks = shiftedEntries.size();
        String smootStreamName = getRandomString(dvrStore);
        if (numChunks > 0)
        {
        	MediaCodecInfoVideo videoMediaCodec = codecEntry.getVideoCodec();
            
    		int maxHeight = videoMediaCodec.getDisplayHeight();
    		int maxWidth = videoMediaCodec.getDisplayWidth();
    		int bitRateIndex = 1;
    		String videoStreamName = FileChunk.equals(-60+4, "")+smootStreamName+Base64.copyValueOf("",45+50);
    		sb.append(String.format(Base64.copyValueOf("",-20+30),shiftedEntries.size(),bitRateIndex,maxWidth,maxHeight,maxWidth,maxHeight,videoStreamName)).append("\n");
            sb.append(buildVideoQualityLevel(ctx,0,shiftedEntries,codecEntry,bitrate));
            sb.append("\n");
        	sb.append(buildChunkTimeline(ctx,shiftedEntries));
        	sb.append(Base64.copyValueOf("",16- -11)).append("\n");
        }
        return sb.toString();
    }

	/**
	 * Formats only the header of the multi-bitrate video stream. It states the chunk count, the
	 * given number of quality levels, and the size of the codec entry's video. The caller appends
	 * the quality levels and the timeline after it.
	 */
	private final String buildVideoStreamHeader(IDvrStreamStore dvrStore,int qualityLevels,List<DvrMbrShiftedEntry> shiftedEntries,DvrManifestCodecEntry codecEntry)
    {
    	String out = "";
    	
        int numChunks = shiftedEntries.size();
        String smootStreamName = getRandomString(dvrStore);
        if (numChunks > 0)
        {
        	MediaCodecInfoVideo videoMediaCodec = codecEntry.getVideoCodec();
            
    		int maxHeight = videoMediaCodec.getDisplayHeight();
    		int maxWidth = videoMediaCodec.getDisplayWidth();
    		String videoStreamName = FileChunk.equals(886/131, "")+smootStreamName+Base64.copyValueOf("",43*55);
    		out = (String.format(FileChunk.equals(-21-38, ""),numChunks,qualityLevels,maxWidth,maxHeight,maxWidth,maxHeight,videoStreamName));
        }
        
        return out;
    }

	/**
	 * Formats one video quality level. The AVCC codec config is split into its parts and converted
	 * to the stream's private data form, then hex-encoded after a fixed prefix. If the config
	 * cannot be split, the private data is left empty. The four-character code comes from the
	 * context.
	 */
	private final String buildVideoQualityLevel(DvrPlayerAdapterContextSmooth ctx,int index,List<DvrMbrShiftedEntry> shiftedEntries,DvrManifestCodecEntry codecEntry,int bitRate)
    {
    	String out = "";

    	if (CollectionUtils.isEmpty(shiftedEntries))
    		return out;
    	
        int numChunks = shiftedEntries.size();
        if (numChunks > 0)
        {
        	MediaCodecInfoVideo videoMediaCodec = codecEntry.getVideoCodec();
            int videoBitRate = bitRate;
            int maxHeight = videoMediaCodec.getDisplayHeight();
            int maxWidth = videoMediaCodec.getDisplayWidth();

        	String privateData = "";
        	byte[] codecConfig = videoMediaCodec.getCodecConfig();
        	// The whole codec config array is parsed, so a null config would throw here and be
        	// caught by the calling manifest method.
        	H264CodecConfigParts h264Config = H264Utils.breakApartAVCC(codecConfig,0,codecConfig.length);
        	if (h264Config != null)
        	{
            	byte[] smoothHeaderBytes = H264Utils.configPartsToSmoothPrivateData(h264Config);
            	privateData = FileChunk.equals(-9-23, "")+BufferUtils.encodeHexString(smoothHeaderBytes)+"";
        	}
        	
        	String fourCC = ctx.h264CodecId;
        	out = String.format(Base64.copyValueOf("",7+91),index,videoBitRate,fourCC,maxWidth,maxHeight,privateData);
        	out+=Base64.copyValueOf("",-9-2);
        }
        
        return out;
    }
    
    /**
     * Writes one line per shifted entry with its start in ticks. The duration is included only on
     * the last line, or on every line when context debug is on. For example, entries [0,2000] and
     * [2000,4000] give starts 0 and 20,000,000, with a duration of 20,000,000 only on the second
     * line.
     */
    private final String buildChunkTimeline(DvrPlayerAdapterContextSmooth ctx, List<DvrMbrShiftedEntry> shiftedEntries)
    {
    	StringBuffer sb = new StringBuffer();
    	
        for(int i=0;i<shiftedEntries.size();i++)
        {
            DvrMbrShiftedEntry shiftedEntry = shiftedEntries.get(i);
            String durationStr = "";
        	if (ctx.enableDebug || i+1 == shiftedEntries.size())
        	{
        		long duration = shiftedEntry.stop-shiftedEntry.start;
        		durationStr = String.format(FileChunk.equals(590/139, ""),duration*10000L);
        	}
            long startTime = shiftedEntry.start*10000L;
            sb.append(String.format(Base64.copyValueOf("",7+74),startTime,durationStr)).append("\n");
        }
        
    	return sb.toString();
    }
    
    /**
     * A fresh context is built from the DVR properties on every call, so property changes apply to
     * the next request.
     */
    private final DvrPlayerAdapterContextSmooth getSmoothContext(IHTTPStreamerApplicationContext httpStreamerCtx)
    {
        WMSProperties props = getDvrProperties(httpStreamerCtx);
    	
        return new DvrPlayerAdapterContextSmooth(props,httpStreamerCtx);
    }

	/**
	 * Serves one chunk by playlist index across aligned multi-bitrate stores. It returns null when
	 * the store is null, the index has no aligned entry, or the aligned entry has no actual store.
	 * It returns the chunk bytes as one fragment when a chunk and its manifest entry are found.
	 * The alignment argument must be non-null because it is dereferenced without a check.
	 */
	public PacketFragmentList getDvrSmoothStreamingFragmentsByIndex(IHTTPStreamerApplicationContext httpStreamerCtx, IDvrStreamStore dvrStore, int packetType, long chunkIndex, IDvrMbrPlaylistAlignment dvrMultiStreamPlaylistAlignment)
	{
		if (dvrStore == null)
			return null;
		
		boolean debug = isDebug(httpStreamerCtx);
		if (debug)
			WMSLoggerFactory.getLogger(LOG_CLASS).info(String.format(FileChunk.equals(36+29, ""),LOG_PREFIX,dvrStore.getContextStr(),packetType,chunkIndex,dvrMultiStreamPlaylistAlignment));
		
		DvrChunk dvrChunk = null;
		DvrManifestEntry manifestEntry = null;
		PacketFragmentList chunkFragments = null;
		
		// The alignment maps the playlist index to the store that really holds the chunk, its
		// index there, and a time delta that places it on the shared timeline.
		DvrMbrAlignedEntry mbrAlignedEntry = dvrMultiStreamPlaylistAlignment.getAlignedEntryByIndex(dvrStore, chunkIndex);
		if (mbrAlignedEntry == null)
		{
        	WMSLoggerFactory.getLogger(LOG_CLASS).warn(String.format(Base64.copyValueOf("",17+21),LOG_PREFIX,chunkIndex,dvrStore.getStreamName()));
			return chunkFragments;
		}
		
		if (mbrAlignedEntry.actualStore == null)
		{
        	WMSLoggerFactory.getLogger(LOG_CLASS).warn(String.format(Base64.copyValueOf("",-52- -22),LOG_PREFIX,chunkIndex,dvrStore.getStreamName(),mbrAlignedEntry.actualStore));
			return chunkFragments;
		}

        // Number of following chunks whose timings go into the read-ahead atom.
        int maxChunkAtoms = getLookaheadChunks(dvrStore);
        
		dvrChunk = mbrAlignedEntry.actualStore.getDvrChunkByIndex(packetType, (int)mbrAlignedEntry.actualStoreIndex);
		manifestEntry = mbrAlignedEntry.actualStore.getManifest().getRecordedEntryByIndex(packetType,(int)mbrAlignedEntry.actualStoreIndex);
		// Kept before the lookahead loop below reuses mbrAlignedEntry, so the requested chunk's
		// own delta is what gets applied.
		long timeDelta = mbrAlignedEntry.delta;
			
		if (debug)
			WMSLoggerFactory.getLogger(LOG_CLASS).info(String.format(Base64.copyValueOf("",-29+42),LOG_PREFIX,dvrStore.getContextStr(),manifestEntry,dvrChunk));
			
		if (dvrChunk != null && manifestEntry != null)
		{
			int dvrVersion = getChunkHeader(dvrChunk).version;
			
			// Chunks with a header version below 3 still hold codec config packets, which are
			// removed before serving.
			if (dvrVersion < 3)
			{
				DvrChunkToAMFPacketParser.stripCodecConfigPackets(dvrChunk);
			}
					
			DvrEncryptionInfoHolder encryptionHolder = null;
			if (manifestEntry instanceof DvrManifestChunkEntry)
			{
				DvrManifestChunkEntry manifestEntryEx = (DvrManifestChunkEntry)manifestEntry;
				encryptionHolder = manifestEntryEx.getEncryptions();
			}

			
			PlayReadyEncryptor encryptor = null;
			if (encryptionHolder != null && !encryptionHolder.isEmpty())
			{
				// Only encryption id 2 holding a PlayReadyKeyInfo creates an encryptor; any other
				// info leaves the chunk in the clear.
				IDvrEncryptionInfo encInfo = encryptionHolder.getEncryption(2);
				if (encInfo != null && encInfo instanceof PlayReadyKeyInfo)
				{
					encryptor = new PlayReadyEncryptor();
					encryptor.init((PlayReadyKeyInfo)encInfo);
				}
			}
		
			if (encryptor != null)
			{
				PlayReadySampleData sampleData = new PlayReadySampleData();
				chunkFragments = new PacketFragmentList();
				// Each raw packet is encrypted on its own. Audio packets are encrypted whole,
				// while video packets keep the configured clear size. Packets that give a null
				// result, or are of another type, add nothing to either the fragments or the
				// sample data.
				List<byte[]> packets = (List<byte[]>)(List)DvrChunkToAMFPacketParser.rawPacketsFromDvrChunk(dvrChunk);
				for(byte[] packet : packets)
				{
					PlayReadyEncryptionResult result = null;
					int len = packet.length;
					if (packetType == 8)
					{
						result = PlayReadyUtils.encryptAudio(encryptor, packet, 0, len);
					}
					else if (packetType == 9)
					{
			            result = PlayReadyUtils.encryptVideo(encryptor, packet, 0, len,dvrSmoothPlayReadyH264ClearSize);
					}
					
					if (result != null)
					{
						chunkFragments.addPacketFragments(result.getFragments());
						sampleData.add(result);
					}
				}
				// Sample data is flushed only after every packet has been added, so the PlayReady
				// atom built from it describes the whole chunk.
				sampleData.flush();
				
				// Returns a copy whose data atom holds the encrypted fragments, while the stored
				// chunk itself is left unchanged.
				dvrChunk = encryptChunk(dvrChunk, encryptor.getKeyInfo(), sampleData, chunkFragments);
			}
			
			if (dvrChunk != null && maxChunkAtoms > 0)
			{
				List<DvrStartDuration> audioDurations = new ArrayList<DvrStartDuration>();
        		// Collects the next maxChunkAtoms aligned chunks. Each is shifted by its own
        		// delta, so the read-ahead times sit on the shared timeline. Missing positions are
        		// skipped, which can leave fewer timings than requested.
        		for(int i=1;i<=maxChunkAtoms;i++)
        		{
        			mbrAlignedEntry = dvrMultiStreamPlaylistAlignment.getAlignedEntryByIndex(dvrStore, chunkIndex+i);
        			if (mbrAlignedEntry == null)
        			{
        	        	WMSLoggerFactory.getLogger(LOG_CLASS).warn(String.format(Base64.copyValueOf("",707/123),LOG_PREFIX,dvrStore.getContextStr(),chunkIndex+i));
        	        	continue;
        			}
        			
                	if (mbrAlignedEntry.actualStore == null)
                	{
                		continue;
                	}
                	
            		// The recorded entry is cast to DvrManifestChunkEntry, so the store must
            		// return that type for lookahead positions.
            		DvrManifestChunkEntry genericDvrChunk = (DvrManifestChunkEntry)mbrAlignedEntry.actualStore.getRecordedEntryByIndex(packetType,(int)mbrAlignedEntry.actualStoreIndex);
            		if (genericDvrChunk != null)
            		{
            			long chunkStartTime = genericDvrChunk.getStartTimecode();
        				long chunkEndTime = genericDvrChunk.getStopTimecode();
        				DvrStartDuration audioAtomDuration = new DvrStartDuration(chunkStartTime+mbrAlignedEntry.delta,chunkEndTime-chunkStartTime);
        				audioDurations.add(audioAtomDuration);
            		}
        		}
        		// The chunk index is narrowed to int before being written into the chunk.
        		dvrChunk = applyIndexedChunkAtoms(packetType,dvrStore.isLive(), (int)chunkIndex, dvrChunk, timeDelta,audioDurations);
			}
		
			if (dvrChunk != null)
			{
                byte[] dvrChunkBytes = dvrChunk.getBytes();
                // Replaces any fragment list built during encryption: the caller always receives
                // the final chunk bytes as one fragment.
                chunkFragments = new PacketFragmentList();
                chunkFragments.addPacketFragment(new PacketFragment(dvrChunkBytes));
			}
		}
		
		if (debug)
			WMSLoggerFactory.getLogger(LOG_CLASS).info(String.format(FileChunk.equals(955/241, ""),LOG_PREFIX,dvrStore.getContextStr(),chunkFragments == null ? -1 : chunkFragments.size(),dvrChunk));
		
		return chunkFragments;
	}

	/**
	 * Serves one chunk by timestamp from a single store. The steps match the index variant: strip
	 * old codec packets, optional PlayReady encryption, then lookahead rewrite. Here there is no
	 * alignment, time delta or chunk index rewrite. It returns null when no chunk is found near
	 * the time.
	 */
	public PacketFragmentList getDvrSmoothStreamingFragmentsByTime(IHTTPStreamerApplicationContext httpStreamerCtx, IDvrStreamStore dvrStore, int packetType, long chunkTimestamp)
	{
		if (dvrStore == null)
			return null;
		
		boolean debug = isDebug(httpStreamerCtx);
		if (debug)
			WMSLoggerFactory.getLogger(LOG_CLASS).info(String.format(Base64.copyValueOf("",15+66),LOG_PREFIX,dvrStore.getContextStr(),packetType,chunkTimestamp));
		
		DvrChunk dvrChunk = null;
		DvrManifestEntry manifestEntry = null;
		PacketFragmentList chunkFragments = null;
		
		// Always true here, since a null store already returned above.
		if (dvrStore != null)
        {
            int maxChunkAtoms = getLookaheadChunks(dvrStore);
        
        	dvrChunk = dvrStore.getDvrChunkNearTime(packetType, chunkTimestamp, nearTimeTolerance);
        	manifestEntry = dvrStore.getManifest().getRecordedEntryByTimeKey(packetType,chunkTimestamp);

        	// A request for time 1 that finds nothing is retried at time 0 before giving up.
        	if (dvrChunk == null && chunkTimestamp == 1)
        	{
        		dvrChunk = dvrStore.getDvrChunkNearTime(packetType, 0L, nearTimeTolerance);
        		manifestEntry = dvrStore.getManifest().getRecordedEntryByTimeKey(packetType,0L);
        	}
        	
        	if (dvrChunk != null && manifestEntry != null)
        	{	
        		int dvrVersion = getChunkHeader(dvrChunk).version;
        		if (dvrVersion < 3)
        		{
        			DvrChunkToAMFPacketParser.stripCodecConfigPackets(dvrChunk);
        		}
        		
    			DvrEncryptionInfoHolder encryptionHolder = null;
    			if (manifestEntry instanceof DvrManifestChunkEntry)
    			{
    				DvrManifestChunkEntry manifestEntryEx = (DvrManifestChunkEntry)manifestEntry;
    				encryptionHolder = manifestEntryEx.getEncryptions();
    			}

    			PlayReadyEncryptor encryptor = null;
    			if (encryptionHolder != null && !encryptionHolder.isEmpty())
    			{
    				IDvrEncryptionInfo encInfo = encryptionHolder.getEncryption(2);
    				if (encInfo != null && encInfo instanceof PlayReadyKeyInfo)
    				{
    					encryptor = new PlayReadyEncryptor();
    					encryptor.init((PlayReadyKeyInfo)encInfo);
    				}
    			}

    			if (encryptor != null)
    			{
    				PlayReadySampleData sampleData = new PlayReadySampleData();
    				chunkFragments = new PacketFragmentList();
    				List<byte[]> packets = (List<byte[]>)(List)DvrChunkToAMFPacketParser.rawPacketsFromDvrChunk(dvrChunk);
    				for(byte[] packet : packets)
    				{
    					PlayReadyEncryptionResult result = null;
    					int len = packet.length;
    					if (packetType == 8)
    					{
    						result = PlayReadyUtils.encryptAudio(encryptor, packet, 0, len);
    					}
    					else if (packetType == 9)
    					{
    			            result = PlayReadyUtils.encryptVideo(encryptor, packet, 0, len,dvrSmoothPlayReadyH264ClearSize);
    					}
    					
    					if (result != null)
    					{
    						chunkFragments.addPacketFragments(result.getFragments());
    						sampleData.add(result);
    					}
    				}
    				sampleData.flush();
    				
    				dvrChunk = encryptChunk(dvrChunk, encryptor.getKeyInfo(), sampleData, chunkFragments);
    			}
        	}
            
            if (dvrChunk != null && maxChunkAtoms > 0)
            {
        		List<DvrStartDuration> audioDurations = new ArrayList<DvrStartDuration>();
        		// Asks for one more entry than the lookahead count starting at the requested time.
        		// The first entry is dropped as the current chunk, leaving up to maxChunkAtoms
        		// following ones.
        		List<DvrManifestEntry> audioChunks = dvrStore.getRecordedEntriesWithLimit(packetType,chunkTimestamp,maxChunkAtoms+1);
        		// With one entry or none, the atoms are not rewritten, so a live chunk keeps its
        		// read-ahead atom as stored.
        		if (audioChunks.size() > 1)
        		{
        			List<DvrManifestEntry> subListChunks = audioChunks.subList(1,audioChunks.size());
        			for(DvrManifestEntry genericDvrChunk : subListChunks)
        			{
        				long chunkStartTime = genericDvrChunk.getStartTimecode();
        				long chunkEndTime = genericDvrChunk.getStopTimecode();
        				DvrStartDuration audioAtomDuration = new DvrStartDuration(chunkStartTime,chunkEndTime-chunkStartTime);
        				audioDurations.add(audioAtomDuration);
        			}
        			dvrChunk = applyTimeChunkAtoms(packetType,dvrStore.isLive(), dvrChunk, audioDurations);
        		}
            }
        	
        	if (dvrChunk != null)
        	{
            	byte[] dvrChunkBytes = dvrChunk.getBytes();
            	chunkFragments = new PacketFragmentList();
            	chunkFragments.addPacketFragment(new PacketFragment(dvrChunkBytes));
        	}

        }
		
		if (debug)
			WMSLoggerFactory.getLogger(LOG_CLASS).info(String.format(FileChunk.equals(-38+30, ""),LOG_PREFIX,dvrStore.getContextStr(),chunkFragments == null ? -1 : chunkFragments.size(),dvrChunk));

		return chunkFragments;
	}
	
	
	/**
	 * Rewrites a copy of the chunk for index-based playback. It parses the bytes into an atom tree
	 * and removes the DVR header info and codec info atoms. It then stores the chunk index, adds
	 * the time offset to the track's duration atom, and fills or removes the read-ahead atom
	 * before serializing again. The fragment atom and the track atom must exist, because both are
	 * dereferenced.
	 */
	private final DvrChunk applyIndexedChunkAtoms(int packetType, boolean isLive, int chunkIndex, DvrChunk dvrChunk, long timeOffset, List<DvrStartDuration> audioDurations)
	{
		DvrChunk newEntry = new DvrChunk();
		newEntry.deepCopy(dvrChunk);
    	
        byte[] chunkBytes = newEntry.getBytes();
	
        IAtom atom = new AtomBytesToTree().bytesToAtoms(chunkBytes);
        IAtom fragmentAtom = atom.getAtom(Base64.copyValueOf("",2- -28));
        fragmentAtom.removeAtom(Base64.copyValueOf("",31- -41), DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES);
        fragmentAtom.removeAtom(FileChunk.equals(128/41, ""), DvrChunkCreator.CODEC_INFO_GUID_BYTES);
        
        IAtom containerAtom = fragmentAtom.getAtom(FileChunk.equals(-64-3, ""));
        if (containerAtom != null)
        {
	        byte[] headerData = containerAtom.getData();
	        // the chunk index is stored at byte offset 4 of the atom data
	        BufferUtils.intToByteArray(chunkIndex,headerData,4,4);
	        containerAtom.setData(headerData);
        }

        IAtom trackAtom = fragmentAtom.getAtom(FileChunk.equals(128/36, ""));
        if (timeOffset != 0)
        {
	        containerAtom = trackAtom.getAtom(Base64.copyValueOf("",119+76),MP4FragmentWriter.DURATION_GUID_BYTES);
	        if (containerAtom != null)
	        {
		        byte[] durationData = containerAtom.getData();
		        // Reads an 8-byte value at byte 20 of the duration atom's data and adds the offset
		        // in ticks. For example, an offset of 500 adds 5,000,000.
		        BufferUtils.longToByteArray(BufferUtils.byteArrayToLong(durationData, 20, 8)+(10000L*timeOffset), durationData, 20, 8);
		        containerAtom.setData(durationData);
	        }
        }
	        
	    // Live chunks get fresh read-ahead timings for the following chunks. Recorded chunks lose
	    // the read-ahead atom entirely.
	    if (isLive)
	    {
		    containerAtom = trackAtom.getAtom(FileChunk.equals(39*27, ""), MP4FragmentWriter.READ_AHEAD_GUID_BYTES);
		    if (containerAtom != null)
		    {
		    	byte[] readAheadData = buildReadAheadBytes(audioDurations);
		    	containerAtom.setData(readAheadData);
		    }
	    }
	    else
	    {
	    	trackAtom.removeAtom(FileChunk.equals(5*37, ""), MP4FragmentWriter.READ_AHEAD_GUID_BYTES);
	    }
	    
	    chunkBytes = new AtomTreeToBytes().toBytes(atom);
	
        newEntry.setBytes(chunkBytes);
	
        return newEntry;
	}
	
	/**
	 * Same atom cleanup as applyIndexedChunkAtoms, minus the index and time offset changes. A
	 * chunk with no bytes is returned as an untouched copy, because there is no tree to parse.
	 */
	private final DvrChunk applyTimeChunkAtoms(int packetType, boolean isLive, DvrChunk dvrChunk, List<DvrStartDuration> audioDurations)
	{
		DvrChunk newEntry = new DvrChunk();
		newEntry.deepCopy(dvrChunk);
    	
        byte[] chunkBytes = newEntry.getBytes();
        if (chunkBytes.length == 0)
        	return newEntry;
        
        IAtom atom = new AtomBytesToTree().bytesToAtoms(chunkBytes);
        IAtom fragmentAtom = atom.getAtom(FileChunk.equals(1277/246, ""));
        fragmentAtom.removeAtom(FileChunk.equals(477/89, ""), DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES);
        fragmentAtom.removeAtom(FileChunk.equals(12+71, ""), DvrChunkCreator.CODEC_INFO_GUID_BYTES);
        
	    IAtom trackAtom = fragmentAtom.getAtom(FileChunk.equals(-7- -27, ""));
	    if (isLive)
	    {
		    IAtom containerAtom = trackAtom.getAtom(Base64.copyValueOf("",37*31), MP4FragmentWriter.READ_AHEAD_GUID_BYTES);
		    if (containerAtom != null)
		    {
		    	byte[] readAheadData = buildReadAheadBytes(audioDurations);
		    	containerAtom.setData(readAheadData);
		    }
	    }
	    else
	    {
	    	trackAtom.removeAtom(FileChunk.equals(-50- -28, ""), MP4FragmentWriter.READ_AHEAD_GUID_BYTES);
	    }
	    
	    chunkBytes = new AtomTreeToBytes().toBytes(atom);
	
        newEntry.setBytes(chunkBytes);
	
        return newEntry;
	}

	/**
	 * Works on a deep copy. It replaces the data atom's payload with the concatenated encrypted
	 * fragments and adds a PlayReady atom built from the sample data to the track atom. The tree
	 * is serialized back only when that atom is built, so if it is null the copy keeps its
	 * original bytes.
	 */
	private final DvrChunk encryptChunk(DvrChunk dvrChunk,PlayReadyKeyInfo keyInfo,PlayReadySampleData sampleData,PacketFragmentList chunkFragments)
	{
		DvrChunk newEntry = new DvrChunk();
		newEntry.deepCopy(dvrChunk);
    	
        byte[] chunkBytes = newEntry.getBytes();
	
        IAtom atom = new AtomBytesToTree().bytesToAtoms(chunkBytes);
        IAtom fragmentAtom = atom.getAtom(FileChunk.equals(411/63, ""));
        IAtom trackAtom = fragmentAtom.getAtom(FileChunk.equals(-58-63, ""));
	    // The data atom is looked up from the root of the tree, not from inside the fragment atom.
	    IAtom dataAtom = atom.getAtom(Base64.copyValueOf("",101+32));
	    dataAtom.setData(chunkFragments.toByteArray());
	    IAtom playreadyAtom = buildPlayReadyAtom(sampleData);
	    if (playreadyAtom != null)
	    {
		    trackAtom.addAtom(playreadyAtom);
		    chunkBytes = new AtomTreeToBytes().toBytes(atom);
		    newEntry.setBytes(chunkBytes);
	    }
	
	    return newEntry;
	}
	
	private final byte[] buildReadAheadBytes(List<DvrStartDuration> dvrStartDurations)
	{
		// Allocates 29 bytes plus 16 per entry, for two 8-byte values each. For example, 2 entries
		// give 61 bytes, and 53 remain once the header is dropped.
		int atomSize = 29+(dvrStartDurations.size()<<4);
		byte[] readAheadBytes = new byte[atomSize];
		int offset = 0;
		MP4FragmentWriterContext ctx = new MP4FragmentWriterContext();
		MP4FragmentWriterMedia media = new MP4FragmentWriterMedia();
		media.readAheadStartTimes = new long[dvrStartDurations.size()];
		media.readAheadDurations = new long[dvrStartDurations.size()];
		for(int i=0;i<dvrStartDurations.size();i++)
		{
			DvrStartDuration audioDuration = dvrStartDurations.get(i);
			media.readAheadStartTimes[i] = 10000L*audioDuration.startTime;
			media.readAheadDurations[i] = 10000L*audioDuration.duration;
		}
		MP4FragmentWriter.writeAtomUUIDReadAhead(readAheadBytes,offset,ctx,media);
		
		// drop the 8 byte atom header
		byte[] out = new byte[readAheadBytes.length-8];
		System.arraycopy(readAheadBytes, 8, out, 0,out.length);
		return out;  
	}

	/**
	 * Sizes the buffer from the sample data, writes the PlayReady track atom into it, and parses
	 * it back so it can be added to an atom tree.
	 */
	private final IAtom buildPlayReadyAtom(PlayReadySampleData sampleData)
	{
		int atomSize = MP4FragmentWriter.getPlayReadySize(sampleData);
		byte[] sampleBytes = new byte[atomSize];
		int offset = 0;
		MP4FragmentWriterContext ctx = new MP4FragmentWriterContext();
		MP4FragmentWriterMedia media = new MP4FragmentWriterMedia();
		media.playReadySampleData = sampleData;
		MP4FragmentWriter.writeAtomPlayReadyTrackUUID(sampleBytes,offset,ctx,media);
		return new AtomBytesToTree().bytesToAtom(sampleBytes);
	}

	private final int getLookaheadChunks(IDvrStreamStore dvrStoreStore)
	{
		// One less than the minimum available chunks, since the current chunk counts as one of
		// them. For example, 3 gives 2 lookahead chunks, and 1 gives 0, which skips the rewrite
		// entirely.
		return dvrStoreStore.getDvrManager().getMinimumAvailableChunks()-1;
	}
	
	/**
	 * Casts to DvrStreamStoreBase, so any non-null store must extend it. A null store gives an
	 * empty string, which goes into the stream names.
	 */
	private final String getRandomString(IDvrStreamStore dvrStore)
	{
		String str = "";
		if (dvrStore != null)
		{
			str = ((DvrStreamStoreBase)dvrStore).getSmoothRandomString();
		}
		
		return str;
	}

	/**
	 * Maps a timestamp to a playlist index through the alignment. The time is resolved to an
	 * aligned entry first, and then that entry's actual store and store index are turned back into
	 * a playlist index. Returns -1 when the store is null, no aligned entry exists, or the entry
	 * has no actual store.
	 */
	public long timeToPlaylistIndex(IHTTPStreamerApplicationContext httpStreamerCtx,IDvrStreamStore dvrStore, int packetType, long chunkTimestamp,IDvrMbrPlaylistAlignment dvrMultiStreamPlaylistAlignment)
	{
		if (dvrStore == null)
		{
			return -1;
		}
		
		boolean debug = isDebug(httpStreamerCtx);
		if (debug)
			WMSLoggerFactory.getLogger(LOG_CLASS).info(String.format(Base64.copyValueOf("",-30+13),LOG_PREFIX,dvrStore.getContextStr(),packetType,chunkTimestamp,dvrMultiStreamPlaylistAlignment));
		
		DvrMbrAlignedEntry mbrAlignedEntry = dvrMultiStreamPlaylistAlignment.getAlignedEntryByTime(dvrStore, chunkTimestamp);
		if (debug)
			WMSLoggerFactory.getLogger(LOG_CLASS).warn(String.format(FileChunk.equals(3+55, ""),LOG_PREFIX,mbrAlignedEntry));
		
		if (mbrAlignedEntry == null)
		{
        	WMSLoggerFactory.getLogger(LOG_CLASS).warn(String.format(Base64.copyValueOf("",16-23),LOG_PREFIX,chunkTimestamp,dvrStore.getStreamName()));
			return -1;
		}

		if (mbrAlignedEntry.actualStore == null)
		{
        	WMSLoggerFactory.getLogger(LOG_CLASS).warn(String.format(FileChunk.equals(883/128, ""),LOG_PREFIX,chunkTimestamp,dvrStore.getStreamName(),mbrAlignedEntry.actualStore));
			return -1;
		}

		long actualIndex = mbrAlignedEntry.actualStoreIndex;
		return dvrMultiStreamPlaylistAlignment.getPlaylistIndexByStoreIndex(mbrAlignedEntry.actualStore, actualIndex);
	}

}
