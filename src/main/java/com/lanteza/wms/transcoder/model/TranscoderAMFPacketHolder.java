/*
 * Pairs a source packet with the time it was queued; the constructor takes that time, so the
 * holder should be made when the packet is queued.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.amf.AMFPacket;

/**
 * A source packet queued for a decoder, with the system time it was queued at (the behind filter measures
 * how long the oldest packet has waited).
 */
public class TranscoderAMFPacketHolder
{
	public AMFPacket packet = null;
	public long systime = 0;

	public TranscoderAMFPacketHolder(AMFPacket packet)
	{
		this.packet = packet;
		this.systime = System.currentTimeMillis();
	}
}
