/*
 * Helpers for building San Jose fragment bytes: string lengths for bootstrap boxes, and packet
 * holders written out as FLV tags.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJosePacketHolder;

public class SanJoseUtilities
{
	public static final int FLV_TAG_HEADER_SIZE = 11;
	public static final int FLV_TAG_TRAILER_SIZE = 4;

	/** Bytes a string takes in a bootstrap box: its bytes and the terminating zero. */
	public static int getABSTStringLength(String str)
	{
		// getBytes uses the platform default charset, and null counts only the zero, so "abc"
		// gives 4 and null gives 1.
		return (str == null ? 0 : str.getBytes().length) + 1;
	}

	/** The holder's packet as an FLV tag: 11 byte header, payload, 4 byte previous tag size. */
	public static byte[] holderToRTMPBlock(SanJosePacketHolder holder)
	{
		AMFPacket packet = holder.getPacket();
		if (packet == null)
			return null;
		byte[] data = packet.getData();
		int dataLen = packet.getSize();
		if (data == null || dataLen <= 0)
			return null;

		long timecode = holder.getTimecode();
		byte[] block = new byte[FLV_TAG_HEADER_SIZE + dataLen + FLV_TAG_TRAILER_SIZE];
		block[0] = (byte)holder.getType();
		block[1] = (byte)(dataLen >> 16);
		block[2] = (byte)(dataLen >> 8);
		block[3] = (byte)dataLen;
		// The timestamp's low 24 bits go big-endian into bytes 4 to 6 and its top 8 bits into byte
		// 7. Bytes 8 to 10 stay zero from the new array. Example: 0x01234567 is stored as 23 45
		// 67, then 01.
		block[4] = (byte)(timecode >> 16);
		block[5] = (byte)(timecode >> 8);
		block[6] = (byte)timecode;
		block[7] = (byte)(timecode >> 24);
		System.arraycopy(data, 0, block, FLV_TAG_HEADER_SIZE, dataLen);
		// The trailer holds header plus payload size: 100 payload bytes give a 115 byte block
		// whose last four bytes read 111.
		int tagSize = FLV_TAG_HEADER_SIZE + dataLen;
		int pos = FLV_TAG_HEADER_SIZE + dataLen;
		block[pos] = (byte)(tagSize >> 24);
		block[pos + 1] = (byte)(tagSize >> 16);
		block[pos + 2] = (byte)(tagSize >> 8);
		block[pos + 3] = (byte)tagSize;
		return block;
	}
}
