/*
 * In FasterByteArrayOutputStream, byReference is ignored and the bytes are copied when a subclass
 * overrides the three-argument write.
 */
package com.lanteza.util;

/**
 * An output stream that can keep a caller's array by reference instead of copying it. An array
 * written by reference must not change until the stream has been sent.
 */
public interface IFasterByteArrayWriteReference
{
	public void write(byte[] buf, int offset, int len, boolean byReference);
}
