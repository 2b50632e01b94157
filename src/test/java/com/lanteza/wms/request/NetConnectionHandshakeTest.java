package com.lanteza.wms.request;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.netconnection.INetConnectionCallResult;
import com.lanteza.wms.netconnection.NetConnection;
import com.lanteza.wms.netconnection.NetConnectionAdapter;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.mina.common.ByteBuffer;
import org.junit.Test;

/**
 * An outgoing connection through NetConnectionAdapter: its handshake, answered by the server half of
 * RequestConnectHandshake, and the acknowledgement of the bytes it received.
 */
public class NetConnectionHandshakeTest
{
	private final IApplicationInstance appInstance = (IApplicationInstance)Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{IApplicationInstance.class}, new InvocationHandler()
	{
		public Object invoke(Object proxy, Method method, Object[] args)
		{
			return null;
		}
	});

	private static byte[] written(RtmpResponseMessage response)
	{
		ByteBuffer body = response.getBody();
		byte[] b = new byte[body.remaining()];
		body.get(b);
		return b;
	}

	/** the bytes that the connection writes after it is handed the given bytes from the other server */
	private static byte[] serve(NetConnection nc, byte[] data)
	{
		RtmpRequestMessage request = new RtmpRequestMessage();
		request.setBody(ByteBuffer.wrap(data));
		request.setHeaderLength(0);
		request.setContentLength(data.length);
		RtmpResponseMessage response = new RtmpResponseMessage("_test_");
		NetConnectionAdapter.service(nc, request, response);
		return written(response);
	}

	@Test
	public void handshakeThenQueuedConnectGoOut() throws Exception
	{
		NetConnection nc = new NetConnection(appInstance, 1);
		nc.setHandshakeResult(new INetConnectionCallResult()
		{
			public void onResult(INetConnection connection, RequestFunction function, AMFDataList params)
			{
				AMFDataObj connectData = new AMFDataObj();
				connectData.put("app", "live");
				connection.callConnect(null, connectData);
			}
		});

		// the connection opens: C0 and the signed C1
		RtmpResponseMessage first = new RtmpResponseMessage("_test_");
		NetConnectionAdapter.service(nc, null, first);
		byte[] c0c1 = written(first);
		assertEquals(1537, c0c1.length);
		assertEquals(3, c0c1[0]);
		int schema = RequestConnectHandshake.getClientHandshakeLocation(c0c1, 1);
		assertTrue(schema >= 0);

		// the server answers S0, S1, S2
		byte[] answer = new byte[3073];
		answer[0] = 3;
		System.arraycopy(RequestConnectHandshake.clientHandshakeRTMPFMS3, 0, answer, 1, 1536);
		System.arraycopy(RequestConnectHandshake.generateServerHandshake(c0c1, 1, schema, false), 0, answer, 1537, 1536);
		byte[] out = serve(nc, answer);

		assertEquals(2, nc.getHandshake());
		byte[] s1 = RequestConnectHandshake.clientHandshakeRTMPFMS3;
		int digestAt = RequestConnectHandshake.getDigestOffset(s1, 0, 1);
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(RequestConnectHandshake.clientKey, "HmacSHA256"));
		byte[] replyKey = mac.doFinal(Arrays.copyOfRange(s1, digestAt, digestAt + 32));
		mac.init(new SecretKeySpec(replyKey, "HmacSHA256"));
		mac.update(out, 0, 1504);
		assertArrayEquals(mac.doFinal(), Arrays.copyOfRange(out, 1504, 1536));

		// then the connect command that the handshake result queued, in one chunk of type 20
		assertEquals(20, out[1536 + 7]);
		AMFDataList connect = new AMFDataList(out, 1536 + 12, out.length - 1536 - 12);
		assertEquals("connect", connect.getString(0));
		assertEquals("live", ((AMFDataObj)connect.get(2)).getString("app"));
	}

	@Test
	public void bytesReceivedPastTheWindowAreAcknowledgedWithTheirCount()
	{
		NetConnection nc = new NetConnection(appInstance, 1);
		nc.setHandshake(2);
		nc.incrementTotalInBytes(NetConnection.CONFIRM_WINDOW);

		// a set chunk size message (type 1) from the other server takes the total past the first window
		byte[] out = serve(nc, new byte[] {0x02, 0, 0, 0, 0, 0, 4, 1, 0, 0, 0, 0, 0, 0, 0x10, 0});

		// an acknowledgement (type 3) on chunk stream 2 carrying the 125016 bytes received
		assertArrayEquals(new byte[] {0x02, 0, 0, 0, 0, 0, 4, 3, 0, 0, 0, 0, 0, 0x01, (byte)0xE8, 0x58}, out);
	}
}
