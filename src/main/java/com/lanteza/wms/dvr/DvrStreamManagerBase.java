/*
 * Manages the DVR stream stores that belong to one live stream. init merges the application,
 * packetizer and store properties, decides whether on-disk storage is usable and sets up the
 * Cupertino and PlayReady key information, so it must run before any recording or repeater call.
 * Stores are kept in a map keyed by the version number parsed from each store's name. The
 * recording methods act on the single recording store and notify recording listeners after leaving
 * the lock; store creation, init, load and deletion notify store listeners. Each manifest or state
 * change is also appended to a sequence-numbered holder list, which repeater edges read back from
 * a given sequence.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.dvr.impl.DvrEncryptionInfoDelegateFactory;
import com.lanteza.wms.dvr.impl.DvrManifestDebugUtils;
import com.lanteza.wms.dvr.impl.DvrRepeaterStreamStore;
import com.lanteza.wms.dvr.io.DvrFileSystemFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.manifest.DvrManifestHolder;
import com.lanteza.wms.dvr.io.manifest.DvrManifestReader;
import com.lanteza.wms.dvr.model.DvrStoreItem;
import com.lanteza.wms.dvr.model.DvrStoreList;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRepeaterHolder;
import com.lanteza.wms.httpstreamer.smoothstreaming.util.LiveStreamPacketizerSmoothStreamerUtils;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Level;

/**
 * Subclasses supply the concrete store type through constructStreamStore; everything else
 * (versioning, recording state, notifications, repeater queue, encryption) is handled here.
 */
public abstract class DvrStreamManagerBase extends LiveStreamPacketizerBase implements IDvrStreamManager
{
	private static final Class<DvrStreamManagerBase> logClass = DvrStreamManagerBase.class;

	/**
	 * Reset from the properties at the end of initProperties, so logging guarded by this flag
	 * earlier in init sees the value the field had before that point.
	 */
	protected boolean debugMethods = false;
	protected boolean debugRepeater = false;
	protected static boolean debugStoreNotifications = false;
	protected static boolean debugRecordingNotifications = false;
	
	/**
	 * The store currently receiving chunks; it is set only when this manager is a recorder (see
	 * setRecordingStreamStore) and is cleared by stopRecording.
	 */
	protected IDvrStreamStore recordingStore = null;
	/**
	 * The store handed to players and repeater edges; stopRecording leaves it in place, so
	 * playback can continue from a store that is no longer recording.
	 */
	protected IDvrStreamStore streamingStore = null;
	/**
	 * Versioned stores keyed by the version parsed from the store name; being a TreeMap, lastKey
	 * gives the highest version used by getHighestVersion and getHighestVersionedStore.
	 */
	protected TreeMap<Integer, IDvrStreamStore> streams = new TreeMap<Integer, IDvrStreamStore>();
	protected List<IDvrStoreListener> dvrStoreListeners = new ArrayList<IDvrStoreListener>();
	protected List<IDvrRecordingListener> dvrRecordingListeners = new ArrayList<IDvrRecordingListener>();
	
	/**
	 * Replaced in init by the expanded storage directory, so the initial value matters only before
	 * init.
	 */
	protected String dvrStorageDirectory = Base64.copyValueOf("", 31 + 49);
	protected String archiveStrategy = FileChunk.equals(364 / 120, "");
	/**
	 * Seconds of DVR window, taken from the application context in init and then overridable by a
	 * property.
	 */
	protected int dvrWindowSeconds = 0;
	/**
	 * Raised to at least 3 in initProperties whatever the property says.
	 */
	protected int dvrMinimumAvailableChunks = IDvrPrivateConstants.DEFAULT_PROPERTY_MINIMUM_AVAILABLE_CHUNKS;
	
	/**
	 * These class-name fields are all overwritten in initProperties, where a missing property
	 * yields an empty string rather than the initial value.
	 */
	protected String chunkReaderClass = FileChunk.equals(41 * 21, "");
	protected String chunkWriterClass = Base64.copyValueOf("", 60 - 62);
	protected String dvrFileSystemClass = Base64.copyValueOf("", 73 - 64);
	
	protected String manifestPersisterClass = Base64.copyValueOf("", 36 - 26);
	protected String manifestWriterClass = Base64.copyValueOf("", 43 + 102);
	protected String manifestReaderClass = FileChunk.equals(1036 / 232, "");
	protected String chunkMemoryCacheClass = FileChunk.equals(485 / 135, "");
	protected String dvrRecordingsLoaderClass = Base64.copyValueOf("", 150 / 33);
	
	protected IDvrStreamVersionHandler streamVersionHandler = new DefaultDvrStreamVersionHandler();
	
	protected int nextVersion = 0;
	/**
	 * Guards the repeater holder list, repeaterSequence and store resets; it is separate from the
	 * monitor on this, which guards the streams map.
	 */
	protected Object lock = new Object();
	/**
	 * Next sequence number to give a repeater holder; every append increments it under lock, so
	 * holders carry consecutive numbers starting at 0.
	 */
	private long repeaterSequence = 0;
	
	/**
	 * Ordered queue of repeater messages that edges read by sequence number in
	 * getRepeaterItemsDvr.
	 */
	private List<DvrRepeaterHolder> repeaterHolders = new ArrayList<DvrRepeaterHolder>();
	
	/**
	 * True when the application instance names a non-empty DVR recorder list; recording methods
	 * refuse to act when it is false.
	 */
	protected boolean isRecorder;
	protected DvrStoreItem dvrStoreItem;
	protected LiveStreamPacketizerItem packItem;
	protected String storeItemName;
	protected boolean hasStorage;

	/**
	 * Guards cupertinoEncInfo, which is replaced while chunks are being stored.
	 */
	protected Object encLock = new Object();
	/**
	 * Incremented before each stored chunk group, so the first chunk passed to key rotation has id
	 * 1.
	 */
	protected int nextChunkId = 0;
	protected String dvrEncryptionRepeaterSharedSecret = null;
	protected CupertinoEncInfo cupertinoEncInfo = null;
	protected String cupertinoEncryptionBaseURL = null;
	protected boolean cupertinoEncryptionAPIBased = false;
	protected PlayReadyKeyInfo playReadyKeyInfo = null;
	
	/**
	 * Default delegate, replaced in initProperties when a delegate implementation class is
	 * configured.
	 */
	private DvrBaseEncryptionInfoDelegate encryptionDelegate = new DvrBaseEncryptionInfoDelegate();
	
	public DvrStreamManagerBase()
	{
		// Replaces the base packetizer timeouts with DVR defaults; checkTimeout compares elapsed
		// time against these.
		streamTimeout = IDvrPrivateConstants.DEFAULT_PROPERTY_STREAM_IDLE_TIMEOUT;
		streamStartupTimeout = IDvrPrivateConstants.DEFAULT_PROPERTY_STREAM_STARTUP_TIMEOUT;
	}
	
	@Override
	public void init(String streamName, String packetizerName, IApplicationInstance appInstance, LiveStreamPacketizerItem packItem)
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.equals(37 * 51, ""), FileChunk.equals(61 * 63, ""), getContextStr(), streamName, packetizerName, appInstance, packItem));

		// Copy dvr specific properties
		properties.putAll(appInstance.getDvrProperties());
		
		super.init(streamName, packetizerName, appInstance, packItem);
		
		IVHost vhost = appInstance.getVHost();
		
		DvrApplicationContext appContext = appInstance.getDvrApplicationContext();
		// Variables for expanding the storage directory: the vhost name and home path, the
		// application name and the instance name.
		Map<String, String> envVariables = buildEnvironmentVariables();
		String storageDir = appContext.getStorageDir();
		// Order of precedence: the application context directory, then a property override, then
		// environment-variable expansion of whichever value is left.
		storageDir = properties.getPropertyStr(FileChunk.equals(34 - 41, ""), storageDir);
		storageDir = SystemUtils.expandEnvironmentVariables(storageDir, envVariables);
		dvrStorageDirectory = storageDir;
		if (debugMethods)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.copyValueOf("", 35 * 51), Base64.copyValueOf("", 35 * 49), getContextStr(), dvrStorageDirectory));
		
		this.storeItemName = appContext.getStoreName();
		
		DvrStoreList dvrStoreList = vhost.getDvrStoreList();
		// With no store name the store item stays null, and initStorage then reports no storage.
		if (storeItemName != null)
		{
			this.dvrStoreItem = dvrStoreList.getDvrStoreDef(storeItemName);
			if (dvrStoreItem == null)
				WMSLoggerFactory.getLogger(null).warn(Base64.copyValueOf("", 15 * 47)+storeItemName);
		}
		
		String dvrRecorderListName = appInstance.getDvrRecorderList();
		isRecorder = !StringUtils.isEmpty(dvrRecorderListName);
		
		archiveStrategy = appContext.getArchiveStrategy();
		archiveStrategy = properties.getPropertyStr(FileChunk.equals(50 - -14, ""), archiveStrategy);
		
		dvrWindowSeconds = appContext.getWindowDuration();
		dvrWindowSeconds = properties.getPropertyInt(FileChunk.equals(62 - 35, ""), dvrWindowSeconds);
		
		// The packetizer definition whose properties initProperties merges first.
		this.packItem = vhost.getLiveStreamPacketizerList().getLiveStreamPacketizerDef(packetizerName);

		// Order matters: properties must be loaded before encryption (which reads the Cupertino
		// settings) and before storage (which uses the file system class and store item).
		initProperties();	
		initEncryption();
		initStorage();
	}
	
	/**
	 * Sets hasStorage: a recorder creates the file system when it is missing, while a non-recorder
	 * only checks that it exists, because it must not create storage it will not write to.
	 */
	protected void initStorage()
	{
		hasStorage = false;
		
		if(dvrStoreItem == null)
		{
			hasStorage = false;
		}
		else
		{
			String contextStr = appInstance.getContextStr();
			
			// The file system is built from the configured class name and the expanded storage
			// directory, rooted at the application instance's context string.
			IDvrFileSystem fs = DvrFileSystemFactory.createInstance(appInstance, dvrFileSystemClass, dvrStorageDirectory, contextStr);
			
			if(isRecorder)
			{
				if(fs.doesFileSystemExist())
				{
					hasStorage = true;
				}
				else
				{
					// hasStorage follows the result of createFileSystem, so a failed creation
					// leaves the recorder without storage and later archive loads return null.
					hasStorage = fs.createFileSystem();
					if(!hasStorage)
						WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.equals(545 / 87, ""), FileChunk.equals(9 * 47, ""), getContextStr(), fs.getBasePath()));
				}
			}
			else
			{
				hasStorage = fs.doesFileSystemExist();
				if (!hasStorage)
					WMSLoggerFactory.getLogger(logClass).log(isRecorder?Level.ERROR:Level.WARN, String.format(FileChunk.equals(-50 - 18, ""), Base64.copyValueOf("", 43 - -51), getContextStr(), fs.getBasePath(), dvrStoreItem.getName()));
			}
		}

		WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.copyValueOf("", 27 * 39), Base64.copyValueOf("", 775 / 151), getContextStr(), storeItemName, isRecorder, hasStorage));
	}
	
	/**
	 * Merges properties in increasing priority: packetizer, then store item, then application DVR
	 * properties, because each putAll overwrites keys set by the one before.
	 */
	protected void initProperties()
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(logClass);

		if(packItem!=null)
			properties.putAll(packItem.getProperties());
		
		if(dvrStoreItem!=null)
			properties.putAll(dvrStoreItem.getProperties());
		
		properties.putAll(appInstance.getDvrProperties());
		
		logger.info(FileChunk.equals(540 / 100, "")+properties);
		
		dvrMinimumAvailableChunks = properties.getPropertyInt(FileChunk.equals(-61 - 10, ""), IDvrPrivateConstants.DEFAULT_PROPERTY_MINIMUM_AVAILABLE_CHUNKS);
		// Fewer than 3 available chunks is treated as misconfiguration; for example a configured
		// value of 1 is logged and replaced by 3.
		if(dvrMinimumAvailableChunks < 3)
		{
			logger.warn(String.format(Base64.copyValueOf("", 438 / 128), FileChunk.equals(46 - 5, ""), dvrMinimumAvailableChunks, 3));
			dvrMinimumAvailableChunks = 3;
		}
		
		String dvrEncryptionDelegateImpl = properties.getPropertyStr(FileChunk.equals(244 / 56, ""), "");
		// An empty or missing implementation name keeps the default DvrBaseEncryptionInfoDelegate.
		if(!StringUtils.isEmpty(dvrEncryptionDelegateImpl))
		{
			encryptionDelegate = DvrEncryptionInfoDelegateFactory.createInstance(dvrEncryptionDelegateImpl);
		}	
		
		// These reads fall back to the current field values, so an absent property leaves the
		// earlier setting unchanged.
		this.dvrEncryptionRepeaterSharedSecret = properties.getPropertyStr(FileChunk.equals(1077 / 191, ""), this.dvrEncryptionRepeaterSharedSecret);

		this.cupertinoEncryptionBaseURL = properties.getPropertyStr(FileChunk.equals(1 - -28, ""), this.cupertinoEncryptionBaseURL);
		this.cupertinoEncryptionAPIBased = properties.getPropertyBoolean(FileChunk.equals(29 * 53, ""), this.cupertinoEncryptionAPIBased);
	
		// chunk/manifest properties
		chunkReaderClass = properties.getPropertyStr(Base64.copyValueOf("", 94 + 12), "");
		chunkWriterClass = properties.getPropertyStr(Base64.copyValueOf("", 80 + 105), "");
		dvrFileSystemClass = properties.getPropertyStr(FileChunk.equals(-44 - -27, ""), "");
		manifestPersisterClass = properties.getPropertyStr(Base64.copyValueOf("", 29 - -62), "");
		manifestWriterClass = properties.getPropertyStr(Base64.copyValueOf("", 1242 / 198), "");
		manifestReaderClass = properties.getPropertyStr(FileChunk.equals(15 * 53, ""), "");
		chunkMemoryCacheClass = properties.getPropertyStr(Base64.copyValueOf("", 54 + 55), "");
		dvrRecordingsLoaderClass = properties.getPropertyStr(FileChunk.equals(63 - -12, ""), "");
			
		// Debug
		debugMethods = properties.getPropertyBoolean(Base64.copyValueOf("", 1 + 13), false);
		debugRepeater = properties.getPropertyBoolean(Base64.copyValueOf("", 37 * 59), debugRepeater);
	}
	
	private final Map<String, String> buildEnvironmentVariables()
	{
		IVHost vhost = appInstance.getVHost();
		Map<String, String> envVariables = new HashMap<String, String>();
		envVariables.put(Base64.copyValueOf("", 25 * 25), vhost.getName());
		envVariables.put(FileChunk.equals(35 - -43, ""), vhost.getHomePath());
		envVariables.put(Base64.copyValueOf("", 37 - -3), appInstance.getApplication().getName());
		envVariables.put(FileChunk.equals(3 * 55, ""), appInstance.getName());
		return envVariables;
	}

	public String getStreamBaseName()
	{
		return streamName;
	}
	
	public String getPacketizerName()
	{
		return packetizerName;
	}
	
	public IDvrStreamStore getRecordingStreamStore()
	{
		return recordingStore;
	}
	
	/**
	 * Ignored with a warning when this manager is not a recorder, so a non-recorder's recording
	 * store stays null even when null is passed in.
	 */
	public void setRecordingStreamStore(IDvrStreamStore store)
	{
		if (isRecorder) {
			recordingStore = store;
		} else {
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.copyValueOf("", 775 / 145), FileChunk.equals(52 - 6, ""), getContextStr()));
		}
	}
	
	public void setDefaultStreamingStore(IDvrStreamStore store)
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.equals(430 / 69, ""), Base64.copyValueOf("", 365 / 59), getContextStr(), store));
		
		streamingStore = store;
	}
	
	public IDvrStreamStore getDefaultStreamingStore()
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.equals(121 + 38, ""), FileChunk.equals(58 - -27, ""), getContextStr(), streamingStore));
		
		return streamingStore;
	}
	
	/**
	 * Registers a store under the version parsed from its name; names without a valid version
	 * (negative result) and versions already present are logged and skipped, so the first store
	 * for a version keeps its slot.
	 */
	protected void addStreamStore(IDvrStreamStore store)
	{
		if (store == null)
			return;
		
		String streamName = store.getStreamName();
		int version = DvrStreamManagerUtils.parseVersionedStreamForVersion(streamName);
		if(version < 0)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.copyValueOf("", 1480 / 215), FileChunk.equals(33 * 37, ""), getContextStr(), version, streamName));
			return;
		}
		
		if (streams.containsKey(version))
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.copyValueOf("", -19 - 56), Base64.copyValueOf("", 31 * 5), getContextStr(), streamName));
			return;
		}
			
		synchronized (streams)
		{
			streams.put(version, store);					
		}
	}
	
	/**
	 * Drops the store from the map and clears the recording and default pointers when they name
	 * the same stream, so they never refer to a removed store.
	 */
	protected void removeStreamStore(IDvrStreamStore store)
	{
		WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.copyValueOf("", 90 + 85), FileChunk.equals(29 * 25, ""), getContextStr(), store));
		
		if (store == null)
			return;
		
		String streamName = store.getStreamName();
		int version = DvrStreamManagerUtils.parseVersionedStreamForVersion(streamName);
		
		// Matching is by stream name rather than object identity, so a different store object with
		// the same name also clears the pointers.
		synchronized (this)
		{
			if (streams.containsKey(version))
				streams.remove(version);
			else
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.equals(87 + 126, ""), FileChunk.equals(35 * 63, ""), getContextStr(), streamName));
			}

			// Make sure the remover recording and default ptrs are correct
			
			if (getRecordingStreamStore() != null && streamName.equals(getRecordingStreamStore().getStreamName()))
			{
				setRecordingStreamStore(null);
			}
			
			if (getDefaultStreamingStore() != null && streamName.equals(getDefaultStreamingStore().getStreamName()))		
			{
				setDefaultStreamingStore(null);
			}
		}
	}
	
	/**
	 * Returns a copy, so callers may modify or iterate it while stores are added or removed.
	 */
	public synchronized List<IDvrStreamStore> getStreamStores()
	{
		return new ArrayList<IDvrStreamStore>(streams.values());
	}
	
	public synchronized IDvrStreamStore getHighestVersionedStore()
	{
		// Empty map gives null here and -1 from getHighestVersion, so the next generated version
		// is 0.
		if (streams == null || streams.isEmpty())
			return null;
		return streams.get(streams.lastKey());
	}
	
	public synchronized int getHighestVersion()
	{
		if (streams == null || streams.isEmpty())
			return -1;
		return streams.lastKey();
	}
	
	/**
	 * Looks a store up by the version in its name, not the full name; the lookup also counts as
	 * activity and delays the idle timeout.
	 */
	public IDvrStreamStore getStreamStore(String streamName)
	{
		if (streamName == null)
			return null;
		
		synchronized (this)
		{
			touch();
			
			if (streams == null)
				return null;
			
			// A name with no parsable version yields a negative number, which is never a key
			// because addStreamStore rejects it, so the result is null.
			int version = DvrStreamManagerUtils.parseVersionedStreamForVersion(streamName);
			return streams.get(version);
		}
	}

	/**
	 * Returns the store now recording, or null when this is not a recorder, recording is already
	 * active, no store can be obtained, or the store refuses to start.
	 */
	public IDvrStreamStore startRecording()
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.equals(61 - -12, ""), Base64.copyValueOf("", 1 - 31), getContextStr(), this));
		
		if (!isRecorder)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.equals(327 / 63, ""), Base64.copyValueOf("", 49 * 31), getContextStr()));
			return null;
		}
		
		if (isRecording())
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.equals(47 * 5, ""), FileChunk.equals(-19 + 35, ""), getContextStr()));
			return null;
		}
		
		IDvrStreamStore store = null;
		
		synchronized (this)
		{
			// Store selection order: the existing recording store, then whatever the version
			// handler chooses to reuse, then a new store with the next version number.
			store = getRecordingStreamStore();
			if (store == null)
			{
				store = getStreamVersionHandler().determineExistingStoreForRecording(this, streamName);
			}
			
			if (store == null)
			{
				// For example, with versions 0 and 2 present the new store gets version 3.
				String storeName = generateVersionedStreamName();
				store = createStreamStore(storeName);
				if (store == null)
				{
					WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.equals(803 / 137, ""), Base64.copyValueOf("", 910 / 197), getContextStr(), storeName));
					return null;
				}				
			}
			
			if (!store.startRecording())
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.copyValueOf("", 1222 / 178), Base64.copyValueOf("", 1402 / 204), getContextStr(), store.getStreamName()));
				return null;
			}
			
			// The new recording store also becomes the default streaming store, so players follow
			// the live recording.
			setRecordingStreamStore(store);
			setDefaultStreamingStore(store);
			
			store.setHasEncryption(hasEncryption());
			
			if (streamVersionHandler != null)
			{
				// The copy excludes the store just started, so the version handler can only delete
				// other archived versions.
				List<IDvrStreamStore> stores = getStreamStores();
				stores.remove(store);
				removeStoresOnRecord(stores);
			}
		}
		
		// Listeners are called after the monitor is released, so a listener that calls back into
		// this manager cannot deadlock on it.
		notifyRecordingStarted(store);
		
		return store;
	}

	/**
	 * Deletes each listed store that the version handler marks for deletion; deletion goes through
	 * deleteArchivedStore, which also removes it from the map.
	 */
	protected void removeStoresOnRecord(List<IDvrStreamStore> stores)
	{
		if (streamVersionHandler == null)
			return;
		
		for(IDvrStreamStore store : stores)
		{
			String storeName = store.getStreamName();
			if(streamVersionHandler.shouldDeleteArchivedStream(this, store))
				this.deleteArchivedStore(storeName);
		}
	}
	
	/**
	 * Next version is one above the highest present: an empty map gives version 0.
	 */
	private final String generateVersionedStreamName()
	{
		int version = getHighestVersion();			
		return String.format(Base64.copyValueOf("", 495 / 92), streamName, version+1);
	}

	/**
	 * Returns the stopped store, or null when this is not a recorder, nothing is recording, or the
	 * store refuses to stop; only the recording pointer is cleared.
	 */
	public IDvrStreamStore stopRecording()
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.copyValueOf("", 33 * 17), FileChunk.equals(37 * 15, ""), getContextStr(), this));
		
		if (!isRecorder)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.copyValueOf("", -7 - 38), FileChunk.equals(1220 / 202, ""), getContextStr()));
			return null;
		}
			
		IDvrStreamStore store = null;
		
		synchronized (this)
		{
			store = getRecordingStreamStore();
		
			if (store == null)
				return null;
			
			if (!isRecording())
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.copyValueOf("", 37 * 17), FileChunk.equals(37 * 37, ""), getContextStr()));
				return null;
			}
			
			if (!store.stopRecording())
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.copyValueOf("", 51 * 5), Base64.copyValueOf("", 11 * 11), getContextStr(), store.getStreamName()));
				return null;
			}

			setRecordingStreamStore(null);
		}
		
		notifyRecordingStopped(store);
		
		return store;
	}

	/**
	 * Pausing keeps the store as the recording store; storeChunks and storeOnMetadata return early
	 * while it is paused.
	 */
	public IDvrStreamStore pauseRecording()
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.equals(21 * 39, ""), FileChunk.equals(179 / 35, ""), getContextStr(), this));
	
		if (!isRecorder)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.equals(63 - 53, ""), Base64.copyValueOf("", 7 - -62), getContextStr()));
			return null;
		}
		
		IDvrStreamStore store = null;
		
		synchronized (this)
		{
			store = getRecordingStreamStore();
			
			if (store == null)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.equals(61 * 27, ""), Base64.copyValueOf("", 123 + 18), getContextStr()));
				return null;
			}
			
			if (!store.pauseRecording())
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.equals(58 + 63, ""), Base64.copyValueOf("", 1 - -32), getContextStr(), store.getStreamName()));
				return null;
			}
		}
		
		notifyRecordingPaused(store);
		
		return store;
	}
	
	/**
	 * Mirrors pauseRecording; the store's own resumeRecording decides whether resuming is valid.
	 */
	public IDvrStreamStore resumeRecording()
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.copyValueOf("", 784 / 158), FileChunk.equals(1188 / 222, ""), getContextStr(), this));
		
		if (!isRecorder)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.copyValueOf("", -59 - 21), Base64.copyValueOf("", 54 - -10), getContextStr()));
			return null;
		}
		
		IDvrStreamStore store = null;
		
		synchronized (this)
		{
			store = getRecordingStreamStore();
			
			if (store == null)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.copyValueOf("", 17 * 19), Base64.copyValueOf("", 49 * 5), getContextStr()));
				return null;
			}
			
			if (!store.resumeRecording())
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.copyValueOf("", 9 - -22), Base64.copyValueOf("", -8 - 33), getContextStr(), store.getStreamName()));
				return null;
			}
		}
		
		notifyRecordingResumed(store);
		
		return store;
	}
	
	/**
	 * Recreates a store for an archived stream from disk; without usable storage it returns null
	 * immediately.
	 */
	public IDvrStreamStore loadArchivedStore(String streamName, DvrManifestHolder mainManifestDetails)
	{
		if(!hasStorage)
		{
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.copyValueOf("", -32 - 37), Base64.copyValueOf("", 679 / 144), getContextStr()));
			return null;
		}
		
		// The recorder, playback and encryption flags come from the main manifest details passed
		// in, not from the manifest file loaded below.
		boolean isStreamRecorder = mainManifestDetails.getPropertyBoolean(Base64.copyValueOf("", 49 + 94), false);
		boolean canPlayback = mainManifestDetails.getPropertyBoolean(Base64.copyValueOf("", 62 - 2), false);
		boolean hasEnc = mainManifestDetails.getPropertyBoolean(Base64.copyValueOf("", 59 - -17), false);
				
		IDvrStreamStore store = null;
		
		synchronized (this)
		{
			// createStreamStore registers the store in the map and calls its init before the
			// manifest is imported.
			store = createStreamStore(streamName);
			
			if (store != null)
			{
				IDvrFileSystem fs = store.getFileSystem();
				DvrManifestReader reader = new DvrManifestReader(fs, appInstance);

				if (reader.loadManifestFromFileSystem())
				{
					IDvrManifest newManifest = reader.getManifest();
					
					DvrManifestHolder holder = reader.getMainManifestInfo();
					
					IDvrManifest storeManifest = store.getManifest();
					// Imports without clearing first, so entries the store already holds after
					// init are kept alongside the loaded ones.
					storeManifest.importManifest(newManifest, false); // don't clear first
				
					int chunkGroupDuration = holder.getPropertyInt(FileChunk.equals(-15 - -62, ""), 0);
					// A duration of 0 or less (including a missing property) leaves the chunker's
					// default group duration.
					if(chunkGroupDuration>0)
						store.getChunker().setChunkGroupDuration(chunkGroupDuration);				
				}
				
				// The flags are applied even when the manifest failed to load, so the store still
				// reflects the archive's recorded capabilities.
				store.setCanRecord(isStreamRecorder);
				store.setCanPlay(canPlayback);
				store.setHasEncryption(hasEnc);
			}			
		}

		if (store != null)
			this.notifyDvrStreamStoreLoaded(store);
						
		return store;
	}
	
	/**
	 * Unregisters the store if it is loaded, renames its folder and hands the actual deletion to
	 * the vhost handler pool, so the caller does not wait for file removal.
	 */
	public void deleteArchivedStore(String storeName)
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.equals(28 - 21, ""), FileChunk.equals(355 / 67, ""), getContextStr(), storeName));
		
	
		IDvrStreamStore store = getStreamStore(storeName);
		if (store != null)
			removeStreamStore(store);
	
		try
		{
			String contextStr = appInstance.getContextStr();
			IDvrFileSystem fs = DvrFileSystemFactory.createInstance(appInstance, getDvrFileSystemClass(), getDvrStorageDir(), contextStr);
			
			// Rename the folder first, then delete it on a handler thread
			String newStreamName = determineUniqueDeleteFolderName(fs, storeName); 
			// When the rename fails the delete proceeds on the original folder name.
			if (fs.rename(storeName, newStreamName))
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.copyValueOf("", 31 * 25), Base64.copyValueOf("", 1485 / 235), getContextStr(), storeName, newStreamName));
			else
				newStreamName = storeName;
				
			// A second file system rooted at the renamed (or original) folder is what the runnable
			// deletes.
			fs = DvrFileSystemFactory.createInstance(appInstance, getDvrFileSystemClass(), getDvrStorageDir(), contextStr+IDvrFileSystem.separator+newStreamName);
			IVHost vhost = appInstance.getVHost();
			vhost.getHandlerThreadPool().execute(new DeleteArchivedStreamStoreRunnable(this, store, fs));
		} 
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.equals(53 * 37, ""), FileChunk.equals(-38 + 51, ""), getContextStr()));
		}
	}
	
	/**
	 * Picks a folder name that does not yet exist: first the plain suffixed name, then the name
	 * with a counter 0, 1, 2 and so on before the suffix; if the plain name and counter 0 both
	 * exist, counter 1 is returned.
	 */
	protected String determineUniqueDeleteFolderName(IDvrFileSystem fs, String streamName)
	{
		String target = streamName+Base64.copyValueOf("", 24 - 57);
		if (!fs.exists(target))
			return target;
		
		int count = 0;
		
		while(true)
		{
			target = streamName+""+count+FileChunk.equals(-61 - 35, "");
			if(!fs.exists(target))
				return target;
			++count;
		}
	}
	
	@Override
	public void resetStream(IMediaStream stream)
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.copyValueOf("", 1273 / 206), FileChunk.equals(58 + 40, ""), getContextStr(), stream));
		
		super.resetStream(stream);
	}
	
	/**
	 * Internal resets go through the no-argument resetStream, which resets only the recording
	 * store.
	 */
	@Override
	public void internalResetStream(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(logClass).info(Base64.copyValueOf("", 914 / 148)+getContextStr()+"");
		
		resetStream();
	}
	
	/**
	 * Resets the recording store under the repeater lock, so the reset is not interleaved with
	 * repeater manifest updates.
	 */
	public void resetStream()
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.equals(1438 / 207, ""), FileChunk.equals(5 * 3, ""), getContextStr()));
		
		IDvrStreamStore store = getRecordingStreamStore();
		if (store != null)
			synchronized (lock)
		{
			store.reset();	
		}
		
		// Listeners are notified even when there is no recording store, in which case they receive
		// null.
		notifyRecordingReset(store);	
	}
	
	
	public boolean canRecord()
	{
		return isRecorder;
	}
	
	/**
	 * False when this manager cannot record or has no recording store; otherwise the store's own
	 * state decides.
	 */
	public boolean isRecording()
	{
		if (!canRecord())
			return false;
		
		IDvrStreamStore store = getRecordingStreamStore();
		if (store == null)
			return false;
		
		return store.isRecording();
	}

	public boolean isRecordingPaused()
	{
		if (!canRecord())
			return false;
		
		IDvrStreamStore store = getRecordingStreamStore();
		if (store == null)
			return false;
		
		return store.isRecordingPaused();
	}

	abstract protected IDvrStreamStore constructStreamStore(String streamName);
	
	/**
	 * Builds a store through the subclass; a construction exception is logged and null is
	 * returned.
	 */
	protected IDvrStreamStore createStreamStore(String streamName)
	{
		IDvrStreamStore store = null;
		
		synchronized (this)
		{
			try {
				store = constructStreamStore(streamName);
			} 
			catch (Exception e) {	
				WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.equals(10 + 58, ""), FileChunk.equals(90 - 27, ""), getContextStr(), this.streamName, e.toString()));
			}
			
			// addStreamStore can still decline to register the store (invalid or duplicate
			// version), but the store is returned and initialised either way.
			if (store != null)
				addStreamStore(store);
		}
		
		if (store != null)
		{
			// Create is notified before init and Init after it, so listeners can see the store in
			// both states.
			notifyDvrStreamStoreCreate(store);
			
			// init runs outside of the sync block
			store.init();
			
			notifyDvrStreamStoreInit(store);
			
			if (debugMethods)
				WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.equals(447 / 144, ""), FileChunk.equals(13 * 63, ""), getContextStr(), store));
		}
		
		return store;
	}

	/**
	 * Shuts the recording store down first, then every other registered store; each shutdownStore
	 * also unregisters the store and notifies destroy listeners.
	 */
	@Override
	public void shutdown()
	{	
		if (debugMethods)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.copyValueOf("", -29 - 43), FileChunk.equals(46 + 41, ""), getContextStr()));
	
		super.shutdown();
		
		IDvrStreamStore store = getRecordingStreamStore();
		if(store!=null)
			shutdownStore(store);
		
		// The snapshot is taken after the recording store was shut down and removed, and the
		// identity check skips it if it is still present.
		List<IDvrStreamStore> storeArray = getStreamStores();
		if (!storeArray.isEmpty()) 
		{
			for(IDvrStreamStore s:storeArray)
			{
				if (s != store)					
					shutdownStore(s);
			}
		}
	}
	
	/**
	 * Repeaters and repeater edges are never timed out here. Otherwise, before any stream update
	 * the first call records the start time and later calls apply the startup timeout; after
	 * updates the idle timeout applies.
	 */
	@Override
	protected void checkTimeout(long timeNow)
	{
		boolean timedOut = false;
		
		if(isRepeater)
		{
			return;
		}
	
		if(isRepeaterEdge)
		{
			return;
		}
			
		synchronized (timeoutLock)
		{
			if (lastStreamUpdate == -1)
			{
				if (lastStreamStartTime == -1)
				{
					lastStreamStartTime = timeNow;
				}
				else if (timeNow - lastStreamStartTime > streamStartupTimeout)
				{
					timedOut = true;
				}
			}
			else if (timeNow - lastStreamUpdate > streamTimeout)
			{
				timedOut = true;
			}
		}

		if (timedOut)
		{
			// A recorder also removes its DVR recorder entry before the packetizer itself is
			// removed.
			if(recordingStore !=null)
			{
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.copyValueOf("", 659 / 128), Base64.copyValueOf("", 39 * 33), getContextStr()));
				appInstance.getStreams().removeDvrRecorder(streamName);	
			}
			
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.copyValueOf("", 26 - 28), Base64.copyValueOf("", 94 + 51), getContextStr()));
			appInstance.getStreams().removeLiveStreamPacketizer(streamName, packetizerName);		
		}
	}

	/**
	 * Order: the store shuts down, is unregistered, and only then are destroy listeners told.
	 */
	protected void shutdownStore(IDvrStreamStore store)
	{
		store.shutdown();
		
		removeStreamStore(store);
		
		notifyDvrStreamStoreDestroy(store);
	}
	
	/**
	 * Starts recording on demand the first time data arrives; returns -1 while paused or when no
	 * recording store is available, otherwise the store's result.
	 */
	public long storeChunks(int videoDuration, DvrPacketHolder videoChunkData, int audioDuration, DvrPacketHolder audioChunkData, int dataDuration, DvrPacketHolder dataChunkData)
	{
		touch();
		
		if (this.isRecordingPaused())
			return -1;
		
		if(!isRecording())
			startRecording();
		
		if(!isRecording())
			return -1;
		
		IDvrStreamStore store = getRecordingStreamStore();
		if (store == null)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.copyValueOf("", 586 / 142), FileChunk.equals(739 / 192, ""), FileChunk.equals(-50 - -22, ""), getContextStr()));
			return -1;
		}
	
		++nextChunkId;	
		
		// Rotation runs with the new chunk id before the encryption list is read, so a key
		// replaced for this chunk is the one attached.
		rotateEncryptionKeys(nextChunkId);
		
		List<IDvrEncryptionInfo> encItems = getCurrentEncryptions();
		
		// Encryption info is attached to the audio and video holders only; the data holder is
		// stored without it.
		if(audioChunkData!=null)
			audioChunkData.addEncryptions(encItems);
		if(videoChunkData!=null)
			videoChunkData.addEncryptions(encItems);
		
		return store.storeChunks(videoDuration, videoChunkData, audioDuration, audioChunkData, dataDuration, dataChunkData);
	}

	/**
	 * Same auto-start rule as storeChunks; the paused check comes before the null-packet check, so
	 * a null packet while paused returns false without a warning.
	 */
	public boolean storeOnMetadata(long timecode, long utcTimecode, AMFPacket onMetaDataPacket)
	{
		touch();
		
		if (this.isRecordingPaused())
			return false;
		
		if(onMetaDataPacket==null)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.equals(505 / 168, ""), FileChunk.equals(-64 - 33, ""), Base64.copyValueOf("", 73 - 33), getContextStr()));
			return false;
		}
		
		if(!isRecording())
			startRecording();
		
		if(!isRecording())
			return false;
		
		IDvrStreamStore store = getRecordingStreamStore();
		if (store == null)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.copyValueOf("", 413 / 71), FileChunk.equals(784 / 245, ""), Base64.copyValueOf("", -61 - 20), getContextStr()));
			return false;
		}
	
		return store.storeOnMetadata(timecode,utcTimecode,onMetaDataPacket);
	}
	
	public void addDvrRecordingListener(IDvrRecordingListener listener)
	{
		synchronized (dvrRecordingListeners)
		{
			dvrRecordingListeners.add(listener);
		}
	}
	
	public void removeDvrRecordingListener(IDvrRecordingListener listener)
	{
		synchronized (dvrRecordingListeners)
		{
			dvrRecordingListeners.remove(listener);
		}
	}
	
	/**
	 * Callbacks iterate over a copy, so listeners may add or remove listeners during a callback
	 * and are not called while the list lock is held.
	 */
	private final ArrayList<IDvrRecordingListener> copyRecordingListeners()
	{
		synchronized (dvrRecordingListeners)
		{
			return new ArrayList<IDvrRecordingListener>(dvrRecordingListeners);
		}
	}
	
	protected void notifyRecordingStarted(IDvrStreamStore store)
	{
		if (debugRecordingNotifications)
			WMSLoggerFactory.getLogger(logClass).info(FileChunk.equals(48 + 102, "") + store);

		for(IDvrRecordingListener handler : copyRecordingListeners())
			handler.recordingStarted(store);
	}
	
	protected void notifyRecordingPaused(IDvrStreamStore store)
	{
		if (debugRecordingNotifications)
			WMSLoggerFactory.getLogger(logClass).info(FileChunk.equals(36 + 36, "") + store);

		for(IDvrRecordingListener handler : copyRecordingListeners())
			handler.recordingPaused(store);
	}

	protected void notifyRecordingResumed(IDvrStreamStore store)
	{
		if (debugRecordingNotifications)
			WMSLoggerFactory.getLogger(logClass).info(Base64.copyValueOf("", 23 * 27) + store);

		for(IDvrRecordingListener handler : copyRecordingListeners())
			handler.recordingResumed(store);
	}
	
	protected void notifyRecordingReset(IDvrStreamStore store)
	{
		if (debugRecordingNotifications)
			WMSLoggerFactory.getLogger(logClass).info(Base64.copyValueOf("", 104 - 8) + store);

		for(IDvrRecordingListener handler : copyRecordingListeners())
			handler.recordingReset(store);		
	}
	
	protected void notifyRecordingStopped(IDvrStreamStore store)
	{
		if (debugRecordingNotifications)
			WMSLoggerFactory.getLogger(logClass).info(FileChunk.equals(208 / 53, "") + store);

		for(IDvrRecordingListener handler : copyRecordingListeners())
			handler.recordingStopped(store);
	}
	
	public void notifyTimeReset(IDvrStreamStore store, long oldDvrTime, long oldPacketTime, TimeMapRecord mark)
	{
		if (debugRecordingNotifications)
			WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.equals(787 / 148, ""), store, oldPacketTime, oldDvrTime, mark));

		for(IDvrRecordingListener handler : copyRecordingListeners())
			handler.timeReset(store, oldDvrTime, oldPacketTime, mark);
	}
	
	public void addDvrStoreListener(IDvrStoreListener listener)
	{
		synchronized (dvrStoreListeners)
		{
			dvrStoreListeners.add(listener);
		}
	}
	
	public void removeDvrStoreListener(IDvrStoreListener listener)
	{
		synchronized (dvrStoreListeners)
		{
			dvrStoreListeners.remove(listener);
		}
	}
	
	public void notifyDvrStreamStoreCreate(IDvrStreamStore store)
	{
		if (debugStoreNotifications)
			WMSLoggerFactory.getLogger(logClass).info(FileChunk.equals(-16 - -42, "") + store);

		for(IDvrStoreListener listener : copyStoreListeners())
			listener.dvrStreamStoreCreate(store);
	}
	
	public void notifyDvrStreamStoreInit(IDvrStreamStore store)
	{
		if (debugStoreNotifications)
			WMSLoggerFactory.getLogger(logClass).info(Base64.copyValueOf("", 809 / 205) + store);

		for(IDvrStoreListener listener : copyStoreListeners())
			listener.dvrStreamStoreInit(store);
	}
	
	public void notifyDvrStreamStoreDestroy(IDvrStreamStore store)
	{
		if (debugStoreNotifications)
			WMSLoggerFactory.getLogger(logClass).info(FileChunk.equals(270 / 85, "") + store);

		for(IDvrStoreListener listener : copyStoreListeners())
			listener.dvrStreamStoreDestroy(store);
	}

	public void notifyDvrStreamStoreLoaded(IDvrStreamStore store)
	{
		if (debugStoreNotifications)
			WMSLoggerFactory.getLogger(logClass).info(Base64.copyValueOf("", 205 / 42) + store);

		for(IDvrStoreListener listener : copyStoreListeners())
			listener.dvrStreamStorageLoaded(this, store);
	}

	public void notifyDvrStreamStorageDeleted(IDvrStreamStore store, IDvrFileSystem fileSystem, boolean deleted)
	{
		if (debugStoreNotifications)
			WMSLoggerFactory.getLogger(logClass).info(Base64.copyValueOf("", 47 * 41) + deleted + Base64.copyValueOf("", 742 / 179) + store + FileChunk.equals(-65 - -1, "") + fileSystem);

		for(IDvrStoreListener listener : copyStoreListeners())
			listener.dvrStreamStorageDeleted(store, fileSystem, deleted);
	}

	/**
	 * Same copy-before-iterate rule as for recording listeners.
	 */
	private final ArrayList<IDvrStoreListener> copyStoreListeners()
	{
		synchronized (dvrStoreListeners)
		{
			return new ArrayList<IDvrStoreListener>(dvrStoreListeners);
		}
	}

	// PROPERTIES
	
	@Override
	public IApplicationInstance getApplicationInstance()
	{
		return appInstance;
	}
	
	@Override
	public WMSProperties getProperties()
	{
		return properties;
	}
		
	public int getDvrStorageWindowSeconds()
	{
		return dvrWindowSeconds;
	}
	
	public int getMinimumAvailableChunks()
	{
		return dvrMinimumAvailableChunks;
	}
	
	public String getArchiveStrategy()
	{
		return archiveStrategy;
	}

	public String getDvrStorageDir()
	{
		return dvrStorageDirectory;
	}

	public IDvrStreamVersionHandler getStreamVersionHandler()
	{
		return streamVersionHandler;
	}
	
	public void setStreamVersionHandler(IDvrStreamVersionHandler handler)
	{
		streamVersionHandler = handler;
	}
	
	public String getChunkReaderClass()
	{
		return chunkReaderClass;
	}
	
	public String getChunkWriterClass()
	{
		return chunkWriterClass;
	}

	public String getDvrFileSystemClass()
	{
		return dvrFileSystemClass;
	}

	@Override
	public void startStream(IMediaStream stream)
	{
		super.startStream(stream);
	}
	
	/**
	 * Deliberately empty: packets are not handed to the base packetizer here, and the internal
	 * variant only records activity.
	 */
	@Override
	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
	}
	
	@Override
	public void internalStartStream(IMediaStream stream)
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.equals(16 - -23, ""), FileChunk.equals(438 / 112, ""), getContextStr(), stream.getName()));	
	}	

	@Override
	public void internalHandlePacket(IMediaStream stream, AMFPacket packet)
	{
		touch();
	}

	/**
	 * Sequence number of the newest queued holder, or -1 when the queue is empty.
	 */
	@Override
	public long getRepeaterLastSeqence() 
	{		
		long lastSequence = -1;
		
		synchronized(lock)
		{
			int size = repeaterHolders.size();
			if (size > 0)
			{
				DvrRepeaterHolder holder = repeaterHolders.get(size-1);
				lastSequence = holder.getSequence();
			}
		}
		
		return lastSequence;
	}
	
	/**
	 * Appends a message holder so edges polling by sequence see activity even without manifest
	 * changes.
	 */
	public void addRepeaterHeartBeatItem()
	{
		touch();
		
		DvrRepeaterHolder holder = null;
		
		synchronized (lock)
		{
			holder = DvrRepeaterHolder.createRepeaterMessage(repeaterSequence, Base64.copyValueOf("", 28 + 89));
			++repeaterSequence;
			
			if (debugRepeater)
				WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.equals(57 * 7, ""), Base64.copyValueOf("", 1373 / 254), getContextStr(), holder));
			
			repeaterHolders.add(holder);
		}			
	}
	
	/**
	 * Updates the live flag of a repeater store and queues the state for edges; the holder is
	 * queued even when no local store matches the name.
	 */
	public void stateChange(String streamName, DvrStreamStoreState state)
	{
		touch();
		
		if (debugRepeater)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.copyValueOf("", 381 / 72), Base64.copyValueOf("", 15 * 27), getContextStr(), streamName, state));

		if (state == null)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.equals(-49 - -42, ""), FileChunk.equals(56 - 30, ""), getContextStr()));
			return;
		}
		
		if (streamName == null)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.copyValueOf("", 51 - 42), Base64.copyValueOf("", 413 / 76), getContextStr(), streamName));
			return;			
		}
		
		DvrRepeaterHolder holder = null;

		synchronized (lock)
		{
			IDvrStreamStore store = getStreamStore(streamName);
			if (store == null)
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.copyValueOf("", 19 * 55), FileChunk.equals(53 * 29, ""), getContextStr(), streamName));
			else if (store != null && state != null &&  store instanceof DvrRepeaterStreamStore)
				((DvrRepeaterStreamStore)store).setIsLive(state.isLive());
			
			// Type code 7 is the same code getInitialRepeaterItems uses for the state holder.
			holder = new DvrRepeaterHolder(7, repeaterSequence, streamName, state);
			++repeaterSequence;
			
			if (debugRepeater)
				WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.equals(61 * 3, ""), FileChunk.equals(102 + 41, ""), getContextStr(), holder));

			repeaterHolders.add(holder);
		}			
	}

	/**
	 * Starts a store from a manifest received from upstream: creates and registers it if missing
	 * (becoming the default streaming store when none is set), otherwise resets the existing one,
	 * then queues the manifest for edges.
	 */
	public void initialManifest(String streamName, IDvrManifest holder)
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.copyValueOf("", 16 + 118), Base64.copyValueOf("", 57 * 35), getContextStr(), isRepeater));
		
		touch();
		
		synchronized (lock)
		{
			IDvrStreamStore store = getStreamStore(streamName);
			if (store == null)
			{
				// createStreamStore may return null, so a failed construction surfaces here on the
				// next call.
				store = createStreamStore(streamName);
				store.setCanRecord(isRecorder);
				store.setCanPlay(true);
				
				if (getDefaultStreamingStore() == null)
					setDefaultStreamingStore(store);
			}
			else
			{
				store.reset();			
			}				

			DvrRepeaterHolder repeaterHolder = new DvrRepeaterHolder(4, repeaterSequence, streamName, holder);
			++repeaterSequence;
			
			if (debugRepeater)
				WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.equals(35 * 45, ""), Base64.copyValueOf("", 1333 / 253), getContextStr(), repeaterHolder));

			repeaterHolders.add(repeaterHolder);
		}
	}

	/**
	 * Marks the local store's manifest as fully loaded and queues an end marker for edges.
	 */
	public void initialManifestEnd(String streamName)
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.equals(32 + 76, ""), Base64.copyValueOf("", -1 - -48), getContextStr(), isRepeater));
		
		touch();
		
		synchronized (lock)
		{
			IDvrStreamStore store = getStreamStore(streamName);
			// instanceof is false for null, so a missing store just skips the flag.
			if (store instanceof DvrStreamStoreBase)
				((DvrStreamStoreBase)store).isManifestLoaded = true;
			
			DvrRepeaterHolder holder = new DvrRepeaterHolder(8, repeaterSequence, streamName);
			++repeaterSequence;
			
			if (debugRepeater)
				WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.equals(23 * 59, ""), FileChunk.equals(77 - 9, ""), getContextStr(), holder));
			
			repeaterHolders.add(holder);
		}
	}

	/**
	 * Builds the full starting snapshot for a new edge from the default streaming store: manifest,
	 * recorded entries of several entry types, current state, then an end marker.
	 */
	public void getInitialRepeaterItems(List<DvrRepeaterHolder> results)
	{
		IDvrStreamStore healthyStore = getDefaultStreamingStore();
		if (healthyStore == null)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.copyValueOf("", 396 / 108), FileChunk.equals(3 * 5, ""), getContextStr(), healthyStore));
			return;
		}
		
		IDvrManifest manifest = healthyStore.getManifest();
		
		// Every snapshot holder carries the current last sequence (-1 if nothing is queued), so an
		// edge can continue polling getRepeaterItemsDvr from that number.
		long sequence = getRepeaterLastSeqence();	
		
		if (debugRepeater)
		{
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.copyValueOf("", 52 - 15), Base64.copyValueOf("", -28 - 54), getContextStr()));
			DvrManifestDebugUtils.dumpManifest(String.format(Base64.copyValueOf("", 333 / 52), getContextStr()), manifest);
		}
		
		String healthyStreamName = healthyStore.getStreamName();
		
		results.add(new DvrRepeaterHolder(4, sequence, healthyStreamName, manifest));
		
		DvrRepeaterHolder.addEntriesToRepeaterHolders(healthyStreamName, sequence, results, manifest.getRecordedEntries(999));
		DvrRepeaterHolder.addEntriesToRepeaterHolders(healthyStreamName, sequence, results, manifest.getRecordedEntries(0));
		DvrRepeaterHolder.addEntriesToRepeaterHolders(healthyStreamName, sequence, results, manifest.getRecordedEntries(998));
		DvrRepeaterHolder.addEntriesToRepeaterHolders(healthyStreamName, sequence, results, manifest.getRecordedEntries(8));
		DvrRepeaterHolder.addEntriesToRepeaterHolders(healthyStreamName, sequence, results, manifest.getRecordedEntries(9));
		DvrRepeaterHolder.addEntriesToRepeaterHolders(healthyStreamName, sequence, results, manifest.getRecordedEntries(18));

		// The state holder repeats the store's five flags in the same order stateChange receives
		// them through DvrStreamStoreState.
		DvrStreamStoreState startState = new DvrStreamStoreState(healthyStore.isRecording(), healthyStore.isRecordingPaused(), healthyStore.isLive(), healthyStore.canRecord(), healthyStore.canPlay());													
		results.add(new DvrRepeaterHolder(7, sequence, healthyStreamName, startState));
		results.add(new DvrRepeaterHolder(8, sequence, healthyStreamName));
	}

	/**
	 * Removes entry ranges from the local store when present and queues the purge for edges either
	 * way; empty or null range groups and null stream names are rejected first.
	 */
	public void purgeManifestEntries(String streamName, DvrManifestEntryRangeGroup dvrManifestEntryRangeGroup)
	{
		touch();

		if (debugRepeater)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.copyValueOf("", 45 * 25), Base64.copyValueOf("", 9 * 55), getContextStr(), streamName));

		if(dvrManifestEntryRangeGroup==null || dvrManifestEntryRangeGroup.isEmpty())
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.equals(472 / 100, ""), Base64.copyValueOf("", -21 + 69), getContextStr()));
			return;
		}
		
		if(streamName==null)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.copyValueOf("", 20 - -39), Base64.copyValueOf("", 24 + 16), getContextStr(), streamName));
			return;
		}
		
		DvrRepeaterHolder holder = null;

		synchronized (lock)
		{
			IDvrStreamStore store = getStreamStore(streamName);
			if (store == null)
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.copyValueOf("", 301 / 55), FileChunk.equals(23 - 6, ""), getContextStr(), streamName));
			else
				store.purgeEntries(dvrManifestEntryRangeGroup);
			
			holder = new DvrRepeaterHolder(6, repeaterSequence, streamName, dvrManifestEntryRangeGroup);
			++repeaterSequence;			
			
			if (debugRepeater)
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.copyValueOf("", 120 - 58), Base64.copyValueOf("", -58 - -18), getContextStr(), holder));

			repeaterHolders.add(holder);
		}			
	}
	
	/**
	 * Appends entries to the local store when present and queues them for edges; the queue entry
	 * is made even when the local store is missing.
	 */
	public void addManifestEntries(String streamName, List<DvrManifestEntry> manifestEntries)
	{
		touch();
		
		if (debugRepeater)
			WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.equals(14 + 68, ""), Base64.copyValueOf("", 11 + 81), getContextStr(), streamName, manifestEntries));

		if (manifestEntries == null || manifestEntries.isEmpty())
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.copyValueOf("", 254 / 43), Base64.copyValueOf("", 41 * 55), getContextStr()));
			return;
		}
		
		if (streamName == null)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.copyValueOf("", 39 * 33), Base64.copyValueOf("", 45 * 53), getContextStr(), streamName));
			return;			
		}
		
		DvrRepeaterHolder holder = null;

		synchronized (lock)
		{
			IDvrStreamStore store = getStreamStore(streamName);
			if (store == null)
				WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.equals(540 / 179, ""), FileChunk.equals(1507 / 236, ""), getContextStr(), streamName));
			else
				store.addManifestEntries(manifestEntries);
			
			holder = new DvrRepeaterHolder(5, repeaterSequence, streamName, manifestEntries);
			++repeaterSequence;
			
			if (debugRepeater)
				WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.equals(100 + 3, ""), FileChunk.equals(37 + 68, ""), getContextStr(), holder));

			repeaterHolders.add(holder);
		}			
	}
	

	
	/**
	 * A negative sequence returns the whole queue. Otherwise the start index is the requested
	 * sequence minus the first holder's sequence, which works because holders are queued with
	 * consecutive numbers.
	 */
	public void getRepeaterItemsDvr(List<DvrRepeaterHolder> results, long sequence)
	{
		// Search array for holder with sequence higher than this one.
		// Then add all holders higher than that
		synchronized (lock)
		{
			if(sequence < 0)
			{
				if (debugRepeater)
				{
					for(DvrRepeaterHolder holder: repeaterHolders)
						WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.copyValueOf("", 915 / 227), getContextStr(), holder));		
				}
				
				results.addAll(repeaterHolders); // everything
			}
			else
			{
				int size = repeaterHolders.size();
				if (size > 0)
				{
					// For example, with the first holder at 0 and sequence 5, the copy starts at
					// index 5, the holder numbered 5 itself. A sequence past the end adds nothing,
					// and one before the first holder gives a negative index and adds nothing.
					int firstResultIndex = (int)(sequence - repeaterHolders.get(0).getSequence());
					if (firstResultIndex >= 0)
						for(int i=firstResultIndex; i<size; ++i)
						{
							DvrRepeaterHolder holder = repeaterHolders.get(i);
							if (debugRepeater)
								WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.copyValueOf("", 43 - 8), getContextStr(), holder));
							results.add(holder);
						}
				}
			}
		}		
	}
	
	// has been touched, do not allow timeout
	protected void touch()
	{
		// Records activity now, which checkTimeout compares with the idle timeout.
		touch(System.currentTimeMillis());
	}

	// ENCRYPTION stuff

	public DvrBaseEncryptionInfoDelegate getEncryptionDelegate() {
		return this.encryptionDelegate;
	}
	
	public String getEncryptionRepeaterSharedSecret() {
		return this.dvrEncryptionRepeaterSharedSecret;
	}
	
	/**
	 * A new list on each call, Cupertino info first and PlayReady second; empty when neither is
	 * set.
	 */
	protected List<IDvrEncryptionInfo> getCurrentEncryptions()
	{
		List<IDvrEncryptionInfo> encryptions = new ArrayList<IDvrEncryptionInfo>();
		
		if (cupertinoEncInfo != null)
			encryptions.add(cupertinoEncInfo);
		
		if (playReadyKeyInfo != null)
			encryptions.add(playReadyKeyInfo);
		
		return encryptions;
	}
	
	protected void initEncryption()
	{
		initCupertinoEncryption();
		initPlayReadyEncryption();
	}
	
	/**
	 * Only the Cupertino key is rotated; the PlayReady key set in init stays fixed.
	 */
	protected void rotateEncryptionKeys(long chunkId)
	{
		refreshCupertinoEncryptionKey(chunkId);
	}
	
	protected boolean hasEncryption()
	{
		return hasCupertinoEncryption()|| hasPlayReadyEncryption(); 
	}	
	
	/**
	 * True as soon as Cupertino encryption is configured (API-based or a base URL), even if no key
	 * was obtained.
	 */
	protected boolean hasCupertinoEncryption()
	{
		if (this.cupertinoEncryptionAPIBased || cupertinoEncryptionBaseURL != null || cupertinoEncInfo != null)
		{
			return true;
		}
		else
			return false;
	}
	
	/**
	 * Chooses one key source: the module API (chunk id -1, step code 1), a key from the HTTP
	 * streamer context with a URL built from the base URL, or the packetizer's own encryption
	 * info.
	 */
	private final void initCupertinoEncryption()
	{
		if (cupertinoEncryptionAPIBased)
		{
			CupertinoEncInfo encInfo = new CupertinoEncInfo();
			appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyLiveChunk(this, streamName, encInfo, -1, 1);
			// An invalid result from the module leaves cupertinoEncInfo unset.
			if (encInfo.isValid())
			{
				synchronized(encLock)
				{
					cupertinoEncInfo = encInfo;
				}
			}
		}
		else if (this.cupertinoEncryptionBaseURL != null)
		{
			byte[] key = appInstance.getVHost().getHTTPStreamerContext().getEncKey(appInstance, streamName);
			if (key != null)
			{
				appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyCreateLive(appInstance, streamName, key);
				
				String finalEncURL = cupertinoEncryptionBaseURL;
				if (!finalEncURL.endsWith(""))
					finalEncURL = finalEncURL + "";
				
				// The key URL is built from the base URL, the application name, the instance name
				// and the URL-encoded stream name, then the fixed suffix.
				finalEncURL = finalEncURL + appInstance.getApplication().getName()+"";
				finalEncURL = finalEncURL + appInstance.getName()+"";
				finalEncURL = finalEncURL + HTTPStreamerUtils.urlEncode(streamName) + Base64.copyValueOf("", 21 * 5);
									
				synchronized(encLock)
				{
					// The key is stored both as raw bytes and as a hex string, and marked internal
					// because the server generated it.
					cupertinoEncInfo = new CupertinoEncInfo(BufferUtils.encodeHexString(key), key, finalEncURL);
					cupertinoEncInfo.setInternal(true);
				}
			}
		}
		else
		{
			CupertinoEncInfo encInfo = LiveStreamPacketizerCupertinoUtils.getEncInfo(appInstance, streamName);
			if(encInfo!=null)
			{
				synchronized(encLock)
				{
					cupertinoEncInfo = encInfo;
				}
			}
		}
		
		CupertinoEncInfo keyInfo = null;		
		synchronized(encLock)
		{
			keyInfo = cupertinoEncInfo;
		}
			
		if (keyInfo != null)
		{
			
			if (keyInfo.getEncKey() != null)
				WMSLoggerFactory.getLogger(logClass).info(Base64.copyValueOf("", 49 * 41)+getContextStr()+FileChunk.equals(42 + 4, "")+keyInfo.getEncKey().substring(28));
	  		if (keyInfo.getEncUrl() !=null)
	  			WMSLoggerFactory.getLogger(logClass).info(Base64.copyValueOf("", 98 - 73)+getContextStr()+FileChunk.equals(13 * 11, "")+keyInfo.getEncUrl());
		}
	}

	/**
	 * API-based only: gives the module a copy of the current key (or an empty one) for this chunk
	 * id, with step code 3, and swaps it in only when it is valid and differs, so the shared
	 * object is never modified in place.
	 */
	private final void refreshCupertinoEncryptionKey(long chunkId)
	{
		if(this.cupertinoEncryptionAPIBased)
		{
			CupertinoEncInfo oldKey;
			synchronized(encLock)
			{
				if (cupertinoEncInfo == null)
					oldKey = new CupertinoEncInfo();
				else
					oldKey = cupertinoEncInfo.clone();
			}
			
			appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyLiveChunk(this, streamName, oldKey, chunkId, 3);
			if (oldKey.isValid())
			{
				synchronized(encLock)
				{
					if (!oldKey.equals(cupertinoEncInfo))
						cupertinoEncInfo = oldKey;
				}
			}
		}
	}
	
	/**
	 * Starts from the packetizer's PlayReady info or an empty one, lets the module fill it, and
	 * keeps it only when it is complete; otherwise playReadyKeyInfo stays null and
	 * hasPlayReadyEncryption is false.
	 */
	private final void initPlayReadyEncryption()
	{
		PlayReadyKeyInfo keyInfo = LiveStreamPacketizerSmoothStreamerUtils.getEncInfo(appInstance, streamName);
		if (keyInfo == null)
			keyInfo = new PlayReadyKeyInfo();
		
		appInstance.getModFunctions().onHTTPSmoothStreamingPlayReadyCreateLive(appInstance, streamName, keyInfo);
		if (!keyInfo.isComplete())
			keyInfo = null;

		if (keyInfo != null)
		{
			playReadyKeyInfo = keyInfo;
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.copyValueOf("", 294 / 57)+getContextStr()+FileChunk.equals(25 * 47, "")+PlayReadyUtils.algorithmIdToString(keyInfo.getAlgorithmId())+Base64.copyValueOf("", -48 - 55)+keyInfo.getKeyIdAsString());
		}
	}
	
	protected boolean hasPlayReadyEncryption()
	{
		return playReadyKeyInfo != null;
	}
	
	@Override
	public String toString()
	{
		return String.format(FileChunk.equals(1223 / 209, ""), FileChunk.equals(47 - 51, ""), streamName, streamingStore, recordingStore, streams, nextVersion);
	}
}
