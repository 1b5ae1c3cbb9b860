/*
 * Holds one data track's description and a rolling list of timed data entries, guarding every
 * field with the lock object passed to the constructor, so the track can share one monitor with
 * whatever created it. Readers get copies: getDatas snapshots the entry list together with
 * indexOffset, and getQualityLevels and getAttributes copy their collections. trimData drops
 * entries from the front and raises indexOffset by one for each entry dropped, so indexOffset plus
 * a position in a snapshot gives an entry an absolute index that stays the same across trims.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SmoothStreamingDataTrack
{
	private List<SmoothStreamingDataTrackQualityLevel> levels = new ArrayList<SmoothStreamingDataTrackQualityLevel>();
	private String type = null;
	private String name = null;
	private String subType = null;
	/**
	 * Stays -1 until setTimeScale is called.
	 */
	private long timeScale = -1;
	private String parentStreamIndex = null;
	private boolean manifestOutput = true;
	private String urlStr = null;
	private Map<String, String> attributes = new HashMap<String, String>();
	private List<SmoothStreamingDataTrackData> data = new ArrayList<SmoothStreamingDataTrackData>();
	/**
	 * Number of entries removed from the front so far by trimData.
	 */
	private long indexOffset = 0;
	/**
	 * The only constructor overwrites this with its argument, so the object created here is never
	 * used for locking.
	 */
	private Object lock = new Object();
	
	public SmoothStreamingDataTrack(Object lock)
	{
		this.lock = lock;
	}

	/**
	 * Copies the list and the offset under one hold of the lock so they match; after three single
	 * trims of a five-entry list, the snapshot holds two entries and indexOffset 3, so its first
	 * entry has absolute index 3.
	 */
	public SmoothStreamingDataTrackDatas getDatas()
	{
		SmoothStreamingDataTrackDatas datas = new SmoothStreamingDataTrackDatas();
		synchronized (lock)
		{
			datas.datas.addAll(data);
			datas.indexOffset = indexOffset;
		}
		return datas;
	}

	public void addData(SmoothStreamingDataTrackData data)
	{
		synchronized (lock)
		{
			this.data.add(data);			
		}
	}

	public int trimData()
	{
		return trimData(1);	
	}
	
	/**
	 * Removes up to trimcnt entries from the front and returns how many were removed; once the
	 * list is empty the remaining iterations do nothing, so trimData(5) on two entries returns 2
	 * and raises indexOffset by 2, and zero or a negative count removes nothing.
	 */
	public int trimData(int trimcnt)
	{
		int cnt = 0;
		synchronized (lock)
		{
			for(int i=0;i<trimcnt;i++)
			{
				if (data.size() <= 0)
					continue;
				data.remove(0);
				indexOffset++;
				cnt++;
			}
		}
		return cnt;
	}

	public int getDataSize()
	{
		synchronized (lock)
		{
			return data.size();
		}
	}
		
	public void addQualityLevel(SmoothStreamingDataTrackQualityLevel level)
	{
		synchronized (lock)
		{
			levels.add(level);
		}
	}

	public boolean removeQualityLevel(SmoothStreamingDataTrackQualityLevel level)
	{
		synchronized (lock)
		{
			return levels.remove(level);
		}
	}
	
	/**
	 * Returns a new list, so callers can iterate it without holding the lock.
	 */
	public List<SmoothStreamingDataTrackQualityLevel> getQualityLevels()
	{
		List<SmoothStreamingDataTrackQualityLevel> levels = new ArrayList<SmoothStreamingDataTrackQualityLevel>();
		synchronized (lock)
		{	
			levels.addAll(this.levels);			
		}
		return levels;
	}
	
	public String getType()
	{
		synchronized (lock)
		{	
			return type;
		}
	}

	public void setType(String type)
	{
		synchronized (lock)
		{
			this.type = type;
		}
	}

	public String getName()
	{
		synchronized (lock)
		{	
			return name;
		}
	}

	public void setName(String name)
	{
		synchronized (lock)
		{
			this.name = name;
		}
	}
	

	public String getSubType()
	{
		synchronized (lock)
		{	
			return subType;
		}
	}

	public void setSubType(String subType)
	{
		synchronized (lock)
		{
			this.subType = subType;
		}
	}
	
	public long getTimeScale()
	{
		synchronized (lock)
		{	
			return timeScale;
		}
	}

	public void setTimeScale(long timeScale)
	{
		synchronized (lock)
		{
			this.timeScale = timeScale;
		}
	}
	
	public String getParentStreamIndex()
	{
		synchronized (lock)
		{	
			return parentStreamIndex;
		}
	}

	public void setParentStreamIndex(String parentStreamIndex)
	{
		synchronized (lock)
		{
			this.parentStreamIndex = parentStreamIndex;
		}
	}

	public boolean isManifestOutput()
	{
		synchronized (lock)
		{	
			return manifestOutput;
		}
	}

	public void setManifestOutput(boolean manifestOutput)
	{
		synchronized (lock)
		{
			this.manifestOutput = manifestOutput;
		}
	}

	public String getUrlStr()
	{
		synchronized (lock)
		{	
			return urlStr;
		}
	}

	public void setUrlStr(String urlStr)
	{
		synchronized (lock)
		{
			this.urlStr = urlStr;
		}
	}	
	
	/**
	 * Keeps the given list object itself, not a copy, and later addQualityLevel and
	 * removeQualityLevel calls change that same list.
	 */
	public void setQualityLevels(List<SmoothStreamingDataTrackQualityLevel> levels)
	{
		synchronized (lock)
		{
			this.levels = levels;
		}
	}

	public void setAttribute(String key, String value)
	{
		synchronized (lock)
		{
			this.attributes.put(key, value);
		}
	}
	
	public void removeAttribute(String key)
	{
		synchronized (lock)
		{	
			this.attributes.remove(key);
		}
	}

	/**
	 * Returns a copy, so changes to the returned map do not reach the track.
	 */
	public Map<String, String> getAttributes()
	{
		Map<String, String> attributes = new HashMap<String, String>();
		synchronized (lock)
		{	
			attributes.putAll(this.attributes);			
		}
		return attributes;
	}	
}
