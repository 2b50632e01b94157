/*
 * Tests BufferUtils: packing numbers in both byte orders, hex conversion, and the MPEG-2 CRC32.
 */
package com.lanteza.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BufferUtilsTest
{
	@Test
	public void numbersBothByteOrders()
	{
		byte[] buf = new byte[6];
		BufferUtils.intToByteArray(0x123456, buf, 0, 3);
		// The trailing true writes the least significant byte first, so 0xABCD lands as CD AB. The
		// 3-byte write before it is big-endian.
		BufferUtils.intToByteArray(0xABCD, buf, 3, 2, true);
		assertArrayEquals(new byte[] {0x12, 0x34, 0x56, (byte)0xCD, (byte)0xAB, 0}, buf);
		assertEquals(0x123456, BufferUtils.byteArrayToInt(buf, 0, 3));
		assertEquals(0xABCD, BufferUtils.byteArrayToInt(buf, 3, 2, true));
		// Four 0xFF bytes read as a long give 0xFFFFFFFF, not -1, so no sign extension happens.
		assertEquals(0xFFFFFFFFL, BufferUtils.byteArrayToLong(BufferUtils.intToByteArray(-1), 0, 4));
		// Decoding accepts upper-case digits, and encoding produces lower case.
		assertEquals("00ff10", BufferUtils.encodeHexString(BufferUtils.decodeHexString("00FF10")));
	}

	@Test
	public void crc32OfMpegSections()
	{
		// the check value of the MPEG-2 CRC32 over the digits 1 to 9
		byte[] digits = "123456789".getBytes();
		assertEquals(0x0376E6E7, BufferUtils.doCRC32(0xFFFFFFFF, digits, 0, digits.length));
		// a section followed by its own CRC gives 0
		byte[] section = new byte[13];
		System.arraycopy(digits, 0, section, 0, 9);
		// The CRC goes big-endian into bytes 9 to 12, right after the nine data bytes.
		BufferUtils.intToByteArray(BufferUtils.doCRC32(0xFFFFFFFF, section, 0, 9), section, 9, 4);
		assertEquals(0, BufferUtils.doCRC32(0xFFFFFFFF, section, 0, 13));
	}
}
