/*
 * Given the RTP session and one RTSP request, answers true or false, with the response messages at
 * hand for a reply.
 */
package com.lanteza.wms.authentication;

import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.rtsp.RTSPResponseMessages;

/** Authenticates the requests of an RTSP session. */
public interface IAuthenticateRTSP
{
	public boolean authenticateRTSP(RTPSession rtpSession, RTSPRequestMessage requestMsg, RTSPResponseMessages rtpMessages);
}
