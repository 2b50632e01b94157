/*
 * Positions are counted in bits from the start of the array, from bitStart up to bitEnd, and the
 * bit at bitEnd is not read. Every read steps through getBit.
 */
package com.lanteza.util;

/**
 * Reads a byte array bit by bit, most significant bit first.
 */
public class BitReader
{
	private byte[] buffer;
	private long bitPos;
	private long bitStart;
	private long bitEnd;

	public BitReader(byte[] buffer)
	{
		this(buffer, 0, buffer.length);
	}

	/**
	 * Reads the first len bytes of buffer.
	 */
	public BitReader(byte[] buffer, int len)
	{
		this(buffer, 0, len);
	}

	public BitReader(byte[] buffer, int offset, int len)
	{
		this.buffer = buffer;
		this.bitStart = ((long)offset) << 3;
		this.bitPos = this.bitStart;
		this.bitEnd = ((long)(offset + len)) << 3;
	}

	public int getBit()
	{
		if (bitPos >= bitEnd)
			throw new IndexOutOfBoundsException();
		int b = (buffer[(int)(bitPos >> 3)] >> (7 - (int)(bitPos & 7))) & 1;
		bitPos++;
		return b;
	}

	/**
	 * The next bits (up to 32) as an unsigned whole number.
	 */
	public int getInt(int bits)
	{
		// The whole width is checked before any bit is taken, so a failed read leaves the position
		// where it was; a width of zero gives 0.
		if (bitPos + bits > bitEnd)
			throw new IndexOutOfBoundsException();
		int value = 0;
		for (int i = 0; i < bits; i++)
			value = (value << 1) | getBit();
		return value;
	}

	/**
	 * The next bits as a two's complement number of that width.
	 */
	public int getIntSigned(int bits)
	{
		int value = getInt(bits);
		// E.g. the 4 bits 1110 read as 14, whose top bit is set, so the result is 14 - 16 = -2.
		if (bits > 0 && bits < 32 && (value & (1 << (bits - 1))) != 0)
			value -= (1 << bits);
		return value;
	}

	/**
	 * An unsigned Exp-Golomb code: n zero bits, a one, then n bits.
	 */
	public int readExpGolomb()
	{
		int zeros = 0;
		while (getBit() == 0)
			zeros++;
		// E.g. 00101 has two zeros, then the one, then 01, giving 3 + 1 = 4.
		return (1 << zeros) - 1 + getInt(zeros);
	}

	public void skip(int bits)
	{
		// Not bounded: skipping past the end makes remaining 0, and later reads throw.
		bitPos += bits;
	}

	/**
	 * The bits left to read.
	 */
	public int remaining()
	{
		return (int)Math.max(0, bitEnd - bitPos);
	}

	/**
	 * The bits read or skipped so far.
	 */
	public int count()
	{
		return (int)(bitPos - bitStart);
	}
}
