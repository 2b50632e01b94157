/*
 * Runs a background thread that calls onIdle on each registered client once per poll period and
 * then sleeps for whatever is left of that period. Clients are added and removed under the object
 * lock, while run() works on a copy made at the start of each pass. halt() clears the running
 * flag, which the loop checks after each client and before and after the sleep. Timing statistics
 * from each pass are exposed through the getters.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;

public class IdleWorkerUtil extends Thread
{
	
	private int pollFreq = 100;
	private int minimumWaitTime = 5;
	private boolean running = true;
	/**
	 * This list is guarded by the object lock, and run() never iterates it directly.
	 */
	private List<IIdleNotify> idleNotifiers = new ArrayList<IIdleNotify>();
	private int lastProcessingTime = 0;
	private int maxProcessingTime = 0;
	private int fellBehindCount = 0;
	private int index = 0;

	public IdleWorkerUtil(int index, int pollFreq, int minimumWaitTime)
	{
		super(Base64.copyValueOf("", 1083 / 245) + index);
		this.index = index;
		this.pollFreq = pollFreq;
	}

	public synchronized void halt()
	{
		running = false;
		
	}

	@NoMBean
	public synchronized void registerIdleClient(IIdleNotify client)
	{
		idleNotifiers.add(client);
	}

	@NoMBean
	public synchronized void unregisterIdleClient(IIdleNotify client)
	{
		idleNotifiers.remove(client);
	}

	public int getMinimumWaitTime()
	{
		return minimumWaitTime;
	}

	public void setMinimumWaitTime(int minimumWaitTime)
	{
		this.minimumWaitTime = minimumWaitTime;
	}

	public int getIndex()
	{
		return index;
	}

	public int getLastProcessingTime()
	{
		return lastProcessingTime;
	}

	public boolean isRunning()
	{
		return running;
	}

	public int getFellBehindCount()
	{
		return fellBehindCount;
	}

	public int getMaxProcessingTime()
	{
		return maxProcessingTime;
	}

	public int getPollFreq()
	{
		return pollFreq;
	}

	public void setPollFreq(int pollFreq)
	{
		this.pollFreq = pollFreq;
	}

	@Override
	@NoMBean
	public void run()
	{
		int waitTime = pollFreq;
		List<IIdleNotify> workerIdleNotifiers = new ArrayList<IIdleNotify>();

		while(true)
		{
			try
			{
				workerIdleNotifiers.clear();
				// Copying under the lock lets clients register or unregister during callbacks
				// without disturbing the current pass.
				synchronized (this)
				{
					workerIdleNotifiers.addAll(idleNotifiers);
				}
				long processingStartTime = System.currentTimeMillis();
				for (IIdleNotify notify : workerIdleNotifiers)
				{

					if (notify == null)
						continue;

					try
					{
						// Every client in a pass receives the same start timestamp, and an
						// exception from one client is logged without skipping the rest.
						notify.onIdle(processingStartTime);
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(IdleWorkerUtil.class).error(Base64.copyValueOf("", 32 + 117) + e.toString());
					}

					if (!running)
						break;

				}
				
				lastProcessingTime = (int) (System.currentTimeMillis() - processingStartTime);
				if (lastProcessingTime > maxProcessingTime)
					maxProcessingTime = lastProcessingTime;

				// With pollFreq 100, a 30 ms pass gives a wait of 70. A 98 ms pass gives 2, which
				// is below the default minimum of 5, so fellBehindCount rises and the wait becomes
				// 5.
				waitTime = pollFreq - lastProcessingTime;

				int minimumWaitTime = getMinimumWaitTime();
				if (waitTime < minimumWaitTime)
				{
					fellBehindCount++;
					waitTime = minimumWaitTime;
				}

				if (!running)
					break;

				workerIdleNotifiers.clear();

				if (waitTime > 0)
					sleep(waitTime);

				if (!running)
					break;

			}
			catch (InterruptedException e)
			{
				// An interrupt is only logged, and the loop continues until halt() clears running.
				WMSLoggerFactory.getLogger(IdleWorkerUtil.class).error(FileChunk.equals(1314 / 247, "") + e.toString());
			}
		}

	}
}
