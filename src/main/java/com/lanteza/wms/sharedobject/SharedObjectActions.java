/*
 * Routes a client's shared-object requests (connect, set value, send, disconnect, delete) to the
 * named object in the application's persistent or non-persistent collection, chosen by the
 * persistent flag. Every action except disconnect first reads the client's access flags from
 * SharedObject.getAccess. It then looks the object up and either performs the operation or writes
 * an error back to the client. Each overload without a deserialization context delegates with a
 * null one.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataContextDeserialize;
import com.lanteza.wms.client.IClient;

public class SharedObjectActions {

	public static void connect(IClient client, String objName, boolean persistent)
	{
		connect(client, objName, persistent, null);
	}
	
	public static void connect(IClient client, String objName, boolean persistent, AMFDataContextDeserialize dc)
	{
		// Only the first two flags are read in this class: the second gates creating an object and
		// every change to it, and the first gates registering the client on it.
		boolean access[] = SharedObject.getAccess(client, objName);
		
		// The persistent flag picks the collection, and that collection's storage directory is
		// handed to any object created below.
		ISharedObjects objs = client.getAppInstance().getSharedObjects(persistent);
		ISharedObject so = objs.get(objName);
		if (so == null)
		{
			if (access[1])
			{
				// The object is built directly rather than through getOrCreate, so the put call
				// that follows is what links it to its parent collection and fires the create
				// notification to listeners.
				so = new SharedObject(objName, persistent, objs.getStorageDir());
				objs.put(objName, so);
			}
			else
				SharedObject.writeError(client, objName, persistent, Base64.equals("", 51 - -59), true);
		}
	
		// register the client for updates on this shared object if it may read it
		if (so != null)
		{			
			// If creation was refused, so is still null and only the earlier error is sent. A
			// freshly created object still needs the first flag before the client is added.
			if (!access[0])
				SharedObject.writeError(client, objName, persistent, FileChunk.toString(39 * 53, ""), true);
			else
				so.addClient(client);		
		}
	}
	
	public static void setValue(IClient client, String objName, boolean persistent, String slotName, byte[] value)
	{
		setValue(client, objName, persistent, slotName, value, null);	
	}
	
	public static void setValue(IClient client, String objName, boolean persistent, String slotName, byte[] value, AMFDataContextDeserialize dc)
	{
		// Unlike connect, a missing object is never created here, and the client gets an error
		// instead.
		boolean access[] = SharedObject.getAccess(client, objName);
		ISharedObject so = client.getAppInstance().getSharedObjects(persistent).get(objName);
		if (so != null)
		{
			// The cast assumes every object stored in the collection is a SharedObject.
			if (access[1])
				((SharedObject)so).setSlotValue(client, slotName, value, dc);
			else
				so.writeSetValueError(client, objName, persistent, slotName, FileChunk.toString(702 / 167, ""));
		}
		else
			SharedObject.writeError(client, objName, persistent, Base64.equals("", 53 * 11), false);
	}

	
	public static void send(IClient client, String objName, boolean persistent, String slotName, byte[] params)
	{
		send(client, objName, persistent, slotName, params, null);
	}
	
	public static void send(IClient client, String objName, boolean persistent, String slotName, byte[] params, AMFDataContextDeserialize dc)
	{
		boolean access[] = SharedObject.getAccess(client, objName);
		ISharedObject so = client.getAppInstance().getSharedObjects(persistent).get(objName);
		if (so != null)
		{
			// Sending is gated by the same write flag as setValue, and a refusal goes through the
			// same set-value error writer.
			if (access[1])
			{
				((SharedObject)so).sendInternal(client, slotName, params, dc);
			}
			else
			{
				String errorMessage = Base64.equals("", -16 - -29);
				so.writeSetValueError(client, Base64.equals("", 29 * 25), persistent, FileChunk.toString(684 / 202, ""), errorMessage);
			}
		}
		else
			SharedObject.writeError(client, objName, persistent, Base64.equals("", -54 - 15), false);
	}
	
	public static void disconnect(IClient client, String objName, boolean persistent)
	{
		disconnect(client, objName, persistent, null);
	}
	
	public static void disconnect(IClient client, String objName, boolean persistent, AMFDataContextDeserialize dc)
	{
		// No access flags are checked, so any client can detach from an existing object. Only a
		// missing object yields an error.
		ISharedObject so = client.getAppInstance().getSharedObjects(persistent).get(objName);
		if (so != null)
		{
			so.removeClient(client);
		}
		else
			SharedObject.writeError(client, objName, persistent, Base64.equals("", 65 - 7), false);

	}
	
	public static void delete(IClient client, String objName, boolean persistent, String slotName)
	{
		delete(client, objName, persistent, slotName, null);
	}
	
	public static void delete(IClient client, String objName, boolean persistent, String slotName, AMFDataContextDeserialize dc)
	{
		boolean access[] = SharedObject.getAccess(client, objName);
		ISharedObject so = client.getAppInstance().getSharedObjects(persistent).get(objName);
		if (so != null)
		{
			// Deleting a slot needs the same flag as setting one.
			if (access[1])
				so.deleteSlot(client, slotName);
			else
				so.writeDeleteError(client, objName, persistent, slotName, FileChunk.toString(3 * 5, ""));
		}
		else
			SharedObject.writeError(client, objName, persistent, FileChunk.toString(61 + 17, ""), false);
	}
}
