/*
 * Writes land at position, which can be moved back to patch bytes already written. size is the
 * highest position reached and never shrinks.
 */
package com.lanteza.wms.mediawriter.webm;

import java.io.OutputStream;

/**
 * A growing byte buffer with a write position that can be moved, so that element sizes can be
 * filled in after the element is written and room can be left at the front for a packet header.
 */
public class WebMWriterOutputStream extends OutputStream
{
	private byte[] buffer = null;
	private int position = 0;
	private int size = 0;

	public WebMWriterOutputStream(int initialSize)
	{
		buffer = new byte[Math.max(16, initialSize)];
	}

	private void ensure(int len)
	{
		// Grows to the larger of the need and double the current length, copying only the first
		// size bytes. The rest of the new array is zero.
		if (len > buffer.length)
		{
			byte[] tmp = new byte[Math.max(len, buffer.length * 2)];
			System.arraycopy(buffer, 0, tmp, 0, size);
			buffer = tmp;
		}
	}

	public void write(int b)
	{
		ensure(position + 1);
		buffer[position++] = (byte) b;
		size = Math.max(size, position);
	}

	public void write(byte[] data, int offset, int len)
	{
		ensure(position + len);
		System.arraycopy(data, offset, buffer, position, len);
		position += len;
		size = Math.max(size, position);
	}

	public int getPosition()
	{
		return position;
	}

	/**
	 * Moves the write position; past the end the bytes between are zero.
	 */
	public void setPosition(int position)
	{
		ensure(position);
		this.position = position;
		size = Math.max(size, position);
	}

	public int getSize()
	{
		return size;
	}

	/**
	 * The bytes written: a copy of exactly that length when trim is set, else the buffer itself.
	 */
	public byte[] getBuffer(boolean trim)
	{
		// The untrimmed result is the internal array, so later writes can change it, and it may be
		// longer than size.
		if (!trim)
			return buffer;
		byte[] result = new byte[size];
		System.arraycopy(buffer, 0, result, 0, size);
		return result;
	}
}
