/*
 * Converts ints to and from big-endian sync-safe byte runs of any given length.
 */
package com.lanteza.wms.media.mp3.model.idtags;

/**
 * ID3v2 sync-safe integers: seven bits of the value in each byte, the high bit always clear.
 */
public class ID3V2Utils
{
	public static int byteArrayToIntSafeSync(byte[] buffer, int offset, int len)
	{
		int value = 0;
		// Each byte adds seven bits: 0x01 0x7F gives (1 << 7) | 127 = 255.
		for (int i = 0; i < len; i++)
			value = (value << 7) | (buffer[offset + i] & 0x7F);
		return value;
	}

	public static void intToByteArraySafeSync(int value, byte[] buffer, int offset, int len)
	{
		for (int i = len - 1; i >= 0; i--)
		{
			buffer[offset + i] = (byte)(value & 0x7F);
			value >>= 7;
		}
	}
}
