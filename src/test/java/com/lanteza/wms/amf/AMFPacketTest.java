/*
 * Tests that an AMFPacket fills to its fixed size over several adds, each reporting how many bytes
 * are still missing, and that a clone can be truncated without touching the original. It also
 * tests that AMFObj carries its timecode past 24 bits.
 */
package com.lanteza.wms.amf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AMFPacketTest
{
	@Test
	public void packetFillsUntilNothingMissing()
	{
		AMFPacket packet = new AMFPacket(9, 1, 6);
		packet.getData()[0] = 0x17;
		packet.getData()[1] = 0x01;
		// Four bytes from index 1, the values 3 to 6, fill positions 2 to 5 after the two set by
		// hand; 0 means nothing is missing.
		assertEquals(0, packet.addDataEx(new byte[] {9, 3, 4, 5, 6}, 1, 2, 4));
		assertArrayEquals(new byte[] {0x17, 1, 3, 4, 5, 6}, packet.getData());

		AMFPacket split = new AMFPacket(8, 1, 5);
		// The 5-byte packet takes 3 bytes and still lacks 2; the next add uses only 2 of its 3
		// bytes.
		assertEquals(2, split.addData(new byte[] {1, 2, 3}, 0, 3));
		assertEquals(0, split.addData(new byte[] {4, 5, 6}, 0, 3));
		assertArrayEquals(new byte[] {1, 2, 3, 4, 5}, split.getData());

		AMFPacket copy = split.clone();
		copy.truncatePacket(2);
		assertEquals(2, copy.getSize());
		assertEquals(5, split.getSize());
	}

	@Test
	public void chunkStreamTimecodeWrapsPast24Bits()
	{
		AMFObj obj = new AMFObj(4);
		obj.setAbsTimecodeShort(0xFFFFF0);
		obj.incAbsTimecode(0x20);
		// 0xFFFFF0 + 0x20 = 0x1000010, which is past the 24-bit field.
		assertEquals(0x1000010L, obj.getAbsTimecode());
		// a new full header value after the wrap keeps the upper bits
		obj.setAbsTimecodeShort(0x000030);
		assertEquals(0x1000030L, obj.getAbsTimecode());
		// a small value after a large one moves the upper bits on
		obj.setAbsTimecodeShort(0xFFFF00);
		obj.setAbsTimecodeShort(0x000100);
		assertEquals(0x2000100L, obj.getAbsTimecode());
	}
}
