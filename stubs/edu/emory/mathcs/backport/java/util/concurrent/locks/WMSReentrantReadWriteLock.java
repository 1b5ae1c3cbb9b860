// Stands in for the backport-util-concurrent reentrant read/write lock the server was built with; no registry serves it.
package edu.emory.mathcs.backport.java.util.concurrent.locks;

import java.util.concurrent.locks.ReentrantReadWriteLock;

public class WMSReentrantReadWriteLock extends ReentrantReadWriteLock implements WMSReadWriteLock
{
	private static final long serialVersionUID = 1L;

	public WMSReentrantReadWriteLock()
	{
		super();
	}

}
