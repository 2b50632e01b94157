/*
 * Each test builds its RTPContext over a real UDPTransportManager, initialised with a stubbed
 * vhost. Datagrams and opened sessions cross from the transport threads to the test thread through
 * bounded blocking queues, which the test polls with timeouts. Ports are loopback ports the
 * operating system handed out as free. The last bind argument is the direction, 1 or 2, as the
 * second test's loop shows.
 */
package com.lanteza.wms.rtp.transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.stream.TestStubs;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.ThreadPool;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.mina.common.ByteBuffer;
import org.junit.Test;

/**
 * The network-library UDP transport of a vhost: a loopback port bound on one of the vhost's datagram acceptors hands
 * each datagram to the port's handler on the vhost's transport threads, the port's session writes back to any address,
 * and a second bind of the same address is refused while the first holds it. A port that another socket holds is
 * refused to an incoming and an outgoing bind alike, and its address is free again for a later bind.
 */
public class RTPUDPTransportMinaTest
{
	@Test
	public void bindReceiveAnswerAndUnbind() throws Exception
	{
		RTPContext rtpContext = newRTPContext();

		// Bounded queues: add throws once 8 messages or 2 sessions are waiting.
		final BlockingQueue<Object[]> received = new ArrayBlockingQueue<Object[]>(8);
		final BlockingQueue<IUDPTransportSession> sessions = new ArrayBlockingQueue<IUDPTransportSession>(2);
		IUDPMessageHandler handler = new IUDPMessageHandler()
		{
			public void handleMessage(SocketAddress remoteAddress, Object message)
			{
				// The transport passes each datagram as a network-library ByteBuffer; only its
				// remaining bytes are copied.
				ByteBuffer buffer = (ByteBuffer) message;
				byte[] data = new byte[buffer.remaining()];
				buffer.get(data);
				received.add(new Object[]{remoteAddress, data});
			}

			public void sessionOpened(IUDPTransportSession session)
			{
				sessions.add(session);
			}

			public void sessionClosed(IUDPTransportSession session)
			{
			}
		};

		InetAddress loopback = InetAddress.getByName("127.0.0.1");
		// Binding port 0 lets the operating system choose a free port, which is closed again so
		// that the transport can take it.
		DatagramSocket probe = new DatagramSocket(0, loopback);
		int port = probe.getLocalPort();
		probe.close();

		RTPUDPTransportMina transport = new RTPUDPTransportMina();
		transport.setRTPContext(rtpContext);
		InetSocketAddress bound = transport.bind(new RTPUDPDatagramConfig(), handler, "127.0.0.1", port, null, 0, 1);
		assertNotNull(bound);

		RTPUDPTransportMina second = new RTPUDPTransportMina();
		second.setRTPContext(rtpContext);
		// Same context and same address: the bind returns null while the first transport holds the
		// port.
		assertEquals(null, second.bind(new RTPUDPDatagramConfig(), handler, "127.0.0.1", port, null, 0, 1));

		DatagramSocket client = new DatagramSocket(0, loopback);
		DatagramSocket other = new DatagramSocket(0, loopback);
		client.setSoTimeout(5000);
		other.setSoTimeout(5000);
		try
		{
			byte[] rtp = new byte[172];
			// 0x80 sets the RTP version field to 2; the other 171 bytes stay zero.
			rtp[0] = (byte) 0x80;
			client.send(new DatagramPacket(rtp, rtp.length, new InetSocketAddress(loopback, port)));
			Object[] got = received.poll(5, TimeUnit.SECONDS);
			assertNotNull(got);
			// The handler is given the sender's own socket address as the remote address.
			assertEquals(client.getLocalSocketAddress(), got[0]);
			assertEquals(172, ((byte[]) got[1]).length);

			IUDPTransportSession session = sessions.poll(5, TimeUnit.SECONDS);
			assertNotNull(session);
			byte[] answer = {1, 2, 3, 4};
			// Writing to an explicit address; the reply's source port equal to the bound port
			// shows it left through the bound socket.
			session.write(answer, 0, answer.length, other.getLocalSocketAddress());
			DatagramPacket reply = new DatagramPacket(new byte[16], 16);
			other.receive(reply);
			assertEquals(4, reply.getLength());
			assertEquals(port, reply.getPort());

			// With a null address the two bytes reach the client, the peer whose datagram opened
			// the session.
			session.write(answer, 0, 2, null);
			// The same packet object is reused; receive sets its length to the 2 bytes that
			// arrived.
			client.receive(reply);
			assertEquals(2, reply.getLength());
		}
		finally
		{
			client.close();
			other.close();
			// Unbinding in finally frees the port even when an assertion fails.
			transport.unbind(bound);
		}
		// Once the first transport has unbound it, the address that was refused before binds.
		assertNotNull(second.bind(new RTPUDPDatagramConfig(), handler, "127.0.0.1", port, null, 0, 1));
		second.unbindAll();
	}

	@Test
	public void portHeldOutsideIsNotReportedBound() throws Exception
	{
		RTPContext rtpContext = newRTPContext();
		IUDPMessageHandler handler = TestStubs.stub(IUDPMessageHandler.class);

		RTPUDPTransportMina transport = new RTPUDPTransportMina();
		transport.setRTPContext(rtpContext);
		// Runs the same check for direction 1 and then direction 2.
		for (int direction = 1; direction <= 2; direction++)
		{
			// The holder binds a free port on all interfaces, so the transport's loopback bind on
			// that port is refused.
			DatagramSocket holder = new DatagramSocket(0);
			int port = holder.getLocalPort();
			try
			{
				assertNull(transport.bind(new RTPUDPDatagramConfig(), handler, "127.0.0.1", port, "127.0.0.1", 9, direction));
			}
			finally
			{
				holder.close();
			}
			// With the holder closed, the identical bind now succeeds, so the refused attempt left
			// nothing bound.
			InetSocketAddress bound = transport.bind(new RTPUDPDatagramConfig(), handler, "127.0.0.1", port, "127.0.0.1", 9, direction);
			assertNotNull(bound);
			transport.unbind(bound);
		}
	}

	private static RTPContext newRTPContext()
	{
		UDPTransportManager manager = new UDPTransportManager();
		// The stubbed vhost answers getUDPTransportManager with the manager and
		// getTransportThreadPool with a ThreadPool named udp-test.
		IVHost vhost = TestStubs.stub(IVHost.class, "getUDPTransportManager", manager, "getTransportThreadPool", new ThreadPool(null, "udp-test", 2));
		// The manager is initialised with the vhost before any transport binds through it.
		manager.init(vhost);
		return new RTPContext(vhost);
	}
}
