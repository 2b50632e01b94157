/*
 * Per-session DVR state: the application instance, the DVR manager id, the playlist request, the
 * alignment id, the first chunk index, and a map from requested stream names to version names. The
 * version map is copied in at construction and afterwards is read and written only through
 * synchronized methods, so several threads can look up and add mappings. The other fields are set
 * without locking.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrPlaylistRequest;

import java.util.HashMap;
import java.util.Map;

public class DvrSessionInfo
{
	private IApplicationInstance appInstance = null;
	private String dvrManagerId = null;
	private Map<String, String> streamVersionMap = new HashMap<String, String>();
	private DvrPlaylistRequest playlistRequest = null;
	private String playlistAlignmentId = null;
	/**
	 * Stays -1 until setFirstChunkIndex is called.
	 */
	private long firstChunkIndex = -1;

	public DvrSessionInfo(IApplicationInstance appInstance, String dvrManagerId)
	{
		this(appInstance, dvrManagerId, null, null, null);
	}

	public DvrSessionInfo(IApplicationInstance appInstance, String dvrManagerId, Map<String, String> streamVersionMap, DvrPlaylistRequest playlistRequest, String playlistAlignmentId)
	{
		this.appInstance = appInstance;
		this.dvrManagerId = dvrManagerId;
		if (streamVersionMap != null)
			this.streamVersionMap.putAll(streamVersionMap);
		this.playlistRequest = playlistRequest;
		this.playlistAlignmentId = playlistAlignmentId;
	}

	public String getDvrManagerId()
	{
		return dvrManagerId;
	}

	public synchronized boolean hasStreamVersion(String streamName)
	{
		return streamVersionMap.containsKey(streamName);
	}

	public synchronized String getStreamVersionName(String streamName, boolean nameIfMissing)
	{
		String version = streamVersionMap.get(streamName);
		// With nameIfMissing, an unmapped name maps to itself, so "live" gives "live". Without it,
		// the result is null.
		if (version == null && nameIfMissing)
			version = streamName;
		return version;
	}

	public synchronized void putStreamVersionMapping(String streamName, String streamVersionName)
	{
		streamVersionMap.put(streamName, streamVersionName);
	}

	public DvrPlaylistRequest getPlaylistRequest()
	{
		return playlistRequest;
	}

	public String getPlaylistAlignmentId()
	{
		return playlistAlignmentId;
	}

	public void setPlaylistAlignmentId(String playlistAlignmentId)
	{
		this.playlistAlignmentId = playlistAlignmentId;
	}

	public void setFirstChunkIndex(long firstChunkIndex)
	{
		this.firstChunkIndex = firstChunkIndex;
	}

	public String toString()
	{
		return "DvrSessionInfo[" + (appInstance == null ? "" : appInstance.getContextStr()) + " dvr:" + dvrManagerId + " versions:" + streamVersionMap + " alignment:" + playlistAlignmentId + " firstChunk:" + firstChunkIndex + "]";
	}
}
