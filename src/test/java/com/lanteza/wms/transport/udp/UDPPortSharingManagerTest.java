/*
 * Sets up a UDPTransportManager on a stubbed vhost, a UDPPortSharingManager on a stubbed server,
 * and a shared UDP transport as the caller. It then binds a loopback port that a plain
 * DatagramSocket already holds. The handler only records opened sessions, so the session count
 * before and after the holder closes shows whether a bind opened anything.
 */
package com.lanteza.wms.transport.udp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.IUDPTransportSession;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.UDPTransportManager;
import com.lanteza.wms.rtp.transport.UDPTransportShared;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.stream.TestStubs;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.ThreadPool;

import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * A UDP port that another socket holds is not bound, shared or not: the caller hears of it, no session is opened, and a later
 * bind of the same address, once it is free, binds it anew.
 */
public class UDPPortSharingManagerTest
{
	@Test
	public void portHeldOutsideIsNotOpened() throws Exception
	{
		UDPTransportManager transportManager = new UDPTransportManager();
		IVHost vhost = TestStubs.stub(IVHost.class, "getUDPTransportManager", transportManager, "getTransportThreadPool", new ThreadPool(null, "udp-test", 2));
		// init reads the thread pool from the stubbed vhost, so the stub must offer it before this
		// call.
		transportManager.init(vhost);
		UDPPortSharingManager manager = new UDPPortSharingManager();
		manager.init(TestStubs.stub(IServer.class, "getUDPPortManager", new UDPPortManager()));
		UDPTransportShared caller = new UDPTransportShared();
		caller.init(manager, false);
		// The caller is tied to the sharing manager and given its RTP context before any bind is
		// tried.
		caller.setRTPContext(new RTPContext(vhost));

		final List<IUDPTransportSession> opened = new ArrayList<IUDPTransportSession>();
		IUDPMessageHandler handler = new IUDPMessageHandler()
		{
			public void handleMessage(SocketAddress remoteAddress, Object message)
			{
			}

			public void sessionOpened(IUDPTransportSession session)
			{
				opened.add(session);
			}

			public void sessionClosed(IUDPTransportSession session)
			{
			}
		};

		// Port 0 lets the system pick a free port, and the holder keeps that port busy until it is
		// closed.
		DatagramSocket holder = new DatagramSocket(0);
		InetSocketAddress address = new InetSocketAddress("127.0.0.1", holder.getLocalPort());
		try
		{
			assertFalse(manager.bind(caller, address, handler, null, new RTPUDPDatagramConfig()));
			assertEquals(0, opened.size());
			// the same through the transport's own port
			assertNull(caller.bind(new RTPUDPDatagramConfig(), handler, "127.0.0.1", holder.getLocalPort(), null, 0, 0));
		}
		finally
		{
			// Closing in finally releases the port whether or not the assertions above pass.
			holder.close();
		}
		// With the holder closed, the same address now binds, and the handler hears exactly one
		// opened session. unbind then releases the port again.
		assertTrue(manager.bind(caller, address, handler, null, new RTPUDPDatagramConfig()));
		assertEquals(1, opened.size());
		manager.unbind(caller, address);
	}
}
