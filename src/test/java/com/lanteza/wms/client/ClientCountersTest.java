/*
 * Each test builds its own objects without starting a server. The first uses a VHost made by name,
 * the second a ConnectionHolder with a counter and a LicenseHolder, and the third a Client whose
 * version string is set and compared.
 */
package com.lanteza.wms.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.vhost.VHost;

import java.util.Date;

import org.junit.Test;

/** Clients of a virtual host: ids from the server's generator, counted once, ended by timeout; version checks. */
public class ClientCountersTest
{
	@Test
	public void clientGetsAnIdAndEndsOnTimeout() throws Exception
	{
		VHost vhost = new VHost("clients");
		Client first = (Client)vhost.getClient(-1, true);
		Client second = (Client)vhost.getClient(-1, true);
		assertTrue(first.getClientId() > 0);
		assertTrue(first.getClientId() != second.getClientId());
		assertSame(first, vhost.getClient(first.getClientId()));

		vhost.setClientTimeout(20);
		// With a 20 ms timeout, 40 ms of sleep makes both clients stale. Touching the second just
		// before the watchdog runs keeps only that one.
		Thread.sleep(40);
		second.touch();
		vhost.doWatchdog();
		assertNull(vhost.getClient(first.getClientId()));
		assertSame(second, vhost.getClient(second.getClientId()));

		vhost.removeClient(second.getClientId());
		assertNull(vhost.getClient(second.getClientId()));
	}

	@Test
	public void connectionIsCountedOnceAndReleasedOnce()
	{
		ConnectionHolder holder = new ConnectionHolder(null);
		ConnectionCounterSimple counter = new ConnectionCounterSimple();
		// The second grab returns false, so incrementAccept runs once and the counter shows 1
		// current and 1 in total.
		if (holder.grabConnection(true))
			counter.incrementAccept(holder, new Date(), System.currentTimeMillis());
		if (holder.grabConnection(true))
			counter.incrementAccept(holder, new Date(), System.currentTimeMillis());
		assertEquals(1, counter.getCurrent());
		assertEquals(1, counter.getTotalAccepted());

		// The first release reports true for both flags. A second release of the same holder
		// reports false for both, so nothing is released twice.
		assertArrayEquals(new boolean[] {true, true}, holder.releaseConnection());
		assertArrayEquals(new boolean[] {false, false}, holder.releaseConnection());

		LicenseHolder license = new LicenseHolder();
		// A grab with false still succeeds but leaves the license invalid; after a release, a grab
		// with true makes it valid.
		assertTrue(license.grabConnection(false));
		assertFalse(license.isValid());
		license.releaseConnection();
		assertTrue(license.grabConnection(true));
		assertTrue(license.isValid());
	}

	@Test
	public void flashVersionIsComparedPartByPart()
	{
		Client client = new Client(new VHost("versions"), 1);
		assertEquals(-1, client.testFlashVersion(new int[] {9}));
		client.setFlashVer("WIN 10,0,32,18");
		// 10,0,32,18 against 9,0,115 is decided at the first part, 10 > 9, giving 1. Against 10,0
		// only the given parts are compared, and they match, giving 0.
		assertEquals(1, client.testFlashVersion(new int[] {9, 0, 115}));
		assertEquals(0, client.testFlashVersion(new int[] {10, 0}));
		assertTrue(client.isFlashVersion90115());
		client.setFlashVer("MAC 9,0,28,0");
		// 9,0,28 is below 9,0,115 at the third part.
		assertFalse(client.isFlashVersion90115());
		client.setFlashVer("FMLE/3.0");
		assertTrue(client.isFlashMediaLiveEncoder());
	}
}
