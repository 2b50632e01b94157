/*
 * A daemon thread started in the constructor wakes every PLAY_INTERVAL ms. When no provider is
 * active it opens the next playlist item, and it calls that provider's play until play returns
 * false, then moves on. The playlist, index, provider and current item are shared between that
 * thread and the callers of play and closeAndWait, and they are read and changed inside lock.
 * createInstance publishes the name as soon as the Stream is built; closeAndWait stops the thread
 * before it unpublishes and closes the publisher.
 */
package com.lanteza.wms.stream.publish;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

/**
 * A stream published by the server itself: it plays a list of files and live streams
 * of the application, one after the other, into one live stream that clients can play.
 * Each item is played by start and length in seconds: start -2 plays the live stream of
 * that name if there is one and else the file, -1 the live stream only, 0 or more the
 * file from that second; length -1 plays to the end.
 */
public class Stream
{
	/**
	 * Milliseconds between passes of the play loop.
	 */
	private static final int PLAY_INTERVAL = 50;

	private Publisher publisher = null;
	private String name = null;
	private boolean repeat = false;
	private boolean sendOnMetadata = true;
	private List<PlaylistItem> playlist = new ArrayList<PlaylistItem>();
	private int currentIndex = -1;
	private IPublishingProvider provider = null;
	private PlaylistItem currentItem = null;
	private Object lock = new Object();
	/**
	 * volatile, so the worker sees the false set by closeAndWait without taking lock.
	 */
	private volatile boolean running = true;
	private Thread worker = null;

	public static Stream createInstance(IVHost vhost, String applicationName, String name)
	{
		Publisher publisher = Publisher.createInstance(vhost, applicationName);
		// No publisher means no Stream and no thread.
		if (publisher == null)
			return null;
		return new Stream(publisher, name);
	}

	private Stream(Publisher publisher, String name)
	{
		this.publisher = publisher;
		this.name = name;
		// Published before the thread starts, so the loop never feeds an unpublished name.
		publisher.publish(name);
		worker = new Thread(new Runnable()
		{
			public void run()
			{
				runLoop();
			}
		}, "PublishStream-" + name);
		// A daemon thread, so a stream left open does not keep the JVM running.
		worker.setDaemon(true);
		worker.start();
	}

	/**
	 * Adds an item to the play list.
	 * @param reset true: drop the list and play this item now
	 */
	public void play(String itemName, int start, int length, boolean reset)
	{
		synchronized (lock)
		{
			if (reset)
			{
				playlist.clear();
				// Stops the running item at once. With currentIndex at -1, the loop's next pass
				// opens the newly added item.
				closeProvider();
				currentIndex = -1;
			}
			// The index is the item's position when it is added; after a reset the positions start
			// again at 0.
			playlist.add(new PlaylistItem(itemName, start, length, playlist.size()));
		}
	}

	private void runLoop()
	{
		while (running)
		{
			try
			{
				synchronized (lock)
				{
					if (provider == null)
						openNext();
					// A provider that reports nothing left is closed; the following item is opened
					// on the next pass, not on this one.
					if (provider != null && !provider.play(publisher))
						closeProvider();
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(Stream.class).error("Stream.run[" + name + "]: " + e.toString());
				// An exception drops the current item, and the loop goes on with the next one.
				closeProvider();
			}

			try
			{
				Thread.sleep(PLAY_INTERVAL);
			}
			catch (InterruptedException e)
			{
				// Interrupted by closeAndWait: the loop ends at once instead of waiting for the
				// running flag to be read.
				break;
			}
		}
	}

	private void openNext()
	{
		int size = playlist.size();
		if (size == 0)
			return;
		// Example with 3 items: currentIndex 2 gives 3. With repeat set, that wraps to 0. Without
		// it, nothing opens and provider stays null, so every pass checks again, and an item added
		// later is played as index 3.
		int next = currentIndex + 1;
		if (next >= size)
		{
			if (!repeat && currentIndex >= 0)
				return;
			next = 0;
		}
		currentIndex = next;
		currentItem = playlist.get(next);
		// May be null, for example start -1 with no live stream of that name. The index has
		// already moved on, so the next pass tries the item after it.
		provider = openProvider(currentItem);
	}

	private IPublishingProvider openProvider(PlaylistItem item)
	{
		// New items carry on the timeline. Example: a highest timecode of 60000 gives an offset of
		// 60001; 0 or less is passed as it is.
		long offset = publisher.getMaxTimecode();
		if (offset > 0)
			offset += 1;
		int start = item.getStart();
		IPublishingProvider ret = null;

		MediaStreamMap streams = publisher.getAppInstance().getStreams();
		boolean liveExists = streams.getStream(item.getName()) != null;
		// Example: start -1, or start -2 when a live stream of that name exists, plays live. Start
		// -1 with no live stream gives null. Start -2 with no live stream, or any start of 0 or
		// more, plays the file.
		if (start == -1 || (start == -2 && liveExists))
		{
			if (liveExists)
				ret = new PublishingProviderLive(publisher, offset, item.getName());
		}
		else
		{
			PublishingProviderMediaReader fileProvider = new PublishingProviderMediaReader(publisher, offset, item.getName());
			// Seconds to milliseconds: start 30 seeks to 30000; start 0 or -2 plays the file from
			// its beginning.
			if (start > 0)
				fileProvider.seek(start * 1000L);
			ret = fileProvider;
		}

		if (ret != null)
		{
			((PublishingProviderBase)ret).setSendOnMetadata(sendOnMetadata);
			// Example: length 10 sets 10000 ms. A length of 0 or -1 sets no duration, so the
			// source plays to its end.
			if (item.getLength() > 0)
				ret.setDuration(item.getLength() * 1000L);
		}
		return ret;
	}

	private void closeProvider()
	{
		if (provider != null)
			provider.close();
		provider = null;
		// Clearing currentItem too keeps it null whenever no provider is open.
		currentItem = null;
	}

	/**
	 * Read only when the list runs out, so a change takes effect at the next wrap.
	 */
	public void setRepeat(boolean repeat)
	{
		this.repeat = repeat;
	}

	public String getName()
	{
		return name;
	}

	public Publisher getPublisher()
	{
		return publisher;
	}

	/**
	 * Stops playing, waits for the play thread to end, and unpublishes the stream.
	 */
	public void closeAndWait()
	{
		running = false;
		if (worker != null)
		{
			worker.interrupt();
			try
			{
				// Waits up to 5 seconds; after that the cleanup goes on even if the thread has not
				// ended.
				worker.join(5000);
			}
			catch (InterruptedException e)
			{
			}
		}
		synchronized (lock)
		{
			// Done inside lock, so it cannot overlap the worker's locked step.
			closeProvider();
			playlist.clear();
		}
		// The stream is unpublished before the publisher itself is closed.
		publisher.unpublish();
		publisher.close();
	}
}
