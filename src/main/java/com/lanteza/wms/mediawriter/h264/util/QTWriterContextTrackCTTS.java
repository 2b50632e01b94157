/*
 * Run-length encodes composition offsets: each row holds a run length and the offset of that run
 * in two 4-byte fields. Full blocks of 4096 rows go to the temporary file. Offsets 0, 0, 3000,
 * 3000, 3000 give the row (2, 0) when 3000 arrives and (3, 3000) at flush.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.util.BufferUtils;

/**
 * Composition Offset Atoms.
 */
public class QTWriterContextTrackCTTS extends QTWriterContextTrackAtomBase
{
	public static final int ROWSPERBLOCK = 4096;
	public static final int BYTESPERROW = 8;

	/**
	 * Never reset, so it covers every offset added since creation.
	 */
	private boolean allZero = true;
	private boolean firstEntry = true;
	private long lastOffset = 0;
	private long runLength = 0;

	public QTWriterContextTrackCTTS(QTWriterContextTrack track)
	{
		super(track, ROWSPERBLOCK, BYTESPERROW);
	}

	public boolean isAllZero()
	{
		return allZero;
	}

	private void writeRow()
	{
		BufferUtils.longToByteArray(runLength, block, currRow * bytesPerRow + 0, 4);
		BufferUtils.longToByteArray(lastOffset, block, currRow * bytesPerRow + 4, 4);
		currRow++;
		count++;
		if (currRow >= rowsPerBlock)
		{
			flushBlock(block, "ctts", currRow * bytesPerRow);
			currRow = 0;
		}
	}

	public void addOffset(long offset)
	{
		if (offset != 0)
			allZero = false;
		if (firstEntry)
		{
			lastOffset = offset;
			runLength = 1;
			firstEntry = false;
		}
		else if (offset != lastOffset)
		{
			writeRow();
			lastOffset = offset;
			runLength = 1;
		}
		else
			runLength++;
	}

	@Override
	public void flush()
	{
		if (!firstEntry)
			writeRow();
		firstEntry = true;
	}
}
