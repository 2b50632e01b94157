/*
 * handleRTPPacket updates the counts from each RTP packet, and fillInRTCP turns them into a report
 * block and starts a new interval. Both methods synchronize on the handler, so packets and reports
 * from different threads never interleave halfway. The fraction lost therefore covers the packets
 * since the previous fillInRTCP call.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;

/**
 * Keeps the receive statistics of an RTP stream and fills them into the report block of an RTCP receiver report
 * (RFC 3550 6.4.2): source SSRC, fraction lost, cumulative lost, extended highest sequence number, jitter, LSR, DLSR.
 */
public class RTPReceiverReportHandler
{
	private long ssrc = 0;
	/**
	 * A RolloverLong of 16 bits, as in RTPSequence, gives the extended sequence number, so
	 * maxSequence keeps growing across wraps.
	 */
	private RolloverLong sequence = new RolloverLong(16);
	private long baseSequence = -1;
	private long maxSequence = -1;
	private long received = 0;
	private long expectedPrior = 0;
	private long receivedPrior = 0;
	private double jitter = 0;
	/**
	 * MIN_VALUE marks that no transit has been measured yet.
	 */
	private long lastTransit = Long.MIN_VALUE;

	public synchronized void handleRTPPacket(SocketAddress address, RTPTrack track, byte[] buffer, int offset, int length)
	{
		// Shorter than the 12-byte fixed RTP header, so the packet is ignored.
		if (length < 12)
			return;

		// The SSRC is read from bytes 8..11, the sequence number from 2..3 and, below, the RTP
		// timestamp from 4..7.
		ssrc = BufferUtils.byteArrayToLong(buffer, offset + 8, 4);
		sequence.set(BufferUtils.byteArrayToLong(buffer, offset + 2, 2));
		long seq = sequence.get();
		// The first packet's sequence becomes the base; a later, lower (reordered) one moves
		// neither the base nor the maximum.
		if (baseSequence < 0)
			baseSequence = seq;
		if (seq > maxSequence)
			maxSequence = seq;
		received++;

		int timescale = track == null ? 0 : track.getTimescale();
		if (timescale > 0)
		{
			// Wall-clock time converted to clock ticks: at timescale 90000, 1000 ms is 90000
			// ticks. Without a timescale, jitter is not updated.
			long arrival = (System.currentTimeMillis() * timescale) / 1000;
			long transit = arrival - BufferUtils.byteArrayToLong(buffer, offset + 4, 4);
			if (lastTransit != Long.MIN_VALUE)
				jitter += (Math.abs(transit - lastTransit) - jitter) / 16.0;
			lastTransit = transit;
		}
	}

	/**
	 * Writes the 24-byte report block at offset; false while no RTP packet has been seen.
	 */
	public synchronized boolean fillInRTCP(byte[] buffer, int offset, long lastSR)
	{
		if (baseSequence < 0)
			return false;

		// Example: base 100, max 199 and 95 received give 100 expected and 5 lost. Duplicate
		// packets can push received above expected, so lost is floored at 0.
		long expected = maxSequence - baseSequence + 1;
		long lost = Math.max(0, expected - received);
		long expectedInterval = expected - expectedPrior;
		long receivedInterval = received - receivedPrior;
		long lostInterval = expectedInterval - receivedInterval;
		// Example: 100 expected and 5 lost in the interval give (5 << 8) / 100 = 12. No loss, or
		// more packets received than expected, gives 0.
		int fraction = (expectedInterval == 0 || lostInterval <= 0) ? 0 : (int)((lostInterval << 8) / expectedInterval);
		expectedPrior = expected;
		receivedPrior = received;

		BufferUtils.longToByteArray(ssrc, buffer, offset, 4);
		// Clamped to the 8-bit field.
		buffer[offset + 4] = (byte)Math.min(fraction, 255);
		// The cumulative loss fills a 24-bit field, capped at 0x7FFFFF.
		BufferUtils.longToByteArray(Math.min(lost, 0x7FFFFF), buffer, offset + 5, 3);
		// The low 32 bits of the extended highest sequence number.
		BufferUtils.longToByteArray(maxSequence & 0xFFFFFFFFL, buffer, offset + 8, 4);
		BufferUtils.longToByteArray(((long)jitter) & 0xFFFFFFFFL, buffer, offset + 12, 4);
		// The caller's lastSR, cut to 32 bits, goes in as LSR.
		BufferUtils.longToByteArray(lastSR & 0xFFFFFFFFL, buffer, offset + 16, 4);
		BufferUtils.longToByteArray(0, buffer, offset + 20, 4); // the report answers the sender report just received
		return true;
	}
}
