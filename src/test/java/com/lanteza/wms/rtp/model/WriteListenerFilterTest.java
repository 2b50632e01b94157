/*
 * Binds a server port with the server's codec and MINA's MANUAL thread model, then on session open
 * installs both write listeners and writes a two-buffer message of 3 + 4 bytes followed by a
 * 5-byte buffer. A loopback client reads all 12 bytes, and the client listener records each event
 * together with what the RTP listener's tracker still has outstanding, showing both writes are
 * queued before the first is written and the tracker falling from 12 to 5 to 0.
 */
package com.lanteza.wms.rtp.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.lanteza.wms.client.ClientWriteListenerFilter;
import com.lanteza.wms.client.IWriteListener;
import com.lanteza.wms.server.FastMinaMessage;
import com.lanteza.wms.server.RtmpServerProtocolCodecFactory;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoFilter;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.ThreadModel;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.SocketAcceptor;
import org.apache.mina.transport.socket.nio.SocketAcceptorConfig;
import org.junit.Test;

/**
 * On a loopback session of a server port (its codec, no executor), the RTSP write listener at the head hears each encoded
 * buffer queued, written with its bytes and complete, and the client write listener at the tail hears each response.
 */
public class WriteListenerFilterTest
{
	@Test
	public void listenersHearQueuedWrittenAndComplete() throws Exception
	{
		// Binding port 0 and closing the socket yields a free loopback port for the acceptor.
		ServerSocket probe = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		final InetSocketAddress address = new InetSocketAddress("127.0.0.1", probe.getLocalPort());
		probe.close();

		final RTPWriteListener rtpListener = new RTPWriteListener(null);
		final RTPResponseTracker tracker = rtpListener.getPendingTracker();
		// Synchronized because the listener fills it on the I/O thread while the test thread reads
		// it.
		final List<String> heard = Collections.synchronizedList(new ArrayList<String>());
		final IWriteListener clientListener = new IWriteListener()
		{
			public void onQueWriteRequest(IoFilter.WriteRequest writeRequest)
			{
				heard.add("queued");
			}

			public void onWriteWriteRequest(IoFilter.WriteRequest writeRequest, long bytesWritten)
			{
				heard.add("written " + bytesWritten);
			}

			public void onCompleteWriteRequest(IoFilter.WriteRequest writeRequest)
			{
				heard.add("complete, rtp remaining " + tracker.getRemaining());
			}
		};

		SocketAcceptor acceptor = new SocketAcceptor();
		SocketAcceptorConfig config = new SocketAcceptorConfig();
		// MANUAL adds no executor filter, so session events and listener calls run on the I/O
		// thread.
		config.setThreadModel(ThreadModel.MANUAL);
		config.getFilterChain().addLast("codec", new ProtocolCodecFilter(new RtmpServerProtocolCodecFactory()));
		acceptor.bind(address, new IoHandlerAdapter()
		{
			public void sessionOpened(IoSession session)
			{
				RTPWriteListenerFilter.addWriteListener(session, rtpListener);
				ClientWriteListenerFilter.addWriteListener(session, clientListener);
				// The 7 passed with the two buffers matches their 3 + 4 bytes, and the listener
				// later hears "written 7" for this message.
				session.write(new FastMinaMessage(Arrays.asList(ByteBuffer.wrap(new byte[3]), ByteBuffer.wrap(new byte[4])), 7));
				session.write(ByteBuffer.wrap(new byte[5]));
			}
		}, config);
		Socket client = new Socket();
		try
		{
			client.setSoTimeout(5000);
			client.connect(address, 5000);
			new DataInputStream(client.getInputStream()).readFully(new byte[12]);
			long end = System.currentTimeMillis() + 5000;
			// Reading all 12 bytes does not mean the completion events have been delivered, so the
			// test waits up to five seconds for all six.
			while (heard.size() < 6 && System.currentTimeMillis() < end)
				Thread.sleep(10);
			assertEquals(Arrays.asList("queued", "queued", "written 7", "complete, rtp remaining 5", "written 5", "complete, rtp remaining 0"), heard);
			assertEquals(0, tracker.getPacketCount());
			assertSame(tracker, rtpListener.getLastTracker());
		}
		finally
		{
			client.close();
			acceptor.unbindAll();
		}
	}
}
