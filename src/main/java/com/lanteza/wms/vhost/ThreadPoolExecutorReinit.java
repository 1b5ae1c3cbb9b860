package com.lanteza.wms.vhost;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Thread pool executor that clears the context a pooled worker thread carries (client, application
 * instance, log context) after each task, so the next task starts clean.
 */
public class ThreadPoolExecutorReinit extends ThreadPoolExecutor
{
	public ThreadPoolExecutorReinit(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit, BlockingQueue<Runnable> workQueue)
	{
		super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
	}

	/**
	 * Runs on the thread that ran the task, after it returned or threw, so currentThread is the
	 * pooled worker and its context is cleared either way.
	 */
	protected void afterExecute(Runnable r, Throwable t)
	{
		super.afterExecute(r, t);
		Thread thread = Thread.currentThread();
		if (thread instanceof IWorkerThreadClear)
			((IWorkerThreadClear)thread).clear();
	}
}
