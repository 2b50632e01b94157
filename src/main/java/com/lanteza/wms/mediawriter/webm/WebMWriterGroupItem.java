/*
 * pushGroupStart fills this in, and popGroupStart later writes the bytes written since
 * dataPosition over the size placeholder at sizePosition.
 */
package com.lanteza.wms.mediawriter.webm;

/**
 * A master element being written: where its size field and its data start.
 */
public class WebMWriterGroupItem
{
	private long id = 0;
	private int sizePosition = 0;
	private int dataPosition = 0;

	public WebMWriterGroupItem(long id, int sizePosition, int dataPosition)
	{
		this.id = id;
		this.sizePosition = sizePosition;
		this.dataPosition = dataPosition;
	}

	public long getId()
	{
		return id;
	}

	public int getSizePosition()
	{
		return sizePosition;
	}

	public int getDataPosition()
	{
		return dataPosition;
	}
}
