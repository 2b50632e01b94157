/*
 * Records each sample size as a 4-byte row, flushing full blocks of 4096 rows the same way as the
 * other tables. It also tracks whether every size added so far is equal.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;

/**
 * Sample Size Atoms.
 *
 */
public class QTWriterContextTrackSTSZ extends QTWriterContextTrackAtomBase
{
	public static final int ROWSPERBLOCK = 4096;
	public static final int BYTESPERROW = 4;
	public static final String TYPESTR = "";
	private boolean allSameSize = true;
	private long fixedSize = -1;
	
	private long appendSampleSize = 0;
	private boolean appendNeedToExpand = false;
	
	public QTWriterContextTrackSTSZ(QTWriterContextTrack track)
	{
		super(track, ROWSPERBLOCK, BYTESPERROW);
	}
   
	public boolean isAllSameSize()
	{
		// Reports false when no size has been added yet, because fixedSize is still -1.
		return allSameSize && fixedSize != -1;
	}
	
	public long getFixedSize()
	{
		return fixedSize;
	}
	
	public void addSize(long size)
	{
		// The first size becomes fixedSize, and any later different size clears allSameSize for
		// good. For example, 100, 100 keeps it true, while 100, 120 makes it false and leaves
		// fixedSize at 100.
		if(fixedSize == -1)
			fixedSize = size;
		else if(fixedSize != size)
			allSameSize = false;
		
		BufferUtils.longToByteArray(size, block, currRow * bytesPerRow, bytesPerRow);
		currRow++;
		count++;
		if (currRow >= rowsPerBlock)
		{
			flushBlock(block, Base64.copyValueOf("", 22+14), currRow * bytesPerRow);
			currRow = 0;
		}
	}

	public void setIsAllSameSize(boolean allSameSize)
	{
		this.allSameSize = allSameSize;
	}

	public long getAppendSampleSize()
	{
		return appendSampleSize;
	}

	public void setAppendSampleSize(long appendSampleSize)
	{
		this.appendSampleSize = appendSampleSize;
	}

	public boolean isAppendNeedToExpand()
	{
		return appendNeedToExpand;
	}

	public void setAppendNeedToExpand(boolean appendNeedToExpand)
	{
		this.appendNeedToExpand = appendNeedToExpand;
	}

}
