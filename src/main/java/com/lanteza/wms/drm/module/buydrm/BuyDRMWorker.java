/*
 * A thread that waits the interval in milliseconds on its lock, then calls the module's doWork,
 * repeating until stopped or interrupted. stopWorker sets the flag and notifies under the same
 * lock. A waiting worker wakes at once and exits without another doWork.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * Thread that has the module do its periodic work (trimming the key cache) every interval until stopped.
 */
public class BuyDRMWorker extends Thread
{
	private ModuleDRMBuyDRM module = null;
	private int interval = 250;
	private boolean running = true;
	private Object lock = new Object();

	public BuyDRMWorker(ModuleDRMBuyDRM module)
	{
		this.module = module;
	}

	public void setInterval(int interval)
	{
		this.interval = interval;
	}

	public void stopWorker()
	{
		synchronized(lock)
		{
			running = false;
			lock.notifyAll();
		}
	}

	public void run()
	{
		while (true)
		{
			synchronized(lock)
			{
				if (!running)
					break;
				try
				{
					// Math.max keeps the wait at least 1 ms: wait(0) would block until notified,
					// and a negative value throws.
					lock.wait(Math.max(interval, 1));
				}
				catch (InterruptedException e)
				{
					break;
				}
				if (!running)
					break;
			}

			try
			{
				// An Exception from doWork is logged and the loop goes on; an Error ends the
				// thread.
				module.doWork();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(BuyDRMWorker.class).error("BuyDRMWorker.run: "+e.toString());
			}
		}
	}
}
