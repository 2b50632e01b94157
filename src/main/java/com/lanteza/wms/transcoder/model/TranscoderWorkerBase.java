/*
 * Base for pool-scheduled workers: init copies the session, native session and native object from
 * the LiveStreamTranscoder, and runIfNeeded submits the worker when the subclass's isWorkWaiting
 * says so. The isRunning and active flags and frameCount sit behind the worker's lock. deactivate
 * and isRunning let an owner that is shutting down see whether a turn is still in progress.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * What the transcoder's workers (decoders, scaler, encoders, sort adders) share: the session and native
 * instance they work on, the lock that guards their queues, and their scheduling. A worker runs on the
 * vhost's handler thread pool while it has work waiting; it does at most maxCycleCount items a turn and then
 * hands the thread back, asking to be run again when work is left.
 */
public abstract class TranscoderWorkerBase implements ITranscoderWorker, Runnable
{
	protected LiveStreamTranscoder liveStreamTranscoder = null;
	protected TranscoderSession transcodingSession = null;
	protected TranscoderSessionNative nativeSession = null;
	protected long nativeObj = 0;
	protected Object lock = new Object();
	protected boolean active = true;
	protected boolean isRunning = false;
	protected int maxCycleCount = 10;
	protected long frameCount = 0;

	public void init(LiveStreamTranscoder liveStreamTranscoder)
	{
		this.liveStreamTranscoder = liveStreamTranscoder;
		// The transcoder's session must already exist; a null session throws here before the
		// native fields are read.
		this.transcodingSession = liveStreamTranscoder.getTranscodingSession();
		this.nativeSession = transcodingSession.getNativeSession();
		this.nativeObj = transcodingSession.getNativeObj();
	}

	/**
	 * True when the worker has something to do now.
	 */
	protected abstract boolean isWorkWaiting();

	/**
	 * Puts the worker on the thread pool when it has work waiting and isn't running yet.
	 */
	public void runIfNeeded()
	{
		synchronized(lock)
		{
			// Check and set in one hold, so concurrent callers submit the worker at most once;
			// isWorkWaiting runs with the worker lock held.
			if (isRunning || !isWorkWaiting())
				return;
			isRunning = true;
		}

		try
		{
			// Submitted outside the lock; if execute throws, isRunning is reset so a later call
			// can submit again.
			liveStreamTranscoder.getAppInstance().getVHost().getHandlerThreadPool().execute(this);
		}
		catch(Exception e)
		{
			synchronized(lock)
			{
				isRunning = false;
			}
			WMSLoggerFactory.getLogger(TranscoderWorkerBase.class).error("TranscoderWorkerBase.runIfNeeded: " + e.toString());
		}
	}

	protected void doNativeLogging()
	{
		transcodingSession.doNativeLogging();
	}

	public Object getLock()
	{
		return lock;
	}

	public boolean isActive()
	{
		synchronized(lock)
		{
			return active;
		}
	}

	/**
	 * Stops the worker taking new work; true when it is still running and the caller has to wait for it.
	 */
	public boolean deactivate()
	{
		synchronized(lock)
		{
			active = false;
			return isRunning;
		}
	}

	public boolean isRunning()
	{
		synchronized(lock)
		{
			return isRunning;
		}
	}

	public long incFrameCount()
	{
		synchronized(lock)
		{
			frameCount++;
			// Returns the new count, so the first frame is 1.
			return frameCount;
		}
	}

	/**
	 * True when the worker is active and has coded frames (pass-through packets don't count).
	 */
	public boolean isEncoderInUse()
	{
		synchronized(lock)
		{
			return active && frameCount > 0;
		}
	}
}
