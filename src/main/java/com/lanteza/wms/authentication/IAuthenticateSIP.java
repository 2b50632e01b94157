/*
 * Given the RTP session and one SIP request, answers true or false, with the response messages at
 * hand for a reply.
 */
package com.lanteza.wms.authentication;

import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.sip.SIPRequestMessage;
import com.lanteza.wms.sip.SIPResponseMessages;

/** Authenticates the requests of a SIP session. */
public interface IAuthenticateSIP
{
	public boolean authenticateSIP(RTPSession rtpSession, SIPRequestMessage requestMsg, SIPResponseMessages sipMessages);
}
