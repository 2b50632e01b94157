/*
 * Holds flags, a value offset and length, an algorithm id, a record count and a value byte array.
 * toString prints everything except the flags, with the bytes shown as a short dump.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.io.FileChunk;
import com.lanteza.util.DebugUtils;

public class UUIDPlayReadyData
{
	public byte[] data;
	private int flags;
	private int valueOffset;
	private int valueLength;
	private int algorithmId;
	private int recordCount;

	public UUIDPlayReadyData(int flags, int valueOffset, int valueLength, int algorithmId, int recordCount, byte[] value)
	{
		this.flags = flags;
		this.valueOffset = valueOffset;
		this.valueLength = valueLength;
		this.algorithmId = algorithmId;
		this.recordCount = recordCount;
		this.data = value;
	}
	
	public String toString()
	{
		return String.format(FileChunk.equals(1429 / 236, ""), valueOffset, valueLength, algorithmId, recordCount, DebugUtils.formatBytesShort(data));
	}
}
