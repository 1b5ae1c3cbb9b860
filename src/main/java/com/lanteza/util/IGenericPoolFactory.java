/*
 * Supplies new T instances on request and disposes of instances handed back to it.
 */
package com.lanteza.util;

public interface IGenericPoolFactory<T>
{
	public T createInstance();

	public void destroyInstance(T instance);
}
