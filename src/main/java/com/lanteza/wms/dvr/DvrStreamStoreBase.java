/*
 * Stores one live stream's DVR recording and serves chunks from it. Each batch of audio, video and
 * data packets is checked, mapped onto a continuous DVR timeline by a DvrTimeMapper, written as a
 * file artifact, and reported as manifest entries through the stream manager. init() must run
 * first: it merges properties, lets subclasses set up storage and purge control, builds the
 * chunker and manifest, then starts the time mapper at the manifest's latest time. Recording flags
 * gate writes, and listeners are called before and after each chunk write and purge. Reads try the
 * memory cache, the subclass store, an optional media cache, then repeater origins over HTTP.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.io.IRandomAccessReader;
import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.impl.DvrChunkUtcDelegateFactory;
import com.lanteza.wms.dvr.impl.DvrDebugUtils;
import com.lanteza.wms.dvr.impl.DvrMemoryCacheFactory;
import com.lanteza.wms.dvr.impl.DvrPacketConverter;
import com.lanteza.wms.dvr.impl.HTTPDvrRawChunkReader;
import com.lanteza.wms.dvr.io.DvrChunkWriterUtils;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.IDvrManifestPersister;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRawChunkBlock;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRawChunksHolder;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Level;

/**
 * Subclasses supply the storage-specific steps: setting up the storage system and purge
 * controller, creating the manifest, reading a chunk back from the store and removing artifacts of
 * purged entries.
 */
public abstract class DvrStreamStoreBase implements IDvrStreamStore
{
	private final static Class<DvrStreamStoreBase> 	loggerClass = DvrStreamStoreBase.class;
	/**
	 * These three logging switches start off and are set from properties in initProperties; they
	 * control state-change, successful-retrieval and failed-retrieval logging.
	 */
	private			boolean													logStateEnabled = false;
	private			boolean													logRetrievalEnabled = false;
	private			boolean													logFailedRetrievalEnabled = false;
	
	/**
	 * Turns packet holders into DvrChunk objects; when it is null, every store method logs a
	 * warning and returns null instead of writing.
	 */
	protected		IDvrPacketConverter							packetConverter;
	/**
	 * Created at the end of init, so it is null before then; resetTimeMap checks for that, but
	 * storeChunks uses it without a check.
	 */
	private			DvrTimeMapper										timeMapper;
	
	/**
	 * Tolerance in milliseconds for three checks in storeChunks: the gap between audio and video
	 * start times, audio duration minus video duration, and the gap between data and audio or
	 * video times (that last one only warns).
	 */
	protected		int															allowableAVPacketDelta = 2000;
	/**
	 * Largest accepted duration for a single audio or video chunk, 1000 * 60 * 2 = 120000 ms;
	 * initProperties replaces it with a property value that defaults to an IDvrPrivateConstants
	 * value.
	 */
	protected		int 														allowableMaximumChunkDuration = 1000 * 60 * 2; // 2 minutes
	
	protected		boolean													logInvalidChunkDetails = false;
	/**
	 * A maximum of 0 means no limit: the checks in storeChunks pass while the count is below the
	 * maximum or when the maximum is 0.
	 */
	protected		int															maxInvalidChunksLogged = 10;
	protected		int															numInvalidChunksLogged = 0;
	
	protected		boolean													logValidChunkDetails = false;
	protected		int															maxValidChunksLogged = 10;
	protected		int															numValidChunksLogged = 0;
	
	/**
	 * Gap in ms between the expected and the actual packet time that forces a new time mapping;
	 * the notify threshold below is only tested inside that branch, so notification needs both
	 * thresholds exceeded.
	 */
	protected		int															packetDeltaToTriggerTimeReset = 200;
	protected		int															packetDeltaToNotify = 200;
	
	/**
	 * 108000 seconds is 30 hours; this class only loads it from properties, and the
	 * stopIfMaximumRecordingReached hook here does nothing with it.
	 */
	protected   long                                //default 30 hours in seconds
	                                maxRecordingLengthSeconds = 108000; 
	/**
	 * Optional hook, created from a class name property, that gets the final say on the base UTC
	 * time in determineUtcTimes.
	 */
	protected		IDvrChunkUtcDelegate						utcDelegate = null;
	
	/**
	 * Values placed here before init take precedence over the manager's properties, because
	 * initProperties merges them back in after the manager's.
	 */
	protected		WMSProperties										properties = new WMSProperties();
	protected		String													streamName;
	protected		IDvrManifest										manifest;
	
	/**
	 * Passed to DvrArtifactChunker in init, which turns a chunk timecode into the container name
	 * its file is written under.
	 */
	protected		int															chunkGroupingSeconds = 600; // 10 minutes
	
	/**
	 * initProperties replaces this with a property value that defaults to "", and initChunkCaching
	 * passes it to DvrMemoryCacheFactory.
	 */
	protected		String													chunkMemoryCacheClass = FileChunk.equals(92 + 55, "");
	protected		String													purgeControlClass = Base64.copyValueOf("", 490 / 112);
	
	protected		IDvrPurgeController							purgeController;
	protected		DvrArtifactChunker							chunker;
	protected		IDvrFileSystem									fileSystem;
	protected		IDvrManifestPersister						manifestWriter;
	protected		String													manifestPersisterClass;
	
	/**
	 * canRecord and canPlay start true; storeChunks and storeOnMetadata also need isRecording true
	 * and isRecordingPaused false.
	 */
	protected		boolean													canRecord = true;
	protected		boolean													canPlay = true;
	protected		boolean													hasEncryption = false;
	protected		boolean													isRecordingPaused = false;
	protected		boolean													isRecording = false;
	protected		boolean													isLive = false;
	protected		boolean													isManifestLoaded = false;
	
	/**
	 * Manager context plus stream name, built in init and put in front of most log messages.
	 */
	protected		String													contextString = "";
	
	
	/**
	 * Guarded by its own monitor rather than the store's, so listeners can be added or removed
	 * while a store call holds the store lock.
	 */
	protected		List<IDvrStoreChunkListener>		dvrChunkListeners = new ArrayList<IDvrStoreChunkListener>();
	
	/**
	 * -1 means no earlier chunk of that kind, so the first audio or video batch forces a time
	 * reset and a notification; nothing in this class sets them back to -1.
	 */
	protected		long														vNextExpectedPacketTime = -1;
	protected		long														aNextExpectedPacketTime = -1;
	
	protected		IDvrChunkMemoryCache						chunkCache;
	protected		IDvrStreamManager								dvrManager;
	
	/**
	 * From the application's DVR context, or the application instance's repeater origin URL when
	 * that is null or empty; it is used to look up the origins for repeater and media cache reads.
	 */
	protected		String													repeaterChunkOriginUrl;
	/**
	 * Warn-once flags: each is set after its first warning and nothing here clears it, so later
	 * lookup failures of that kind are not logged.
	 */
	private			boolean													repeaterWarned = false;
	private			boolean													mediaCacheWarned = false;
	/**
	 * When true and audio is present, determineUtcTimes takes audio's UTC as the base and derives
	 * video and data from it; otherwise video's UTC is the base.
	 */
	private			boolean													preferVideoTimecode = true;
	/**
	 * When true, the UTC time carried on a DvrAMFPacket replaces the packet holder's UTC timecode
	 * as the base.
	 */
	private			boolean													useAmfUtcTime = false;
	
	/**
	 * Media cache reads happen only when this is enabled; mediaCacheReaderClass names the reader
	 * that RandomAccessReaderFactory builds.
	 */
	private			boolean													useMediaCache = false;
	private			String													mediaCacheReaderClass = FileChunk.equals(76 + 95, "");
	/**
	 * These three stay at their defaults unless their properties are enabled; then each gets a
	 * prefix plus 8 random characters, made again on every initProperties call.
	 */
	String 															cupertinoMediaName = FileChunk.equals(11 * 25, "");
	String 															smoothRandomString = "";
	String 															sanJoseRandomString = "";
	
	/**
	 * Starts from the manager's storage window and can be overridden by a property.
	 */
	protected		int															dvrWindowSeconds = 0;
	
	/**
	 * Only stores its arguments; init must run before anything that uses the manifest, time
	 * mapper, chunker or file system.
	 */
	public DvrStreamStoreBase(IDvrStreamManager dvrManager, String streamName)
	{
		this.dvrManager = dvrManager;
		this.streamName = streamName;
	}
	
	public void init()
	{
		// All setup happens under the store lock, the same lock that storeChunks and the reads
		// take, so no write or read runs during setup.
		synchronized(this)
		{
			contextString = dvrManager.getContextStr() + "" + streamName;
			logStateChange(Base64.copyValueOf("", 52 - -24));
			
			// initProperties must come first because later steps read what it sets, such as
			// chunkMemoryCacheClass in initChunkCaching and chunkGroupingSeconds for the chunker.
			initProperties();
			initializeStorageSystem();
			initChunkCaching();
			initPacketConverter();
			initPurgeController();
			
			chunker = new DvrArtifactChunker(this, chunkGroupingSeconds);

			// The manifest must exist before the time mapper is built; with no manifest,
			// getNextDvrTimeFromManifest returns 0 and the timeline starts at 0.
			createManifest();
			long nextDvrTime = getNextDvrTimeFromManifest();
			timeMapper = new DvrTimeMapper(nextDvrTime);
		}
	}
	
	protected abstract void initializeStorageSystem();
	protected abstract void initPurgeController();
	
	protected void initPacketConverter()
	{
		packetConverter = new DvrPacketConverter();
	}
	
	protected void initChunkCaching()
	{
		chunkCache = DvrMemoryCacheFactory.createInstance(this, chunkMemoryCacheClass);
	}
	
	/**
	 * Loads every tunable from the merged properties, keeping each field's current value, or a
	 * fixed number, as the default, and logs a summary at info level.
	 */
	protected void initProperties()
	{		
		DvrApplicationContext appContext = getApplicationContext();
		// Merge order: copy this store's own entries, clear, add the manager's, then put the copy
		// back. If the manager sets chunk grouping to 600 and the store already held 300, the
		// store keeps 300.
		WMSProperties previousProperties = new WMSProperties();
		previousProperties.putAll(properties);
		properties.clear();
		properties.putAll(dvrManager.getProperties());
		properties.putAll(previousProperties);
		
		chunkGroupingSeconds = properties.getPropertyInt(Base64.copyValueOf("", 19 + 11), 600);
		allowableAVPacketDelta = properties.getPropertyInt(FileChunk.equals(-64 - -46, ""), 2000);
		allowableMaximumChunkDuration = properties.getPropertyInt(FileChunk.equals(249 / 55, ""), IDvrPrivateConstants.DEFAULT_PROPERTY_MAX_ALLOWABLE_CHUNK_DURATION);
		packetDeltaToTriggerTimeReset = properties.getPropertyInt(FileChunk.equals(547 / 139, ""), 200);
		packetDeltaToNotify = properties.getPropertyInt(FileChunk.equals(5 - 61, ""), 200);
		maxInvalidChunksLogged = properties.getPropertyInt(FileChunk.equals(-40 - 20, ""), 10);
		logInvalidChunkDetails = properties.getPropertyBoolean(Base64.copyValueOf("", 21 * 29), logInvalidChunkDetails);
		String invalidChunkPattern = properties.getPropertyStr(FileChunk.equals(103 - 21, ""), null);
		// A pattern only narrows logging that is already turned on: detail logging stays on only
		// if the stream base name matches it, and an empty pattern leaves the setting as it is.
		if (logInvalidChunkDetails && !StringUtils.isEmpty(invalidChunkPattern))
			logInvalidChunkDetails = matchesStreamPattern(dvrManager.getStreamBaseName(), invalidChunkPattern);
		
		maxValidChunksLogged = properties.getPropertyInt(FileChunk.equals(17 * 63, ""), 10);
		logValidChunkDetails = properties.getPropertyBoolean(FileChunk.equals(4 + 42, ""), logValidChunkDetails);
		String validChunkPattern = properties.getPropertyStr(FileChunk.equals(260 / 60, ""), null);
		if (logValidChunkDetails && !StringUtils.isEmpty(validChunkPattern))
			logValidChunkDetails = matchesStreamPattern(dvrManager.getStreamBaseName(), validChunkPattern);
		
		repeaterChunkOriginUrl = appContext.getRepeaterChunkOriginUrl();
		// Falls back to the application instance's repeater origin when the DVR context gives
		// none.
		if (repeaterChunkOriginUrl == null || repeaterChunkOriginUrl.equals(""))
			repeaterChunkOriginUrl = dvrManager.getApplicationInstance().getRepeaterOriginUrl();
		
		// The default here is "", not the value the field started with, so without the property
		// the cache factory receives an empty class name.
		chunkMemoryCacheClass = properties.getPropertyStr(FileChunk.equals(41 * 63, ""), "");
		manifestPersisterClass = properties.getPropertyStr(FileChunk.equals(14 + 92, ""), "");
		
		preferVideoTimecode = properties.getPropertyBoolean(Base64.copyValueOf("", 25 - 58), preferVideoTimecode);
		useAmfUtcTime = properties.getPropertyBoolean(Base64.copyValueOf("", 3 - -37), useAmfUtcTime);
		
		String utcDelegateClass = properties.getPropertyStr(Base64.copyValueOf("", 59 * 59), "");
		if (!StringUtils.isEmpty(utcDelegateClass))
			utcDelegate = DvrChunkUtcDelegateFactory.createInstance(this, utcDelegateClass);
		
		useMediaCache = properties.getPropertyBoolean(Base64.copyValueOf("", 23 * 47), useMediaCache);
		mediaCacheReaderClass = properties.getPropertyStr(FileChunk.equals(40 - 33, ""), mediaCacheReaderClass);
		
		logStateEnabled = properties.getPropertyBoolean(FileChunk.equals(35 * 29, ""), logStateEnabled);
		logRetrievalEnabled = properties.getPropertyBoolean(FileChunk.equals(33 - 22, ""), logRetrievalEnabled);
		logFailedRetrievalEnabled = properties.getPropertyBoolean(FileChunk.equals(576 / 167, ""), logFailedRetrievalEnabled);
		
		dvrWindowSeconds = dvrManager.getDvrStorageWindowSeconds();
		// The manager's storage window is the default, so a property set on the store wins over
		// it.
		dvrWindowSeconds = properties.getPropertyInt(Base64.copyValueOf("", 47 - 31), dvrWindowSeconds);
	      
          maxRecordingLengthSeconds = properties.getPropertyLong(Base64.copyValueOf("", 8 + 122), maxRecordingLengthSeconds); 
		
		// Each enabled option builds a fresh random suffix, so calling initProperties twice gives
		// the store different names.
		boolean applyCupertinoMediaName = properties.getPropertyBoolean(FileChunk.equals(21 * 21, ""), false);
		if (applyCupertinoMediaName)
			cupertinoMediaName = Base64.copyValueOf("", 55 - 20) + HTTPStreamerUtils.getRandomString(8);
		
		boolean applySmoothRandomString = properties.getPropertyBoolean(FileChunk.equals(-36 - -23, ""), false);
		if (applySmoothRandomString)
			smoothRandomString = Base64.copyValueOf("", 344 / 70)+HTTPStreamerUtils.getRandomString(8)+"";
		
		boolean applySanJoseRandomString = properties.getPropertyBoolean(FileChunk.equals(980 / 150, ""), false);
		if (applySanJoseRandomString)
			sanJoseRandomString = Base64.copyValueOf("", 99 + 71)+HTTPStreamerUtils.getRandomString(8);
				
		WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);

		// Logged whenever the URL is non-null, even when it is empty.
		if (repeaterChunkOriginUrl != null)
			logger.info(String.format(FileChunk.equals(645 / 106, ""), FileChunk.equals(17 * 59, ""),
					getContextStr(), repeaterChunkOriginUrl));
		
		// The summary lines are built only when info logging is on, then logged as one message
		// with the context.
		if (logger.isInfoEnabled())
		{
			List<String> logLines = new ArrayList<String>();
			logLines.add(String.format(FileChunk.equals(31 + 68, ""),
					Base64.copyValueOf("", 4 + 30), chunkGroupingSeconds));

			logLines.add(String.format(FileChunk.equals(421 / 68, ""),
					FileChunk.equals(58 - 40, ""), allowableAVPacketDelta));

			logLines.add(String.format(Base64.copyValueOf("", 719 / 118),
					FileChunk.equals(839 / 153, ""), packetDeltaToTriggerTimeReset));

			logLines.add(String.format(Base64.copyValueOf("", 536 / 114),
					FileChunk.equals(33 * 43, ""), packetDeltaToNotify));

			if (applyCupertinoMediaName)
				logLines.add(String.format(Base64.copyValueOf("", 7 * 7), cupertinoMediaName));
			
			if (applySmoothRandomString)
				logLines.add(String.format(FileChunk.equals(272 / 85, ""), smoothRandomString));
			
			if (applySanJoseRandomString)
				logLines.add(String.format(Base64.copyValueOf("", -62 - 55), sanJoseRandomString));
			
			logger.info(String.format(FileChunk.equals(491 / 141, ""),
					Base64.copyValueOf("", 17 - 52), getContextStr(), logLines));
			
		}
	}
	
	/**
	 * Returns true for an empty pattern or an exact name match; otherwise the whole name must
	 * match the pattern as a regular expression. "live.*" accepts "liveA" but not "mylive". An
	 * invalid pattern, or a null name with a non-empty pattern, throws inside the try and gives
	 * false.
	 */
	private final boolean matchesStreamPattern(String streamName, String pattern)
	{
		if (StringUtils.isEmpty(pattern))
			return true;
		
		if (pattern.equals(streamName))
			return true;
		
		try
		{
			if (!streamName.matches(pattern))
				return false;
		}
		catch (Exception ex)
		{
			return false;
		}
		
		return true;
	}
	
	/**
	 * With no application instance, a DvrApplicationContext built with null is returned, so
	 * initProperties can still ask it for the repeater URL.
	 */
	private final DvrApplicationContext getApplicationContext()
	{
		IApplicationInstance appInstance = getAppInstance();
		if (appInstance == null)
			return new DvrApplicationContext(null);
		
		return appInstance.getDvrApplicationContext();
	}
	
	/**
	 * Does nothing here; subclasses may override it to release resources.
	 */
	public void shutdown()
	{

	}
	
	/**
	 * Takes the later of the DVR times held by the manifest channels for message types 8 and 9,
	 * with a missing channel counting as 0. Audio at 50000 and video at 49980 give 50000, so new
	 * chunks start after the furthest channel. With no manifest the result is 0.
	 */
	protected long getNextDvrTimeFromManifest()
	{
		long vNextDvrTime = 0;
		long aNextDvrTime = 0;
		long nextDvrTime = 0;
		if (manifest != null)
		{
			DvrChannelManifest aManifestChannel = manifest.getManifestChannel(8);
			if (aManifestChannel != null)
				aNextDvrTime = aManifestChannel.getDvrTime();

			DvrChannelManifest vManifestChannel = manifest.getManifestChannel(9);
			if (vManifestChannel != null)
				vNextDvrTime = vManifestChannel.getDvrTime();

			nextDvrTime = vNextDvrTime;
			if (aNextDvrTime > vNextDvrTime)
				nextDvrTime = aNextDvrTime;
		}
		return nextDvrTime;
	}
	
	public abstract void createManifest();
	
	/**
	 * Removes every match of a fixed pattern from the name.
	 */
	protected String normalizeStreamName(String streamName)
	{
		return streamName.replaceAll(FileChunk.equals(432 / 80, ""), "");
	}
	
	@Override
	public boolean hasVideo()
	{
		// Each of these media checks reports false until a manifest has been created.
		if (manifest != null)
			return manifest.hasVideo();
		
		return false;
	}

	@Override
	public boolean hasAudio()
	{
		if (manifest != null)
			return manifest.hasAudio();
		
		return false;
	}

	@Override
	public boolean hasData()
	{
		if (manifest != null)
			return manifest.hasData();
		
		return false;
	}

	@Override
	public boolean hasOnMetadata()
	{
		if (manifest != null)
			return manifest.hasOnMetadata();
		
		return false;
	}

	@Override
	public boolean canRecord()
	{
		return canRecord;
	}

	/**
	 * Refused while recording, with a warning; the state is logged either way. manifest is used
	 * without a check, so this needs init to have created it.
	 */
	@Override
	public void setCanRecord(boolean canRecord)
	{
		if (!isRecording())
		{
			this.canRecord = canRecord;
			manifest.refreshManifest();
		}
		else
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(
					Base64.copyValueOf("", -22 - 53),
					FileChunk.equals(997 / 179, ""), getContextStr()));
		}
		
		logStateChange(Base64.copyValueOf("", 385 / 59));
	}
	
	@Override
	public boolean canPlay()
	{
		return canPlay;
	}

	/**
	 * Unlike setCanRecord, this applies even while recording and refreshes the manifest right
	 * away.
	 */
	@Override
	public void setCanPlay(boolean canPlay)
	{
		this.canPlay = canPlay;
		manifest.refreshManifest();
		logStateChange(FileChunk.equals(-53 - 30, ""));
	}
	
	@Override
	public boolean hasEncryption()
	{
		return hasEncryption;
	}

	public void setHasEncryption(boolean hasEncryption)
	{
		this.hasEncryption = hasEncryption;
		manifest.refreshManifest();
		logStateChange(FileChunk.equals(5 * 45, ""));
	}

	@Override
	public boolean isRecordingPaused()
	{
		return isRecordingPaused;
	}

	@Override
	public boolean isRecording()
	{
		return isRecording;
	}

	@Override
	public boolean isLive()
	{
		return isLive;
	}
	
	@Override
	public boolean isLoaded()
	{
		return isManifestLoaded;
	}
	

	/**
	 * Succeeds only when recording is allowed and not already running; it sets both recording and
	 * live and notifies the manager only on success. The pause flag is left as it is, so an
	 * earlier pause still makes storeChunks reject batches until resumeRecording.
	 */
	@Override
	public boolean startRecording()
	{
		boolean result = false;
		if (canRecord() && !isRecording())
		{
			isRecording = true;
			isLive = true;
			notifyStateChange();
			result = true;
		}
		else if (!canRecord())
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.copyValueOf("", 45 * 25), 
					FileChunk.equals(17 * 53, ""), getContextStr()));
		}
		else
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.equals(863 / 188, ""), 
					FileChunk.equals(693 / 133, ""), getContextStr()));
		}
		
		logStateChange(FileChunk.equals(-64 - 42, ""));
		
		return result;
	}

	/**
	 * Sends the manager one snapshot of all five flags, so it sees them together rather than one
	 * at a time.
	 */
	private final void notifyStateChange()
	{
		DvrStreamStoreState dvrState = new DvrStreamStoreState(isRecording, isRecordingPaused, isLive, canRecord, canPlay);
		dvrManager.stateChange(streamName, dvrState);
	}
	
	/**
	 * Does not check isRecording. On success it also passes the manifest's latest DVR time to the
	 * time mapper, so that later batches continue from the end of what is stored.
	 */
	@Override
	public boolean pauseRecording()
	{
		boolean result = false;
		if (!isRecordingPaused())
		{
			isRecordingPaused = true;
			notifyStateChange();
			resetTimeMap();
			result = true;
		}
		else
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.equals(15 + 122, ""),
					FileChunk.equals(-4 - 59, ""), getContextStr()));
		}
		
		logStateChange(Base64.copyValueOf("", 1156 / 174));
		
		return result;
	}

	/**
	 * Clears the pause flag only; the time mapper is left unchanged here.
	 */
	@Override
	public boolean resumeRecording()
	{
		boolean result = false;
		if (isRecordingPaused())
		{
			isRecordingPaused = false;
			notifyStateChange();
			result = true;
		}
		else
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.equals(59 - -15, ""),
					Base64.copyValueOf("", 64 + 75), getContextStr()));
		}
		
		logStateChange(FileChunk.equals(1224 / 239, ""));
		
		return result;
	}

	/**
	 * Clears pause, recording and live together, so after a stop, startRecording is the way back
	 * to recording.
	 */
	@Override
	public boolean stopRecording()
	{
		boolean result = false;
		if (isRecording())
		{
			isRecordingPaused = false;
			isRecording = false;
			isLive = false;
			notifyStateChange();
			result = true;
		}
		else
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.copyValueOf("", 72 + 7),
					FileChunk.equals(53 + 11, ""), getContextStr()));
		}
		
		logStateChange(Base64.copyValueOf("", 47 * 37));
		
		return result;
	}

	@Override
	public void start()
	{

	}
	
	/**
	 * Re-anchors the time mapper under the store lock, so it cannot change in the middle of a
	 * storeChunks call.
	 */
	@Override
	public void reset()
	{
		synchronized (this)
		{
			resetTimeMap();
		}
	}
	
	/**
	 * Writes one aligned batch of up to three chunks and returns the manifest chunk index they
	 * share, or -1 if the batch is rejected. Any holder may be null. The batch is validated,
	 * timestamps are remapped when packets arrive off schedule, chunks and codec changes are
	 * written, and then the collected entries go to the manager once the lock is released.
	 */
	@Override
	public long storeChunks(int videoDuration, DvrPacketHolder vPacketHolder, int audioDuration, DvrPacketHolder aPacketHolder, int dataDuration, DvrPacketHolder oPacketHolder)
	{
		boolean invalidChunk = false;
		boolean needToReset = false;
		boolean needToNotify = false;
		
		long minPacketTime = 0;
		
		// Ends up as the largest start timecode among the stored entries; it stays -1 if nothing
		// is stored.
		long currDvrTime = -1;
		
		// prevTimeMapRecord is not assigned anywhere in this method, so notifyTimeReset always
		// receives null for it.
		long prevDvrTime = minPacketTime;
		long prevPacketTime = minPacketTime;
		TimeMapRecord prevTimeMapRecord = null;
		
		List<DvrManifestEntry> manifestEntries = new ArrayList<DvrManifestEntry>();
		
		// Checked without the lock, so a batch arriving while stopped or paused is dropped with a
		// log line and -1.
		if (!canRecord() || !isRecording() || isRecordingPaused())
		{
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.equals(65 - 28, ""),
					Base64.copyValueOf("", -71 + 93), getContextStr(), (vPacketHolder == null ? -1 : vPacketHolder.getPacketTimecode()), videoDuration));
			logStateChange(FileChunk.equals(295 / 90, ""));
			return -1;
		}
		
		int chunkIndex;
		// chunkIndex is declared outside the lock so it can be returned after the manager has been
		// called.
		synchronized(this)
		{
			long vPacketTime = 0;
			long aPacketTime = 0;
			long oPacketTime = 0;
			
			boolean hasAudio = false;
			boolean hasVideo = false;
			boolean hasData = false;
			
			if (aPacketHolder != null)
			{
				hasAudio = true;
				aPacketTime = aPacketHolder.getPacketTimecode();
			}
			
			if (vPacketHolder != null)
			{
				hasVideo = true;
				vPacketTime = vPacketHolder.getPacketTimecode();
			}
			
			if (oPacketHolder != null)
			{
				hasData = true;
				oPacketTime = oPacketHolder.getPacketTimecode();
			}
			
			// UTC times are worked out before validation, so this runs even for batches that are
			// then rejected.
			DvrRelatedTimecodes timecodes = determineUtcTimes(aPacketHolder, vPacketHolder, oPacketHolder);
			
			// Chunk duration checks
			if (hasVideo && (videoDuration <= 0))
			{
				// Audio and video durations must be greater than 0 and no larger than
				// allowableMaximumChunkDuration; with the default 120000, a 120001 ms chunk is
				// rejected. All checks run so every problem is logged before the rejection.
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.equals(33 * 25, ""),
						FileChunk.equals(37 + 83, ""), getContextStr(), videoDuration));
				invalidChunk = true;
			}
			
			if (hasAudio && (audioDuration <= 0))
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.equals(21 * 5, ""),
						Base64.copyValueOf("", 43 * 53), getContextStr(), audioDuration));
				invalidChunk = true;
			}
			
			if (hasVideo && (videoDuration > allowableMaximumChunkDuration))
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.equals(11 * 37, ""),
						FileChunk.equals(37 * 55, ""), getContextStr(), videoDuration, allowableMaximumChunkDuration));
				invalidChunk = true;
			}
			
			if (hasAudio && (audioDuration > allowableMaximumChunkDuration))
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.copyValueOf("", 488 / 80),
						FileChunk.equals(14 - -49, ""), getContextStr(), audioDuration, allowableMaximumChunkDuration));
				invalidChunk = true;
			}
			
			if (hasAudio && hasVideo)
			{
				// Audio at 10000 and video at 12500 differ by 2500, which is more than the default
				// 2000, so the batch is rejected.
				long packetDelta = Math.abs(aPacketTime - vPacketTime);
				if (packetDelta > allowableAVPacketDelta)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.equals(49 * 39, ""),
							FileChunk.equals(59 * 7, ""), getContextStr(), packetDelta, allowableAVPacketDelta, aPacketTime, vPacketTime));
					invalidChunk = true;
				}
				else
				{
					// Signed difference: audio lasting 6000 against video lasting 3000 gives 3000
					// and is rejected, but video longer than audio by any amount passes.
					packetDelta = audioDuration - videoDuration;
					if (packetDelta > allowableAVPacketDelta)
					{
						WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.copyValueOf("", 25 - 41),
								FileChunk.equals(69 + 87, ""), getContextStr(), packetDelta, allowableAVPacketDelta, audioDuration, videoDuration));
						invalidChunk = true;
					}
				}
			}
			
			// A rejected batch returns before the expected packet times, time mapper or manifest
			// change, so the next batch is judged against the same expectations.
			if (invalidChunk)
			{
				// Detail logging is capped by maxInvalidChunksLogged, and 0 means no cap.
				if (logInvalidChunkDetails)
					if ((numInvalidChunksLogged < maxInvalidChunksLogged) || (maxInvalidChunksLogged == 0))
					{
						numInvalidChunksLogged++;
						logChunk(Level.WARN, Base64.copyValueOf("", -1 - 28),
								videoDuration, vPacketHolder,
								audioDuration, aPacketHolder,
								dataDuration, oPacketHolder);
					}
				return -1;
			}
			
			// Accepted batches can be logged in detail too, with their own cap and counter.
			if (logValidChunkDetails)
				if ((numValidChunksLogged < maxValidChunksLogged) || (maxValidChunksLogged == 0))
				{
					numValidChunksLogged++;
					logChunk(Level.INFO, FileChunk.equals(-43 - -37, ""),
							videoDuration, vPacketHolder,
							audioDuration, aPacketHolder,
							dataDuration, oPacketHolder);
				}
			
			// align the data packet time with the video or audio packet time, warning if they are too far apart
			if (hasVideo && hasData)
			{
				// Data takes the video time if there is video, otherwise the audio time; a large
				// gap only logs a warning, and the data chunk is still stored at the aligned time.
				long packetDelta = Math.abs(vPacketTime - oPacketTime);
				if (packetDelta > allowableAVPacketDelta)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.equals(9 * 41, ""),
							Base64.copyValueOf("", 26 - 7), getContextStr(), allowableAVPacketDelta, vPacketTime, oPacketTime));
				}
				oPacketTime = vPacketTime;
			}
			else if (hasAudio && hasData)
			{
				long packetDelta = Math.abs(aPacketTime - oPacketTime);
				if (packetDelta > allowableAVPacketDelta)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.equals(14 - -13, ""),
							FileChunk.equals(-32 - 10, ""), getContextStr(), allowableAVPacketDelta, aPacketTime, oPacketTime));
				}
				oPacketTime = aPacketTime;
			}
			
			// Decides whether to remap. If the last video ended at 12000 (10000 + 2000), a video
			// packet at 12150 is 150 off and keeps the mapping, but one at 12500 is 500 off, which
			// is over 200, so it remaps and, with the defaults, also notifies.
			if (hasVideo)
			{
				if (vNextExpectedPacketTime == -1)
				{
					needToReset = true;
					needToNotify = true;
				}
				else
				{
					long packetDelta = Math.abs(vNextExpectedPacketTime - vPacketTime);
					if (packetDelta > packetDeltaToTriggerTimeReset)
					{
						needToReset = true;
						
						if (packetDelta > packetDeltaToNotify)
							needToNotify = true;
					}
				}
			}
			
			if (hasAudio)
			{
				if (aNextExpectedPacketTime == -1)
				{
					needToReset = true;
					needToNotify = true;
				}
				else
				{
					long packetDelta = Math.abs(aNextExpectedPacketTime - aPacketTime);
					if (packetDelta > packetDeltaToTriggerTimeReset)
					{
						needToReset = true;
						if (packetDelta > packetDeltaToNotify)
							needToNotify = true;
					}
				}
			}
			
			// When both are present, the stream whose packets start earlier becomes the master
			// clock for the new mapping; a single stream is its own master.
			boolean audioMasterClock = false;

			// Audio, video and data entries in this batch all share one chunk index, which is also
			// the return value.
			chunkIndex = manifest.getNextChunkIndex();
			
			if (needToReset)
			{
				// The new mapping ties the manifest's latest DVR time to the master stream's
				// packet time. With the manifest at 50000 and video earlier at 12000, DVR 50000
				// maps to packet 12000, so recording continues without a gap or overlap.
				long nextDvrTime = getNextDvrTimeFromManifest();
				
				if (hasAudio && hasVideo)
					audioMasterClock = (aPacketTime < vPacketTime);
				else if (hasVideo)
					audioMasterClock = false;
				else if (hasAudio)
					audioMasterClock = true;
				
				// The old mapping is saved before setMapping so that notifyTimeReset can report it
				// to the manager.
				prevDvrTime = timeMapper.getDvrTime();
				prevPacketTime = timeMapper.getPacketTime();
				
				long vNextPacketTime = vPacketTime;
				long resetUtcTime = timecodes.v;
				
				if (audioMasterClock)
				{
					vNextPacketTime = aPacketTime;
					resetUtcTime = timecodes.a;
				}
				
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.equals(55 * 57, ""),
						FileChunk.equals(113 + 126, ""), getContextStr(), prevDvrTime, prevPacketTime, nextDvrTime, vNextPacketTime, resetUtcTime));
				
				timeMapper.setMapping(nextDvrTime, vNextPacketTime);
				
				TimeMapRecord timeMapRecord = new TimeMapRecord(nextDvrTime, vNextPacketTime, resetUtcTime);
				
				// The time-map entry goes into the list before the chunk entries, so the manager
				// receives the new mapping ahead of the chunks that use it.
				manifestEntries.add(new DvrManifestTimeMapEntry(manifest.getNextTimeMapIndex(), chunkIndex, nextDvrTime, vNextPacketTime, resetUtcTime, timeMapRecord));
			}
			
			// Compute timecode to use for this batch of chunks
			long vTimecode = -1;
			// The next expected time is updated before the sign check, so a batch that maps to a
			// negative DVR time and returns -1 still moves the expectation; any remapping already
			// made stays in the mapper, but its manifest entry is dropped with the rest of the
			// batch.
			long aTimecode = -1;
			long oTimecode = -1;
			
			if (hasVideo)
			{
				vTimecode = timeMapper.getDvrTime(vPacketTime);
				vNextExpectedPacketTime = vPacketTime + videoDuration;
				if(vTimecode < 0){
					WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.equals(579 / 101, ""),
							FileChunk.equals(783 / 150, ""), getContextStr(), vTimecode));
					return -1;
				}
			}
				
			if (hasAudio)
			{
				aTimecode = timeMapper.getDvrTime(aPacketTime);
				aNextExpectedPacketTime = aPacketTime + audioDuration;
				if(aTimecode < 0){
					WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.copyValueOf("", 118 - 112),
							Base64.copyValueOf("", 38 - 21), getContextStr(), aTimecode));
					return -1;
				}
			}

			if (hasData)
			{
				oTimecode = timeMapper.getDvrTime(oPacketTime);
				if(oTimecode < 0){
					WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.equals(662 / 101, ""),
							FileChunk.equals(861 / 199, ""), getContextStr(), oTimecode));
					return -1;
				}
			}
			
			MediaCodecInfoVideo vCodecInfo = null;
			MediaCodecInfoAudio aCodecInfo = null;

			// A codec entry is needed when none covers this timecode or when the codec info
			// differs from the one recorded; the audio and video checks share one flag, so either
			// can trigger it.
			boolean newCodec = false;
			if (hasVideo)
			{
				if (vPacketHolder != null)
				{
					IMediaCodecInfo mInfo = vPacketHolder.getCodecInfo();
					if (mInfo != null)
					{
						if (mInfo instanceof MediaCodecInfoVideo)
						{							
							vCodecInfo = (MediaCodecInfoVideo)mInfo;
							DvrManifestCodecEntry entry = manifest.getCodecEntryForTime(vTimecode);
							if (entry == null)
								newCodec = true;
							else if (entry instanceof DvrManifestCodecEntry)
							{
								if (!vCodecInfo.equals(entry.getVideoCodec()))
									newCodec = true;
							}
						}
					}
					
					// The video chunk is stored whether or not it brought new codec info; a null
					// entry, for example when conversion fails, is skipped.
					DvrManifestEntry me = storeVideoChunk(chunkIndex, vTimecode, vPacketTime, timecodes.v, videoDuration, vPacketHolder);
					if (me != null)
					{
						manifestEntries.add(me);
						// currDvrTime keeps the largest start time of the stored entries and is
						// later passed to the purge controller.
						currDvrTime = maxStartTimecode(currDvrTime, me);
					}
				}
			}

			if (hasAudio)
			{				
				if (aPacketHolder != null)
				{
					IMediaCodecInfo mInfo = aPacketHolder.getCodecInfo();
					if (mInfo != null)
					{
						if (mInfo instanceof MediaCodecInfoAudio)
						{
							aCodecInfo = (MediaCodecInfoAudio)mInfo;
							DvrManifestCodecEntry entry = manifest.getCodecEntryForTime(aTimecode);
							if (entry == null)
								newCodec = true;
							else if (entry instanceof DvrManifestCodecEntry)
							{
								if (!aCodecInfo.equals(entry.getAudioCodec()))
									newCodec = true;
							}
						}
					}
					
					DvrManifestEntry me = storeAudioChunk(chunkIndex, aTimecode, aPacketTime, timecodes.a, audioDuration, aPacketHolder);
					if (me != null)
					{
						manifestEntries.add(me);
						currDvrTime = maxStartTimecode(currDvrTime, me);
					}
				}
			}
			
			// The codec entry starts at the earlier of the two streams: audio at 50010 and video
			// at 50000 give 50000, and the earlier packet and UTC times are used as well. Only one
			// stream present means that stream's times.
			if (newCodec)
			{
				long codecTimecode = vTimecode;
				long codecPacketTime = vPacketTime;			
				long codecUtcTime = timecodes.v;
				
				if (hasAudio && hasVideo)
				{
					codecTimecode = Math.min(aTimecode, vTimecode);
					codecPacketTime = Math.min(aPacketTime, vPacketTime);
					codecUtcTime = Math.min(timecodes.a, timecodes.v);
				}
				else if (hasAudio)
				{
					codecTimecode = aTimecode;
					codecPacketTime = aPacketTime;
					codecUtcTime = timecodes.a;
				}

				// A codec info that is missing or of the wrong kind is passed as null.
				DvrManifestCodecEntry de = new DvrManifestCodecEntry(manifest.getNextCodecIndex(), codecTimecode, codecPacketTime, codecUtcTime, aCodecInfo, vCodecInfo);
				if (de != null)
				{
					manifestEntries.add(de);
				}
			}
			
			if (hasData)
			{				
				// A positive video or audio duration replaces the caller's data duration, so the
				// caller's value is used only when the batch has neither.
				if (hasVideo && (videoDuration > 0))
					dataDuration = videoDuration;
				else if(hasAudio && (audioDuration > 0))
					dataDuration = audioDuration;
				
				// Data uses the UTC value derived for data by determineUtcTimes, not the audio or
				// video one.
				DvrManifestEntry oe = storeDataChunk(chunkIndex, oTimecode, oPacketTime, timecodes.d, dataDuration, oPacketHolder);
				
				if (oe != null)
				{
					manifestEntries.add(oe);
					currDvrTime = maxStartTimecode(currDvrTime, oe);
				}
			}

			// Moves the purge controller's clock to the newest start time stored in this batch.
			changeCurrentTime(currDvrTime);
		}
		
		// Called after the lock is released, so the manager's handling of the entries does not
		// hold the store lock.
		dvrManager.addManifestEntries(streamName, manifestEntries);
		
		// Sent only when the gap passed the notify threshold, or on the first audio or video
		// batch.
		if (needToNotify)
			dvrManager.notifyTimeReset(this, prevDvrTime, prevPacketTime, prevTimeMapRecord);
		
		stopIfMaximumRecordingReached();
		
		return chunkIndex;
	}
	
	/**
	 * Hook run after each successful batch; it does nothing in this class.
	 */
	protected void stopIfMaximumRecordingReached(){
	   //for overridden classes
	}
	
	
	/**
	 * Chooses one base UTC time and derives the others from packet time differences. With audio as
	 * the base at 5000000, audio packet 1000 and video packet 1040 give video UTC 5000040, and
	 * data at 1020 gives 5000020. The data value stays -1 when there is no data holder.
	 */
	protected DvrRelatedTimecodes determineUtcTimes(DvrPacketHolder aPacketHolder, DvrPacketHolder vPacketHolder, DvrPacketHolder oPacketHolder)
	{
		long aPacketTimecode = 0;
		long vPacketTimecode = 0;
		long oPacketTimecode = 0;
		
		long aUtcTimecode = -1;
		long vUtcTimecode = -1;
		
		long aAmfUtcTime = -1;
		long vAmfUtcTime = -1;
		
		boolean hasAudio = false;
		boolean hasVideo = false;
		boolean hasData = false;
		
		if (aPacketHolder != null)
		{
			hasAudio = true;
			aPacketTimecode = aPacketHolder.getPacketTimecode();
			aUtcTimecode = aPacketHolder.getUtcTimecode();
			aAmfUtcTime = getUtcTimeFromPacket(aPacketHolder);
		}
		
		if (vPacketHolder != null)
		{
			hasVideo = true;
			vPacketTimecode = vPacketHolder.getPacketTimecode();
			vUtcTimecode = vPacketHolder.getUtcTimecode();
			vAmfUtcTime = getUtcTimeFromPacket(vPacketHolder);
		}
		
		if (oPacketHolder != null)
		{
			hasData = true;
			oPacketTimecode = oPacketHolder.getPacketTimecode();
		}
		
		// Starts from the holders' own UTC values; the branches below overwrite them with derived
		// ones.
		DvrRelatedTimecodes result = new DvrRelatedTimecodes(aUtcTimecode, vUtcTimecode, -1);
		
		{
			long rebasedUtcTimecode = aUtcTimecode;
			
			// Same test as the derivation below, so the base and the stream derived from it always
			// match.
			if (hasAudio && preferVideoTimecode)
			{
				rebasedUtcTimecode = aUtcTimecode;
				
				if (useAmfUtcTime)
					rebasedUtcTimecode = aAmfUtcTime;
			}
			else
			{
				rebasedUtcTimecode = vUtcTimecode;
			
				if (useAmfUtcTime)
					rebasedUtcTimecode = vAmfUtcTime;
			}
			
			// The delegate receives the chosen base, the raw holder and AMF times of both streams
			// and their first packets, and whatever it returns becomes the base.
			if (utcDelegate != null)
				rebasedUtcTimecode = utcDelegate.determineUtcTime(rebasedUtcTimecode, aUtcTimecode, aAmfUtcTime, DvrPacketHolder.getFirstPacket(aPacketHolder), vUtcTimecode, vAmfUtcTime, DvrPacketHolder.getFirstPacket(vPacketHolder));

			if (hasAudio && preferVideoTimecode)
			{
				result.a = rebasedUtcTimecode;
			
				if (hasVideo)
					result.v = rebasedUtcTimecode + (vPacketTimecode - aPacketTimecode);
				
				if (hasData)
					result.d = rebasedUtcTimecode + (oPacketTimecode - aPacketTimecode);
			}
			else
			{			
				result.v = rebasedUtcTimecode;
				
				if (hasAudio)
					result.a = rebasedUtcTimecode + (aPacketTimecode - vPacketTimecode);
				
				if (hasData)
					result.d = rebasedUtcTimecode + (oPacketTimecode - vPacketTimecode);
			}
		}
		
		return result;
	}

	/**
	 * Returns -1 when the holder has no first packet or that packet is not a DvrAMFPacket.
	 */
	private final long getUtcTimeFromPacket(DvrPacketHolder packetHolder)
	{
		AMFPacket packet = DvrPacketHolder.getFirstPacket(packetHolder);
		if (packet == null)
			return -1;
		
		if (!(packet instanceof DvrAMFPacket))
			return -1;
		
		DvrAMFPacket dvrPacket = (DvrAMFPacket)packet;
		return dvrPacket.getUtcTime();
	}
	
	/**
	 * Adds the context to the header and hands every holder and duration to DvrDebugUtils for
	 * output at the given level.
	 */
	protected void logChunk(Level level, String header, int videoDuration, DvrPacketHolder videoPacketHolder, int audioDuration, DvrPacketHolder audioPacketHolder, int dataDuration, DvrPacketHolder dataPacketHolder)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
		
		DvrDebugUtils.logChunk(logger, level, String.format(FileChunk.equals(63 * 15, ""), getContextStr(), header),
				videoDuration, videoPacketHolder,
				audioDuration, audioPacketHolder,
				dataDuration, dataPacketHolder);
	}
	
	/**
	 * Stores an onMetaData packet at the current DVR time of the type 9 channel; the timecode
	 * argument is kept as the packet timecode. It returns false for a null packet, when not
	 * recording, when that channel time is negative, or when conversion fails. It does not take
	 * the store lock.
	 */
	@Override
	public boolean storeOnMetadata(long timecode, long utcTime, AMFPacket onMetaDataPkt)
	{
		// The null check comes before the recording check because the log in the not-recording
		// branch reads the packet's timecode.
		if (onMetaDataPkt == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.copyValueOf("", -64 - 30),
					FileChunk.equals(122 + 47, ""), getContextStr(), timecode));
			return false;
		}
		
		if (canRecord() && isRecording() && !isRecordingPaused())
		{
			long currTimecode = manifest.getDvrTime(9);
			if (currTimecode < 0)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.copyValueOf("", 33 * 5),
						Base64.copyValueOf("", 504 / 86), getContextStr(), currTimecode));
				return false;
			}
			
			DvrChunk onMetaDataChunk = null;
			if (packetConverter != null)
				onMetaDataChunk = packetConverter.createDvrOnMetadataChunk(currTimecode, timecode, onMetaDataPkt);

			if (onMetaDataChunk == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.equals(39 * 33, ""),
						Base64.copyValueOf("", 33 * 11), getContextStr(), timecode));
				return false;
			}
			
			// The metadata entry goes to the manager on its own, separate from storeChunks
			// batches.
			addOnMetadataChunk(currTimecode, timecode, utcTime, onMetaDataChunk, onMetaDataPkt);
			
			return true;
		}
		else
		{
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.copyValueOf("", 11 * 29),
					Base64.copyValueOf("", 27 * 51), getContextStr(), onMetaDataPkt.getAbsTimecode()));
			logStateChange(Base64.copyValueOf("", 53 - 25));
			return false;
		}
	}
	
	/**
	 * Returns null for an empty holder, a missing converter or a failed conversion; otherwise it
	 * writes the chunk and returns its entry with the holder's encryptions attached.
	 */
	protected DvrManifestEntry storeAudioChunk(int chunkIndex, long timecode, long packetTime, long utcTime, int duration, DvrPacketHolder aPacketHolder)
	{
		FileChunk.equals(21 * 19, "");
		DvrManifestEntry me = null;
		DvrChunk chunk = null;
		
		if ((aPacketHolder != null) && (aPacketHolder.getPacketCount() > 0))
		{
			if (packetConverter != null)
				chunk = packetConverter.createDvrAudioChunk(timecode, chunkIndex, duration, aPacketHolder);

			// return if the chunk is null
			if (chunk == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.equals(43 * 23, ""),
						Base64.copyValueOf("", 47 * 49), Base64.copyValueOf("", 115 - 39), getContextStr(), timecode, duration));
				return me;
			}
			
			// The artifact inside the returned entry can be null when the container could not be
			// created; the entry is still returned.
			DvrManifestChunkEntry mce = addChunk(aPacketHolder.getType(), timecode, packetTime, utcTime, duration, chunkIndex, chunk);
			mce.setEncryptions(aPacketHolder.getEncryptions());

			me = mce;
		}
		else
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.copyValueOf("", 115 - 63),
					Base64.copyValueOf("", -39 - 41), FileChunk.equals(13 * 37, ""), getContextStr(), duration));

		return me;
	}
	
	/**
	 * Same steps as storeAudioChunk, for the video holder.
	 */
	protected DvrManifestEntry storeVideoChunk(int chunkIndex, long timecode, long packetTime, long utcTime, int duration, DvrPacketHolder vPacketHolder)
	{
		Base64.copyValueOf("", 1579 / 241);
		DvrManifestEntry me = null;
		DvrChunk chunk = null;
		
		if ((vPacketHolder != null) && (vPacketHolder.getPacketCount() > 0))
		{
			if (packetConverter != null)
				chunk = packetConverter.createDvrVideoChunk(timecode, chunkIndex, duration, vPacketHolder);

			// return if the chunk is null
			if (chunk == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.copyValueOf("", 55 * 41),
						FileChunk.equals(214 / 62, ""), Base64.copyValueOf("", 27 * 29), getContextStr(), timecode, duration));
				return me;
			}
			
			DvrManifestChunkEntry mce = addChunk(vPacketHolder.getType(), timecode, packetTime, utcTime, duration, chunkIndex, chunk);
			mce.setEncryptions(vPacketHolder.getEncryptions());

			me = mce;
		}
		else
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.copyValueOf("", -6 - 20),
					FileChunk.equals(29 + 110, ""), FileChunk.equals(92 - 11, ""), getContextStr(), duration));

		return me;
	}

	/**
	 * Same as the other two, except that a negative duration is rejected (0 is accepted) and no
	 * encryptions are attached.
	 */
	protected DvrManifestEntry storeDataChunk(int chunkIndex, long timecode, long packetTime, long utcTime, int duration, DvrPacketHolder oPacketHolder)
	{
		FileChunk.equals(1410 / 238, "");
		DvrManifestEntry me = null;
		DvrChunk chunk = null;

		if ((oPacketHolder != null) && (oPacketHolder.getPacketCount() > 0))
		{
			if (duration < 0)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.equals(-25 - -11, ""),
						Base64.copyValueOf("", 34 - 27), Base64.copyValueOf("", 36 - -56), getContextStr(), duration));
				return me;
			}
			
			if (packetConverter != null)
				chunk = packetConverter.createDvrDataChunk(timecode, chunkIndex, duration, oPacketHolder);

			// return if the chunk is null
			if (chunk == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.equals(61 + 26, ""),
						FileChunk.equals(770 / 167, ""), FileChunk.equals(49 * 53, ""), getContextStr(), timecode, duration));
				return me;
			}

			me = addChunk(oPacketHolder.getType(), timecode, packetTime, utcTime, duration, chunkIndex, chunk);
		}
		else
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.equals(5 - 57, ""),
					FileChunk.equals(45 * 53, ""), Base64.copyValueOf("", 41 * 25), getContextStr(), duration));

		return me;
	}
	
	/**
	 * Writes the chunk's file and builds its entry, called between the pre-add and post-add
	 * listener calls. The end time is start plus duration, so 50000 with 2000 ends at 52000. The
	 * chunk also goes into the memory cache, so a read right after the write does not need
	 * storage.
	 */
	protected DvrManifestChunkEntry addChunk(int type, long timecode, long packetTime, long utcTime, int duration, int index, DvrChunk chunk)
	{
		notifyPreChunkAdded(this);
		
		DvrChunkArtifact chunkArtifact = createChunkArtifact(type, timecode, chunk);
		
		DvrManifestChunkEntry mce = new DvrManifestChunkEntry(type, index, timecode, timecode + duration, packetTime, utcTime, chunkArtifact);
		
		if (chunkCache != null)
			chunkCache.addToCache(mce, chunk);
		
		notifyPostChunkAdded(this);
		
		return mce;
	}
	
	/**
	 * The metadata artifact is written with type 0, and the entry takes the next metadata index
	 * and the packet's raw data.
	 */
	protected void addOnMetadataChunk(long timecode, long packetTimecode, long utcTime, DvrChunk chunk, AMFPacket packet)
	{
		notifyPreChunkAdded(this);
		
		DvrChunkArtifact chunkArtifact = createChunkArtifact(0, timecode, chunk);
		
		int index = manifest.getNextMetadataIndex();
		DvrManifestOnMetadataEntry mme = new DvrManifestOnMetadataEntry(index, timecode, packetTimecode, utcTime, chunkArtifact, packet.getData());
		
		List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		entries.add(mme);
		dvrManager.addManifestEntries(streamName, entries);
		
		notifyPostChunkAdded(this);
	}
	
	/**
	 * The container comes from the chunker for this timecode and is created if missing; null is
	 * returned only when that creation fails. An old file at the same path is deleted first, and a
	 * failed delete only warns before the write is tried.
	 */
	protected DvrChunkArtifact createChunkArtifact(int type, long timecode, DvrChunk chunk)
	{		
		String containerName = chunker.determineChunkGroupIdentifier(timecode);
		if (!fileSystem.exists(containerName))
			if (!fileSystem.createContainer(containerName))
			{
				String error = String.format(FileChunk.equals(85 + 26, ""),
						FileChunk.equals(57 + 10, ""), getContextStr(), containerName);
				WMSLoggerFactory.getLogger(loggerClass).error(error);
				return null;
			}
		
		// Build the file name
		String fileName = buildChunkFileName(type, timecode, chunk);
		String filePath = containerName + IDvrFileSystem.separator + fileName;
		if (fileSystem.exists(filePath) && !fileSystem.delete(filePath))
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.equals(41 * 61, ""),
					getContextStr(), filePath));
		}

		try
		{
			DvrChunkWriterUtils.persistChunk(this, dvrManager.getApplicationInstance(), filePath, chunk);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.copyValueOf("", 49 * 57),
					FileChunk.equals(575 / 106, ""), getContextStr(), filePath), ex);
			// After a failed write the path is cleared, but an artifact with the container and
			// file name is still returned.
			filePath = null;
		}
		
		long fileSize = fileSystem.getSize(filePath);
		// The size is cast to int, so it is only exact for files under 2 GB.
		return new DvrChunkArtifact(containerName, fileName, (int) fileSize);
	}
	
	/**
	 * Splits the timecode for the name pattern: 3723004 ms gives 1 hour, 2 minutes, 3 seconds and
	 * 4 ms. Types 8, 9, 0 and 18 each have their own pattern, and any other type uses the default
	 * one.
	 */
	private final String buildChunkFileName(int type, long timecode, DvrChunk chunk)
	{
		long ms = timecode;
		long hours = ms / 3600000;
		ms -= hours * 3600000;
		long minutes = ms / 60000;
		ms -= minutes * 60000;
		long seconds = ms / 1000;
		ms -= seconds * 1000;
				
		String filePattern = FileChunk.equals(6 - 9, "");
		if (type == 8)
			filePattern = Base64.copyValueOf("", 74 + 124);
		else if (type == 9)
			filePattern = Base64.copyValueOf("", 529 / 100);
		else if (type == 0)
			filePattern = Base64.copyValueOf("", 20 - 19);
		else if (type == 18)
			filePattern = FileChunk.equals(-36 + 37, "");
		
		return String.format(filePattern, hours, minutes, seconds, ms);
	}
	
	/**
	 * Looks up the exact time key and fetches only chunk entries. The whole fallback chain, HTTP
	 * reads included, runs under the store lock, so a slow read holds up storeChunks.
	 */
	public DvrChunk getDvrChunkAtTime(int type, long timecode)
	{
		DvrChunk result = null;
		
		if (manifest == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).debug(String.format(FileChunk.equals(320 / 80, ""),
					FileChunk.equals(27 - -7, ""), getContextStr(), type, timecode));
			return null;
		}
		
		synchronized(this)
		{
			DvrManifestEntry me = manifest.getRecordedEntryByTimeKey(type, timecode);
			if (me != null)
				if (me instanceof DvrManifestChunkEntry)
					result = retrieveChunk((DvrManifestChunkEntry)me);
			
			if (logRetrievalEnabled)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.equals(878 / 156, ""),
						FileChunk.equals(39 * 11, ""), getContextStr(), type, timecode, me, result));
		}
		
		return result;
	}
	
	/**
	 * Finds the closest start time and fetches only when it is within the threshold, inclusive:
	 * asking for 10050 with the closest at 10000 succeeds with threshold 100 and gives null with
	 * threshold 40.
	 */
	public DvrChunk getDvrChunkNearTime(int type, long timecode, long threshold)
	{
		DvrChunk result = null;
		
		if (manifest == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).debug(String.format(Base64.copyValueOf("", -59 - 41),
					FileChunk.equals(47 * 25, ""), getContextStr(), type, timecode, threshold));
			return null;
		}
		
		synchronized (this)
		{
			
			long startTimecode = getClosestStartTime(type, timecode);
			if(Math.abs(timecode - startTimecode) <= threshold)
			{
				DvrManifestEntry entry = manifest.getRecordedEntryByTimeKey(type, startTimecode);
				if (entry != null)
					if (entry instanceof DvrManifestChunkEntry)
						result = retrieveChunk((DvrManifestChunkEntry)entry);
				
				if (logRetrievalEnabled)
					WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.copyValueOf("", 950 / 181),
							Base64.copyValueOf("", 25 + 44), getContextStr(), type, timecode, threshold, startTimecode, entry, result));
			}
			else
				if (logRetrievalEnabled)
					WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.equals(116 - 113, ""),
							Base64.copyValueOf("", 1498 / 239), getContextStr(), type, timecode, threshold, startTimecode));
		}
		
		return result;
	}
	
	/**
	 * Same as the time lookup, but keyed by the manifest index for the type.
	 */
	public DvrChunk getDvrChunkByIndex(int type, int index)
	{
		DvrChunk result = null;
		
		if (manifest == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).debug(String.format(FileChunk.equals(1132 / 195, ""),
					Base64.copyValueOf("", 113 + 69), getContextStr(), type, index));
			return null;
		}
		
		synchronized (this)
		{
			DvrManifestEntry me = manifest.getRecordedEntryByIndex(type, index);
			if (me != null)
				if (me instanceof DvrManifestChunkEntry)
					result = retrieveChunk((DvrManifestChunkEntry)me);
			
			if (logRetrievalEnabled)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.equals(49 * 23, ""),
						Base64.copyValueOf("", 39 * 61), getContextStr(), type, index, me, result));
		}
		
		return result;
	}
	
	/**
	 * Tries the sources in order: memory cache, the subclass's store, the media cache when
	 * enabled, then repeaters. Whatever is found, even from memory, is added to the memory cache
	 * again, so later reads stay in memory.
	 */
	protected DvrChunk retrieveChunk(DvrManifestChunkEntry chunkEntry)
	{
		if (chunkEntry == null)
			return null;
		
		DvrChunk chunk = null;
		
		chunk = retrieveChunkFromMemoryCache(chunkEntry);
		if (logRetrievalEnabled)
		{
			if (chunk != null)
				logRetrieval(FileChunk.equals(54 - 16, ""), chunkEntry, chunk);
		}
		
		if (chunk == null)
		{
			chunk = retrieveChunkFromDvrStore(chunkEntry);
			if (logRetrievalEnabled)
			{
				if (chunk != null)
					logRetrieval(FileChunk.equals(7 * 3, ""), chunkEntry, chunk);
			}
		}
		
		if ((chunk == null) && useMediaCache)
		{
			chunk = retrieveChunkFromMediaCache(chunkEntry);
			if (logRetrievalEnabled)
			{
				if (chunk != null)
					logRetrieval(Base64.copyValueOf("", 564 / 99), chunkEntry, chunk);
			}
		}
		
		if (chunk == null)
		{
			chunk = retrieveChunkFromRepeater(chunkEntry);
			if (logRetrievalEnabled)
			{
				if (chunk != null)
					logRetrieval(FileChunk.equals(43 - -25, ""), chunkEntry, chunk);
			}
		}
		
		if (chunk != null)
			addChunkToMemoryCache(chunkEntry, chunk);
		
		if (logFailedRetrievalEnabled)
		{
			if (chunk == null)
				logFailedRetrieval(Base64.copyValueOf("", 11 - -15), chunkEntry);
		}
		
		return chunk;
	}
	
	/**
	 * Returns null when there is no entry or no cache was built.
	 */
	protected DvrChunk retrieveChunkFromMemoryCache(DvrManifestChunkEntry entry)
	{
		DvrChunk chunk = null;
		
		if (entry == null)
			return null;
		
		if (chunkCache != null)
			chunk = chunkCache.retrieveRawChunk(entry);
		
		return chunk;
	}
	
	protected void addChunkToMemoryCache(DvrManifestChunkEntry entry, DvrChunk chunk)
	{
		if ((entry != null) && (chunk != null) && (chunkCache != null))
			chunkCache.addToCache(entry, chunk);
	}
	
	protected abstract DvrChunk retrieveChunkFromDvrStore(DvrManifestChunkEntry entry);
	
	/**
	 * Asks the repeater origins for the chunk by type and index, tries each origin in turn and
	 * keeps the first chunk that deserializes. Having no origins and having every origin fail
	 * share one warn-once flag, so only the first of those failures is logged.
	 */
	protected DvrChunk retrieveChunkFromRepeater(DvrManifestChunkEntry chunkEntry)
	{
		DvrChunk resultChunk = null;
		
		LiveMediaStreamURL[] repeaterOrigins = MediaStreamMediaCasterUtils.getRepeaterOriginURLs(repeaterChunkOriginUrl, dvrManager.getApplicationInstance(), streamName);
		if ((repeaterOrigins == null) || (repeaterOrigins.length == 0))
		{
			if (!repeaterWarned)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.copyValueOf("", 39 + 61),
						Base64.copyValueOf("", 102 - 78), getContextStr()));
				repeaterWarned = true;
			}
			return resultChunk;
		}
		
		for(LiveMediaStreamURL origin : repeaterOrigins)
		{
			String streamName = String.format(FileChunk.equals(5 * 41, ""), origin.getApplication(), this.streamName, chunkEntry.type, chunkEntry.index);
			String originUrl = String.format(FileChunk.equals(31 * 11, ""), origin.getDomain(), origin.getPort());
			// The host and port string is formatted a second time to get the URL the HTTP reader
			// opens.
			originUrl = String.format(FileChunk.equals(47 - 41, ""), originUrl);
			
			HTTPDvrRawChunkReader httpReader = new HTTPDvrRawChunkReader();
			httpReader.init(originUrl, streamName);
			resultChunk = deserializeChunk(httpReader.read());
			if (resultChunk != null)
				break;
		}
		
		if (resultChunk == null)
		{
			if(!repeaterWarned){
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.copyValueOf("", 3 * 39),
						Base64.copyValueOf("", 63 - 13), getContextStr()));
				for(LiveMediaStreamURL origin : repeaterOrigins)
					WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.equals(-54 - -10, ""),
							Base64.copyValueOf("", 25 + 42), getContextStr(), origin.toString().replace(Base64.copyValueOf("", -18 - -7), "")));
				repeaterWarned = true;
			}
		}
		
		return resultChunk;
	}
	
	/**
	 * Builds a disconnected media stream named after the origin and chunk, opens it with the
	 * configured reader class and deserializes its whole content. Each origin is tried in turn; a
	 * failure on one is logged and the next origin is tried.
	 */
	protected DvrChunk retrieveChunkFromMediaCache(DvrManifestChunkEntry chunkEntry)
	{
		DvrChunk resultChunk = null;
		
		// if media cache is disabled, then return
		if (useMediaCache == false){
			return resultChunk;
		}
		
		LiveMediaStreamURL[] repeaterOrigins = MediaStreamMediaCasterUtils.getRepeaterOriginURLs(repeaterChunkOriginUrl, dvrManager.getApplicationInstance(), streamName);
		if ((repeaterOrigins == null) || (repeaterOrigins.length == 0))
		{
			if (!mediaCacheWarned)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.equals(3 - 44, ""),
						FileChunk.equals(-36 - -38, ""), getContextStr()));
				mediaCacheWarned = true;
			}
			return resultChunk;
		}
		
		for(LiveMediaStreamURL origin : repeaterOrigins)
		{
			String streamName = String.format(Base64.copyValueOf("", 124 + 38), origin.getApplication(), this.streamName, chunkEntry.type, chunkEntry.index);
			String originUrl = String.format(FileChunk.equals(7 * 27, ""), origin.getDomain(), origin.getPort());
			String.format(FileChunk.equals(711 / 143, ""), originUrl);
			
			try {
				IApplicationInstance appInstance = dvrManager.getApplicationInstance();
				
				String storagePath = appInstance.getStreamStoragePath();
				
				MediaStreamMap allStreams = appInstance.getStreams();
				
				String tmpStr = FileChunk.equals(47 * 43, "");
				
				String streamNameWithPath = tmpStr + "" + originUrl + ""+ streamName;
				
				String streamNameExt = FileChunk.equals(21 * 21, "");
				
				String streamParams = "";
				
				IMediaStream mediastream = null;
	            mediastream = new MediaStreamDisconnected();
	            mediastream.init(allStreams, 0, new WMSProperties());
	            mediastream.setName(streamNameWithPath, null, streamNameExt, streamParams, 0, -1, 1);
				
				IRandomAccessReader fileReader = RandomAccessReaderFactory.createInstance(appInstance, mediaCacheReaderClass, storagePath, streamNameWithPath, streamNameExt, mediastream);
				if (fileReader == null)
				{
					WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.copyValueOf("", 291 / 74),
							Base64.copyValueOf("", 25 * 37), getContextStr(), mediaCacheReaderClass));
					// A null reader skips this origin instead of failing the whole lookup.
					continue;
				}
				
				if (fileReader.exists())
				{
					try
					{
						fileReader.open();
					}
					catch (IOException e)
					{
						// A failed open is only printed, and the read below is still attempted.
						e.printStackTrace();
					}
					
					// The length is cast to int and the whole content is read into one buffer.
					int byteLength = (int)fileReader.length();
					byte[] data = new byte[byteLength];
		                
	                //read the chunk data into the read buffer
					fileReader.read(data, 0, byteLength);
		            
					try
					{
						fileReader.close();
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
					
					resultChunk = deserializeChunk(data);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.equals(22 - 60, ""),
						FileChunk.equals(91 + 113, ""), getContextStr(), e.getMessage()), e);
				
				resultChunk = null;
			}
			
			if (resultChunk != null)
				break;
		}
		
		if (resultChunk == null)
		{
			if(!mediaCacheWarned){
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.equals(436 / 84, ""),
						Base64.copyValueOf("", -11 - 26), getContextStr()));
				for(LiveMediaStreamURL origin : repeaterOrigins)
					WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.copyValueOf("", 35 - 58),
							Base64.copyValueOf("", 65 - 56), getContextStr(), origin.toString().replace(FileChunk.equals(2 + 114, ""), "")));
				mediaCacheWarned = true;
			}
		}
		
		return resultChunk;
	}
	
	/**
	 * Logs the source that supplied the chunk with its type, index, entry and chunk.
	 */
	protected void logRetrieval(String source, DvrManifestChunkEntry chunkEntry, DvrChunk chunk)
	{
		WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.copyValueOf("", 29 * 41),
				FileChunk.equals(20 - 13, ""), source, getContextStr(),
				chunkEntry.getType(), chunkEntry.getIndex(),
				chunkEntry, chunk));
	}

	/**
	 * Besides the miss, logs the first and last recorded entries of that type, so the log shows
	 * whether the requested index was outside the stored range.
	 */
	protected void logFailedRetrieval(String source, DvrManifestChunkEntry chunkEntry)
	{
		WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.copyValueOf("", 3 * 39),
				Base64.copyValueOf("", 57 + 39), source, getContextStr(),
				chunkEntry.getType(), chunkEntry.getIndex(),
				chunkEntry));
		
		IDvrManifest manifest = getManifest();
		if (manifest != null)
		{
			String firstLog = "";
			String lastLog = "";
			DvrManifestEntry first = manifest.getFirstEntry(chunkEntry.getType());
			if (first != null)
				firstLog = String.format(Base64.copyValueOf("", -20 - -8), first.getIndex(), first);
			
			DvrManifestEntry last = manifest.getLastRecordedEntry(chunkEntry.getType());
			if (last != null)
				lastLog = String.format(FileChunk.equals(37 * 15, ""), last.getIndex(), last);
			
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.equals(326 / 95, ""),
					Base64.copyValueOf("", 125 - 18), source, getContextStr(),
					firstLog, lastLog));
		}
	}

	/**
	 * Null or empty data gives null; when the data holds several blocks, only the first block's
	 * chunk is returned.
	 */
	private final DvrChunk deserializeChunk(byte[] data)
	{
		DvrChunk result = null;
		if ((data != null) && (data.length > 0))
		{
			DvrRawChunksHolder chunksHolder = new DvrRawChunksHolder();
			chunksHolder.deserialize(data);
			List<DvrRawChunkBlock> chunkBlocks = chunksHolder.getBlockList();
			if (!chunkBlocks.isEmpty())
				result = chunkBlocks.get(0).getChunk();
		}
		return result;
	}
	
	/**
	 * Unlike the list queries, this one and the time lookup below do not take the store lock.
	 */
	public DvrManifestEntry getRecordedEntryByIndex(int type, int index)
	{
		DvrManifestEntry result = null;
		
		if (manifest == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).debug(String.format(FileChunk.equals(124 + 7, ""),
					FileChunk.equals(64 + 15, ""), getContextStr(), type, index));
			return null;
		}
		
		result = manifest.getRecordedEntryByIndex(type, index);
		if (result == null)
			WMSLoggerFactory.getLogger(loggerClass).debug(String.format(FileChunk.equals(92 - 80, ""),
					Base64.copyValueOf("", -64 - 8), getContextStr(), type, index));
		
		return result;
	}
	
	public DvrManifestEntry getRecordedEntryByTime(int type, long millis)
	{
		DvrManifestEntry result = null;
		
		if (manifest == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).debug(String.format(Base64.copyValueOf("", -3 - 3),
					Base64.copyValueOf("", 403 / 86), getContextStr(), type, millis));
			return null;
		}
		
		result = manifest.getRecordedEntryByTimeKey(type, millis);
		if (result == null)
			WMSLoggerFactory.getLogger(loggerClass).debug(String.format(FileChunk.equals(27 + 57, ""),
					Base64.copyValueOf("", 274 / 85), getContextStr(), type, millis));
		
		return result;
	}
	
	/**
	 * Returns null when there is no manifest; otherwise the manifest's query runs under the store
	 * lock.
	 */
	public List<DvrManifestEntry> getLiveEntriesWithLimit(int type, long startTimecodeUtcMillis, int maxRecords)
	{
		List<DvrManifestEntry> result = null;
		
		if (manifest == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).debug(String.format(FileChunk.equals(61 * 7, ""),
					FileChunk.equals(27 * 45, ""), getContextStr(), type, startTimecodeUtcMillis));
			return null;
		}
		
		synchronized(this)
		{
			result = manifest.getLiveEntriesWithLimit(type, startTimecodeUtcMillis, maxRecords);
		}
		
		return result;
	}
	
	public List<DvrManifestEntry> getRecordedEntriesWithLimit(int type, long startTimecodeUtcMillis, int maxRecords)
	{
		List<DvrManifestEntry> result = null;
		
		if (manifest == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).debug(String.format(FileChunk.equals(127 + 81, ""),
					Base64.copyValueOf("", 27 * 3), getContextStr(), type, startTimecodeUtcMillis));
			return null;
		}
		
		synchronized(this)
		{
			result = manifest.getRecordedEntriesWithLimit(type, startTimecodeUtcMillis, maxRecords);
		}
		
		return result;
	}
	
	/**
	 * Does nothing before init has created the time mapper.
	 */
	protected void resetTimeMap()
	{
		if (timeMapper == null)
			return;
		
		long nextDvrTime = getNextDvrTimeFromManifest();
		WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.copyValueOf("", 41 - 1), FileChunk.equals(-35 - -57, ""), getContextStr(), nextDvrTime));
		timeMapper.resetNextDvrTime(nextDvrTime);
	}

	/**
	 * Uses the manifest without a check, so callers must make sure it exists, as
	 * getDvrChunkNearTime does.
	 */
	public long getClosestStartTime(int type, long millis)
	{
		return manifest.getClosestStartTime(type, millis);
	}
	
	/**
	 * Returns the larger of the current value and the entry's start; starting from -1, an entry at
	 * 50000 gives 50000, and a null entry leaves the value unchanged.
	 */
	private final long maxStartTimecode(long timecode, DvrManifestEntry me)
	{
		long result = timecode;
		if (me != null)
		{
			long st = me.getStartTimecode();
			if (st > timecode)
				result = st;
		}
		return result;
	}
	
	/**
	 * The purge clock only moves forward: with the purge clock at 60000, a time of 58000 only logs
	 * a warning and the clock stays at 60000.
	 */
	protected void changeCurrentTime(long dvrTime)
	{
		if(purgeController != null)
		{
			if(dvrTime < purgeController.getCurrentTime())
			{
				String error = String.format(FileChunk.equals(57 * 17, ""),
						FileChunk.equals(346 / 74, ""), getContextStr(), purgeController.getCurrentTime(), dvrTime);
				WMSLoggerFactory.getLogger(loggerClass).warn(error);
			}
			else
				purgeController.setCurrentDvrTime(dvrTime);
		}
	}
	
	/**
	 * Removes whole ranges from the manifest and deletes their artifacts under the store lock. The
	 * listeners are called before and after, outside the lock; the post call receives null entries
	 * when there is no manifest.
	 */
	public void purgeEntries(DvrManifestEntryRangeGroup deleteRanges)
	{
		if ((deleteRanges == null) || deleteRanges.isEmpty())
			return;
		
		notifyPreChunksPurged(this, deleteRanges);
		List<DvrManifestEntry> deletedEntries = null;
		synchronized(this)
		{
			if (manifest != null)
			{
				List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
				
				for(DvrManifestEntryRange range : deleteRanges.ranges)
				{
					List<DvrManifestEntry> rangeEntries = manifest.getRecordedEntriesInRange(range);
					entries.addAll(rangeEntries);
				}
				
				// The manifest decides which entries it removed, and those are the ones whose
				// artifacts are deleted.
				deletedEntries = manifest.purgeEntries(deleteRanges);
				
				removeArtifacts(deletedEntries);
			}
		}
		notifyPostChunksPurged(this, deleteRanges, deletedEntries);
	}
	
	protected abstract void removeArtifacts(Collection<DvrManifestEntry> entries);
	
	public void addDvrChunkListener(IDvrStoreChunkListener listener)
	{
		synchronized(dvrChunkListeners)
		{
			dvrChunkListeners.add(listener);
		}
	}
	
	public void removeDvrChunkListener(IDvrStoreChunkListener listener)
	{
		synchronized(dvrChunkListeners)
		{
			dvrChunkListeners.remove(listener);
		}
	}
	
	/**
	 * Each notifier goes through a copy of the listener list, so a listener can add or remove
	 * listeners during its callback.
	 */
	final void notifyPreChunkAdded(IDvrStreamStore dvrStore)
	{
		List<IDvrStoreChunkListener> listeners = copyChunkListeners();
		for(IDvrStoreChunkListener listener : listeners)
			listener.preChunkAdded(this);
	}
	
	final void notifyPostChunkAdded(IDvrStreamStore dvrStore)
	{
		List<IDvrStoreChunkListener> listeners = copyChunkListeners();
		for(IDvrStoreChunkListener listener : listeners)
			listener.postChunkAdded(this);
	}
	
	final void notifyPreChunksPurged(IDvrStreamStore dvrStore, DvrManifestEntryRangeGroup ranges)
	{
		List<IDvrStoreChunkListener> listeners = copyChunkListeners();
		for(IDvrStoreChunkListener listener : listeners)
			listener.preChunksPurged(this, ranges);
	}
	
	final void notifyPostChunksPurged(IDvrStreamStore dvrStore, DvrManifestEntryRangeGroup ranges, List<DvrManifestEntry> entries)
	{
		List<IDvrStoreChunkListener> listeners = copyChunkListeners();
		for(IDvrStoreChunkListener listener : listeners)
			listener.postChunksPurged(this, ranges, entries);
	}

	/**
	 * The copy is made under the list's own monitor so it cannot see a half-finished add or
	 * remove.
	 */
	private final ArrayList<IDvrStoreChunkListener> copyChunkListeners()
	{
		ArrayList<IDvrStoreChunkListener> listeners = null;
		
		synchronized(dvrChunkListeners)
		{
			listeners = new ArrayList<IDvrStoreChunkListener>(dvrChunkListeners);
		}
		
		return listeners;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public String getContextStr()
	{
		return contextString;
	}

	public DvrTimeMapper getTimeMapper()
	{
		return timeMapper;
	}

	public IDvrPurgeController getPurgeController()
	{
		return purgeController;
	}
	
	public int getDvrStorageWindowSeconds()
	{
		return this.dvrWindowSeconds;
	}
	

	public IDvrChunker getChunker()
	{
		return chunker;
	}

	public IDvrFileSystem getFileSystem()
	{
		return fileSystem;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public IApplicationInstance getAppInstance()
	{
		return dvrManager.getApplicationInstance();
	}

	public IDvrManifest getManifest()
	{
		return manifest;
	}

	public IDvrStreamManager getDvrManager()
	{
		return dvrManager;
	}
	
	/**
	 * Writes straight into the manifest, unlike storeChunks, which hands its entries to the
	 * manager.
	 */
	public void addManifestEntries(List<DvrManifestEntry> entries)
	{
		manifest.addToManifest(entries);
	}

	public String getCupertinoMediaName() {
		return cupertinoMediaName;
	}
	
	public String getSmoothRandomString() {
		return smoothRandomString;
	}
	
	public String getSanJoseRandomString() {
		return sanJoseRandomString;
	}
	
	/**
	 * Logs the caller's label with all five state flags, and only when state logging is turned on.
	 */
	private final void logStateChange(String methodName)
	{
		if (logStateEnabled)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.equals(9 + 97, ""),
					getContextStr(), methodName, isRecording, isRecordingPaused, isLive, canRecord, canPlay));
	}
	
	/**
	 * Lists the stream name, the state flags and the merged properties.
	 */
	@Override
	public String toString()
	{
		return String.format(Base64.copyValueOf("", 177 / 55), FileChunk.equals(810 / 223, ""),
				streamName, isManifestLoaded, canPlay, canRecord, hasEncryption, isRecording, isRecordingPaused, properties);
	}	
}
