/*
 * Runs a background thread that calls onIdle on every registered client at a fixed poll interval
 * and records how long each pass takes. Clients are added and removed under the object's lock,
 * while run works from a copy taken under that lock, so callbacks run without holding it. halt
 * clears running, which run checks after each client and around the sleep to leave its loop.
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
	/**
	 * Target length of one pass in milliseconds, replaced by the constructor's pollFreq argument.
	 */
	private int pollFreq = 100;
	/**
	 * Floor on the sleep between passes; it starts at 5 and changes only through
	 * setMinimumWaitTime.
	 */
	private int minimumWaitTime = 5;
	private boolean running = true;
	private List<IIdleNotify> idleClients = new ArrayList<IIdleNotify>();
	private int lastProcessingTime = 0;
	private int maxProcessingTime = 0;
	/**
	 * Counts passes whose remaining time fell below minimumWaitTime.
	 */
	private int fellBehindCount = 0;
	
	private int index = 0;
	
	public IdleWorkerUtil(int index, int pollFreq, int minimumWaitTime)
	{
		super(Base64.equals("", 51 * 19) + index);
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
		idleClients.add(client);
	}
	
	@NoMBean
	public synchronized void unregisterIdleClient(IIdleNotify client)
	{
		idleClients.remove(client);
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
		while(true)
		{
			List<IIdleNotify> tmplist = new ArrayList<IIdleNotify>();
			try
			{
				tmplist.clear();
				synchronized(this)
				{
					// The copy lets clients register or unregister during a callback without
					// changing the list being iterated.
					tmplist.addAll(idleClients);
				}

				long now = System.currentTimeMillis();

				for(IIdleNotify idleClient : tmplist)
				{
					if (idleClient == null)
						continue;
					
					try
					{
						// Every client in one pass gets the same timestamp, taken before the first
						// call; a client that throws is logged and the rest still run.
						idleClient.onIdle(now);
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(IdleWorkerUtil.class).error(Base64.equals("", 17 * 27) + e.toString());
					}
					if (!running)
						break;
				}

				lastProcessingTime = (int)(System.currentTimeMillis() - now);
				if (lastProcessingTime > maxProcessingTime)
					maxProcessingTime = lastProcessingTime;

				// For example, with pollFreq 100, a 30 ms pass sleeps 70 ms. A 98 ms pass leaves
				// 2, which is below the floor of 5, so fellBehindCount rises and the thread sleeps
				// 5 ms.
				int waitTime = pollFreq - lastProcessingTime;
				int minWaitTime = this.getMinimumWaitTime();
				if (waitTime < minWaitTime)
				{
					fellBehindCount++;
					waitTime = minWaitTime;
				}

				if (!running)
					break;

				tmplist.clear();

				if (waitTime > 0)
					sleep(waitTime);

				if (!running)
					break;

			}
			catch (InterruptedException e)
			{
				// An interrupt is only logged and the loop continues; the loop ends only after
				// halt clears running.
				WMSLoggerFactory.getLogger(IdleWorkerUtil.class).error(FileChunk.toString(300 / 45, "") + e.toString());
			}
		}
	}
}
