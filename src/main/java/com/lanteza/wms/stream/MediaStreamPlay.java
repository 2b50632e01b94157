/*
 * Abstract player base that stores the stream and map given to init and the buffer time given to
 * setBufferTime. Live repeating setup is left empty, and subclasses supply the actual playing.
 */
package com.lanteza.wms.stream;

/**
 * Base of the players that a stream plays through (file playback): holds the stream
 * played and its stream map, and the buffer time asked for.
 */
public abstract class MediaStreamPlay implements IMediaStreamPlay
{
	protected IMediaStream parent = null;
	protected MediaStreamMap streams = null;
	/**
	 * Zero until setBufferTime is called; the value is stored as given, without checks.
	 */
	protected int bufferTime = 0;

	public void init(IMediaStream stream, MediaStreamMap streams)
	{
		this.parent = stream;
		this.streams = streams;
	}

	public IMediaStream getParent()
	{
		return parent;
	}

	public void setBufferTime(int bufferTime)
	{
		this.bufferTime = bufferTime;
	}

	/**
	 * Does nothing at this level unless a subclass overrides it.
	 */
	public void initLiveStreamRepeating(String liveStreamPacketizer, String liveStreamRepeater)
	{
	}
}
