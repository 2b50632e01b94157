/*
 * Pairs an RTP session with the SDP text it was set up from; both stay null until set.
 */
package com.lanteza.wms.rtp.model;

/**
 * An RTP stream pulled into the server from an SDP description: its RTP session and the SDP it was set up with.
 */
public class RTPPushPublishSession
{
	private RTPSession rtpSession = null;
	/**
	 * The SDP description kept as text.
	 */
	private String sdpData = null;

	public RTPSession getRTPSession()
	{
		return rtpSession;
	}

	public void setRTPSession(RTPSession rtpSession)
	{
		this.rtpSession = rtpSession;
	}

	public String getSDPData()
	{
		return sdpData;
	}

	public void setSDPData(String sdpData)
	{
		this.sdpData = sdpData;
	}
}
