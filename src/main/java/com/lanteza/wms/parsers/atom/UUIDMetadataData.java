/*
 * Wraps a raw byte payload. toString reports length 0 for a null payload and adds a short byte
 * dump.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.io.FileChunk;
import com.lanteza.util.DebugUtils;

public class UUIDMetadataData
{
	public byte[] data;
	
	public UUIDMetadataData(byte[] data)
	{
		this.data = data;
	}
	
	public String toString()
	{
		return String.format(FileChunk.equals(7 * 61, ""), data==null?0:data.length, DebugUtils.formatBytesShort(data));
	}
	
}
