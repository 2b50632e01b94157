/*
 * Stream subclass whose publish and trim have empty bodies, so neither does anything here.
 */
package com.lanteza.wms.stream;

/**
 * A stream that belongs to no client connection and sends nothing: the stand-in stream
 * that readers, indexes and the HTTP streamers open media files with.
 */
public class MediaStreamDisconnected extends MediaStream
{
	public void publish()
	{
	}

	public void trim()
	{
	}
}
