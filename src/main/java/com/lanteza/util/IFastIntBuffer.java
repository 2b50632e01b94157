/*
 * For a paged table, the reader, its start position and the total size are set before
 * allocateBuffer. get then takes a record index and a field offset within that record.
 */
package com.lanteza.util;

import com.lanteza.io.IRandomAccessReader;

/**
 * A table of fixed-size records read as int fields (see FastTypeBuffer).
 */
public interface IFastIntBuffer
{
	public void setName(String name);

	public void setEntrySize(int entrySize);

	public void setDataSize(int dataSize);

	public void setBufferSize(int bufferSize);

	public void setRandomAccessReader(IRandomAccessReader randomAccessReader);

	public void setRandomAccessReaderStartPos(long randomAccessReaderStartPos);

	public void setTotalSize(int totalSize);

	public void allocateBuffer();

	public void setData(byte[] data);

	public int length();

	public int get(int index, int offset);
}
