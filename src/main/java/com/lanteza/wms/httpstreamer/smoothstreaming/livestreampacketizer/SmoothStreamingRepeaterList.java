package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** The repeater items of one track (8 audio, 9 video) in order, numbered by sequence, trimmed with the fragments they describe. */
public class SmoothStreamingRepeaterList
{
	private Object lock = null;
	private int type = 0;
	private long nextSequence = 0;
	private List<SmoothStreamingRepeaterHolder> items = new ArrayList<SmoothStreamingRepeaterHolder>();

	public SmoothStreamingRepeaterList(Object lock, int type)
	{
		this.lock = lock;
		this.type = type;
	}

	public void addRepeaterItem(SmoothStreamingRepeaterHolder item)
	{
		synchronized(lock)
		{
			item.setSequence(nextSequence++);
			items.add(item);
		}
	}

	public long getRepeaterLastSeqence()
	{
		synchronized(lock)
		{
			return items.isEmpty() ? -1 : items.get(items.size() - 1).getSequence();
		}
	}

	/** Adds the items after lastSequence (all items when lastSequence < 0). */
	public void getRepeaterItems(List<SmoothStreamingRepeaterHolder> holders, long lastSequence)
	{
		synchronized(lock)
		{
			for (SmoothStreamingRepeaterHolder item : items)
			{
				if (lastSequence < 0 || item.getSequence() > lastSequence)
					holders.add(item);
			}
		}
	}

	/**
	 * Drops the items of the oldest fragments that start more than targetDuration (milliseconds) before
	 * minLastStartTimecode, keeping the items of at least minCount fragments.
	 */
	public void trim(int minCount, int targetDuration, long minLastStartTimecode)
	{
		synchronized(lock)
		{
			Set<Long> startTimes = new LinkedHashSet<Long>();
			for (SmoothStreamingRepeaterHolder item : items)
			{
				if (item.getRepeaterType() >= SmoothStreamingRepeaterHolder.REPEATER_START && item.getRepeaterType() <= SmoothStreamingRepeaterHolder.REPEATER_END)
					startTimes.add(new Long(item.getStartTime()));
			}
			if (startTimes.size() <= minCount || minLastStartTimecode < 0)
				return;

			long cutoff = minLastStartTimecode - (long)targetDuration * 10000L;
			List<Long> ordered = new ArrayList<Long>(startTimes);
			Set<Long> drop = new LinkedHashSet<Long>();
			for (int i = 0; i < ordered.size() - minCount; i++)
			{
				if (ordered.get(i).longValue() < cutoff)
					drop.add(ordered.get(i));
			}
			if (drop.isEmpty())
				return;

			List<SmoothStreamingRepeaterHolder> kept = new ArrayList<SmoothStreamingRepeaterHolder>();
			for (SmoothStreamingRepeaterHolder item : items)
			{
				boolean fragmentItem = item.getRepeaterType() >= SmoothStreamingRepeaterHolder.REPEATER_START && item.getRepeaterType() <= SmoothStreamingRepeaterHolder.REPEATER_END;
				if (fragmentItem && drop.contains(new Long(item.getStartTime())))
					continue;
				kept.add(item);
			}
			items = kept;
		}
	}
}
