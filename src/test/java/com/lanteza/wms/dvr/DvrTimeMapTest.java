/*
 * Checks how a manifest's time map turns packet and UTC times into DVR times when the timeline has
 * two mapping records. Each lookup uses the last record at or before the given time and adds the
 * offset from that record. The tests also convert whole playlist requests and follow a
 * DvrTimeMapper across a reset.
 */
package com.lanteza.wms.dvr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.dvr.IDvrConstants.DvrTimeScale;
import com.lanteza.wms.dvr.io.manifest.DvrInternalManifest;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * Time map lookups of a store manifest: packet and UTC times onto the DVR timeline, across a time reset.
 */
public class DvrTimeMapTest
{
	private static DvrInternalManifest manifestWithReset()
	{
		// DVR 0 = packet 5000 = UTC 1000000; after a reset (the packet time jumped on), DVR 10000 = packet 60000 = UTC 1030000
		List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		// The first record ties DVR 0 to packet 5000 and UTC 1000000.
		entries.add(new DvrManifestTimeMapEntry(0, 0, 0, 5000, 1000000, new TimeMapRecord(0, 5000, 1000000)));
		// The second record starts the timeline again after a packet-time jump.
		entries.add(new DvrManifestTimeMapEntry(1, 5, 10000, 60000, 1030000, new TimeMapRecord(10000, 60000, 1030000)));
		DvrInternalManifest manifest = new DvrInternalManifest();
		manifest.addToManifest(entries);
		return manifest;
	}

	@Test
	public void looksUpTimesOnEachScale()
	{
		IDvrTimeMap timeMap = manifestWithReset().getTimeMap();
		// 1002000 - 1000000 = 2000 after the first record.
		assertEquals(2000, timeMap.toDvr(1002000, DvrTimeScale.UTC_TIME));
		// 1032000 is past the second record: 10000 + (1032000 - 1030000) = 12000.
		assertEquals(12000, timeMap.toDvr(1032000, DvrTimeScale.UTC_TIME));
		// 7000 - 5000 = 2000.
		assertEquals(2000, timeMap.toDvr(7000, DvrTimeScale.PACKET_TIME));
		// 60300 - 60000 + 10000 = 10300.
		assertEquals(10300, timeMap.toDvr(60300, DvrTimeScale.PACKET_TIME));
		// A time that is already on the DVR scale comes back unchanged.
		assertEquals(777, timeMap.toDvr(777, DvrTimeScale.DVR_TIME));
		assertTrue(timeMap.containsTime(1005000, DvrTimeScale.UTC_TIME));
		// 999999 is before the first record's UTC start, so it is outside the map.
		assertFalse(timeMap.containsTime(999999, DvrTimeScale.UTC_TIME));
	}

	@Test
	public void convertsPlaylistRequestsToDvrTime()
	{
		IDvrTimeMap timeMap = manifestWithReset().getTimeMap();

		DvrPlaylistRequest utcRequest = new DvrPlaylistRequest(DvrTimeScale.UTC_TIME);
		utcRequest.setPlaylistStart(1003000);
		utcRequest.setPlaylistEnd(1031000);
		// Both ends are mapped and the returned request is on the DVR scale.
		DvrPlaylistRequest converted = DvrTimeScaleUtils.convertToDvrTimeScale(timeMap, utcRequest);
		assertEquals(DvrTimeScale.DVR_TIME, converted.getTimeScale());
		assertEquals(3000, converted.getPlaylistStart());
		// 1031000 falls after the second record: 10000 + 1000 = 11000.
		assertEquals(11000, converted.getPlaylistEnd());

		// a start before anything recorded starts at the beginning; a DVR request is left as it is
		DvrPlaylistRequest early = new DvrPlaylistRequest(DvrTimeScale.UTC_TIME);
		early.setPlaylistStart(5);
		// UTC 5 is before every record, so the start is clamped to DVR 0.
		assertEquals(0, DvrTimeScaleUtils.convertToDvrTimeScale(timeMap, early).getPlaylistStart());
		DvrPlaylistRequest dvrRequest = new DvrPlaylistRequest();
		// A request already on the DVR scale is returned as the same object, not a copy.
		assertSame(dvrRequest, DvrTimeScaleUtils.convertToDvrTimeScale(timeMap, dvrRequest));
	}

	@Test
	public void mapperFollowsPacketTimesFromItsMapping()
	{
		// setMapping ties DVR 4000 to packet 90000, so 90500 maps to 4000 + 500 = 4500.
		DvrTimeMapper mapper = new DvrTimeMapper(4000);
		mapper.setMapping(4000, 90000);
		assertEquals(4500, mapper.getDvrTime(90500));

		// after a reset the next packet continues the timeline where it stopped
		mapper.resetNextDvrTime(6000);
		assertEquals(6000, mapper.getDvrTime(10));
		assertEquals(6100, mapper.getDvrTime(110));
		assertNotNull(mapper.toString());
	}
}
