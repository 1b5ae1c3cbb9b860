/*
 * Keeps connection counts under the object's own lock. Each accept or reject adds to the total.
 * Only accepts raise the current count.
 */
package com.lanteza.wms.client;

import java.util.Date;

public class ConnectionCounterSimple extends ConnectionCounterBase
{
	private long total = 0;
	private long totalAccepted = 0;
	private long totalRejected = 0;
	private long current = 0;

	public synchronized void incrementAccept(ConnectionHolder conn, Date now, long stamp)
	{
		total++;
		totalAccepted++;
		current++;
	}

	public synchronized void incrementReject(ConnectionHolder conn, int reasonCode, Date now, long stamp)
	{
		total++;
		totalRejected++;
	}

	public synchronized void decrement(ConnectionHolder conn, boolean wasAccepted, Date now, long stamp)
	{
		// Current drops only for connections that were accepted, and never below zero. For
		// example, after one accept, two accepted disconnects leave it at 0. A rejected
		// connection's disconnect never lowers it, since its reject never raised it.
		if (wasAccepted && current > 0)
			current--;
	}

	public synchronized long getCurrent()
	{
		return current;
	}

	public synchronized long getTotal()
	{
		return total;
	}

	public synchronized long getTotalAccepted()
	{
		return totalAccepted;
	}

	public synchronized long getTotalRejected()
	{
		return totalRejected;
	}
}
