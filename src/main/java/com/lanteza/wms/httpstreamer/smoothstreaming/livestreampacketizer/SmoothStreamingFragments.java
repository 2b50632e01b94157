/*
 * Stores one track's finished fragments in a map sorted by start time, so the first and last keys
 * give the oldest and newest. Every method synchronizes on one lock object. getLock hands it out
 * so a caller can hold it across several calls. trim keeps the store bounded, while the time
 * queries and getFragmentBytes serve manifests and fragment requests.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.util.PacketFragmentList;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * The finished fragments of one track (8 audio, 9 video, 18 data) by start time, in 100ns units.
 * Old fragments are dropped once more than the buffer target duration (and minimum count) is held.
 */
public class SmoothStreamingFragments
{
	private int type = 0;
	private Object lock = new Object();
	private SortedMap<Long, SmoothStreamingFragment> fragments = new TreeMap<Long, SmoothStreamingFragment>();
	private String contextStr = "";

	/**
	 * Durations are in milliseconds; trim multiplies by 10000 to compare them with 100ns
	 * timecodes, so 50 * 1000 is 50 seconds.
	 */
	private int smoothBufferTargetDuration = 50 * 1000;
	private int smoothBufferMinFragmentCount = 4;
	private int smoothManifestTargetDuration = 24 * 1000;
	private int smoothManifestMinFragmentCount = 4;

	public SmoothStreamingFragments(int type)
	{
		this.type = type;
	}

	public Object getLock()
	{
		return lock;
	}

	public void setContextStr(String contextStr)
	{
		this.contextStr = contextStr;
	}

	public void setSmoothBufferTargetDuration(int smoothBufferTargetDuration)
	{
		this.smoothBufferTargetDuration = smoothBufferTargetDuration;
	}

	public void setSmoothBufferMinFragmentCount(int smoothBufferMinFragmentCount)
	{
		this.smoothBufferMinFragmentCount = smoothBufferMinFragmentCount;
	}

	public void setSmoothManifestTargetDuration(int smoothManifestTargetDuration)
	{
		this.smoothManifestTargetDuration = smoothManifestTargetDuration;
	}

	public void setSmoothManifestMinFragmentCount(int smoothManifestMinFragmentCount)
	{
		this.smoothManifestMinFragmentCount = smoothManifestMinFragmentCount;
	}

	public void addFragment(long startTimecode, SmoothStreamingFragment fragment)
	{
		synchronized(lock)
		{
			// The key is the start time passed in, not the fragment's own start, and a second
			// fragment at the same key replaces the first.
			fragments.put(new Long(startTimecode), fragment);
		}
	}

	public void clear()
	{
		synchronized(lock)
		{
			fragments.clear();
		}
	}

	public int size()
	{
		synchronized(lock)
		{
			return fragments.size();
		}
	}

	/** Drops the oldest fragments that lie more than the buffer target before the reference start time. */
	public void trim(long minLastStartTimecode)
	{
		synchronized(lock)
		{
			if (fragments.isEmpty())
				return;
			// A positive argument sets the reference point, and zero or less uses this track's
			// newest start.
			long reference = minLastStartTimecode > 0 ? minLastStartTimecode : fragments.lastKey().longValue();
			// Example: a reference of 600,000,000 (60 s) and a target of 50,000 ms give a cutoff
			// of 600,000,000 - 500,000,000 = 100,000,000 (10 s).
			long cutoff = reference - (long)smoothBufferTargetDuration * 10000L;
			// Removes from the oldest end while more than the minimum count remains and the oldest
			// starts before the cutoff. At least smoothBufferMinFragmentCount fragments therefore
			// survive whenever that many were held.
			while (fragments.size() > smoothBufferMinFragmentCount && fragments.firstKey().longValue() < cutoff)
				fragments.remove(fragments.firstKey());
		}
	}

	public long getLastStartTimecode()
	{
		synchronized(lock)
		{
			return fragments.isEmpty() ? -1 : fragments.lastKey().longValue();
		}
	}

	public long getDuration()
	{
		synchronized(lock)
		{
			if (fragments.isEmpty())
				return 0;
			// The span runs from the oldest start key to the newest fragment's stop time.
			return fragments.get(fragments.lastKey()).getStopTimecode() - fragments.firstKey().longValue();
		}
	}

	public SmoothStreamingMediaInfoAudio getMediaInfoAudio()
	{
		synchronized(lock)
		{
			SmoothStreamingMediaInfoAudio mediaInfo = null;
			// Walks in start order and keeps the last non-null info, so the newest fragment that
			// has one wins; the result is null if none has one. getMediaInfoVideo follows the same
			// rule.
			for (SmoothStreamingFragment fragment : fragments.values())
			{
				if (fragment.getMediaInfoAudio() != null)
					mediaInfo = fragment.getMediaInfoAudio();
			}
			return mediaInfo;
		}
	}

	public SmoothStreamingMediaInfoVideo getMediaInfoVideo()
	{
		synchronized(lock)
		{
			SmoothStreamingMediaInfoVideo mediaInfo = null;
			for (SmoothStreamingFragment fragment : fragments.values())
			{
				if (fragment.getMediaInfoVideo() != null)
					mediaInfo = fragment.getMediaInfoVideo();
			}
			return mediaInfo;
		}
	}

	/** {first start, last stop, duration of the last minCount fragments}, or null when empty. */
	public long[] getStartStopTimecodes(int minCount)
	{
		synchronized(lock)
		{
			if (fragments.isEmpty())
				return null;
			List<SmoothStreamingFragment> list = new ArrayList<SmoothStreamingFragment>(fragments.values());
			long start = list.get(0).getStartTimecode();
			long stop = list.get(list.size() - 1).getStopTimecode();
			// A minCount below 1 counts as 1. Example: five 2 s fragments from 0 with minCount 3
			// give first index 2, which starts at 40,000,000. The stop is 100,000,000, so the
			// third value is 60,000,000.
			int first = Math.max(0, list.size() - Math.max(minCount, 1));
			long minDuration = stop - list.get(first).getStartTimecode();
			return new long[] {start, stop, minDuration};
		}
	}

	/** {start, stop} of the fragments that start in [startTime, stopTime) (all when startTime < 0), at least the last minCount. */
	public List<long[]> getTimeInfo(long startTime, long stopTime, int minCount)
	{
		List<long[]> times = new ArrayList<long[]>();
		synchronized(lock)
		{
			List<SmoothStreamingFragment> list = new ArrayList<SmoothStreamingFragment>(fragments.values());
			// Starting past the end means that, when no fragment qualifies, the range is empty and
			// the minCount fallback decides.
			int firstIndex = list.size();
			for (int i = 0; i < list.size(); i++)
			{
				SmoothStreamingFragment fragment = list.get(i);
				if (startTime < 0 || (fragment.getStartTimecode() >= startTime && (stopTime < 0 || fragment.getStartTimecode() < stopTime)))
				{
					firstIndex = i;
					break;
				}
			}
			int lastIndex = firstIndex;
			// A negative startTime or stopTime leaves the range open to the end.
			while (lastIndex < list.size() && (startTime < 0 || stopTime < 0 || list.get(lastIndex).getStartTimecode() < stopTime))
				lastIndex++;
			// Too few fragments in range fall back to the last minCount. Example: with starts at
			// 0, 2, 4 and 6 s, the range [2 s, 5 s) holds two; with minCount 3 the result is the
			// fragments at 2, 4 and 6 s. An empty store always gives an empty list.
			if (lastIndex - firstIndex < minCount)
			{
				lastIndex = list.size();
				firstIndex = Math.max(0, lastIndex - minCount);
			}
			for (int i = firstIndex; i < lastIndex; i++)
				times.add(new long[] {list.get(i).getStartTimecode(), list.get(i).getStopTimecode()});
		}
		return times;
	}

	public PacketFragmentList getFragmentBytes(long timecode, boolean isVOD)
	{
		return getFragmentBytes(timecode, isVOD, 0);
	}

	/** The bytes of the fragment that starts at timecode, or within tolerance (milliseconds) of it. */
	public PacketFragmentList getFragmentBytes(long timecode, boolean isVOD, int tolerance)
	{
		synchronized(lock)
		{
			SmoothStreamingFragment fragment = fragments.get(new Long(timecode));
			if (fragment == null && tolerance > 0)
			{
				// Tolerance is in milliseconds, and the + 1 with a strict compare admits deltas up
				// to exactly tolerance * 10000. Example: tolerance 5 allows 50,000 units. Among
				// several matches the nearest wins, and ties go to the earlier start.
				long best = (long)tolerance * 10000L + 1;
				Iterator<Map.Entry<Long, SmoothStreamingFragment>> it = fragments.entrySet().iterator();
				while (it.hasNext())
				{
					Map.Entry<Long, SmoothStreamingFragment> entry = it.next();
					long delta = Math.abs(entry.getKey().longValue() - timecode);
					if (delta < best)
					{
						best = delta;
						fragment = entry.getValue();
					}
				}
			}
			// Returns the fragment's own list, or null when nothing matches.
			return fragment == null ? null : fragment.getFragmentList();
		}
	}

	public String toString()
	{
		return "SmoothStreamingFragments[" + contextStr + " type:" + type + " count:" + size() + " manifest:" + smoothManifestTargetDuration + "/" + smoothManifestMinFragmentCount + "]";
	}
}
