package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.IHTTPStreamerSmoothStreamerIndex;
import com.lanteza.wms.module.ModuleFunctions;
import com.lanteza.wms.stream.TestStubs;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class HTTPStreamerSessionSmoothStreamerTest
{
	/** two fragment requests of one session for one stream at once: the second waits for the first's index instead of opening its own */
	@Test
	public void concurrentRequestsShareOneIndex() throws Exception
	{
		final CountDownLatch bothOpening = new CountDownLatch(2);
		final HTTPStreamerApplicationContextSmoothStreamer appContext = new HTTPStreamerApplicationContextSmoothStreamer()
		{
			{
				appInstance = TestStubs.stub(IApplicationInstance.class, "getProperties", new WMSProperties(),
					"getApplication", TestStubs.stub(IApplication.class), "getModFunctions", new ModuleFunctions());
			}

			@Override
			public WMSProperties getProperties()
			{
				// opening an index reads the properties: hold the first opening until a second one starts, or a while
				bothOpening.countDown();
				try
				{
					bothOpening.await(500, TimeUnit.MILLISECONDS);
				}
				catch (InterruptedException e)
				{
				}
				return super.getProperties();
			}
		};
		final HTTPStreamerSessionSmoothStreamer session = new HTTPStreamerSessionSmoothStreamer();
		final IHTTPStreamerSmoothStreamerIndex[] first = new IHTTPStreamerSmoothStreamerIndex[1];
		Thread other = new Thread()
		{
			public void run()
			{
				first[0] = session.getIndex(session, appContext, "mp4", "sample.mp4", 0, 0);
			}
		};
		other.start();
		IHTTPStreamerSmoothStreamerIndex second = session.getIndex(session, appContext, "mp4", "sample.mp4", 0, 0);
		other.join();
		assertNotNull(second);
		assertSame(first[0], second);
	}
}
