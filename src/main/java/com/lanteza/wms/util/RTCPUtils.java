/*
 * Builds RTCP sender reports and the 64-bit NTP time stamps they carry, with every field packed
 * big-endian.
 */
package com.lanteza.wms.util;

import com.lanteza.wms.rtp.model.RTPTrack;

/**
 * RTCP helpers: NTP time stamps and sender reports.
 */
public class RTCPUtils
{
	// seconds from 1900-01-01 (NTP) to 1970-01-01 (Java)
	private static final long NTP_EPOCH_OFFSET = 2208988800L;

	/**
	 * Converts a Java time (ms since 1970) to a 64-bit NTP time stamp (seconds since 1900 in the high word, fraction in the low word).
	 */
	public static long toNtpTime(long timeMillis)
	{
		long seconds = timeMillis / 1000 + NTP_EPOCH_OFFSET;
		// Leftover milliseconds become a 32-bit binary fraction: 1500 ms gives 1 second plus (500
		// << 32) / 1000 = 0x80000000, which is half a second.
		long fraction = ((timeMillis % 1000) << 32) / 1000;
		return (seconds << 32) | (fraction & 0xFFFFFFFFL);
	}

	/**
	 * An RTCP sender report (packet type 200, no report blocks) for a track: its SSRC, the NTP and RTP times and its counts.
	 */
	public static byte[] createSenderReport(RTPTrack rtpTrack, long ntpTime, long rtpTime, int packetCount, int octetCount)
	{
		byte[] sr = new byte[28];
		// 0x80 is RTP version 2 with no padding and a report count of 0.
		sr[0] = (byte)0x80;
		sr[1] = (byte)200;
		sr[2] = 0;
		// The length field counts 32-bit words minus one: 28 bytes are 7 words, stored as 6.
		sr[3] = 6;
		putInt(sr, 4, rtpTrack.getSSRC());
		putInt(sr, 8, ntpTime >>> 32);
		putInt(sr, 12, ntpTime);
		putInt(sr, 16, rtpTime);
		putInt(sr, 20, packetCount);
		putInt(sr, 24, octetCount);
		return sr;
	}

	private static void putInt(byte[] buffer, int offset, long value)
	{
		// Stores the low 32 bits most significant byte first; any higher bits of value are
		// dropped.
		buffer[offset] = (byte)(value >> 24);
		buffer[offset + 1] = (byte)(value >> 16);
		buffer[offset + 2] = (byte)(value >> 8);
		buffer[offset + 3] = (byte)value;
	}
}
