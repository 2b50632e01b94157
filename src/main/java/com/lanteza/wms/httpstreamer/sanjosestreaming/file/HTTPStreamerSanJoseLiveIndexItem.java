/*
 * One rendition of a live index. The owning index is fixed at construction, and the stream name
 * and bitrate are set afterwards, defaulting to null and 0.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

/** One rendition of a live multi-bitrate index: the stream's name and bitrate. */
public class HTTPStreamerSanJoseLiveIndexItem
{
	private HTTPStreamerSanJoseLiveIndex index = null;
	private String streamName = null;
	private long bitrate = 0;

	public HTTPStreamerSanJoseLiveIndexItem(HTTPStreamerSanJoseLiveIndex index)
	{
		this.index = index;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public long getBitrate()
	{
		return bitrate;
	}

	public void setBitrate(long bitrate)
	{
		this.bitrate = bitrate;
	}
}
