package com.lanteza.util;

import java.util.HashSet;
import java.util.Random;
import java.util.Set;

/**
 * Hands out random positive ids, none twice while it is in use.
 */
public class RandomIdGenerator
{
	private Random random = new Random();
	private Set<Integer> used = new HashSet<Integer>();

	public synchronized int getNextId()
	{
		while (true)
		{
			// Range 1 to Integer.MAX_VALUE - 1; on a clash another id is drawn.
			int id = random.nextInt(Integer.MAX_VALUE - 1) + 1;
			if (used.add(new Integer(id)))
				return id;
		}
	}

	/**
	 * Makes the id available again; releasing an id never handed out does nothing.
	 */
	public synchronized void releaseId(int id)
	{
		used.remove(new Integer(id));
	}
}
