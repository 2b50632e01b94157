/*
 * Builds fragment lists over slices of one array, including an empty slice. It checks that
 * joining, reading across fragments and trimming all treat the slices as one run of bytes.
 */
package com.lanteza.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PacketFragmentListTest
{
	private static PacketFragmentList threeSlices(byte[] data)
	{
		PacketFragmentList list = new PacketFragmentList();
		list.addPacketFragment(new PacketFragment(data, 1, 3));
		// Size, toByteArray, the reader and trim must all pass over this empty fragment.
		list.addPacketFragment(new PacketFragment(data, 6, 0));
		list.addPacketFragment(new PacketFragment(data, 6, 4));
		return list;
	}

	@Test
	public void joinsItsSlices()
	{
		byte[] data = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9};
		PacketFragmentList list = threeSlices(data);

		PacketFragmentList all = new PacketFragmentList();
		all.addPacketFragment(new PacketFragment(new byte[] {42}));
		all.addPacketFragments(list);

		// 3 + 0 + 4 = 7. list keeps its size after being appended to all, which adds the 42 in
		// front.
		assertEquals(7, list.size());
		assertArrayEquals(new byte[] {1, 2, 3, 6, 7, 8, 9}, list.toByteArray());
		assertEquals(8, all.size());
		assertArrayEquals(new byte[] {42, 1, 2, 3, 6, 7, 8, 9}, all.toByteArray());
	}

	@Test
	public void readerCrossesSlices()
	{
		byte[] data = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9};
		PacketFragmentList list = threeSlices(data);
		PacketFragmentListReader reader = new PacketFragmentListReader(list.getFragments(), list.size());

		assertEquals(1, reader.getByte());
		// After reading 1, skipping 3 passes over 2, 3, the empty fragment and 6, so the next byte
		// is 7.
		reader.skip(3);
		assertEquals(7, reader.getByte());
		byte[] rest = new byte[2];
		reader.get(rest);
		assertArrayEquals(new byte[] {8, 9}, rest);
		assertEquals(0, reader.remaining());
	}

	@Test
	public void trimCutsToSize()
	{
		byte[] data = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9};
		PacketFragmentList list = threeSlices(data);

		// Trimming to 5 keeps 1, 2, 3 and the first two bytes of the 6..9 slice. The third
		// fragment's length drops from 4 to 2, and the empty fragment stays at index 1.
		PacketFragmentListReader.trim(list.getFragments(), 5);

		PacketFragmentListReader reader = new PacketFragmentListReader(list.getFragments(), 5);
		byte[] kept = new byte[5];
		reader.get(kept);
		assertArrayEquals(new byte[] {1, 2, 3, 6, 7}, kept);
		assertEquals(2, list.getFragments().get(2).getLen());
	}
}
