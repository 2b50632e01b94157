/*
 * Tests multi-bitrate alignment against stores whose manifests are filled in place. Small helpers
 * build manifests of time map records and 10-second chunks and wrap them in proxy or stub stores.
 * Each test hands those stores to DvrMbrUtils, DvrChunkSpans, DvrMbrPlaylistAlignment with its
 * resolver, or DvrMbrAlignmentManager. The gap test creates an alignment and then appends to the
 * same manifests, so recalculateAlignment is what picks up the appended entries.
 */
package com.lanteza.wms.dvr.mbr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestTimeMapEntry;
import com.lanteza.wms.dvr.IDvrConstants.DvrTimeScale;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.TimeMapRecord;
import com.lanteza.wms.dvr.io.manifest.DvrInternalManifest;
import com.lanteza.wms.stream.TestStubs;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Multi-bitrate alignment: the time scale chosen for a set of stores, the order of spans and gaps, gaps filled
 * from another bitrate, and the alignments shared by lookups.
 */
public class DvrMbrAlignmentTest
{
	/**
	 * Builds a manifest with one time map record per packet time. Record i sits at chunk i with
	 * DVR time i*10000 and a third time of 1000000 + i*10000, so only the packet times can fall
	 * back.
	 */
	private IDvrStreamStore storeWithPacketTimes(long... packetTimes)
	{
		final DvrInternalManifest manifest = new DvrInternalManifest();
		List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		for (int i = 0; i < packetTimes.length; i++)
			entries.add(new DvrManifestTimeMapEntry(i, i, i * 10000, packetTimes[i], 1000000 + i * 10000, new TimeMapRecord(i * 10000, packetTimes[i], 1000000 + i * 10000)));
		manifest.addToManifest(entries);
		// The proxy answers getManifest and returns null for every other method, so calling a
		// method with a primitive return type on this store would throw NullPointerException.
		return (IDvrStreamStore)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {IDvrStreamStore.class}, new InvocationHandler()
		{
			public Object invoke(Object proxy, Method method, Object[] args)
			{
				return method.getName().equals("getManifest") ? manifest : null;
			}
		});
	}

	/** A video store named name that records into manifest. */
	private IDvrStreamStore store(String name, IDvrManifest manifest)
	{
		return TestStubs.stub(IDvrStreamStore.class, "getDvrManager", TestStubs.stub(IDvrStreamManager.class), "hasVideo", true,
				"getStreamName", name, "getContextStr", name, "getManifest", manifest);
	}

	/** A time map record at dvrTime for the given chunk, then count video chunks of 10 s from chunkIndex on. */
	private void record(DvrInternalManifest manifest, int timeMapIndex, int chunkIndex, int count, long dvrTime, long packetTime)
	{
		List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		// A negative timeMapIndex adds chunks only. For example, record(low, 0, 0, 3, 5000, 0)
		// adds a record at DVR 5000 and packet 0, then chunks 0 to 2 spanning DVR 5000-35000 with
		// packet starts 0, 10000 and 20000.
		if (timeMapIndex >= 0)
			entries.add(new DvrManifestTimeMapEntry(timeMapIndex, chunkIndex, dvrTime, packetTime, 1000000 + packetTime, new TimeMapRecord(dvrTime, packetTime, 1000000 + packetTime)));
		for (int i = 0; i < count; i++)
			entries.add(new DvrManifestChunkEntry(9, chunkIndex + i, dvrTime + i * 10000, dvrTime + (i + 1) * 10000, packetTime + i * 10000, 1000000 + packetTime + i * 10000, null));
		manifest.addToManifest(entries);
	}

	@Test
	public void alignsByPacketTimeUnlessAStoreWentBack()
	{
		// The third packet time of restarted (500) is below its second (10000), while steady rises
		// by 10000 each step. The pair of steady stores keeps packet time, and the mixed pair
		// switches to UTC time.
		IDvrStreamStore steady = storeWithPacketTimes(0, 10000, 20000);
		IDvrStreamStore restarted = storeWithPacketTimes(0, 10000, 500);
		assertEquals(DvrTimeScale.PACKET_TIME, DvrMbrUtils.chooseAlignmentTimeScale(Arrays.asList(steady, steady)));
		assertEquals(DvrTimeScale.UTC_TIME, DvrMbrUtils.chooseAlignmentTimeScale(Arrays.asList(steady, restarted)));
	}

	@Test
	public void ordersSpansAndGapsOnTheAlignmentScale()
	{
		DvrChunkSpans spans = new DvrChunkSpans("myStream_0");
		DvrChunkSpan first = new DvrChunkSpan(0, 4, 10000, 0, 0, 1000000);
		DvrChunkSpan second = new DvrChunkSpan(5, 9, 10000, 10000, 30000, 1030000);
		spans.addSpan(first);
		spans.addSpan(second);
		DvrSpanGap between = new DvrSpanGap(DvrTimeScale.PACKET_TIME, 10000, 30000);
		DvrSpanGap after = new DvrSpanGap(DvrTimeScale.PACKET_TIME, 40000, 50000);
		// The later gap is added first, yet the list comes out by position on the packet-time
		// scale: span at 0, gap 10000-30000, span at 30000, gap 40000-50000. So getSpansAndGaps
		// orders by time, not by insertion.
		spans.addGap(after);
		spans.addGap(between);

		List<Object> list = spans.getSpansAndGaps(DvrTimeScale.PACKET_TIME);
		assertEquals(Arrays.<Object>asList(first, between, second, after), list);
		assertSame(first, spans.getFirstSpan());
		assertSame(second, spans.getLastSpan());
	}

	@Test
	public void recalculationFillsAGapWithTheOffsetToTheOtherBitrate()
	{
		// the low bitrate's DVR times run 5 s later than the high one's
		DvrInternalManifest low = new DvrInternalManifest();
		DvrInternalManifest high = new DvrInternalManifest();
		// Both stores record chunks 0-2 at packet times 0, 10000 and 20000, low at DVR 5000 and
		// high at DVR 0.
		record(low, 0, 0, 3, 5000, 0);
		record(high, 0, 0, 3, 0, 0);
		// Bitrates pair with stores by list position: 100 with the low store, 200 with the high
		// one.
		DvrMbrPlaylistAlignment alignment = new DvrMbrPlaylistAlignment(Arrays.asList(100L, 200L), Arrays.asList(store("gapLow", low), store("gapHigh", high)));
		new DvrMbrAlignmentResolver(alignment).createAlignment();

		// the high bitrate misses packet times 30-50 s, which the low one recorded
		record(low, -1, 3, 3, 35000, 30000);
		// Low continues with chunks 3-5 at packet times 30000-50000 and adds no time map record.
		// High adds time map record 1 at chunk 3 with packet time 50000, the start of low's chunk
		// 5.
		record(high, 1, 3, 1, 30000, 50000);
		alignment.recalculateAlignment();

		// The entry of bitrate 200 gets alternatives at 3 and 4, each with delta -5000. That is 0
		// - 5000, the high store's DVR time minus the low one's at packet time 0.
		DvrPlaylistAlignmentEntry entry = alignment.getAlignmentByBitrate(200L);
		assertTrue(entry.hasAlternative(3) && entry.hasAlternative(4));
		assertEquals(-5000, entry.getStoreDelta(3));
		assertEquals(-5000, entry.getStoreDelta(4));
	}

	@Test
	public void concurrentLookupsOfOneStoreSetShareOneAlignment() throws Exception
	{
		// asking for the store's manager waits (1 s at most) until both lookups ask
		final IDvrStreamStore plain = store("concurrentLookups", new DvrInternalManifest());
		// Every call, getDvrManager included, is forwarded to plain by reflection, so the proxy
		// acts like the stub apart from the hold.
		final CountDownLatch arrived = new CountDownLatch(2);
		final IDvrStreamStore store = (IDvrStreamStore)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {IDvrStreamStore.class}, new InvocationHandler()
		{
			public Object invoke(Object proxy, Method method, Object[] args) throws Exception
			{
				if (method.getName().equals("getDvrManager"))
				{
					arrived.countDown();
					arrived.await(1, TimeUnit.SECONDS);
				}
				return method.invoke(plain, args);
			}
		});
		// Each thread writes only its own slot, and join makes those writes visible to the test
		// thread before the asserts.
		final IDvrMbrPlaylistAlignment[] found = new IDvrMbrPlaylistAlignment[2];
		Thread[] threads = new Thread[2];
		for (int i = 0; i < 2; i++)
		{
			final int n = i;
			threads[i] = new Thread()
			{
				public void run()
				{
					found[n] = DvrMbrAlignmentManager.getDvrMbrPlaylistAlignment(null, Arrays.asList(100L), Arrays.asList(store));
				}
			};
			threads[i].start();
		}
		for (Thread thread : threads)
			thread.join();
		// Both threads get the same object, and a later lookup by the name the stub reports from
		// getStreamName finds it too.
		assertSame(found[0], found[1]);
		assertSame(found[0], DvrMbrAlignmentManager.getDvrMbrPlaylistAlignment("concurrentLookups"));
	}
}
