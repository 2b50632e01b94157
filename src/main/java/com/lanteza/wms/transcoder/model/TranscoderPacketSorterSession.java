/*
 * Source-side code calls the add*SubmitTimecode methods as packets go in, and encoder output goes
 * through the add*Packet methods. The thread's run loop then flushes every flushInterval ms: it
 * hands released holders to their senders and calls runIfNeeded once per sender. One lock guards
 * the queues and the submit state, and senders are called outside it. shutdown ends the loop, and
 * a final flush then releases everything still held.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Puts the packets that the encoders of each destination put out back into timecode order before they are
 * published. Each encoder puts out its own type in order, but the types arrive late by different amounts
 * (a video encoder holds frames back), so every flushInterval ms each destination's queue releases, in
 * timecode order, the packets that no later packet can come before: those at or below the lowest last
 * timecode of the types that the destination waits for (audio and video, when the source sends them or the
 * destination has had them). A packet is released anyway once the source is bufferSize ms past it or it has
 * waited bufferSize ms, so a type that stops or never comes holds nothing up for long.
 */
public class TranscoderPacketSorterSession extends Thread
{
	/**
	 * FLV tag types. Data (18) has no constant because it never moves the gate.
	 */
	private static final int TYPE_AUDIO = 8;
	private static final int TYPE_VIDEO = 9;

	private String sorterName = "";
	/**
	 * Measured in ms. flush uses it both as a timecode distance and as a waiting time.
	 */
	private int bufferSize = 750;
	/**
	 * Time between flushes in ms. The setter keeps it at least 1, because wait(0) would wait with
	 * no timeout.
	 */
	private int flushInterval = 75;

	private Object lock = new Object();
	/**
	 * Cleared by shutdown or by an interrupt, and read and written only under lock.
	 */
	private boolean running = true;
	private Map<String, DestinationQueue> queues = new HashMap<String, DestinationQueue>();
	/**
	 * Set once a source packet of this type is submitted, for every destination, and never
	 * cleared. A destination therefore waits on this type even before its own encoder puts one
	 * out.
	 */
	private boolean audioSubmitted = false;
	private boolean videoSubmitted = false;
	/**
	 * Highest source timecode seen. Long.MIN_VALUE means none yet, and flush checks for it before
	 * subtracting so the subtraction can't overflow.
	 */
	private long lastSubmitTimecode = Long.MIN_VALUE;

	private static class DestinationQueue
	{
		List<TranscoderPacketSorterHolder> holders = new LinkedList<TranscoderPacketSorterHolder>();
		/**
		 * Stays MIN_VALUE until a packet of that type arrives. A waited-for type that hasn't come
		 * yet therefore holds everything until the age or source-distance rule releases it.
		 */
		long lastAudioTimecode = Long.MIN_VALUE;
		long lastVideoTimecode = Long.MIN_VALUE;
		boolean hadAudio = false;
		boolean hadVideo = false;
	}

	public TranscoderPacketSorterSession(TranscoderSession transcoderSession)
	{
		super();
	}

	/**
	 * Not checked. A value of 0 or less lets the age rule release every packet on the next flush.
	 */
	public void setBufferSize(int bufferSize)
	{
		this.bufferSize = bufferSize;
	}

	public void setFlushInterval(int flushInterval)
	{
		this.flushInterval = Math.max(1, flushInterval);
	}

	public void setSorterName(String sorterName)
	{
		this.sorterName = sorterName;
	}

	/**
	 * Math.max keeps the highest timecode, so a source timecode that goes backwards never lowers
	 * the distance measure.
	 */
	public void addAudioSubmitTimecode(long timecode)
	{
		synchronized(lock)
		{
			audioSubmitted = true;
			lastSubmitTimecode = Math.max(lastSubmitTimecode, timecode);
		}
	}

	public void addVideoSubmitTimecode(long timecode)
	{
		synchronized(lock)
		{
			videoSubmitted = true;
			lastSubmitTimecode = Math.max(lastSubmitTimecode, timecode);
		}
	}

	public void addDataSubmitTimecode(long timecode)
	{
		synchronized(lock)
		{
			lastSubmitTimecode = Math.max(lastSubmitTimecode, timecode);
		}
	}

	/**
	 * The three add methods differ only by name. addPacket reads the type from holder.packetType,
	 * not from which method was called.
	 */
	public void addAudioPacket(String destinationName, TranscoderPacketSorterHolder holder)
	{
		addPacket(destinationName, holder);
	}

	public void addVideoPacket(String destinationName, TranscoderPacketSorterHolder holder)
	{
		addPacket(destinationName, holder);
	}

	public void addDataPacket(String destinationName, TranscoderPacketSorterHolder holder)
	{
		addPacket(destinationName, holder);
	}

	private void addPacket(String destinationName, TranscoderPacketSorterHolder holder)
	{
		synchronized(lock)
		{
			// A destination's queue is made on its first packet and is never removed.
			DestinationQueue queue = queues.get(destinationName);
			if (queue == null)
			{
				queue = new DestinationQueue();
				queues.put(destinationName, queue);
			}

			// Only audio and video move the gate. A data packet just takes its place in timecode
			// order.
			if (holder.packetType == TYPE_AUDIO)
			{
				queue.hadAudio = true;
				queue.lastAudioTimecode = Math.max(queue.lastAudioTimecode, holder.packetTimecode);
			}
			else if (holder.packetType == TYPE_VIDEO)
			{
				queue.hadVideo = true;
				queue.lastVideoTimecode = Math.max(queue.lastVideoTimecode, holder.packetTimecode);
			}

			// after the last packet that isn't later (equal timecodes keep their order)
			int index = queue.holders.size();
			// Scans back from the tail. For example, a new 20 added to timecodes 10, 20, 30 stops
			// at index 2 and goes after the existing 20.
			while (index > 0 && queue.holders.get(index - 1).packetTimecode > holder.packetTimecode)
				index--;
			queue.holders.add(index, holder);
		}
	}

	/**
	 * Stops the sorter; the packets still held are released in order before its thread ends.
	 */
	public void shutdown()
	{
		synchronized(lock)
		{
			running = false;
			// notifyAll wakes run from its wait, so the final flush happens now instead of up to
			// flushInterval ms later.
			lock.notifyAll();
		}
	}

	public void run()
	{
		while (true)
		{
			synchronized(lock)
			{
				// Waits only while running, so a shutdown that arrived during a flush is not
				// waited out again.
				if (running)
				{
					try
					{
						lock.wait(flushInterval);
					}
					catch (InterruptedException e)
					{
						// An interrupt counts as shutdown: the loop breaks and the final flush
						// still runs.
						running = false;
					}
				}
				if (!running)
					break;
			}
			// Called outside the synchronized block; flush takes the lock itself and calls the
			// senders without holding it.
			flush(false);
		}
		// all=true releases every held packet, whatever its timecode.
		flush(true);
	}

	private void flush(boolean all)
	{
		// Holders are collected under the lock and handed on after it is released, so senders are
		// never called with the lock held.
		List<TranscoderPacketSorterHolder> released = new ArrayList<TranscoderPacketSorterHolder>();
		long now = System.currentTimeMillis();

		synchronized(lock)
		{
			for (DestinationQueue queue : queues.values())
			{
				// The gate is the lowest last timecode among the waited-for types. For example,
				// last audio 1000 and last video 880 give 880, so a queued packet at 900 waits for
				// video to pass it. With neither type waited for, MAX_VALUE releases everything.
				long gate = Long.MAX_VALUE;
				if (queue.hadAudio || audioSubmitted)
					gate = Math.min(gate, queue.lastAudioTimecode);
				if (queue.hadVideo || videoSubmitted)
					gate = Math.min(gate, queue.lastVideoTimecode);

				// Only the head is tested, and the loop stops at the first packet kept, so output
				// stays in timecode order even when a later packet is old enough on its own.
				while (!queue.holders.isEmpty())
				{
					TranscoderPacketSorterHolder holder = queue.holders.get(0);
					// Example with bufferSize 750: a source timecode of 2000 releases anything at
					// 1250 or below, and a packet that came in 750 ms ago goes regardless of its
					// timecode.
					boolean release = all || holder.packetTimecode <= gate
							|| (lastSubmitTimecode != Long.MIN_VALUE && lastSubmitTimecode - holder.packetTimecode >= bufferSize)
							|| (now - holder.systime) >= bufferSize;
					if (!release)
						break;
					released.add(queue.holders.remove(0));
				}
			}
		}

		// The LinkedHashSet makes each sender's runIfNeeded run once per flush, in the order its
		// first packet was released.
		Set<ITranscoderWorkerSorterSender> senders = new LinkedHashSet<ITranscoderWorkerSorterSender>();
		for (TranscoderPacketSorterHolder holder : released)
		{
			// A holder without a sender can't be published, so it is logged and dropped rather
			// than requeued.
			if (holder.sender == null)
			{
				WMSLoggerFactory.getLogger(TranscoderPacketSorterSession.class).warn("TranscoderPacketSorterSession.flush[" + sorterName + "]: packet without a sender dropped: " + holder.packetType + "/" + holder.packetTimecode);
				continue;
			}
			holder.sender.addSorterPacket(holder);
			senders.add(holder.sender);
		}

		for (ITranscoderWorkerSorterSender sender : senders)
		{
			// Each failure is caught and logged on its own, so the remaining senders still run.
			try
			{
				sender.runIfNeeded();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderPacketSorterSession.class).error("TranscoderPacketSorterSession.flush[" + sorterName + "]: " + e.toString());
			}
		}
	}
}
