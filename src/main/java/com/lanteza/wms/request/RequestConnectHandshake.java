/*
 * Builds and checks the 1536-byte handshake packets. On an incoming connection,
 * getClientHandshakeLocation finds the client's schema, getServerHandshakeType picks the type
 * byte, the Client overload of generateServerHandshake makes S1, and the other overload makes S2.
 * When the server connects out, generateClientHandshake answers the peer's reply. Everything is
 * static: the keys and the two prebuilt packets are made at class load, one SecureRandom fills
 * fresh packets, and the secure provider is loaded lazily once and then shared.
 */
package com.lanteza.wms.request;

import com.lanteza.wms.client.Client;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Random;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The RTMP handshake. A plain client (version bytes zero) gets its own packet back; a client that signs its
 * packet with an HMAC-SHA256 digest gets a signed server packet and a reply signed with a key made from its
 * digest. The digest sits at an offset that four bytes of the packet give, in one of two layouts (schemas):
 * schema 1 takes bytes 8..11 (digest in the first half, key in the second), schema 0 takes bytes 772..775.
 * Encrypted clients (type 6) get the Diffie-Hellman half of the secure handshake from the secure transport
 * provider (com.lanteza.wms.transport.security), which also sets the client's RC4 ciphers.
 */
public class RequestConnectHandshake
{
	/**
	 * Every packet has this length, and the digest offsets and copy lengths below all assume it.
	 */
	private static final int HANDSHAKE_SIZE = 1536;
	/**
	 * The length of an HMAC-SHA256 output.
	 */
	private static final int DIGEST_SIZE = 32;

	private static final String HMAC = "HmacSHA256";
	/**
	 * Loaded by reflection; when it cannot be loaded, encrypted clients get a type 3 answer and an
	 * unencrypted S1.
	 */
	private static final String SECURE_PROVIDER = "com.lanteza.wms.transport.security.RTMPTransportSecureHandshakeProvider";

	// the key stems of the handshake digests: servers sign with the first 36 bytes of serverKey, clients with the first 30 of clientKey
	private static final byte[] KEY_TAIL = {
		(byte)0xd4, (byte)0xb9, (byte)0xaf, (byte)0x30, (byte)0xFA, (byte)0x18, (byte)0xb2, (byte)0xd4,
		(byte)0x7d, (byte)0x57, (byte)0xfb, (byte)0xab, (byte)0x02, (byte)0xd6, (byte)0x37, (byte)0x79,
		(byte)0x0e, (byte)0xb3, (byte)0x53, (byte)0x2f, (byte)0x43, (byte)0xE7, (byte)0x25, (byte)0xa3,
		(byte)0x9A, (byte)0xca, (byte)0x97, (byte)0x20, (byte)0xd6, (byte)0x9b, (byte)0x7F, (byte)0x9d};
	private static final byte[] SERVER_KEY_HEAD = {
		0x47, 0x65, 0x6e, 0x75, 0x69, 0x6e, 0x65, 0x20, 0x41, 0x64, 0x6f, 0x62, 0x65, 0x20, 0x46, 0x6c, 0x61, 0x73,
		0x68, 0x20, 0x4d, 0x65, 0x64, 0x69, 0x61, 0x20, 0x53, 0x65, 0x72, 0x76, 0x65, 0x72, 0x20, 0x30, 0x30, 0x31};
	private static final byte[] CLIENT_KEY_HEAD = {
		0x47, 0x65, 0x6e, 0x75, 0x69, 0x6e, 0x65, 0x20, 0x41, 0x64, 0x6f, 0x62, 0x65, 0x20, 0x46, 0x6c, 0x61, 0x73,
		0x68, 0x20, 0x50, 0x6c, 0x61, 0x79, 0x65, 0x72, 0x20, 0x30, 0x30, 0x31};

	/**
	 * sign and isValidDigest pass the head lengths 36 and 30, while signedReply keys with the
	 * whole array, that is 68 bytes for serverKey and 62 for clientKey.
	 */
	public static final byte[] serverKey = concat(SERVER_KEY_HEAD, KEY_TAIL);
	public static final byte[] clientKey = concat(CLIENT_KEY_HEAD, KEY_TAIL);

	/** The Diffie-Hellman group of the secure handshake: the 1024-bit MODP prime of RFC 2409 and generator 2. */
	public static final BigInteger pHandshake = new BigInteger(
		"FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74020BBEA63B139B22514A08798E3404DD" +
		"EF9519B3CD3A431B302B0A6DF25F14374FE1356D6D51C245E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7ED" +
		"EE386BFB5A899FA5AE9F24117C4B1FE649286651ECE65381FFFFFFFFFFFFFFFF", 16);
	public static final BigInteger gHandshake = BigInteger.valueOf(2);

	/** The server's signed packet (S1) for plain clients. */
	public static final byte[] clientHandshakeRTMPFMS3 = makeSignedPacket(new byte[]{3, 5, 1, 1}, serverKey, 36, 1);

	/** The signed packet (C1) that the server sends when it connects to another server. */
	public static final byte[] clientHandshakeRTMPFLASH10 = makeSignedPacket(new byte[]{10, 0, 32, 2}, clientKey, 30, 1);

	/**
	 * Fills the S1 and S2 packets made per connection.
	 */
	private static final Random random = new SecureRandom();
	private static IRTMPTransportSecureHandshakeProvider secureProvider = null;
	/**
	 * Set before the load is tried, so a failed load is never retried and the null provider stays.
	 */
	private static boolean secureProviderLoaded = false;

	private static byte[] concat(byte[] a, byte[] b)
	{
		byte[] r = new byte[a.length + b.length];
		System.arraycopy(a, 0, r, 0, a.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}

	/**
	 * Bytes 0..3 are zeroed and 4..7 take the version; sign then writes the digest at the offset
	 * that schema gives.
	 */
	private static byte[] makeSignedPacket(byte[] version, byte[] key, int keyLen, int schema)
	{
		byte[] packet = new byte[HANDSHAKE_SIZE];
		new Random(HANDSHAKE_SIZE).nextBytes(packet);
		packet[0] = packet[1] = packet[2] = packet[3] = 0;
		System.arraycopy(version, 0, packet, 4, 4);
		sign(packet, 0, schema, key, keyLen);
		return packet;
	}

	/**
	 * A fresh Mac on each call, so the method shares no state between threads. Any failure is
	 * rethrown unchecked.
	 */
	private static byte[] hmac(byte[] key, int keyLen, byte[] data, int offset, int len)
	{
		try
		{
			Mac mac = Mac.getInstance(HMAC);
			mac.init(new SecretKeySpec(key, 0, keyLen, HMAC));
			mac.update(data, offset, len);
			return mac.doFinal();
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}

	/** Offset of the digest within a packet for a schema (1: from bytes 8..11, else from bytes 772..775). */
	public static int getDigestOffset(byte[] packet, int offset, int schema)
	{
		// Example: schema 1 with bytes 8..11 equal to 1, 2, 3, 4 gives a sum of 10 and an offset
		// of 10 % 728 + 8 + 4 = 22, so the digest spans 22..53. The sum is at most 1020, so the
		// offset is at most 739 under schema 1 (digest ending at 771) and 1503 under schema 0
		// (ending at 1535). The digest therefore always fits in the packet.
		int base = schema == 1 ? 8 : 772;
		int sum = 0;
		for (int i = 0; i < 4; i++)
			sum += packet[offset + base + i] & 0xff;
		return (sum % 728) + base + 4;
	}

	// HMAC over the packet without its digest bytes
	private static byte[] packetDigest(byte[] packet, int offset, int digestOffset, byte[] key, int keyLen)
	{
		// 1504 bytes: the whole packet without the 32 digest bytes.
		byte[] message = new byte[HANDSHAKE_SIZE - DIGEST_SIZE];
		System.arraycopy(packet, offset, message, 0, digestOffset);
		// With digestOffset 22, packet bytes 0..21 and 54..1535 become message bytes 0..21 and
		// 22..1503.
		System.arraycopy(packet, offset + digestOffset + DIGEST_SIZE, message, digestOffset, HANDSHAKE_SIZE - digestOffset - DIGEST_SIZE);
		return hmac(key, keyLen, message, 0, message.length);
	}

	private static void sign(byte[] packet, int offset, int schema, byte[] key, int keyLen)
	{
		// The offset bytes (8..11 or 772..775) lie before any digest the schema can place, so
		// writing the digest never moves it, and a verifier finds it where it was signed.
		int digestOffset = getDigestOffset(packet, offset, schema);
		byte[] digest = packetDigest(packet, offset, digestOffset, key, keyLen);
		System.arraycopy(digest, 0, packet, offset + digestOffset, DIGEST_SIZE);
	}

	/** True when the packet carries a valid digest under the schema. */
	private static boolean isValidDigest(byte[] packet, int offset, int schema, byte[] key, int keyLen)
	{
		int digestOffset = getDigestOffset(packet, offset, schema);
		byte[] digest = packetDigest(packet, offset, digestOffset, key, keyLen);
		// Byte-by-byte comparison that returns at the first mismatch.
		for (int i = 0; i < DIGEST_SIZE; i++)
		{
			if (digest[i] != packet[offset + digestOffset + i])
				return false;
		}
		return true;
	}

	/** The schema (1 or 0) under which the client's packet carries a valid digest, or -1 if it carries none. */
	public static int getClientHandshakeLocation(byte[] clientHandshake, int offset)
	{
		// Schema 1 is tried first, so a packet valid under both schemas is reported as 1. Both
		// checks use the 30-byte client key.
		if (isValidDigest(clientHandshake, offset, 1, clientKey, 30))
			return 1;
		if (isValidDigest(clientHandshake, offset, 0, clientKey, 30))
			return 0;
		return -1;
	}

	// the reply to a signed packet: random bytes ending with a signature keyed by the peer's digest
	private static byte[] signedReply(byte[] peerHandshake, int offset, int schema, byte[] key)
	{
		// The reply is 1504 random bytes followed by a 32-byte signature at 1504..1535.
		byte[] reply = new byte[HANDSHAKE_SIZE];
		random.nextBytes(reply);
		int digestOffset = getDigestOffset(peerHandshake, offset, schema);
		// The reply key is an HMAC of the peer's 32 digest bytes under the whole key array.
		byte[] replyKey = hmac(key, key.length, peerHandshake, offset + digestOffset, DIGEST_SIZE);
		byte[] signature = hmac(replyKey, replyKey.length, reply, 0, HANDSHAKE_SIZE - DIGEST_SIZE);
		System.arraycopy(signature, 0, reply, HANDSHAKE_SIZE - DIGEST_SIZE, DIGEST_SIZE);
		return reply;
	}

	/** The server's reply (S2) to the client's packet; a client packet without a valid digest gets itself back. */
	public static byte[] generateServerHandshake(byte[] clientHandshake, int offset, int schema, boolean isEncrypted)
	{
		// A client without a valid digest gets its own 1536 bytes back; the buffer must hold
		// offset + 1536 bytes.
		if (schema < 0)
		{
			byte[] echo = new byte[HANDSHAKE_SIZE];
			System.arraycopy(clientHandshake, offset, echo, 0, HANDSHAKE_SIZE);
			return echo;
		}
		return signedReply(clientHandshake, offset, schema, serverKey);
	}

	/** The server's own packet (S1) for an encrypted client: carries the server's key, sets the client's ciphers, signed. */
	public static byte[] generateServerHandshake(Client client, byte[] clientHandshake, int offset, int schema, boolean isEncrypted)
	{
		byte[] serverHandshake = new byte[HANDSHAKE_SIZE];
		random.nextBytes(serverHandshake);
		serverHandshake[0] = serverHandshake[1] = serverHandshake[2] = serverHandshake[3] = 0;
		// Bytes 4..7 carry the same version (3, 5, 1, 1) as clientHandshakeRTMPFMS3.
		serverHandshake[4] = 3;
		serverHandshake[5] = 5;
		serverHandshake[6] = 1;
		serverHandshake[7] = 1;

		IRTMPTransportSecureHandshakeProvider provider = getSecureProvider();
		// The provider writes into the packet before signing, so the digest covers what it wrote.
		if (isEncrypted && provider != null)
			provider.generateServerHandshake(serverHandshake, client, clientHandshake, offset, schema);

		// Always signed under schema 1 with the 36-byte server key, whatever schema the client
		// used.
		sign(serverHandshake, 0, 1, serverKey, 36);
		return serverHandshake;
	}

	public static byte getServerHandshakeType(byte clientHandshakeType)
	{
		IRTMPTransportSecureHandshakeProvider provider = getSecureProvider();
		// Only type 6 is handed to the provider; every other type, and type 6 without a provider,
		// is answered with 3.
		if (clientHandshakeType == 0x06 && provider != null)
			return provider.getServerHandshakeType(clientHandshakeType);
		return 0x03;
	}

	/**
	 * The client's reply (C2) to the server's answer (type byte, S1, S2 from offset - 1): a signed reply to a signed
	 * server packet, else the server packet itself.
	 */
	public static byte[] generateClientHandshake(byte[] serverHandshake, int offset)
	{
		int schema = -1;
		// Only byte 4 of the version is checked: zero marks a plain peer, which gets its packet
		// echoed.
		if (serverHandshake[offset + 4] != 0)
		{
			// The peer's packet is checked with the 36-byte server key, schema 1 first.
			if (isValidDigest(serverHandshake, offset, 1, serverKey, 36))
				schema = 1;
			else if (isValidDigest(serverHandshake, offset, 0, serverKey, 36))
				schema = 0;
		}
		if (schema < 0)
		{
			byte[] echo = new byte[HANDSHAKE_SIZE];
			System.arraycopy(serverHandshake, offset, echo, 0, HANDSHAKE_SIZE);
			return echo;
		}
		// The signed reply is keyed by the whole clientKey array.
		return signedReply(serverHandshake, offset, schema, clientKey);
	}

	/**
	 * Synchronized, so threads racing on the first call load the provider once.
	 */
	private static synchronized IRTMPTransportSecureHandshakeProvider getSecureProvider()
	{
		if (!secureProviderLoaded)
		{
			secureProviderLoaded = true;
			try
			{
				// needs a public no-argument constructor. Any Throwable, including a missing
				// class, is logged once and leaves the provider null.
				secureProvider = (IRTMPTransportSecureHandshakeProvider)Class.forName(SECURE_PROVIDER).newInstance();
			}
			catch (Throwable e)
			{
				WMSLoggerFactory.getLogger(RequestConnectHandshake.class).warn("RequestConnectHandshake: no secure handshake provider: " + e.toString());
			}
		}
		return secureProvider;
	}
}
