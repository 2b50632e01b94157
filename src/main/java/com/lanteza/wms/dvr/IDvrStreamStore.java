package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.io.IDvrFileSystem;

import java.util.List;

public interface IDvrStreamStore
{
	/**
	 * Initialize the storage and manifest.
	 */
	public void init();

	public void start();

	/**
	 * Resets internal settings.
	 */
	void reset();
		
	/**
	 * Shutdown the provider and close down the store.
	 */
	public void shutdown();

	
	
	/**
	 * @see com.lanteza.wms.application.WMSProperties
	 */
	public WMSProperties getProperties();
	
		
	int getDvrStorageWindowSeconds();

	String getStreamName();

	public String getContextStr();

	public IDvrStreamManager getDvrManager();
	
	public IApplicationInstance getAppInstance();

	public IDvrManifest getManifest();
	
	public DvrTimeMapper getTimeMapper();
	
	public IDvrPurgeController getPurgeController();
	
	/**
	 * @return the file system used by the store
	 * @see IDvrFileSystem
	 */
	public IDvrFileSystem getFileSystem();
	
	/**
	 * @return the chunker used by the store
	 * @see IDvrChunker
	 */
	public IDvrChunker getChunker();

	
	/**
	 * @return true if the store can record.
	 */
	public boolean canRecord();

	public boolean isLoaded();
	public void setCanRecord(boolean canRecord);
	public boolean canPlay();
	public void setCanPlay(boolean canPlay);	
	void setHasEncryption(boolean hasEncryption);

	/**
	 * @return true if the DVR recorder is configured to process encrypted media streams.
	 */
	public boolean hasEncryption();

	public boolean hasVideo();
	public boolean hasAudio();
	public boolean hasData();
	public boolean hasOnMetadata();

	
	// State control
	public boolean startRecording();
	public boolean pauseRecording();
	public boolean resumeRecording();
	public boolean stopRecording();
	
	public boolean isRecordingPaused();
	public boolean isRecording();
	public boolean isLive();

    /**
     * @param videoDuration
     * @param videoSample
     * @param audioDuration
     * @param audioSample
     * @param dataDuration
     * @param dataSample
     * @return the storage result
     */    
    public long storeChunks(
            int videoDuration,
            DvrPacketHolder videoSample,
            int audioDuration,
            DvrPacketHolder audioSample,
	    	int dataDuration,
	    	DvrPacketHolder dataSample);

	public boolean storeOnMetadata(long timecode,
			long utcMetadataTime,
			com.lanteza.wms.amf.AMFPacket metadataPacket);
	
	// Modify the manifest
	public void purgeEntries(DvrManifestEntryRangeGroup rangeGroup);
	
	public void addManifestEntries(List<DvrManifestEntry> entries);

	/*
	 * Receive notifications of created chunks
	 */
	void addDvrChunkListener(IDvrStoreChunkListener dvrChunkListener);
	void removeDvrChunkListener(IDvrStoreChunkListener dvrChunkListener);

	/**
	 * @param contentTypeGroup
	 * @param chunkIndex
	 * @param limitRequested
	 * @return the recorded entries
	 */
	public List<DvrManifestEntry> getRecordedEntriesWithLimit(
			int contentTypeGroup,
			long chunkIndex, int limitRequested);
	
	/**
	 * @param contentTypeGroup
	 * @param index
	 * @return the {@link DvrManifestEntry} at the index
	 */
	public DvrManifestEntry getRecordedEntryByIndex(int contentTypeGroup, int index);

	/**
	 * @param contentTypeGroup
	 * @param time
	 * @return the {@link DvrManifestEntry} for the time
	 */
	public DvrManifestEntry getRecordedEntryByTime(int contentTypeGroup, long time);
	
	/**
	 * Returns the chunk at a particular index <p>
	 * @param contentTypeGroup
	 * @param index
	 * @return {@link DvrChunk}
	 */
	public DvrChunk getDvrChunkByIndex(final int contentTypeGroup, final int index);

	/**
	 * @param contentTypeGroup
	 * @param time
	 */
	public DvrChunk getDvrChunkAtTime(final int contentTypeGroup, final long time);

	/**
	 * @param contentTypeGroup
	 * @param time
	 * @param tolerance
	 */
	public DvrChunk getDvrChunkNearTime(final int contentTypeGroup, final long time, final long tolerance);
	
	
	public long getClosestStartTime(int contentTypeGroup, long searchTime);
	
}
