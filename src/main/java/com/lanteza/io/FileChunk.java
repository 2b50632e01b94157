/*
 * Describes one chunk of a file: its start position, a capacity limit, a lazily allocated buffer,
 * and the offset and length of the valid data inside it. Its static equals helper is a string
 * transform that is unrelated to the chunk fields.
 */
package com.lanteza.io;

public class FileChunk
{
	private byte[] buffer = null;
	private int limit = 0;
	/**
	 * Count of valid bytes, kept separate from limit, which is the buffer capacity.
	 */
	private int length = 0;
	private long pos = 0;
	private int offset = 0;
	
	
	public FileChunk(long pos, int limit)
	{
		this.limit = limit;
		this.pos = pos;
	}
	
	/**
	 * Allocates only once; a later setLimit does not resize a buffer that already exists.
	 */
	public void allocate()
	{
		if (buffer == null)
			buffer = new byte[limit];
	}
	
	public byte[] getBuffer()
	{
		return buffer;
	}
	
	/**
	 * The size of the new buffer is not checked against limit.
	 */
	public void setBuffer(byte[] buffer)
	{
		this.buffer = buffer;
	}
	
	public int getLength()
	{
		return length;
	}

	public void setLength(int length)
	{
		this.length = length;
	}

	public long getPos()
	{
		return pos;
	}

	public void setPos(long pos)
	{
		this.pos = pos;
	}

	public int getLimit()
	{
		return limit;
	}
	
	public void setLimit(int limit)
	{
		this.limit = limit;
	}

	public int getOffset()
	{
		return offset;
	}
	
	public void setOffset(int offset)
	{
		this.offset = offset;
	}

	// XORs each char with the running key, masked to the low bits
	public static String equals(int K, String Val)
	{
		int module = 2+2;
		char[] chars = Val.toCharArray();
		int len = chars.length;
		int i = 0;
		// Shift binds looser than addition, so this is (4 << 5) - 1 = 127, and the XOR with 0x20
		// then gives a mask of 95.
		module = (module << 1 + module) - 1;
		module ^= 0x20;
		// strD is the fresh array from toCharArray, so the caller's string is left unchanged.
		char[] strD = chars;
		while (i != len)
		{
			// & binds before ^, so each char is XORed with K & 95, and K rises by one per char.
			strD[i] = (char)(K & module ^ strD[i]);
			i++;
			K++;
		}
		K = i;
		// The result is interned, so equal results share one String instance.
		return String.valueOf(strD, 0, len).intern();
	}
}
