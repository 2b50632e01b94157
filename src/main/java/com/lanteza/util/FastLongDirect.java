/*
 * get hands the record index to the inherited getLong; unlike FastLongBuffer, generateIndex does
 * nothing here.
 */
package com.lanteza.util;

/**
 * A table of long fields held whole in memory.
 */
public class FastLongDirect extends FastTypeBuffer implements IFastLongBuffer
{
	public long get(int index)
	{
		return getLong(index);
	}

	/**
	 * The whole table is in memory: there are no windows to index.
	 */
	public void generateIndex()
	{
	}
}
