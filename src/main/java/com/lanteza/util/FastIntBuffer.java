/*
 * Only the lookup is defined here: get hands the record index and field offset to the inherited
 * getInt.
 */
package com.lanteza.util;

/**
 * A table of int fields paged through a reader: only a window of the table is held, read
 * again as the records asked for move on (set the reader, its start, the total size, then
 * allocateBuffer).
 */
public class FastIntBuffer extends FastTypeBuffer implements IFastIntBuffer
{
	public int get(int index, int offset)
	{
		return getInt(index, offset);
	}
}
