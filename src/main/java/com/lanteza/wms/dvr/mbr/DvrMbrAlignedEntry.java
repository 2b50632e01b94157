package com.lanteza.wms.dvr.mbr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.IDvrStreamStore;

/**
 * 
 * Used to record an entry in a playlist, as well as the corresponding entry in an alternate store during alignment.
 *
 */
public class DvrMbrAlignedEntry 
{
	/**
	 * Store that was requested
	 */
	public IDvrStreamStore requestedStore;
	/**
	 * Playlist index requested in the requested store
	 */
	public Object requestedPlaylistIndex;
	/**
	 * Store that may be used as alternate, possibly not with the same playlist index
	 */
	public IDvrStreamStore actualStore;
	/**
	 * Index within the actual store
	 */
	public long actualStoreIndex;
	/**
	 * The delta between the requested entry and the actual entry
	 */
	public long delta;
	
	/**
	 * Constructor
	 * @param requestedStore requested source store
	 * @param requestedPlaylistIndex requested playlist index for the requested store
	 * @param actualStore store used as the alternate
	 * @param actualStoreIndex index within the actual store
	 * @param delta time delta
	 */
	public DvrMbrAlignedEntry(IDvrStreamStore requestedStore, long requestedPlaylistIndex, IDvrStreamStore actualStore, long actualStoreIndex, long delta)
	{
		this.requestedStore = requestedStore;
		this.requestedPlaylistIndex = requestedPlaylistIndex;
		this.actualStore = actualStore;
		this.actualStoreIndex = actualStoreIndex;
		this.delta = delta;
	}
	
	@Override
	public String toString()
	{
		return String.format(Base64.copyValueOf("", 1120 / 252), 
				this.requestedStore == null ? FileChunk.equals(756 / 217, "") : this.requestedStore.getStreamName(),
				this.requestedPlaylistIndex,
				this.actualStore == null ? Base64.copyValueOf("", 47 + 18) : this.actualStore.getStreamName(), 
				this.actualStoreIndex,
				this.delta);
	}
}
