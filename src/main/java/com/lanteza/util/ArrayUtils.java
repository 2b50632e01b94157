/*
 * A null array and a zero-length one are treated alike: both count as empty, and length gives 0
 * for null.
 */
package com.lanteza.util;

/**
 * Null-safe array helpers.
 */
public class ArrayUtils
{
	public static boolean isEmpty(Object[] array)
	{
		return array == null || array.length == 0;
	}

	public static boolean isEmpty(byte[] array)
	{
		return array == null || array.length == 0;
	}

	public static int length(byte[] array)
	{
		return array == null ? 0 : array.length;
	}
}
