/*
 * Keeps one channel manifest per entry type in a map, all six created up front, with a DvrTimeMap
 * for the time map type. addToManifest routes each entry to its channel and moves the next-index
 * counters past the highest index seen. Purging takes two calls: getEntriesToPurge computes the
 * ranges and purgeEntries removes them. serialize writes each channel length-prefixed; deserialize
 * resets and re-adds the parsed entries, so the counters are rebuilt. Lookups delegate to the
 * channel of a type, returning empty, null or pass-through defaults when there is none.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Keeps the channel manifests of a stream store: audio, video, data, onMetadata, codec changes and the time map.
 */
public class DvrManifestBase implements IDvrManifest
{
	private static final Class<DvrManifestBase> logClass = DvrManifestBase.class;
	/**
	 * Fixes which channels exist and the order importManifest copies them in; iterating the
	 * channel map follows the map's key order instead.
	 */
	protected static final int[] CHANNEL_TYPES = {IDvrConstants.MANIFEST_TYPE_ONMETADATA, IDvrConstants.MANIFEST_TYPE_AUDIO, IDvrConstants.MANIFEST_TYPE_VIDEO, IDvrConstants.MANIFEST_TYPE_DATA, IDvrConstants.MANIFEST_TYPE_TIMEMAP, IDvrConstants.MANIFEST_TYPE_CODEC};

	protected DvrStreamStoreBase streamStore = null;
	/**
	 * Channel creation and lookup lock on the map itself, while adding, purging and the purge scan
	 * lock on this object.
	 */
	protected Map<Integer, DvrChannelManifest> channels = new TreeMap<Integer, DvrChannelManifest>();
	/**
	 * Each counter is one past the highest index added for its kind; audio, video and data share
	 * the chunk counter.
	 */
	protected int nextChunkIndex = 0;
	protected int nextTimeMapIndex = 0;
	protected int nextMetadataIndex = 0;
	protected int nextCodecIndex = 0;

	public DvrManifestBase(DvrStreamStoreBase streamStore)
	{
		this.streamStore = streamStore;
		createChannels();
	}

	protected void createChannels()
	{
		// Channels get an empty context string when there is no store.
		String contextStr = streamStore == null ? "" : streamStore.getContextStr();
		synchronized(channels)
		{
			channels.clear();
			for (int type : CHANNEL_TYPES)
			{
				DvrChannelManifest channel = type == IDvrConstants.MANIFEST_TYPE_TIMEMAP ? new DvrTimeMap() : new DvrChannelManifest(type, false, 10, 0);
				channel.setContextStr(contextStr);
				channels.put(type, channel);
			}
		}
	}

	public void initialize()
	{
		// Replaces every channel with a new empty one and zeroes the counters, so all entries held
		// so far are dropped.
		createChannels();
		nextChunkIndex = 0;
		nextTimeMapIndex = 0;
		nextMetadataIndex = 0;
		nextCodecIndex = 0;
	}

	public void refreshManifest()
	{
		// Without a store this does nothing; otherwise every channel takes the store's current
		// context string.
		if (streamStore != null)
		{
			String contextStr = streamStore.getContextStr();
			for (DvrChannelManifest channel : channels.values())
				channel.setContextStr(contextStr);
		}
	}

	public void addToManifest(List<DvrManifestEntry> entryList)
	{
		if (entryList == null)
			return;
		synchronized(this)
		{
			for (DvrManifestEntry entry : entryList)
			{
				if (entry == null)
					continue;
				DvrChannelManifest channel = getManifestChannel(entry.getType());
				// An entry of an unknown type is logged and skipped; the rest of the list is still
				// added.
				if (channel == null)
				{
					WMSLoggerFactory.getLogger(logClass).warn("DvrManifestBase.addToManifest: unknown entry type " + entry.getType());
					continue;
				}
				channel.addToManifest(entry);
				// Counters only grow. For example, video entries 4 then 2 leave nextChunkIndex at
				// 5, and re-adding an old entry never lowers it.
				int next = entry.getIndex() + 1;
				switch (entry.getType())
				{
				case IDvrConstants.MANIFEST_TYPE_AUDIO:
				case IDvrConstants.MANIFEST_TYPE_VIDEO:
				case IDvrConstants.MANIFEST_TYPE_DATA:
					nextChunkIndex = Math.max(nextChunkIndex, next);
					break;
				case IDvrConstants.MANIFEST_TYPE_TIMEMAP:
					nextTimeMapIndex = Math.max(nextTimeMapIndex, next);
					break;
				case IDvrConstants.MANIFEST_TYPE_ONMETADATA:
					nextMetadataIndex = Math.max(nextMetadataIndex, next);
					break;
				case IDvrConstants.MANIFEST_TYPE_CODEC:
					nextCodecIndex = Math.max(nextCodecIndex, next);
					break;
				default:
					break;
				}
			}
		}
	}

	public List<DvrManifestEntry> purgeEntries(DvrManifestEntryRangeGroup rangeGroup)
	{
		List<DvrManifestEntry> removed = new ArrayList<DvrManifestEntry>();
		if (rangeGroup == null)
			return removed;
		synchronized(this)
		{
			for (DvrManifestEntryRange range : rangeGroup.ranges)
			{
				DvrChannelManifest channel = getManifestChannel(range.getType());
				// A range whose type has no channel is skipped; the result gathers whatever each
				// channel reports as removed.
				if (channel != null)
					removed.addAll(channel.remove(range));
			}
		}
		return removed;
	}

	/**
	 * Entries to remove so that nothing older than the purge time remains: chunks that end before it,
	 * and the codec, time map and onMetadata entries that a newer entry of their kind supersedes.
	 */
	public DvrManifestEntryRangeGroup getEntriesToPurge(long purgeTime)
	{
		DvrManifestEntryRangeGroup group = new DvrManifestEntryRangeGroup();
		synchronized(this)
		{
			for (DvrChannelManifest channel : channels.values())
			{
				int type = channel.getType();
				if (type == IDvrConstants.MANIFEST_TYPE_AUDIO || type == IDvrConstants.MANIFEST_TYPE_VIDEO || type == IDvrConstants.MANIFEST_TYPE_DATA)
				{
					// Chunk channels drop their live range ending before the purge time; an empty
					// range is left out of the group.
					DvrManifestEntryRange range = channel.getLiveRangeEndingBeforeTime(purgeTime);
					if (!range.isEmpty())
						group.addRange(range);
				}
				else
				{
					// The latest entry starting before the purge time still applies and is kept;
					// everything from the first entry up to just before it is purged. For example,
					// codec entries 0, 1 and 2 with 2 the latest give the range 0..1. Nothing is
					// purged when that entry is already the first.
					DvrManifestEntry last = channel.getRecordedEntryStartingBeforeTime(purgeTime, true);
					DvrManifestEntry first = channel.isEmpty() ? null : channel.getRecordedEntryByIndex(channel.getFirstIndex());
					if (last != null && first != null && first.getIndex() < last.getIndex())
						group.addRange(new DvrManifestEntryRange(type, first.getIndex(), last.getIndex() - 1));
				}
			}
		}
		return group;
	}

	public void importManifest(IDvrManifest manifest, boolean clear)
	{
		if (manifest == null)
			return;
		// With clear the result is an exact copy. Without it the entries are merged, and the
		// counters still advance through addToManifest.
		if (clear)
			initialize();
		for (int type : CHANNEL_TYPES)
			addToManifest(manifest.getRecordedEntries(type));
	}

	public DvrChannelManifest getManifestChannel(int type)
	{
		synchronized(channels)
		{
			return channels.get(type);
		}
	}

	public DvrTimeMap getTimeMap()
	{
		return (DvrTimeMap)getManifestChannel(IDvrConstants.MANIFEST_TYPE_TIMEMAP);
	}

	private final boolean hasEntries(int type)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel != null && !channel.isEmpty();
	}

	public boolean hasVideo()
	{
		return hasEntries(IDvrConstants.MANIFEST_TYPE_VIDEO);
	}

	public boolean hasAudio()
	{
		return hasEntries(IDvrConstants.MANIFEST_TYPE_AUDIO);
	}

	public boolean hasData()
	{
		return hasEntries(IDvrConstants.MANIFEST_TYPE_DATA);
	}

	public boolean hasOnMetadata()
	{
		return hasEntries(IDvrConstants.MANIFEST_TYPE_ONMETADATA);
	}

	public int getNextChunkIndex()
	{
		return nextChunkIndex;
	}

	public int getNextTimeMapIndex()
	{
		return nextTimeMapIndex;
	}

	public int getNextMetadataIndex()
	{
		return nextMetadataIndex;
	}

	public int getNextCodecIndex()
	{
		return nextCodecIndex;
	}

	public long getDvrTime(int type)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? -1 : channel.getDvrTime();
	}

	public DvrManifestCodecEntry getCodecEntryForTime(long dvrTime)
	{
		DvrChannelManifest channel = getManifestChannel(IDvrConstants.MANIFEST_TYPE_CODEC);
		DvrManifestEntry entry = channel == null ? null : channel.getRecordedEntryStartingBeforeTime(dvrTime, true);
		return entry instanceof DvrManifestCodecEntry ? (DvrManifestCodecEntry)entry : null;
	}

	public DvrManifestOnMetadataEntry getMetadataEntryForTime(long dvrTime)
	{
		DvrChannelManifest channel = getManifestChannel(IDvrConstants.MANIFEST_TYPE_ONMETADATA);
		DvrManifestEntry entry = channel == null ? null : channel.getRecordedEntryStartingBeforeTime(dvrTime, true);
		return entry instanceof DvrManifestOnMetadataEntry ? (DvrManifestOnMetadataEntry)entry : null;
	}

	public DvrManifestEntry getRecordedEntryByIndex(int type, int index)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? null : channel.getRecordedEntryByIndex(index);
	}

	public DvrManifestEntry getRecordedEntryByTimeKey(int type, long startTimecode)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? null : channel.getRecordedEntryByTimeKey(startTimecode);
	}

	public List<DvrManifestEntry> getRecordedEntries(int type)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? new ArrayList<DvrManifestEntry>() : channel.getRecordedEntries();
	}

	public List<DvrManifestEntry> getRecordedEntriesInRange(DvrManifestEntryRange range)
	{
		DvrChannelManifest channel = range == null ? null : getManifestChannel(range.getType());
		if (channel == null || range.isEmpty())
			return new ArrayList<DvrManifestEntry>();
		return channel.getRecordedEntriesInRange(range.getStartIndex(), range.getEndIndex());
	}

	public List<DvrManifestEntry> getRecordedEntriesWithLimit(int type, long startTimecode, int maxEntries)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? new ArrayList<DvrManifestEntry>() : channel.getRecordedEntriesWithLimit(startTimecode, maxEntries);
	}

	public List<DvrManifestEntry> getLiveEntriesWithLimit(int type, long startTimecode, int maxEntries)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? new ArrayList<DvrManifestEntry>() : channel.getLiveEntriesWithLimit(startTimecode, maxEntries);
	}

	public int getNumberLiveEntries(int type, long startTimecode)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? 0 : channel.getNumberLiveEntries(startTimecode);
	}

	public long getClosestStartTime(int type, long timecode)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		// With no channel, the given timecode comes back unchanged.
		return channel == null ? timecode : channel.getClosestStartTime(timecode);
	}

	public DvrManifestEntry getFirstEntry(int type)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? null : channel.getFirstEntry();
	}

	public DvrManifestEntry getLastRecordedEntry(int type)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? null : channel.getLastRecordedEntry();
	}

	public byte[] serialize()
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos);
		try
		{
			// Layout: a version byte 1, the channel count, then each channel as a 4-byte length
			// followed by its bytes. The values are copied to a list first so the count matches
			// the channels written.
			dos.writeByte(1);
			List<DvrChannelManifest> list = new ArrayList<DvrChannelManifest>(channels.values());
			dos.writeInt(list.size());
			for (DvrChannelManifest channel : list)
			{
				byte[] b = channel.serialize(false);
				dos.writeInt(b.length);
				dos.write(b);
			}
		}
		catch (Exception e)
		{
			// On failure the bytes written before it are still returned.
			WMSLoggerFactory.getLogger(logClass).error("DvrManifestBase.serialize: " + e.toString());
		}
		return bos.toByteArray();
	}

	public void deserialize(byte[] buffer)
	{
		ByteBuffer bb = ByteBuffer.wrap(buffer);
		try
		{
			// The version byte is read and not checked.
			bb.get();
			int count = bb.getInt();
			List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
			for (int i = 0; i < count; i++)
			{
				byte[] b = new byte[bb.getInt()];
				bb.get(b);
				// Each channel is parsed into a temporary manifest only to collect its entries.
				// Re-adding them files each entry by its own type and recomputes the counters.
				DvrChannelManifest channel = new DvrChannelManifest(0, false, 10, 0);
				channel.deserialize(b);
				entries.addAll(channel.getRecordedEntries());
			}
			// Reset only after every channel has parsed, so an exception during parsing leaves the
			// current contents as they were.
			initialize();
			addToManifest(entries);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error("DvrManifestBase.deserialize: " + e.toString());
		}
	}

	@Override
	public String toString()
	{
		return "DvrManifest{" + channels.values() + "}";
	}
}
