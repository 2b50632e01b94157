/*
 * Builds a MediaStreamMap on a stubbed application instance whose vhost declares one "live" stream
 * type, then takes a stream through its life: created by index and type, found again, named,
 * grouped, unnamed and removed. A listener records each create and destroy notification. The final
 * assertion checks that the stream's index got exactly one of each, in that order.
 */
package com.lanteza.wms.stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static com.lanteza.wms.stream.TestStubs.stub;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.module.ModuleFunctions;
import com.lanteza.wms.stream.live.MediaStreamLive;
import com.lanteza.wms.stream.live.MediaStreamLivePlay;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.StreamList;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.Test;

public class MediaStreamMapTest
{
	@Test
	public void streamsAreCreatedByTypeFoundByNameCountedAndRemoved()
	{
		StreamList streamTypes = new StreamList();
		// The type name passed to getStreamClientless selects this entry, which is why the stream
		// and its player come out as MediaStreamLive and MediaStreamLivePlay.
		streamTypes.getStreamDefs().put("live", new StreamItem("live", MediaStreamLive.class.getName(), MediaStreamLivePlay.class.getName()));
		Object[] threadPool = new Object[1];
		IVHost vhost = stub(IVHost.class, "getThreadPool", threadPool, "getStreamTypes", streamTypes);
		// The pool takes the vhost in its constructor, so it can only be made after the stub. The
		// one-element array is handed to the stub first and filled here.
		threadPool[0] = new ThreadPool(vhost, "map-test", 1);
		IApplicationInstance appInstance = stub(IApplicationInstance.class, "getVHost", vhost, "getStreamProperties", new WMSProperties(), "getModFunctions", new ModuleFunctions());
		MediaStreamMap streams = new MediaStreamMap(appInstance);

		final List<String> events = new ArrayList<String>();
		streams.addMediaStreamListener(new IMediaStreamNotify()
		{
			public void onMediaStreamCreate(IMediaStream stream)
			{
				events.add("create " + stream.getSrc());
			}

			public void onMediaStreamDestroy(IMediaStream stream)
			{
				events.add("destroy " + stream.getSrc());
			}
		});

		// The index comes from the map itself. The same value is reused for the second lookup, for
		// removal, and in the expected event strings, where getSrc reports it.
		int src = streams.getNextStreamIndex();
		IMediaStream stream = streams.getStreamClientless(src, "live");
		assertTrue(stream instanceof MediaStreamLive);
		assertTrue(stream.getPlayer() instanceof MediaStreamLivePlay);
		assertSame(stream, stream.getPlayer().getParent());
		assertEquals(1, streams.getCount());
		// a second lookup of the same index finds the stream and announces no new one
		assertSame(stream, streams.getStreamClientless(src, "live"));

		streams.setStreamName(stream, "camera");
		assertSame(stream, streams.getStream("camera"));

		MediaStreamMapGroup group = new MediaStreamMapGroup();
		group.add("camera");
		group.add("camera_low");
		streams.addNameGroup(group);
		// Asking by the second name added shows that a group can be reached from any of its member
		// names.
		Set<MediaStreamMapGroup> groups = streams.getNameGroups("camera_low");
		assertTrue(groups.contains(group));

		// The name is cleared before the stream is removed by its index. The expected event list
		// still holds a single destroy for the two steps together.
		streams.clearStreamName("camera");
		assertNull(streams.getStream("camera"));
		streams.removeStream(src);
		assertEquals(0, streams.getCount());
		// Only one create appears although getStreamClientless ran twice, because the second call
		// found the existing stream.
		assertEquals("[create " + src + ", destroy " + src + "]", events.toString());
	}
}
