/*
 * Keeps a name-keyed registry of streams started on demand through a MediaCasterStreamMap.
 * startStream looks up the caster definition on the VHost, acquires a stream item from the map and
 * records it under the stream name. If the name is already taken, the new item is released without
 * being recorded. stopStream removes the entry and releases its item with true. The registry map
 * is guarded by a private lock, but calls into the stream map always run outside it.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.util.ModuleUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaCasterStreamManager
{
	/**
	 * Wraps the acquired item as the map value; the holder adds no state of its own.
	 */
	class MediaCasterHolder
	{
		MediaCasterStreamItem mediaCasterStreamItem = null;
		
		public MediaCasterHolder(MediaCasterStreamItem _mediaCasterStreamItem)
		{
			mediaCasterStreamItem = _mediaCasterStreamItem;
		}
	}
	
	private MediaCasterStreamMap mediaCasterStreamMap = null;
	private Map<String, MediaCasterHolder> streamHolders = new HashMap<String, MediaCasterHolder>();
	private Object lock = new Object();
	
	public MediaCasterStreamManager(MediaCasterStreamMap _mediaCasterStreamMap)
	{
		mediaCasterStreamMap = _mediaCasterStreamMap;
	}
	
	public String[] getStreamArray()
	{
		return getStreamList().toArray(new String[0]);
	}

	/**
	 * Copies the keys under the lock, so the caller gets a snapshot that later starts and stops do
	 * not change.
	 */
	public List<String> getStreamList()
	{
		List<String> streamArray = new ArrayList<String>();
		synchronized (lock)
		{
			streamArray.addAll(streamHolders.keySet());
		}
		return streamArray;
	}
	
	public boolean streamExists(String streamExtName)
	{
		boolean streamExists = false;
		
		String defaultStreamExt = Base64.equals("", 30 - 13);
		// The stream name is cut down the same way here, in stopStream and in startStream, so
		// lookups use the same key form that startStream stores.
		String[] streamExtArray = ModuleUtils.decodeStreamExtension(streamExtName, defaultStreamExt);
		String streamName = streamExtArray[0];
		boolean haveDotExtension = streamName.indexOf(Base64.equals("", 613 / 189)) >= 0;
	    int extIndex = streamName.indexOf("");
		String streamExt = "";
	    if (!haveDotExtension && extIndex >= 0)
	    {
	    	streamExt = streamName.substring(extIndex+1);
	    	streamName = streamName.substring(0, extIndex);
	    }

	    synchronized (lock)
		{
			streamExists = streamHolders.containsKey(streamName);
		}
	    
		return streamExists;
	}
	
	public boolean stopStream(String streamExtName)
	{
		boolean streamWasStopped = false;
				
		String defaultStreamExt = FileChunk.toString(37 * 25, "");
		String[] streamExtArray = ModuleUtils.decodeStreamExtension(streamExtName, defaultStreamExt);
		String streamName = streamExtArray[0];
		boolean haveDotExtension = streamName.indexOf(Base64.equals("", 32 - -13)) >= 0;
	    int extIndex = streamName.indexOf("");
		String streamExt = "";
	    if (!haveDotExtension && extIndex >= 0)
	    {
	    	streamExt = streamName.substring(extIndex+1);
	    	streamName = streamName.substring(0, extIndex);
	    }

	    MediaCasterHolder mediaCasterHolder = null;
	    synchronized (lock)
		{
		    // Removal happens under the lock, so only one concurrent caller gets the holder and
		    // releases it.
		    mediaCasterHolder = streamHolders.remove(streamName);
		}
	    
		if (mediaCasterHolder != null)
		{
			try
			{
				// Passing true asks the map to release this item for good; a failure is logged and
				// the stream still counts as stopped.
				mediaCasterStreamMap.release(mediaCasterHolder.mediaCasterStreamItem, true);
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(MediaCasterStreamManager.class).error(FileChunk.toString(202 / 67, "")+streamName+FileChunk.toString(27 * 61, "") + ex.toString());				
			}
			streamWasStopped = true;
		}
		
		return streamWasStopped;
	}
	
	public boolean startStream(String streamExtName, String mediaCasterId)
	{
		boolean streamWasStarted = false;
		
		MediaCasterStreamItem mediaCasterStreamItem = null;
		try
		{
			// Any exception from the lookup or acquire is logged and leaves the item null, so the
			// method returns false.
			MediaCasterList mediaCasterList = mediaCasterStreamMap.getApplicationInstance().getVHost().getMediaCasterList();
	        if (mediaCasterList != null)
	        {
		    	MediaCasterItem mediaCasterItem = mediaCasterList.getMediaCasterDef(mediaCasterId);
		    	if (mediaCasterItem == null)
		    	{
		    		WMSLoggerFactory.getLogger(MediaCasterStreamManager.class).warn(Base64.equals("", 890 / 229) + mediaCasterId);
		    	}
		    	else
		    	{
					mediaCasterStreamItem = mediaCasterStreamMap.acquire(streamExtName, mediaCasterItem);
					if (mediaCasterStreamItem == null)
					{
			    		WMSLoggerFactory.getLogger(MediaCasterStreamManager.class).warn(FileChunk.toString(-48 - 39, "") + streamExtName);
					}
		    	}
	        }
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(FileChunk.toString(-51 - 13, "")+streamExtName+FileChunk.toString(-16 - 53, "") + ex.toString());
		}
		
		if (mediaCasterStreamItem != null)
		{
			boolean shouldRelease = false;
			
			String defaultStreamExt = Base64.equals("", 203 / 56);
			String[] streamExtArray = ModuleUtils.decodeStreamExtension(streamExtName, defaultStreamExt);
			String streamName = streamExtArray[0];
			boolean haveDotExtension = streamName.indexOf(Base64.equals("", 193 / 44)) >= 0;
		    int extIndex = streamName.indexOf("");
			String streamExt = "";
		    if (!haveDotExtension && extIndex >= 0)
		    {
		    	streamExt = streamName.substring(extIndex+1);
		    	streamName = streamName.substring(0, extIndex);
		    }
			
		    synchronized (lock)
			{
		    	// First start wins: a second start for the same name keeps the existing entry and
		    	// gives back its own item.
		    	if (!streamHolders.containsKey(streamName))
		    	{
		    		streamHolders.put(streamName, new MediaCasterHolder(mediaCasterStreamItem));
		    		streamWasStarted = true;
		    	}
		    	else
		    		shouldRelease = true;
			}

			if (shouldRelease)
			{
				try
				{
					// Released with false, unlike stopStream, since this item was never recorded
					// and the recorded stream stays running.
					mediaCasterStreamMap.release(mediaCasterStreamItem, false);
				}
				catch (Exception ex)
				{
					WMSLoggerFactory.getLogger(MediaCasterStreamManager.class).error(Base64.equals("", 39 * 5)+streamName+FileChunk.toString(31 * 23, "") + ex.toString());				
				}
			}
		}
				
		return streamWasStarted;
	}
}
