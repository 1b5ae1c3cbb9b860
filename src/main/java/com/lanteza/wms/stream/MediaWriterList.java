/*
 * Holds a virtual host's writer definitions in a plain HashMap keyed by name, with look-ups that
 * try an exact match first and fall back to a case-insensitive scan.
 */
package com.lanteza.wms.stream;

import java.util.HashMap;
import java.util.Map;

/**
 * The media writers of a virtual host, by (case-insensitive) name.
 */
public class MediaWriterList
{
	private Map<String, MediaWriterItem> mediaWriterDefs = new HashMap<String, MediaWriterItem>();

	/**
	 * Returns the field itself, so callers add and remove definitions through this map.
	 */
	public Map<String, MediaWriterItem> getMediaWriterDefs()
	{
		return mediaWriterDefs;
	}

	public MediaWriterItem getMediaWriterDef(String name)
	{
		if (name == null)
			return null;
		MediaWriterItem item = mediaWriterDefs.get(name);
		if (item != null)
			return item;
		// The fallback scan is linear; if two keys differ only in case, whichever the map's
		// iteration reaches first wins.
		for (Map.Entry<String, MediaWriterItem> entry : mediaWriterDefs.entrySet())
		{
			if (entry.getKey().equalsIgnoreCase(name))
				return entry.getValue();
		}
		return null;
	}
}
