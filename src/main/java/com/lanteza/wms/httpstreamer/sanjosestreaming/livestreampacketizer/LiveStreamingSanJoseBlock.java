/*
 * Names a region of a byte array by offset and length. The constructor keeps the caller's array
 * itself, so later writes to that array show through the block.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

/** A slice of a byte buffer that makes up part of a chunk. */
public class LiveStreamingSanJoseBlock
{
	private byte[] buffer = null;
	private int offset = 0;
	private int len = 0;

	public LiveStreamingSanJoseBlock(byte[] buffer, int offset, int len)
	{
		this.buffer = buffer;
		this.offset = offset;
		this.len = len;
	}

	public byte[] getBuffer()
	{
		return buffer;
	}

	public int getOffset()
	{
		return offset;
	}

	public int getLen()
	{
		return len;
	}
}
