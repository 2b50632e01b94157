/*
 * Plain field holder. offset and len are long, so anyone who indexes buffer with them needs an int
 * cast.
 */
package com.lanteza.wms.transcoder.model;

/**
 * A coded frame that goes into or comes out of the native codec library: len bytes of buffer from offset,
 * its timecode and its frame type.
 */
public class TranscoderPacket
{
	public byte[] buffer = null;
	public long offset = 0;
	public long len = 0;
	public long timecode = 0;
	public long frameType = 0;
}
