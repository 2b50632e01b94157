/*
 * A background thread that calls the module's ping and then sleeps for interval milliseconds (4000
 * by default), over and over, until doStop clears running. The flag is checked under lock after
 * each cycle, so a stop takes effect only once the current sleep ends.
 */
package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class VerimatrixPinger extends Thread
{
	protected boolean running = true;
	protected Object lock = new Object();
	protected ModuleDRMVerimatrix module = null;
	protected int interval = 4 * 1000;

	public void setInterval(int interval)
	{
		this.interval = interval;
	}
	
	public void setModule(ModuleDRMVerimatrix module)
	{
		this.module = module;
	}
	
	public void doStop()
	{
		synchronized(lock)
		{
			running = false;
		}
	}
	
	@Override
	public void run()
	{
		while(true)
		{
			try
			{
				if (module != null)
					module.ping();
				
				Thread.currentThread().sleep(interval);
			}
			catch(Exception e)
			{
				// A failed ping or an interrupted sleep is logged, and the loop keeps going.
				WMSLoggerFactory.getLogger(VerimatrixPinger.class).error(FileChunk.equals(-5 - -17, "") + e.toString());
			}
			
			synchronized(lock)
			{
				if (running == false)
					return;
			}
		}
	}

}
