/*
 * Keeps a registry of stream name groups keyed by group name, guarded by one lock object that is
 * also handed to each group as it is added. On init, every registered group is initialised and
 * checked for readiness. Groups that have members and are ready are sent at once; groups that have
 * members but are not ready go to a daemon DelayStart thread. That thread polls until each pending
 * group is ready, or until the timeout has passed since the source started and the group's bitrate
 * is ready. Shutdown clears the poller's running flag and then shuts down every group.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TranscoderStreamNameGroups
{
	/**
	 * Shared with every group through setLock, so the groups and this registry synchronise on the
	 * same monitor.
	 */
	protected Object lock = new Object();
	/**
	 * Adding a group whose name is already present replaces the earlier entry.
	 */
	protected Map<String, TranscoderStreamNameGroup> members = new HashMap<String, TranscoderStreamNameGroup>();
	protected DelayStart delayStart = null;

	public TranscoderStreamNameGroups()
	{

	}

	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcoderStream)
	{
		// The groups are copied under the lock so that group init and send run without holding it.
		List<TranscoderStreamNameGroup> tmpNameGroups = new ArrayList<TranscoderStreamNameGroup>();
		synchronized (lock)
		{
			tmpNameGroups.addAll(members.values());
		}

		List<TranscoderStreamNameGroup> delayNameGroups = new ArrayList<TranscoderStreamNameGroup>();

		for (TranscoderStreamNameGroup nameGroup : tmpNameGroups)
		{
			nameGroup.init(liveStreamTranscoder, transcoderStream);

			TranscoderStreamNameGroupRediness rediness = new TranscoderStreamNameGroupRediness();
			nameGroup.checkRediness(rediness);

			// Groups with no members are neither sent nor queued for a delayed start.
			if (nameGroup.getMemberCount() > 0)
			{
				if (rediness.isReady())
					nameGroup.send(liveStreamTranscoder);
				else
					delayNameGroups.add(nameGroup);
			}
		}

		// The polling thread is created only when at least one group has to wait.
		if (delayNameGroups.size() > 0)
		{
			delayStart = new DelayStart();
			delayStart.setName(Base64.copyValueOf("", 60 - -53) + liveStreamTranscoder.getContextStr() + "");
			delayStart.setDaemon(true);
			delayStart.pendingGroups = delayNameGroups;
			// The timeout is counted from the moment the source is seen to start, not from when
			// the thread starts.
			delayStart.timeoutMillis = liveStreamTranscoder.getStreamNameGroupDelayStartTimeout();
			delayStart.transcoder = liveStreamTranscoder;
			delayStart.start();
		}
	}

	public void shutdown(LiveStreamTranscoder liveStreamTranscoder)
	{
		// This only asks the poller to stop at its next check of running; shutdown does not wait
		// for the thread to end.
		if (delayStart != null)
		{
			delayStart.running = false;
		}
		delayStart = null;

		List<TranscoderStreamNameGroup> tmpNameGroups = new ArrayList<TranscoderStreamNameGroup>();
		synchronized (lock)
		{
			tmpNameGroups.addAll(members.values());
		}

		for (TranscoderStreamNameGroup ng : tmpNameGroups)
		{
			ng.shutdown(liveStreamTranscoder);
		}
	}

	public void addNameGroup(TranscoderStreamNameGroup nameGroup)
	{
		synchronized (lock)
		{
			members.put(nameGroup.getName(), nameGroup);
			nameGroup.setLock(lock);
		}
	}

	public TranscoderStreamNameGroup removeNameGroup(TranscoderStreamNameGroup nameGroup)
	{
		TranscoderStreamNameGroup t = null;
		synchronized (lock)
		{
			// Returns the removed group, or null when no group had that name; the removed group is
			// not shut down here.
			t = members.remove(nameGroup.getName());
		}
		return t;
	}

	public TranscoderStreamNameGroup removeNameGroup(String nameGroupName)
	{
		TranscoderStreamNameGroup t = null;
		synchronized (lock)
		{
			t = members.remove(nameGroupName);
		}
		return t;
	}

	public TranscoderStreamNameGroup getNameGroup(String nameGroupName)
	{
		TranscoderStreamNameGroup t = null;
		synchronized (lock)
		{
			t = members.get(nameGroupName);
		}
		return t;
	}

	public Set<String> getNameGroupNames()
	{
		// Returns a copy, so changing the returned set does not change the registry.
		Set<String> ngNames = new HashSet<String>();
		synchronized (lock)
		{
			ngNames.addAll(members.keySet());
		}
		return ngNames;
	}

	public List<TranscoderStreamNameGroup> getNameGroups()
	{
		List<TranscoderStreamNameGroup> ngNames = new ArrayList<TranscoderStreamNameGroup>();
		synchronized (lock)
		{
			ngNames.addAll(members.values());
		}
		return ngNames;
	}


	/**
	 * Background poller that sends delayed groups once they become ready, sleeping sleepMillis
	 * between passes and giving up after timeoutMillis.
	 */
	class DelayStart extends Thread
	{
		List<TranscoderStreamNameGroup> pendingGroups = null;
		int sleepMillis = 75;
		long timeoutMillis = 5000;
		LiveStreamTranscoder transcoder = null;
		boolean running = true;

		public void run()
		{
			// A value of -1 means the source has not yet been seen to start.
			long sourceStartTimeMillis = -1;

			do
			{
				long nowMillis = System.currentTimeMillis();
				if (sourceStartTimeMillis < 0)
				{
					TranscoderSession transcoderSession = transcoder.getTranscodingSession();
					if (transcoderSession != null)
					{
						// The source counts as started once both audio and video have more than 2
						// packets processed, or either one has more than 15, e.g. an audio-only
						// stream after 16 audio packets.
						if (transcoderSession.getMediaPacketsAudioProcessed() > 2 && transcoderSession.getMediaPacketsVideoProcessed() > 2)
							sourceStartTimeMillis = nowMillis;
						else if (transcoderSession.getMediaPacketsAudioProcessed() > 15 || transcoderSession.getMediaPacketsVideoProcessed() > 15)
							sourceStartTimeMillis = nowMillis;
					}
				}

				List<TranscoderStreamNameGroup> groups = new ArrayList<TranscoderStreamNameGroup>();
				// Iterates over a copy because groups are removed from pendingGroups inside the
				// loop.
				groups.addAll(pendingGroups);

				for (TranscoderStreamNameGroup nameGroup : groups)
				{
					TranscoderStreamNameGroupRediness rediness = new TranscoderStreamNameGroupRediness();
					nameGroup.checkRediness(rediness);
					// Once the timeout has passed, a group is also sent if only its bitrate is
					// ready.
					if (rediness.isReady()
							|| (sourceStartTimeMillis >= 0 && (nowMillis - sourceStartTimeMillis) > timeoutMillis && rediness.isBitrateReady()))
					{
						nameGroup.send(transcoder);

						pendingGroups.remove(nameGroup);
					}

					if (!running)
						break;
				}

				// After the timeout, the groups still pending are logged as warnings and the
				// thread exits without sending them.
				if (sourceStartTimeMillis >= 0 && (nowMillis - sourceStartTimeMillis) > timeoutMillis)
				{
					for (TranscoderStreamNameGroup nameGroup : pendingGroups)
					{
						TranscoderStreamNameGroupRediness rediness = new TranscoderStreamNameGroupRediness();
						nameGroup.checkRediness(rediness);
						WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(FileChunk.equals(58 - 12, "") + transcoder.getContextStr()
								+ FileChunk.equals(21 * 5, "") + nameGroup.getName()
								+ FileChunk.equals(927 / 163, "") + rediness + "");
					}
					break;
				}

				// The loop ends as soon as every pending group has been sent.
				if (pendingGroups.size() <= 0 || !running)
					break;

				try
				{
					Thread.currentThread().sleep(sleepMillis);
				}
				catch (Exception e)
				{
				}

			}
			while (running);

			delayStart = null;
		}
	}
}
