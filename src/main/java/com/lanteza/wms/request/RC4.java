/*
 * One instance holds the state of one key stream: setKey runs the key schedule and resets both
 * indices, and each encrypt call advances them byte by byte from where the last call stopped.
 */
package com.lanteza.wms.request;

/** The RC4 stream cipher: the key sets up the state, encrypt XORs the key stream over the bytes in place. */
public class RC4 implements IRTMPEncrypt
{
	/**
	 * A permutation of 0..255; every swap below keeps it one.
	 */
	private int[] state = new int[256];
	private int x = 0;
	private int y = 0;

	public void setKey(byte[] key, int offset, int len)
	{
		for (int i = 0; i < 256; i++)
			state[i] = i;
		int j = 0;
		for (int i = 0; i < 256; i++)
		{
			// The key repeats through i % len, so a 16-byte key is walked sixteen times over the
			// 256 steps; len must be positive.
			j = (j + state[i] + (key[offset + (i % len)] & 0xff)) & 0xff;
			int t = state[i];
			state[i] = state[j];
			state[j] = t;
		}
		x = 0;
		y = 0;
	}

	public void encrypt(byte[] data, int offset, int len)
	{
		for (int i = offset; i < offset + len; i++)
		{
			x = (x + 1) & 0xff;
			y = (y + state[x]) & 0xff;
			int t = state[x];
			state[x] = state[y];
			state[y] = t;
			// XOR is its own inverse, so the same call decrypts when the two sides' states match.
			data[i] = (byte)(data[i] ^ state[(state[x] + state[y]) & 0xff]);
		}
	}
}
