/*
 * A plain holder: content starts at offset headerLength in buffer, and every field stays null or
 * zero until something sets it.
 */
package com.lanteza.io;

/**
 * What an HTTP range read hands back: the whole received buffer, the length of the header that
 * starts it and the length of the content that follows the header.
 */
public class HTTPByteReaderResult
{
	public byte[] buffer = null;
	public long contentLength = 0;
	public long headerLength = 0;
}
