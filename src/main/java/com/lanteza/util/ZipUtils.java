/*
 * Compresses a byte array fully in memory into gzip format.
 */
package com.lanteza.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

public class ZipUtils
{
	/**
	 * The bytes gzip-compressed.
	 */
	public static byte[] toGzip(byte[] data) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		GZIPOutputStream gzip = new GZIPOutputStream(out);
		gzip.write(data);
		// Closing writes the remaining deflate data and the gzip trailer; reading the array before
		// this would give truncated output.
		gzip.close();
		return out.toByteArray();
	}
}
