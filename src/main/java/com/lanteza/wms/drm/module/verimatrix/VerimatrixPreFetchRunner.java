/*
 * Caches Verimatrix key responses in resourceList, keyed by position id. getKey serves a cached
 * entry or fetches one right away. preFetchKey instead queues the resource and, through
 * runIfNeeded, submits this runnable to the thread pool, where run drains the queue one request at
 * a time. trim evicts entries not used within trimTimeout milliseconds, and deactivate stops new
 * runs, ends run at its next step and turns trim into a no-op. Every access to the queue, the
 * cache and the two flags goes through lock.
 */
package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VerimatrixPreFetchRunner implements Runnable
{
	/**
	 * True from the moment runIfNeeded submits this runnable until run exits, so at most one copy
	 * runs in the pool.
	 */
	protected boolean isRunning = false;
	protected boolean active = true;
	protected Object lock = new Object();
	protected ThreadPool threadPool = null;
	protected ModuleDRMVerimatrix module = null;;
	/**
	 * FIFO of resources whose keys have not been fetched yet; run takes entries from index 0.
	 */
	protected List<VerimatrixResource> fetchQueue = new ArrayList<VerimatrixResource>();
	protected Map<String, VerimatrixResource> resourceList = new HashMap<String, VerimatrixResource>();
	/**
	 * Milliseconds since lastUsed after which trim removes an entry.
	 */
	protected int trimTimeout = 600000;
	
	/**
	 * Must be called before preFetchKey or getKey, since both dereference module and runIfNeeded
	 * uses threadPool.
	 */
	public void init(ThreadPool threadPool, ModuleDRMVerimatrix module)
	{
		this.threadPool = threadPool;
		this.module = module;
	}
	
	/**
	 * Returns the cached entry for this position id, or else makes a blocking key request when the
	 * module reports its server available. Only a good key is cached, with lastUsed set to now. It
	 * returns null when the server is unavailable, the key is not good or the request throws.
	 */
	public VerimatrixResource getKey(long resourceId, long position, String resourceType)
	{
		VerimatrixResource resource = null;
		String pl = VerimatrixResource.getPositionId(resourceId, position, resourceType);
		
		//if resource in hash, return it
		if (resource == null)
		{
			synchronized(lock)
			{
				resource = resourceList.get(pl);
			}
			if (resource != null && module.debugLog)
				WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).info(Base64.equals("", 958 / 137) + pl);
		}
		
		if (resource == null)
		{
			try
			{
				if (module.isServerAvailable())
				{
					VerimatrixKeyResponse r = VerimatrixUtils.vermatrixKeyFileRequest(module.serverIpAddress, module.serverPort, module.pingTimeout, module.serverSecure, resourceId, resourceType, position);
					if (r.isGoodKey())
					{
						resource = new VerimatrixResource(resourceId, position, resourceType);
						resource.key = r.key;
						resource.location = r.location;
						resource.locationBase = r.locationBase;
						resource.lastUsed = System.currentTimeMillis();
						
						synchronized(lock)
						{
							resourceList.put(pl, resource);
						}

					}
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).error(Base64.equals("", 1265 / 194) + e.toString());
			}

			//log it
			if (resource != null && module.debugLog)
				WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).info(Base64.equals("", -27 - 17) + pl);
		}

		//log it
		if (resource == null && module.debugLog)
			WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).info(Base64.equals("", 37 - -9) + pl);
		
		return resource;
	}
	
	public void preFetchKey(long resourceId, long position, String resourceType)
	{
		preFetchKey(new VerimatrixResource(resourceId, position, resourceType));
	}

	/**
	 * An entry already cached only has lastUsed reset, which keeps trim from evicting it.
	 * Otherwise the resource is queued unless an equal one is already waiting, as judged by
	 * VerimatrixResource equality.
	 */
	public void preFetchKey(VerimatrixResource vres)
	{
		String pl = vres.getPositionId();

		long now = System.currentTimeMillis();
		
		//check if resource in hash. if not, queue it up
		synchronized(lock)
		{
			VerimatrixResource r = resourceList.get(pl);
			if (r != null)
			{
				//reset the time
				r.lastUsed = now;
			} else if (!fetchQueue.contains(vres)) {
				fetchQueue.add(vres);
			}
			// Called while holding lock; Java monitors are reentrant, so runIfNeeded can take the
			// same lock again.
			runIfNeeded();
		}
	}
	
	public void clearCache()
	{
		synchronized(lock)
		{
			resourceList.clear();
		}
	}
	
	public int getTrimTimeout()
	{
		return trimTimeout;
	}

	public void setTrimTimeout(int trimTimeout)
	{
		this.trimTimeout = trimTimeout;
	}

	public boolean isRunning()
	{
		synchronized(lock)
		{
			return isRunning;
		}
	}
	
	/**
	 * Submits this runnable only when active, not already running and the queue is non-empty.
	 * Setting isRunning under the lock keeps two preFetchKey callers from both submitting it.
	 */
	protected void runIfNeeded()
	{
		synchronized(lock)
		{
			if (active && !isRunning && isWorkWaiting())
			{
				isRunning = true;
				threadPool.execute(this);
			}
		}
	}
	
	public boolean isWorkWaiting()
	{
		synchronized(lock)
		{
			return fetchQueue.size() > 0;
		}		
	}
	
	public void deactivate()
	{
		synchronized(lock)
		{
			active = false;
		}		
	}
	
	/**
	 * Copies the cache values under the lock and then checks each one separately, so the lock is
	 * not held for the whole pass. With trimTimeout 600000, an entry last used 600001 ms ago is
	 * removed, while one used 600000 ms ago stays.
	 */
	public void trim()
	{
		List<VerimatrixResource> resourceArray = new ArrayList<VerimatrixResource>();
		synchronized(lock)
		{
			if (!active)
				return;
			resourceArray.addAll(this.resourceList.values());
		}

		long now = System.currentTimeMillis();
		
		for(VerimatrixResource r : resourceArray)
		{
			String pl = r.getPositionId();
			
			boolean removed = false;
			synchronized(lock)
			{
				if (now - r.lastUsed > trimTimeout)
				{
					this.resourceList.remove(pl);
					removed = true;
				}
				
				// Re-checked for every entry, so deactivate stops a trim that is already in
				// progress.
				if (!active)
					return;
			}
			
			if (removed && module.debugLog)
				WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).info(Base64.equals("", 29 - -36) + pl);
		}
		
		
	}
	
	/**
	 * vres is null on the first pass, so the loop begins by taking the head of the queue. A failed
	 * fetch is dropped, not queued again.
	 */
	public void run()
	{
		VerimatrixResource vres = null;
		while(true)
		{
			try
			{
				//if we have a queued resource, fetch its key
				if (vres != null && module.isServerAvailable())
				{
					VerimatrixKeyResponse r = VerimatrixUtils.vermatrixKeyFileRequest(module.serverIpAddress, module.serverPort, module.pingTimeout, module.serverSecure, vres.resourceId, vres.resourceType, vres.position);
					if (r.isGoodKey())
					{
						String pl = vres.getPositionId();
						
						vres.key = r.key;
						vres.location = r.location;
						vres.locationBase = r.locationBase;
						vres.lastUsed = System.currentTimeMillis();
						
						//add to list
						synchronized(lock)
						{
							// Overwrites any entry getKey may have cached for the same position id
							// in the meantime.
							resourceList.put(pl, vres);								
						}
					}
				}
				
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).error(FileChunk.toString(26 + 109, "") + e.toString());
			}
			
			//get next work object or get out
			synchronized(lock)
			{
				if (active && fetchQueue.size() > 0)
				{
					vres = fetchQueue.remove(0);
				} else {
					//stop running
					this.isRunning = false;
					break;
				}
			}
		}
	}
}
