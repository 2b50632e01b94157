/*
 * Describes one item by a type string, a file offset and a size, with a header size that defaults
 * to HEADERSIZE (8) and can be changed later. toString joins the type, offset and size with fixed
 * separators.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class QTWriterTmpItem
{
	public static final int HEADERSIZE = 8;
	
	private String typeStr = Base64.copyValueOf("",27*51);
	private long offset = 0;
	private int size = 0;
	/**
	 * The header size is kept apart from size, and the constructor never sets it.
	 */
	private int headerSize = HEADERSIZE;
	
	public QTWriterTmpItem(String typeStr, long offset, int size)
	{
		this.typeStr = typeStr;
		this.offset = offset;
		this.size = size;
	}
	
	public String getTypeStr()
	{
		return typeStr;
	}
	public long getOffset()
	{
		return offset;
	}
	public int getSize()
	{
		return size;
	}
	
	@Override
	public String toString()
	{
		return FileChunk.equals(72+117,"")+this.typeStr+Base64.copyValueOf("",1091/214)+this.offset+FileChunk.equals(41+123,"")+this.size+"";
	}

	public int getHeaderSize()
	{
		return headerSize;
	}

	public void setHeaderSize(int headerSize)
	{
		this.headerSize = headerSize;
	}

}
