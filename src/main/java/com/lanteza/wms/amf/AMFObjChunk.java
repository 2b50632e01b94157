/*
 * Keeps one chunk's bytes in an array of its own, so offset is always 0 and len is the array
 * length.
 */
package com.lanteza.wms.amf;

/**
 * One received RTMP chunk's payload: len bytes of buffer from offset.
 */
public class AMFObjChunk
{
	public byte[] buffer = null;
	public int offset = 0;
	public int len = 0;

	/**
	 * Keeps a copy of the bytes: the read buffer they come from is used again.
	 */
	public AMFObjChunk(byte[] data, int offset, int len)
	{
		this.buffer = new byte[len];
		System.arraycopy(data, offset, this.buffer, 0, len);
		this.offset = 0;
		this.len = len;
	}
}
