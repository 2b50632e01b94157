/*
 * Holds a version and a raw payload. toString prints the version, the payload length and a short
 * byte dump with its newlines removed.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.io.FileChunk;
import com.lanteza.util.DebugUtils;

public class SdtpData
{
	public int version = -1;
	public byte[] data;
	
	public SdtpData(int version, byte[] data)
	{
		this.version = version;
		this.data = data;
	}
	
	public String toString()
	{
		return String.format(FileChunk.equals(114 + 73, ""), version, data.length, DebugUtils.formatBytesShort(data).replaceAll("\n", ""));
	}

}
