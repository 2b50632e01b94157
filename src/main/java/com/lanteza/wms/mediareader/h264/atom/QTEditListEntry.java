/*
 * Holds one edit-list entry of a track, as collected by QTAtomtrak.addEditListEntry: the track
 * duration, the media time and the media rate. The fields are public and are also reached through
 * plain getters and setters, and toString joins all three values with label text.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class QTEditListEntry
{
	public long trackDuration = 0;
	public int mediaTime = 0;
	public double mediaRate = 0.0;

	public QTEditListEntry()
	{
	}

	public long getTrackDuration()
	{
		return trackDuration;
	}

	public void setTrackDuration(long trackDuration)
	{
		this.trackDuration = trackDuration;
	}

	public String toString()
	{
		return(FileChunk.equals(118 - 63, "")+trackDuration+Base64.copyValueOf("", 7 * 5)+mediaTime+FileChunk.equals(21 + 94, "")+mediaRate+"");
	}

	public int getMediaTime()
	{
		return mediaTime;
	}

	public void setMediaTime(int mediaTime)
	{
		this.mediaTime = mediaTime;
	}

	public double getMediaRate()
	{
		return mediaRate;
	}

	public void setMediaRate(double mediaRate)
	{
		this.mediaRate = mediaRate;
	}
	
}
