package com.lanteza.wms.mediacaster;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.mediacaster.shoutcast.ShoutCastDecoder;
import com.lanteza.wms.mediacaster.shoutcast.ShoutCastReceiver;
import com.lanteza.wms.module.ModuleMediaCasterStreamMonitorAdvanced;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.TestStubs;
import com.lanteza.wms.stream.live.MediaStreamLive;
import com.lanteza.wms.stream.live.MediaStreamLivePlay;
import com.lanteza.wms.vhost.StartupStream;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.ThreadPool;
import com.lanteza.wms.vhost.VHost;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Media casters pull a source into a live stream of an application instance: a startup stream of the
 * virtual host started through the ShoutCast receiver against a small source on 127.0.0.1, and the
 * stream monitor resetting that caster when its stream does not start.
 *
 * Where the code stops: the definition files (StreamTypes.xml, MediaCasters.xml, StartupStreams.xml)
 * and the monitor's module entry are read through blank tag names, so the test puts the definitions
 * into the virtual host's lists and starts the module itself; the session handler keeps its message
 * queue under a blank attribute name, so the bytes the source would send are handed to the receiver's
 * onData as the handler's deliverData does; LiveReceiver checks the licence at a counted stream's first
 * packet and drops the data, so the test records what the receiver hands its stream, in front of that check.
 */
public class MediaCasterTest
{
	private static final int FRAME_SIZE = 417; // MPEG-1 layer III, 128 kbit/s, 44.1 kHz, no padding

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private VHost vhost = null;
	private ServerSocket source = null;
	private BlockingQueue<String> requests = new LinkedBlockingQueue<String>();
	private BlockingQueue<Socket> closes = new LinkedBlockingQueue<Socket>();

	@Before
	public void start() throws Exception
	{
		vhost = TestStubs.startVHost(tmp, "casters", "radio");
		vhost.getStreamTypes().getStreamDefs().put("live", new StreamItem("live", MediaStreamLive.class.getName(), MediaStreamLivePlay.class.getName()));
		vhost.getMediaCasterList().getMediaCasterDefs().put("shoutcast", new MediaCasterItem("shoutcast", "live", ShoutCastReceiver.class.getName()));

		// the source: takes each connection, hands on the request it reads and holds the connection until closed
		source = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
		Thread acceptor = new Thread()
		{
			public void run()
			{
				try
				{
					while (true)
					{
						final Socket socket = source.accept();
						Thread reader = new Thread()
						{
							public void run()
							{
								readRequest(socket);
							}
						};
						reader.setDaemon(true);
						reader.start();
					}
				}
				catch (Exception e)
				{
				}
			}
		};
		acceptor.setDaemon(true);
		acceptor.start();
	}

	private void readRequest(Socket socket)
	{
		try
		{
			socket.setSoTimeout(500);
			InputStream in = socket.getInputStream();
			ByteArrayOutputStream request = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			boolean handedOn = false;
			while (true)
			{
				int len;
				try
				{
					len = in.read(buf);
				}
				catch (SocketTimeoutException e)
				{
					if (!handedOn)
						requests.add(new String(request.toByteArray(), "ISO-8859-1"));
					handedOn = true;
					continue;
				}
				if (len < 0)
				{
					closes.add(socket);
					break;
				}
				request.write(buf, 0, len);
			}
			socket.close();
		}
		catch (Exception e)
		{
		}
	}

	@After
	public void stop() throws Exception
	{
		vhost.shutdown();
		source.close();
	}

	/** MP3 frames made here: MPEG-1 layer III headers, bodies free of sync bytes */
	private static byte[] mp3Frames(int count)
	{
		byte[] data = new byte[count * FRAME_SIZE];
		for (int f = 0; f < count; f++)
		{
			int at = f * FRAME_SIZE;
			data[at] = (byte)0xFF;
			data[at + 1] = (byte)0xFB;
			data[at + 2] = (byte)0x90;
			data[at + 3] = (byte)0x44;
			for (int i = 4; i < FRAME_SIZE; i++)
				data[at + i] = (byte)((f * 7 + i) % 100);
		}
		return data;
	}

	private static ByteBuffer sourceResponse(byte[] frames) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write("HTTP/1.0 200 OK\r\n\r\n".getBytes("ISO-8859-1"));
		out.write(frames);
		return ByteBuffer.wrap(out.toByteArray());
	}

	/** a source address without a scheme: the delimiter between a stream's extension and its name is blank, so a scheme would lose its colon */
	private String streamName()
	{
		return "//127.0.0.1:" + source.getLocalPort() + "/radio/one.mp3";
	}

	/** a stream that keeps the audio packets and timecodes it is handed: what reaches LiveReceiver's licence check */
	private static IMediaStream recordingStream(final List<byte[]> packets, final List<String> timecodes)
	{
		final IOPerformanceCounter counter = new IOPerformanceCounter();
		final ByteArrayOutputStream[] packet = new ByteArrayOutputStream[1];
		return (IMediaStream)Proxy.newProxyInstance(IMediaStream.class.getClassLoader(), new Class[] {IMediaStream.class}, new InvocationHandler()
		{
			public Object invoke(Object proxy, Method method, Object[] args)
			{
				String name = method.getName();
				if (name.equals("getMediaIOPerformance"))
					return counter;
				if (name.equals("setAudioTC"))
					timecodes.add(args[0] + (args.length > 1 && (Boolean)args[1] ? " abs" : ""));
				else if (name.equals("startAudioPacket"))
				{
					packet[0] = new ByteArrayOutputStream();
					packets.add(null);
				}
				else if (name.equals("addAudioData"))
				{
					packet[0].write((byte[])args[0], (Integer)args[1], (Integer)args[2]);
					packets.set(packets.size() - 1, packet[0].toByteArray());
				}
				Class<?> type = method.getReturnType();
				if (type == boolean.class)
					return Boolean.FALSE;
				if (type == int.class)
					return Integer.valueOf(0);
				if (type == long.class)
					return Long.valueOf(0);
				return null;
			}
		});
	}

	@Test
	public void startupStreamPullsTheSourceIntoALiveStreamUntilStopped() throws Exception
	{
		String name = streamName();
		StartupStream startup = new StartupStream();
		startup.setApplicationName("radio");
		startup.setStreamName(name);
		startup.setMediaCasterType("shoutcast");
		vhost.addStartupStream(startup);
		vhost.startStartupStreams();

		// the receiver publishes a live stream under the name and asks the source for its path
		String request = requests.poll(10, TimeUnit.SECONDS);
		assertNotNull(request);
		assertTrue(request, request.contains("/radio/one.mp3"));

		IApplicationInstance instance = vhost.getApplication("radio").getAppInstance("");
		MediaCasterStreamItem item = instance.getMediaCasterStreams().getMediaCaster(name);
		assertNotNull(item);
		assertTrue(instance.getMediaCasterStreams().getStreamManager().streamExists(name));
		ShoutCastReceiver receiver = (ShoutCastReceiver)item.getMediaCaster();
		assertTrue(receiver.isSession());
		IMediaStream stream = receiver.getStream();
		assertTrue(stream instanceof MediaStreamLive);
		assertSame(stream, instance.getStreams().getStream(name));

		// what the source sends becomes audio packets of four MP3 frames behind the FLV audio tag byte,
		// timed by the samples they hold
		List<byte[]> packets = new ArrayList<byte[]>();
		List<String> timecodes = new ArrayList<String>();
		receiver.setStream(recordingStream(packets, timecodes));
		byte[] frames = mp3Frames(33);
		receiver.onData(sourceResponse(frames));
		receiver.setStream(stream);
		assertEquals(8, packets.size());
		for (int p = 0; p < packets.size(); p++)
		{
			byte[] expected = new byte[1 + 4 * FRAME_SIZE];
			expected[0] = 0x2F; // MP3, 44 kHz, 16 bit, stereo
			System.arraycopy(frames, p * 4 * FRAME_SIZE, expected, 1, 4 * FRAME_SIZE);
			assertArrayEquals(expected, packets.get(p));
		}
		assertEquals(Arrays.asList("0 abs", "104", "104", "105"), timecodes.subList(0, 4));

		// stopping the stream closes the connection and removes the live stream
		instance.stopMediaCasterStream(name);
		assertNotNull(closes.poll(10, TimeUnit.SECONDS));
		assertFalse(instance.getMediaCasterStreams().getStreamManager().streamExists(name));
		assertNull(instance.getMediaCasterStreams().getMediaCaster(name));
		assertNull(receiver.getStream());
		assertNull(instance.getStreams().getStream(name));
	}

	@Test
	public void streamMonitorResetsACasterWhoseStreamDoesNotStart() throws Exception
	{
		IApplicationInstance instance = vhost.getApplication("radio").getAppInstance("");
		new ModuleMediaCasterStreamMonitorAdvanced()
		{
			{
				streamMonitorStreamStartTimeout = 300;
			}
		}.onAppStart(instance);

		String name = streamName();
		assertTrue(instance.startMediaCasterStream(name, "shoutcast"));
		assertNotNull(requests.poll(10, TimeUnit.SECONDS));

		// the source sends nothing: the virtual host's watchdog runs the monitor, which resets the caster,
		// which closes its connection and connects again
		assertNotNull(closes.poll(15, TimeUnit.SECONDS));
		String again = requests.poll(15, TimeUnit.SECONDS);
		assertNotNull(again);
		assertTrue(again, again.contains("/radio/one.mp3"));
	}

	@Test
	public void sessionHandlerDeliversTheMessagesAfterOneWhoseDeliveryFailed() throws Exception
	{
		final List<ByteBuffer> delivered = new ArrayList<ByteBuffer>();
		MediaCasterSessionHandler handler = new MediaCasterSessionHandler(null, new IMediaCasterDataReceiver()
		{
			public void onData(ByteBuffer byteBuffer)
			{
				delivered.add(byteBuffer);
				if (delivered.size() == 1)
					throw new IllegalStateException("rejected");
			}
		});
		// the session answers the message queue that sessionCreated puts under its attribute name
		IoSession session = TestStubs.stub(IoSession.class, "getAttribute", new ArrayList<Object>());
		try
		{
			handler.messageReceived(session, ByteBuffer.wrap(new byte[] {1}));
			fail();
		}
		catch (IllegalStateException e)
		{
		}
		ByteBuffer next = ByteBuffer.wrap(new byte[] {2});
		handler.messageReceived(session, next);
		assertEquals(2, delivered.size());
		assertSame(next, delivered.get(1));
	}

	@Test(timeout = 15000)
	public void connectGivesUpOnAnUnresponsiveHostAfterTheCallersTimeout() throws Exception
	{
		// a listener that accepts nothing and whose queue is full leaves a further connect unanswered
		ServerSocket unresponsive = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		List<Socket> queued = new ArrayList<Socket>();
		try
		{
			while (true)
			{
				Socket socket = new Socket();
				queued.add(socket);
				socket.connect(unresponsive.getLocalSocketAddress(), 500);
			}
		}
		catch (SocketTimeoutException e)
		{
		}
		// a timeout of 1 second, not the connector's 60
		assertNull(vhost.getMediaCasterConnection().connect(new MediaCasterSessionHandler(null, null), "127.0.0.1", unresponsive.getLocalPort(), 1));
		for (Socket socket : queued)
			socket.close();
		unresponsive.close();
	}

	@Test
	public void decoderKeepsTheConnectionThroughGlitchesBetweenGoodFrames() throws Exception
	{
		final ThreadPool handlers = new ThreadPool(null, "handlers", 1);
		final List<String> resets = new ArrayList<String>();
		ShoutCastReceiver receiver = new ShoutCastReceiver()
		{
			public IMediaStream getStream()
			{
				return TestStubs.stub(IMediaStream.class, "getName", "one");
			}
			public IApplicationInstance getAppInstance()
			{
				return TestStubs.stub(IApplicationInstance.class, "getVHost", TestStubs.stub(IVHost.class, "getHandlerThreadPool", handlers));
			}
			public void forceReset()
			{
				resets.add("reset");
			}
		};
		ShoutCastDecoder decoder = new ShoutCastDecoder(receiver, null);
		byte[] header = "HTTP/1.0 200 OK\r\n\r\n".getBytes("ISO-8859-1");
		decoder.addData(header, 0, header.length);

		// six times enough frames to sync on, then a frame header of free bit rate, which gives no frame size
		for (int i = 0; i < 6; i++)
		{
			byte[] data = Arrays.copyOf(mp3Frames(30), 30 * FRAME_SIZE + 4);
			data[30 * FRAME_SIZE] = (byte)0xFF;
			data[30 * FRAME_SIZE + 1] = (byte)0xFB;
			data[30 * FRAME_SIZE + 3] = 0x44;
			decoder.addData(data, 0, data.length);
		}

		// a task queued behind any reset the decoder asked for
		final CountDownLatch done = new CountDownLatch(1);
		handlers.execute(new Runnable()
		{
			public void run()
			{
				done.countDown();
			}
		});
		assertTrue(done.await(10, TimeUnit.SECONDS));
		assertEquals(new ArrayList<String>(), resets);
	}
}
