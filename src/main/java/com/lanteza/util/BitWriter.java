/*
 * Keeps a bit position that putInt moves forward and count reports.
 */
package com.lanteza.util;

/**
 * Writes bits into a byte array, most significant bit first.
 */
public class BitWriter
{
	private byte[] buffer;
	private int bitPos = 0;

	public BitWriter(byte[] buffer)
	{
		this.buffer = buffer;
	}

	/**
	 * Writes the low bits (up to 32) of value.
	 */
	public void putInt(int bits, int value)
	{
		for (int i = bits - 1; i >= 0; i--)
		{
			int index = bitPos >> 3;
			int mask = 0x80 >> (bitPos & 7);
			// Each bit is set or cleared, so the array need not start zeroed; e.g. putInt(3, 5)
			// writes 101.
			if (((value >>> i) & 1) != 0)
				buffer[index] |= mask;
			else
				buffer[index] &= ~mask;
			bitPos++;
		}
	}

	/**
	 * The bits written so far.
	 */
	public int count()
	{
		return bitPos;
	}
}
