/*
 * Carries the settings and counters of one MP4 parse between its steps. These cover which track
 * types to parse, the index buffer size, an optional index file reader and a client id. It also
 * keeps a reference counter and a running track index.
 */
package com.lanteza.wms.mediareader.h264.util;

import com.lanteza.io.IRandomAccessReader;

/**
 * Settings and counters of one parse of an MP4 file.
 */
public class QTParseContext
{
	/**
	 * -1 until a client id is set.
	 */
	private int clientId = -1;
	/**
	 * Stays 16384 unless set otherwise.
	 */
	private int indexBufferSize = 16384;
	private boolean parseAudioTrack = true;
	private boolean parseVideoTrack = true;
	private IRandomAccessReader indexFilePtr = null;
	/**
	 * Only incremented here; the class never lowers it.
	 */
	private int indexRefCount = 0;
	/**
	 * getAndIncTrackIndex returns the value and then increments it, so successive calls hand out
	 * 0, 1, 2 and so on.
	 */
	private int trackIndex = 0;

	public int getClientId()
	{
		return clientId;
	}

	public void setClientId(int clientId)
	{
		this.clientId = clientId;
	}

	public int getIndexBufferSize()
	{
		return indexBufferSize;
	}

	public void setIndexBufferSize(int indexBufferSize)
	{
		this.indexBufferSize = indexBufferSize;
	}

	public boolean isParseAudioTrack()
	{
		return parseAudioTrack;
	}

	public void setParseAudioTrack(boolean parseAudioTrack)
	{
		this.parseAudioTrack = parseAudioTrack;
	}

	public boolean isParseVideoTrack()
	{
		return parseVideoTrack;
	}

	public void setParseVideoTrack(boolean parseVideoTrack)
	{
		this.parseVideoTrack = parseVideoTrack;
	}

	public IRandomAccessReader getIndexFilePtr()
	{
		return indexFilePtr;
	}

	public void setIndexFilePtr(IRandomAccessReader indexFilePtr)
	{
		this.indexFilePtr = indexFilePtr;
	}

	public int getIndexRefCount()
	{
		return indexRefCount;
	}

	public void incIndexRefCount()
	{
		indexRefCount++;
	}

	public int getAndIncTrackIndex()
	{
		return trackIndex++;
	}
}
