package com.lanteza.wms.transport.udp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.stream.TestStubs;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.ThreadPool;

import java.net.DatagramSocket;

import org.junit.Test;

/**
 * An incoming unicast port that another socket holds, on its host and on the wildcard address alike, gives no
 * connection and is not counted.
 */
public class UnicastIncomingTest
{
	@Test
	public void portHeldOutsideGivesNoConnection() throws Exception
	{
		UnicastIncoming incoming = new UnicastIncoming();
		incoming.init(1, TestStubs.stub(IVHost.class, "getTransportThreadPool", new ThreadPool(null, "udp-test", 2)));
		DatagramSocket holder = new DatagramSocket(0);
		try
		{
			assertNull(incoming.bind(new RTPUDPDatagramConfig(), TestStubs.stub(IUDPMessageHandler.class), "127.0.0.1", holder.getLocalPort()));
			assertEquals(0, incoming.getConnectionCount());
		}
		finally
		{
			holder.close();
		}
	}
}
