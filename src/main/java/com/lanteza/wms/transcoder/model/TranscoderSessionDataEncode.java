/*
 * Holds one monitor object per instance; setLock can swap in a lock owned elsewhere.
 */
package com.lanteza.wms.transcoder.model;

/**
 * The state of one destination's data encode: the lock it shares with its data encoder.
 */
public class TranscoderSessionDataEncode
{
	private Object lock = new Object();

	public Object getLock()
	{
		return lock;
	}

	public void setLock(Object lock)
	{
		this.lock = lock;
	}
}
