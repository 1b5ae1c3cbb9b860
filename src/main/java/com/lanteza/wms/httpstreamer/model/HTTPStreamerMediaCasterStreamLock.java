/*
 * Tracks the media caster streams acquired for one player, keyed by stream name, so that each name
 * is acquired at most once and all of them are released together. Acquiring goes through the
 * application instance's media caster stream map, and the item it returns is recorded. Unlocking
 * empties the record under the lock and then releases the items outside it.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the media caster streams a HTTP session or a repeater player keeps open (acquired) while it plays,
 * and releases them all when it closes.
 */
public class HTTPStreamerMediaCasterStreamLock
{
	/**
	 * Guarded by synchronizing on itself and holds at most one acquired item per stream name.
	 */
	private Map<String, MediaCasterStreamItem> lockedStreams = new HashMap<String, MediaCasterStreamItem>();

	public void lockRepeaterStreams(List<String> streamNames, IApplicationInstance appInstance, String streamPacketizer, String streamRepeater, String streamType)
	{
		if (streamNames == null)
			return;
		for (String streamName : streamNames)
			lockRepeaterStreams(streamName, appInstance, streamPacketizer, streamRepeater, streamType);
	}

	/**
	 * Nothing happens for a null name or instance, for a name already held, or when there is no
	 * stream map. An empty stream type is passed to acquire as null. If acquire returns null,
	 * nothing is recorded, so a later call tries again.
	 */
	public void lockRepeaterStreams(String streamName, IApplicationInstance appInstance, String streamPacketizer, String streamRepeater, String streamType)
	{
		if (streamName == null || appInstance == null)
			return;

		synchronized (lockedStreams)
		{
			if (lockedStreams.containsKey(streamName))
				return;

			MediaCasterStreamMap mediaCasterStreams = appInstance.getMediaCasterStreams();
			if (mediaCasterStreams == null)
				return;

			String type = (streamType == null || streamType.length() == 0) ? null : streamType;
			MediaCasterStreamItem item = mediaCasterStreams.acquire(streamName, streamPacketizer, streamRepeater, type);
			if (item != null)
				lockedStreams.put(streamName, item);
		}
	}

	/**
	 * The record is cleared even when appInstance or its stream map is null. In that case the
	 * copied items are dropped without being released.
	 */
	public void unlockRepeaterStreams(IApplicationInstance appInstance)
	{
		List<MediaCasterStreamItem> items = null;
		synchronized (lockedStreams)
		{
			items = new ArrayList<MediaCasterStreamItem>(lockedStreams.values());
			lockedStreams.clear();
		}

		if (appInstance == null || appInstance.getMediaCasterStreams() == null)
			return;
		for (MediaCasterStreamItem item : items)
			appInstance.getMediaCasterStreams().release(item);
	}

}
