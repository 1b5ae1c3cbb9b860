package com.lanteza.util;

import java.util.LinkedList;
import java.util.Queue;

/**
 * The GenericPool class allocates items from a specific, object oriented pool of resources.
 */

public class GenericPool<T> 
{
	private Object lock = new Object();
	private IGenericPoolFactory<T> factory = null;
	private int maxSize = 1;
	private Queue<T> idleQueue = new LinkedList<T>();
	private Queue<T> inUseQueue = new LinkedList<T>();

	/**
	 * Returns a GenericPool instance.<ul><strong>Parameters:</strong></ul>
	 * @param factory  An object that implements the IGenericPoolFactory interface.
	 * @param maxSize  The maximum number of pool instances that can exist at the same time.
	 */
	public GenericPool(IGenericPoolFactory<T> factory,int maxSize)
	{
		this.factory = factory;
		this.maxSize = maxSize;
	}
	
	/**
	 * Returns a GenericPool instance with a maximum size of 1.
	 * @param factory  An object that implements the IGenericPoolFactory interface.
	 */
	public GenericPool(IGenericPoolFactory<T> factory)
	{
		this.factory = factory;
	}

	/**
	 * Acquires an object from the pool.
	 * @return An object from the pool.
	 * @throws InterruptedException The current thread has previously been interrupted.
	 */
	public T acquire() throws InterruptedException
	{
		return this.acquire(true);
	}
	/**
	 * Acquires an object from the pool, waiting in intervals of the given length until one is available.
	 * @param waitMS  The number of milliseconds of each wait. A value of zero or less returns at once if no object is available.
	 * @return An object from the pool.
	 * @throws InterruptedException The current thread has previously been interrupted.
	 */
	public T acquire(long waitMS) throws InterruptedException
	{
		T inst = null;
		synchronized(lock)
		{
			while(true)
			{	
				inst = idleQueue.poll();
				if (inst != null)
					break;
				
				if (inUseQueue.size() < maxSize)
					inst = factory.createInstance();
				
				if (inst != null || waitMS <= 0)
					break;
				
				lock.wait(waitMS);
			}

			if (inst != null)
				inUseQueue.add(inst);
		}
		return inst;
	}
	/**
	 * Acquires an object from the pool.
	 * @param wait  Set to true to acquire an object from the pool; otherwise, set to false to prevent the method from waiting for an object to become available before returning to the calling method.
	 * @return An object from the pool.
	 */
	public T acquire(boolean wait) throws InterruptedException
	{
		T inst = null;
		synchronized(lock)
		{
			while(true)
			{	
				inst = idleQueue.poll();
				if (inst != null)
					break;
				
				if (inUseQueue.size() < maxSize)
					inst = factory.createInstance();
				
				if (inst != null || !wait)
					break;
				
				lock.wait();
			}

			if (inst != null)
				inUseQueue.add(inst);
		}
		return inst;
	}
	/**
	 * Releases the specified object back into the pool.
	 * @param inst  The object you want to release.
	 */
	public void release(T inst)
	{
		synchronized(lock)
		{
			int totalCount = inUseQueue.size()+idleQueue.size();
			inUseQueue.remove(inst);
			if (totalCount <= maxSize)
			{
				idleQueue.add(inst);
				lock.notify();
			}
			else
			{
				factory.destroyInstance(inst);
			}
		}
	}
	/**
	 * Returns the number of pool objects that are currently in use.
	 * @return The number of pool objects that are currently in use.    
	 */
	public int getActiveCount()
	{
		int retval = 0;
		synchronized(lock)
		{
			retval = inUseQueue.size();
		}
		return retval;
	}
	/**
	 * Returns the number of pool objects that are currently idle.
	 * @return The number of pool objects that are currently idle.
	 */
	public int getWaitingCount()
	{
		int retval = 0;
		synchronized(lock)
		{
			retval = idleQueue.size();
		}
		return retval;
	}
	/**
	 * Returns the size of the pool.
	 * @return The size of the pool.
	 */
	public int size()
	{
		int retval = 0;
		synchronized(lock)
		{
			retval = idleQueue.size() + inUseQueue.size();
		}
		return retval;
	}
	/**
	 * Returns an integer value representing the maximum number of pool object instances that can exist at the same time.
	 * @return An integer value representing the maximum number of pool object instances that can exist at the same time.
	 */
	public int getMaxSize()
	{
		int retval = 0;
		synchronized(lock)
		{
			retval = maxSize;
		}
		return maxSize;
	}
	/**
	 * Sets the maximum number of pool object instances that can exist at the same time.
	 * @param max  An integer value representing the maximum number of pool object instances that can exist at the same time.
	 */
	public void setMaxSize(int max)
	{
		synchronized(lock)
		{
			maxSize = max;
		}
	}
}
