// Stands in for the backport-util-concurrent read/write lock interface the server was built with; no registry serves it.
package edu.emory.mathcs.backport.java.util.concurrent.locks;

import java.util.concurrent.locks.ReadWriteLock;

public interface WMSReadWriteLock extends ReadWriteLock
{
}
