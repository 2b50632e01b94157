/*
 * Builds one output chunk as an ordered list of byte blocks with a running byte total. It also
 * carries the chunk's timing, per-chunk audio, video and key-frame counts, codec info, encryption
 * settings and a metadata holder. addRTMPHeader and addRTMPFooter frame a payload with an 11-byte
 * header and a 4-byte trailing length. addMDATHeader puts an 8-byte header first whose length
 * covers every block added so far, so it only comes out right once all other blocks are in.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.ArrayList;
import java.util.List;

public class LiveStreamPacketizerSanJoseChunk
{
	private int chunkIndex = 0;
	/**
	 * The list order is the byte order of the chunk.
	 */
	private List<LiveStreamingSanJoseBlock> blockList = new ArrayList<LiveStreamingSanJoseBlock>();
	/**
	 * Grows by each block's size through addBlock and insertBlock; setBlockList does not change
	 * it.
	 */
	private int size = 0;
	/**
	 * A count kept apart from size and changed only through setDataSize and incDataSize.
	 */
	private int dataSize = 0;
	/**
	 * Stays -1 until setStartTimecode is called.
	 */
	private long startTimecode = -1;
	private long duration = 0;
	private boolean cacheable = false;

	// Encryption
	private String encUrl = "";
	private byte[] encRepeaterBytes = null;

	// TS options
	private boolean writePAT = true;

	private int audioCount = 0;
	private int videoCount = 0;
	private int videoKeyCount = 0;
	private int streamMode = 1;

	private MediaCodecInfoAudio codecInfoAudio = null;
	private MediaCodecInfoVideo codecInfoVideo = null;

	private SanJoseTSHolder metaDataHolder = null;

	public LiveStreamPacketizerSanJoseChunk(int chunkIndex)
	{
		this.chunkIndex = chunkIndex;
	}

	public int getChunkIndex()
	{
		return chunkIndex;
	}

	/**
	 * Keeps the given array, offset and length as a block and adds the length to the running size.
	 */
	public void addBlock(byte[] data, int offset, int size)
	{
		blockList.add(new LiveStreamingSanJoseBlock(data, offset, size));
		this.size += size;

	}

	/**
	 * Puts the block at the given list position, shifting later blocks back, and still adds to the
	 * size.
	 */
	public void insertBlock(int blockIndex, byte[] data, int offset, int size)
	{
		blockList.add(blockIndex, new LiveStreamingSanJoseBlock(data, offset, size));
		this.size += size;

	}

	public int getSize()
	{
		return size;
	}

	/**
	 * Replaces the running total outright; later blocks add on from this value.
	 */
	public void setSize(int size)
	{
		this.size = size;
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

	public List<LiveStreamingSanJoseBlock> getBlockList()
	{
		return blockList;
	}

	public void setBlockList(List<LiveStreamingSanJoseBlock> blockList)
	{
		this.blockList = blockList;
	}

	public boolean isCacheable()
	{
		return cacheable;
	}

	public void setCacheable(boolean cacheable)
	{
		this.cacheable = cacheable;
	}

	public int getBlockCount()
	{
		return blockList.size();
	}

	public String getEncUrl()
	{
		return encUrl;
	}

	public void setEncUrl(String encUrl)
	{
		this.encUrl = encUrl;
	}

	public byte[] getEncRepeaterBytes()
	{
		return encRepeaterBytes;
	}

	public void setEncRepeaterBytes(byte[] encRepeaterBytes)
	{
		this.encRepeaterBytes = encRepeaterBytes;
	}

	public int getDataSize()
	{
		return dataSize;
	}

	public void setDataSize(int dataSize)
	{
		this.dataSize = dataSize;
	}

	public void incDataSize(int len)
	{
		this.dataSize += len;
	}

	public boolean isWritePAT()
	{
		return writePAT;
	}

	public void setWritePAT(boolean writePAT)
	{
		this.writePAT = writePAT;
	}

	public void incAudioCount()
	{
		audioCount++;
	}

	public void incVideoCount()
	{
		videoCount++;
	}

	public void incVideoKeyCount()
	{
		videoKeyCount++;
	}

	public int getAudioCount()
	{
		return audioCount;
	}

	public void setAudioCount(int audioCount)
	{
		this.audioCount = audioCount;
	}

	public int getVideoCount()
	{
		return videoCount;
	}

	public void setVideoCount(int videoCount)
	{
		this.videoCount = videoCount;
	}

	public int getVideoKeyCount()
	{
		return videoKeyCount;
	}

	public void setVideoKeyCount(int videoKeyCount)
	{
		this.videoKeyCount = videoKeyCount;
	}

	public int getStreamMode()
	{
		return streamMode;
	}

	public void setStreamMode(int streamMode)
	{
		this.streamMode = streamMode;
	}

	/**
	 * Byte 0 is the type, and bytes 1 to 3 hold size big-endian, so only the low 24 bits are kept.
	 * Bytes 4 to 6 hold the low 24 bits of the timecode, byte 7 holds its top byte, and bytes 8 to
	 * 10 are zero. For timecode 0x01020304, bytes 4 to 7 are 02 03 04 01.
	 */
	public void addRTMPHeader(int type, int size, long timecode)
	{
		byte[] header = new byte[11];
		int pos = 0;
		header[pos + 0] = (byte) (type);
		pos += 1;

		header[pos + 0] = (byte) (0xff & (size >> 16));
		header[pos + 1] = (byte) (0xff & (size >> 8));
		header[pos + 2] = (byte) (0xff & (size));
		pos += 3;

		header[pos + 0] = (byte) (0xff & (timecode >> 16));
		header[pos + 1] = (byte) (0xff & (timecode >> 8));
		header[pos + 2] = (byte) (0xff & (timecode));
		header[pos + 3] = (byte) (0xff & (timecode >> 24));
		pos += 4;

		header[pos + 0] = (byte) (0);
		header[pos + 1] = (byte) (0);
		header[pos + 2] = (byte) (0);
		pos += 3;

		this.addBlock(header, 0, header.length);

	}

	/**
	 * Writes size plus the 11 header bytes as a 32-bit big-endian value; size 100 gives 111, that
	 * is 00 00 00 6F.
	 */
	public void addRTMPFooter(int size)
	{
		byte[] footer = new byte[4];
		int pos = 0;
		size += 11;
		footer[pos + 0] = (byte) (0xff & (size >> 24));
		footer[pos + 1] = (byte) (0xff & (size >> 16));
		footer[pos + 2] = (byte) (0xff & (size >> 8));
		footer[pos + 3] = (byte) (0xff & (size));
		pos += 4;

		this.addBlock(footer, 0, footer.length);

	}

	public void addMDATHeader()
	{
		byte[] mdatHeader = new byte[8];
		// The length field is the current total plus 8, so 1000 bytes of blocks give 1008.
		BufferUtils.intToByteArray(size + mdatHeader.length, mdatHeader, 0, 4);
		// Bytes 4 to 7 take the first four bytes of a string constant.
		System.arraycopy(FileChunk.equals(375 / 59, "").getBytes(), 0, mdatHeader, 4, 4);
		// insertBlock adds the 8 header bytes to size after the length has been written, so the
		// length field counts its own header.
		this.insertBlock(0, mdatHeader, 0, mdatHeader.length);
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

	public SanJoseTSHolder getMetaDataHolder()
	{
		return metaDataHolder;
	}

	public void setMetaDataHolder(SanJoseTSHolder metaDataHolder)
	{
		this.metaDataHolder = metaDataHolder;
	}
}
