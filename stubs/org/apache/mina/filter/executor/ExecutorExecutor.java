// Stands in for the executor adapter of the patched MINA 1.x the server was built with; mina-core 1.1.7 lacks it.
package org.apache.mina.filter.executor;

import java.util.concurrent.Executor;

/**
 * Hands the filter's events to a thread pool of the server.
 */
public class ExecutorExecutor implements Executor
{
	private Executor executor = null;

	public ExecutorExecutor(Executor executor)
	{
		this.executor = executor;
	}

	public void execute(Runnable command)
	{
		executor.execute(command);
	}

	public Executor getExecutor()
	{
		return executor;
	}
}
