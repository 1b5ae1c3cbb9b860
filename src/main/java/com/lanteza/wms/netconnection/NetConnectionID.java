package com.lanteza.wms.netconnection;

/**
 * Hands out the ids of outgoing connections, counting up from a start value.
 */
public class NetConnectionID
{
	private int nextId = 0;

	public NetConnectionID(int startId)
	{
		this.nextId = startId;
	}

	public synchronized int incNetConnectionID()
	{
		int id = nextId;
		// After Integer.MAX_VALUE the next id is 1, so 0 and negative ids come back only as the
		// start value.
		nextId = nextId == Integer.MAX_VALUE ? 1 : nextId + 1;
		return id;
	}
}
