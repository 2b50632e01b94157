/*
 * Checks that a client packet whose HMAC-SHA256 digest fails comes back unchanged from
 * generateServerHandshake, that a server packet without a digest comes back from
 * generateClientHandshake, and that RC4 matches a known stream. The helpers rebuild the signing:
 * digestOffset places the 32-byte digest, digestOf hashes the rest of the packet, and
 * signedClientPacket writes the digest in, so only the test's bit flip breaks it.
 */
package com.lanteza.wms.request;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Random;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

/** The handshake's answer to a packet without a valid digest, and the RC4 cipher of encrypted connections. */
public class RequestConnectHandshakeTest
{
	private static byte[] hmac(byte[] key, int keyLen, byte[] data, int off, int len) throws Exception
	{
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(Arrays.copyOf(key, keyLen), "HmacSHA256"));
		mac.update(data, off, len);
		return mac.doFinal();
	}

	// digest position of the layout that reads bytes 8..11 (schema 1)
	private static int digestOffset(byte[] p, int off)
	{
		int sum = (p[off + 8] & 0xff) + (p[off + 9] & 0xff) + (p[off + 10] & 0xff) + (p[off + 11] & 0xff);
		// The sum is 0..1020, so the offset is 12..739; bytes 100, 200, 50 and 10 give 360 % 728 +
		// 12 = 372, and the 32-byte digest then still ends inside the 1536-byte packet.
		return sum % 728 + 12;
	}

	private static byte[] digestOf(byte[] p, int off, byte[] key, int keyLen) throws Exception
	{
		int d = digestOffset(p, off);
		// 1504 = 1536 - 32: the packet with its digest bytes cut out, the part before the digest
		// followed by the part after it.
		byte[] msg = new byte[1504];
		System.arraycopy(p, off, msg, 0, d);
		System.arraycopy(p, off + d + 32, msg, d, 1504 - d);
		return hmac(key, keyLen, msg, 0, 1504);
	}

	private static byte[] signedClientPacket() throws Exception
	{
		byte[] c1 = new byte[1537];
		new Random(7).nextBytes(c1);
		c1[0] = 3;
		c1[5] = 9;
		// The digest slot is left out of the hash, so writing the digest into it afterwards keeps
		// the digest valid.
		byte[] digest = digestOf(c1, 1, RequestConnectHandshake.clientKey, 30);
		System.arraycopy(digest, 0, c1, 1 + digestOffset(c1, 1), 32);
		return c1;
	}

	@Test
	public void unsignedOrTamperedClientGetsItsPacketBack() throws Exception
	{
		byte[] c1 = signedClientPacket();
		c1[1 + digestOffset(c1, 1)] ^= 1;
		assertEquals(-1, RequestConnectHandshake.getClientHandshakeLocation(c1, 1));
		byte[] s2 = RequestConnectHandshake.generateServerHandshake(c1, 1, -1, false);
		assertArrayEquals(Arrays.copyOfRange(c1, 1, 1537), s2);

		byte[] unsignedServer = new byte[3073];
		new Random(3).nextBytes(unsignedServer);
		unsignedServer[5] = 0;
		assertArrayEquals(Arrays.copyOfRange(unsignedServer, 1, 1537), RequestConnectHandshake.generateClientHandshake(unsignedServer, 1));
	}

	@Test
	public void rc4MatchesKnownStreamAndUndoesItself()
	{
		byte[] data = "Attack at dawn".getBytes();
		RC4 rc4 = new RC4();
		rc4.setKey("Secret".getBytes(), 0, 6);
		rc4.encrypt(data, 0, data.length);
		assertArrayEquals(new byte[]{0x45, (byte)0xA0, 0x1F, 0x64, 0x5F, (byte)0xC3, 0x5B, 0x38, 0x35, 0x52, 0x54, 0x4B, (byte)0x9B, (byte)0xF5}, data);

		RC4 back = new RC4();
		// Offset 1 and length 6 pick the same key out of the longer array; a fresh instance
		// restarts the keystream, so the second XOR pass undoes the first.
		back.setKey("xSecretx".getBytes(), 1, 6);
		back.encrypt(data, 0, data.length);
		assertEquals("Attack at dawn", new String(data));
	}
}
