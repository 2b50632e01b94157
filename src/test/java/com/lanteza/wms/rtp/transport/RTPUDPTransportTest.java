/*
 * Binds an RTPUDPTransport on a free loopback port, waits for the port's session to open, then
 * sends one datagram from a client socket and writes an answer through the session with no
 * destination. The handler copies each datagram's bytes into a queue, so the test thread can check
 * them with a timeout instead of racing the receiving thread.
 */
package com.lanteza.wms.rtp.transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.mina.common.ByteBuffer;
import org.junit.Test;

/**
 * Datagrams sent to a loopback port that the UDP transport binds reach the port's handler with their source,
 * and what the handler writes to its session without a destination goes back to the last source.
 */
public class RTPUDPTransportTest
{
	@Test
	public void datagramsReachTheHandlerAndAnswersGoBack() throws Exception
	{
		final BlockingQueue<byte[]> received = new ArrayBlockingQueue<byte[]>(8);
		final BlockingQueue<IUDPTransportSession> sessions = new ArrayBlockingQueue<IUDPTransportSession>(1);
		IUDPMessageHandler handler = new IUDPMessageHandler()
		{
			public void handleMessage(SocketAddress remoteAddress, Object message)
			{
				ByteBuffer buffer = (ByteBuffer) message;
				byte[] data = new byte[buffer.remaining()];
				buffer.get(data);
				received.add(data);
			}

			public void sessionOpened(IUDPTransportSession session)
			{
				sessions.add(session);
			}

			public void sessionClosed(IUDPTransportSession session)
			{
			}
		};

		DatagramSocket probe = new DatagramSocket(0, java.net.InetAddress.getByName("127.0.0.1"));
		int port = probe.getLocalPort();
		probe.close();

		RTPUDPTransport transport = new RTPUDPTransport();
		InetSocketAddress bound = transport.bind(new RTPUDPDatagramConfig(), handler, "127.0.0.1", port, null, -1, 1);
		assertNotNull(bound);
		DatagramSocket client = new DatagramSocket(0, java.net.InetAddress.getByName("127.0.0.1"));
		try
		{
			// The session opens on bind, before any datagram arrives.
			IUDPTransportSession session = sessions.poll(5, TimeUnit.SECONDS);
			assertNotNull(session);

			// 7 × 188 = 1316 bytes in one datagram; checking the last block's first byte, at 1128,
			// shows none of it was cut.
			byte[] ts = new byte[188 * 7];
			for (int i = 0; i < 7; i++)
				ts[i * 188] = 0x47;
			client.send(new DatagramPacket(ts, ts.length, bound));
			byte[] got = received.poll(5, TimeUnit.SECONDS);
			assertNotNull(got);
			assertEquals(ts.length, got.length);
			assertEquals(0x47, got[188 * 6]);

			byte[] answer = {1, 2, 3};
			// A null destination sends to the last source, here the client socket.
			session.write(answer, 0, answer.length, null);
			// The timeout keeps receive from blocking forever if no answer comes.
			client.setSoTimeout(5000);
			DatagramPacket reply = new DatagramPacket(new byte[16], 16);
			client.receive(reply);
			assertEquals(3, reply.getLength());
			assertTrue(reply.getData()[2] == 3);
		}
		finally
		{
			client.close();
			transport.unbindAll();
		}
	}
}
