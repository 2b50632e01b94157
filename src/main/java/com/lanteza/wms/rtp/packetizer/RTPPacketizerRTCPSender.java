/*
 * Reports are throttled by wall-clock time rather than by media timecode. A call that is due
 * builds a 28-byte report, gives it to the track to send and returns the track's result; a call
 * within the interval returns 0 and sends nothing. init keeps no state.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;

/**
 * Sends an RTCP sender report (RFC 3550 6.4.1) for a packetizer's track with its first packet and then every few seconds:
 * the wallclock as NTP time, the matching RTP timestamp, and the packet and octet counts the packetizer has sent.
 */
public class RTPPacketizerRTCPSender implements IRTPPacketizerRTCPSender
{
	public static final int SENDER_REPORT_INTERVAL = 5000;
	private static final long NTP_EPOCH_OFFSET_SECONDS = 2208988800L;

	/**
	 * Stays -1 until the first report, so the first call always sends.
	 */
	private long lastReportTime = -1;

	public void init(IApplicationInstance appInstance, RTPSession rtpSession, IRTPPacketizer rtpPacketizer)
	{
	}

	public int sendRTCP(OutputStream outputStream, IRTPPacketizer rtpPacketizer, IMediaStream stream, RTPTrack rtpTrack, AMFPacket amfPacket, long timecode)
	{
		long now = System.currentTimeMillis();
		if (lastReportTime >= 0 && now - lastReportTime < SENDER_REPORT_INTERVAL)
			return 0;
		lastReportTime = now;

		byte[] report = new byte[28];
		// Version 2, no padding and no report blocks; packet type 200; length 6 is 28 bytes / 4 -
		// 1 words.
		report[0] = (byte)0x80;
		report[1] = (byte)200;
		BufferUtils.longToByteArray(6, report, 2, 2);
		BufferUtils.longToByteArray(rtpTrack.getSSRC(), report, 4, 4);
		// Adds the offset from 1900 to 1970 to the Unix seconds.
		BufferUtils.longToByteArray(now / 1000 + NTP_EPOCH_OFFSET_SECONDS, report, 8, 4);
		// For example, 500 ms gives (500 << 32) / 1000 = 0x80000000, which is half a second.
		BufferUtils.longToByteArray(((now % 1000) << 32) / 1000, report, 12, 4);
		// For example, a timecode of 2000 ms at timescale 90000 gives 180000.
		BufferUtils.longToByteArray((timecode * rtpTrack.getTimescale() / 1000) & 0xFFFFFFFFL, report, 16, 4);
		BufferUtils.longToByteArray(rtpPacketizer.getPacketCount() & 0xFFFFFFFFL, report, 20, 4);
		BufferUtils.longToByteArray(rtpPacketizer.getRTCPOctetCount() & 0xFFFFFFFFL, report, 24, 4);
		return rtpTrack.sendRCTPMessage(outputStream, report, 0, report.length);
	}
}
