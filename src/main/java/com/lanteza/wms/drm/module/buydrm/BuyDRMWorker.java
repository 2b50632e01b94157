/*
 * Runs module.doWork repeatedly on its own thread, sleeping interval milliseconds between passes
 * until stopWorker clears running. An exception from a pass is logged and the loop goes on.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class BuyDRMWorker extends Thread
{
	private boolean running = true;
	private int interval = 500;
	private ModuleDRMBuyDRM module = null;

	public BuyDRMWorker(ModuleDRMBuyDRM module)
	{
		this.module = module;
	}

	public void stopWorker()
	{
		synchronized (this)
		{
			running = false;
		}
	}

	public int getInterval()
	{
		return interval;
	}

	public void setInterval(int interval)
	{
		this.interval = interval;
	}

	@Override
	public void run()
	{
		while (true)
		{
			synchronized (this)
			{
				// running is checked under the lock before and after each pass, so a stop during
				// doWork skips the sleep.
				if (!running)
					break;
			}

			try
			{
				module.doWork();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(BuyDRMWorker.class).error(FileChunk.equals(36 - 13, "") + e.toString());
			}

			synchronized (this)
			{
				if (!running)
					break;
			}

			try
			{
				// An interrupted sleep is only logged; the loop stops only through stopWorker.
				Thread.currentThread().sleep(interval);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(BuyDRMWorker.class).error(FileChunk.equals(121 + 39, "") + e.toString());
			}
		}
	}
};
