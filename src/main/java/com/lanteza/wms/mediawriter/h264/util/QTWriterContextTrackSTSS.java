/*
 * Records sync sample numbers as 4-byte rows in the inherited block buffer. A full block of 4096
 * rows (16384 bytes) goes to flushBlock and writing restarts at row 0, while count keeps the
 * overall total.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;

/**
 * Sync Sample Atoms.
 *
 */
public class QTWriterContextTrackSTSS extends QTWriterContextTrackAtomBase
{
	public static final int ROWSPERBLOCK = 4096;
	public static final int BYTESPERROW = 4;
	public static final String TYPESTR = "";
	
	public QTWriterContextTrackSTSS(QTWriterContextTrack track)
	{
		super(track, ROWSPERBLOCK, BYTESPERROW);
	}
   
   public void addSyncSample(long sampleNumber)
   {
		BufferUtils.longToByteArray(sampleNumber, block, currRow * bytesPerRow, bytesPerRow);
		currRow++;
		count++;
		if (currRow >= rowsPerBlock)
		{
			flushBlock(block, Base64.copyValueOf("", 1042/202), currRow * bytesPerRow);
			currRow = 0;
		}
	}
}
