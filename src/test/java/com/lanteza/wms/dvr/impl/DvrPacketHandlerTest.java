/*
 * Checks that DvrPacketHandler still passes a data packet (type 18) on to handleHolder when, after
 * resetStream, its timecode is lower than an earlier one. The anonymous subclass records each
 * holder's packet timecode in arrival order.
 */
package com.lanteza.wms.dvr.impl;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.dvr.DvrAMFPacket;
import com.lanteza.wms.dvr.DvrPacketHolder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * The DVR recorder's packet handler: which data packets it passes on to be chunked.
 */
public class DvrPacketHandlerTest
{
	@Test
	public void keepsDataPacketsAfterAResetToLowerTimecodes()
	{
		final List<Long> handled = new ArrayList<Long>();
		DvrPacketHandler handler = new DvrPacketHandler()
		{
			@Override
			public void handleHolder(DvrPacketHolder holder)
			{
				handled.add(holder.getPacketTimecode());
			}
		};
		handler.initCapabilities(false, false, true);
		handler.handlePacket(null, data(5000));
		// the publisher restarted its timecodes
		handler.resetStream(null);
		handler.handlePacket(null, data(100));
		// Both packets arrive, in order, with their own timecodes.
		assertEquals(Arrays.asList(5000L, 100L), handled);
	}

	private static DvrAMFPacket data(long timecode)
	{
		AMFPacket packet = new AMFPacket();
		packet.setType(18);
		packet.setDataBuffer(new byte[] {5}); // an AMF null
		packet.setAbsTimecode(timecode);
		// The packet's absolute timecode and the DVR timecode are the same value.
		return new DvrAMFPacket(packet, timecode);
	}
}
