/*
 * Converts timestamps between the DVR, packet and UTC clocks, using the time map entries held in
 * this channel manifest. Each entry carries a TimeMapRecord that ties together one point on all
 * three clocks. A conversion finds the record that governs the query time: the last record at or
 * before that time on the source clock. It then adds the query's offset from that record to the
 * record's value on the target clock. The list getters copy matching entries while holding this
 * object's monitor, so callers get a snapshot rather than a live view.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;

public class DvrTimeMap extends DvrChannelManifest implements IDvrTimeMap
{
	private static final Class<DvrTimeMap> logClass = DvrTimeMap.class;
	
	/**
	 * Default constructor creates DVR TimeMap object
	 */
	public DvrTimeMap()
	{
		super(998, false, 1, 0);
	}

	@Override
	public List<TimeMapRecord> getTimeMap()
	{
		ArrayList<TimeMapRecord> recList = new ArrayList<TimeMapRecord>();
		// The copy is built under this object's lock, so it stays consistent with other code that
		// synchronizes on the same manifest while changing the recorded index map.
		synchronized(this)
		{
			try
			{
				// Only time map entries are kept and other entry kinds are skipped. If iteration
				// throws, the error is logged and the entries collected so far are still returned.
				for(DvrManifestEntry entry : getRecordedIndexMap().values())
				{
					if (entry instanceof DvrManifestTimeMapEntry)
						recList.add(((DvrManifestTimeMapEntry)entry).getTimeMapping());
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.copyValueOf("", 25 + 66), FileChunk.equals(15 * 17, ""), contextStr, type, e.getMessage()), e);
				e.printStackTrace();
			}
		}
		return recList;
	}

	@Override
	public List<DvrManifestTimeMapEntry> getTimeMapEntries()
	{
		ArrayList<DvrManifestTimeMapEntry> recList = new ArrayList<DvrManifestTimeMapEntry>();
		synchronized(this)
		{
			try
			{
				for(DvrManifestEntry entry : getRecordedIndexMap().values())
				{
						if (entry instanceof DvrManifestTimeMapEntry)
							recList.add((DvrManifestTimeMapEntry)entry);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.copyValueOf("", 33 * 29), FileChunk.equals(111 + 19, ""), contextStr, e.getMessage()), e);
				e.printStackTrace();
			}
		}
		return recList;
	}

	@Override
	public List<DvrManifestTimeMapEntry> getTimeMapEntries(long tailTimeInMs)
	{
		ArrayList<DvrManifestTimeMapEntry> recList = new ArrayList<DvrManifestTimeMapEntry>();
		synchronized(this)
		{
			try
			{
				// Limits the scan to the recorded time map tail starting at tailTimeInMs, passing
				// true as the second argument.
				for(DvrManifestEntry entry : getRecordedTimeMapTail(tailTimeInMs, true).values())
				{
					if (entry instanceof DvrManifestTimeMapEntry)
						recList.add((DvrManifestTimeMapEntry)entry);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.copyValueOf("", 508 / 73), FileChunk.equals(-28 - 8, ""), contextStr, type, tailTimeInMs, e.getMessage()), e);
				e.printStackTrace();
			}
		}
		return recList;
	}
	public List<DvrManifestTimeMapEntry> getTimeMapEntries(long startTimeMs, long endTimeMs)
	{
		ArrayList<DvrManifestTimeMapEntry> recList = new ArrayList<DvrManifestTimeMapEntry>();
		synchronized(this)
		{
			try
			{
				// Uses the recorded sub-map between the two times, passing true for the start
				// bound and false for the end bound.
				for(DvrManifestEntry entry : getRecordedTimeSubMap(startTimeMs, true, endTimeMs, false).values())
				{
					if (entry instanceof DvrManifestTimeMapEntry)
						recList.add((DvrManifestTimeMapEntry)entry);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.copyValueOf("", 65 - 22), FileChunk.equals(49 * 51, ""), contextStr, type, startTimeMs, endTimeMs, e.getMessage()), e);
				e.printStackTrace();
			}
		}
		return recList;
	}	

	public long utcToDvr(final long utcTime)
	{
		final TimeMapRecord rec = getTimeMappingByUtc(utcTime);
		// -1 is returned when no record lies at or before utcTime, including when every record is
		// later than the query.
		long ret = -1;
		if (rec != null)
		{
			// Example: a record with utc 1000 and dvr 50, queried with utcTime 1500, gives delta
			// 500 and a result of 550.
			long delta = utcTime - rec.utcTimecode;
			ret = rec.dvrTime + delta;
		}
		return ret;
	}
	

	public long toDvr(final long time, final IDvrConstants.DvrTimeScale scale)
	{
		if(scale == IDvrConstants.DvrTimeScale.UTC_TIME)
			return utcToDvr(time);
		else if(scale == IDvrConstants.DvrTimeScale.PACKET_TIME)
			return ptToDvr(time);
		else if(scale == IDvrConstants.DvrTimeScale.DVR_TIME)
			return time;
			
		// A scale that matches none of the three cases falls through and returns the time
		// unchanged.
		return time;
	}
	
	public long ptToDvr(final long packetTime)
	{
		final TimeMapRecord rec = getTimeMappingByPacketTime(packetTime);
		long ret = -1;
		if (rec != null)
		{
			long delta = packetTime - rec.packetTimecode;
			ret = rec.dvrTime + delta;
		}
		return ret;
	}
	
	public long dvrToUtc(final long dvrTime)
	{
		final TimeMapRecord rec = getTimeMappingByDvrTime(dvrTime);
		long ret = -1;
		if (rec != null)
		{
			// Example: a record with dvr 200 and utc 10000, queried with dvrTime 250, gives 10050.
			long delta = dvrTime - rec.dvrTime;
			ret = rec.utcTimecode + delta;
		}
		return ret;
	}

	public boolean containsTime(final long time, final IDvrConstants.DvrTimeScale scale)
	{
		// This is false for an unknown scale, and false when no record lies at or before the time
		// on that scale.
		return getTimeMapping(time, scale) != null;
	}
	
	public long dvrToPt(final long dvrTime)
	{
		final TimeMapRecord rec = getTimeMappingByDvrTime(dvrTime);
		long ret = -1;
		if (rec != null)
		{
			long delta = dvrTime - rec.dvrTime;
			ret = rec.packetTimecode + delta;
		}
		return ret;
	}

	protected TimeMapRecord getTimeMappingByDvrTime(long dvrTime)
	{
		final DvrManifestTimeMapEntry timemapEntry = (DvrManifestTimeMapEntry)this.getRecordedEntryStartingBeforeTime(dvrTime, true);
		return timemapEntry.getTimeMapping();
	}
	
	protected TimeMapRecord getTimeMapping(long qTime, final IDvrConstants.DvrTimeScale scale)
	{
		if(scale == IDvrConstants.DvrTimeScale.DVR_TIME)
		{
			return getTimeMappingByDvrTime(qTime);
		}
		else if(scale == IDvrConstants.DvrTimeScale.PACKET_TIME)
		{
			return getTimeMappingByPacketTime(qTime);
		}
		else if(scale == IDvrConstants.DvrTimeScale.UTC_TIME)
		{
			return getTimeMappingByUtc(qTime);
		}
		// Any scale other than the three handled ones yields no mapping.
		return null;
	}
	
	protected TimeMapRecord getTimeMappingByPacketTime(final long packetTime)
	{
		TimeMapRecord lastRec = null;
		// This is a linear scan that assumes the entries come in ascending packet-timecode order.
		// Example: with records at 0, 100 and 200, a query of 150 returns the 100 record, -5
		// returns null, and 500 returns the 200 record.
		for(DvrManifestEntry recordedEntry : getRecordedEntries())
		{
			if(recordedEntry instanceof DvrManifestTimeMapEntry)
			{
				TimeMapRecord rec = ((DvrManifestTimeMapEntry)recordedEntry).getTimeMapping();
				if (rec.getPacketTimecode() > packetTime)
					return lastRec;
				
				lastRec = rec;
			}
		}
		return lastRec;
	}
	
	protected TimeMapRecord getTimeMappingByUtc(final long utcTime)
	{
		TimeMapRecord lastRec = null;
		// This uses the same ascending-order scan as the packet lookup, but compares UTC
		// timecodes. It returns the last record not later than utcTime, or null if the first
		// record is already later.
		for(DvrManifestEntry recordedEntry : this.getRecordedEntries())
		{
			if(recordedEntry instanceof DvrManifestTimeMapEntry)
			{
				TimeMapRecord rec = ((DvrManifestTimeMapEntry)recordedEntry).getTimeMapping();
				if (rec.getUtcTimecode() > utcTime)
					return lastRec;
				lastRec = rec;
			}
		}		
		return lastRec;
	}
}
