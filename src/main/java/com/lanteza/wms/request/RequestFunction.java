/*
 * Collects one message's body chunk by chunk. The reader sets the header values, calls addData for
 * each chunk and checks isPartial. Once the body is complete, getMessage parses it lazily and
 * caches the result until more data arrives.
 */
package com.lanteza.wms.request;

import com.lanteza.wms.amf.AMFDataList;

import java.io.ByteArrayOutputStream;

/**
 * One RTMP message read from a connection: its header values and its body, which may come in over several chunks.
 * It is partial until the body has reached the size the header gave.
 */
public class RequestFunction
{
	private int size = 0;
	private int src = 0;
	private int type = 0;
	private long timecode = 0;
	private int wmsNumber = 0;
	private int headerSize = 0;
	private ByteArrayOutputStream data = new ByteArrayOutputStream();
	private AMFDataList message = null;

	public void addData(byte[] buffer, int offset, int len)
	{
		data.write(buffer, offset, len);
		// Drops the cached parse, so the next getMessage re-reads the grown body.
		message = null;
	}

	public byte[] getData()
	{
		// A new copy on every call.
		return data.toByteArray();
	}

	public boolean isPartial()
	{
		// With size left at 0 a message is never partial. Data beyond size also counts as
		// complete.
		return data.size() < size;
	}

	/**
	 * The body as an AMF list; AMF3 commands and data (types 17 and 15) start with one byte that is skipped.
	 */
	public AMFDataList getMessage()
	{
		if (message == null)
		{
			byte[] b = getData();
			// Example: a type 17 body of 10 bytes is parsed from byte 1, nine bytes long.
			int offset = (type == 17 || type == 15) ? 1 : 0;
			// An empty body, or one holding only the skipped byte, gives null and nothing is
			// cached, so a later call tries again.
			if (b.length <= offset)
				return null;
			message = new AMFDataList(b, offset, b.length - offset);
		}
		return message;
	}

	public void setSize(int size)
	{
		this.size = size;
	}

	public int getSrc()
	{
		return src;
	}

	public void setSrc(int src)
	{
		this.src = src;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public int getWmsNumber()
	{
		return wmsNumber;
	}

	public void setWmsNumber(int wmsNumber)
	{
		this.wmsNumber = wmsNumber;
	}

	public void setHeaderSize(int headerSize)
	{
		this.headerSize = headerSize;
	}
}
