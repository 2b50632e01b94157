/*
 * Holds one sample's file offset, size and description index, plus the buffer and offset where its
 * bytes sit once read.
 */
package com.lanteza.wms.mediareader.h264;

/**
 * One sample of a read-ahead block: where it lies in the file and, once read, in the block's buffer.
 */
public class H264ReadAheadPacket implements Cloneable
{
	/**
	 * Byte offset of the sample in the file; boffset is its start inside buffer.
	 */
	long foffset = 0;
	long size = 0;
	long sampleDesc = 0;
	int boffset = 0;
	byte[] buffer = null;
	boolean isAfterTrigger = false;

	public H264ReadAheadPacket(long foffset, long size, long sampleDesc)
	{
		this.foffset = foffset;
		this.size = size;
		this.sampleDesc = sampleDesc;
	}

	public byte[] getBuffer()
	{
		return buffer;
	}

	public int getBufferOffet()
	{
		return boffset;
	}

	public long getSize()
	{
		return size;
	}

	public long getSampleDesc()
	{
		return sampleDesc;
	}

	public H264ReadAheadPacket clone()
	{
		H264ReadAheadPacket packet = new H264ReadAheadPacket(foffset, size, sampleDesc);
		packet.boffset = boffset;
		// The clone takes the same array reference, so it and the original share the bytes in
		// buffer.
		packet.buffer = buffer;
		packet.isAfterTrigger = isAfterTrigger;
		return packet;
	}
}
