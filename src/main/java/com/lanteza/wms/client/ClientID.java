package com.lanteza.wms.client;

/**
 * Hands out connection ids in sequence, starting at the first id given.
 */
public class ClientID
{
	private int nextId = 0;

	public ClientID(int firstId)
	{
		this.nextId = firstId;
	}

	/**
	 * Synchronized so concurrent callers never get the same id; past Integer.MAX_VALUE the ids
	 * wrap to negative.
	 */
	public synchronized int getNextId()
	{
		return nextId++;
	}
}
