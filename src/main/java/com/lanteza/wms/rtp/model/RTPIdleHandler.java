/*
 * Each idle callback is forwarded to the session's doIdle; the current time it receives is not
 * passed on.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.wms.util.IIdleNotify;

/**
 * Lets the vhost's idle workers drive an RTP session that has no RTSP connection of its own (a pulled RTP stream).
 */
public class RTPIdleHandler implements IIdleNotify
{
	private RTPSession rtpSession = null;

	public RTPIdleHandler(RTPSession rtpSession)
	{
		this.rtpSession = rtpSession;
	}

	public void onIdle(long currentTime)
	{
		rtpSession.doIdle();
	}
}
