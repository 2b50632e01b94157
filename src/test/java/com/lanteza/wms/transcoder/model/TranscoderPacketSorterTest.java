/*
 * Feeds a TranscoderPacketSorterSession with audio and video holders for one destination and runs
 * its thread. A Sender records what the thread releases, and the order is checked as a string such
 * as "a0 v0 a23". A shutdown followed by join is expected to flush whatever was still held.
 */
package com.lanteza.wms.transcoder.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * The packet sorter puts the packets of a destination's encoders back into timecode order before they are
 * published (a video encoder puts its frames out later than the audio encoder).
 */
public class TranscoderPacketSorterTest
{
	/**
	 * Its methods are synchronized because the sorter's thread adds holders while the test reads
	 * them.
	 */
	private static class Sender implements ITranscoderWorkerSorterSender
	{
		List<TranscoderPacketSorterHolder> sent = new ArrayList<TranscoderPacketSorterHolder>();

		public synchronized void addSorterPacket(TranscoderPacketSorterHolder holder)
		{
			sent.add(holder);
		}

		public void runIfNeeded()
		{
		}

		synchronized String order()
		{
			StringBuilder sb = new StringBuilder();
			for (TranscoderPacketSorterHolder h : sent)
				sb.append(h.packetType == 9 ? "v" : "a").append(h.packetTimecode).append(' ');
			return sb.toString().trim();
		}

		synchronized int count()
		{
			return sent.size();
		}
	}

	private static void add(TranscoderPacketSorterSession sorter, Sender sender, int type, long timecode)
	{
		TranscoderPacketSorterHolder holder = new TranscoderPacketSorterHolder(sender, type, timecode);
		holder.addFragment(new byte[] {(byte)type, 1, 2}, 0, 3);
		if (type == 9)
			sorter.addVideoPacket("360p", holder);
		else
			sorter.addAudioPacket("360p", holder);
	}

	/**
	 * Polls for up to 5 seconds and never fails by itself; the assertion after it does.
	 */
	private static void waitFor(Sender sender, int count) throws InterruptedException
	{
		long start = System.currentTimeMillis();
		while (sender.count() < count && System.currentTimeMillis() - start < 5000)
			Thread.sleep(5);
	}

	@Test
	public void releasesTheDestinationInTimecodeOrder() throws Exception
	{
		TranscoderPacketSorterSession sorter = new TranscoderPacketSorterSession(null);
		// A buffer of 60000 is far past these timecodes (at most 92), so here packets go out by
		// order alone.
		sorter.setBufferSize(60000);
		sorter.setFlushInterval(5);
		Sender sender = new Sender();

		for (long tc = 0; tc <= 92; tc += 23)
			add(sorter, sender, 8, tc);
		for (long tc = 0; tc <= 80; tc += 40)
			add(sorter, sender, 9, tc);
		sorter.start();

		// audio 92 waits: a video frame up to 92 may still come
		waitFor(sender, 7);
		// The extra wait checks that no eighth packet slips out.
		Thread.sleep(30);
		assertEquals("a0 v0 a23 v40 a46 a69 v80", sender.order());

		sorter.shutdown();
		sorter.join(5000);
		assertEquals("a0 v0 a23 v40 a46 a69 v80 a92", sender.order());
		assertEquals(3, sender.sent.get(0).fragmentList.size());
	}

	@Test
	public void aTypeThatNeverComesHoldsPacketsOnlyUntilTheSourceIsPastTheBuffer() throws Exception
	{
		TranscoderPacketSorterSession sorter = new TranscoderPacketSorterSession(null);
		sorter.setBufferSize(30000);
		sorter.setFlushInterval(5);
		Sender sender = new Sender();

		sorter.addVideoSubmitTimecode(0);
		for (long tc = 0; tc <= 20000; tc += 10000)
			add(sorter, sender, 8, tc);
		sorter.start();
		// The video side reports only 0, so nothing can go yet.
		Thread.sleep(50);
		assertEquals("", sender.order());

		// With the audio source at 40000 and a buffer of 30000, audio up to 10000 is released even
		// though video never passed 0; a20000 stays until shutdown.
		sorter.addAudioSubmitTimecode(40000);
		waitFor(sender, 2);
		Thread.sleep(30);
		assertEquals("a0 a10000", sender.order());

		sorter.shutdown();
		sorter.join(5000);
		assertTrue(sender.order().endsWith("a20000"));
	}
}
