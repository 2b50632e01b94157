/*
 * Sets up the live play wrapper with a LivePlayer as its player.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

/**
 * Plays a live stream to a client through a LivePlayer.
 */
public class MediaStreamLivePlay extends MediaStreamLivePlayAbstract
{
	public void init(IMediaStream stream, MediaStreamMap streams)
	{
		// Made before super.init, because the base init passes the stream to the player only when
		// it is not null.
		player = new LivePlayer(this);
		super.init(stream, streams);
	}
}
