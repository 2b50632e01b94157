/*
 * Pairs a media packet with a 90 kHz timecode that is set after construction.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaPacket;

/**
 * One media packet of a DVR chunk: the fragment-ready packet and its timecode in 90 kHz units.
 */
public class DvrMediaPacket
{
	/**
	 * Fixed at construction; nothing here replaces it.
	 */
	private SmoothStreamingMediaPacket smoothMediaPacket;
	/**
	 * Starts at 0 and changes only through setTimecode90; one second is 90000 in these units.
	 */
	private long timecode90 = 0;

	public DvrMediaPacket(SmoothStreamingMediaPacket smoothMediaPacket)
	{
		this.smoothMediaPacket = smoothMediaPacket;
	}

	public SmoothStreamingMediaPacket getSmoothMediaPacket()
	{
		return smoothMediaPacket;
	}

	public void setTimecode90(long timecode90)
	{
		this.timecode90 = timecode90;
	}
}
