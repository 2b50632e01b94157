/*
 * Checks that the live packet sorter holds packets by their arrival time and releases them in
 * timecode order once they have waited long enough, merging audio, video and data.
 */
package com.lanteza.wms.stream.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.amf.AMFPacket;

import java.util.List;

import org.junit.Test;

public class LiveReceiverPacketSorterTest
{
	private static AMFPacket packet(int type, long timecode)
	{
		AMFPacket packet = new AMFPacket(type, 1, 0);
		packet.setAbsTimecode(timecode);
		return packet;
	}

	@Test
	public void outOfOrderPacketsLeaveInTimecodeOrderOnceTheyHaveWaited()
	{
		LiveReceiverPacketSorter sorter = new LiveReceiverPacketSorter();
		sorter.addVideo(packet(9, 100), 1000);
		sorter.addAudio(packet(8, 40), 1000);
		sorter.addData(packet(18, 100), 1000);
		sorter.addVideo(packet(9, 300), 1400);

		// At 1100 with a delay of 200, none of the packets that arrived at 1000 has waited long
		// enough. At 1200 all three have, while the packet that arrived at 1400 stays held.
		assertTrue(sorter.getPackets(1100, 200).isEmpty());

		List<AMFPacket> out = sorter.getPackets(1200, 200);
		assertEquals(3, out.size());
		assertEquals(40, out.get(0).getAbsTimecode());
		assertEquals(9, out.get(1).getType());
		assertEquals(18, out.get(2).getType());

		// a late packet older than what has waited goes out with it
		sorter.addAudio(packet(8, 250), 1550);
		// At 1600 the video packet from 1400 has waited 200. The audio packet from 1550 has waited
		// only 50, yet it leaves too, and first, because its timecode 250 precedes 300.
		out = sorter.getPackets(1600, 200);
		assertEquals(2, out.size());
		assertEquals(250, out.get(0).getAbsTimecode());
		assertEquals(300, out.get(1).getAbsTimecode());
		assertTrue(sorter.getPackets(5000, 200).isEmpty());
	}
}
