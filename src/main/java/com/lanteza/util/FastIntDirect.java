/*
 * get hands the record index and field offset to the inherited getInt.
 */
package com.lanteza.util;

/**
 * A table of int fields held whole in memory.
 */
public class FastIntDirect extends FastTypeBuffer implements IFastIntBuffer
{
	public int get(int index, int offset)
	{
		return getInt(index, offset);
	}
}
