/*
 * Checks a server-side Stream: it is created by name in an application, registers a stream of its
 * Publisher's type, relays a named live stream into that Publisher, and removes its stream on
 * close. The vhost, application and instance are reflective proxies wired through one-slot arrays,
 * so each can return objects built after it.
 */
package com.lanteza.wms.stream.publish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.lanteza.wms.stream.TestStubs.stub;

import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.module.ModuleFunctions;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.MediaStreamLive;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.StreamList;
import com.lanteza.wms.vhost.ThreadPool;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import org.junit.Test;

public class StreamTest
{
	private static void publish(MediaStreamLive source, int from, int count)
	{
		for (int i = from; i < from + count; i++)
		{
			// Frames with an index divisible by 5 start with 0x12 and the rest with 0x22. Frame i
			// is stamped i * 40 ms, so the second call continues from index 5 at 200 ms.
			byte[] frame = {(byte)(i % 5 == 0 ? 0x12 : 0x22), (byte)i, 0x55};
			source.setVideoTC(i * 40, true);
			source.setVideoSize(frame.length);
			source.startVideoPacket();
			source.addVideoData(frame, 0, frame.length);
		}
		source.flush();
	}

	private static long waitForVideo(Publisher publisher, long above) throws InterruptedException
	{
		// Polls up to 100 times, 20 ms apart. On timeout it returns whatever timecode is there,
		// and the caller's assertion then fails.
		for (int i = 0; i < 100 && publisher.getLastVideoTimecode() <= above; i++)
			Thread.sleep(20);
		return publisher.getLastVideoTimecode();
	}

	@Test
	public void serverSideStreamRelaysALiveStreamIntoItsPublisher() throws Exception
	{
		// the publisher's stream is made by the stream type its Publisher names; a plain stream here, since a
		// live receiver checks the licence (which a test has not) before it takes packets
		StreamList streamTypes = new StreamList();
		// The type is read from a Publisher rather than written out, so the registration matches
		// whatever getStreamType returns.
		streamTypes.getStreamDefs().put(new Publisher_().streamType(), new StreamItem("relay", MediaStreamDisconnected.class.getName(), ""));
		Object[] threadPool = new Object[1];
		Object[] application = new Object[1];
		IVHost vhost = stub(IVHost.class, "getThreadPool", threadPool, "getStreamTypes", streamTypes, "getApplicationLock", new WMSReentrantReadWriteLock(), "getApplication", application);
		threadPool[0] = new ThreadPool(vhost, "publish-test", 1);
		Object[] streams = new Object[1];
		IApplicationInstance appInstance = stub(IApplicationInstance.class, "getVHost", vhost, "getStreamProperties", new WMSProperties(), "getModFunctions", new ModuleFunctions(), "getStreams", streams);
		streams[0] = new MediaStreamMap(appInstance);
		application[0] = stub(IApplication.class, "getAppInstance", appInstance);

		// a live stream of the application, by name
		MediaStreamLive source = new MediaStreamLive();
		source.init((MediaStreamMap)streams[0], 999, new WMSProperties());
		source.setName("source");
		publish(source, 0, 5);

		Stream stream = Stream.createInstance(vhost, "live", "relay");
		assertNotNull(stream);
		assertEquals("relay", stream.getName());
		assertNotNull(((MediaStreamMap)streams[0]).getStream("relay"));
		stream.play("source", -1, -1, true);

		// Passing -1 lets any non-negative timecode count as the first video. The second wait
		// needs a timecode above that first one, which the frames stamped 200 to 360 provide.
		long first = waitForVideo(stream.getPublisher(), -1);
		assertTrue(first >= 0);
		publish(source, 5, 5);
		long last = waitForVideo(stream.getPublisher(), first);
		assertTrue(last > first);
		assertEquals(last, stream.getPublisher().getMaxTimecode());

		// The map entry is checked right after closeAndWait returns, without any polling.
		stream.closeAndWait();
		assertNull(((MediaStreamMap)streams[0]).getStream("relay"));
	}

	/** reads the stream type that a Publisher asks for */
	private static class Publisher_
	{
		String streamType() throws Exception
		{
			// The no-argument constructor is opened through reflection with setAccessible, only to
			// read getStreamType.
			java.lang.reflect.Constructor<Publisher> constructor = Publisher.class.getDeclaredConstructor();
			constructor.setAccessible(true);
			return constructor.newInstance().getStreamType();
		}
	}
}
