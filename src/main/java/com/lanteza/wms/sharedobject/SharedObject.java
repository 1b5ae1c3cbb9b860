/*
 * Keeps one named shared object: a map of named slots holding AMF values, a change counter, and
 * the set of connected clients. Each set or delete stamps the slot with a new object version and
 * leaves deleted slots in the map, so getClientUpdates can send each client only the slots changed
 * since the version it last received. Slot data and the version are guarded by the object's own
 * read-write lock. Client bookkeeping uses clientLock, which is either that same lock or the
 * parent collection's lock once setParent runs. Persistent objects are written to and read from an
 * XML file under storageDir when the last reference is dropped and at construction.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.io.FileChunk;
import com.lanteza.util.AMFUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataContextDeserialize;
import com.lanteza.wms.amf.AMFDataContextSerialize;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.util.VHostUtils;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SharedObject implements ISharedObject {
	/**
	 * Indices into the two-element array returned by getAccess: element 0 is the read permission
	 * and element 1 is the write permission.
	 */
	public static final int READACCESS = 0;
	public static final int WRITEACCESS = 1;

	/**
	 * Slot name to ISharedObjectSlot, including deleted slots stamped with operation 10, which
	 * stay here until purge drops them.
	 */
	private Map slots = new HashMap();
	/**
	 * Bumped once per slot set or delete, and once more at the end of clear; getClientUpdates
	 * compares it with each client's last-sent version.
	 */
	private int version = 0;
	private boolean persistent = false;
	private String name;
	private List slotListeners = new ArrayList();
	/**
	 * Versions recorded by clear; getClientUpdates uses only the last entry to decide whether a
	 * client missed a clear.
	 */
	private List versionHistory = new ArrayList();
    private String storageDir = null;
	private WMSReadWriteLock lock = new WMSReentrantReadWriteLock();
	private ISharedObjects parent = null;

	/**
	 * Keyed by the Integer client id, so one client is tracked at most once however often
	 * addClient is called.
	 */
	private Map clients = new HashMap();
	/**
	 * Counts both clients added through addClient and holders from acquire; reaching zero in
	 * removeClient or release flushes and detaches the object.
	 */
	private int refCount = 0;
	/**
	 * Guards clients and refCount; starts as the object's own lock and is replaced by the parent's
	 * lock in setParent.
	 */
	private WMSReadWriteLock clientLock = null;
	
	public SharedObject(String name)
	{
		super();
		init(name, false, null);
		// Set after init so the client lock is never null, even for an object that is never given
		// a parent.
		clientLock = lock;
	}

	public SharedObject(String name, boolean persistent, String storageDir)
	{
		super();
		init(name, persistent, storageDir);
		clientLock = lock;
	}

	/**
	 * Holds the write lock for the whole setup so load can fill slots and version before any other
	 * thread sees them; a failed load is only logged, leaving an empty object.
	 */
	private final void init(String name, boolean persistent, String storageDir)
	{
		lock.writeLock().lock();
		try
		{
			this.name = name;
			this.persistent = persistent;
			this.storageDir = storageDir;
			if (this.persistent)
				load();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.equals("", 34 - 13) + e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}

	/**
	 * Counts only slots whose last operation is 3, the code setSlotValue stamps, so deleted slots
	 * still kept in the map are not included.
	 */
	public int size()
	{
		int ret = 0;
		lock.readLock().lock();
		try
		{
			Iterator i = slots.keySet().iterator();
			while (i.hasNext())
			{
				String name = (String) i.next();
				ISharedObjectSlot slot = (ISharedObjectSlot) slots.get(name);
				if (slot.getLastOperation() == 3)
					ret++;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.equals("", -50 - -6) + e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}
		return ret;
	}

	/**
	 * Drops deleted slots (operation 10) whose soVersion is below the given version; for example,
	 * with slots deleted at versions 4 and 9, purge(5) removes only the first and returns 1. Keys
	 * are collected first because removing during the keySet iteration would break the iterator.
	 */
	public int purge(int version)
	{
		int ret = 0;
		lock.writeLock().lock();
		try
		{
			List removeKeys = new ArrayList();
			Iterator i = slots.keySet().iterator();
			while (i.hasNext())
			{
				String name = (String) i.next();
				ISharedObjectSlot slot = (ISharedObjectSlot) slots.get(name);
				if (slot.getSoVersion() < version && slot.getLastOperation() == 10)
				{
					removeKeys.add(name);
				}
			}
			if (removeKeys.size() > 0)
			{
				Iterator j = removeKeys.iterator();
				while (j.hasNext())
				{
					String name = (String) j.next();
					slots.remove(name);
					ret++;
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.equals("", 47 * 3) + e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
		return ret;
	}

	/**
	 * Deletes every live slot the same way deleteSlot does, except that no client id is recorded,
	 * then records a final version in versionHistory.
	 */
	public void clear()
	{
		lock.writeLock().lock();
		try
		{
			Iterator i = slots.keySet().iterator();
			while (i.hasNext())
			{
				String name = (String) i.next();
				ISharedObjectSlot slot = (ISharedObjectSlot) slots.get(name);
				if (slot.getLastOperation() == 3)
				{
					// Each deleted slot gets its own version: starting at 4 with two live slots,
					// they are stamped 5 and 6, and the final bump makes the version and the
					// history entry 7.
					version++;
					slot.setLastOperation(10);
					slot.setLastClientId(0);
					slot.incSlotVersion();
					slot.setSoVersion(version);
					slot.setData((byte[]) null);
					
					notifySlotDelete(slot);
				}
			}
			
			// This extra version marks the clear itself; a client whose last version is below it
			// is sent the reset record instead of one delete per slot.
			version++;
			versionHistory.add(new Integer(version));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.equals("", 44 - 37) + e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}

	/**
	 * Returns a new list of live slots only; the slot objects themselves are shared with the map,
	 * not copied.
	 */
	public List<ISharedObjectSlot> getSlots()
	{
		List slotList = new ArrayList();
		lock.readLock().lock();
		try
		{
			Iterator i = slots.keySet().iterator();
			while (i.hasNext())
			{
				String name = (String) i.next();
				ISharedObjectSlot slot = (ISharedObjectSlot) slots.get(name);
				if (slot.getLastOperation() == 3)
				{
					slotList.add(slot);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.toString(29 * 41, "") + e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}
		return slotList;
	}

	public List<String> getSlotNames()
	{
		List slotList = new ArrayList();
		lock.readLock().lock();
		try
		{
			Iterator i = slots.keySet().iterator();
			while (i.hasNext())
			{
				String name = (String) i.next();
				ISharedObjectSlot slot = (ISharedObjectSlot) slots.get(name);
				if (slot.getLastOperation() == 3)
				{
					slotList.add(name);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.toString(51 - -54, "") + e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}
		return slotList;
	}

	/**
	 * Unlike containsSlot, this returns deleted slots too, since it does not check the last
	 * operation.
	 */
	public ISharedObjectSlot getSlot(String name)
	{
		ISharedObjectSlot slot = null;
		lock.readLock().lock();
		try
		{
			slot = (ISharedObjectSlot) slots.get(name);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.equals("", 26 + 23) + e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}
		return slot;
	}

	/**
	 * Stores the slot as given, without bumping the version or notifying listeners, so clients
	 * learn of it only through a later stamped change.
	 */
	public void putSlot(String key, ISharedObjectSlot slot)
	{
		lock.writeLock().lock();
		try
		{
			slots.put(key, slot);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.toString(9 + 112, "") + e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}

	public List<SharedObjectClient> getClients()
	{
		List clientList = new ArrayList();
		// Read into a local once so the lock and unlock below act on the same object even if
		// setParent swaps clientLock meanwhile.
		WMSReadWriteLock cLock = clientLock;
		cLock.readLock().lock();
		try
		{
			clientList.addAll(clients.values());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.toString(713 / 152, "") + e.toString());
		}
		finally
		{
			cLock.readLock().unlock();
		}
		return clientList;
	}

	public boolean isClient(IClient client)
	{
		boolean ret = false;
		WMSReadWriteLock cLock = clientLock;
		cLock.readLock().lock();
		try
		{
			ret = clients.containsKey(new Integer(client.getClientId()));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.toString(45 * 3, "") + e.toString());
		}
		finally
		{
			cLock.readLock().unlock();
		}
		return ret;
	}

	/**
	 * Adds the client once per client id and takes a reference for it; repeated calls for the same
	 * id change nothing.
	 */
	public void addClient(IClient client)
	{
		boolean setShared = false;
		WMSReadWriteLock cLock = clientLock;
		cLock.writeLock().lock();
		try
		{
			Integer cid = new Integer(client.getClientId());
			// Only a new client increments refCount, so each client holds exactly one reference.
			if (!clients.containsKey(cid))
			{
				clients.put(cid, new SharedObjectClient(client));
				refCount++;
				setShared = true;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.toString(42 - -17, "") + e.toString());
		}
		finally
		{
			cLock.writeLock().unlock();
		}
		// Registration with the client and the parent's connect notice run after the client lock
		// is released, so those calls never run with it held.
		if (setShared)
		{
			((Client) client).registerSharedObject(this);
		}
		if (setShared && parent != null)
			((SharedObjects) parent).notifySharedObjectConnect(this, client);
	}

	/**
	 * Drops the client's reference; when this was the last one, a persistent object is flushed and
	 * the object is removed from its parent before the disconnect and destroy notices go out.
	 */
	public void removeClient(IClient client)
	{
		boolean unsetShared = false;
		boolean doRemove = false;
		WMSReadWriteLock cLock = clientLock;
		cLock.writeLock().lock();
		try
		{
			Integer cid = new Integer(client.getClientId());
			if (clients.containsKey(cid))
			{
				clients.remove(new Integer(client.getClientId()));
				refCount--;
				unsetShared = true;

        		// Flush happens while the client lock is still held, so a new client cannot join
        		// between the final write and the removal from the parent.
        		if (refCount == 0 && persistent)
            		flush();				

				if (refCount == 0)
        		{
        			doRemove = true;
    				if (parent != null)
            			((SharedObjects) parent).removeInternal(this.getName());
        		}				
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.equals("", -1 - -2) + e.toString());
		}
		finally
		{
			cLock.writeLock().unlock();
		}
		// A client that was not registered produces no unregister call and no notices.
		if (unsetShared)
		{
			((Client) client).unregisterSharedObject(this);
		}
		if (unsetShared && parent != null)
			((SharedObjects) parent).notifySharedObjectDisconnect(this, client);
		if (doRemove && parent != null)
			((SharedObjects) parent).notifySharedObjectDestroy(this);
	}

	/**
	 * Takes a reference without a client, keeping the object alive until a matching release.
	 */
	public void acquire()
	{
		WMSReadWriteLock cLock = clientLock;
		cLock.writeLock().lock();
		try
		{
			refCount++;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.equals("", 1296 / 231) + e.toString());
		}
		finally
		{
			cLock.writeLock().unlock();
		}
	}

	/**
	 * Mirrors the zero-reference handling of removeClient but removes no client; each call lowers
	 * the count, so calls must be paired with acquire.
	 */
	public void release()
	{
		boolean doRemove = false;
		WMSReadWriteLock cLock = clientLock;
		cLock.writeLock().lock();
		try
		{
			refCount--;
			if (refCount == 0 && persistent)
        		flush();
			
            if (refCount == 0)
            {
            	doRemove = true;
				if (parent != null)
	            	((SharedObjects) parent).removeInternal(this.getName());
            }
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.toString(38 - 31, "") + e.toString());
		}
		finally
		{
			cLock.writeLock().unlock();
		}
		if (doRemove && parent != null)
			((SharedObjects) parent).notifySharedObjectDestroy(this);
    }

	public int getRefCount()
	{
		int ret = 0;
		WMSReadWriteLock cLock = clientLock;
		cLock.readLock().lock();
		try
		{
			ret = refCount;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.equals("", 92 + 121) + e.toString());
		}
		finally
		{
			cLock.readLock().unlock();
		}
		return ret;
	}

	public boolean isPersistent()
	{
		boolean ret = false;
		lock.readLock().lock();
		try
		{
			ret = persistent;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.toString(-8 - 19, "") + e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}
		return ret;
	}

	public void setPersistent(boolean persistent)
	{
		lock.writeLock().lock();
		try
		{
			this.persistent = persistent;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.equals("", -44 - 20) + e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}

	public int getVersion()
	{
		int ret = 0;
		lock.readLock().lock();
		try
		{
			ret = version;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.toString(99 + 81, "") + e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}
		return ret;
	}

	/**
	 * Overwrites the counter directly; load uses it to restore the stored version.
	 */
	public void setVersion(int version)
	{
		lock.writeLock().lock();
		try
		{
			this.version = version;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.toString(5 * 59, "") + e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}

	public void deleteSlot(String name)
	{
		deleteSlot(null, name);
	}

	public boolean containsProperty(String name)
	{
		return containsSlot(name);
	}

	public boolean containsSlot(String name)
	{
		boolean ret = false;
		lock.readLock().lock();
		try
		{
			ISharedObjectSlot slot = (ISharedObjectSlot) slots.get(name);
			if (slot != null && slot.getLastOperation() == 3)
				ret = true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.toString(3 * 17, "") + e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}
		return ret;
	}

	/**
	 * Marks an existing slot deleted rather than removing it: new version, operation 10, the
	 * caller's id (0 when client is null) and cleared data. A name with no slot changes nothing,
	 * not even the version.
	 */
	public void deleteSlot(IClient client, String name)
	{
		lock.writeLock().lock();
		try
		{
			// getSlot takes the read lock while this thread already holds the write lock on the
			// same lock object.
			ISharedObjectSlot slot = getSlot(name);

			if (slot != null)
			{

				version++;

				slot.setLastOperation(10);
				slot.setLastClientId(client == null ? 0 : client.getClientId());
				slot.incSlotVersion();
				slot.setSoVersion(version);
				slot.setData((byte[]) null);

				notifySlotDelete(slot);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.toString(17 * 29, "") + e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}

	/**
	 * Returns the slot's data without checking whether the slot is deleted, and null when no slot
	 * has that name.
	 */
	public AMFData getProperty(String name)
	{
		AMFData ret = null;

		lock.readLock().lock();
		try
		{
			ISharedObjectSlot slot = getSlot(name);
			if (slot != null)
			{
				ret = slot.getData();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.equals("", 44 - 55) + e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}

		return ret;
	}

	public void setProperty(String name, boolean value)
	{
		setProperty(name, new AMFDataItem(value));
	}

	public void setProperty(String name, Date value)
	{
		setProperty(name, new AMFDataItem(value));
	}

	public void setProperty(String name, double value)
	{
		setProperty(name, new AMFDataItem(value));
	}

	public void setProperty(String name, long value)
	{
		setProperty(name, new AMFDataItem(value));
	}

	public void setProperty(String name, int value)
	{
		setProperty(name, new AMFDataItem(value));
	}

	public void setProperty(String name, String value)
	{
		setProperty(name, new AMFDataItem(value));
	}

	public void setProperty(String name, AMFData value)
	{
		setSlotValue(null, name, value);
	}

	public void setSlotValue(IClient client, String name, AMFData value)
	{
		setSlotValue(client, name, null, value, null);
	}

	public void setSlotValue(IClient client, String name, byte[] value)
	{
		setSlotValue(client, name, value, null, null);
	}

	public void setSlotValue(IClient client, String name, byte[] value, AMFDataContextDeserialize dcontext)
	{
		setSlotValue(client, name, value, null, dcontext);
	}

	public void setSlotValue(IClient client, String name, byte[] value, AMFData avalue)
	{
		setSlotValue(client, name, value, avalue, null);
	}

	/**
	 * Creates the slot on first use, then stamps it with a new version, operation 3 and the
	 * caller's id (0 for server-side calls) and notifies listeners while the write lock is still
	 * held.
	 */
	public void setSlotValue(IClient client, String name, byte[] value, AMFData avalue, AMFDataContextDeserialize dcontext)
	{
		lock.writeLock().lock();
		try
		{
			ISharedObjectSlot slot = getSlot(name);
			// A brand-new slot is stored before it is stamped, so the map holds it even if a later
			// step throws.
			if (slot == null)
			{
				slot = new SharedObjectSlot(name);
				putSlot(name, slot);
			}

			if (slot != null)
			{
				// The version increases on every call, even when the new value equals the old one.
				version++;

				slot.setLastOperation(3);
				slot.setLastClientId(client != null ? client.getClientId() : 0);
				slot.incSlotVersion();
				slot.setSoVersion(version);

				// Raw bytes take precedence and are decoded with dcontext; the AMFData value is
				// used only when no bytes are given.
				if (value != null)
				{
					slot.setData(value, dcontext);
				}
				else
				{
					slot.setData(avalue);
				}

				// Listeners run inside the write lock, so they cannot be blocked by a reader of
				// this object, but they delay every other thread using it.
				notifySlotSetValue(slot);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.equals("", -20 - 48) + e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}

	/**
	 * Builds an error message for one client and appends it to that client's response functions;
	 * this is static, so the header carries version 0 rather than any object's version.
	 */
	public static void writeError(IClient client, String sharedObjName, boolean persistent, String errorMsg, boolean stringWrite)
	{
		ByteArrayOutputStream buff = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(buff);

		String statusError = FileChunk.toString(16 + 67, "");
		int objectEncoding = client.getObjectEncoding();

		try
		{
			// A leading zero byte is written only for clients with an object encoding above 0;
			// every message builder in this class does the same.
			if (objectEncoding > 0)
				out.write(0);

			out.writeUTF(sharedObjName);
			out.writeInt(0);
			// Flag word: 20 when stringWrite is set plus 2 when persistent, so a persistent
			// string-write request gives 22.
			out.writeInt((stringWrite ? 20 : 0) + (persistent ? 2 : 0));
			out.writeInt(0);

			// Record length counts each writeUTF as its two-byte length prefix plus one byte per
			// character; for errorMsg "bad" and a status string of length n this gives 2 + n + 2 +
			// 3.
			int len = 2 + statusError.length();
			len += 2 + errorMsg.length();

			out.writeByte(7);
			out.writeInt(len);
			out.writeUTF(errorMsg);
			out.writeUTF(statusError);

			WMSLoggerFactory.getLogger(SharedObject.class).debug(Base64.equals("", 1089 / 248) + errorMsg);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.toString(54 - -54, "") + e.toString());
		}

		byte[] resp = buff.toByteArray();

		ResponseFunction sor = new ResponseFunction(client);
		sor.createSOMessage(resp, objectEncoding);
		((Client) client).getRespFunctions().add(sor);
	}

	/**
	 * Sends one client a record of type 9 naming the attribute, then the type 7 error record,
	 * under the object's current version and persistence flag.
	 */
	public void writeSetValueError(IClient client, String sharedObjName, boolean stringWrite, String attribute, String errorMsg)
	{
		ByteArrayOutputStream buff = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(buff);

		String statusError = Base64.equals("", -23 + 108);
		int objectEncoding = client.getObjectEncoding();

		lock.readLock().lock();

		try
		{
			if (objectEncoding > 0)
				out.write(0);

			out.writeUTF(sharedObjName);
			// The read lock keeps version and persistent consistent while the header is written.
			out.writeInt(version);
			if (persistent)
				out.writeInt(2);
			else
				out.writeInt(0);
			out.writeInt(0);

			int len = 2 + sharedObjName.length();
			out.writeByte(9);
			out.writeInt(len);
			out.writeUTF(attribute);

			len = 2 + statusError.length();
			len += 2 + errorMsg.length();
			out.writeByte(7);
			out.writeInt(len);
			out.writeUTF(errorMsg);
			out.writeUTF(statusError);

			WMSLoggerFactory.getLogger(SharedObject.class).debug(Base64.equals("", 674 / 158) + errorMsg);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.equals("", 52 - 42) + e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}

		byte[] resp = buff.toByteArray();

		ResponseFunction sor = new ResponseFunction(client);
		sor.createSOMessage(resp, objectEncoding);
		((Client) client).getRespFunctions().add(sor);
	}

	/**
	 * Sends the type 7 error record, preceded by a type 4 record carrying the attribute's current
	 * serialized value when a slot of that name exists.
	 */
	public void writeDeleteError(IClient client, String sharedObjName, boolean stringWrite, String attribute, String errorMsg)
	{
		ByteArrayOutputStream buff = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(buff);

		String statusError = Base64.equals("", 17 * 59);
		int objectEncoding = client.getObjectEncoding();

		lock.readLock().lock();

		try
		{
			if (objectEncoding > 0)
				out.write(0);

			out.writeUTF(sharedObjName);
			out.writeInt(version);
			if (persistent)
				out.writeInt(2);
			else
				out.writeInt(0);
			out.writeInt(0);

			int len = 0;

			// Reads the map directly, so a deleted slot still produces a record, with no value
			// bytes once its data is cleared.
			ISharedObjectSlot slot = (ISharedObjectSlot) slots.get(attribute);
			if (slot != null)
			{
				AMFData data = null;
				byte[] val = null;

				data = slot.getData();
				if (data != null)
				{
					val = serializeValue(data, objectEncoding);
				}

				len += 2 + sharedObjName.length();
				len += val != null ? val.length : 0;

				out.writeByte(4);
				out.writeInt(len);
				out.writeUTF(attribute);
				if (val != null)
					out.write(val);
			}

			len = 2 + statusError.length();
			len += 2 + errorMsg.length();

			out.writeByte(7);
			out.writeInt(len);
			out.writeUTF(errorMsg);
			out.writeUTF(statusError);

			WMSLoggerFactory.getLogger(SharedObject.class).debug(Base64.equals("", 113 + 123) + errorMsg);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.toString(29 - 44, "") + e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}

		byte[] resp = buff.toByteArray();

		ResponseFunction sor = new ResponseFunction(client);
		sor.createSOMessage(resp, objectEncoding);
		((Client) client).getRespFunctions().add(sor);
	}

	/**
	 * Builds one message holding every change this client has not seen and records the current
	 * version as sent. A client at version -1 gets the full state; otherwise only slots whose
	 * soVersion is above its version are included.
	 */
	public void getClientUpdates(IClient client)
	{
		ByteArrayOutputStream buff = null;
		DataOutputStream out = null;

		boolean canWrite = false;
		boolean sendFullUpdate = false;
		
    	SharedObjectClient sharedClient = null;

		int objectEncoding = client.getObjectEncoding();
		// One serialization context is reused for every slot in the message; serializeValue resets
		// its object encoding after each value.
		AMFDataContextSerialize scontext = AMFData.createContextSerialize(0);
		scontext.setTargetEncoding(objectEncoding);

		WMSReadWriteLock cLock = clientLock;
		cLock.readLock().lock();
		try
		{
			// The client's per-object record is looked up under the client lock, then the slots
			// are read under the object lock, so the two locks are never held together here.
			sharedClient = (SharedObjectClient) clients.get(new Integer(client.getClientId()));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.equals("", -22 - -6) + e.toString());
		}
		finally
		{
			cLock.readLock().unlock();
		}

		lock.readLock().lock();
		try
		{
			// Nothing is sent when the object is unreadable to this client, matched by name
			// prefix, or when the client already has the current version.
			if (getAccess(client, name)[READACCESS] && version != sharedClient.getVersion())
			{
				int lastVersion = sharedClient.getVersion();
				int clientId = client.getClientId();
				int lastHistory = -1;

				int historySize = versionHistory.size();
				if (historySize > 0)
					lastHistory = ((Integer) versionHistory.get(historySize - 1)).intValue();

				// A last version of -1 selects the full update; in that case the clear history is
				// ignored.
				sendFullUpdate = lastVersion == -1;
				boolean versionUpdate = false;
				// With history ending at 7 and a client at 3, lastVersion becomes 7: a reset
				// record is written and slots stamped 5 and 6 by that clear are skipped as already
				// covered.
				if (!sendFullUpdate && lastHistory > lastVersion)
				{
					lastVersion = lastHistory;
					versionUpdate = true;
				}

				buff = new ByteArrayOutputStream();
				out = new DataOutputStream(buff);

				// canWrite always starts false, so the header is written once whenever a buffer is
				// created, and canWrite then marks the buffer as ready to send.
				if (!canWrite)
				{
					if (objectEncoding > 0)
						out.write(0);

					out.writeUTF(name);
					out.writeInt(version);
					
					if (sendFullUpdate)
					{
						WMSLoggerFactory.getLogger(SharedObject.class).debug(Base64.equals("", 119 + 34));
						
						// Full-update flag word is 32, or 34 for a persistent object, followed by
						// a type 11 record and, for non-persistent objects, a type 8 record, both
						// with length 0.
						int flags = 32;
						if (persistent)
							flags += 2;
						out.writeInt(flags);
						out.writeInt(0);
						out.writeByte(11);
						out.writeInt(0);
						if (!persistent)
						{
							out.writeByte(8);
							out.writeInt(0);
						}
					}
					else
					{
						WMSLoggerFactory.getLogger(SharedObject.class).debug(FileChunk.toString(724 / 166, ""));

						if (persistent)
							out.writeInt(2);
						else
							out.writeInt(0);
						out.writeInt(0);
					}
					canWrite = true;
				}

				// The reset record from a missed clear comes before any slot records, so the slots
				// that follow are applied after it.
				if (versionUpdate)
				{
					out.writeByte(8);
					out.writeInt(0);
				}

				Iterator i = slots.keySet().iterator();
				while (i.hasNext())
				{
					String name = (String) i.next();
					ISharedObjectSlot slot = (ISharedObjectSlot) slots.get(name);

					// Slots stamped at or below lastVersion were already sent or are covered by
					// the reset.
					if (slot.getSoVersion() <= lastVersion)
						continue;

					// 5 acknowledges the client's own change, 9 marks a deleted slot
					int dataType = 4;
					switch (slot.getLastOperation())
					{
					case 3:
						if (slot.getLastClientId() == clientId)
							dataType = 5;
						break;
					case 10:
						dataType = 9;
						break;
					default:
						break;
					}

					// Length counts writeUTF's two-byte prefix plus one byte per character of the
					// name, plus value bytes only for type 4; records of type 5 and 9 carry just
					// the name.
					int len = 2 + name.length();
					AMFData data = null;
					byte[] val = null;

					if (dataType == 4)
					{
						data = slot.getData();
						if (data != null)
						{
							val = serializeValue(data, objectEncoding, scontext);
						}
						len += val != null ? val.length : 0;
					}

					// A full update describes only live slots, so deleted slots are left out
					// instead of being sent as deletions.
					if (sendFullUpdate && dataType == 9)
						continue;

					out.writeByte(dataType);
					out.writeInt(len);
					out.writeUTF(name);
					if (val != null)
						out.write(val);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.equals("", 225 / 60) + e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}

		// Nothing is queued, and the client's version stays unchanged, when the read check or the
		// version comparison skipped the message.
		if (buff != null && canWrite)
		{
			if (sharedClient != null)
			{
				lock.writeLock().lock();
				try
				{
					// The version is read again under the write lock, so a change made after the
					// message was built can mark it sent without its records; the write lock is
					// taken here because the client record is updated.
					sharedClient.setVersion(version);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.equals("", -25 + 78) + e.toString());
				}
				finally
				{
					lock.writeLock().unlock();
				}
			}

			byte[] resp = buff.toByteArray();

			ResponseFunction sor = new ResponseFunction(client);
			sor.createSOMessage(resp, objectEncoding);
			((Client) client).getRespFunctions().add(sor);
		}
	}

	public void disconnect(IClient client)
	{
		removeClient(client);
	}

	public String getName()
	{
		String n = null;
		lock.readLock().lock();
		try
		{
			n = name;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.toString(-53 - 4, "") + e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}
		return n;
	}

	public void setName(String name)
	{
		lock.writeLock().lock();
		try
		{
			this.name = name;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.toString(35 * 27, "") + e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}

	public void send(String method, Object... arguments)
	{
		sendInternal(method, AMFUtils.convertParams(arguments));
	}

	public void send(String method)
	{
		broadcast(method, null, 0);
	}

	private final void broadcast(String name, byte[] val, int objectEncoding)
	{
		broadcastData(name, val, objectEncoding, null);
	}

	/**
	 * Builds one message of type 6 holding a call name and its argument bytes, then queues the
	 * same bytes for every client connected at the time of the snapshot.
	 */
	private final void broadcastData(String name, byte[] val, int objectEncoding, AMFDataContextDeserialize cdeserialize)
	{
		int estLength = 64 + name.length(); // overestimate.
		estLength += val == null ? 0 : val.length;

		ByteArrayOutputStream buff = new ByteArrayOutputStream(estLength);
		DataOutputStream out = new DataOutputStream(buff);

		List clientRefs = new ArrayList();

		WMSReadWriteLock cLock = clientLock;
		cLock.readLock().lock();
		try
		{
			clientRefs.addAll(clients.values());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.toString(769 / 246, "") + e.toString());
		}
		finally
		{
			cLock.readLock().unlock();
		}

		try
		{
			if (objectEncoding > 0)
				out.write(0);

			out.writeUTF(this.name);
			out.writeInt(version);

			if (persistent)
				out.writeInt(2);
			else
				out.writeInt(0);

			// Payload length is 1 for the byte 2 written before the name, 2 for writeUTF's prefix,
			// the name's characters and the argument bytes; "ping" with 10 argument bytes gives 3
			// + 4 + 10 = 17.
			int len = 3 + name.length() + (val == null ? 0 : val.length);

			out.writeInt(0);
			out.writeByte(6);
			out.writeInt(len);
			out.writeByte(2);
			out.writeUTF(name);
			if (val != null)
				out.write(val);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.toString(120 + 118, "") + e.toString());
		}

		if (clientRefs != null)
		{
			// The byte array is created once and given to each client's ResponseFunction, so every
			// recipient gets identical content.
			byte[] resp = buff.toByteArray();
			Iterator<SharedObjectClient> it = clientRefs.iterator();
			while (it.hasNext())
			{
				SharedObjectClient soc = it.next();

				ResponseFunction sor = new ResponseFunction(soc.getClient());
				sor.createSOMessage(resp, objectEncoding);
				soc.getClient().getRespFunctions().add(sor);
			}
		}
	}

	/**
	 * Picks the smallest object encoding among connected clients so that one serialized payload
	 * suits all of them; encodings 3 and 0 give 0.
	 */
	private final int lowestObjectEncoding()
	{
		int minObjectEncoding = -1;
		Iterator<SharedObjectClient> it = getClients().iterator();

		while (it.hasNext())
		{
			int clientEncoding = it.next().getClient().getObjectEncoding();
			if (minObjectEncoding == -1)
				minObjectEncoding = clientEncoding;
			else if (clientEncoding < minObjectEncoding)
				minObjectEncoding = clientEncoding;
		}

		// With no clients the sentinel -1 is replaced by 0.
		if (minObjectEncoding == -1) //no clients      
			minObjectEncoding = 0;
		return minObjectEncoding;
	}

	private final byte[] serializeValue(AMFData avalue, int objectEncoding)
	{
		return serializeValue(avalue, objectEncoding, null);
	}

	/**
	 * Serializes one value with the given context, or with a new one targeting objectEncoding when
	 * none is passed; returns null if serialization throws.
	 */
	private final byte[] serializeValue(AMFData avalue, int objectEncoding, AMFDataContextSerialize scontext)
	{
		byte[] ret = null;
		try
		{
			if (scontext == null)
			{
				scontext = AMFData.createContextSerialize(0);
				scontext.setTargetEncoding(objectEncoding);
			}

			ByteArrayOutputStream baout = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(baout);

			// When the target encoding is above 0 and the value requires it, byte 17 is written
			// first and the value is serialized with object encoding 3.
			if (scontext.getTargetEncoding() > 0 && AMFData.triggerAMF3Switch(avalue))
			{
				out.write(17);
				scontext.setObjectEncoding(3);
			}

			avalue.serialize(out, scontext);
			// Resetting to 0 lets the same context be reused for the next value without carrying
			// over the switch.
			scontext.setObjectEncoding(0);

			ret = baout.toByteArray();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.toString(1070 / 182, "") + e.toString());
		}
		return ret;
	}

	/**
	 * Broadcasts a call with server-supplied arguments, packed as one AMFDataList and serialized
	 * at the lowest encoding any client uses.
	 */
	public void sendInternal(String name, AMFData[] params)
	{
		AMFDataList list = new AMFDataList();

		if (params != null)
			for (int i = 0; i < params.length; i++)
			{
				list.add(params[i]);
			}

		// Computed from the current client list; clients that join after this still receive
		// nothing from this call.
		int objectEncoding = lowestObjectEncoding();

		AMFDataContextSerialize scontext = AMFData.createContextSerialize(0);
		scontext.setTargetEncoding(objectEncoding);

		broadcast(name, serializeValue(list, objectEncoding, scontext), objectEncoding);
	}

	public void sendInternal(IClient client, String name, byte[] val)
	{
		sendInternal(client, name, val, null);
	}

	/**
	 * Passes the client's already-serialized bytes through unchanged, labelled with that client's
	 * encoding rather than the lowest one.
	 */
	public void sendInternal(IClient client, String name, byte[] val, AMFDataContextDeserialize cdeserialize)
	{
		int objectEncoding = client.getObjectEncoding();
		broadcastData(name, val, objectEncoding, cdeserialize);
	}

	public void addSlotListener(ISharedObjectSlotNotify listener)
	{
		synchronized (slotListeners)
		{
			slotListeners.add(listener);
		}
	}

	public void removeSlotListener(ISharedObjectSlotNotify listener)
	{
		synchronized (slotListeners)
		{
			slotListeners.remove(listener);
		}
	}

	/**
	 * Calls onSlotSetValue on each listener registered at the time of the call.
	 */
	public void notifySlotSetValue(ISharedObjectSlot slot)
	{
		ArrayList listeners = null;

		synchronized (slotListeners)
		{
			// Listeners are called on a copy made under the list's monitor, so a listener can add
			// or remove listeners without disturbing the loop.
			listeners = new ArrayList(slotListeners);
		}

		Iterator iter = listeners.iterator();
		ISharedObjectSlotNotify listener;
		while (iter.hasNext())
		{
			listener = (ISharedObjectSlotNotify) iter.next();
			listener.onSlotSetValue(this, slot);
		}
	}

	public void notifySlotDelete(ISharedObjectSlot slot)
	{
		ArrayList listeners = null;

		synchronized (slotListeners)
		{
			listeners = new ArrayList(slotListeners);
		}

		Iterator iter = listeners.iterator();
		ISharedObjectSlotNotify listener;
		while (iter.hasNext())
		{
			listener = (ISharedObjectSlotNotify) iter.next();
			listener.onSlotDelete(this, slot);
		}
	}
	
	public String getStorageDir()
    {
    	String ret = null;
    	lock.readLock().lock();
    	try
    	{
        	ret = storageDir;
    	}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.toString(761 / 204, "") + e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}
    	return ret;
    }

    public void setStorageDir(String storageDir)
    {
    	lock.writeLock().lock();
    	try
    	{
            this.storageDir = storageDir;
    	}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.toString(293 / 97, "") + e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
    }    

	/**
	 * Builds the storage file path from storageDir, or the working directory when it is null, the
	 * object name and a fixed suffix, and creates any intermediate directories the name implies.
	 * Throws IllegalArgumentException if the resulting path leaves the storage directory.
	 */
	private final String getFilePath()
    {
		String filePath = storageDir == null ? getName() + "" + Base64.equals("", 1001 / 228) :
			storageDir + File.separatorChar + getName() + "" + Base64.equals("", 45 * 17);
		// The whole file path must resolve inside the base directory; a name that climbs out of it
		// is rejected before any directory is created.
		if (!isWithin(storageDir == null ? "." : storageDir + File.separatorChar, filePath))
			throw new IllegalArgumentException("Invalid shared object name: " + getName());

       	String soName = getName().replace("","");
		// Every part except the last names a directory: parts p1, p2, p3 create storageDir/p1 and
		// then storageDir/p1/p2, and p3 is the file name.
		String[] parts = soName.split(FileChunk.toString(551 / 146, ""));
		if (parts.length > 1)
		{
			String path = storageDir == null ? "" : storageDir;
			String dirBase = path + File.separatorChar;
			// Each level is checked before it is created, so no directory outside the base is made
			// even for a name whose final path would fail the earlier check.
			for(int i = 0; i < parts.length - 1; i++)
			{
				path = path + File.separatorChar + parts[i];
				if (!isWithin(dirBase, path))
					throw new IllegalArgumentException("Invalid shared object name: " + getName());
				File pd = new File(path);
				if (!pd.exists())
				{
					try
					{
						// A directory that cannot be created is ignored here; the failure shows up
						// when the file is opened.
						pd.mkdir();
					}
					catch (Exception e) 
					{
					}
				}
			}
		}
		
		return filePath;
    }    

	/**
	 * Compares canonical paths, so ".." parts and symbolic links are resolved before the prefix
	 * test; any IOException counts as outside.
	 */
	private static boolean isWithin(String base, String path)
	{
		try
		{
			String basePath = new File(base).getCanonicalPath();
			// The trailing separator stops a sibling such as /data/so2 from passing as inside
			// /data/so.
			if (!basePath.endsWith(File.separator))
				basePath = basePath + File.separator;
			return new File(path).getCanonicalPath().startsWith(basePath);
		}
		catch (IOException e)
		{
			return false;
		}
	}

	/**
	 * Writes the object name, version and every slot, deleted ones included, to its file as XML,
	 * only when persistent; failures are logged rather than thrown.
	 */
	public void flush()
	{
		lock.readLock().lock();
		try
		{
    		if (persistent)
    		{
    			// Opening the PrintWriter creates the file or truncates an existing one, so the
    			// previous contents are replaced.
    			PrintWriter writer = new PrintWriter(getFilePath());

                writer.println(Base64.equals("", 668 / 180));
                writer.println(FileChunk.toString(490 / 77, ""));
                writer.println(Base64.equals("", 403 / 81));
                writer.println(FileChunk.toString(1093 / 241, "") + getName() + FileChunk.toString(-64 - 48, ""));
                writer.println(Base64.equals("", 19 * 41) + version + FileChunk.toString(96 + 77, ""));
                writer.println(Base64.equals("", -19 - 30));

        		// The read lock keeps the slot map unchanged while it is written.
        		Iterator i = slots.keySet().iterator();
                while (i.hasNext())
                {
    				writer.println(FileChunk.toString(571 / 83, ""));
                	String name = (String)i.next();
                	SharedObjectSlot slot = (SharedObjectSlot)slots.get(name);
                	slot.flush(writer, Base64.equals("", 13 * 17));
    				writer.println(Base64.equals("", 12 + 66));                	
                }

    			writer.println(FileChunk.toString(39 * 7, ""));
                writer.println(Base64.equals("", 185 / 32));
                writer.println(FileChunk.toString(47 * 61, ""));
           
                writer.close();
    		}
    	}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.toString(21 * 19, "") + e.toString());
    	}
		finally
		{
			lock.readLock().unlock();
		}
    }
    
	/**
	 * Replaces name and version and adds slots from the stored file, if one exists; a missing file
	 * leaves the object unchanged.
	 */
	public void load()
	{
		lock.writeLock().lock();
		try
		{
    		File file = new File(getFilePath());
    		if (file.exists())
    		{
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                try
                {
                	// keep the parser from resolving external entities
                	dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                	dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                	dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                }
                catch (Exception e)
                {
                }
                // Feature flags that this parser does not support are skipped, and parsing still
                // proceeds.
                Document document = dbf.newDocumentBuilder().parse(file);
                
        		XPath xpath = XMLUtils.newXPathFactory().newXPath();
                
                if (document != null)
                {
                	Element rootNode = document.getDocumentElement();

                	Base64.equals("", 39 + 56);
                	Node nameNode = XMLUtils.getNodeByTagName(rootNode, FileChunk.toString(9 * 15, ""));
                	Node rootSoNameNode = XMLUtils.getNodeByTagName(rootNode, Base64.equals("", -49 - 59));
                	Node versionNode = XMLUtils.getNodeByTagName(rootNode, FileChunk.toString(282 / 47, ""));

                	// A file lacking any of the three required elements is logged and left unread;
                	// the return still releases the lock in the finally block.
                	if (nameNode == null || rootSoNameNode == null || versionNode == null)
                	{
                        WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.toString(1542 / 242, "") + file + FileChunk.toString(27 * 37, ""));
                		return;
                	}
                	
                	XMLUtils.getNodeValue(nameNode);
                	String name = XMLUtils.getNodeValue(rootSoNameNode);
                	String version = XMLUtils.getNodeValue(versionNode);
                	
                	// Name is set before the version is parsed, so a version that is not an
                	// integer leaves the new name in place and loads no slots.
                	setName(name);
                	setVersion(Integer.parseInt(version));
                	
					// Each element selected here is handed to SharedObjectSlot.load; a null result
					// skips that element, and a loaded slot replaces any slot with the same name.
					NodeList nl = (NodeList)xpath.compile(Base64.equals("", 18 + 33)).evaluate(rootNode, XPathConstants.NODESET);
					
					if (nl != null)
					{
						for(int i=0; i<nl.getLength(); i++)
						{
							Element elem = (Element)nl.item(i);
							
							SharedObjectSlot soSlot = SharedObjectSlot.load(elem);
							if (soSlot != null)
								slots.put(soSlot.getName(), soSlot);
						}
					}
				}
    		}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.equals("", 45 * 17) + e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}
	
	public void close()
	{
	}

	/**
	 * Holds the write lock so a caller can group several changes; each call must be paired with
	 * unlock on the same thread.
	 */
	public void lock()
	{
		lock.writeLock().lock();
	}

	public void unlock()
	{
		lock.writeLock().unlock();
	}
	
	/**
	 * With a parent, client bookkeeping moves to the parent's lock; without one it falls back to
	 * this object's lock. Calls already in progress keep the lock object they read.
	 */
	public void setParent(ISharedObjects parent)
	{
		this.parent = parent;
		if (parent != null)
			clientLock = ((SharedObjects)parent).getLock();
		else
			clientLock = lock;
	}
	
	public ISharedObjects getParent()
	{
		return parent;
	}
	
	/**
	 * Checks the client's read and write access strings against attrName: an empty string allows
	 * everything, otherwise the name must start with one of its non-empty, trimmed entries.
	 */
	public static boolean[] getAccess(IClient client, String attrName)
	{
		boolean[] ret = new boolean[2];
	
		String readAccess = client.getSharedObjectReadAccess();
		String writeAccess = client.getSharedObjectWriteAccess();
		
		if (readAccess.equals(""))
			ret[READACCESS] = true;
		else if (!readAccess.equals("")) {
			ret[READACCESS] = false;
			String parts[] = readAccess.split(Base64.equals("", 3 * 57));
			for(int i=0; i<parts.length; i++)
			{
				String part = parts[i].trim();
				if (part.length() > 0)
				{
					// Matching is by prefix, so an entry "chat" also grants "chatroom"; the first
					// match ends the scan.
					if (attrName.startsWith(part))
					{
						ret[READACCESS] = true;
						break;
					}
				}
			}
		}
		else
			ret[READACCESS] = false;

		if (writeAccess.equals(""))
			ret[WRITEACCESS] = true;
		else if (!writeAccess.equals(""))
		{
			ret[WRITEACCESS] = false;
			String parts[] = writeAccess.split(FileChunk.toString(43 * 3, ""));
			for (int i = 0; i < parts.length; i++)
			{
				String part = parts[i].trim();
				if (part.length() > 0)
				{
					if (attrName.startsWith(part))
					{
						ret[WRITEACCESS] = true;
						break;
					}
				}
			}
		}
		else
			ret[WRITEACCESS] = false;
		
		return ret;
	}
}
