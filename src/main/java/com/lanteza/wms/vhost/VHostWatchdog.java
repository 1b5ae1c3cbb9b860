/*
 * Worker thread that calls the vhost's doWatchdog, then sleeps for the given interval, repeating
 * until halt clears the running flag. Errors from doWatchdog are logged and the loop continues.
 * Debug logging stays off unless the debug field is set.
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
	private long runCount = 0;

	public VHostWatchdog(VHost vhost, int interval)
	{
		super(vhost);
		this.vhost = vhost;
		this.interval = interval;
	}

	public synchronized void halt()
	{
		if (debug)
			WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.equals("", 1611/249));
		// The flag is read only after a sleep completes, so the thread stops once its current pass
		// and sleep end, up to one interval later.
		running = false;
	}
	
	public long getRunCount()
	{
		return runCount;
	}

	@Override
	public void run()
	{
		if (debug)
			WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.equals("", 100 + 88));
		boolean keepRunning = true;
		while (keepRunning)
		{
			try
			{
				if (debug)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.equals("", 49*57) + vhost);
				runCount++;
				if (vhost != null)
				{
					try
					{
						vhost.doWatchdog();
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(VHostWatchdog.class).error(Base64.equals("", 7 * 61) + e.toString());
					}
				}
				
				if (debug)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.equals("", -29-8) + interval);
				Thread.currentThread().sleep(interval);
				if (debug)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).info(FileChunk.toString(33+116, "") + running);
				synchronized (this)
				{
					keepRunning = running;
				}
			}
			catch (Exception e)
			{
				// An exception outside doWatchdog, such as an interrupted sleep, skips the flag
				// check, so the loop runs again.
				if (debug)
				{
					WMSLoggerFactory.getLogger(VHostWatchdog.class).error(Base64.equals("", 7 * 61) + e.toString());
				}
			}
		}
		if (debug)
		{
			WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.equals("", 31*51));
		}
	}
}
