/*
 * Getters and setters for the three parts of a slice; PacketFragment stores them as given, without
 * checks.
 */
package com.lanteza.util;

/**
 * A slice of a byte buffer: len bytes starting at offset.
 */
public interface IPacketFragment
{
	public byte[] getBuffer();

	public void setBuffer(byte[] buffer);

	public int getOffset();

	public void setOffset(int offset);

	public int getLen();

	public void setLen(int len);
}
