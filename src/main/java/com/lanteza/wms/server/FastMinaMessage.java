/*
 * Keeps the buffer list and the size exactly as given, holding the list itself rather than a copy.
 * The size is not checked against the buffers.
 */
package com.lanteza.wms.server;

import java.util.List;

import org.apache.mina.common.ByteBuffer;

/**
 * A response written as a list of buffers in one go, with its total size in bytes.
 */
public class FastMinaMessage
{
	private List<ByteBuffer> buffers = null;
	private int size = 0;

	public FastMinaMessage(List<ByteBuffer> buffers, int size)
	{
		this.buffers = buffers;
		this.size = size;
	}

	public List<ByteBuffer> getBuffers()
	{
		return buffers;
	}

	public int getSize()
	{
		return size;
	}
}
