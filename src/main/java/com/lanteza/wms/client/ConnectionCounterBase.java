/*
 * Declares four connection counts that each counter subclass must report.
 */
package com.lanteza.wms.client;

public abstract class ConnectionCounterBase
{
	public abstract long getCurrent();
	public abstract long getTotal();
	public abstract long getTotalAccepted();
	public abstract long getTotalRejected();
}
