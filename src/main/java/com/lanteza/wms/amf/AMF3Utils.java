/*
 * Encodes and decodes the AMF3 building blocks other AMF classes share. It covers the one-byte
 * type markers, the U29 variable-length integer used for values and for every length or reference
 * header, and UTF-8 strings. Headers carry a flag in bit 0: 1 means inline data whose length is
 * header >> 1, and 0 means a reference to index header >> 1 in a per-read table.
 */
package com.lanteza.wms.amf;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;

/**
 * AMF3 encoding helpers: type markers, the variable length U29 integer and strings.
 */
public class AMF3Utils
{
	public static final int AMF3_UNDEFINED = 0x00;
	public static final int AMF3_NULL = 0x01;
	public static final int AMF3_FALSE = 0x02;
	public static final int AMF3_TRUE = 0x03;
	public static final int AMF3_INTEGER = 0x04;
	public static final int AMF3_DOUBLE = 0x05;
	public static final int AMF3_STRING = 0x06;
	public static final int AMF3_XMLDOC = 0x07;
	public static final int AMF3_DATE = 0x08;
	public static final int AMF3_ARRAY = 0x09;
	public static final int AMF3_OBJECT = 0x0a;
	public static final int AMF3_XML = 0x0b;
	public static final int AMF3_BYTEARRAY = 0x0c;

	/**
	 * The signed range that fits in 29 bits; integers outside it have to be written as doubles.
	 */
	public static final int AMF3_INT_MIN = -0x10000000;
	public static final int AMF3_INT_MAX = 0x0fffffff;

	static final Charset UTF8 = Charset.forName("UTF-8");

	/**
	 * Reads an unsigned 29 bit integer: up to three bytes of 7 bits with a continue flag,
	 * then a fourth byte of 8 bits.
	 */
	public static int deserializeInt(ByteBuffer in)
	{
		int value = 0;
		// Example: bytes 0x81 0x00 first give value 1 with the continue flag set, then 0x00 has no
		// flag, so the result is (1 << 7) | 0 = 128.
		for (int i = 0; i < 3; i++)
		{
			int b = in.get() & 0xff;
			if ((b & 0x80) == 0)
				return (value << 7) | b;
			value = (value << 7) | (b & 0x7f);
		}
		return (value << 8) | (in.get() & 0xff);
	}

	public static void serializeInt(DataOutputStream out, int value) throws IOException
	{
		// Negative ints keep their low 29 bits. Example: -1 becomes 0x1fffffff and is written as
		// four 0xff bytes; readers sign-extend bit 28 to restore it.
		value &= 0x1fffffff;
		if (value < 0x80)
			out.write(value);
		else if (value < 0x4000)
		{
			out.write(((value >> 7) & 0x7f) | 0x80);
			out.write(value & 0x7f);
		}
		else if (value < 0x200000)
		{
			out.write(((value >> 14) & 0x7f) | 0x80);
			out.write(((value >> 7) & 0x7f) | 0x80);
			out.write(value & 0x7f);
		}
		else
		{
			// The four-byte form uses the whole last byte, so the higher groups shift by 22, 15
			// and 8 instead of multiples of 7.
			out.write(((value >> 22) & 0x7f) | 0x80);
			out.write(((value >> 15) & 0x7f) | 0x80);
			out.write(((value >> 8) & 0x7f) | 0x80);
			out.write(value & 0xff);
		}
	}

	public static String deserializeString(ByteBuffer in, AMFDataContextDeserialize contextDeserialize)
	{
		int header = deserializeInt(in);
		// Bit 0 clear means a string read before, looked up by index in the context's string
		// table.
		if ((header & 1) == 0)
			return contextDeserialize.getString(header >> 1);
		int len = header >> 1;
		// The empty string is never added to the table, so it never takes up a reference index.
		if (len == 0)
			return "";
		String ret = readUTF8(in, len);
		contextDeserialize.addString(ret);
		return ret;
	}

	public static void serializeZeroLengthString(DataOutputStream out) throws IOException
	{
		// 0x01 is a U29 header of length 0 with the inline flag set.
		out.write(0x01);
	}

	static String readUTF8(ByteBuffer in, int len)
	{
		// ByteBuffer.get advances the position by len and throws BufferUnderflowException when
		// fewer bytes remain.
		byte[] data = new byte[len];
		in.get(data);
		return new String(data, UTF8);
	}
}
