/*
 * Keeps the application's shared objects in a name-keyed map guarded by a read-write lock, with a
 * listener list guarded by its own monitor. Lookups take the read lock, while additions and
 * removals take the write lock. The bulk operations (removeClient, flush, getClientUpdates,
 * disconnect) copy the values under the read lock, then call each object with no lock held.
 * Listener notifications likewise iterate over a copy taken under the monitor. load scans the
 * storage directory of a persistent collection and registers an object for each matching file not
 * already present.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FileUtils;
import com.lanteza.util.IFileProcess;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SharedObjects implements ISharedObjects {
    /**
     * HashMap is not thread-safe, so every access in this class goes through lock. getLock exposes
     * the same lock to callers.
     */
    private Map<String, ISharedObject> objects = new HashMap<String, ISharedObject>();
    private boolean persistent = false;
    /**
     * Guarded by synchronized (listeners), not by lock.
     */
    private List<ISharedObjectNotify> listeners = new ArrayList<ISharedObjectNotify>();
    /**
     * Passed to every SharedObject created here, and load resolves file names relative to it.
     */
    private String storageDir = null;
    private WMSReadWriteLock lock = new WMSReentrantReadWriteLock();
    
    public SharedObjects() {
    }

    public SharedObjects(boolean persistent) {
        this.persistent = persistent;
    }
    
    public WMSReadWriteLock getLock()
    {
    	return lock;
    }
    
    public int size(){
        
    	int retVal = 0;
        lock.readLock().lock();
        try {
            retVal = objects.size();
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(SharedObjects.class).error(Base64.equals("", 47 + 94) + e.toString());
        } finally {
            lock.readLock().unlock();
        }
        
        return retVal;
    }

    public ISharedObject get(String name) {

    	ISharedObject retVal = null;
        lock.readLock().lock();
        try {
        	retVal = objects.get(name);
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(SharedObjects.class).error(Base64.equals("", 13 * 7) + e.toString());
        } finally {
            lock.readLock().unlock();
        }
        
        return retVal;
    }

    /**
     * The lookup and the insert happen under one write lock, so concurrent callers asking for the
     * same name get the same instance. Unlike put, this path sends no create notification.
     */
    public ISharedObject getOrCreate(String name) {

    	ISharedObject retVal = null;
        lock.writeLock().lock();
        try {
            retVal = objects.get(name);
            if (retVal == null) {
                retVal = new SharedObject(name, persistent, storageDir);
                objects.put(name, retVal);
                ((SharedObject) retVal).setParent(this);
            }
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(SharedObjects.class).error(Base64.equals("", 43 * 27) + e.toString());
        } finally {
            lock.writeLock().unlock();
        }
            
        return retVal;
    }

    public List<String> getObjectNames() {

    	List<String> retVal = new ArrayList<String>();
        lock.readLock().lock();
        try {
            retVal.addAll(objects.keySet());
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(SharedObjects.class).error(Base64.equals("", 17 * 25) + e.toString());
        } finally {
            lock.readLock().unlock();
        }
        
        return retVal;
    }

    /**
     * An existing entry with the same name is replaced without a destroy notification. The parent
     * link and the create notification happen after the lock is released, so listener callbacks
     * run unlocked.
     */
    public void put(String name, ISharedObject value) {

        lock.writeLock().lock();
        try {
        	objects.put(name, value);
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(SharedObjects.class).error(FileChunk.toString(49 * 23, "") + e.toString());
        } finally {
            lock.writeLock().unlock();
        }
        
        ((SharedObject) value).setParent(this);
        notifySharedObjectCreate(value);
    }

    /**
     * Returns null for an unknown name and notifies no one. remove adds the destroy notification
     * only when something was removed.
     */
    public ISharedObject removeInternal(String name) { 
     
    	ISharedObject retVal = null;
        lock.writeLock().lock();
        try {
            retVal = objects.get(name);
            objects.remove(name);
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(SharedObjects.class).error(Base64.equals("", 764 / 248) + e.toString());
        } finally {
            lock.writeLock().unlock();
        }
        
        return retVal;
    }
    public void remove(String name) {

        ISharedObject so = removeInternal(name);
        if (so != null)
        	notifySharedObjectDestroy(so);
    }

    public boolean exists(String name) {

    	boolean retVal = false;
        lock.readLock().lock();
        try {
            retVal = objects.containsKey(name);
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(SharedObjects.class).error(FileChunk.toString(282 / 48, "") + e.toString());
        } finally {
            lock.readLock().unlock();
        }
        
        return retVal;
    }

    public boolean exists(ISharedObject sharedObj) {

    	boolean retVal = false;
        lock.readLock().lock();
        try {
            retVal = objects.containsValue(sharedObj);
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(SharedObjects.class).error(Base64.equals("", -5 - 3) + e.toString());
        } finally {
            lock.readLock().unlock();
        }
        
        return retVal;
    }

    public boolean isPersistent() {
        return persistent;
    }

    public void setPersistent(boolean persistent) {
        this.persistent = persistent;
    }
    
    /**
     * Copying the values lets the callers below call into each object without holding the read
     * lock, and a concurrent put or remove cannot disturb their iteration.
     */
    private final List<ISharedObject> snapshotObjects()
    {
        List<ISharedObject> objectsSnapshot = new ArrayList<ISharedObject>();
        lock.readLock().lock();
        try {
        	objectsSnapshot.addAll(objects.values());
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(SharedObjects.class).error(Base64.equals("", 60 - 40) + e.toString());
        } finally {
            lock.readLock().unlock();
        }
        
        return objectsSnapshot;
    }


    public void removeClient(IClient client)
    {
    	List<ISharedObject> objectsSnapshot = snapshotObjects();
    	Iterator<ISharedObject> iterator = objectsSnapshot.iterator();
    	while(iterator.hasNext())
    	{
    		iterator.next().removeClient(client);
    	}
    }
    
    public void flush()
    {
       	List<ISharedObject> objectsSnapshot = snapshotObjects();
    	Iterator<ISharedObject> iterator = objectsSnapshot.iterator();
    	while(iterator.hasNext())
    		iterator.next().flush();
    }
    
    public void getClientUpdates(IClient client)
    {
       	List<SharedObject> objectsSnapshot = new ArrayList<SharedObject>();
        // The raw cast assumes every stored value is a SharedObject. Any other ISharedObject would
        // throw ClassCastException when the iterator returns it.
        objectsSnapshot.addAll((Collection) snapshotObjects());
        Iterator<SharedObject> iterator = objectsSnapshot.iterator();
        while(iterator.hasNext())
        	iterator.next().getClientUpdates(client);    	
    }
        
    public void disconnect(IClient client)
    {
       	List<ISharedObject> objectsSnapshot = snapshotObjects();
    	Iterator<ISharedObject> iterator = objectsSnapshot.iterator();
    	while(iterator.hasNext())
    		iterator.next().disconnect(client);
    }

	public void addSharedObjectListener(ISharedObjectNotify listener) {
		synchronized (listeners)
		{
			listeners.add(listener);
		}
	}

	public void removeSharedObjectListener(ISharedObjectNotify listener) {
		synchronized (listeners)
		{
			listeners.remove(listener);
		}
	}
	
	/**
	 * The listener list is copied under its monitor, so listeners added or removed during a
	 * callback do not break this iteration. The same pattern is used by the three notify methods
	 * below.
	 */
	public void notifySharedObjectCreate(ISharedObject so) {
		ArrayList<ISharedObjectNotify> listenersCopy  = null;
		synchronized (listeners) {
			listenersCopy = new ArrayList<ISharedObjectNotify>(listeners);
		}
		Iterator<ISharedObjectNotify> iterator = listenersCopy.iterator();
		while(iterator.hasNext())
		{
			iterator.next().onSharedObjectCreate(so);
		}
	}

	public void notifySharedObjectDestroy(ISharedObject so) {

		ArrayList<ISharedObjectNotify> listenersCopy  = null;
		synchronized (listeners) 
		{
			listenersCopy = new ArrayList<ISharedObjectNotify>(listeners);
		}
		Iterator<ISharedObjectNotify> iterator = listenersCopy.iterator();
		while(iterator.hasNext())
		{
			iterator.next().onSharedObjectDestroy(so);
		}
	}

	public void notifySharedObjectConnect(ISharedObject so, IClient client) 
	{
		ArrayList<ISharedObjectNotify> listenersCopy  = null;
		synchronized (listeners) 
		{
			listenersCopy = new ArrayList<ISharedObjectNotify>(listeners);
		}
		Iterator<ISharedObjectNotify> iterator = listenersCopy.iterator();
		while(iterator.hasNext())
		{
			iterator.next().onSharedObjectConnect(so, client);
		}
	}

	public void notifySharedObjectDisconnect(ISharedObject so, IClient client) 
	{
		ArrayList<ISharedObjectNotify> listenersCopy  = null;
		synchronized (listeners) 
		{
			listenersCopy = new ArrayList<ISharedObjectNotify>(listeners);
		}
		Iterator<ISharedObjectNotify> iterator = listenersCopy.iterator();
		while(iterator.hasNext())
		{
			iterator.next().onSharedObjectDisconnect(so, client);
		}
	}

	public String getStorageDir() {
		return storageDir;
	}

	public void setStorageDir(String storageDir) {
		this.storageDir = storageDir;
	}

	
	/**
	 * Non-persistent collections are never loaded from disk. For a persistent one, storageDir must
	 * be set first, since new File(null) throws NullPointerException.
	 */
	public void load() {
		if (!persistent)
			return;

		FileProcessor processor = new FileProcessor(this);
		FileUtils.traverseDirectory(new File(storageDir), processor);
	}

	class FileProcessor implements IFileProcess
	{
		SharedObjects owner = null;
		String basePath = "";
		int basePathLength = 0;
		
		public FileProcessor(SharedObjects owner)
		{
			this.owner = owner;
			// File.getPath normalizes the base, and its length is later used to strip the base
			// prefix from each file path.
			basePath = new File(this.owner.getStorageDir()).getPath();
			basePathLength = basePath.length();
		}
		public void onFile(File file)
		{
			if (file.isFile())
			{
				String filePath = file.getPath();
				if (filePath.endsWith(FileChunk.toString(226 / 57, "")))
				{
					try
					{						
						// The +1 skips the separator after the base. For example, with a base of
						// "data" (length 4) and a file "data/a/b.ext", substring(5) gives
						// "a/b.ext".
						String subPath = filePath.substring(basePathLength+1).replace("", "");
						// Drops the last four characters, so "a/b.ext" becomes the name "a/b". The
						// suffix matched above is assumed to be exactly four characters long.
						String soName = subPath.substring(0, subPath.length()-4);
						// Names already in the collection are left untouched, so running load
						// again only adds objects for new files.
						if (!owner.exists(soName))
						{
							try
							{
								SharedObject so = new SharedObject(soName, owner.persistent, owner.getStorageDir());
								owner.put(soName, so);
								so.setParent(owner);
							}
							catch(Exception e)
							{
								WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.equals("", 963 / 151) + e.toString());
							}
						}
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.equals("", 949 / 140) + e.toString());						
					}
				}
			}
		}
	}

}
