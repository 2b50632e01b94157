package com.lanteza.wms.rtp.transport;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import java.net.SocketAddress;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * A multicast listener started to send only (mode 2) ends its thread, closes its session and its socket once it is
 * unbound. The group address is a loopback one, so joining fails and nothing leaves the machine.
 */
public class RTPMulticastListenerTest
{
	@Test
	public void sendOnlyListenerStopsOnUnbind() throws Exception
	{
		final BlockingQueue<IUDPTransportSession> closed = new ArrayBlockingQueue<IUDPTransportSession>(1);
		IUDPMessageHandler handler = new IUDPMessageHandler()
		{
			public void handleMessage(SocketAddress remoteAddress, Object message)
			{
			}

			public void sessionOpened(IUDPTransportSession session)
			{
			}

			public void sessionClosed(IUDPTransportSession session)
			{
				closed.add(session);
			}
		};

		RTPMulticastListener listener = new RTPMulticastListener();
		listener.bind(new RTPUDPDatagramConfig(), null, handler, "127.0.0.1", 0, 2);
		listener.setDaemon(true);
		listener.start();
		Thread.sleep(200);

		listener.unbind();
		listener.join(5000);
		assertFalse(listener.isAlive());
		assertFalse(listener.isRunning());
		assertNotNull(closed.poll(1, TimeUnit.SECONDS));
	}
}
