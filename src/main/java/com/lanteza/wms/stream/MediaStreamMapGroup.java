/*
 * Holds a named group of stream names together with an id, an optional media list and optional
 * properties. Access to the name set is synchronized on the set itself. Every add or remove clears
 * the cached hash string, and toHashString rebuilds it lazily from the group name and the sorted
 * stream names. getNames returns a copy, so callers can iterate without holding the lock.
 */
package com.lanteza.wms.stream;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.medialist.MediaList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MediaStreamMapGroup 
{
	/**
	 * This set also serves as the lock for the name operations and the hash cache.
	 */
	private Set<String> names = new HashSet<String>();
	private String name = Base64.equals("4,(**1)", 13*5);
	private long id = -1;
	/**
	 * A null value means the cache must be rebuilt on the next toHashString call.
	 */
	private String hashString = null;
	private MediaList mediaList = null; 
	private WMSProperties properties = null;
	
	public boolean add(String name)
	{
		synchronized(names)
		{
			// The cache is cleared even when the set does not change, for example when a duplicate
			// name is added.
			hashString = null;
			return names.add(name);
		}
	}

	public boolean addAll(Collection<String> name)
	{
		synchronized(names)
		{
			hashString = null;
			return names.addAll(name);
		}
	}

	public boolean remove(String name)
	{
		synchronized(names)
		{
			hashString = null;
			return names.remove(name);
		}
	}
	
	public boolean contains(String name)
	{
		synchronized(names)
		{
			return names.contains(name);
		}
	}

	public void addNamesToSet(Set<String> outList)
	{
		synchronized(names)
		{
			outList.addAll(names);
		}
	}
	
	public Set<String> getNames()
	{
		Set<String> resultSet = new HashSet<String>();

		synchronized(names)
		{
			resultSet.addAll(names);
		}

		return resultSet;
	}
	
	/**
	 * Builds the pipe-delimited form, for example group "g" with names {b, a} gives "|g|a|b|", and
	 * an empty group gives "|g|". The sort makes the result independent of the set's order.
	 */
	public String toHashString()
	{
		synchronized(names)
		{
			if (this.hashString != null)
				return this.hashString;
		}
		
		String hashString = "|" + name + "|"; 
		List<String> alphaNames = new ArrayList<String>();
		synchronized(names)
		{
			// The snapshot is taken, sorted and cached inside one lock, so the stored string
			// matches the names present at that moment.
			alphaNames.addAll(names);
			Collections.sort(alphaNames);
			
			for(String streamName: alphaNames)
			{
				hashString += streamName + "|";
			}
			
			this.hashString = hashString;
		}
		
		return hashString;
	}

	public String getName() 
	{
		return name;
	}

	public void setName(String name) 
	{
		// Does not reset the cached hash string.
		this.name = name;
	}

	public long getId() 
	{
		return id;
	}

	public void setId(long id) 
	{
		this.id = id;
	}

	public MediaList getMediaList() 
	{
		return mediaList;
	}

	public void setMediaList(MediaList mediaList) 
	{
		this.mediaList = mediaList;
	}

	/**
	 * With create true, a missing property set is made and kept; the no-argument getter never
	 * creates one and may return null.
	 */
	public WMSProperties getProperties(boolean create)
	{
		if (create && properties == null)
			properties = new WMSProperties();

		return properties;
	}
	
	public WMSProperties getProperties()
	{
		return properties;
	}
}
