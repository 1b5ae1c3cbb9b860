/*
 * Contract for a named collection of shared objects: lookup, insert, removal and existence checks
 * by name or instance, per-client work (remove, send updates, disconnect), listener registration,
 * a storage directory, and load and flush.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.wms.client.IClient;

import java.util.List;

public interface ISharedObjects
{
	public int size();
	public ISharedObject get(String name);
	public void put(String name, ISharedObject value);
	public void remove(String name);
	public boolean exists(String name);
	public boolean exists(ISharedObject sharedObj);
	public boolean isPersistent();
	public void removeClient(IClient client);
	public void flush();
	public void getClientUpdates(IClient client);
	public void disconnect(IClient client);
	public void addSharedObjectListener(ISharedObjectNotify listener);
	public void removeSharedObjectListener(ISharedObjectNotify listener);
	public String getStorageDir();
	public void setStorageDir(String storageDir);
	public void load();
}
