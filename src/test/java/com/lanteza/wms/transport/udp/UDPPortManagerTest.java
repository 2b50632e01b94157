/*
 * Checks that UDPPortManager hands out even RTP/RTCP port pairs from a set starting port and skips
 * a pair whose odd port is in use. It also checks that ports are marked auto-assigned, that a
 * fixed port is given only while free, and that socket addresses are tracked as held or not.
 */
package com.lanteza.wms.transport.udp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.net.DatagramSocket;
import java.net.InetSocketAddress;

import org.junit.Test;

public class UDPPortManagerTest
{
	/**
	 * Binds port 0 to find a free port, then rounds it down to even (12347 gives 12346) and caps
	 * it at 60000.
	 */
	private static int freeEvenPort() throws Exception
	{
		DatagramSocket s = new DatagramSocket(0);
		int port = s.getLocalPort();
		s.close();
		return Math.min(port - (port % 2), 60000);
	}

	@Test
	public void handsOutFreeEvenPairsAndTakesThemBack() throws Exception
	{
		UDPPortManager manager = new UDPPortManager();
		int start = freeEvenPort();
		manager.setDatagramStaringPort(start);

		// a socket on this machine holds the first pair's RTCP port: that pair is skipped
		DatagramSocket blocker = null;
		try
		{
			blocker = new DatagramSocket(start + 1);
		}
		catch (Exception e)
		{
		}
		int first = manager.acquireUDPPortPair();
		// If the odd port could not be bound here, the skip is not checked.
		if (blocker != null)
		{
			assertNotEquals(start, first);
			blocker.close();
		}
		assertEquals(0, first % 2);
		assertTrue(first >= start);
		assertTrue(manager.isPortAutoAssigned(first));
		assertTrue(manager.isPortAutoAssigned(first + 1));

		int second = manager.acquireUDPPortPair();
		assertNotEquals(first, second);
		assertEquals(0, second % 2);

		// a fixed port is taken once only
		assertEquals(-1, manager.acquireUDPPortPair(first));
		// Once released, the pair can be taken as a fixed port, which is not marked auto-assigned.
		manager.releaseUDPPortPair(first);
		assertFalse(manager.isPortAutoAssigned(first));
		assertEquals(first, manager.acquireUDPPortPair(first));
		assertFalse(manager.isPortAutoAssigned(first));

		InetSocketAddress address = new InetSocketAddress("127.0.0.1", second);
		assertTrue(manager.acquireSocketAddress(address));
		assertFalse(manager.acquireSocketAddress(address));
		assertTrue(manager.releaseSocketAddress(address));
		assertFalse(manager.releaseSocketAddress(address));
	}
}
