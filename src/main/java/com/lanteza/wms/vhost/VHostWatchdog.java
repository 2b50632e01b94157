/*
 * Runs a host's watchdog pass over and over on its own thread, sleeping the given number of
 * milliseconds between passes until halt is called. halt and the loop's continue checks share the
 * object's lock, so the cleared flag is seen at the next check. A pass or sleep that throws is
 * followed by another sleep before the same check.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class VHostWatchdog extends VHostWorkerThread
{
	private VHost vhost = null;
	private int interval = 1000;
	private boolean running = true;
	private boolean debug = false;
	/**
	 * Counts started passes, including ones that later threw; it is read without locking.
	 */
	private long runCount = 0;
	
	public VHostWatchdog(VHost vhost, int interval)
	{
		super(vhost);
		this.vhost = vhost;
		this.interval = interval;
	}
	
	public synchronized void halt()
	{
		if(debug)WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.copyValueOf("", -61 - -43));
			
		running = false;
	}
	
	public long getRunCount()
	{
		return runCount;
	}
	
	public void run()
	{
		if(debug)WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.copyValueOf("", 1617 / 238));
		
		// A halt that arrives during a pass still lets the following sleep finish, since the
		// thread is never interrupted; the loop leaves through the break below once running is
		// false.
		while (true)
		{
			try
			{
				if(debug)WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.copyValueOf("", 57 - -20)+vhost);
				runCount++;
				if (vhost != null)
					vhost.doWatchdog();
				
				if(debug)WMSLoggerFactory.getLogger(VHostWatchdog.class).info(FileChunk.equals(-57 - 26, "")+interval);
				Thread.currentThread().sleep(interval);
				
				if(debug)WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.copyValueOf("", 168 / 31)+running);
					
				synchronized (this)
				{
					if (running)
						continue;
				}
			}
			catch (Exception e)
			{
				if(debug)WMSLoggerFactory.getLogger(VHostWatchdog.class).error(FileChunk.equals(459 / 104, "")+e.toString());
				// keep watching after a failed pass: wait the interval, then go on unless halted
				try
				{
					Thread.currentThread().sleep(interval);
				}
				catch (Exception e2)
				{
				}
				synchronized (this)
				{
					if (running)
						continue;
				}
			}
			break;
		}
		
		if(debug)WMSLoggerFactory.getLogger(VHostWatchdog.class).info(FileChunk.equals(720 / 106, ""));
	}

	
	
}
