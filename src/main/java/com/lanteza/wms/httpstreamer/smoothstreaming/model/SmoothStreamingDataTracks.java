package com.lanteza.wms.httpstreamer.smoothstreaming.model;

import java.util.ArrayList;
import java.util.List;

/** The data tracks of a live smooth stream, guarded by the manifest's lock. */
public class SmoothStreamingDataTracks
{
	private Object lock = null;
	private List<SmoothStreamingDataTrack> tracks = new ArrayList<SmoothStreamingDataTrack>();

	public SmoothStreamingDataTracks(Object lock)
	{
		this.lock = lock;
	}

	public String toString()
	{
		synchronized(lock)
		{
			return "SmoothStreamingDataTracks" + tracks.size();
		}
	}
}
