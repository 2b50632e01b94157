/*
 * Feeds one parsed OPTIONS request to both SIPCore.options and SIPCore.invite with a single shared
 * response collector, then reads the collected replies back as text to check the status code and
 * the advertised method list.
 */
package com.lanteza.wms.sip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.server.RtmpResponseMessage;

import org.junit.Test;

/**
 * The SIP session handling answers each request it is given: every method gets one forbidden (403) response
 * that offers the methods the server knows.
 */
public class SIPCoreTest
{
	@Test
	public void answersOptionsAndInviteWithForbidden() throws Exception
	{
		byte[] request = "OPTIONS sip:live@127.0.0.1 SIP/2.0\r\nCSeq: 7 OPTIONS\r\n\r\n".getBytes("UTF-8");
		SIPRequestMessage message = new SIPRequestMessage(null, request, 0, request.length);
		RTPSession rtpSession = new RTPSession("1");

		SIPResponseMessages responses = new SIPResponseMessages(new RtmpResponseMessage("_defaultVHost_"));
		SIPCore.options(rtpSession, message, responses);
		SIPCore.invite(rtpSession, message, responses);

		// There are two messages because each handler call appends one reply to the same
		// collector.
		assertEquals(2, responses.getMessageCount());
		String text = responses.toString();
		assertTrue(text, text.contains(" 403 "));
		assertTrue(text, text.contains("INVITE, ACK, CANCEL, OPTIONS, BYE"));
	}
}
