/*
 * Sample indexes of the audio, video and data tracks, where -1 means no position for that track;
 * the default constructor leaves all three at -1.
 */
package com.lanteza.wms.mediareader.h264;

import com.lanteza.wms.stream.IMediaReaderStreamPosition;

public class H264StreamPosition implements IMediaReaderStreamPosition
{
	private long audioSample = -1;
	private long videoSample = -1;
	private long dataSample = -1;

	public H264StreamPosition()
	{
	}

	/**
	 * The argument order is audio, video, data, unlike H264CursorPosition.
	 */
	public H264StreamPosition(long audioSample, long videoSample, long dataSample)
	{
		this.audioSample = audioSample;
		this.videoSample = videoSample;
		this.dataSample = dataSample;
	}

	public long getAudioSample()
	{
		return audioSample;
	}

	public long getVideoSample()
	{
		return videoSample;
	}

	public long getDataSample()
	{
		return dataSample;
	}

	public boolean isValid()
	{
		// Valid as soon as any one track has an index of 0 or more.
		return audioSample >= 0 || videoSample >= 0 || dataSample >= 0;
	}

	public String toString()
	{
		return "{H264StreamPosition: audio:" + audioSample + " video:" + videoSample + " data:" + dataSample + "}";
	}
}
