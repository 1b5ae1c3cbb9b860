/*
 * Maps keys to data tracks under a lock passed to the constructor, which can be the same object
 * given to the tracks themselves. getDataTracks returns a new list of the values in no fixed
 * order, because the map is a HashMap.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SmoothStreamingDataTracks
{	
	private Object lock = new Object();
	private Map<String, SmoothStreamingDataTrack> dataTracks = new HashMap<String, SmoothStreamingDataTrack>();

	public SmoothStreamingDataTracks(Object lock)
	{
		this.lock = lock;
	}

	/**
	 * A track already stored under the same key is replaced.
	 */
	public void putDataTrack(String key, SmoothStreamingDataTrack dataTrack)
	{
		synchronized (lock)
		{
			dataTracks.put(key, dataTrack);
		}
	}
	
	public SmoothStreamingDataTrack getDataTrack(String key)
	{
		SmoothStreamingDataTrack track = null;
		synchronized (lock)
		{		
			track = dataTracks.get(key);
		}
		return track;
	}
	
	public List<SmoothStreamingDataTrack> getDataTracks()
	{
		List<SmoothStreamingDataTrack> dataTracks = new ArrayList<SmoothStreamingDataTrack>();
		synchronized (lock)
		{	
			dataTracks.addAll(this.dataTracks.values());			
		}
		return dataTracks;
	}

	/**
	 * Returns the removed track, or null if the key was not present.
	 */
	public SmoothStreamingDataTrack removeDataTrack(String key)
	{
		synchronized (lock)
		{
			return dataTracks.remove(key);
		}
	}

	public int getDataTrackCount()
	{
		synchronized (lock)
		{
			return dataTracks.size();
		}
	}

}
