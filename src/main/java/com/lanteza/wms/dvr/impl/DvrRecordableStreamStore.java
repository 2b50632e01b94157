/*
 * DVR stream store that can both record and play, keeping chunks in a per-stream container on a
 * pluggable file system. An optional chunk interceptor, named in the store properties during init,
 * can veto each storeChunks call before the base class stores anything. The file system and
 * manifest writer are created lazily, once. Chunks are read back by artifact path. Purging deletes
 * each stale chunk's file and then the manifest sub-files of the containers those chunks lived in.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkArtifact;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.DvrStreamStoreBase;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.io.DvrChunkReaderUtils;
import com.lanteza.wms.dvr.io.DvrFileSystemFactory;
import com.lanteza.wms.dvr.io.DvrManifestWriterFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Collection;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;

public class DvrRecordableStreamStore extends DvrStreamStoreBase implements IDvrStreamStore {
	private static final Class<DvrRecordableStreamStore> logClass = DvrRecordableStreamStore.class;

	protected boolean storageSystemInitialized;

	protected String streamContainer;

	/**
	 * When null, every batch goes straight to the base class.
	 */
	private IDvrChunkInterceptorDelegate chunkInterceptor = null;

	public DvrRecordableStreamStore(IDvrStreamManager streamManager, String streamName) {
		super(streamManager, streamName);
		super.canRecord = true;
		super.canPlay = true;

		// The container is fixed in the constructor, before any storage is initialized, because
		// initializeStorageSystem passes it to the file system.
		streamContainer = initStreamContainer(super.dvrManager.getApplicationInstance(), streamName);
	}

	@Override
	public long storeChunks(int videoDuration, DvrPacketHolder videoHolder, int audioDuration, DvrPacketHolder audioHolder, int dataDuration, DvrPacketHolder dataHolder) {
		boolean goodToStore = true;

		if (chunkInterceptor != null) {
			goodToStore = chunkInterceptor.shouldStoreChunk(videoDuration, videoHolder, audioDuration, audioHolder, dataDuration, dataHolder);
		}

		if (!goodToStore) {
			// -1 tells the caller the interceptor rejected the batch and nothing was stored.
			return -1;
		}

		return super.storeChunks(videoDuration, videoHolder, audioDuration, audioHolder, dataDuration, dataHolder);
	}

	@Override
	public void init() {
		super.init();

		// Read after super.init so the properties are available; an empty value leaves the store
		// without an interceptor.
		String chunkInterceptorClassStr = super.properties.getPropertyStr(FileChunk.equals((45 - 57), ""), "");

		if (!StringUtils.isEmpty(chunkInterceptorClassStr)) {
			chunkInterceptor = DvrChunkInterceptorFactory.createInstance(this, chunkInterceptorClassStr);
		}
	}

	/**
	 * The flag makes the setup run once. The manifest writer is created after the file system
	 * because it receives it as an argument.
	 */
	protected void initializeStorageSystem() {
		if (!storageSystemInitialized) {
			IApplicationInstance appInstance = super.dvrManager.getApplicationInstance();
			super.fileSystem = DvrFileSystemFactory.createInstance(appInstance, super.dvrManager.getDvrFileSystemClass(), super.dvrManager.getDvrStorageDir(), streamContainer);

			super.manifestWriter = DvrManifestWriterFactory.createInstance(appInstance, super.manifestPersisterClass, super.fileSystem, this);

			if (!super.fileSystem.doesFileSystemExist()) {
				boolean created = super.fileSystem.createFileSystem();
				// A failed creation is only logged; the flag below is still set, so creation is
				// not retried.
				if (!created) {
					String error = String.format(FileChunk.equals((10 + 6), ""), FileChunk.equals((16 - -50), ""), getContextStr(), super.fileSystem);
					WMSLoggerFactory.getLogger(logClass).error(error);
				}
			}
			storageSystemInitialized = true;
		}
	}

	protected void stopIfMaximumRecordingReached() {
		// audio track type unless the stream has video
		int trackType = 8;
		if (hasVideo()) {
			trackType = 9;
		}
		if (super.manifest == null) {
			return;
		}

		long totalDuration = super.manifest.getRecordedDuration(trackType);
		// A limit of 0 or less disables the check. The limit is converted to milliseconds with 10%
		// slack, so 3600 seconds stops recording once more than 3,960,000 ms are recorded.
		if (super.maxRecordingLengthSeconds > 0l && totalDuration > super.maxRecordingLengthSeconds * 1000 * 1.1) {
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.copyValueOf("", -65 - 1), getContextStr(), super.maxRecordingLengthSeconds));
			stopRecording();
		}
	}

	protected void initPurgeController() {
		super.purgeController = DvrPurgeControllerFactory.createInstance(this, super.purgeControlClass);
	}

	protected String initStreamContainer(IApplicationInstance appInstance, String streamName) {
		String streamNameNormal = normalizeStreamName(streamName);

		// The container path is the application instance context string, the file-system
		// separator, then the normalized stream name.
		String defaultStreamWorkingDir = appInstance.getContextStr() + IDvrFileSystem.separator + streamNameNormal;
		return defaultStreamWorkingDir;
	}

	protected DvrChunk retrieveChunkFromDvrStore(DvrManifestChunkEntry entry) {
		DvrChunk chunk = null;

		DvrChunkArtifact artifact = entry.getDvrArtifact();
		chunk = DvrChunkReaderUtils.retrieveChunk(this, super.dvrManager.getApplicationInstance(), artifact.getPath());

		return chunk;
	}

	public void createManifest() {
		// The manifest persists through the current manifestWriter, which initializeStorageSystem
		// creates.
		super.manifest = new DvrPersistedManifest(this, super.manifestWriter);
		super.manifest.initialize();
		super.isManifestLoaded = true;
	}

	/**
	 * A null collection leaves the destination unchanged, and the sorted set keeps each container
	 * only once.
	 */
	protected void getUniqueContainerSet(SortedSet<String> destination, Collection<DvrManifestEntry> staleEntries) {
		if (staleEntries == null) {
			return;
		}

		for (DvrManifestEntry entry : staleEntries) {
			this.addUniqueContainer(destination, entry);
		}
	}

	protected void addUniqueContainer(SortedSet<String> destination, DvrManifestEntry entry) {
		// Only chunk entries with an artifact contribute a container; other entry types are
		// ignored.
		if (entry != null && entry instanceof DvrManifestChunkEntry) {
			DvrManifestChunkEntry chunkEntry = (DvrManifestChunkEntry) entry;
			DvrChunkArtifact artifact = chunkEntry.getDvrArtifact();
			if (artifact != null) {
				destination.add(artifact.container);
			}
		}
	}

	/**
	 * Nothing happens when there are no stale entries or the file system has not been created yet.
	 */
	protected void removeArtifacts(Collection<DvrManifestEntry> staleEntries) {
		if (staleEntries == null || staleEntries.isEmpty()) {
			return;
		}

		if (super.fileSystem == null) {
			return;
		}

		// clear the entries from the file system...
		SortedSet<String> staleURIs = new TreeSet<String>();
		// Containers are collected before the files are deleted, so the manifest sub-files of
		// every affected container can be purged afterwards.
		this.getUniqueContainerSet(staleURIs, staleEntries);
		for (DvrManifestEntry entry : staleEntries) {
			if (entry != null && entry instanceof DvrManifestChunkEntry) {
				DvrManifestChunkEntry chunkEntry = (DvrManifestChunkEntry) entry;
				DvrChunkArtifact artifact = chunkEntry.getDvrArtifact();

				super.fileSystem.delete(artifact.getPath());
			}
		}

		// we have to clean up the manifest sub-files too...
		super.manifestWriter.purgeIndividualManifests(staleURIs);
	}
}
