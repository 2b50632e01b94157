/*
 * Turns DVR stream-store contents into HLS-style playlist text and transport-stream media chunks.
 * The playlist path converts a request into the store's time scale, fetches manifest entries,
 * shifts them through the base class and writes header lines followed by a duration line, an
 * optional key line and a chunk path for each entry. The chunk path parses stored audio and video
 * chunks into AMF packets, sorts them by timecode, builds 90 kHz timestamps and packetizes them
 * through the shared TS packetizer. Output blocks pass through a one-deep pending slot, so the
 * encryptor can be told which block comes last.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrBaseEncryptionInfoDelegate;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkToAMFPacketParser;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrPlayerAdapterBase;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamStoreBase;
import com.lanteza.wms.dvr.DvrTimeScaleUtils;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrShiftedEntry;
import com.lanteza.wms.dvr.mbr.DvrPlaylistAlignmentEntry;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoEncryptor;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoTSHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoTSPacketizer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.parsers.atom.UUIDDvrHeaderData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class DvrPlayerAdapterCupertino extends DvrPlayerAdapterBase
{
    private static final Class<DvrPlayerAdapterCupertino> logClass = DvrPlayerAdapterCupertino.class;
    /**
     * Label computed once and passed as the first argument to every log format string in this
     * class.
     */
    private static final Object logLabel = FileChunk.equals(325 / 78, "");
	
    /**
     * One packetizer per adapter instance, so its counters and any ingested video codec config
     * carry over between chunk conversions unless a reset is configured.
     */
    private CupertinoTSPacketizer tsPacketizer = new CupertinoTSPacketizer();
	/**
	 * Encryptor and pending TS holder are per-conversion state kept in fields; convertDvrChunks
	 * resets the encryptor and flushes the pending holder, so one instance should not convert two
	 * chunks at the same time.
	 */
	private CupertinoEncryptor encryptor;
	private CupertinoTSHolder pendingTSHolder = null;

	/**
	 * Debug logging is on when the base class says so; otherwise a boolean application property
	 * decides, falling back to the base class debug flag.
	 */
	@Override
	protected boolean isDebug(IHTTPStreamerApplicationContext httpAppContext)
    {
    	if (super.isDebug(httpAppContext))
    		return true;
    	
    	WMSProperties props = httpAppContext.getProperties();
    	return props.getPropertyBoolean(FileChunk.equals(-37 - -27, ""), super.debug);
    }

    /**
     * Builds the playlist for the requested range of the stream store.
     */
    public byte[] getAbsolutePlaylist(IHTTPStreamerApplicationContext httpAppContext, IDvrStreamStore dvrStreamStore, boolean isAudioOnly, DvrPlaylistRequest playlistRequest, IDvrMbrPlaylistAlignment alignmentMap)
    {

        // A null store is logged and answered with null before the manifest is touched.
        if (dvrStreamStore == null)
        {
            WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.copyValueOf("", 51 * 37), logLabel, dvrStreamStore));
            return null;
        }

        if (isDebug(httpAppContext))
            WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.copyValueOf("", 117 - 98), logLabel, dvrStreamStore.getContextStr(), playlistRequest));

        if (playlistRequest == null)
        	return null;
        
       	IDvrManifest dvrManifest = dvrStreamStore.getManifest();
       	// Request times are converted to the manifest's time scale before entry lookup, and the
       	// converted request is what the playlist builder sees.
       	DvrPlaylistRequest dvrPlaylistRequest = DvrTimeScaleUtils.convertToDvrTimeScale(dvrManifest.getTimeMap(), playlistRequest);
        
        try
        {
        	// No entries, for example a range outside the recording, yields null rather than an
        	// empty playlist.
        	List<DvrManifestEntry> dvrEntries = getEntries(dvrStreamStore, dvrPlaylistRequest, true);
            
        	if (dvrEntries == null || dvrEntries.isEmpty())
        		return null;
        	
        	// Delegates to the list-based overload, which does the live/non-live choice and text
        	// building.
        	byte[] m3u8Bytes = getAbsolutePlaylist(httpAppContext, dvrStreamStore, isAudioOnly, dvrEntries, dvrPlaylistRequest, alignmentMap);
        	return m3u8Bytes;
        }
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.equals(-44 - -62, ""), logLabel, dvrStreamStore.getContextStr()), e);
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Multi-bitrate variant: same flow as getAbsolutePlaylist but it passes false to getEntries
     * and, for audio-only requests, asks for type 8 (audio) entries only.
     */
    public byte[] getMultibitrateAbsolutePlaylist(IHTTPStreamerApplicationContext httpAppContext, IDvrStreamStore dvrStreamStore, boolean isAudioOnly, DvrPlaylistRequest playlistRequest, IDvrMbrPlaylistAlignment alignmentMap)
    {
        if (isDebug(httpAppContext))
            WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.copyValueOf("", 884 / 208), logLabel, dvrStreamStore.getContextStr(), playlistRequest));

        if (dvrStreamStore == null)
        {
            WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.equals(-60 - -40, ""), logLabel, dvrStreamStore));
            return null;
        }

    	IDvrManifest dvrManifest = dvrStreamStore.getManifest();
       	DvrPlaylistRequest dvrPlaylistRequest = DvrTimeScaleUtils.convertToDvrTimeScale(dvrManifest.getTimeMap(), playlistRequest);
        try
        {
        	List<DvrManifestEntry> dvrEntries = null;
        	if (isAudioOnly)
        	{
        		// Audio-only renditions look up audio entries; otherwise the default entry lookup
        		// is used.
        		dvrEntries = getEntries(8, dvrStreamStore, dvrPlaylistRequest, false);
            	if (dvrEntries == null || dvrEntries.isEmpty())
            		return null;
        	}
        	else
        	{
        		dvrEntries = getEntries(dvrStreamStore, dvrPlaylistRequest, false);
            	if (dvrEntries == null || dvrEntries.isEmpty())
            		return null;
        	}
        	
        	byte[] m3u8Bytes = getAbsolutePlaylist(httpAppContext, dvrStreamStore, isAudioOnly, dvrEntries, dvrPlaylistRequest, alignmentMap);
        	return m3u8Bytes;
        }
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.equals(-63 - -39, ""), logLabel, dvrStreamStore.getContextStr()), e);
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Builds the playlist text from already-resolved entries; returns null for null or empty
     * entries, a null request, an empty shifted list or any exception, so callers see null for
     * every failure.
     */
    public byte[] getAbsolutePlaylist(IHTTPStreamerApplicationContext httpAppContext, IDvrStreamStore dvrStreamStore, boolean isAudioOnly, List<DvrManifestEntry> dvrEntries, DvrPlaylistRequest playlistRequest, IDvrMbrPlaylistAlignment alignmentMap)
    {
        try
        {
            if (dvrEntries == null || dvrEntries.isEmpty())
            {
                WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.equals(5 * 27, ""), logLabel));
                return null;
            }

            if (playlistRequest == null)
            	return null;
            
            boolean isLivePlaylist = playlistRequest.isLiveRequest();
            
            DvrPlaylistAlignmentEntry entryForStream = null;
            if (dvrStreamStore != null)
            {
            	// A request only counts as live when the store itself is still live; with no store
            	// the request's own flag stands.
            	isLivePlaylist = isLivePlaylist && dvrStreamStore.isLive();

            	// The alignment entry, looked up by stream name, is used to shift entry indexes
            	// and times so renditions line up.
            	if (alignmentMap != null)
            		entryForStream = alignmentMap.get(dvrStreamStore.getStreamName());
            }
            
            DvrPlayerAdapterContextCupertino adapterContext = getDvrAdapterContext(httpAppContext);
            
            // Configuration overrides win over the computed value, and forcing live takes
            // precedence over forcing non-live.
            if (adapterContext.forceLivePlaylist)
            	isLivePlaylist = true;
            else if (adapterContext.forceNonLivePlaylist)
            	isLivePlaylist = false;
            
           	// Shifted entries carry the index and start/stop times used for every line below, not
           	// the raw manifest values.
           	List<DvrMbrShiftedEntry> entriesList = dvrEntriesToShiftedEntries(httpAppContext, dvrStreamStore, dvrEntries, playlistRequest, entryForStream);
           	if (CollectionUtils.isEmpty(entriesList))
           		return null;

        	int mediaSeqBegin = 0;
           	// The media sequence number starts at the first shifted entry's index, or 0 when that
           	// entry is null.
           	DvrMbrShiftedEntry firstEntry = entriesList.get(0);
            if (firstEntry != null)
            	mediaSeqBegin = (int)firstEntry.index;
            
            // target duration is the largest of the entry durations
            int targetDuration = getMaxDurationSeconds(entriesList);
            // Version defaults to 3 unless the context is the Cupertino streamer context, which
            // supplies its own value.
            int extXVersion = 3;
            if (httpAppContext != null && httpAppContext instanceof HTTPStreamerApplicationContextCupertinoStreamer)
            {
            	extXVersion = ((HTTPStreamerApplicationContextCupertinoStreamer)httpAppContext).getExtXVersion();
            }
            
    		StringBuffer playlist = new StringBuffer();

        	playlist.append(Base64.copyValueOf("", 1104 / 197));
        	// The version line is written only for a positive version; the value is substituted
        	// into a template string.
        	if (extXVersion>0)
        		playlist.append(Base64.copyValueOf("", 41 * 41).replace("", extXVersion+"") + "\n");
        	playlist.append(FileChunk.equals(74 - 1, ""));
        	playlist.append(FileChunk.equals(752 / 171, "") + targetDuration + "\n");
        	playlist.append(Base64.copyValueOf("", 29 - -16) + mediaSeqBegin + "\n");
        	
        	// Non-live playlists get one extra closing line that live playlists omit.
        	if (!isLivePlaylist)
        	{
        		playlist.append(FileChunk.equals(37 * 43, ""));
        	}
        	
        	String playlistVariant = Base64.copyValueOf("", 112 - 101);

        	// Audio-only playlists use a media type string that switches when the audio codec at
        	// the playlist start has id 2; video playlists use a fixed variant string.
        	if (isAudioOnly)
        	{
        		String mime = FileChunk.equals(57 * 17, "");
        		if (dvrStreamStore != null)
        		{
                	IDvrManifest dvrManifest = dvrStreamStore.getManifest();
                	if (dvrManifest != null)
                	{
                		DvrManifestCodecEntry mediaEntry = dvrManifest.getCodecEntryForTime(playlistRequest.getPlaylistStart());
                		if (mediaEntry != null && mediaEntry instanceof DvrManifestCodecEntry)
                		{
                			MediaCodecInfoAudio audioCodecInfo = mediaEntry.getAudioCodec();
                			// Only the codec entry covering the playlist start is checked, so a
                			// codec change later in the range does not change the string.
                			if (audioCodecInfo.getCodecId()==2)
                				mime = Base64.copyValueOf("", 44 - 26);
                		}
                	}
        		}
            	
        		playlist.append(buildPlaylistEntries(mime, httpAppContext, dvrStreamStore, entriesList, entryForStream));
        	}
        	else
        	{
        		playlist.append(buildPlaylistEntries(playlistVariant, httpAppContext, dvrStreamStore, entriesList, entryForStream));
        	}
        	
            if (isDebug(httpAppContext))
                WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.copyValueOf("", 21 * 51), logLabel, dvrStreamStore == null ? Base64.copyValueOf("", 3 * 13) : dvrStreamStore.getContextStr(), playlist.toString()));
    		
    		// getBytes with no charset uses the platform default encoding.
    		return playlist.toString().getBytes();
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.copyValueOf("", 121 + 17), logLabel, dvrStreamStore == null ? FileChunk.equals(15 * 19, "") : dvrStreamStore.getContextStr()), e);
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Returns the largest of the entry durations, rounded up to whole seconds,
     * or 2 for an empty list.
     * 
     * @param entriesList
     * @return
     */
    private final int getMaxDurationSeconds(List<DvrMbrShiftedEntry> entriesList)
	{
    	int maxDurationSeconds = 2;
		if (!entriesList.isEmpty())
    	{
    		long maxDuration = 0;
    		for(DvrMbrShiftedEntry entry : entriesList)
    		{
    			long duration = entry.stop - entry.start;
    			if (duration>maxDuration)
    				maxDuration = duration;
    		}

    		// Rounding after adding 0.5: a longest entry of 3200 ms gives round(3.7) = 4, and an
    		// empty-duration maximum of 0 gives round(0.5) = 1.
    		maxDurationSeconds = (int)Math.round((maxDuration/1000.0)+0.5);
    	}
		
    	return maxDurationSeconds;
	}

	/**
	 * Writes the per-entry lines: an optional key line when the key location changes, a duration
	 * line, then a chunk path built from the media name, the shifted index and the media type.
	 */
	private final String buildPlaylistEntries(String mediaMime, IHTTPStreamerApplicationContext httpAppContext, IDvrStreamStore dvrStreamStore, List<DvrMbrShiftedEntry> entriesList, DvrPlaylistAlignmentEntry entryForStream)
	{
		StringBuffer playlist = new StringBuffer();
		// Remembers the last key location written, so consecutive entries sharing one key produce
		// a single key line.
		String lastKeyUrl = "";
		
	   	int firstIndex = 0;

	   	int cnt = entriesList.size();
    	String extension = getMediaName(dvrStreamStore);
    	
	   	// The delegate may be null, in which case no entry gets a key line.
	   	DvrBaseEncryptionInfoDelegate encryptionDelegate = getChunkEncryptionDelegate(dvrStreamStore);

	   	if (cnt > 0)
	   	{
		   	for(int c=firstIndex; c<cnt; c++)
		   	{
		   		DvrMbrShiftedEntry shiftedEntry = entriesList.get(c);
		   		DvrManifestEntry entry = shiftedEntry.entry;
		   		long durationMs = shiftedEntry.stop - shiftedEntry.start;

		   		String encUrl = null;
		   		
		   		long chunkIndex = entry.getIndex();
	
		   		// Encryption is looked up only for chunk entries, using the manifest index, while
		   		// the path below uses the shifted index.
		   		if (encryptionDelegate != null && entry instanceof DvrManifestChunkEntry)
				{
					IDvrEncryptionInfo encryptionInfo = encryptionDelegate.getEncryptionInfo(1, (int)chunkIndex, entry, httpAppContext, dvrStreamStore);
					// Encryption info of any other type is logged and ignored, so that entry is
					// treated as unencrypted.
					if (encryptionInfo != null && !(encryptionInfo instanceof CupertinoEncInfo))
					{
						WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.copyValueOf("", 13 + 89), logLabel, encryptionInfo));
						encryptionInfo = null;
					}
					
					if (encryptionInfo != null)
						encUrl = ((CupertinoEncInfo)encryptionInfo).getEncUrl();
				}
	
	        	// The comparison ignores case, so locations differing only in case do not repeat
	        	// the key line.
	        	if (encUrl != null && encUrl.length()>0 && !lastKeyUrl.equalsIgnoreCase(encUrl))
	        	{
	        		String extKey = FileChunk.equals(7 * 41, "").replace("", Base64.copyValueOf("", -6 - -49));
	        		String signature = "";
	        		if (encUrl.indexOf("")>=0)
	        			signature = "";
	        		extKey = extKey.replace(Base64.copyValueOf("", 473 / 143), encUrl+signature+FileChunk.equals(53 * 45, ""));
	        		playlist.append(extKey + "\n");
	
	        		lastKeyUrl = encUrl;
	        	}
	        	
	        	// Duration comes from the shifted stop minus start in milliseconds, converted to
	        	// seconds text by the packetizer utility.
	        	String playlistDuration = LiveStreamPacketizerCupertinoUtils.millisToSecondsDuration(durationMs) + "";
		   		playlist.append(FileChunk.equals(-12 - 1, "") + playlistDuration + "").append("\n");
		   		
	        	// The chunk path template is filled by successive replacements: media name first,
	        	// then shifted index, then media type.
	        	String chunkPath = FileChunk.equals(62 - 26, "");
	        	chunkPath = chunkPath.replace("", extension);
	        	chunkPath = chunkPath.replace(Base64.copyValueOf("", 670 / 136), shiftedEntry.index + "");
	        	chunkPath = chunkPath.replace(Base64.copyValueOf("", 339 / 55), mediaMime);
		   		playlist.append(String.format(FileChunk.equals(520 / 80, ""), FileChunk.equals(61 * 37, ""), Base64.copyValueOf("", 704 / 198)).replace(Base64.copyValueOf("", 116 + 92), chunkPath)).append("\n");
		   	}
	   	}
	   	
	   	return playlist.toString();
	}
	
	/**
	 * Uses a default media name without a store; otherwise the store must be a DvrStreamStoreBase,
	 * since it is cast to read its Cupertino media name.
	 */
	private final String getMediaName(IDvrStreamStore dvrStreamStore)
	{
   		String extension = Base64.copyValueOf("", 256 / 38);
   		if (dvrStreamStore != null)
   			extension = ((DvrStreamStoreBase)dvrStreamStore).getCupertinoMediaName();
   		
   		return extension;
	}

    /**
     * Builds one media chunk from a video and/or audio DVR chunk: chooses tracks, sets up optional
     * encryption, writes a header block, then merges packets by time and feeds them to the
     * packetizer; returns the chunk or null on no input or any exception.
     */
    public Object convertDvrChunks(IHTTPStreamerApplicationContext httpAppContext, IDvrStreamStore dvrStreamStore, int trackType, DvrManifestEntry videoManifestEntry, DvrChunk dvrVideoChunk, DvrManifestEntry audioManifestEntry, DvrChunk dvrAudioChunk, long indexStartOffset)
    {
    	try
    	{
	        boolean isDebug = isDebug(httpAppContext);

		    if (isDebug)
		    	WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.copyValueOf("", 873 / 231), logLabel, dvrStreamStore.getContextStr(), trackType, videoManifestEntry, audioManifestEntry, indexStartOffset));
		    
		    // video is only used for track type 1
		    boolean doVideo = videoManifestEntry != null && dvrVideoChunk != null;
		    // Any track type other than 1 ignores supplied video data.
		    if (trackType != 1)
		    	doVideo = false;
		    	
		    boolean doAudio = audioManifestEntry != null && dvrAudioChunk != null;

		    // With neither a usable video pair nor audio pair there is nothing to convert.
		    if (!doVideo && !doAudio)
		    {
	        	WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.copyValueOf("", -32 - -25), logLabel, dvrStreamStore.getContextStr(), audioManifestEntry, videoManifestEntry));
	        	return null;
		    }

	    	DvrPlayerAdapterContextCupertino adapterContext = getDvrAdapterContext(httpAppContext);
		    int interleaving = 3;
	        if (dvrStreamStore != null)
	        {
	        	WMSProperties properties = dvrStreamStore.getProperties();
	        	// Number of audio packets grouped per TS block; 3 unless the store's properties
	        	// set another value.
	        	interleaving = properties.getPropertyInt(FileChunk.equals(41 - 34, ""), interleaving);
	        }
	        
	        long dvrStart = 0;
	        long dvrEnd = 0;

	        int chunkStart = 0;
	        // Chunk start, stop and index come from the video entry when video is converted,
	        // otherwise from the audio entry.
	        if (doVideo)
	        {
	        	if (videoManifestEntry != null)
	        	{
		        	dvrStart = videoManifestEntry.getStartTimecode();
		        	dvrEnd = videoManifestEntry.getStopTimecode();
		        	chunkStart = videoManifestEntry.getIndex();
	        	}
	        }
	        else
	        {
	        	if (audioManifestEntry != null)
	        	{
	        		dvrStart = audioManifestEntry.getStartTimecode();
	        		dvrEnd = audioManifestEntry.getStopTimecode();
	        		chunkStart = audioManifestEntry.getIndex();
	        	}
	        }

	        // The offset shifts only the start, so the duration set below is stop minus the
	        // shifted start.
	        dvrStart = dvrStart + indexStartOffset;

		    MediaCodecInfoAudio audioCodecInfo = null;
		    MediaCodecInfoVideo videoCodecInfo = null;
		    
		    int audioCodecId = -1;
		    int videoCodecId = -1;
		    int audioSamplesPerFrame = -1;
		    int audioSampleFrequency = -1;

		    if (doAudio)
		    {
			    // Codec id 10 is assumed when the audio chunk carries no codec info, and 7 for
			    // video; sample rate and frame size stay -1 until filled.
			    audioCodecId = 10; 
			    audioCodecInfo = dvrAudioChunk.getMediaInfoAudio();
		        if (audioCodecInfo != null)
		        {
		           	audioCodecId = audioCodecInfo.getCodecId();
		           	audioSampleFrequency = audioCodecInfo.getAudioSampleFrequency();
		           	audioSamplesPerFrame = audioCodecInfo.getAudioSamplesPerFrame();
		        }
		    }
		    
		    if (doVideo)
		    {
			    videoCodecId = 7;
			    videoCodecInfo = dvrVideoChunk.getMediaInfoVideo();
		        if (videoCodecInfo != null)
		        	videoCodecId = videoCodecInfo.getCodecId();
		    }

		    // Milliseconds times 90 gives 90 kHz ticks, e.g. 1000 ms becomes 90000.
		    long startTimecode90 = dvrStart * 90;
		    
		    // Cleared first so a previous chunk's encryptor is never reused when this chunk has no
		    // encryption info.
		    encryptor = null;
		    String encUrl = null;
		    byte[] encRepeaterBytes = null;
	
			DvrBaseEncryptionInfoDelegate encryptionDelegate = getChunkEncryptionDelegate(dvrStreamStore);
			if (encryptionDelegate != null)
			{
				IDvrEncryptionInfo encryptionInfo = null;
				// Encryption info is taken from the video entry when video is converted, else from
				// the audio entry, always with the chosen chunk index.
				if (doVideo && videoManifestEntry instanceof DvrManifestChunkEntry)
					encryptionInfo = encryptionDelegate.getEncryptionInfo(1, chunkStart, videoManifestEntry, httpAppContext, dvrStreamStore);
				else if (doAudio && audioManifestEntry instanceof DvrManifestChunkEntry)
					encryptionInfo = encryptionDelegate.getEncryptionInfo(1, chunkStart, audioManifestEntry, httpAppContext, dvrStreamStore);
	
				if (encryptionInfo != null && !(encryptionInfo instanceof CupertinoEncInfo))
				{
					WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.equals(646 / 179, ""), logLabel, encryptionInfo));
					encryptionInfo = null;
				}
	
				if (encryptionInfo != null && encryptionInfo instanceof CupertinoEncInfo)
				{
					encryptor = new CupertinoEncryptor();
					// The encryptor is initialized with the chunk index, and the chunk records the
					// key location and repeater bytes for the playlist side.
					encryptor.init((CupertinoEncInfo)encryptionInfo, chunkStart);
					
					encUrl = ((CupertinoEncInfo)encryptionInfo).getEncUrl();
					encRepeaterBytes = ((CupertinoEncInfo)encryptionInfo).getEncRepeaterBytes();
				}
			}
			
	        LiveStreamPacketizerCupertinoChunk chunk = new LiveStreamPacketizerCupertinoChunk(chunkStart);
	        chunk.setStartTimecode(dvrStart);
	        // DVR chunks are built on demand and marked not cacheable.
	        chunk.setCacheable(false);
	        chunk.setEncUrl(encUrl);
	        chunk.setEncRepeaterBytes(encRepeaterBytes);
	        chunk.setStreamMode(trackType);
	        chunk.setDuration(dvrEnd - dvrStart);
	        
	        if (doAudio)
	        	chunk.setCodecInfoAudio(audioCodecInfo);
	        
	        if (doVideo)
	        	chunk.setCodecInfoVideo(videoCodecInfo);
	        
	        // The header is queued first as a type 18 holder, so it is the first block written and
	        // is encrypted with the rest.
	        byte[] chunkHeaderData = getChunkHeader(adapterContext, trackType, videoCodecId, audioCodecId, dvrStart);
	        if (chunkHeaderData != null)
	        {
	        	CupertinoTSHolder holder = new CupertinoTSHolder(18, -1, chunkHeaderData, 0, chunkHeaderData.length, dvrStart, dvrStart*90);
	        	this.queueTSHolder(chunk, holder, false);
	        }
	
		    DvrChunkToAMFPacketParser dvrChunkOrganizer = new DvrChunkToAMFPacketParser();
		    
		    List<AMFPacket> audioPacketList = null;
		    List<AMFPacket> videoPacketList = null;
	        
        	// Both packet lists are built with the same index offset, keeping their timecodes
        	// comparable.
        	if (doVideo)
        		videoPacketList = DvrChunkToAMFPacketParser.createAMFPacketsFromAVChunk(dvrVideoChunk, indexStartOffset);

	        long audioPTSOffset90kHz = 0;
        	if (doAudio)
        	{
        		audioPacketList = DvrChunkToAMFPacketParser.createAMFPacketsFromAVChunk(dvrAudioChunk, indexStartOffset);
	            // The stored header gives the audio start both in 90 kHz ticks and in
	            // milliseconds; their difference is the sub-millisecond offset lost by millisecond
	            // timecodes.
	            UUIDDvrHeaderData dvrHeaderData = dvrChunkOrganizer.extractHeaderInfo(dvrAudioChunk);
	            if (dvrHeaderData != null)
	            {
	            	long firstTimecode90 = dvrHeaderData.packetStart90;
	            	long firstTimecode90Calc = dvrHeaderData.packetStart * 90L; // precise stream time in 90kHz
	            	// For example 90045 ticks against 1000 ms times 90 = 90000 gives an offset of
	            	// 45 ticks.
	            	audioPTSOffset90kHz = firstTimecode90 - firstTimecode90Calc;
	            	
	            	if (Math.abs(audioPTSOffset90kHz) > 180) // 2ms = 90000 * 0.002 = 180
	            		audioPTSOffset90kHz = 0;
	            }
        	}
	        
	        // fill in a missing sample rate or samples per frame from the first audio packet
	        if (doAudio && audioPacketList != null
	        		&& (audioSampleFrequency==-1 || audioSamplesPerFrame==-1) )
	        {
	        	// Only the first audio packet is examined, so a missing sample rate or frame size
	        	// is taken from its codec header when it parses.
	        	MediaCodecInfoAudio mediaCodecInfoAudio = extractAudioInfoFromPacket(audioCodecId, audioPacketList.get(0));
	        	if (mediaCodecInfoAudio != null)
	        	{
	        		audioSampleFrequency = mediaCodecInfoAudio.getAudioSampleFrequency();
	        		audioSamplesPerFrame = mediaCodecInfoAudio.getAudioSamplesPerFrame();
	        	}
	        }
	        
	        List<AMFPacket> allPackets = new ArrayList<AMFPacket>();
	        if (audioPacketList != null && !audioPacketList.isEmpty())
	        {
	        	// For codec id 2 the first packet is removed before merging; other codecs keep all
	        	// packets.
	        	if (audioCodecId==2)
	        	{
	        		// the first MP3 packet is dropped
	            	AMFPacket lastPacket = audioPacketList.remove(0);
	            }
	            allPackets.addAll(audioPacketList);
	        }
	        
	        if (videoPacketList != null && !videoPacketList.isEmpty())
	        {
	        	allPackets.addAll(videoPacketList);
	        }
	        
	        // Collections.sort is stable, so packets with equal timecodes keep audio before video
	        // because audio was added first.
	        Collections.sort(allPackets, new PacketTimeComparator());
	        
	        // Running sample count used to derive sample-accurate audio timestamps, plus the rate
	        // it was counted at.
	        long frameSamplesTimecodeAccurate = 0;
	        int lastSampleFrequency = -1;
	        CupertinoPacketHolder audioPacketHolder = null;
	        int audioCount = 0;
	        
	        // audio packets are grouped into holders of 'interleaving' packets
	        for(AMFPacket packet : allPackets)
	        {
	           	int type = packet.getType();
	           	CupertinoPacketHolder packetHolder = packetToHolder(packet);
	           	packet.setAbsTimecode(packetHolder.getTimecode());
	           	
	        	// Audio packets are processed only when both sample rate and samples per frame are
	        	// known; otherwise they match neither branch and are dropped from the chunk.
	        	if (type==8 && audioSampleFrequency>0 && audioSamplesPerFrame>0)
	        	{
	        		long timecode = packetHolder.getTimecode();
	
	        		// Starting estimate: packet milliseconds in 90 kHz ticks plus the measured
	        		// offset.
	        		long timecode90Calc = (timecode * 90L) + audioPTSOffset90kHz; // precise stream time in 90kHz

					if (audioCodecId==2 || audioCodecId==10)
					{
		        		// Sample counting applies only after the first packet set the rate and
		        		// while that rate stays the same.
		        		if (lastSampleFrequency!=-1 && lastSampleFrequency==audioSampleFrequency)
		        		{
		        			// sample count after adding this frame's samples
		        			long nextFrameSamples = frameSamplesTimecodeAccurate + audioSamplesPerFrame;

		        			// if the sample count timecode is within one millisecond of the packet timecode, use it
		       				if ((int)Math.abs(Math.round(nextFrameSamples * 1000.0 / lastSampleFrequency) - timecode) <= 1)
		        			{
		        				// Example at 44100 Hz with 1024 samples per frame: count 44100
		        				// plus 1024 gives 45124, about 1023 ms; if the packet says 1023
		        				// the timestamp becomes round(45124*90000/44100) = 92090 instead
		        				// of 92070.
		        				timecode90Calc = Math.round((double)(nextFrameSamples * 90000L) / lastSampleFrequency);
		        				frameSamplesTimecodeAccurate = nextFrameSamples;
		        			}
		        			else // otherwise restart the sample count from the packet timecode
		        			{
		        				// A gap larger than a millisecond, such as dropped frames,
		        				// restarts the count from the packet's own 90 kHz time.
		        				frameSamplesTimecodeAccurate = Math.round(((timecode * 90L) + audioPTSOffset90kHz) * lastSampleFrequency / 90000.0);
		        				timecode90Calc = (timecode * 90L) + audioPTSOffset90kHz;
		        			}
		        		}
		        		else
		        		{
		        			// First counted packet: a timecode of 1000 ms with no offset at 44100
		        			// Hz starts the count at 44100 samples and keeps the packet-derived
		        			// timestamp.
		        			lastSampleFrequency = audioSampleFrequency;
		        			frameSamplesTimecodeAccurate = Math.round(((timecode * 90L) + audioPTSOffset90kHz) * lastSampleFrequency / 90000.0);
		        		}
					}

	        		packetHolder.setTimecode90(timecode90Calc); // 90KHz timecode

	           		// A group takes its timecodes from its first packet.
	           		if (audioPacketHolder==null)
	           		{
	           			audioPacketHolder = new CupertinoPacketHolder();
	           			audioPacketHolder.setType(8);
	           			audioPacketHolder.setCodecInfo(audioCodecInfo);
	           			audioPacketHolder.setTimecode(timecode);
	           			audioPacketHolder.setTimecode90(timecode90Calc);
	           		}
	        		audioPacketHolder.addHolder(packetHolder);
	        		
	        		// A full group of 'interleaving' packets becomes one TS block and a new group
	        		// starts with the next audio packet.
	        		if (audioPacketHolder.getHolders().size()==interleaving)
	        		{
	        			ingestPacketHolder(chunk, audioPacketHolder, trackType);
	        			
	        			audioCount++;
	        			audioPacketHolder = null;
	        		}
	        	}
	           	else if (type==9)
	           	{
	           		packetHolder.setCodecInfo(videoCodecInfo);
        		    ingestPacketHolder(chunk, packetHolder, trackType);
	           	}
	        }

        	// A partly filled last group is still written, so no trailing audio is lost.
        	if (audioPacketHolder != null)
        	{
    			ingestPacketHolder(chunk, audioPacketHolder, trackType);
    			
    			audioCount++;
        	}
	        
	        // The count is of audio groups written, not individual packets.
	        chunk.setAudioCount(audioCount);

	        // flush pending holder to apply encryption with last block flag
		    queueTSHolder(chunk, null, true);
	        
	        if (isDebug)
	            WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.copyValueOf("", 61 * 29), logLabel, dvrStreamStore == null ? Base64.copyValueOf("", 61 * 61) : dvrStreamStore.getContextStr(), chunk.getAudioCount(), chunk.getVideoCount(), chunk.getBlockCount(), chunk.getDataSize()));

	        // The returned chunk holds every queued block, including the last one flushed just
	        // above.
	        return chunk;
    	}
    	catch(Exception e)
    	{
            WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.equals(43 * 63, ""), logLabel, dvrStreamStore == null ? FileChunk.equals(1050 / 191, "") : dvrStreamStore.getContextStr()), e);
            e.printStackTrace();
    	}
    	
        return null;
    }

    /**
     * Builds audio codec info from one packet: codec id 10 is decoded as an AAC codec config,
     * codec id 2 as an MP3 frame header; other ids, short packets or unparseable headers give
     * null.
     */
    public static MediaCodecInfoAudio extractAudioInfoFromPacket(int audioCodecId, AMFPacket packet)
    {
		int channels = 2;
		int audioObjType = 0;
		MediaCodecInfoAudio mediaCodecInfoAudio = null;

		if (audioCodecId == 10)
	    {
			AACFrame aacFrame = null;
			// At least 4 bytes are needed before decoding the config that starts at offset 2.
			if (packet.getSize() >= 4)
				aacFrame = AACUtils.decodeAACCodecConfig(packet.getData(), 2);
					
			if (aacFrame != null)
 	    	{
 	    		// The stored codec config is the packet data after its first 2 bytes.
 	    		byte[] codecBytes = new byte[packet.getSize()-2];
 	    		System.arraycopy(packet.getData(), 2, codecBytes, 0, codecBytes.length);
 	    		mediaCodecInfoAudio = new MediaCodecInfoAudio();
 	    		mediaCodecInfoAudio.setCodecId(10);
 	    		mediaCodecInfoAudio.setAudioObjectType(aacFrame.getProfileObjectType());
 	    		mediaCodecInfoAudio.setAudioSamplesPerFrame(aacFrame.getSampleCount());
 	    		mediaCodecInfoAudio.setAudioChannels(aacFrame.getChannels());
 	    		mediaCodecInfoAudio.setAudioSampleFrequency(aacFrame.getSampleRate());
 	    		mediaCodecInfoAudio.setCodecConfig(codecBytes);
 	    	}
	    }
		else if (audioCodecId == 2) {
			
			// Needs one leading byte plus a 4-byte frame header.
			if (packet.getSize() < 5)
				return null;
			
			byte[] hdr = new byte[4];
	    	MP3HeaderData mp3Header = new MP3HeaderData();
			// The header is read from bytes 1 to 4, skipping the first byte.
			System.arraycopy(packet.getData(), 1, hdr, 0, 4);
		    int headerInt = MP3BufferedDecoder.syncHeader((byte)0, hdr, mp3Header);
		    if (headerInt != 0){
		    	MP3BufferedDecoder.decodeHeader(headerInt, 0, mp3Header);
					    	
		    	// Channel count defaults to 2 and becomes 1 only for mono.
		    	switch (mp3Header.h_mode) {
		    	case 0:  // MODE_STEREO
		    	case 1:  // MODE_JOINT_STEREO
		    	case 2:  // MODE_DUAL_CHANNEL
		    		channels = 2;
					break;
		    	case 3:  // MODE_MONO
		    		channels = 1;
					break;
		    	}
		    	
 	    		mediaCodecInfoAudio = new MediaCodecInfoAudio();
 	    		// Object type is derived from the MPEG layer; samples per frame and sample rate
 	    		// come from the decoded header.
 	    		audioObjType = MP3Utils.layerToObjectType(mp3Header.h_layer);
 	    		mediaCodecInfoAudio.setCodecId(2);
 	    		mediaCodecInfoAudio.setAudioObjectType(audioObjType);
 	    		mediaCodecInfoAudio.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(mp3Header));
 	    		mediaCodecInfoAudio.setAudioChannels(channels);
 	    		mediaCodecInfoAudio.setAudioSampleFrequency(MP3BufferedDecoder.frequency(mp3Header));
		    }
		}
		
    	return mediaCodecInfoAudio;
    }

	/**
	 * Wraps a packet with its type, codec id, codec-config flag, millisecond timecode and a 90 kHz
	 * timecode computed as milliseconds times 90.
	 */
	public CupertinoPacketHolder packetToHolder(AMFPacket packetIn)
    {
    	long timecode = packetIn.getAbsTimecode();
    	// Both the audio and the video config checks are applied whatever the packet type.
    	boolean isCodecConfig = FLVUtils.isAudioCodecConfig(packetIn) || FLVUtils.isVideoCodecConfig(packetIn);
    	int messageType = packetIn.getType();
    	
    	int codecId = 0;
    	if (messageType == 8)
    		codecId = FLVUtils.getAudioCodec(packetIn);
    	else if (messageType == 9)
    		codecId = FLVUtils.getVideoCodec(packetIn);
    		
    	// Only video packets get a keyframe flag; codec id stays 0 for types other than 8 and 9.
    	CupertinoPacketHolder packetHolder = new CupertinoPacketHolder(packetIn, messageType, codecId, isCodecConfig, timecode, timecode*90);
    	if (messageType == 9)
    		packetHolder.setKey(FLVUtils.isVideoKeyFrame(packetIn));
    	
    	return packetHolder;
    }

	/**
	 * Returns the block that opens a chunk: a TS header for track type 1, an ID3-tag header
	 * stamped with the 90 kHz start for types 2 and 3, otherwise null.
	 */
	private final byte[] getChunkHeader(DvrPlayerAdapterContextCupertino adapterContext, int trackType, int videoCodecId, int audioCodecId, long dvrStart)
	{
        byte[] chunkHeaderData = null;
        if (trackType == 1)
        {
        	// Optional counter reset so each chunk starts its TS counters afresh instead of
        	// continuing from the previous chunk.
        	if (adapterContext.onChunkStartResetCounter)
        		tsPacketizer.resetCounters();
    		
            chunkHeaderData = tsPacketizer.getTSHeader(videoCodecId, audioCodecId);
        }
        else if (trackType == 3 || trackType == 2)
        {
            chunkHeaderData = tsPacketizer.getAudioID3TagHeader((dvrStart*90));
        }
        
        return chunkHeaderData;
	}

	/*
	 * Keeps one TS holder pending so that the encryptor can be told which block
	 * is the last one (when the next holder is null). The pending holder is
	 * encrypted if needed and added to the chunk before the new one is queued.
	 */
	private final void queueTSHolder(LiveStreamPacketizerCupertinoChunk chunk, CupertinoTSHolder holder, boolean isLast)
	{
		// Nothing is written until a second holder arrives or a flush is requested, so the first
		// call only stores its holder.
		if (pendingTSHolder != null)
		{
			if (encryptor != null)
			{
				byte[] data = pendingTSHolder.getBlock();
				int offset = pendingTSHolder.getOffset();
				int len = pendingTSHolder.getLen();
	
				// The last-block flag is true only when no new holder follows, letting the
				// encryptor finish its stream.
				data = encryptor.encryptChunk(data, offset, len, (holder==null));

				// A null result leaves the unencrypted block in place; otherwise the encrypted
				// copy replaces it at offset 0 with its own length.
				if (data != null)
				{
					pendingTSHolder.setBlock(data);
					pendingTSHolder.setOffset(0);
					pendingTSHolder.setLen(data.length);
				}
			}
			
			addHolderToChunk(chunk, pendingTSHolder);
			pendingTSHolder = null;
		}
		
		// A null holder leaves the slot empty, which is how the final flush ends the chunk.
		pendingTSHolder = holder;
	}
	
	/**
	 * Adds one block to the chunk and updates counters: audio and video counts by type, keyframe
	 * count for key video, and data size from the holder's source length rather than the TS block
	 * length.
	 */
	private final void addHolderToChunk(LiveStreamPacketizerCupertinoChunk chunk, CupertinoTSHolder tsHolder)
	{
		if (chunk != null)
		{
			byte[] data = tsHolder.getBlock();
	
			switch(tsHolder.getType())
			{
				case 8:
					chunk.incAudioCount();
					break;
				case 9:
					chunk.incVideoCount();
					if (tsHolder.isKey())
						chunk.incVideoKeyCount();
					break;
			}
			
			chunk.addBlock(data, tsHolder.getOffset(), tsHolder.getLen());
			chunk.incDataSize(tsHolder.getDataLen());
		}
	}
	
	/**
	 * Converts a grouped audio holder or a single video holder into a TS holder and queues it;
	 * video codec config is fed to the packetizer instead of being written.
	 */
	private final void ingestPacketHolder(LiveStreamPacketizerCupertinoChunk chunk, CupertinoPacketHolder packetHolder, int dvrTrackType)
	{
		CupertinoTSHolder holder = null;

		if (packetHolder.getType() == 8)
		{
			byte[] data = null;
	    	// Track type 2 produces MP3 output, 3 produces AAC, and any other type wraps the audio
	    	// in TS packets.
	    	if (dvrTrackType == 2)
	    		data = tsPacketizer.audioPacketsToMP3(packetHolder.getHolders());
	    	else if (dvrTrackType == 3)
	    		data = tsPacketizer.audioPacketsToAAC(packetHolder.getHolders());
	    	else
	    	{
	    		List<CupertinoPacketHolder> packets = packetHolder.getHolders();
	    		data = tsPacketizer.audioPacketsToTS(packets);
	    	}
	    	
	    	if (data != null)
	    	{
	    		holder = new CupertinoTSHolder(8, packetHolder.getCodec(), data, 0, data.length, packetHolder.getTimecode(), packetHolder.getTimecode90());
	    		holder.setDataLen(packetHolder.getDataLen());
	    	}
	    	
	    	// Queued even when packetizing returned no data, in which case a null holder is passed
	    	// on.
	    	queueTSHolder(chunk, holder, false);
		}
		else if (packetHolder.getType() == 9)
		{
	    	// Codec config updates the packetizer's state for later video frames and adds no
	    	// block.
	    	if (packetHolder.isCodecConfig())
	        {
	    		tsPacketizer.videoCodecConfigIngest(packetHolder.getPacket());
	    	}
	    	else
	    	{
				byte[] data = tsPacketizer.videoPacketToTS(packetHolder);
	    		
	    		if (data != null)
	    		{
	    			holder = new CupertinoTSHolder(9, packetHolder.getCodec(), data, 0, data.length, packetHolder.getTimecode(), packetHolder.getTimecode90());
	    	    	holder.setDataLen(packetHolder.getDataLen());
	    			holder.setKey(packetHolder.isKey());
	    		}
	    		
	    		queueTSHolder(chunk, holder, false);
	    	}			
		}
		else if (packetHolder.getType() == 18)
		{
			// data packets are not added to the chunk
		}
	}

	/**
	 * Builds a fresh context from the DVR properties on every call, so setting changes apply on
	 * the next request.
	 */
	public DvrPlayerAdapterContextCupertino getDvrAdapterContext(IHTTPStreamerApplicationContext httpAppContext)
	{
    	WMSProperties props = getDvrProperties(httpAppContext);
    	return new DvrPlayerAdapterContextCupertino(props, httpAppContext);
	}

	/**
	 * Orders packets by absolute timecode.
	 */
	private final class PacketTimeComparator implements Comparator<AMFPacket>
	{
		public int compare(AMFPacket p1, AMFPacket p2)
		{
			// Returns the sign of the long difference instead of casting it to int, which could
			// flip the sign for large gaps.
			long diffTime = p1.getAbsTimecode() - p2.getAbsTimecode();
			if (diffTime < 0)
				return -1;
			else if (diffTime > 0)
				return 1;

			return 0;
		}
	}
	
}
