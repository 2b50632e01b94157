/*
 * Mutable value object for one index entry, made of plain getters and setters and a toString for
 * logs.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;

/** One chunk of a file's index: its number, time span and the video samples it runs over (-1: to the end, -2: to the stop time). */
public class HTTPStreamerCupertinoIndexItemH264 implements IHTTPStreamerCupertinoIndexItem
{
	/**
	 * Chunk number; it has no getter here and appears only in toString.
	 */
	private int index = 0;
	private long startTimecode = 0;
	private long stopTimecode = 0;
	/**
	 * Both sample bounds start at -1 until the indexer sets them.
	 */
	private long startVideoSample = -1;
	private long lastVideoSample = -1;
	/**
	 * Null until setEncInfo is called, so readers must handle a null value.
	 */
	private CupertinoEncInfo encInfo = null;

	public void setIndex(int index)
	{
		this.index = index;
	}

	public long getStartTimecode()
	{
		return startTimecode;
	}

	public void setStartTimecode(long startTimecode)
	{
		this.startTimecode = startTimecode;
	}

	public long getStopTimecode()
	{
		return stopTimecode;
	}

	public void setStopTimecode(long stopTimecode)
	{
		this.stopTimecode = stopTimecode;
	}

	public long getStartVideoSample()
	{
		return startVideoSample;
	}

	public void setStartVideoSample(long startVideoSample)
	{
		this.startVideoSample = startVideoSample;
	}

	public long getLastVideoSample()
	{
		return lastVideoSample;
	}

	public void setLastVideoSample(long lastVideoSample)
	{
		this.lastVideoSample = lastVideoSample;
	}

	public CupertinoEncInfo getEncInfo()
	{
		return encInfo;
	}

	public void setEncInfo(CupertinoEncInfo encInfo)
	{
		this.encInfo = encInfo;
	}

	public String toString()
	{
		// For example index 3, times 20000 to 30000 and samples 120 to 179 print as chunk 3
		// [20000-30000] samples 120-179.
		return "chunk " + index + " [" + startTimecode + "-" + stopTimecode + "] samples " + startVideoSample + "-" + lastVideoSample;
	}
}
