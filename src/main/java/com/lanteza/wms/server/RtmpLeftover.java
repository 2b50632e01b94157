/*
 * Plain public fields with no checks; offset and len index into buffer.
 */
package com.lanteza.wms.server;

/**
 * Bytes of a stream that were read but not yet parsed: buffer, offset and length.
 */
public class RtmpLeftover
{
	public byte[] buffer = null;
	public int offset = 0;
	public int len = 0;
}
