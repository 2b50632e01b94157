/*
 * Holds one message's header values and payload array. Size is the full payload length and missing
 * counts the bytes not yet written, so size - missing is where the next addData write lands. A
 * packet made with the no-argument constructor has no array until addData or setDataBuffer gives
 * it one.
 */
package com.lanteza.wms.amf;

import java.nio.ByteBuffer;

/**
 * One RTMP message (audio, video, data...): its type, stream id, timecodes, sequence
 * number and payload. A packet made with its size is filled with addData until nothing is missing.
 */
public class AMFPacket
{
	private int type = 0;
	private int src = 0;
	private int size = 0;
	/**
	 * Bytes still to fill; 0 means the payload is complete.
	 */
	private int missing = 0;
	private byte[] data = null;
	private long timecode = 0;
	private long absTimecode = 0;
	private long seq = 0;

	public AMFPacket()
	{
	}

	public AMFPacket(int type, int src, int size)
	{
		this.type = type;
		this.src = src;
		this.size = size;
		this.missing = size;
		this.data = new byte[size];
	}

	@Override
	public AMFPacket clone()
	{
		// The payload array is copied, so the clone can be changed without touching this packet.
		AMFPacket ret = new AMFPacket();
		ret.type = type;
		ret.src = src;
		ret.size = size;
		ret.missing = missing;
		ret.data = data == null ? null : data.clone();
		ret.timecode = timecode;
		ret.absTimecode = absTimecode;
		ret.seq = seq;
		return ret;
	}

	/**
	 * Appends bytes where the payload is still missing; returns what is still missing after.
	 */
	public int addData(byte[] src, int offset, int len)
	{
		// Without an array, the first call sizes the payload to len, so that call fills it
		// completely.
		if (data == null)
		{
			data = new byte[len];
			size = len;
			missing = len;
		}
		int pos = size - missing;
		// Bytes past the missing count are dropped. With size 10 and 4 bytes already in, missing
		// is 6; a call with 8 bytes then copies 6 and returns 0.
		int count = Math.min(len, missing);
		System.arraycopy(src, offset, data, pos, count);
		missing -= count;
		return missing;
	}

	/**
	 * Copies len bytes from src[srcOffset] into the payload at dstOffset (after a header the
	 * caller wrote itself); returns what is still missing after.
	 */
	public int addDataEx(byte[] src, int srcOffset, int dstOffset, int len)
	{
		System.arraycopy(src, srcOffset, data, dstOffset, len);
		// Filled counts up to the furthest byte written, and bytes before dstOffset count as
		// filled. With size 100 and nothing written yet, dstOffset 5 and len 20 give filled 25 and
		// missing 75.
		int filled = Math.max(size - missing, dstOffset + len);
		missing = Math.max(0, size - filled);
		return missing;
	}

	public int getMissing()
	{
		return missing;
	}

	public void truncatePacket(int newSize)
	{
		// Only shrinks; a larger or equal size, or no payload, leaves the packet as it is.
		if (data == null || newSize >= size)
			return;
		byte[] newData = new byte[newSize];
		System.arraycopy(data, 0, newData, 0, newSize);
		data = newData;
		size = newSize;
		missing = 0;
	}

	public byte[] getData()
	{
		return data;
	}

	public ByteBuffer getDataBuffer()
	{
		if (data == null)
			return null;
		// Wraps the array itself, so writes through the buffer change this packet's payload.
		return ByteBuffer.wrap(data, 0, size);
	}

	public void setDataBuffer(byte[] data)
	{
		// The array is kept, not copied, and the packet counts as complete.
		this.data = data;
		this.size = data == null ? 0 : data.length;
		this.missing = 0;
	}

	/**
	 * Takes a copy of the buffer's bytes from its position to its limit.
	 */
	public void setDataBuffer(ByteBuffer buffer)
	{
		if (buffer == null)
		{
			setDataBuffer((byte[])null);
			return;
		}
		// The duplicate leaves the caller's buffer position untouched while its bytes are read.
		ByteBuffer dup = buffer.duplicate();
		byte[] bytes = new byte[dup.remaining()];
		dup.get(bytes);
		setDataBuffer(bytes);
	}

	public int getFirstByte()
	{
		return (data != null && size > 0) ? (data[0] & 0xff) : 0;
	}

	public int getSecondByte()
	{
		return (data != null && size > 1) ? (data[1] & 0xff) : 0;
	}

	public int getSize()
	{
		return size;
	}

	public void setSize(int size)
	{
		// Changes only the size field; the array and the missing count stay as they are.
		this.size = size;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public boolean isAudio()
	{
		return type == 8;
	}

	public boolean isVideo()
	{
		return type == 9;
	}

	public int getSrc()
	{
		return src;
	}

	public void setSrc(int src)
	{
		this.src = src;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public long getAbsTimecode()
	{
		return absTimecode;
	}

	public void setAbsTimecode(long absTimecode)
	{
		this.absTimecode = absTimecode;
	}

	public void setTimecodes(long timecode, long absTimecode)
	{
		this.timecode = timecode;
		this.absTimecode = absTimecode;
	}

	public long getSeq()
	{
		return seq;
	}

	public void setSeq(long seq)
	{
		this.seq = seq;
	}
}
