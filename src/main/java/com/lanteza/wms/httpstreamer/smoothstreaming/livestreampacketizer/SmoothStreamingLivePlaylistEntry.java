/*
 * Holds one bitrate's settings for a live playlist. Within this class, every value except the
 * stream name, index and video bitrate is read only by toString.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

/** One bitrate of a live multi-bitrate playlist: the stream it plays and its bitrates. */
public class SmoothStreamingLivePlaylistEntry
{
	private int index = 0;
	private String bitrate = null;
	/**
	 * playlistBitrate is the name the playlist keys the entry under once remapBitrates runs;
	 * bitrate is left as it was given.
	 */
	private String playlistBitrate = null;
	private int bitrateNum = 0;
	private String streamName = null;
	private String streamExt = null;
	private int entryBitrateTotal = 0;
	private int entryBitrateAudio = 0;
	private int entryBitrateVideo = 0;
	private int entryType = 0;

	public int getIndex()
	{
		return index;
	}

	/**
	 * Package-private, so the position is set from within this package, where put assigns it and
	 * keeps it on replacement.
	 */
	void setIndex(int index)
	{
		this.index = index;
	}

	public void setBitrate(String bitrate)
	{
		this.bitrate = bitrate;
	}

	public void setPlaylistBitrate(String playlistBitrate)
	{
		this.playlistBitrate = playlistBitrate;
	}

	public void setBitrateNum(int bitrateNum)
	{
		this.bitrateNum = bitrateNum;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}

	public void setEntryBitrateTotal(int entryBitrateTotal)
	{
		this.entryBitrateTotal = entryBitrateTotal;
	}

	public void setEntryBitrateAudio(int entryBitrateAudio)
	{
		this.entryBitrateAudio = entryBitrateAudio;
	}

	public int getEntryBitrateVideo()
	{
		return entryBitrateVideo;
	}

	public void setEntryBitrateVideo(int entryBitrateVideo)
	{
		this.entryBitrateVideo = entryBitrateVideo;
	}

	public void setEntryType(int entryType)
	{
		this.entryType = entryType;
	}

	public String toString()
	{
		return "entry " + index + " " + streamExt + ":" + streamName + " bitrate:" + bitrate + "/" + playlistBitrate + "/" + bitrateNum
			+ " total:" + entryBitrateTotal + " audio:" + entryBitrateAudio + " video:" + entryBitrateVideo + " type:" + entryType;
	}
}
