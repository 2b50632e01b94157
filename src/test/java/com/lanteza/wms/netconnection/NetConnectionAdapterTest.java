package com.lanteza.wms.netconnection;

import static org.junit.Assert.assertArrayEquals;
import static com.lanteza.wms.stream.TestStubs.stub;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;

import org.apache.mina.common.ByteBuffer;
import org.junit.Test;

/** Incoming data on an outgoing connection whose handshake is done, through NetConnectionAdapter. */
public class NetConnectionAdapterTest
{
	@Test
	public void bytesReceivedPastTheWindowAreAcknowledgedWithTheirCount()
	{
		NetConnection nc = new NetConnection(stub(IApplicationInstance.class), 1);
		nc.setHandshake(2);
		nc.incrementTotalInBytes(NetConnection.CONFIRM_WINDOW);

		// a set chunk size message (type 1) from the other server takes the total past the first window
		byte[] chunk = {0x02, 0, 0, 0, 0, 0, 4, 1, 0, 0, 0, 0, 0, 0, 0x10, 0};
		RtmpRequestMessage request = new RtmpRequestMessage();
		request.setBody(ByteBuffer.wrap(chunk));
		request.setHeaderLength(0);
		request.setContentLength(chunk.length);
		RtmpResponseMessage response = new RtmpResponseMessage("_test_");
		NetConnectionAdapter.service(nc, request, response);

		// an acknowledgement (type 3) on chunk stream 2 carrying the 125016 bytes received
		ByteBuffer body = response.getBody();
		byte[] out = new byte[body.remaining()];
		body.get(out);
		assertArrayEquals(new byte[] {0x02, 0, 0, 0, 0, 0, 4, 3, 0, 0, 0, 0, 0, 0x01, (byte)0xE8, 0x58}, out);
	}
}
