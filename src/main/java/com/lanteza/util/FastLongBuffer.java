/*
 * get hands the record index to the inherited getLong, and generateIndex builds the window index
 * through the inherited generateLongIndex.
 */
package com.lanteza.util;

/**
 * A table of long fields paged through a reader: only a window of the table is held, read
 * again as the records asked for move on (set the reader, its start, the total size, then
 * allocateBuffer).
 */
public class FastLongBuffer extends FastTypeBuffer implements IFastLongBuffer
{
	public long get(int index)
	{
		return getLong(index);
	}

	/**
	 * Indexes the last key of each window so that searches read one window only.
	 */
	public void generateIndex()
	{
		generateLongIndex();
	}
}
