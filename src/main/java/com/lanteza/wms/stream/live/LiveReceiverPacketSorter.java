/*
 * Entries hold a packet, its arrival time and a running sequence number. getPackets finds the
 * highest timecode among packets that have waited at least the delay. It then releases every
 * packet at or below that timecode, including ones that arrived too recently, and sorts them.
 * Packets above it stay for a later call.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Puts the audio, video and data packets of a live stream, which may arrive out of
 * order, back in timecode order. Packets wait in the sorter for a delay; then every
 * packet up to the latest timecode that has waited long enough is handed out, sorted
 * (packets with the same timecode keep their arrival order).
 */
public class LiveReceiverPacketSorter
{
	private static class Entry
	{
		AMFPacket packet;
		long arrivalTime;
		/**
		 * Taken from orderSource, so it grows with each add; it breaks ties between equal
		 * timecodes.
		 */
		long order;

		Entry(AMFPacket packet, long arrivalTime, long order)
		{
			this.packet = packet;
			this.arrivalTime = arrivalTime;
			this.order = order;
		}
	}

	private static final Comparator<Entry> TIMECODE_ORDER = new Comparator<Entry>()
	{
		public int compare(Entry e1, Entry e2)
		{
			long t1 = e1.packet.getAbsTimecode();
			long t2 = e2.packet.getAbsTimecode();
			if (t1 != t2)
				return t1 < t2 ? -1 : 1;
			// Equal timecodes fall back to arrival order.
			return e1.order < e2.order ? -1 : (e1.order == e2.order ? 0 : 1);
		}
	};

	private List<Entry> entries = new ArrayList<Entry>();
	/**
	 * Incremented inside the synchronized addPacket, so no two entries share an order value.
	 */
	private long orderSource = 0;

	public synchronized void addPacket(AMFPacket packet, long arrivalTime)
	{
		entries.add(new Entry(packet, arrivalTime, orderSource++));
	}

	/**
	 * The audio, video and data adds all go to the same list; packet type plays no part in
	 * ordering.
	 */
	public void addAudio(AMFPacket packet, long arrivalTime)
	{
		addPacket(packet, arrivalTime);
	}

	public void addVideo(AMFPacket packet, long arrivalTime)
	{
		addPacket(packet, arrivalTime);
	}

	public void addData(AMFPacket packet, long arrivalTime)
	{
		addPacket(packet, arrivalTime);
	}

	/**
	 * @param currentTime the time now
	 * @param delay how long (ms) a packet waits in the sorter
	 * @return the packets that may go out now, in timecode order
	 */
	public synchronized List<AMFPacket> getPackets(long currentTime, int delay)
	{
		List<AMFPacket> ret = new ArrayList<AMFPacket>();
		long maxTimecode = Long.MIN_VALUE;
		boolean found = false;
		for (Entry entry : entries)
		{
			// Example: delay 500, time now 2000. A packet that arrived at 1400 with timecode 90
			// qualifies. One that arrived at 1800 with timecode 80 does not, yet it is still
			// released because 80 <= 90.
			if (currentTime - entry.arrivalTime >= delay)
			{
				found = true;
				maxTimecode = Math.max(maxTimecode, entry.packet.getAbsTimecode());
			}
		}
		// Nothing has waited long enough: an empty list is returned and all entries are kept.
		if (!found)
			return ret;

		List<Entry> ready = new ArrayList<Entry>();
		List<Entry> waiting = new ArrayList<Entry>();
		for (Entry entry : entries)
		{
			if (entry.packet.getAbsTimecode() <= maxTimecode)
				ready.add(entry);
			else
				waiting.add(entry);
		}
		// Replacing the list drops the released entries, so no packet is handed out twice.
		entries = waiting;
		Collections.sort(ready, TIMECODE_ORDER);
		for (Entry entry : ready)
			ret.add(entry.packet);
		return ret;
	}
}
