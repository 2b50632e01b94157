/*
 * Wraps java.util.Base64. Encoding uses the MIME encoder, which breaks the text into 76-character
 * lines ended by a newline unless DONT_BREAK_LINES is set. Decoding uses the MIME decoder, so
 * those line breaks are skipped.
 */
package com.lanteza.util;

/**
 * Base64 encoding and decoding, and the hidden-string holder that the code calls where its text was.
 */
public class Base64
{
	public static final int DONT_BREAK_LINES = 8;
	private static final int MAX_LINE_LENGTH = 76;

	/**
	 * Hands back its first argument untouched.
	 */
	public static String copyValueOf(String value, int key)
	{
		// key has no effect on the result.
		return value;
	}

	public static String encodeBytes(byte[] source)
	{
		return encodeBytes(source, 0, source.length, 0);
	}

	public static String encodeBytes(byte[] source, int options)
	{
		return encodeBytes(source, 0, source.length, options);
	}

	public static String encodeBytes(byte[] source, int off, int len, int options)
	{
		// Only the len bytes from off are copied out and encoded, and any bits of options other
		// than DONT_BREAK_LINES are ignored.
		byte[] part = new byte[len];
		System.arraycopy(source, off, part, 0, len);
		if ((options & DONT_BREAK_LINES) != 0)
			return java.util.Base64.getEncoder().encodeToString(part);
		return java.util.Base64.getMimeEncoder(MAX_LINE_LENGTH, new byte[]{'\n'}).encodeToString(part);
	}

	public static byte[] decode(String s)
	{
		return java.util.Base64.getMimeDecoder().decode(s);
	}
}
