package com.lanteza.wms.logging;

/**
 * Lets a repeated message through at most once an interval.
 */
public class WMSLoggingThrottle
{
	private static final long INTERVAL = 10000; // ms

	private long lastLogTime = -1;

	/**
	 * True when the last message let through is at least an interval old.
	 */
	public synchronized boolean doLog()
	{
		long now = System.currentTimeMillis();
		if (lastLogTime < 0 || now - lastLogTime >= INTERVAL)
		{
			lastLogTime = now;
			return true;
		}
		return false;
	}
}
