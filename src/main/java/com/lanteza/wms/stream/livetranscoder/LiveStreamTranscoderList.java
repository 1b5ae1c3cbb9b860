/*
 * Maps definition names to their items. The two lookups lock on the map itself, and
 * getLiveStreamTranscoderDefs hands out that same map, so code that locks on it stays in step with
 * the lookups.
 */
package com.lanteza.wms.stream.livetranscoder;

import java.util.HashMap;
import java.util.Map;

/**
 * The transcoder definitions of a virtual host and how many transcodes it may run at once (0: no limit).
 */
public class LiveStreamTranscoderList
{
	/**
	 * Keyed by name, so a second definition with the same name replaces the first. A name that is
	 * not present gives null from getLiveStreamTranscoderDef.
	 */
	private Map<String, LiveStreamTranscoderItem> liveStreamTranscoderDefs = new HashMap<String, LiveStreamTranscoderItem>();
	private int maximumConcurrentTranscodes = 0;

	/**
	 * Returns the live map, not a copy, so changes made through it are seen by the locked lookups
	 * below.
	 */
	public Map<String, LiveStreamTranscoderItem> getLiveStreamTranscoderDefs()
	{
		return liveStreamTranscoderDefs;
	}

	public LiveStreamTranscoderItem getLiveStreamTranscoderDef(String name)
	{
		synchronized(liveStreamTranscoderDefs)
		{
			return liveStreamTranscoderDefs.get(name);
		}
	}

	public boolean containsLiveStreamTranscoderDef(String name)
	{
		synchronized(liveStreamTranscoderDefs)
		{
			return liveStreamTranscoderDefs.containsKey(name);
		}
	}

	public int getMaximumConcurrentTranscodes()
	{
		return maximumConcurrentTranscodes;
	}

	public void setMaximumConcurrentTranscodes(int maximumConcurrentTranscodes)
	{
		this.maximumConcurrentTranscodes = maximumConcurrentTranscodes;
	}
}
