/*
 * Gives the WebM parser file-like reads and seeks over an array slice. Positions are absolute
 * array indexes, not offsets from start.
 */
package com.lanteza.wms.mediareader.webm.util;

/**
 * Reads a part of a byte array as a file: positions run from start to end of the array.
 */
public class WebMRandomAccessReaderBuffer
{
	private byte[] buffer = null;
	private int start = 0;
	private int end = 0;
	private int position = 0;

	public WebMRandomAccessReaderBuffer(byte[] buffer, int start, int end)
	{
		this.buffer = buffer;
		this.start = start;
		// end is cut to the array length, so no read goes past the array.
		this.end = Math.min(end, buffer.length);
		this.position = start;
	}

	public long getFilePointer()
	{
		return position;
	}

	public void seek(long pos)
	{
		// Seeks are clamped into start..end; a seek past the data lands at end, and the next read
		// returns -1.
		position = (int) Math.max(start, Math.min(pos, end));
	}

	public long length()
	{
		// Returns the end index rather than a count, so callers compare it directly with
		// getFilePointer.
		return end;
	}

	public int read(byte[] buf, int offset, int len)
	{
		int count = Math.min(len, end - position);
		// A request for zero bytes also returns -1, not 0.
		if (count <= 0)
			return -1;
		System.arraycopy(buffer, position, buf, offset, count);
		position += count;
		return count;
	}

	/**
	 * The next byte (0 to 255), or -1 at the end.
	 */
	public int read()
	{
		if (position >= end)
			return -1;
		return buffer[position++] & 0xFF;
	}
}
