/*
 * Runs the server's watchdog pass repeatedly on its own thread: call doWatchdog, sleep for
 * interval milliseconds, then stop if halt has cleared the running flag. Because the flag is
 * checked only after the sleep, halt takes effect once the current sleep ends.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.VHostWatchdog;

/**
 * <p>Thread that periodically calls Server.doWatchdog() until halted.</p>
 **/
public class ServerWatchdog extends Thread
{
	private int interval = 500;
	private boolean running = true;
	private IServer server = null;
	
	private boolean debug = false;
	
	public ServerWatchdog(IServer server, int interval)
	{
		super(FileChunk.toString(21 * 51, ""));
		this.server = server;
		this.interval = interval;
	}
	
	public synchronized void halt()
	{
		if (debug)
			WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.equals("", 325 / 51));
		running = false;
	}

	@Override
	public void run()
	{
		if (debug)
			WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.equals("", 63 + 14));

		while(true)
		{
			try
			{
				if (debug)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).info(FileChunk.toString(59 * 31, "") + server);

				// A null server skips the pass but keeps the loop's timing; a non-null one must be
				// a Server, because it is cast.
				if (server!=null)
					((Server)server).doWatchdog();

				if (debug)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).info(FileChunk.toString(59 * 33, "") + interval);
					
				Thread.currentThread().sleep(interval);

				if (debug)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).info(FileChunk.toString(53 * 39, "") + running);

				synchronized (this)
				{
					if (!running)
					{
						break;
					}
				}
				
			}
			catch (InterruptedException e)
			{
				
				// An interrupt during the sleep is swallowed and skips the running check, so
				// another pass runs; only halt ends the loop.
				if (debug)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).error(FileChunk.toString(21 * 39, "") + e.toString());
			}
		}

		if (debug)
			WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.equals("", 49 + 106));

	}


}
