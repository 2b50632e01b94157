/*
 * Reads fixed-width, signed and exp-Golomb fields from known bytes. It also checks that an offset
 * and length limit a BitReader to part of an array, and reads back what a BitWriter wrote.
 */
package com.lanteza.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BitReaderTest
{
	@Test
	public void readsKnownBytes()
	{
		// 101 1 0011 | 010 00110 | 1111 0000
		byte[] data = {(byte)0xB3, (byte)0x46, (byte)0xF0};
		BitReader br = new BitReader(data);

		assertEquals(5, br.getInt(3));
		assertEquals(1, br.getBit());
		assertEquals(3, br.getIntSigned(4));
		// Exp-Golomb: 010 has one leading zero, giving 2^1 - 1 + 0 = 1; 00110 has two, giving 2^2
		// - 1 + 2 = 5.
		assertEquals(1, br.readExpGolomb());
		assertEquals(5, br.readExpGolomb());
		// 1111 as a signed 4-bit field is -1. 3 + 1 + 4 + 3 + 5 + 4 = 20 bits are used, leaving 4
		// of the 24.
		assertEquals(-1, br.getIntSigned(4));
		assertEquals(20, br.count());
		assertEquals(4, br.remaining());
	}

	@Test
	public void readsOnlyItsRange()
	{
		byte[] data = {(byte)0xB3, (byte)0x46, (byte)0xF0};

		BitReader middle = new BitReader(data, 1, 1);
		assertEquals(0x46, middle.getInt(8));
		assertEquals(0, middle.remaining());

		BitReader firstTwo = new BitReader(data, 2);
		firstTwo.skip(4);
		// Skipping the top nibble 1011 of 0xB3 leaves 0011 followed by 0x46. These 12 bits read as
		// 0x346 and end exactly at the two-byte limit.
		assertEquals(0x346, firstTwo.getInt(12));
		assertEquals(0, firstTwo.remaining());
	}

	@Test
	public void writtenBitsReadBack()
	{
		byte[] buf = new byte[8];
		// With every bit preset to 1, the zero fields can only read back as 0 if putInt clears
		// bits as well as sets them.
		java.util.Arrays.fill(buf, (byte)0xFF);
		BitWriter bw = new BitWriter(buf);
		bw.putInt(1, 0);
		bw.putInt(5, 17);
		bw.putInt(3, 0);
		bw.putInt(32, 0x89ABCDEF);
		bw.putInt(7, 0x55);
		assertEquals(48, bw.count());

		// 1 + 5 + 3 + 32 + 7 = 48 bits, and (48 + 7) / 8 = 6 bytes, so the reader ends right after
		// the last field.
		BitReader br = new BitReader(buf, (bw.count() + 7) / 8);
		assertEquals(0, br.getInt(1));
		assertEquals(17, br.getInt(5));
		assertEquals(0, br.getInt(3));
		assertEquals(0x89ABCDEF, br.getInt(32));
		assertEquals(0x55, br.getInt(7));
		assertEquals(0, br.remaining());
	}
}
