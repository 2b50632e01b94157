/*
 * Subclasses fill the in-memory block row by row and call flushBlock when it is full. blocks then
 * holds one temporary-file record per stored block, in table order. getBlockCount and getBlock add
 * the partly filled block as the last one.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

/**
 * A sample table of a track that is being recorded, gathered in rows of bytesPerRow bytes. Full
 * blocks of rows go to the context's temporary file; blocks loaded from a file being appended to
 * are registered where they lie in that file (insertBlock). getBlock hands each block back in order.
 */
public class QTWriterContextTrackAtomBase
{
	protected QTWriterContextTrack track = null;
	protected int rowsPerBlock = 0;
	protected int bytesPerRow = 0;
	protected byte[] block = null;
	protected int currRow = 0;
	/**
	 * Row count, kept by the subclass and returned by getItemCount.
	 */
	protected int count = 0;
	protected int appendCount = 0;
	protected int appendBlockCount = 0;
	protected List<QTWriterTmpItem> blocks = new ArrayList<QTWriterTmpItem>();

	public QTWriterContextTrackAtomBase(QTWriterContextTrack track, int rowsPerBlock, int bytesPerRow)
	{
		this.track = track;
		this.rowsPerBlock = rowsPerBlock;
		this.bytesPerRow = bytesPerRow;
		this.block = new byte[rowsPerBlock * bytesPerRow];
	}

	/**
	 * Appends at the current end of the temporary file and records that offset. If the write
	 * fails, the error is logged and the block isn't registered, so getBlock never returns those
	 * rows.
	 */
	protected void flushBlock(byte[] data, String typeStr, int size)
	{
		try
		{
			RandomAccessFile tmpOut = track.getContext().getTmpOut();
			long offset = tmpOut.length();
			tmpOut.seek(offset);
			tmpOut.write(data, 0, size);
			blocks.add(new QTWriterTmpItem(typeStr, offset, size));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterContextTrackAtomBase.class).error("QTWriterContextTrackAtomBase.flushBlock[" + track.getContext().getOutPath() + "]: " + e.toString());
		}
	}

	/**
	 * Called when the track ends; tables that keep a pending row write it here.
	 */
	public void flush()
	{
	}

	public void insertBlock(int index, String typeStr, long offset, int size)
	{
		// Inserting shifts the later blocks up by one, so a block can be placed ahead of those
		// already flushed.
		blocks.add(index, new QTWriterTmpItem(typeStr, offset, size));
	}

	public int getItemCount()
	{
		return count;
	}

	public int getAppendCount()
	{
		return appendCount;
	}

	public void setAppendCount(int appendCount)
	{
		this.appendCount = appendCount;
	}

	public int getAppendBlockCount()
	{
		return appendBlockCount;
	}

	public void setAppendBlockCount(int appendBlockCount)
	{
		this.appendBlockCount = appendBlockCount;
	}

	public int getBlockCount()
	{
		return blocks.size() + (currRow > 0 ? 1 : 0);
	}

	/**
	 * A registered block is read back from the temporary file at its offset, and the file pointer
	 * is left at the end again. One index past the registered blocks returns a copy of the partly
	 * filled block. Any other index, or a read error, returns null.
	 */
	public byte[] getBlock(int index)
	{
		if (index < blocks.size())
		{
			QTWriterTmpItem item = blocks.get(index);
			byte[] buf = new byte[item.getSize()];
			try
			{
				RandomAccessFile tmpOut = track.getContext().getTmpOut();
				tmpOut.seek(item.getOffset());
				tmpOut.readFully(buf);
				tmpOut.seek(tmpOut.length());
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(QTWriterContextTrackAtomBase.class).error("QTWriterContextTrackAtomBase.getBlock[" + track.getContext().getOutPath() + "]: " + e.toString());
				return null;
			}
			return buf;
		}
		if (index == blocks.size() && currRow > 0)
		{
			byte[] buf = new byte[currRow * bytesPerRow];
			System.arraycopy(block, 0, buf, 0, buf.length);
			return buf;
		}
		return null;
	}
}
