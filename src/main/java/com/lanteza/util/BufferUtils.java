/*
 * Multi-byte numbers are built or split one byte at a time, big-endian unless littleEndian is
 * passed. The CRC32 uses a 256-entry table that is built once, on first use, and then shared.
 */
package com.lanteza.util;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Byte-array helpers: whole numbers of 1 to 8 bytes read and written big-endian (or little-endian
 * where asked), hex strings, byte strings and the MPEG-2 CRC32.
 */
public class BufferUtils
{
	public static final char[] alphas = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();

	private static final char[] HEXCHARS = "0123456789abcdef".toCharArray();
	/**
	 * Built lazily by getCRC32Table under the class lock and never changed afterwards.
	 */
	private static int[] crc32Table = null;

	public static int byteArrayToInt(byte[] buf)
	{
		// A buffer shorter than four bytes is read whole, e.g. {0x01, 0x02} gives 258.
		return byteArrayToInt(buf, 0, Math.min(4, buf.length));
	}

	public static int byteArrayToInt(byte[] buf, int offset)
	{
		return byteArrayToInt(buf, offset, 4);
	}

	public static int byteArrayToInt(byte[] buf, int offset, int len)
	{
		// The cast keeps the low 32 bits of the long that was read.
		return (int)byteArrayToLong(buf, offset, len, false);
	}

	public static int byteArrayToInt(byte[] buf, int offset, int len, boolean littleEndian)
	{
		return (int)byteArrayToLong(buf, offset, len, littleEndian);
	}

	public static short byteArrayToShort(byte[] buf, int offset, int len)
	{
		return (short)byteArrayToLong(buf, offset, len, false);
	}

	public static long byteArrayToLong(byte[] buf)
	{
		return byteArrayToLong(buf, 0, Math.min(8, buf.length), false);
	}

	public static long byteArrayToLong(byte[] buf, int offset, int len)
	{
		return byteArrayToLong(buf, offset, len, false);
	}

	public static long byteArrayToLong(byte[] buf, int offset, int len, boolean littleEndian)
	{
		// Each byte, masked to 0..255, is shifted in after the ones before it. E.g. bytes 01 02
		// give 0x0102 = 258, or 0x0201 = 513 when littleEndian. With more than eight bytes, the
		// first ones shift out.
		long value = 0;
		for (int i = 0; i < len; i++)
		{
			int b = buf[offset + (littleEndian ? (len - 1 - i) : i)] & 0xFF;
			value = (value << 8) | b;
		}
		return value;
	}

	public static int getUnsignedShort(ByteBuffer in)
	{
		// Reads two bytes big-endian and moves the buffer's position on by two.
		int hi = in.get() & 0xFF;
		int lo = in.get() & 0xFF;
		return (hi << 8) | lo;
	}

	public static byte[] intToByteArray(int value)
	{
		return longToByteArray(value, 4);
	}

	public static byte[] intToByteArray(int value, int len)
	{
		return longToByteArray(value, len);
	}

	public static void intToByteArray(int value, byte[] buf, int offset, int len)
	{
		longToByteArray(value, buf, offset, len, false);
	}

	public static void intToByteArray(int value, byte[] buf, int offset, int len, boolean littleEndian)
	{
		longToByteArray(value, buf, offset, len, littleEndian);
	}

	public static byte[] longToByteArray(long value)
	{
		return longToByteArray(value, 8);
	}

	public static byte[] longToByteArray(long value, int len)
	{
		byte[] buf = new byte[len];
		longToByteArray(value, buf, 0, len, false);
		return buf;
	}

	public static void longToByteArray(long value, byte[] buf, int offset, int len)
	{
		longToByteArray(value, buf, offset, len, false);
	}

	private static void longToByteArray(long value, byte[] buf, int offset, int len, boolean littleEndian)
	{
		// Writes the low len bytes of value; e.g. 0x0102 in 4 bytes is 00 00 01 02, or 02 01 00 00
		// little-endian, and any higher bytes are dropped.
		for (int i = 0; i < len; i++)
		{
			byte b = (byte)((value >> (8 * i)) & 0xFF);
			if (littleEndian)
				buf[offset + i] = b;
			else
				buf[offset + len - 1 - i] = b;
		}
	}

	public static String encodeHexString(byte[] buf)
	{
		return encodeHexString(buf, 0, buf.length);
	}

	public static String encodeHexString(byte[] buf, int offset, int len)
	{
		StringBuilder sb = new StringBuilder(len * 2);
		for (int i = offset; i < offset + len; i++)
		{
			// Masking after the shift undoes sign extension, so the byte -1 gives "ff".
			sb.append(HEXCHARS[(buf[i] >> 4) & 0x0F]);
			sb.append(HEXCHARS[buf[i] & 0x0F]);
		}
		return sb.toString();
	}

	/**
	 * Two hex digits a byte; a trailing odd digit is dropped.
	 */
	public static byte[] decodeHexString(String hex)
	{
		int len = hex.length() / 2;
		byte[] buf = new byte[len];
		for (int i = 0; i < len; i++)
		{
			int hi = Character.digit(hex.charAt(2 * i), 16);
			int lo = Character.digit(hex.charAt((2 * i) + 1), 16);
			buf[i] = (byte)(((hi & 0x0F) << 4) | (lo & 0x0F));
		}
		return buf;
	}

	public static String byteArrayToString(byte[] buf)
	{
		return byteArrayToString(buf, 0, buf.length);
	}

	public static String byteArrayToString(byte[] buf, int offset, int len)
	{
		// ISO-8859-1 maps each byte to the char with the same code 0..255, so every byte comes
		// through as exactly one char.
		return new String(buf, offset, len, StandardCharsets.ISO_8859_1);
	}

	public static boolean startsWith(byte[] data, byte[] prefix)
	{
		// An empty prefix matches any non-null data.
		if (data == null || prefix == null || prefix.length > data.length)
			return false;
		for (int i = 0; i < prefix.length; i++)
		{
			if (data[i] != prefix[i])
				return false;
		}
		return true;
	}

	/**
	 * The CRC32 of MPEG-2 sections (polynomial 0x04C11DB7, most significant bit first, no final
	 * inversion), carried on from crc over len bytes of buf.
	 */
	public static int doCRC32(int crc, byte[] buf, int offset, int len)
	{
		int[] table = getCRC32Table();
		for (int i = offset; i < offset + len; i++)
			crc = (crc << 8) ^ table[((crc >>> 24) ^ buf[i]) & 0xFF];
		return crc;
	}

	private static synchronized int[] getCRC32Table()
	{
		if (crc32Table == null)
		{
			int[] table = new int[256];
			for (int i = 0; i < 256; i++)
			{
				// Each entry is i placed in the top byte and run through eight shift-and-xor steps
				// with the polynomial.
				int c = i << 24;
				for (int j = 0; j < 8; j++)
					c = ((c & 0x80000000) != 0) ? ((c << 1) ^ 0x04C11DB7) : (c << 1);
				table[i] = c;
			}
			crc32Table = table;
		}
		return crc32Table;
	}
}
