/*
 * Collects a track's chunk offsets, writing each one as an 8-byte row into the inherited block
 * buffer. Once 4096 rows (32768 bytes) fill the buffer, it is handed to flushBlock. currRow
 * restarts at 0 for each block, while count keeps the total number of offsets. append64Bit is only
 * stored and exposed here.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.BufferUtils;

/**
 * Chunk offset Atoms.
 * 
 *
 */
public class QTWriterContextTrackSTCO extends QTWriterContextTrackAtomBase
{
	public static final int ROWSPERBLOCK = 4096;
	public static final int BYTESPERROW = 8;
	public static final String TYPESTR = "stco";
	private boolean append64Bit = true;
	
	public QTWriterContextTrackSTCO(QTWriterContextTrack track)
	{
		super(track, ROWSPERBLOCK, BYTESPERROW);
	}
    
   public void addOffset(long offset)
   {
		BufferUtils.longToByteArray(offset, block, currRow * bytesPerRow, bytesPerRow);
		currRow++;
		count++;
		if (currRow >= rowsPerBlock)
		{
			flushBlock(block, FileChunk.equals(31*35, ""), currRow * bytesPerRow);
			currRow = 0;
		}
	}

	public boolean isAppend64Bit()
	{
		return append64Bit;
	}

	public void setAppend64Bit(boolean append64Bit)
	{
		this.append64Bit = append64Bit;
	}

}
