package com.lanteza.wms.vhost;

/**
 * A pooled worker thread that carries per-task context (vhost, client, application instance, log
 * context), which the pool clears between tasks.
 */
public interface IWorkerThreadClear
{
	public IVHost getVHost();
	public void reset();
	/**
	 * ThreadPoolExecutorReinit calls this after every task the thread runs, whether the task
	 * returned or threw.
	 */
	public void clear();
	public void clearContext();
}
