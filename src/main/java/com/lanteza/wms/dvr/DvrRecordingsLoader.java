/*
 * Scans the DVR storage directory for folders belonging to the configured stream, groups them by
 * base stream name with their version numbers sorted, and hands each accepted version's manifest
 * to the stream version handler. init copies the stream name, application instance, version
 * handler, storage directory and file-system class from the stream manager, so it must run before
 * loadArchivedRecordings. Folders that match the stream name but lack a primary container, or
 * whose base name or version cannot be parsed, are renamed aside instead of loaded. After loading,
 * the version handler chooses which existing stores become the manager's recording and default
 * streaming stores.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.io.DvrFileSystemFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.manifest.DvrManifestHolder;
import com.lanteza.wms.dvr.io.manifest.DvrPrimaryManifestParser;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Map;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

public class DvrRecordingsLoader implements IDvrRecordingsLoader
{
	private static final Class<DvrRecordingsLoader> logClass = DvrRecordingsLoader.class;
	
	/**
	 * These are filled by init from the stream manager; the storage directory, file-system class
	 * and version handler can be replaced later through their setters.
	 */
	protected IDvrStreamManager dvrMgr = null;
	protected String streamName = null;
	protected IApplicationInstance appInstance = null;
	protected IDvrStreamVersionHandler streamVersionHandler = null;
	protected String dvrStorageDir = null;
	protected String fileSystemClass = null;
	
	public void init(IDvrStreamManager dvrMgr)
	{
		this.dvrMgr = dvrMgr;
		this.streamName = dvrMgr.getStreamBaseName();
		this.appInstance = dvrMgr.getApplicationInstance();
		this.streamVersionHandler = dvrMgr.getStreamVersionHandler();
		this.dvrStorageDir = dvrMgr.getDvrStorageDir();
		this.fileSystemClass = dvrMgr.getDvrFileSystemClass();
	}
	
	public void loadArchivedRecordings()
	{
		// A missing storage location is only logged, and discovery still runs afterwards.
		if (!doesStorageLocationExists())
			WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.equals(31 - -1, ""), Base64.copyValueOf("", 27 * 47), appInstance.getContextStr(), getDvrStorageDirectory()));
		
		// Keys are base stream names in sorted order and each value holds that stream's versions
		// in ascending order, so streams and versions are visited in a stable order.
		SortedMap<String, SortedSet<Integer>> streamMap = discoverStreams();
		
		for(Map.Entry<String, SortedSet<Integer>> entry : streamMap.entrySet())
		{
			String baseStreamName = entry.getKey();
			SortedSet<Integer> versionList = entry.getValue();
			
			if (!shouldLoadStream(baseStreamName, versionList))
			{
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.copyValueOf("", -16 - -28), Base64.copyValueOf("", 228 / 49), appInstance.getContextStr(), baseStreamName));
				continue;
			}
			
			// Only the version set is passed, because loadStreamVersions works with the loader's
			// own stream name rather than this entry's key.
			loadStreamVersions(versionList);
		}
	}

	protected boolean doesStorageLocationExists()
	{
		// If the factory returns no file system, the location counts as missing.
		IDvrFileSystem fileSystem = DvrFileSystemFactory.createInstance(appInstance, getFileSystemClass(), getDvrStorageDirectory(), "");
		if (fileSystem == null)
			return false;
		
		return fileSystem.exists("");
	}
	
	protected void loadStreamVersions(SortedSet<Integer> versionList)
	{
		IDvrStreamVersionHandler versionHandler = getStreamVersionHandler();
		
		// Versions arrive in ascending order because the set is sorted; a version is skipped when
		// the filter rejects it or when no manifest can be read, and neither case stops later
		// versions.
		for(Integer version : versionList)
		{
			if (!shouldLoadStreamVersion(streamName, version, versionList))
			{
				WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.equals(53 * 45, ""), Base64.copyValueOf("", 82 - 27), appInstance.getContextStr(), streamName, version));
				continue;
			}
			
			// Combines the stream name and the version into the folder name that loadManifest
			// opens under the application context.
			String streamVersion = streamName+""+version;
			
			DvrManifestHolder manifestHolder = loadManifest(streamVersion);
			if (manifestHolder == null)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.equals(45 - 44, ""), Base64.copyValueOf("", -48 - 10), appInstance.getContextStr(), streamName, version));
				continue;
			}
		
			versionHandler.handleArchivedStream(dvrMgr, streamName, streamVersion, versionList, manifestHolder);
		}
		
		// Store selection runs only once at least one store is registered and a handler is
		// present.
		if (!dvrMgr.getStreamStores().isEmpty() && (versionHandler != null))
		{
			if (dvrMgr.canRecord())
			{
				IDvrStreamStore recordingStore = versionHandler.determineExistingStoreForRecording(dvrMgr, streamName);
				if (recordingStore != null)
				{
					dvrMgr.setRecordingStreamStore(recordingStore);
					// The recording store also becomes the default streaming store, unless a
					// playing store found next replaces it.
					dvrMgr.setDefaultStreamingStore(recordingStore);
				}
			}
			
			// This is checked after the recording store, so a non-null playing store overrides the
			// default chosen above.
			IDvrStreamStore playingStore = versionHandler.determineExistingStoreForPlaying(dvrMgr, streamName);
			if (playingStore != null)
				dvrMgr.setDefaultStreamingStore(playingStore);
		}
	}
	
	/**
	 * Returns true for every stream, so every discovered stream loads; a subclass can override
	 * this method, and shouldLoadStreamVersion, to filter.
	 */
	public boolean shouldLoadStream(String streamName, SortedSet<Integer> versions)
	{
		return true;
	}
	
	public boolean shouldLoadStreamVersion(String streamName, Integer streamVersion, SortedSet<Integer> versions)
	{
		return true;
	}
	
	protected SortedMap<String, SortedSet<Integer>> discoverStreams()
	{
		// TreeMap and TreeSet keep names and versions sorted, and a version found twice is stored
		// once.
		SortedMap<String, SortedSet<Integer>> streamMap = new TreeMap<String, SortedSet<Integer>>();
		
		String context = appInstance.getContextStr();
		
		// Opened at the application context, so listContainers returns the folders under that
		// context.
		IDvrFileSystem fileSystem = DvrFileSystemFactory.createInstance(appInstance, getFileSystemClass(), getDvrStorageDirectory(), context);
		
		String[] foldersWithinContainer = fileSystem.listContainers();
		if (foldersWithinContainer != null && foldersWithinContainer.length > 0)
		{
			for(String folderName : foldersWithinContainer)
			{
				// Folders that fail the name check are skipped silently; they are neither loaded
				// nor renamed.
				if (!isValidStreamStoreName(streamName, folderName))
					continue;
				
				String baseStreamName = null;
				int streamVersion = -1;
				boolean badDvrFolder = false;
				
				String fullPrimaryPath = context+""+folderName+""+Base64.copyValueOf("", 37 * 45);
				// A folder counts as a DVR store only when its primary container exists; otherwise
				// it is treated as bad.
				boolean primaryPathExists = fileSystem.doesStreamContainerExist(fullPrimaryPath);
				if (primaryPathExists)
				{
					baseStreamName = DvrStreamManagerUtils.parseVersionedStreamForBase(folderName);
					if (baseStreamName == null)
					{
						WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.copyValueOf("", 25 + 62), Base64.copyValueOf("", 5 * 37), context, folderName));
						badDvrFolder = true;
					}
					else
					{
						streamVersion = DvrStreamManagerUtils.parseVersionedStreamForVersion(folderName);
						// A negative result means no integer followed the last dot, or that
						// integer was negative; for example "cam.x" gives -1.
						if (streamVersion < 0)
						{
							WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.equals(28 + 44, ""), FileChunk.equals(483 / 127, ""), context, folderName));
							badDvrFolder = true;
						}
					}
				}
				else
				{
					WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.copyValueOf("", -6 - -27), FileChunk.equals(999 / 160, ""), context, folderName));
					badDvrFolder = true;
				}
				
				// Bad folders are renamed and left out of the map, while good ones add their
				// version under the base name; folders "cam.1" and "cam.2" that pass the name
				// check give one key "cam" with the set {1, 2}.
				if (badDvrFolder)
					handleBadDvrFolder(fileSystem, context, folderName);
				else
				{
					if (!streamMap.containsKey(baseStreamName))
						streamMap.put(baseStreamName, new TreeSet<Integer>());
						
					SortedSet<Integer> versionList = streamMap.get(baseStreamName);
					versionList.add(streamVersion);
				}
			}
		}

		return streamMap;
	}
	
	protected boolean isValidStreamStoreName(String baseStreamName, String folderName)
	{
		// Three checks run in order: the prefix, the position of the marker, and a pattern match
		// on what follows it; any failure rejects the folder.
		if (!folderName.startsWith(baseStreamName+""))
			return false;
		
		int pos = folderName.lastIndexOf("");
		if (pos == -1)
			return false;
		
		if (!folderName.substring(pos+1).matches(FileChunk.equals(-46 - 5, "")))
			return false;
		
		return true;
	}
	
	protected void handleBadDvrFolder(IDvrFileSystem fileSystem, String context, String folderName)
	{
		// The replacement name is chosen before the rename so the log shows both names; if the
		// rename fails, it is logged and the folder stays in place.
		String newFolderName = determineNewBadFolderName(fileSystem, folderName);		
		WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.equals(27 + 31, ""), Base64.copyValueOf("", 117 + 53), context, folderName, newFolderName));
		
		if (!fileSystem.rename(folderName, newFolderName))
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.copyValueOf("", 5 + 82), Base64.copyValueOf("", -7 - 12), context, folderName, newFolderName));
	}
	
	protected String determineNewBadFolderName(IDvrFileSystem fileSystem, String folderName)
	{
		// The plain suffix is tried first; if that name is taken, the next tries use counter 0,
		// then 1, and so on, and the loop ends only when exists returns false.
		String newFolderName = folderName + FileChunk.equals(31 - -62, "");
		if (!fileSystem.exists(newFolderName))
			return newFolderName;
		
		// append an increasing counter until an unused name is found
		int i = 0;
		do
		{
			newFolderName = folderName + Base64.copyValueOf("", 27 * 7) + i;
			if (!fileSystem.exists(newFolderName))
				return newFolderName;
			
			i++;
		}
		while(true);
	}
	
	private DvrManifestHolder loadManifest(String versionStreamName)
	{
		// A separate file system rooted at the context plus the versioned stream folder lets the
		// primary manifest parser read that one version's manifest; null means no manifest could
		// be read.
		IDvrFileSystem fileSystem = DvrFileSystemFactory.createInstance(appInstance, getFileSystemClass(), getDvrStorageDirectory(), appInstance.getContextStr()+IDvrFileSystem.separator+versionStreamName);
		DvrManifestHolder manifestHolder = new DvrPrimaryManifestParser(appInstance, fileSystem).retrieveManifest();
		if (manifestHolder != null)
		{
			manifestHolder.getPropertyBoolean(FileChunk.equals(58 - 9, ""), false);
			manifestHolder.getPropertyBoolean(Base64.copyValueOf("", 18 - 15), false);
		}

		return manifestHolder;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}
	
	public IDvrStreamVersionHandler getStreamVersionHandler()
	{
		return streamVersionHandler;
	}
	
	/**
	 * Replacing the handler after init changes the handler loadStreamVersions uses, because it
	 * reads the handler through the getter.
	 */
	public void setStreamVersionHandler(IDvrStreamVersionHandler streamVersionHandler)
	{
		this.streamVersionHandler = streamVersionHandler;
	}

	public void setDvrStorageDirectory(String storageDir)
	{
		this.dvrStorageDir = storageDir;
	}
	
	public String getDvrStorageDirectory()
	{
		return this.dvrStorageDir;
	}

	public void setFileSystemClass(String fileSystemClass)
	{
		this.fileSystemClass = fileSystemClass;
	}
	
	public String getFileSystemClass()
	{
		return this.fileSystemClass;
	}
}
