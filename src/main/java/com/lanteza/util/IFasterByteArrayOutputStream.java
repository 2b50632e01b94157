/*
 * An OutputStream whose write(byte[], int, int) drops the checked IOException;
 * FasterByteArrayOutputStream implements it with a list of blocks. toByteArray and toByteBuffer
 * join the bytes into one, while getBuffers keeps them block by block.
 */
package com.lanteza.util;

import com.lanteza.wms.request.IRTMPEncrypt;

import java.io.OutputStream;
import java.util.List;

import org.apache.mina.common.ByteBuffer;

/**
 * The output stream that a response body is written to: its bytes go out as one buffer or as the
 * list of blocks written, and may be encrypted in place before they go.
 */
public abstract class IFasterByteArrayOutputStream extends OutputStream
{
	public abstract void write(byte[] buf, int offset, int len);

	public abstract int size();

	public abstract byte[] toByteArray();

	public abstract ByteBuffer toByteBuffer();

	public abstract List<ByteBuffer> getBuffers();

	public abstract void reset();

	public abstract void encrypt(IRTMPEncrypt enc, boolean skipFirstByte);
}
