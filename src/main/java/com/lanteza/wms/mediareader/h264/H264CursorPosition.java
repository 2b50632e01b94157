/*
 * Plain snapshot of H264Cursor's per-track next sample indexes and at-end flags, taken by
 * getCurrentPosition and read back by setCurrentPosition.
 */
package com.lanteza.wms.mediareader.h264;

/**
 * A saved place of an H264Cursor: the next sample of each track and whether the track is held at its end.
 */
public class H264CursorPosition
{
	long videoSample = 0;
	long audioSample = 0;
	long dataSample = 0;
	boolean videoAtEnd = false;
	boolean audioAtEnd = false;
	boolean dataAtEnd = false;

	/**
	 * Package-private, so instances are made only inside this package, as H264Cursor does.
	 */
	H264CursorPosition(long videoSample, long audioSample, long dataSample, boolean videoAtEnd, boolean audioAtEnd, boolean dataAtEnd)
	{
		this.videoSample = videoSample;
		this.audioSample = audioSample;
		this.dataSample = dataSample;
		this.videoAtEnd = videoAtEnd;
		this.audioAtEnd = audioAtEnd;
		this.dataAtEnd = dataAtEnd;
	}
}
