/*
 * Decrypts TEA-encrypted hex text with a string key. The hex becomes bytes, each 8-byte block is
 * decrypted in place using four key words, and the result is read as UTF-8 after trailing zero
 * bytes are cut off.
 */
package com.lanteza.wms.plugin.security.encryption;

import java.nio.charset.StandardCharsets;

/**
 * The Tiny Encryption Algorithm (64-bit blocks, 128-bit key, 32 cycles). decrypt takes hex text of whole
 * blocks and a key string (its UTF-8 bytes, zero-padded or cut to 16) and hands back the text, trailing
 * zero padding removed.
 */
public class TEA
{
	private static final int DELTA = 0x9E3779B9;

	/**
	 * Packs the key bytes into four words with the first byte highest, so key byte 0 becomes the
	 * top byte of words[0].
	 */
	private static int[] keyWords(String key)
	{
		byte[] k = new byte[16];
		byte[] kb = key.getBytes(StandardCharsets.UTF_8);
		System.arraycopy(kb, 0, k, 0, Math.min(16, kb.length));
		int[] words = new int[4];
		for (int i = 0; i < 4; i++)
			words[i] = ((k[i*4] & 0xff) << 24) | ((k[i*4+1] & 0xff) << 16) | ((k[i*4+2] & 0xff) << 8) | (k[i*4+3] & 0xff);
		return words;
	}

	public static String decrypt(String hexData, String key)
	{
		int len = hexData.length() / 2;
		// Integer division drops an odd trailing hex digit; 24 digits give 12 bytes, and 12 % 8 =
		// 4 throws.
		if (len == 0 || len % 8 != 0)
			throw new IllegalArgumentException("TEA.decrypt: data is not whole 8-byte blocks");
		byte[] data = new byte[len];
		for (int i = 0; i < len; i++)
			data[i] = (byte)Integer.parseInt(hexData.substring(i*2, i*2+2), 16);

		int[] k = keyWords(key);
		for (int pos = 0; pos < len; pos += 8)
		{
			int v0 = getInt(data, pos);
			int v1 = getInt(data, pos + 4);
			// Decryption runs the cycles backwards, so sum starts where 32 additions of DELTA end
			// and falls by DELTA each cycle; int arithmetic wraps modulo 2^32, which the cycles
			// rely on.
			int sum = DELTA * 32;
			for (int i = 0; i < 32; i++)
			{
				// v1 is undone before v0, reversing the order of updates; the >>> keeps the shift
				// unsigned for negative words.
				v1 -= ((v0 << 4) + k[2]) ^ (v0 + sum) ^ ((v0 >>> 5) + k[3]);
				v0 -= ((v1 << 4) + k[0]) ^ (v1 + sum) ^ ((v1 >>> 5) + k[1]);
				sum -= DELTA;
			}
			putInt(data, pos, v0);
			putInt(data, pos + 4, v1);
		}

		int end = len;
		// All trailing zero bytes count as padding, so plaintext that itself ends in zero bytes
		// loses them as well.
		while (end > 0 && data[end - 1] == 0)
			end--;
		return new String(data, 0, end, StandardCharsets.UTF_8);
	}

	private static int getInt(byte[] b, int pos)
	{
		// Reads four bytes with the first byte highest, matching how putInt writes them back.
		return ((b[pos] & 0xff) << 24) | ((b[pos+1] & 0xff) << 16) | ((b[pos+2] & 0xff) << 8) | (b[pos+3] & 0xff);
	}

	private static void putInt(byte[] b, int pos, int v)
	{
		b[pos] = (byte)(v >> 24);
		b[pos+1] = (byte)(v >> 16);
		b[pos+2] = (byte)(v >> 8);
		b[pos+3] = (byte)v;
	}
}
