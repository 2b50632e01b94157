/*
 * The array is filled once when the class loads. It is public and shared, so a write into it
 * changes every later copy taken from it.
 */
package com.lanteza.wms.rtp.packetizer;

import java.util.Arrays;

/**
 * Stuffing bytes (0xFF) for the adaptation field of an MPEG-TS packet, as long as a whole packet.
 */
public class RTPMPEGTSFill
{
	public static final byte[] FILL = new byte[188];

	static
	{
		Arrays.fill(FILL, (byte)0xFF);
	}
}
