/*
 * The before and after blocks are kept apart from the body, each side as a list of MINA buffers.
 */
package com.lanteza.util;

import java.util.List;

import org.apache.mina.common.ByteBuffer;

/**
 * An output stream that holds blocks to send before and after its body.
 */
public interface IFasterByteArrayDynamicStreaming
{
	public List<ByteBuffer> getBeforeBlocks();

	public List<ByteBuffer> getAfterBlocks();
}
