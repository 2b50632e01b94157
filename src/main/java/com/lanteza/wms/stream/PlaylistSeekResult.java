/*
 * Value holder filled in by a seek. The constructor makes the result timecode equal to the search
 * timecode. setResults then records the packet found, and the video key frame timecode and
 * position are set separately. searchTimecode, resultType and resultFlags have setters but no
 * getters here.
 */
package com.lanteza.wms.stream;

/**
 * Where a media reader landed after a seek: the timecode asked for, the timecode and
 * reader position found (and those of the nearest video key frame).
 */
public class PlaylistSeekResult
{
	private long searchTimecode = 0;
	private long resultTimecode = 0;
	/**
	 * -1 marks that no video timecode has been recorded; it stays so until setResultVideoTimecode
	 * is called.
	 */
	private long resultVideoTimecode = -1;
	private int resultType = 0;
	private int resultFlags = 0;
	private IMediaReaderStreamPosition streamPos = null;
	/**
	 * Null until setVideoStreamPos is called; setResults does not touch it.
	 */
	private IMediaReaderStreamPosition videoStreamPos = null;

	public PlaylistSeekResult(long searchTimecode)
	{
		this.searchTimecode = searchTimecode;
		// If setResults is never called, the result timecode stays equal to the timecode asked
		// for, e.g. a seek to 5000 reports 5000.
		this.resultTimecode = searchTimecode;
	}

	/**
	 * @param streamPos reader position of the packet found
	 * @param resultTimecode its timecode
	 * @param resultType its packet type (8 audio, 9 video, 18 data)
	 * @param resultFlags its frame flags
	 */
	public void setResults(IMediaReaderStreamPosition streamPos, long resultTimecode, int resultType, int resultFlags)
	{
		this.streamPos = streamPos;
		this.resultTimecode = resultTimecode;
		this.resultType = resultType;
		this.resultFlags = resultFlags;
	}

	public void setSearchTimecode(long searchTimecode)
	{
		// Changes only the search timecode; the result timecode keeps whatever value it had.
		this.searchTimecode = searchTimecode;
	}

	public long getResultTimecode()
	{
		return resultTimecode;
	}

	public void setResultTimecode(long resultTimecode)
	{
		this.resultTimecode = resultTimecode;
	}

	public long getResultVideoTimecode()
	{
		return resultVideoTimecode;
	}

	public void setResultVideoTimecode(long resultVideoTimecode)
	{
		this.resultVideoTimecode = resultVideoTimecode;
	}

	public IMediaReaderStreamPosition getStreamPos()
	{
		return streamPos;
	}

	public IMediaReaderStreamPosition getVideoStreamPos()
	{
		return videoStreamPos;
	}

	public void setVideoStreamPos(IMediaReaderStreamPosition videoStreamPos)
	{
		this.videoStreamPos = videoStreamPos;
	}
}
