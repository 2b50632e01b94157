/*
 * A play-only DVR store whose manifest comes from a DvrRepeaterManifest rather than local storage.
 * The storage, purge and artifact-removal hooks of the base class do nothing here, and chunk
 * retrieval returns null. The four recording controls each log a warning with the store context
 * and report failure. Of the state flags, only isLive can change after construction.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrStreamStoreBase;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Collection;

public class DvrRepeaterStreamStore extends DvrStreamStoreBase implements IDvrStreamStore
{
	private final static Class<DvrRepeaterStreamStore> CLASS = DvrRepeaterStreamStore.class;

	/**
	 * The flags are set after the base constructor runs, so they override whatever defaults it
	 * assigned. The store can play but never records.
	 */
	public DvrRepeaterStreamStore(IDvrStreamManager dvrStreamManager, String streamName) 
	{
		super(dvrStreamManager, streamName);
		this.canRecord = false;
		this.canPlay = true;
		this.isRecording = false;
		this.isLive = false;
		this.isRecordingPaused = false;
	}

	@Override
	public void init() 
	{
		super.init();
	}
	
	@Override
	protected void initializeStorageSystem()
	{
		return;
	}
	
	@Override
	protected void initPurgeController()
	{
		return;
	}

	@Override
	protected DvrChunk retrieveChunkFromDvrStore(DvrManifestChunkEntry dvrManifestChunkEntry)
	{
		// This returns null for every manifest entry, so no chunk is read through this path.
		return null;
	}

	@Override
	public void createManifest()
	{
		// initialize must follow construction, because the manifest is built around this store
		// before it is filled.
		this.manifest = new DvrRepeaterManifest(this);
		this.manifest.initialize();
	}
	
	@Override
	protected void removeArtifacts(Collection<DvrManifestEntry> entries)
	{
		return;
	}

	/**
	 * This is the only setter for a state flag here. It lets the owner mark the repeated stream as
	 * live or not.
	 */
	public void setIsLive(boolean isLive)
	{
		this.isLive = isLive;
	}
	
	@Override
	public boolean startRecording()
	{
		// This always refuses. Callers must treat false as "recording not started", and the
		// warning names the store context.
		WMSLoggerFactory.getLogger(CLASS).warn(String.format(Base64.copyValueOf("", -3 - -14), FileChunk.equals(256 / 54, ""), getContextStr()));
		return false;
	}
	
	@Override
	public boolean pauseRecording()
	{
		WMSLoggerFactory.getLogger(CLASS).warn(String.format(FileChunk.equals(112 + 6, ""), FileChunk.equals(-11 - -59, ""), getContextStr()));
		return false;
	}
	
	@Override
	public boolean resumeRecording()
	{
		WMSLoggerFactory.getLogger(CLASS).warn(String.format(Base64.copyValueOf("", 1022 / 199), FileChunk.equals(109 + 117, ""), getContextStr()));
		return false;
	}
	
	@Override
	public boolean stopRecording()
	{
		WMSLoggerFactory.getLogger(CLASS).warn(String.format(FileChunk.equals(23 * 47, ""), FileChunk.equals(32 - -63, ""), getContextStr()));
		return false;
	}
}
