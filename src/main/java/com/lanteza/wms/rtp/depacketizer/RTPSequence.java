/*
 * Each RTP packet long enough to hold its sequence field (4 bytes) updates a 16-bit RolloverLong,
 * and longValue reads the extended number. Unlike the report handler, this class does not
 * synchronize.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.rtp.model.RTPTrack;

/**
 * The extended sequence number of an RTP stream: the 16-bit sequence number of each packet with its rollovers counted.
 */
public class RTPSequence
{
	private RolloverLong sequence = new RolloverLong(16);

	public void handleRTPPacket(RTPTrack track, byte[] buffer, int offset, int length)
	{
		if (length >= 4)
			sequence.set(BufferUtils.byteArrayToLong(buffer, offset + 2, 2));
	}

	public long longValue()
	{
		return sequence.get();
	}
}
