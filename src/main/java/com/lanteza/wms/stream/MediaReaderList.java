/*
 * Holds media reader definitions keyed by name. A lookup tries the exact key first, then scans for
 * a case-insensitive match, and returns null for a null name or when nothing matches.
 */
package com.lanteza.wms.stream;

import java.util.HashMap;
import java.util.Map;

/**
 * The media readers of a virtual host, by (case-insensitive) file extension.
 */
public class MediaReaderList
{
	/**
	 * Callers fill this map directly through getMediaReaderDefs; nothing else here adds entries.
	 */
	private Map<String, MediaReaderItem> mediaReaderDefs = new HashMap<String, MediaReaderItem>();

	public Map<String, MediaReaderItem> getMediaReaderDefs()
	{
		return mediaReaderDefs;
	}

	public MediaReaderItem getMediaReaderDef(String name)
	{
		if (name == null)
			return null;
		// An exact hit skips the linear scan below.
		MediaReaderItem item = mediaReaderDefs.get(name);
		if (item != null)
			return item;
		// If keys differ only in case, the first one met in HashMap iteration order wins, and that
		// order is not defined.
		for (Map.Entry<String, MediaReaderItem> entry : mediaReaderDefs.entrySet())
		{
			if (entry.getKey().equalsIgnoreCase(name))
				return entry.getValue();
		}
		return null;
	}
}
