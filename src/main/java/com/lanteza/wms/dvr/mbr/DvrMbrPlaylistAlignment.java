/*
 * Holds one alignment's stores keyed by bit rate, plus per-bit-rate alignment entries that are
 * also indexed by stream name. The constructor pairs bit rates with stores by position and merges
 * each manager's properties. It switches to audio alignment when every paired store is audio-only,
 * and to UTC time when any store's packet times do not increase. The entry maps are guarded by the
 * object's monitor; the store map and the settings are written only by the constructor.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrConstants.DvrTimeScale;
import com.lanteza.wms.dvr.IDvrStreamStore;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * The playlists of the bit rates of a multi-bit-rate DVR stream, aligned so that every playlist index covers the
 * same time in each bit rate.
 */
public class DvrMbrPlaylistAlignment
{
	private String id;
	/**
	 * A TreeMap, so bit rates iterate in ascending order and head and tail views give the lower
	 * and higher rates. A duplicate bit rate keeps the later store.
	 */
	private TreeMap<Long, IDvrStreamStore> storesByBitRate = new TreeMap<Long, IDvrStreamStore>();
	private Map<Long, DvrPlaylistAlignmentEntry> entriesByBitRate = new HashMap<Long, DvrPlaylistAlignmentEntry>();
	private Map<String, DvrPlaylistAlignmentEntry> entriesByStreamName = new HashMap<String, DvrPlaylistAlignmentEntry>();
	private int alignmentType = IDvrConstants.MANIFEST_TYPE_VIDEO;
	private DvrTimeScale timeScale = DvrTimeScale.PACKET_TIME;
	private int minimumGapSize = 0;
	private WMSProperties properties = new WMSProperties();

	public DvrMbrPlaylistAlignment(String id, List<Long> bitRates, List<IDvrStreamStore> stores)
	{
		this.id = id;
		// Bit rates or stores beyond the length of the shorter list are ignored.
		int count = Math.min(bitRates.size(), stores.size());
		// Starts true only when there is at least one pair, so empty lists keep video alignment.
		// Null stores are skipped and do not clear the flag.
		boolean allAudioOnly = count > 0;
		for (int i = 0; i < count; i++)
		{
			IDvrStreamStore store = stores.get(i);
			if (store == null)
				continue;
			storesByBitRate.put(bitRates.get(i), store);
			// A store with video, or with no audio, clears the flag; only stores with audio and no
			// video keep it set.
			if (store.hasVideo() || !store.hasAudio())
				allAudioOnly = false;
			if (store.getDvrManager() != null)
				properties.putAll(store.getDvrManager().getProperties());
		}
		if (allAudioOnly)
			alignmentType = IDvrConstants.MANIFEST_TYPE_AUDIO;
		for (IDvrStreamStore store : storesByBitRate.values())
		{
			// One store with non-increasing packet times moves the whole alignment to UTC time, so
			// every bit rate is compared on the same scale.
			if (!DvrMbrUtils.arePacketTimesIncreasing(store))
				timeScale = DvrTimeScale.UTC_TIME;
		}
	}

	public String getId()
	{
		return id;
	}

	public Set<Long> getBitRates()
	{
		return storesByBitRate.keySet();
	}

	public IDvrStreamStore getStore(Long bitRate)
	{
		return storesByBitRate.get(bitRate);
	}

	public Set<Long> getLowerBitRates(Long bitRate)
	{
		// The rate itself is excluded: with rates 300, 600 and 1200, asking about 600 gives {300}
		// here and {1200} from getHigherBitRates. The result is a copy, not a live view.
		return new TreeSet<Long>(storesByBitRate.headMap(bitRate, false).keySet());
	}

	public Set<Long> getHigherBitRates(Long bitRate)
	{
		return new TreeSet<Long>(storesByBitRate.tailMap(bitRate, false).keySet());
	}

	public synchronized void add(DvrPlaylistAlignmentEntry entry)
	{
		// A second entry for the same bit rate or stream name replaces the first. An entry with no
		// store is reachable only by bit rate.
		entriesByBitRate.put(entry.getBitRate(), entry);
		if (entry.getStore() != null)
			entriesByStreamName.put(entry.getStore().getStreamName(), entry);
	}

	public synchronized DvrPlaylistAlignmentEntry getAlignmentByBitrate(Long bitRate)
	{
		return entriesByBitRate.get(bitRate);
	}

	public synchronized DvrPlaylistAlignmentEntry get(String streamName)
	{
		return entriesByStreamName.get(streamName);
	}

	public DvrMbrAlignedEntry getAlignedEntryByIndex(IDvrStreamStore store, long playlistIndex)
	{
		// Looks the store up by stream name, so it returns null unless add was given an entry
		// carrying a store with that name.
		DvrPlaylistAlignmentEntry entry = store == null ? null : get(store.getStreamName());
		return entry == null ? null : entry.getAlignedEntryByIndex(playlistIndex);
	}

	public synchronized int size()
	{
		return entriesByBitRate.size();
	}

	public int getAlignmentType()
	{
		return alignmentType;
	}

	public DvrTimeScale getTimeScale()
	{
		return timeScale;
	}

	public int getMinimumGapSize()
	{
		return minimumGapSize;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	@Override
	public String toString()
	{
		return "DvrMbrPlaylistAlignment{id:" + id + " type:" + alignmentType + " timeScale:" + timeScale + " " + entriesByBitRate.values() + "}";
	}
}
