/*
 * Pairs a file position with a frame number for moving within MP3 data. Both default to -1, and
 * isValid is true only once both are non-negative, so a position made with the no-argument
 * constructor is invalid until both setters have run.
 */
package com.lanteza.wms.mediareader.mp3;

import com.lanteza.wms.stream.IMediaReaderStreamPosition;

/**
 * A place in an MP3 file: the file position of a frame and its frame number.
 */
public class MP3StreamPosition implements IMediaReaderStreamPosition
{
	private long filePos = -1;
	private long sample = -1;

	public MP3StreamPosition()
	{
	}

	public MP3StreamPosition(long filePos, long sample)
	{
		this.filePos = filePos;
		this.sample = sample;
	}

	public long getFilePos()
	{
		return filePos;
	}

	public void setFilePos(long filePos)
	{
		this.filePos = filePos;
	}

	public long getSample()
	{
		return sample;
	}

	public void setSample(long sample)
	{
		this.sample = sample;
	}

	public boolean isValid()
	{
		return filePos >= 0 && sample >= 0;
	}

	public String toString()
	{
		return "{MP3StreamPosition: filePos:" + filePos + " sample:" + sample + "}";
	}
}
