package com.lanteza.wms.rtp.transport;

import static org.junit.Assert.assertNull;

import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.stream.TestStubs;
import com.lanteza.wms.vhost.IVHost;

import org.junit.Test;

/**
 * A multicast bind that fails while it sets up its listener (here the vhost has no transport threads yet) returns no
 * address, so the caller does not take the port for bound.
 */
public class RTPMulticastTransportTest
{
	@Test
	public void failedBindReturnsNoAddress()
	{
		RTPMulticastTransport transport = new RTPMulticastTransport();
		transport.setRTPContext(new RTPContext(TestStubs.stub(IVHost.class)));
		assertNull(transport.bind(new RTPUDPDatagramConfig(), TestStubs.stub(IUDPMessageHandler.class), "127.0.0.1", 0, null, -1, 1));
	}
}
