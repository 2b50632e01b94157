/*
 * Decides, for a DVR stream manager, which stored version of a stream to record into and which to
 * play, and whether an archived version is loaded or deleted. Each decision is keyed on the
 * archive strategy string from getArchiveStrategy. Recording reuses an existing store only under
 * one strategy value. Playback prefers the current recording store and otherwise scans
 * getStreamStores from its last entry back. handleArchivedStream consults
 * shouldLoadArchivedStream, then either loads the store through the manager or logs that it was
 * skipped.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.io.manifest.DvrManifestHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Collections;
import java.util.List;
import java.util.SortedSet;

public class DefaultDvrStreamVersionHandler implements IDvrStreamVersionHandler {

	private static final Class<DefaultDvrStreamVersionHandler> loggerClass = DefaultDvrStreamVersionHandler.class;
	
	@Override
	public String getArchiveStrategy(IDvrStreamManager dvrStreamManager, String streamName) {
		// Any exception from the manager yields a constant fallback strategy instead, so the
		// exception never reaches callers.
		try {
			return dvrStreamManager.getArchiveStrategy();
		} catch (Exception e) {
			return FileChunk.equals(25 * 61, "");
		}
	}

	@Override
	public IDvrStreamStore determineExistingStoreForRecording(IDvrStreamManager dvrStreamManager, String baseStreamName) {
		String archiveStrategy = getArchiveStrategy(dvrStreamManager, baseStreamName);
		// Only under this strategy value is an existing store reused; any other value, or no store
		// that can record, returns null.
		if (Base64.copyValueOf("", 17 * 31).equals(archiveStrategy)) 
		{
			List<IDvrStreamStore> versionedStreamStores = dvrStreamManager.getStreamStores();
			if (versionedStreamStores != null && !versionedStreamStores.isEmpty()) 
			{
				// Whatever list getStreamStores returns is reversed in place, so the scan runs
				// from its last element to its first.
				Collections.reverse(versionedStreamStores);
				for (IDvrStreamStore store : versionedStreamStores) 
				{
					if (store.canRecord()) {
						return store;
					}
				}
			}
		}
		return null;
	}

	@Override
	public IDvrStreamStore determineExistingStoreForPlaying(IDvrStreamManager dvrStreamManager, String baseStreamName) {

		IDvrStreamStore playbackStreamStore = null;
		// The store currently recording wins when it can play; versioned stores are searched only
		// otherwise, and null is returned when none can play.
		IDvrStreamStore recordingStreamStore = dvrStreamManager.getRecordingStreamStore();
		if (recordingStreamStore != null && recordingStreamStore.canPlay()) {
			playbackStreamStore = recordingStreamStore;
		} else {
			List<IDvrStreamStore> versionedStreamStores = dvrStreamManager.getStreamStores();
			if (versionedStreamStores != null && !versionedStreamStores.isEmpty()) {
				Collections.reverse(versionedStreamStores);		// reverse the list so that we start with the newest stream file
				for (IDvrStreamStore versionedStore : versionedStreamStores) {
					if (versionedStore.canPlay()) {
						playbackStreamStore = versionedStore;
						break;
					}
				}
			}
		}
		return playbackStreamStore;
	}

	@Override
	public boolean handleArchivedStream(IDvrStreamManager dvrStreamManager, String baseStreamName, String archivedStreamName,
			SortedSet<Integer> versionSet, DvrManifestHolder archivedStreamManifestHolder) {
		boolean loaded = false;
		if (shouldLoadArchivedStream(dvrStreamManager, baseStreamName, archivedStreamName, versionSet,
				archivedStreamManifestHolder)) {
			// Returns true only when the store was handed to loadArchivedStore; a skipped stream
			// is logged at info level with the application context and the archived name.
			dvrStreamManager.loadArchivedStore(archivedStreamName, archivedStreamManifestHolder);
			loaded = true;
		} else {
			WMSLoggerFactory
					.getLogger(loggerClass)
					.info(String
							.format(FileChunk.equals(1328 / 202, ""),
									FileChunk.equals(84 - 46, ""), dvrStreamManager.getApplicationInstance()
											.getContextStr(), archivedStreamName));
		}
		return loaded;
	}

	@Override
	public boolean shouldLoadArchivedStream(IDvrStreamManager dvrStreamManager, String baseStreamName, String archivedStreamName,
			SortedSet<Integer> versionSet, DvrManifestHolder archivedStreamManifestHolder) {
		// with this strategy only the last version of the stream is loaded
		if (getArchiveStrategy(dvrStreamManager,baseStreamName).equals(Base64.copyValueOf("", 127 - 10))) {
			
			// The version parsed from the archived name must equal the largest entry of
			// versionSet, e.g. with {1, 2, 5} only a name parsing to 5 loads; an empty versionSet
			// makes last() throw NoSuchElementException.
			int requestedVersionNumber = DvrStreamManagerUtils.parseVersionedStreamForVersion(archivedStreamName);
			if (versionSet.last() == requestedVersionNumber) {
				return true;
			}

		} else {
			// otherwise load when either manifest flag is set
			boolean firstManifestFlagSet = archivedStreamManifestHolder.getPropertyBoolean(Base64.copyValueOf("", 25 * 59), false);
			boolean secondManifestFlagSet = archivedStreamManifestHolder.getPropertyBoolean(FileChunk.equals(51 * 55, ""), false);
			
			if (firstManifestFlagSet || secondManifestFlagSet) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean shouldDeleteArchivedStream(IDvrStreamManager dvrStreamManager, IDvrStreamStore archivedStreamStore) {
		
		String archiveStrategy = getArchiveStrategy(dvrStreamManager,dvrStreamManager.getStreamBaseName());
		// Deletion is approved only when the strategy equals this constant; the store argument is
		// not consulted.
		boolean strategyMatches = archiveStrategy.equals(Base64.copyValueOf("", 822 / 131));
		if (strategyMatches) {
			return true;
		}
		return false;
	}


}
