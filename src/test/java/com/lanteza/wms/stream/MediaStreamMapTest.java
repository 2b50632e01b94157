package com.lanteza.wms.stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.module.ModuleFunctions;
import com.lanteza.wms.stream.live.MediaStreamLive;
import com.lanteza.wms.stream.live.MediaStreamLivePlay;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.StreamList;
import com.lanteza.wms.vhost.ThreadPool;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.Test;

public class MediaStreamMapTest
{
	/** an interface whose named methods answer the given values (an Object[] holds a value set later) and all others their type's default */
	private static <T> T stub(Class<T> type, final Object... answers)
	{
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class[] {type}, new InvocationHandler()
		{
			public Object invoke(Object proxy, Method method, Object[] args)
			{
				for (int i = 0; i < answers.length; i += 2)
				{
					if (method.getName().equals(answers[i]))
						return answers[i + 1] instanceof Object[] ? ((Object[])answers[i + 1])[0] : answers[i + 1];
				}
				Class<?> returnType = method.getReturnType();
				if (returnType == boolean.class)
					return Boolean.FALSE;
				if (returnType == int.class)
					return Integer.valueOf(0);
				if (returnType == long.class)
					return Long.valueOf(0);
				return null;
			}
		}));
	}

	@Test
	public void streamsAreCreatedByTypeFoundByNameCountedAndRemoved()
	{
		StreamList streamTypes = new StreamList();
		streamTypes.getStreamDefs().put("live", new StreamItem("live", MediaStreamLive.class.getName(), MediaStreamLivePlay.class.getName()));
		Object[] threadPool = new Object[1];
		IVHost vhost = stub(IVHost.class, "getThreadPool", threadPool, "getStreamTypes", streamTypes);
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

		int src = streams.getNextStreamIndex();
		IMediaStream stream = streams.getStreamClientless(src, "live");
		assertTrue(stream instanceof MediaStreamLive);
		assertTrue(stream.getPlayer() instanceof MediaStreamLivePlay);
		assertSame(stream, stream.getPlayer().getParent());
		assertEquals(1, streams.getCount());

		streams.setStreamName(stream, "camera");
		assertSame(stream, streams.getStream("camera"));

		MediaStreamMapGroup group = new MediaStreamMapGroup();
		group.add("camera");
		group.add("camera_low");
		streams.addNameGroup(group);
		Set<MediaStreamMapGroup> groups = streams.getNameGroups("camera_low");
		assertTrue(groups.contains(group));

		streams.clearStreamName("camera");
		assertNull(streams.getStream("camera"));
		streams.removeStream(src);
		assertEquals(0, streams.getCount());
		assertEquals("[create " + src + ", destroy " + src + "]", events.toString());
	}
}
