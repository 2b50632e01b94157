/*
 * Pairs a timecode with its text; both are set only by the constructor and there are no setters,
 * so an entry does not change after creation.
 */
package com.lanteza.wms.media.mp3.model.idtags;

/**
 * One entry of a synchronized text frame: a text and the time it belongs to.
 */
public class ID3V2FrameSynchronizedTextDescriptor
{
	private long timecode = 0;
	private String value = null;

	public ID3V2FrameSynchronizedTextDescriptor(long timecode, String value)
	{
		this.timecode = timecode;
		this.value = value;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public String getValue()
	{
		return value;
	}
}
