package com.lanteza.wms.client;

import java.util.HashMap;
import java.util.Map;

/**
 * Follows one response (a group of write requests) through the socket: how many bytes it holds,
 * how many are still unwritten, and what the player attached to it.
 */
public class ClientResponseTracker
{
	private long size = 0;
	private long remaining = 0;
	private int packetCount = 0;
	private long sendTime = 0;
	private long completeTime = 0;
	private Map<String, Object> info = new HashMap<String, Object>();

	/**
	 * Adds to both the total and the unwritten count, and returns the new total.
	 */
	public synchronized long incTotalSize(long bytes)
	{
		size += bytes;
		remaining += bytes;
		return size;
	}

	/**
	 * Clamped at zero, so writes reported beyond the size never make remaining negative and
	 * getSent never exceeds getSize.
	 */
	public synchronized void decRemaingSize(long bytes)
	{
		remaining -= bytes;
		if (remaining < 0)
			remaining = 0;
	}

	public synchronized long getSize()
	{
		return size;
	}

	public synchronized long getRemaining()
	{
		return remaining;
	}

	/**
	 * Bytes written so far; e.g. size 1000 with 250 remaining gives 750.
	 */
	public synchronized long getSent()
	{
		return size - remaining;
	}

	public synchronized void incPacketCount()
	{
		packetCount++;
	}

	public synchronized void decPacketCount()
	{
		packetCount--;
	}

	public synchronized int getPacketCount()
	{
		return packetCount;
	}

	public synchronized void setSendTime(long sendTime)
	{
		this.sendTime = sendTime;
	}

	public synchronized void setCompleteTime(long completeTime)
	{
		this.completeTime = completeTime;
	}

	public synchronized void putInfo(String key, Object value)
	{
		info.put(key, value);
	}

	public synchronized Object getInfo(String key)
	{
		return info.get(key);
	}
}
