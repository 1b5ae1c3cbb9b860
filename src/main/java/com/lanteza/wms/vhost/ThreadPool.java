/*
 * Wraps a fixed-size ThreadPoolExecutor for one virtual host. The constructor stores the host and
 * a thread name prefix, init builds the executor and its queue, execute hands tasks to it, and
 * terminate shuts it down. Threads come from a local factory that makes VHostWorkerThread
 * instances at maximum priority, named by the prefix plus a running number. init must run before
 * getActiveCount or getQueueSize, which read the executor and queue directly and throw
 * NullPointerException if they are still null. execute and terminate simply return in that case.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadPool
{
	private ThreadPoolExecutor executor = null;
	private LinkedBlockingQueue queue = null;
	private IVHost vhost = null;
	private String threadNamePrefix = FileChunk.toString(10 + 17, "");
	/**
	 * Counts the threads the factory has made. The pre-increment in newThread means the first
	 * thread gets suffix 1, so prefix "x" yields "x1", then "x2".
	 */
	private int threadCounter = 0;
	
	public ThreadPool(IVHost vhost,String threadNamePrefix)
	{
		this.vhost = vhost;
		this.threadNamePrefix = threadNamePrefix;
	}

	@NoMBean
	public void init(int poolSize)	        
	{		
		final long idleTimeout = 5000;

		class SimpleThreadFactory implements ThreadFactory
		{
			public Thread newThread(Runnable r)
			{
				// If building the thread throws, the error is logged and null is returned.
				// ThreadPoolExecutor treats a null thread from its factory as a failed attempt to
				// add a worker.
				Thread retThread = null;
				
				try
				{
					retThread = new VHostWorkerThread(r,vhost);
					retThread.setPriority(Thread.MAX_PRIORITY);
					retThread.setName(threadNamePrefix+(++threadCounter));
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(ThreadPool.class).error(Base64.equals("", -14 - 2)+e.toString());
				}
				
				if (retThread == null)
					WMSLoggerFactory.getLogger(ThreadPool.class).error(FileChunk.toString(439 / 113, ""));
				
				return retThread;
			}
		}

		SimpleThreadFactory stf = new SimpleThreadFactory();
		// With an unbounded LinkedBlockingQueue, tasks beyond poolSize running ones wait in the
		// queue instead of being rejected. The maximum size is only used when the queue is full,
		// so the thread count stays at poolSize.
		queue = new LinkedBlockingQueue(); 
		// poolSize is passed as both the core and the maximum size. The 5000 ms keep-alive is in
		// milliseconds.
		executor = new ThreadPoolExecutorReinit(poolSize, poolSize, idleTimeout, TimeUnit.MILLISECONDS, queue); 
		executor.setThreadFactory(stf);
	}

	@NoMBean
	public void terminate()
	{
		if (executor == null)
			return;
		
		try
		{
			// shutdown stops new tasks but lets running and queued ones finish. The executor field
			// stays set afterwards, so a later execute reaches the executor, which rejects the
			// task, and the exception is caught and logged below.
			executor.shutdown();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ThreadPool.class).error(Base64.equals("", -18 - 31)+e.toString());
		}
	}

	@NoMBean
	public void execute(Runnable command)	
	{
		if (executor == null)
			return;
		
		try
		{
			// Exceptions from the executor, including rejection after terminate, are logged and
			// not passed back to the caller, so a dropped task gives no signal to it.
			executor.execute(command);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ThreadPool.class).error(FileChunk.toString(21 * 31, "")+e.toString());
		}
	}

	@NoMBean
	public Executor getExecutor()
	{
		// Returns null before init has run.
		return executor;
	}
	
	public int getActiveCount()
	{
		return executor.getActiveCount();
	}
	
	public int getQueueSize()
	{
		return queue.size();
	}
}
