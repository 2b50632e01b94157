/*
 * Checks that the packet sorter, wrapping a proxy depacketizer, hands packets on once each and in
 * sequence order when one packet arrives twice and two later ones arrive swapped. The proxy
 * records the RTP sequence number of every packet it is handed, and the test thread reads that
 * list only after shutting the track down.
 */
package com.lanteza.wms.rtp.depacketizer;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.rtp.model.RTPTrack;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class RTPDePacketizerWrapperPacketSorterTest
{
	@Test
	public void duplicatePacketKeepsLaterPacketsSorted() throws Exception
	{
		final List<Integer> handed = new ArrayList<Integer>();
		// The proxy stands in for the whole IRTPDePacketizer interface and records only
		// handleRTPPacket calls; every other call does nothing.
		IRTPDePacketizer dePacketizer = (IRTPDePacketizer)Proxy.newProxyInstance(IRTPDePacketizer.class.getClassLoader(), new Class[] {IRTPDePacketizer.class}, new InvocationHandler()
		{
			public Object invoke(Object proxy, Method method, Object[] args)
			{
				if (method.getName().equals("handleRTPPacket"))
				{
					// The third argument matches the byte array that handleRTPPacket is given
					// below.
					byte[] data = (byte[])args[2];
					// The list is shared with whatever thread the sorter uses to hand packets on,
					// so every access holds its lock.
					synchronized(handed)
					{
						// Bytes 2 and 3 of an RTP header hold the sequence number, big-endian; for
						// example 0x00, 0x03 gives 3.
						handed.add(((data[2] & 0xFF) << 8) | (data[3] & 0xFF));
					}
				}
				return null;
			}
		});
		RTPDePacketizerWrapperPacketSorter sorter = new RTPDePacketizerWrapperPacketSorter();
		sorter.setDePacketizer(dePacketizer);
		sorter.init(null, null);
		RTPTrack track = new RTPTrack("trackID=1");
		try
		{
			// packet 1 arrives twice, then 3 and 2 out of order
			sorter.handleRTPPacket(null, track, RTPDePacketizerTest.rtp(1, 0), 0, 12);
			sorter.handleRTPPacket(null, track, RTPDePacketizerTest.rtp(1, 0), 0, 12);
			Thread.sleep(700);
			sorter.handleRTPPacket(null, track, RTPDePacketizerTest.rtp(3, 0), 0, 12);
			Thread.sleep(50);
			sorter.handleRTPPacket(null, track, RTPDePacketizerTest.rtp(2, 0), 0, 12);
			// Waits so that the packets still held can be handed on before shutdown.
			Thread.sleep(1000);
		}
		finally
		{
			// Runs in finally, so the track is shut down even when a handle call throws.
			sorter.shutdown(track);
		}
		synchronized(handed)
		{
			// Packet 1 appears once despite arriving twice, and 2 comes before 3 although 3
			// arrived first.
			assertEquals(Arrays.asList(1, 2, 3), handed);
		}
	}
}
