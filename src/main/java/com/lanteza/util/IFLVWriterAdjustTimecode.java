/*
 * Its one method gets the packet data, its chunkType and the timecode it is written at, and
 * returns the buffer to write in its place.
 */
package com.lanteza.util;

import java.nio.ByteBuffer;

/**
 * Rewrites the timecodes inside a data packet that FLVUtils.writePackets writes at a new
 * timecode; null leaves the packet as it was.
 */
public interface IFLVWriterAdjustTimecode
{
	public ByteBuffer adjustDataTimecode(ByteBuffer data, byte chunkType, long timecode);
}
