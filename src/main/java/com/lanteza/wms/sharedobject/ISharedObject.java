/*
 * Declares the contract for a named shared object: slots of AMF data found by name, a version
 * number, a list of connected clients, typed property setters, slot writes and deletes tied to a
 * client, error writes for those operations, method sends, and a storage directory used with
 * flush, load and close. It also declares the paired calls acquire/release and lock/unlock, and a
 * link to a parent ISharedObjects container.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataContextDeserialize;
import com.lanteza.wms.client.IClient;

import java.util.Date;
import java.util.List;

public interface ISharedObject
{
	public int size();
	public int purge(int version);
	public void clear();
	public ISharedObjectSlot getSlot(String name);
	public void putSlot(String key, ISharedObjectSlot slot);
	public List<SharedObjectClient> getClients();
	public void addClient(IClient client);
	public void removeClient(IClient client);
	public void acquire();
	public void release();
	public boolean isPersistent();
	public int getVersion();
	public void setVersion(int version);
	public void deleteSlot(String name);
	public void deleteSlot(IClient client, String name);
	public boolean containsSlot(String name);
	public AMFData getProperty(String name);
	/**
	 * Typed overloads each take a plain Java value. The AMFData overload takes an already wrapped
	 * value.
	 */
	public void setProperty(String name, boolean value);
	public void setProperty(String name, Date value);
	public void setProperty(String name, double value);
	public void setProperty(String name, long value);
	public void setProperty(String name, int value);
	public void setProperty(String name, String value);
	public void setProperty(String name, AMFData value);
	public void setSlotValue(IClient client, String name, AMFData value);
	/**
	 * The byte-array form takes the encoded value together with a deserialization context instead
	 * of a decoded AMFData.
	 */
	public void setSlotValue(IClient client, String name, byte[] value, AMFDataContextDeserialize dcontext);
	/**
	 * This and writeDeleteError carry the same arguments: the client, the object name, a
	 * string-write flag, the attribute and the message text.
	 */
	public void writeSetValueError(IClient client, String sharedObjName, boolean stringWrite, String attribute, String errorMsg);
	public void writeDeleteError(IClient client, String sharedObjName, boolean stringWrite, String attribute, String errorMsg);
	public void getClientUpdates(IClient client);
	public void disconnect(IClient client);
	public String getName();
	public void setName(String name);
	/**
	 * The varargs form passes arguments with the method name; the single-argument overload sends
	 * the name alone.
	 */
	public void send(String method, Object... arguments);
	public void send(String method);
	public void addSlotListener(ISharedObjectSlotNotify listener);
	public String getStorageDir();
	public void setStorageDir(String storageDir);
	public void flush();
	public void load();
	public void close();
	public void lock();
	public void unlock();
	public void setParent(ISharedObjects parent);
	public ISharedObjects getParent();
}
