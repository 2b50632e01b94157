/*
 * Last-in, first-out stack of buffer positions, one per open atom.
 */
package com.lanteza.wms.media.mp4.fragment;

import java.util.LinkedList;

/**
 * The state of one fragment being written into a buffer: the start positions of the atoms still open.
 */
public class MP4FragmentWriterContext
{
	private LinkedList<Integer> startLocs = new LinkedList<Integer>();

	public void pushStartLoc(int startLoc)
	{
		startLocs.addLast(Integer.valueOf(startLoc));
	}

	public int popStartLoc()
	{
		// Throws NoSuchElementException when nothing was pushed, so every pop needs an earlier
		// push.
		return startLocs.removeLast().intValue();
	}
}
