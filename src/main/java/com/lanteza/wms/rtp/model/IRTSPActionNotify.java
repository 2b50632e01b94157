/*
 * A listener with one callback per RTSP method. Each callback gets the session, the parsed request
 * and the response messages, so it can read the request and add to or change the answer.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.rtsp.RTSPResponseMessages;

public interface IRTSPActionNotify
{
	/**
	 * In RTSP, DESCRIBE asks the server for a session description and ANNOUNCE sends one to it;
	 * SETUP, PLAY, RECORD, PAUSE and TEARDOWN then drive the session.
	 */
	public void onDescribe(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages resp);
	public void onAnnounce(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages resp);
	public void onGetParameter(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages resp);
	public void onSetParameter(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages resp);
	public void onOptions(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages resp);
	public void onPause(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages resp);
	public void onPlay(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages resp);
	public void onRecord(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages resp);
	public void onRedirect(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages resp);
	public void onSetup(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages resp);
	public void onTeardown(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages resp);
}
