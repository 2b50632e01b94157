/*
 * Every element goes to a WebMWriterOutputStream as id, size, then data, with numbers written high
 * byte first. Master elements either get a known size from writeGroupStart or an 8-byte
 * placeholder from pushGroupStart. popGroupStart fills in that placeholder, so a group must be
 * popped only after all of its content, inner groups included, is written.
 */
package com.lanteza.wms.mediawriter.webm.util;

import com.lanteza.wms.mediawriter.webm.WebMWriterGroupItem;
import com.lanteza.wms.mediawriter.webm.WebMWriterOutputStream;

import java.security.SecureRandom;

/**
 * Writes EBML elements: the element id as its own bytes (the length marker is part of the id),
 * the data size as a variable length integer, then the data.
 */
public class WebMWriterUtils
{
	public static final int GROUP_SIZE_LENGTH = 8;

	private static final SecureRandom random = new SecureRandom();

	/**
	 * Counts the bytes up to the highest nonzero byte, at least 1, so 0x1234 takes 2.
	 */
	public static int idLength(long id)
	{
		int len = 1;
		while (len < 8 && (id >>> (8 * len)) != 0)
			len++;
		return len;
	}

	public static void writeId(WebMWriterOutputStream ws, long id)
	{
		int len = idLength(id);
		for (int i = len - 1; i >= 0; i--)
			ws.write((int) (id >>> (8 * i)) & 0xFF);
	}

	/**
	 * The fewest bytes (1 to 8) that hold size as an EBML variable length integer; the all-ones
	 * value of a length means unknown, so it isn't used for a known size.
	 */
	public static int sizeLength(long size)
	{
		int len = 1;
		// Size 126 fits in one byte, but 127 is the all-ones value for one byte and takes two.
		while (len < 8 && size >= (1L << (7 * len)) - 1)
			len++;
		return len;
	}

	public static void writeSize(WebMWriterOutputStream ws, long size, int len)
	{
		// Sets the length marker bit just above the 7 * len data bits, so size must fit in those
		// bits. Size 5 becomes 0x85 in one byte and 01 00 00 00 00 00 00 05 in eight.
		long value = size | (1L << (7 * len));
		for (int i = len - 1; i >= 0; i--)
			ws.write((int) (value >>> (8 * i)) & 0xFF);
	}

	private static void writeHeader(WebMWriterOutputStream ws, long id, long size)
	{
		writeId(ws, id);
		writeSize(ws, size, sizeLength(size));
	}

	/**
	 * Starts a master element with the given size as an 8 byte size; 0xFFFFFFFFFFFFFF is the unknown size.
	 */
	public static void writeGroupStart(WebMWriterOutputStream ws, long id, long size)
	{
		writeId(ws, id);
		writeSize(ws, size, GROUP_SIZE_LENGTH);
	}

	/**
	 * Starts a master element whose size is filled in by popGroupStart.
	 */
	public static WebMWriterGroupItem pushGroupStart(WebMWriterOutputStream ws, long id)
	{
		writeId(ws, id);
		int sizePosition = ws.getPosition();
		writeSize(ws, 0, GROUP_SIZE_LENGTH);
		return new WebMWriterGroupItem(id, sizePosition, ws.getPosition());
	}

	public static void popGroupStart(WebMWriterOutputStream ws, WebMWriterGroupItem item)
	{
		// The size is the number of bytes written after the placeholder. The position is then
		// restored so that writing goes on at the end.
		int end = ws.getPosition();
		ws.setPosition(item.getSizePosition());
		writeSize(ws, end - item.getDataPosition(), GROUP_SIZE_LENGTH);
		ws.setPosition(end);
	}

	public static void writeUnsignedLong(WebMWriterOutputStream ws, long id, long value)
	{
		// Uses the fewest bytes, at least one: 0 is written as one zero byte and 300 as 01 2C.
		int len = 1;
		while (len < 8 && (value >>> (8 * len)) != 0)
			len++;
		writeHeader(ws, id, len);
		for (int i = len - 1; i >= 0; i--)
			ws.write((int) (value >>> (8 * i)) & 0xFF);
	}

	public static void writeUnsignedInt(WebMWriterOutputStream ws, long id, int value)
	{
		// The mask reads the int as unsigned, so -1 becomes 0xFFFFFFFF and takes four bytes.
		writeUnsignedLong(ws, id, value & 0xFFFFFFFFL);
	}

	public static void writeDouble(WebMWriterOutputStream ws, long id, double value)
	{
		writeHeader(ws, id, 8);
		long bits = Double.doubleToLongBits(value);
		for (int i = 7; i >= 0; i--)
			ws.write((int) (bits >>> (8 * i)) & 0xFF);
	}

	public static void writeString(WebMWriterOutputStream ws, long id, String value)
	{
		// Keeps the low 8 bits of each char, one byte per character. A null value writes an empty
		// element.
		byte[] bytes = new byte[value == null ? 0 : value.length()];
		for (int i = 0; i < bytes.length; i++)
			bytes[i] = (byte) value.charAt(i);
		writeBytes(ws, id, bytes);
	}

	public static void writeBytes(WebMWriterOutputStream ws, long id, byte[] value)
	{
		int len = value == null ? 0 : value.length;
		writeHeader(ws, id, len);
		if (len > 0)
			ws.write(value, 0, len);
	}

	public static byte[] generateUUID(int len)
	{
		byte[] uuid = new byte[len];
		random.nextBytes(uuid);
		return uuid;
	}

	/**
	 * A track uid: 8 random bytes with the top bit clear and not zero.
	 */
	public static byte[] generateUUID()
	{
		byte[] uuid = generateUUID(8);
		uuid[0] &= 0x7F;
		uuid[7] |= 0x01;
		return uuid;
	}
}
