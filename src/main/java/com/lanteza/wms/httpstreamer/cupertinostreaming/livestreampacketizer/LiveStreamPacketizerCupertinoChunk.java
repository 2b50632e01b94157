/*
 * Holds the output of one chunk as an ordered list of byte-slice blocks, together with its timing,
 * mode, codec info and counters. Callers append blocks with addBlock, which keeps size as the
 * running sum of the block lengths. incDataSize separately tracks the source media bytes that
 * those blocks came from, so size and dataSize differ by the container overhead. The audio, video
 * and key-frame counters and the codec info are only stored here and are set by whatever fills the
 * chunk.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.ArrayList;
import java.util.List;

/** One media chunk (segment) of an Apple-style stream: its bytes as a list of blocks, its times, counts and codecs. */
public class LiveStreamPacketizerCupertinoChunk
{
	private int chunkIndex = 0;
	private long startTimecode = 0;
	private long duration = 0;
	private int streamMode = 0;
	private boolean cacheable = false;
	private String encUrl = null;
	private byte[] encRepeaterBytes = null;
	private boolean newCodecInfo = false;
	private MediaCodecInfoAudio codecInfoAudio = null;
	private MediaCodecInfoVideo codecInfoVideo = null;

	private List<LiveStreamingCupertinoBlock> blockList = new ArrayList<LiveStreamingCupertinoBlock>();
	/**
	 * Total bytes across blockList. addBlock keeps it in step and setBlockList recomputes it.
	 */
	private int size = 0;
	/**
	 * Counts source payload bytes, not output bytes. For example, a 1000-byte video packet wrapped
	 * into 1128 output bytes adds 1000 here and 1128 to size.
	 */
	private long dataSize = 0;
	private int audioCount = 0;
	private int videoCount = 0;
	private int videoKeyCount = 0;

	public LiveStreamPacketizerCupertinoChunk(int chunkIndex)
	{
		this.chunkIndex = chunkIndex;
	}

	public int getChunkIndex()
	{
		return chunkIndex;
	}

	public void addBlock(byte[] buffer, int offset, int len)
	{
		// Null buffers and non-positive lengths are dropped silently, so size never counts an
		// empty block. The offset is not checked against the buffer.
		if (buffer == null || len <= 0)
			return;
		// The block keeps a reference to the buffer, so the caller must not reuse that array after
		// handing it over.
		blockList.add(new LiveStreamingCupertinoBlock(buffer, offset, len));
		size += len;
	}

	public List<LiveStreamingCupertinoBlock> getBlockList()
	{
		// Returns the live list itself, so adding to it directly bypasses the size count.
		return blockList;
	}

	/** Replaces the blocks (after encryption); the size follows the new blocks. */
	public void setBlockList(List<LiveStreamingCupertinoBlock> blockList)
	{
		this.blockList = blockList;
		int newSize = 0;
		// Sums the new block lengths. For example, blocks of 188 and 376 bytes give a size of 564.
		for (LiveStreamingCupertinoBlock block : blockList)
			newSize += block.getLen();
		this.size = newSize;
	}

	public int getBlockCount()
	{
		return blockList.size();
	}

	public int getSize()
	{
		return size;
	}

	public void incDataSize(int len)
	{
		dataSize += len;
	}

	public long getDataSize()
	{
		return dataSize;
	}

	public long getStartTimecode()
	{
		return startTimecode;
	}

	public void setStartTimecode(long startTimecode)
	{
		this.startTimecode = startTimecode;
	}

	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	public int getStreamMode()
	{
		return streamMode;
	}

	public void setStreamMode(int streamMode)
	{
		this.streamMode = streamMode;
	}

	public boolean isCacheable()
	{
		return cacheable;
	}

	public void setCacheable(boolean cacheable)
	{
		this.cacheable = cacheable;
	}

	public String getEncUrl()
	{
		return encUrl;
	}

	public void setEncUrl(String encUrl)
	{
		this.encUrl = encUrl;
	}

	public void setEncRepeaterBytes(byte[] encRepeaterBytes)
	{
		this.encRepeaterBytes = encRepeaterBytes;
	}

	public boolean isNewCodecInfo()
	{
		return newCodecInfo;
	}

	public void setNewCodecInfo(boolean newCodecInfo)
	{
		this.newCodecInfo = newCodecInfo;
	}

	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		return codecInfoAudio;
	}

	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio)
	{
		this.codecInfoAudio = codecInfoAudio;
	}

	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		return codecInfoVideo;
	}

	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo)
	{
		this.codecInfoVideo = codecInfoVideo;
	}

	public int getAudioCount()
	{
		return audioCount;
	}

	/**
	 * Overwrites the audio count outright, while the video counters can only be incremented.
	 */
	public void setAudioCount(int audioCount)
	{
		this.audioCount = audioCount;
	}

	public void incAudioCount()
	{
		audioCount++;
	}

	public int getVideoCount()
	{
		return videoCount;
	}

	public void incVideoCount()
	{
		videoCount++;
	}

	public int getVideoKeyCount()
	{
		return videoKeyCount;
	}

	public void incVideoKeyCount()
	{
		videoKeyCount++;
	}
}
