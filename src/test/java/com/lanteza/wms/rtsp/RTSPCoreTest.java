package com.lanteza.wms.rtsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.TestStubs;
import com.lanteza.wms.vhost.IVHost;

import org.junit.Test;

/**
 * RTSP requests: a DESCRIBE or ANNOUNCE whose stream cannot be built (here a request with no URL) is answered with an error
 * and ends the session.
 */
public class RTSPCoreTest
{
	@Test
	public void requestWithoutStreamIsAnsweredWithAnError()
	{
		RTPSession rtpSession = new RTPSession("s1");
		RtmpRequestMessage request = new RtmpRequestMessage(new RtmpSessionInfo(false, "127.0.0.1"), "v", 39, false);
		RTSPResponseMessages responses = new RTSPResponseMessages(new RtmpResponseMessage("v"));

		RTSPCore.describe(rtpSession, new RTSPRequestMessage(request, new byte[0], 0, 0), responses);
		assertEquals(1, responses.getMessageCount());
		assertFalse(rtpSession.isSessionValid());

		// an ANNOUNCE likewise
		RTPSession announcer = new RTPSession("s2");
		request.setVHost(TestStubs.stub(IVHost.class));
		RTSPResponseMessages announceResponses = new RTSPResponseMessages(new RtmpResponseMessage("v"));
		RTSPCore.announce(announcer, new RTSPRequestMessage(request, new byte[0], 0, 0), announceResponses);
		assertEquals(1, announceResponses.getMessageCount());
	}
}
