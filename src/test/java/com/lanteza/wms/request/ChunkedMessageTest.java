/*
 * Sends an echo command whose 300-character body is longer than one 128-byte chunk, through
 * ResponseFunction.write. It then reads the bytes back with RequestProcessData.processNextRequest,
 * first in one buffer for a fresh client. Next it reads them as two pieces, split at byte 100, for
 * one receiving client. The command must come back complete both ways, so the receiving client
 * must keep unfinished chunk data between calls.
 */
package com.lanteza.wms.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.junit.Test;

/** A command longer than one chunk, chunked by ResponseFunction and read back by RequestProcessData, whole and in two pieces. */
public class ChunkedMessageTest
{
	private static final String VHOST = "_h4_test_";

	/**
	 * Hands the whole array over as one read, starting at offset 0, and gathers every function
	 * decoded from it.
	 */
	private static List<RequestFunction> read(IVHost vhost, Client client, byte[] data)
	{
		List<RequestFunction> functions = new ArrayList<RequestFunction>();
		RequestProcessData.processNextRequest(vhost, client, ByteBuffer.wrap(data), 0, data.length, functions);
		return functions;
	}

	@Test
	public void longCommandSurvivesChunking()
	{
		IVHost vhost = VHostSingleton.getInstance(VHOST, true);
		char[] text = new char[300];
		Arrays.fill(text, 'x');
		String longText = new String(text);

		Client sender = (Client)vhost.getClient(-1, true);
		ResponseFunction command = new ResponseFunction(sender);
		// The 5 set here comes back as the number at index 1, and the body added next comes back
		// at index 3.
		command.createDefaultMessage("echo", 5);
		command.addBody(new AMFDataItem(longText));
		ByteArrayOutputStream wire = new ByteArrayOutputStream();
		command.write(wire, 128);
		byte[] b = wire.toByteArray();
		// one full header, then a one-byte header before each further 128 bytes
		assertEquals(20, b[7]);
		// Byte 7 of the 12-byte full header is the message type, here 20. After the first 128 body
		// bytes comes 0xC3, a one-byte header that continues chunk stream 3 with nothing else
		// repeated.
		assertEquals((byte)0xC3, b[12 + 128]);

		// A fresh client decodes the whole message in one call, with nothing left partial.
		List<RequestFunction> whole = read(vhost, (Client)vhost.getClient(-1, true), b);
		assertEquals(1, whole.size());
		assertFalse(whole.get(0).isPartial());
		assertEquals(longText, whole.get(0).getMessage().getString(3));

		Client receiver = (Client)vhost.getClient(-1, true);
		// The split falls inside the first chunk, so at most a partial function comes back.
		List<RequestFunction> first = read(vhost, receiver, Arrays.copyOfRange(b, 0, 100));
		assertTrue(first.isEmpty() || first.get(0).isPartial());
		// Only the same receiver can finish the message, since the first 100 bytes stay with that
		// client.
		List<RequestFunction> rest = read(vhost, receiver, Arrays.copyOfRange(b, 100, b.length));
		assertEquals(1, rest.size());
		assertEquals(5.0, rest.get(0).getMessage().getDouble(1), 0);
		assertEquals(longText, rest.get(0).getMessage().getString(3));
	}
}
