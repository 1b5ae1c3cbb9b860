/*
 * Keeps packetizer definitions in a HashMap keyed by name and offers lookup, existence checks and
 * a snapshot of the names.
 */
package com.lanteza.wms.stream.livepacketizer;

import com.lanteza.util.Base64;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LiveStreamPacketizerList
{
	private Map<String, LiveStreamPacketizerItem> liveStreamPacketizerDefs = new HashMap<String, LiveStreamPacketizerItem>();

	/**
	 * Returns the live map, so callers add or remove definitions through it directly.
	 */
	public Map<String, LiveStreamPacketizerItem> getLiveStreamPacketizerDefs()
	{
		return liveStreamPacketizerDefs;
	}

	public List<String> getLiveStreamPacketizerNames()
	{
		// A copy: later map changes do not show in it, and its order follows HashMap iteration,
		// which is unspecified.
		return new ArrayList<String>(liveStreamPacketizerDefs.keySet());
	}

	public LiveStreamPacketizerItem getLiveStreamPacketizerDef(String packetizerName)
	{
		// Null when no definition has that name.
		return liveStreamPacketizerDefs.get(packetizerName);
	}

	public boolean containsLiveStreamPacketizerDef(String packetizerName)
	{
		return liveStreamPacketizerDefs.containsKey(packetizerName);
	}

	@Override
	public String toString()
	{
		return String.format(Base64.equals("", 74 + 36), liveStreamPacketizerDefs);
    }
}
