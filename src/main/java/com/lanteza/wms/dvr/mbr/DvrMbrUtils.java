/*
 * Chooses the time scale on which the chunks of several bitrate stores are lined up: a single
 * backward or repeated packet time in the time map of any store moves the whole set to UTC time.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.IDvrTimeMap;
import com.lanteza.wms.dvr.TimeMapRecord;

import java.util.List;

public class DvrMbrUtils
{
	/**
	 * True when the packet times of the store's time map only go forward, so that the
	 * store's chunks can be lined up with other bitrates by packet time.
	 */
	public static boolean arePacketTimesIncreasing(IDvrStreamStore store)
	{
		// A missing store, manifest or time map counts as increasing, so it never forces UTC.
		if (store == null)
			return true;
		IDvrManifest manifest = store.getManifest();
		if (manifest == null)
			return true;
		IDvrTimeMap timeMap = manifest.getTimeMap();
		if (timeMap == null)
			return true;

		List<TimeMapRecord> records = timeMap.getTimeMap();
		TimeMapRecord prev = null;
		for (TimeMapRecord rec : records)
		{
			// Equal times count as not increasing: records with packet times 0, 2000, 2000 give
			// false.
			if (prev != null && rec.packetTimecode <= prev.packetTimecode)
				return false;
			prev = rec;
		}
		return true;
	}

	/**
	 * Packet time, unless one of the stores has packet times that go back: then UTC time.
	 */
	public static IDvrConstants.DvrTimeScale chooseAlignmentTimeScale(List<IDvrStreamStore> stores)
	{
		// A null or empty list gives packet time.
		if (stores != null)
		{
			for (IDvrStreamStore store : stores)
			{
				if (!arePacketTimesIncreasing(store))
					return IDvrConstants.DvrTimeScale.UTC_TIME;
			}
		}
		return IDvrConstants.DvrTimeScale.PACKET_TIME;
	}
}
