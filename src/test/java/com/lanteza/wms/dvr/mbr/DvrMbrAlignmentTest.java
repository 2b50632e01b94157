/*
 * Tests the multi-bitrate helpers: which time scale is chosen to line stores up, and how a
 * DvrChunkSpans orders its spans and gaps. The stores are proxies that answer only getManifest,
 * with a manifest built from given packet times.
 */
package com.lanteza.wms.dvr.mbr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestTimeMapEntry;
import com.lanteza.wms.dvr.IDvrConstants.DvrTimeScale;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.TimeMapRecord;
import com.lanteza.wms.dvr.io.manifest.DvrInternalManifest;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * Multi-bitrate alignment: the time scale chosen for a set of stores, and the order of spans and gaps.
 */
public class DvrMbrAlignmentTest
{
	/**
	 * Entry i has DVR time i * 10000, the given packet time, and UTC time 1000000 + i * 10000. The
	 * UTC times always rise even when the packet times do not.
	 */
	private IDvrStreamStore storeWithPacketTimes(long... packetTimes)
	{
		final DvrInternalManifest manifest = new DvrInternalManifest();
		List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		for (int i = 0; i < packetTimes.length; i++)
			entries.add(new DvrManifestTimeMapEntry(i, i, i * 10000, packetTimes[i], 1000000 + i * 10000, new TimeMapRecord(i * 10000, packetTimes[i], 1000000 + i * 10000)));
		manifest.addToManifest(entries);
		// Any call other than getManifest returns null, so only code that reads the manifest can
		// use these stores.
		return (IDvrStreamStore)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {IDvrStreamStore.class}, new InvocationHandler()
		{
			public Object invoke(Object proxy, Method method, Object[] args)
			{
				return method.getName().equals("getManifest") ? manifest : null;
			}
		});
	}

	@Test
	public void alignsByPacketTimeUnlessAStoreWentBack()
	{
		IDvrStreamStore steady = storeWithPacketTimes(0, 10000, 20000);
		// The third packet time drops from 10000 to 500, so this store's packet times go back.
		IDvrStreamStore restarted = storeWithPacketTimes(0, 10000, 500);
		assertEquals(DvrTimeScale.PACKET_TIME, DvrMbrUtils.chooseAlignmentTimeScale(Arrays.asList(steady, steady)));
		// A single store whose packet times go back moves the choice from packet time to UTC time.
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
		// The gaps are added out of order; the list comes back ordered on the requested scale.
		spans.addGap(after);
		spans.addGap(between);

		List<Object> list = spans.getSpansAndGaps(DvrTimeScale.PACKET_TIME);
		// Spans and gaps are interleaved by time: the first span, the gap from 10000 to 30000, the
		// second span, then the trailing gap.
		assertEquals(Arrays.<Object>asList(first, between, second, after), list);
		assertSame(first, spans.getFirstSpan());
		assertSame(second, spans.getLastSpan());
	}
}
