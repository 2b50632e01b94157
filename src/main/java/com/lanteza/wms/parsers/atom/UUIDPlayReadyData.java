package com.lanteza.wms.parsers.atom;

import com.lanteza.io.FileChunk;
import com.lanteza.util.DebugUtils;

public class UUIDPlayReadyData
{
	public byte[] data;
	private int recordType;
	private int valueOffset;
	private int valueLength;
	private int checksum;
	private int recordSize;

	public UUIDPlayReadyData(int recordType, int valueOffset, int valueLength, int checksum, int recordSize, byte[] value)
	{
		this.recordType = recordType;
		this.valueOffset = valueOffset;
		this.valueLength = valueLength;
		this.checksum = checksum;
		this.recordSize = recordSize;
		this.data = value;
	}
	
	public String toString()
	{
		return String.format(FileChunk.equals(1429 / 236, ""), valueOffset, valueLength, checksum, recordSize, DebugUtils.formatBytesShort(data));
	}
}
