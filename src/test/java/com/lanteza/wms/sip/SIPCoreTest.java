/*
 * The first test gives SIPCore one request through both options and invite, collecting the answers
 * in a single response list. It then checks their count and text. The second test drives
 * SIPRequestAdapter.service with a request already pending in the session info and a body holding
 * one interleaved packet. It counts how often the channel-0 handler is called.
 */
package com.lanteza.wms.sip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.rtp.model.IRTPMessageHandler;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.TestStubs;
import com.lanteza.wms.vhost.VHost;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The SIP session handling answers each request it is given: every method gets one forbidden (403) response
 * that offers the methods the server knows; bytes that come in while a request waits are handled once.
 */
public class SIPCoreTest
{
	/**
	 * startVHost is given this folder, which JUnit creates before each test and deletes after it.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void answersOptionsAndInviteWithForbidden() throws Exception
	{
		byte[] request = "OPTIONS sip:live@127.0.0.1 SIP/2.0\r\nCSeq: 7 OPTIONS\r\n\r\n".getBytes("UTF-8");
		SIPRequestMessage message = new SIPRequestMessage(null, request, 0, request.length);
		RTPSession rtpSession = new RTPSession("1");

		SIPResponseMessages responses = new SIPResponseMessages(new RtmpResponseMessage("_defaultVHost_"));
		// Both calls append to the same response list, so two answers are expected.
		SIPCore.options(rtpSession, message, responses);
		SIPCore.invite(rtpSession, message, responses);

		assertEquals(2, responses.getMessageCount());
		String text = responses.toString();
		// The spaces around 403 match the status code and not digits elsewhere in the text.
		assertTrue(text, text.contains(" 403 "));
		assertTrue(text, text.contains("INVITE, ACK, CANCEL, OPTIONS, BYE"));
	}

	@Test
	public void bytesArrivingWhileARequestWaitsAreHandledOnce() throws Exception
	{
		VHost vhost = TestStubs.startVHost(tmp, "_sip_");
		RtmpSessionInfo sessionInfo = new RtmpSessionInfo(false, "127.0.0.1");
		final List<Integer> packets = new ArrayList<Integer>();
		// The handler records the length of each packet handed to channel 0, so the list size is
		// the number of deliveries.
		sessionInfo.addRTPInterleaveHandler(0, new IRTPMessageHandler()
		{
			public void handleMessage(SocketAddress remoteAddress, byte[] buffer, int offset, int length)
			{
				packets.add(length);
			}
		});

		// a waiting request, then an interleaved RTP packet of 3 bytes on channel 0
		byte[] waiting = "OPTIONS sip:live@127.0.0.1 SIP/2.0\r\nCSeq: 7 OPTIONS\r\n\r\n".getBytes("UTF-8");
		RtmpRequestMessage request = new RtmpRequestMessage(sessionInfo, vhost.getName(), 0, false);
		request.setVHost(vhost);
		request.setType(2);
		// The pending request is a copy of the request carrying the complete OPTIONS text as its
		// body.
		sessionInfo.setPendingRequest(request.clone(waiting, 0, waiting.length));
		// RTSP-style interleaved framing: '$', channel 0, a big-endian length of 0x0003 = 3, then
		// the three payload bytes.
		request.setBody(ByteBuffer.wrap(new byte[] {'$', 0, 0, 3, 1, 2, 3}));

		SIPRequestAdapter.service(null, request, new RtmpResponseMessage(vhost.getName()));
		// Exactly one delivery: the packet is not handled a second time.
		assertEquals(1, packets.size());
	}
}
