/*
 * Collects box bytes in memory: writes append at the position and grow the array as needed. A
 * caller takes getFilePointer before writing a box's four size bytes, writes the body, then passes
 * that offset to writeAtomSize. toArray returns a copy trimmed to the written length.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

/** A growable byte buffer written front to back, whose box sizes are filled in once a box is complete. */
public class SanJoseRandomAccessBuffer
{
	private byte[] buffer = null;
	private int position = 0;
	private boolean closed = false;

	public SanJoseRandomAccessBuffer(int initialSize)
	{
		buffer = new byte[Math.max(initialSize, 16)];
	}

	private void ensure(int len)
	{
		// After close every write throws, while toArray and writeAtomSize still work.
		if (closed)
			throw new IllegalStateException("buffer closed");
		if (position + len > buffer.length)
		{
			// Grows to double the length or to exactly what is needed, whichever is larger: with
			// length 16 and position 10, writing 20 bytes gives max(32, 30) = 32.
			byte[] newBuffer = new byte[Math.max(buffer.length * 2, position + len)];
			System.arraycopy(buffer, 0, newBuffer, 0, position);
			buffer = newBuffer;
		}
	}

	public long getFilePointer()
	{
		return position;
	}

	public void write(int b)
	{
		ensure(1);
		buffer[position++] = (byte)b;
	}

	public void write(byte[] bytes)
	{
		write(bytes, 0, bytes.length);
	}

	public void write(byte[] bytes, int offset, int len)
	{
		ensure(len);
		System.arraycopy(bytes, offset, buffer, position, len);
		position += len;
	}

	/** Writes the size of the box that starts at boxPos (from there to the current position) into its first 4 bytes. */
	public void writeAtomSize(long boxPos)
	{
		int pos = (int)boxPos;
		// The big-endian size counts the four size bytes themselves: a box begun at 8 with the
		// position at 40 gets 32.
		int size = position - pos;
		buffer[pos] = (byte)(size >> 24);
		buffer[pos + 1] = (byte)(size >> 16);
		buffer[pos + 2] = (byte)(size >> 8);
		buffer[pos + 3] = (byte)size;
	}

	public void close()
	{
		closed = true;
	}

	public byte[] toArray()
	{
		byte[] bytes = new byte[position];
		System.arraycopy(buffer, 0, bytes, 0, position);
		return bytes;
	}
}
