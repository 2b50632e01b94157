/*
 * Sends handshakes to the server side of RTMP through RTMPRequestAdapter.service, over a plain
 * session (protocol 1) and a tunnelled one (protocol 3). In each case an empty request first opens
 * a client and returns its id, and the next request carries C0 and C1. The helpers rebuild the
 * handshake's digest and signature rules directly with HmacSHA256, and the server's S0, S1 and S2
 * are checked against them. The tunnelled case sends C0 and C1 in two halves, highest sequence
 * first.
 */
package com.lanteza.wms.request;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.Arrays;
import java.util.Random;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.mina.common.ByteBuffer;
import org.junit.Test;

/**
 * The server side of the RTMP handshake through RTMPRequestAdapter, checked against the handshake's rules
 * (computed here apart from the server code), over a plain socket and tunnelled (RTMPT) with requests out of order.
 */
public class RTMPRequestAdapterTest
{
	private static final String VHOST = "_h4_test_";

	private static byte[] hmac(byte[] key, byte[] data, int off, int len) throws Exception
	{
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(key, "HmacSHA256"));
		mac.update(data, off, len);
		return mac.doFinal();
	}

	// digest position of the layout that reads bytes 8..11
	private static int digestOffset(byte[] p, int off)
	{
		// The four bytes 8–11 are summed, taken mod 728 and shifted by 12. Bytes 1, 2, 3, 4 sum to
		// 10, giving offset 22. The largest offset is 739, so the 32-byte digest always fits in
		// the 1536-byte block.
		int sum = (p[off + 8] & 0xff) + (p[off + 9] & 0xff) + (p[off + 10] & 0xff) + (p[off + 11] & 0xff);
		return sum % 728 + 12;
	}

	private static byte[] digestOf(byte[] p, int off, byte[] key) throws Exception
	{
		// The signed message is the 1536-byte block without its 32 digest bytes: the d bytes
		// before the digest and the 1504 − d bytes after it.
		int d = digestOffset(p, off);
		byte[] msg = new byte[1504];
		System.arraycopy(p, off, msg, 0, d);
		System.arraycopy(p, off + d + 32, msg, d, 1504 - d);
		return hmac(key, msg, 0, 1504);
	}

	// C0 and a C1 signed with the client key (first 30 bytes)
	private static byte[] signedC0C1() throws Exception
	{
		byte[] c = new byte[1537];
		// A fixed seed gives the same C0 and C1 on every run.
		new Random(11).nextBytes(c);
		c[0] = 3;
		c[5] = 9;
		// The digest bytes are left out of the signed message, so writing the digest into them
		// afterwards doesn't change it.
		byte[] digest = digestOf(c, 1, Arrays.copyOf(RequestConnectHandshake.clientKey, 30));
		System.arraycopy(digest, 0, c, 1 + digestOffset(c, 1), 32);
		return c;
	}

	// S1 signed with the server key (first 36 bytes); S2 ends with a signature keyed by the client's digest
	private static void checkServerAnswer(byte[] c0c1, byte[] out, int s1At) throws Exception
	{
		// The byte just before S1 is S0, the version the server answers with.
		assertEquals(3, out[s1At - 1]);
		byte[] s1 = Arrays.copyOfRange(out, s1At, s1At + 1536);
		assertTrue(s1[4] != 0);
		// S1 must carry, at the position given by its own bytes 8–11, a digest keyed with the
		// first 36 bytes of serverKey.
		assertArrayEquals(digestOf(s1, 0, Arrays.copyOf(RequestConnectHandshake.serverKey, 36)), Arrays.copyOfRange(s1, digestOffset(s1, 0), digestOffset(s1, 0) + 32));

		byte[] s2 = Arrays.copyOfRange(out, s1At + 1536, s1At + 3072);
		int d = 1 + digestOffset(c0c1, 1);
		// S2's key is the HMAC, under the full serverKey, of the 32 digest bytes in the client's
		// C1. The digest position gets + 1 because C1 starts after C0.
		byte[] replyKey = hmac(RequestConnectHandshake.serverKey, c0c1, d, 32);
		assertArrayEquals(hmac(replyKey, s2, 0, 1504), Arrays.copyOfRange(s2, 1504, 1536));
	}

	/**
	 * A null body becomes an empty one, which is how the tests open a client before the handshake.
	 */
	private static RtmpResponseMessage send(RtmpSessionInfo session, int protocol, int clientId, long sequence, byte[] body)
	{
		RtmpRequestMessage request = new RtmpRequestMessage(session, VHOST, protocol, false);
		request.setClientId(clientId);
		request.setSequence(sequence);
		byte[] data = body == null ? new byte[0] : body;
		request.setBody(ByteBuffer.wrap(data));
		request.setHeaderLength(0);
		request.setContentLength(data.length);
		RtmpResponseMessage response = new RtmpResponseMessage(VHOST);
		RTMPRequestAdapter.service(request, response);
		return response;
	}

	private static byte[] written(RtmpResponseMessage response)
	{
		ByteBuffer body = response.getBody();
		// A response with no body counts as zero bytes.
		byte[] b = new byte[body == null ? 0 : body.remaining()];
		if (body != null)
			body.get(b);
		return b;
	}

	@Test
	public void signedHandshakeGetsSignedAnswer() throws Exception
	{
		VHostSingleton.getInstance(VHOST, true);
		RtmpSessionInfo session = new RtmpSessionInfo(false, "127.0.0.1");
		// Sent with client id −1 and no body, this opens a client; the id comes back on the
		// response.
		int clientId = send(session, 1, -1, 0, null).getClientId();
		assertTrue(clientId >= 0);

		byte[] c0c1 = signedC0C1();
		byte[] out = written(send(session, 1, clientId, 0, c0c1));
		// 3073 = S0 + S1 + S2 = 1 + 2 × 1536.
		assertEquals(3073, out.length);
		checkServerAnswer(c0c1, out, 1);
	}

	@Test
	public void encryptedClientIsAnsweredThroughTheSecureProvider() throws Exception
	{
		VHostSingleton.getInstance(VHOST, true);
		RtmpSessionInfo session = new RtmpSessionInfo(false, "127.0.0.1");
		int clientId = send(session, 1, -1, 0, null).getClientId();

		byte[] c0c1 = signedC0C1();
		// The version byte becomes 6, and the server must echo it as S0.
		c0c1[0] = 6;
		byte[] out = written(send(session, 1, clientId, 0, c0c1));
		assertEquals(3073, out.length);
		assertEquals(6, out[0]);
		byte[] s1 = Arrays.copyOfRange(out, 1, 1537);
		assertArrayEquals(digestOf(s1, 0, Arrays.copyOf(RequestConnectHandshake.serverKey, 36)), Arrays.copyOfRange(s1, digestOffset(s1, 0), digestOffset(s1, 0) + 32));
	}

	@Test
	public void tunnelledSendsArrivingOutOfOrderAreJoinedInOrder() throws Exception
	{
		VHostSingleton.getInstance(VHOST, true);
		RtmpSessionInfo session = new RtmpSessionInfo(false, "127.0.0.1");
		RtmpResponseMessage open = send(session, 3, -1, 0, null);
		int clientId = open.getClientId();
		// In tunnelled mode, the opening response body is the client id followed by a newline.
		assertEquals(clientId + "\n", new String(written(open)));

		byte[] c0c1 = signedC0C1();
		// the second half comes first and waits; the first half then releases both
		byte[] early = written(send(session, 3, clientId, 2, Arrays.copyOfRange(c0c1, 700, 1537)));
		assertEquals(1, early.length);
		byte[] out = written(send(session, 3, clientId, 1, Arrays.copyOfRange(c0c1, 0, 700)));
		// The answer has one leading byte of value 1 in front of the 3073 handshake bytes, so S1
		// starts at index 2.
		assertEquals(3074, out.length);
		assertEquals(1, out[0]);
		checkServerAnswer(c0c1, out, 2);
	}
}
