/*
 * Limits set on a reader's write pass, with a frame-type filter that testVideoFrame applies to
 * each video tag.
 */
package com.lanteza.wms.stream.file;

/**
 * What a media reader may write in one pass: the highest timecode, the chunk size,
 * which video frame types pass (bit 1 key, bit 2 inter, bit 4 disposable) and
 * whether audio is held back.
 */
public class PlaylistWriteControl
{
	private long maxTC = 0;
	/**
	 * Starts at 128, and reset leaves it alone, so a chunk size once set lasts across nodes.
	 */
	private int chunkSize = 128;
	/**
	 * 7 has all three frame-type bits set, so every frame passes; reset restores it.
	 */
	private int videoFilter = 7;
	private boolean audioFilter = false;
	private boolean skipAudio = false;

	public void reset()
	{
		maxTC = 0;
		videoFilter = 7;
		audioFilter = false;
		skipAudio = false;
	}

	/**
	 * @param flagByte first byte of an FLV video tag (frame type in bits 4-5)
	 * @return true if the frame type passes the video filter
	 */
	public boolean testVideoFrame(int flagByte)
	{
		// The all-bits case returns before decoding, so even frame type 0 passes here, while any
		// other filter rejects type 0.
		if (videoFilter == 7)
			return true;
		// Example: flagByte 0x27 gives 0x20 >> 4 = 2, tested against bit value 2; with filter 1
		// only type 1 (bit value 1) passes, and type 3 is tested against bit value 4.
		int frameType = (flagByte & 0x30) >> 4;
		if (frameType < 1)
			return false;
		return (videoFilter & (1 << (frameType - 1))) != 0;
	}

	public long getMaxTC()
	{
		return maxTC;
	}

	public void setMaxTC(long maxTC)
	{
		this.maxTC = maxTC;
	}

	public int getChunkSize()
	{
		return chunkSize;
	}

	public void setChunkSize(int chunkSize)
	{
		this.chunkSize = chunkSize;
	}

	public int getVideoFilter()
	{
		return videoFilter;
	}

	public void setVideoFilter(int videoFilter)
	{
		this.videoFilter = videoFilter;
	}

	public boolean isAudioFilter()
	{
		return audioFilter;
	}

	public void setAudioFilter(boolean audioFilter)
	{
		this.audioFilter = audioFilter;
	}

	public boolean isSkipAudio()
	{
		return skipAudio;
	}

	public void setSkipAudio(boolean skipAudio)
	{
		this.skipAudio = skipAudio;
	}
}
