/*
 * Tests FasterByteArrayOutputStream and its interleaving variant. The cases are a chunked write
 * that puts a header byte before each later 128 byte chunk, and RC4 encryption of all bytes past
 * the first that leaves the caller's array untouched. Two more cases have ResponseStreams write
 * several players' messages into one interleaving stream. Players are java.lang.reflect.Proxy
 * objects whose every call writes fixed bytes.
 */
package com.lanteza.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.lanteza.wms.client.Client;
import com.lanteza.wms.request.RC4;
import com.lanteza.wms.response.ResponseStreams;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.TestStubs;

import java.io.OutputStream;
import java.lang.reflect.Proxy;

import org.junit.Test;

public class FasterByteArrayOutputStreamTest
{
	@Test
	public void chunkedWritePutsHeaderBeforeEachLaterChunk()
	{
		byte[] data = new byte[300];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte)i;
		FasterByteArrayOutputStream out = new FasterByteArrayOutputStream(100);

		// 300 bytes in 128 byte chunks get headers at output offsets 128 and 257 (128 + 1 + 128),
		// so 302 bytes come out.
		int written = out.write(data, 0, data.length, 0, (byte)0xC3, 128);

		assertEquals(302, written);
		byte[] bytes = out.toByteArray();
		assertEquals(302, bytes.length);
		assertEquals((byte)127, bytes[127]);
		assertEquals((byte)0xC3, bytes[128]);
		// The byte after the first header is data[128].
		assertEquals((byte)128, bytes[129]);
		assertEquals((byte)0xC3, bytes[257]);
		// The last output byte is data[299], which the byte cast wraps to 43.
		assertEquals((byte)(299 & 0xFF), bytes[301]);
		assertEquals(302, out.toByteBuffer().remaining());
	}

	@Test
	public void encryptLeavesFirstByteAndCallersArray()
	{
		byte[] key = {1, 2, 3, 4, 5};
		byte[] payload = {10, 20, 30, 40, 50, 60};
		FasterByteArrayOutputStream out = new FasterByteArrayOutputStream();
		out.write(new byte[] {0x01, 0x02}, 0, 2);
		// The flagged write goes into a second buffer rather than being appended to the first, as
		// the next line checks.
		out.write(payload, 1, 4, true);
		assertEquals(2, out.getBuffers().size());

		RC4 enc = new RC4();
		enc.setKey(key, 0, key.length);
		out.encrypt(enc, true);

		// Encryption must not have changed the caller's array.
		assertArrayEquals(new byte[] {10, 20, 30, 40, 50, 60}, payload);
		byte[] sent = out.toByteArray();
		assertEquals(0x01, sent[0]);
		RC4 dec = new RC4();
		dec.setKey(key, 0, key.length);
		// RC4 is symmetric, so a fresh cipher with the same key decrypts bytes 1 to 5 back to the
		// written values.
		dec.encrypt(sent, 1, sent.length - 1);
		assertArrayEquals(new byte[] {0x01, 0x02, 20, 30, 40, 50}, sent);

		out.reset();
		assertEquals(0, out.size());
	}

	/** a stream of the client whose player writes one message of one byte on chunk stream 4 */
	private static IMediaStream playingStream(Client client, final byte payload)
	{
		// Each call writes 9 bytes, the last being the payload, and reports 9 as the count
		// written.
		IMediaStreamPlay player = (IMediaStreamPlay)Proxy.newProxyInstance(IMediaStreamPlay.class.getClassLoader(), new Class[] {IMediaStreamPlay.class}, (proxy, method, args) ->
		{
			((OutputStream)args[0]).write(new byte[] {0x44, 0, 0, 0, 0, 0, 1, 9, payload});
			return 9;
		});
		return TestStubs.stub(IMediaStream.class, "getClient", client, "getPlayer", player);
	}

	@Test
	public void interleavedResponsesOfSeveralStreamsFollowOneAnother()
	{
		Client client = new Client(null, 1);
		ResponseStreams streams = new ResponseStreams();
		streams.add(playingStream(client, (byte)1));
		streams.add(playingStream(client, (byte)2));
		FasterByteArrayOutputStreamInterleave out = new FasterByteArrayOutputStreamInterleave();

		// Two streams of 9 bytes each make 18 per pass; two passes make 36.
		assertEquals(18, streams.output(out, client));
		assertEquals(18, streams.output(out, client));

		byte[] bytes = out.toByteArray();
		assertEquals(36, bytes.length);
		// Offsets 8, 17, 26 and 35 are the last byte of each 9 byte message, so the streams
		// alternate in the order they were added.
		assertArrayEquals(new byte[] {1, 2, 1, 2}, new byte[] {bytes[8], bytes[17], bytes[26], bytes[35]});
	}

	@Test
	public void interleavedChunkedWriteCountsEachPaddingByteOnce()
	{
		Client client = new Client(null, 1);
		IMediaStreamPlay player = (IMediaStreamPlay)Proxy.newProxyInstance(IMediaStreamPlay.class.getClassLoader(), new Class[] {IMediaStreamPlay.class}, (proxy, method, args) ->
		{
			// a message of 200 bytes on chunk stream 4: one continuation header after the first 128
			FasterByteArrayOutputStreamInterleave os = (FasterByteArrayOutputStreamInterleave)args[0];
			os.write(new byte[] {0x44, 0, 0, 0, 0, 0, (byte)200, 9});
			// 8 header bytes plus 200 data bytes and one continuation header after the first 128
			// makes 209 per stream, 418 for two.
			return 8 + os.write(new byte[200], 0, 200, 0, (byte)0xC4, 128);
		});
		ResponseStreams streams = new ResponseStreams();
		streams.add(TestStubs.stub(IMediaStream.class, "getClient", client, "getPlayer", player));
		streams.add(TestStubs.stub(IMediaStream.class, "getClient", client, "getPlayer", player));
		FasterByteArrayOutputStreamInterleave out = new FasterByteArrayOutputStreamInterleave();

		assertEquals(418, streams.output(out, client));

		byte[] bytes = out.toByteArray();
		assertEquals(418, bytes.length);
		// Offset 136 is 8 + 128, the first continuation header; 209 starts the second message; 345
		// is 209 + 8 + 128.
		assertArrayEquals(new byte[] {(byte)0xC4, 0x44, (byte)0xC4}, new byte[] {bytes[136], bytes[209], bytes[345]});
	}
}
