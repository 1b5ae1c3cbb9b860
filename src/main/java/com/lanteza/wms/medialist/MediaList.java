/*
 * Keeps a named, ordered list of media segments and an optional property set, all guarded by one
 * lock object. Each added segment is given that same lock and a back reference to the list, so the
 * list and its segments synchronize on one monitor. Reads by position return null when the
 * position is past the end instead of throwing.
 */
package com.lanteza.wms.medialist;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class MediaList
{
	protected String name = null;
	protected List<MediaListSegment> segments = new ArrayList<MediaListSegment>();
	protected WMSProperties properties = null;
	/**
	 * Shared with every segment passed to addSegment and exposed through getLock, so outside code
	 * can hold it across several calls.
	 */
	protected Object lock = new Object();
	
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(Base64.equals("", 1079/176));
		sb.append(FileChunk.toString(734/107,"")+name+Base64.equals("", 38-30));
		if(properties != null)
		{
			sb.append(Base64.equals("", -10-31));
			
			String key = null;
			Set<String> keySet = properties.keySet();
			Iterator<String> keyIterator = keySet.iterator();
			while (keyIterator.hasNext()) 
			{
				key = keyIterator.next();
				Object value = properties.get(key);
				sb.append(key+Base64.equals("", 751/234)+(value==null?FileChunk.toString(37*3,""):""+value.toString()+"")+"");
			}
			
			sb.append(Base64.equals("", 11 - -12));
		}
		sb.append(FileChunk.toString(44+89,""));
		for(MediaListSegment segment:segments)
		{
			sb.append(segment.toString()+"");
		}
		sb.append("");
		sb.append("");
		return sb.toString();
	}

	/**
	 * Output is a fixed opening, each segment's SMIL text in list order, then a fixed closing.
	 */
	public String toSMILString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(FileChunk.toString(-33-42,""));
		for(MediaListSegment segment:segments)
		{
			sb.append(segment.toSMILString());
		}
		sb.append(Base64.equals("", 20+61));
		return sb.toString();
	}

	/**
	 * Unlike clearSegments, this also drops the properties; the name is kept.
	 */
	public void reset()
	{
		synchronized(lock)
		{
			segments.clear();
			properties = null;
		}
	}
	
	/**
	 * Returns a new list copied under the lock, so the caller can iterate it while other threads
	 * change the segments.
	 */
	public List<MediaListSegment> getSegment()
	{
		List<MediaListSegment> mediaListSegArr = new ArrayList<MediaListSegment>();
		synchronized(lock)
		{
			mediaListSegArr.addAll(segments);
		}
		return mediaListSegArr;
	}

	public void addSegment(MediaListSegment segment)
	{
		synchronized(lock)
		{
			segments.add(segment);
			// The segment is bound to this list's lock while that lock is held, so it never starts
			// using the lock before it is in the list.
			segment.setLock(lock);
			segment.setMediaList(this);
		}
	}

	public void addSegment(int pos, MediaListSegment segment)
	{
		synchronized(lock)
		{
			// A position at or past the end appends instead; for example, pos 5 on a 3-element
			// list adds the segment as the fourth element.
			if(pos < segments.size())
				segments.add(pos, segment);
			else
				segments.add(segment);
			segment.setLock(lock);
			segment.setMediaList(this);
		}
	}

	public void removeSegment(MediaListSegment segment)
	{
		synchronized(lock)
		{
			segments.remove(segment);
		}
	}

	public MediaListSegment removeSegment(int pos)
	{
		MediaListSegment segment = null;
		synchronized(lock)
		{
			// A position past the end yields null instead of an exception.
			if(segments.size() > pos)
				segment = segments.remove(pos);
		}
		return segment;
	}
	
	public void clearSegments()
	{
		synchronized(lock)
		{
			segments.clear();
		}
	}

	public MediaListSegment getFirstSegment()
	{
		MediaListSegment segment = null;
		synchronized(lock)
		{
			if(segments.size() > 0)
				segment = segments.get(0);
		}
		return segment;
	}

	public MediaListSegment getSegment(int pos)
	{
		MediaListSegment segment = null;
		synchronized(lock)
		{
			if(segments.size() > pos)
				segment = segments.get(pos);
		}
		return segment;
	}

	public Object getLock()
	{
		return lock;
	}

	public WMSProperties getProperties()
	{
		WMSProperties wmsProperties = null;
		synchronized(lock)
		{
			wmsProperties = properties;
		}
		return wmsProperties;
	}

	public WMSProperties getProperties(boolean createIfNull)
	{
		WMSProperties wmsProperties = null;
		synchronized(lock)
		{
			// The properties are created lazily under the lock, so concurrent callers that pass
			// true all receive the same instance.
			if(createIfNull && properties == null)
				properties = new WMSProperties();
			wmsProperties = properties;
		}
		return wmsProperties;
	}
	
	public String getName()
	{
		String name = null;
		synchronized(lock)
		{
			name = this.name;
		}
		return name;
	}

	public void setName(String name)
	{
		synchronized(lock)
		{
			this.name = name;
		}
	}

}
