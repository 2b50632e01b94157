/*
 * Owns the DVR stores of one base stream in an application instance and exposes their settings:
 * storage directory, file system class, window length in seconds, minimum available chunks and
 * archive strategy. It names which store records and which one is played by default, and drives
 * recording through start, pause, resume, stop and reset. Media reaches the recording store
 * through storeChunks and storeOnMetadata. Manifest changes can also be applied by stream name, as
 * added entries, purged ranges, an initial manifest and state changes. Recording listeners are
 * registered here, and the manager is also the place where time resets and storage deletions are
 * announced.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.manifest.DvrManifestHolder;

import java.util.List;

public interface IDvrStreamManager
{
	public String getContextStr();
	public IApplicationInstance getApplicationInstance();
	public WMSProperties getProperties();
	public String getStreamBaseName();
	public String getArchiveStrategy();
	public String getDvrStorageDir();
	public String getDvrFileSystemClass();
	public int getDvrStorageWindowSeconds();
	public int getMinimumAvailableChunks();
	public boolean canRecord();
	public void touch(long time);

	public IDvrStreamStore getStreamStore(String streamName);
	public List<IDvrStreamStore> getStreamStores();
	public IDvrStreamStore getDefaultStreamingStore();
	public void setDefaultStreamingStore(IDvrStreamStore store);
	public IDvrStreamStore getRecordingStreamStore();
	public void setRecordingStreamStore(IDvrStreamStore store);
	public IDvrStreamStore getHighestVersionedStore();
	/**
	 * Builds a store for an archived stream from its main manifest in the DvrManifestHolder form
	 * read back from storage.
	 */
	public IDvrStreamStore loadArchivedStore(String streamName, DvrManifestHolder mainManifestDetails);
	public IDvrStreamVersionHandler getStreamVersionHandler();
	public DvrBaseEncryptionInfoDelegate getEncryptionDelegate();
	public String getEncryptionRepeaterSharedSecret();

	public IDvrStreamStore startRecording();
	public IDvrStreamStore stopRecording();
	public IDvrStreamStore pauseRecording();
	public IDvrStreamStore resumeRecording();
	public boolean isRecording();
	public boolean isRecordingPaused();
	public void resetStream();
	/**
	 * Takes one duration and packet holder per media type, in the order video, audio, data.
	 */
	public long storeChunks(int videoDuration, DvrPacketHolder videoChunkData, int audioDuration, DvrPacketHolder audioChunkData, int dataDuration, DvrPacketHolder dataChunkData);

	public boolean storeOnMetadata(long timecode, long utcTimecode, AMFPacket onMetaDataPacket);

	public void addManifestEntries(String streamName, List<DvrManifestEntry> manifestEntries);
	public void purgeManifestEntries(String streamName, DvrManifestEntryRangeGroup rangeGroup);
	public void initialManifest(String streamName, IDvrManifest manifest);
	public void initialManifestEnd(String streamName);
	public void stateChange(String streamName, DvrStreamStoreState state);
	public void addRepeaterHeartBeatItem();

	public void addDvrRecordingListener(IDvrRecordingListener listener);
	public void notifyTimeReset(IDvrStreamStore store, long oldDvrTime, long oldPacketTime, TimeMapRecord mark);
	public void notifyDvrStreamStorageDeleted(IDvrStreamStore store, IDvrFileSystem fileSystem, boolean deleted);
}
