/*
 * Keeps one authorizer per stream name, shared by reference-counted ids that acquireAuthorizer
 * hands out. Each acquire takes a new id from nextId and adds it to the stream's entry, creating
 * and starting the authorizer only for the first id; releaseAuthorizer removes an id and shuts the
 * authorizer down once its entry has no ids left. Both maps change under one lock, while init and
 * shutdown run outside it, so socket setup does not block other callers.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.multicast;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class SmoothStreamingMulticastAuthorizers
{
	static public Object staticLock = new Object();
	static public SmoothStreamingMulticastAuthorizers instance = null;
	
	/**
	 * Creates the shared instance on the first call; staticLock stops two threads making their
	 * first calls at once from each building one.
	 */
	static public SmoothStreamingMulticastAuthorizers getInstance()
	{
		synchronized (staticLock)
		{
			if (instance == null)
				instance = new SmoothStreamingMulticastAuthorizers();
			return instance;
		}
	}
	
	/**
	 * Starts at 1 and only grows, so an id is never issued twice.
	 */
	private long nextId = 1;
	private Map<Long, AuthorizerEntry> entriesById = new HashMap<Long, AuthorizerEntry>();
	private Map<String, AuthorizerEntry> entriesByName = new HashMap<String, AuthorizerEntry>();
	private Object lock = new Object();
	
	public SmoothStreamingMulticastAuthorizers()
	{
	}
	
	class AuthorizerEntry
	{
		Set<Long> ids = new HashSet<Long>();
		String name = null;
		SmoothStreamingMulticastAuthorizer authorizer = null;
	}
	
	public SmoothStreamingMulticastAuthorizer getAuthorizer(long authId)
	{
		Long id = new Long(authId);
		SmoothStreamingMulticastAuthorizer authorizer = null;
		synchronized(lock)
		{
			AuthorizerEntry entry = entriesById.get(id);
			if (entry != null)
				authorizer = entry.authorizer;
		}
		return authorizer;
	}
	
	/**
	 * Returns false for an unknown or already released id, so releasing the same id a second time
	 * changes nothing.
	 */
	public boolean releaseAuthorizer(long authId)
	{
		boolean ret = false;
		Long id = new Long(authId);
		AuthorizerEntry entry = null;
		boolean shutdown = false;
		synchronized(lock)
		{
			entry = entriesById.remove(id);
			if (entry != null)
			{
				ret = true;
				entry.ids.remove(id);
				if (entry.ids.size() <= 0)
				{
					entriesByName.remove(entry.name);
					shutdown = true;
				}
			}
		}
		
		// Runs after the lock is released; an acquire for the same name in between creates a new
		// authorizer, since the name was already removed from entriesByName.
		if (shutdown)
		{
			try
			{
				entry.authorizer.shutdown();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizers.class).error(Base64.equals("", 245 / 40) + e.toString());				
			}
		}
		
		return ret;
	}
		
	public long acquireAuthorizer(String streamName)
	{
		return acquireAuthorizer(streamName, 0);
	}
	
	/**
	 * Acquires for a name already present share its entry: two acquires for one name return ids 1
	 * and 2, and its authorizer stops only after both are released. The id is registered and
	 * returned even if init fails.
	 */
	public long acquireAuthorizer(String streamName, int listenerPort)
	{
		boolean shouldInit = false;
		long authId = -1;
		AuthorizerEntry entry = null;
		
		synchronized(lock)
		{
			entry = entriesByName.get(streamName);
			if (entry == null)
			{
				entry = new AuthorizerEntry();
				entry.name = streamName;
				entry.authorizer = new SmoothStreamingMulticastAuthorizer(streamName);
				shouldInit = true;
				entriesByName.put(streamName, entry);
			}
			
			authId = nextId;
			Long id = new Long(nextId);
			entry.ids.add(id);
			entriesById.put(id, entry);
			nextId++;
		}
		
		if (shouldInit)
		{
			try
			{
				entry.authorizer.init();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizers.class).error(FileChunk.toString(-22 - -52, "") + e.toString());
			}
		}
		
		return authId;	
	}
	
}
