/*
 * size is a running sum kept by addPacketFragment, so fragments must come in through it and keep
 * their lengths afterwards. getFragments and getFragmentsInternal both return the live list.
 */
package com.lanteza.util;

import java.util.ArrayList;
import java.util.List;

/**
 * An ordered list of buffer slices that together make one packet, with their total size.
 */
public class PacketFragmentList
{
	private List<IPacketFragment> fragments = new ArrayList<IPacketFragment>();
	private int size = 0;
	private long startTime = 0;
	private long duration = 0;

	public void addPacketFragment(IPacketFragment fragment)
	{
		fragments.add(fragment);
		size += fragment.getLen();
	}

	/**
	 * The fragments are shared with the other list, not copied.
	 */
	public void addPacketFragments(PacketFragmentList fragmentList)
	{
		for (IPacketFragment fragment : fragmentList.getFragments())
			addPacketFragment(fragment);
	}

	public List<IPacketFragment> getFragments()
	{
		return fragments;
	}

	public List<IPacketFragment> getFragmentsInternal()
	{
		return fragments;
	}

	/**
	 * The total number of bytes in the fragments.
	 */
	public int size()
	{
		return size;
	}

	/**
	 * The fragments' bytes joined, in order.
	 */
	public byte[] toByteArray()
	{
		// E.g. fragments of 3 and 5 bytes give 8 bytes, with the second fragment starting at
		// offset 3.
		byte[] data = new byte[size];
		int pos = 0;
		for (IPacketFragment fragment : fragments)
		{
			System.arraycopy(fragment.getBuffer(), fragment.getOffset(), data, pos, fragment.getLen());
			pos += fragment.getLen();
		}
		return data;
	}

	public long getStartTime()
	{
		return startTime;
	}

	public long getDuration()
	{
		return duration;
	}
}
