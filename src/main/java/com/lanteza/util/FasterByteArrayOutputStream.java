/*
 * A write either copies into the tail block, starting a new block when the tail is full, or adds
 * the caller's array as a block of its own. toByteArray joins the blocks in order, getBuffers
 * hands them out one buffer per block, and encrypt works on them in place. A reference block
 * closes the tail, so bytes copied after it go to a new block and the order is kept.
 */
package com.lanteza.util;

import com.lanteza.wms.request.IRTMPEncrypt;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;

/**
 * A byte output stream kept as a list of blocks. Copied bytes fill a growing tail block; an array
 * written by reference becomes a block of its own without a copy.
 */
public class FasterByteArrayOutputStream extends IFasterByteArrayOutputStream implements IFasterByteArrayWriteReference
{
	public static final int DEFAULT_BLOCK_SIZE = 4096;

	/**
	 * count and currPos move together on every write, and reset zeroes both.
	 */
	protected int count = 0;
	protected int currPos = 0;
	protected int blockSize = DEFAULT_BLOCK_SIZE;
	private List<Block> blocks = new ArrayList<Block>();
	private Block tail = null;
	/**
	 * Worked out once per object from its runtime class; when it is false, a write by reference
	 * falls back to the copying write.
	 */
	private final boolean keepsReferences = !overridesWrite(getClass());

	private static class Block
	{
		byte[] buf;
		int offset;
		int len;
		/**
		 * owned is false for a caller's array kept by reference, and encrypt copies such a block
		 * before changing it.
		 */
		boolean owned;

		Block(byte[] buf, int offset, int len, boolean owned)
		{
			this.buf = buf;
			this.offset = offset;
			this.len = len;
			this.owned = owned;
		}
	}

	/**
	 * A subclass that routes write(byte[], int, int) elsewhere gets the bytes written by
	 * reference through that write too.
	 */
	private static boolean overridesWrite(Class<?> cls)
	{
		try
		{
			return cls.getMethod("write", byte[].class, int.class, int.class).getDeclaringClass() != FasterByteArrayOutputStream.class;
		}
		catch (NoSuchMethodException e)
		{
			return false;
		}
	}

	public FasterByteArrayOutputStream()
	{
	}

	public FasterByteArrayOutputStream(int blockSize)
	{
		if (blockSize > 0)
			this.blockSize = blockSize;
	}

	public void write(int b)
	{
		// Makes a new one-byte array on every call.
		write(new byte[]{(byte)b}, 0, 1);
	}

	public void write(byte[] buf)
	{
		write(buf, 0, buf.length);
	}

	public void write(byte[] buf, int offset, int len)
	{
		while (len > 0)
		{
			if (tail == null || tail.len >= tail.buf.length)
			{
				tail = new Block(new byte[Math.max(blockSize, 1)], 0, 0, true);
				blocks.add(tail);
			}
			int n = Math.min(len, tail.buf.length - tail.len);
			System.arraycopy(buf, offset, tail.buf, tail.len, n);
			tail.len += n;
			offset += n;
			len -= n;
			count += n;
			currPos += n;
		}
	}

	public void write(byte[] buf, int offset, int len, boolean byReference)
	{
		if (!byReference || !keepsReferences)
		{
			write(buf, offset, len);
			return;
		}
		if (len <= 0)
			return;
		blocks.add(new Block(buf, offset, len, false));
		tail = null;
		count += len;
		currPos += len;
	}

	/**
	 * Writes lengthToWrite bytes of data as part of a message of which totalBytesToWrite bytes
	 * are already written, putting paddingValue (a chunk continuation header) in front of every
	 * chunkSize bytes after the first. Returns the bytes written, padding included.
	 */
	public int write(byte data[], int currOffset, int lengthToWrite, int totalBytesToWrite, byte paddingValue, int chunkSize)
	{
		int totalBytesWritten = 0;
		int offset = currOffset;
		int remaining = lengthToWrite;
		while (remaining > 0)
		{
			// chunkSize must be positive, because zero divides by zero. E.g. with chunkSize 128,
			// 100 bytes already written and 200 to write: 28 bytes end the chunk, then come a
			// padding byte, 128 bytes, another padding byte and 44 bytes, returning 202.
			// totalBytesToWrite is a local copy, so the caller's value does not change.
			int toEndOfChunk = chunkSize - (totalBytesToWrite % chunkSize);
			if (toEndOfChunk == chunkSize && totalBytesToWrite > 0)
			{
				write(new byte[]{paddingValue}, 0, 1);
				totalBytesWritten++;
			}
			int n = Math.min(toEndOfChunk, remaining);
			write(data, offset, n);
			offset += n;
			remaining -= n;
			totalBytesToWrite += n;
			totalBytesWritten += n;
		}
		return totalBytesWritten;
	}

	public int size()
	{
		return count;
	}

	/**
	 * By-reference blocks are read at this moment, so their arrays must still hold the bytes that
	 * were written.
	 */
	public byte[] toByteArray()
	{
		byte[] data = new byte[count];
		int pos = 0;
		for (Block block : blocks)
		{
			System.arraycopy(block.buf, block.offset, data, pos, block.len);
			pos += block.len;
		}
		return data;
	}

	public ByteBuffer toByteBuffer()
	{
		return ByteBuffer.wrap(toByteArray());
	}

	/**
	 * Empty blocks are skipped; each buffer wraps one block's array at that block's offset and
	 * length.
	 */
	public List<ByteBuffer> getBuffers()
	{
		List<ByteBuffer> buffers = new ArrayList<ByteBuffer>();
		for (Block block : blocks)
		{
			if (block.len > 0)
				buffers.add(ByteBuffer.wrap(block.buf, block.offset, block.len));
		}
		return buffers;
	}

	public void reset()
	{
		blocks.clear();
		tail = null;
		count = 0;
		currPos = 0;
	}

	/**
	 * Encrypts the bytes written so far, all but the first when skipFirstByte. Blocks held by
	 * reference are copied first so that the callers' arrays stay as they were.
	 */
	public void encrypt(IRTMPEncrypt enc, boolean skipFirstByte)
	{
		// Only the first byte of the first non-empty block is skipped; if that block has just one
		// byte, nothing in it is encrypted.
		boolean skip = skipFirstByte;
		for (Block block : blocks)
		{
			if (block.len == 0)
				continue;
			if (!block.owned)
			{
				byte[] copy = new byte[block.len];
				System.arraycopy(block.buf, block.offset, copy, 0, block.len);
				block.buf = copy;
				block.offset = 0;
				block.owned = true;
			}
			int start = block.offset;
			int len = block.len;
			if (skip)
			{
				start++;
				len--;
				skip = false;
			}
			if (len > 0)
				enc.encrypt(block.buf, start, len);
		}
	}
}
