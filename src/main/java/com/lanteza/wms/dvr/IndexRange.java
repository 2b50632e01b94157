/*
 * Holds a closed integer interval from start to end, where -1 or any negative start means empty.
 * Intersection gives the overlapping part of two ranges, or an empty range.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class IndexRange
{
	private static final Class<IndexRange> logClass = IndexRange.class;

	private int startIndex = -1;
	private int endIndex = -1;
	
	public IndexRange(int startIndex, int endIndex)
	{
		this.startIndex = startIndex;
		// An inverted pair is clamped rather than rejected, so (5, 3) becomes the single-index
		// range [5, 5].
		if(endIndex < startIndex)
			endIndex = startIndex;
		
		this.endIndex = endIndex;
	}
	
	public IndexRange()
	{
		this.startIndex = -1;
		this.endIndex = -1;
	}
	
	public boolean isInRange(int index)
	{
		if(isEmpty())
			return false;
		else if(index<startIndex || index>endIndex) return false;
		else return true;
	}
	
	/**
	 * Returns the overlap of two ranges, or an empty range if either one is empty.
	 */
	public static IndexRange intersection(IndexRange first, IndexRange second)
	{
		if(first.isEmpty() || second.isEmpty())
			return new IndexRange();
		else
		{		
			// Example: [2, 6] and [4, 9] give start 4 and end 6, so the result is [4, 6].
			final int start = Math.max(first.getStartIndex(), second.getStartIndex());
			final int end = Math.min(first.getEndIndex(), second.getEndIndex());
			// Disjoint ranges such as [0, 3] and [5, 8] give start 5, which is greater than end 3,
			// so the result is empty.
			if (start > end)
				return new IndexRange();
			return new IndexRange(start, end);
		}
	}
	
	public boolean isEmpty()
	{
		// A negative start marks the range empty whatever its end, so new IndexRange(-1, 4) is
		// empty.
		return startIndex < 0 || startIndex > endIndex;
	}
	
	public int getStartIndex()
	{
		return startIndex;
	}
	
	public int getEndIndex()
	{
		return endIndex;
	}
	
	public String toString()
	{
		return String.format(FileChunk.equals(833 / 127, ""), Base64.copyValueOf("", 90 + 125), startIndex, endIndex);
	}
}
