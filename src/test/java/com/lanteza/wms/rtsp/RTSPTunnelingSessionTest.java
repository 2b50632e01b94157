package com.lanteza.wms.rtsp;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.TestStubs;
import com.lanteza.wms.vhost.VHost;

import java.util.Base64;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * RTSP over HTTP tunneling: the base64 text of the POST connection is joined across requests and each whole
 * RTSP message in it is handed on for the GET connection's session.
 */
public class RTSPTunnelingSessionTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static void post(RTSPTunnelingSession tunnel, IoSession postSession, RtmpSessionInfo info, VHost vhost, String text)
	{
		byte[] data = text.getBytes();
		RtmpRequestMessage request = new RtmpRequestMessage(info, vhost.getName(), 39, false);
		request.setVHost(vhost);
		request.setBody(ByteBuffer.wrap(data));
		request.setContentLength(data.length);
		tunnel.handleMessage(postSession, request, new RtmpResponseMessage(vhost.getName()), false);
	}

	@Test
	public void shortPostChunkIsKeptForTheNextOne() throws Exception
	{
		VHost vhost = TestStubs.startVHost(tmp, "_tunnel_");
		RTPSession rtpSession = new RTPSession("s1");
		rtpSession.setConnected(true);
		vhost.getRTPContext().getSessions().addSession(rtpSession);

		RtmpSessionInfo info = new RtmpSessionInfo(false, "127.0.0.1");
		info.setRTSPSessionId("s1");
		IoSession getSession = TestStubs.stub(IoSession.class, "getAttribute", info);
		RTSPTunnelingSession tunnel = new RTSPTunnelingSession(vhost.getRTPContext(), "t1");
		tunnel.setResponseSession(getSession);

		// the message arrives as two base64 characters, then the rest
		String text = Base64.getEncoder().encodeToString("OPTIONS * RTSP/1.0\r\nCSeq: 1\r\n\r\n".getBytes("UTF-8"));
		IoSession postSession = TestStubs.stub(IoSession.class);
		post(tunnel, postSession, info, vhost, text.substring(0, 2));
		post(tunnel, postSession, info, vhost, text.substring(2));

		// the whole message was handed on, so the tunnel knows the RTSP session that closing the GET ends
		assertSame(rtpSession, vhost.getRTPContext().getSessions().getSession("s1"));
		tunnel.closeSessionGET(vhost, getSession);
		assertNull(vhost.getRTPContext().getSessions().getSession("s1"));
	}
}
