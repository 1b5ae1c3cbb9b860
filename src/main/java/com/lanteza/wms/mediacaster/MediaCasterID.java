package com.lanteza.wms.mediacaster;

/**
 * Hands out the ids of a virtual host's media casters, counting up from a start value.
 */
public class MediaCasterID
{
	private int nextId;

	public MediaCasterID(int startId)
	{
		this.nextId = startId;
	}

	/**
	 * Synchronized, so concurrent callers always get distinct ids.
	 */
	public synchronized int incMediaCasterID()
	{
		int id = nextId++;
		// Counts up to MAX_VALUE - 1, then wraps to 1.
		if (nextId == Integer.MAX_VALUE)
			nextId = 1;
		return id;
	}
}
