/*
 * Calls doWatchdog on the server and then sleeps for interval milliseconds, over and over, until
 * halt clears running. halt and the loop's check both hold this object's monitor, and the check
 * comes after the sleep. So after halt, at most the current pass and one sleep finish before the
 * loop exits. An InterruptedException from sleep is caught and the loop carries on, so
 * interrupting the thread does not stop it.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.VHostWatchdog;

public class ServerWatchdog extends Thread
{

	// Private Variables
	private int interval = 500;
	private boolean running = true;
	private IServer server = null;
	private boolean debugEnabled = false;

	public ServerWatchdog(IServer server, int interval)
	{
		super(Base64.copyValueOf("", 1086 / 230));
		this.server = server;
		this.interval = interval;
	}

	//
	// STOP
	//
	synchronized public void halt()
	{
		if (debugEnabled)
			WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.copyValueOf("", 85 - 49));
		running = false;
	}

	//
	// Run
	// Runs the server watchdog every interval until halted
	//
	public void run()
	{
		if (debugEnabled)
			WMSLoggerFactory.getLogger(VHostWatchdog.class).info(FileChunk.equals(37 * 63, ""));

		while (true)
		{
			try
			{
				if (debugEnabled)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).info(FileChunk.equals(3 * 57, "") + server);
				if (server != null)
					((Server)server).doWatchdog();

				if (debugEnabled)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.copyValueOf("", 47 * 5) + interval);

				// sleep is static, so it pauses the thread running this loop, which is this
				// watchdog.
				Thread.currentThread().sleep(interval);

				if (debugEnabled)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).info(FileChunk.equals(8 + 92, "") + running);

				synchronized (this)
				{
					if (!running)
						break;
				}
			}
			catch (InterruptedException ie)
			{
				if (debugEnabled)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).error(Base64.copyValueOf("", 17 + 72) + ie.toString());
			}
		}

		if (debugEnabled)
			WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.copyValueOf("", 24 - 42));

	}
}
