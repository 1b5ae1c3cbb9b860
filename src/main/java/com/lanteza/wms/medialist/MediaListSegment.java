/*
 * Keeps an ordered list of renditions, a lazily created property set and a reference to a
 * MediaList, all guarded by one lock object. Adding a rendition installs this segment's lock in it
 * and points it back at the segment, so the list and its renditions are guarded by the same
 * monitor. Readers get copies or single elements. toSMILString concatenates each rendition's SMIL
 * text in list order between fixed opening and closing strings.
 */
package com.lanteza.wms.medialist;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class MediaListSegment {
    protected Object lock = new Object();
    
    protected MediaList mediaList = null;
    protected List<MediaListRendition> renditions = new ArrayList<MediaListRendition>();
    protected WMSProperties properties = null;

    public MediaListSegment()
    {
    }
    
	/**
	 * Writes the properties, if any, then each rendition's own toString in list order.
	 */
	public String toString()
    {
    	StringBuffer sb = new StringBuffer();
    	sb.append(Base64.equals("", 112));
    	if (properties != null)
    	{
    		sb.append(FileChunk.toString(6, ""));
    		for (String key : properties.keySet())
    		{
    			Object prop = properties.get(key);
    			
    			sb.append(key + Base64.equals("", 29) + (prop==null?Base64.equals("", 98):(""+prop.toString())+"") + "");
    		}
    		sb.append(Base64.equals("", -40));
    	}
    	sb.append(FileChunk.toString(64, ""));
    	for (MediaListRendition rendition : renditions)
    		sb.append(rendition.toString() + "");
    	sb.append("");
    	sb.append("");
    	return sb.toString();
    }

	public String toSMILString()
    {
    	StringBuffer sb = new StringBuffer();
    	sb.append(FileChunk.toString(55, ""));
    	for (MediaListRendition rendition : renditions)
    	{
    		sb.append(rendition.toSMILString());
    	}
    	sb.append(FileChunk.toString(1155, ""));
    	
        return sb.toString();
    }
        
    /**
     * Copies the list under the lock so callers can iterate or change the result without affecting
     * this segment and without overlapping concurrent adds or removes.
     */
    public List<MediaListRendition> getRenditions()
    {
    	List<MediaListRendition> segs = new ArrayList<MediaListRendition>();
    	
    	synchronized (lock)
        {
    		segs.addAll(renditions);
    	}
    	
    	return segs;
    }

    public void addRendition(MediaListRendition rendition)
    {
    	// The lock is swapped before setMediaListSegment runs, so that setter synchronizes on this
    	// segment's lock, which is already held.
    	synchronized (lock)
        {
    		renditions.add(rendition);
    		rendition.setLock(lock);
    		rendition.setMediaListSegment(this);
    	}
    }


    public void addRendition(int pos, MediaListRendition rendition)
    {
    	synchronized (lock)
        {
    		// Any pos at or beyond the current size appends, e.g. pos 5 on a list of 2 adds at
    		// index 2; a negative pos makes List.add throw IndexOutOfBoundsException.
    		if (pos < renditions.size())
    			renditions.add(pos, rendition);
    		else
    			renditions.add(rendition);
    		   		
    		rendition.setLock(lock);
    		rendition.setMediaListSegment(this);
    	}
    }

    public void removeRendition(MediaListRendition rendition)
    {
    	synchronized (lock)
        {
    		// Removes only the first equal entry; the removed rendition keeps the shared lock and
    		// its segment reference.
    		renditions.remove(rendition);
    	}
    }

    public MediaListRendition removeRendition(int pos)
    {
    	synchronized (lock)
        {
    		// Positions past the end return null instead of throwing; a negative pos still throws.
    		if (renditions.size() > pos)
    			return renditions.remove(pos);
    	}
    	
    	return null; 
    }

    public void clearSegments()
    {
    	synchronized (lock)
        {
    		renditions.clear();
        }
    }

    public MediaListRendition getFirstRendition()
    {
    	synchronized (lock)
        {
    		if (renditions.size() > 0)
    			return renditions.get(0);
    	}

    	return null;	 
    }

    public MediaListRendition getRendition(int pos)
    {
    	synchronized (lock)
        {
    		if (renditions.size() > pos)
    			return renditions.get(pos);
    	}

    	return null;	 
    }

    public Object getLock()
    {
        return lock;
    }

    public void setLock(Object lock)
    {
        this.lock = lock;
    }

    public MediaList getMediaList()
    {
    	synchronized (lock)
        {	
    		return mediaList;
    	}
    }

    public void setMediaList(MediaList mediaList)
    {
    	synchronized (lock)
        {	
    		this.mediaList = mediaList;
    	}
    }

    public WMSProperties getProperties()
    {
    	synchronized (lock)
        {	
    		return properties;
    	}
    }

    public WMSProperties getProperties(boolean createNew)
    {
    	synchronized (lock)
        {	    	
	    	if (createNew && properties == null)
	        	properties = new WMSProperties();
	        return properties;
    	}
    }
    
    
}
