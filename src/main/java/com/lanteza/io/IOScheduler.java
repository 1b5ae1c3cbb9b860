package com.lanteza.io;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs file reads ahead of their use on a pool of threads of the virtual host.
 */
public class IOScheduler
{
	private ExecutorService executor = null;
	private int poolSize = 0;

	/**
	 * Pool sizes below one become one. A later call keeps the pool that already exists, and only
	 * poolSize changes.
	 */
	public synchronized void init(int poolSize)
	{
		this.poolSize = poolSize < 1 ? 1 : poolSize;
		if (executor == null)
			executor = Executors.newFixedThreadPool(this.poolSize);
	}

	/**
	 * Creates a one-thread pool on first use, both when init was never called and after terminate.
	 */
	public synchronized void executeRaw(Runnable task)
	{
		if (executor == null)
			init(1);
		executor.execute(task);
	}

	/**
	 * Interrupts running tasks and drops queued ones without running them; the next executeRaw
	 * starts a fresh pool.
	 */
	public synchronized void terminate()
	{
		if (executor != null)
			executor.shutdownNow();
		executor = null;
	}
}
