/*
 * Streams are added and removed under the object's lock. output copies the list under that lock
 * and plays the copy without holding it, so adds and removes during a write neither block nor
 * disturb the loop. output returns the sum of what each player's play call returns.
 */
package com.lanteza.wms.response;

import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/** The client's streams that have play data to send; output writes each stream's data through its player. */
public class ResponseStreams
{
	private List<IMediaStream> streams = new ArrayList<IMediaStream>();

	public synchronized void add(IMediaStream stream)
	{
		// A stream already in the list is not added again.
		if (!streams.contains(stream))
			streams.add(stream);
	}

	public synchronized void remove(IMediaStream stream)
	{
		streams.remove(stream);
	}

	public synchronized int size()
	{
		return streams.size();
	}

	public synchronized boolean isPending()
	{
		return streams.size() > 0;
	}

	public int output(OutputStream os, IClient client)
	{
		List<IMediaStream> playStreams = null;
		synchronized(this)
		{
			// The snapshot lets the loop below run without the lock.
			playStreams = new ArrayList<IMediaStream>(streams);
		}

		// The start and stop hooks are called only when the stream implements the control
		// interface.
		IMediaStreamOutputControl control = (os instanceof IMediaStreamOutputControl) ? (IMediaStreamOutputControl)os : null;
		if (control != null)
			control.startResponseStreams(client, this);

		int len = 0;
		for (IMediaStream stream : playStreams)
		{
			IMediaStreamPlay player = stream.getPlayer();
			// A stream without a player is skipped, and no start or stop hook is called for it.
			if (player == null)
				continue;
			try
			{
				if (control != null)
					control.startStreamPlay(stream);
				// A fresh counters array per stream; this method does not read it back.
				long[] counters = new long[8];
				len += player.play(os, stream.getRespAMFAudioObj(), stream.getRespAMFVideoObj(), stream.getRespAMFDataObj(), counters);
				if (control != null)
					control.stopStreamPlay(stream);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ResponseStreams.class).error("ResponseStreams.output: " + e.toString());
			}
		}

		if (control != null)
			control.stopResponseStreams(client, this);
		return len;
	}
}
