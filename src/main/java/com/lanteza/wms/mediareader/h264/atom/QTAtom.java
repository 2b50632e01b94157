/*
 * Holds the type, file offset, total size and header size of one QuickTime atom; subclasses add
 * the parsed contents of particular atom kinds.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class QTAtom
{
	public static final String ATOM_UNKNOWN = "";
	String type=Base64.copyValueOf("", 50 - -7);
	long offset = 0;
	long size = 0;
	long headerSize = 0;
	
	public QTAtom(String type, long offset, long size, long headerSize)
	{
		this.type = type;
		this.offset = offset;
		this.size = size;
		this.headerSize = headerSize;
	}
	
	public QTAtom(QTAtom sourceAtom)
	{
		this.type = sourceAtom.type;
		this.offset = sourceAtom.offset;
		this.size = sourceAtom.size;
		this.headerSize = sourceAtom.headerSize;
	}
	
	public String getType()
	{
		return type;
	}

	public void setType(String type)
	{
		this.type = type;
	}
	
	public long getSize()
	{
		return this.size;
	}
	
	public void setSize(long size)
	{
		this.size = size;
	}
	
	public long getOffset()
	{
		return this.offset;
	}
	
	public void setOffset(long offset)
	{
		this.offset = offset;
	}
	
	
	public long getHeaderSize()
	{
		return headerSize;
	}

	public void setHeaderSize(long headerSize)
	{
		this.headerSize = headerSize;
	}

	/**
	 * Payload size is the total size minus the header; e.g. a 1024-byte atom with an 8-byte header
	 * carries 1016 bytes of data.
	 */
	public long getDataSize()
	{
		return this.size-headerSize;
	}
	
	@Override
	public String toString()
	{
		return FileChunk.equals(-36 + 85, "")+type+Base64.copyValueOf("", -65 - -10)+offset+Base64.copyValueOf("", 90 - 31)+size+"";
	}

	/**
	 * Uses String.equals, so the match is exact and case-sensitive.
	 */
	public boolean isType(String checkType)
	{
		return this.type.equals(checkType);
	}
	

}
