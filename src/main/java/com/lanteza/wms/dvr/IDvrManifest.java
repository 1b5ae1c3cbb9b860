/*
 * Contract for a store's manifest, which holds one channel per type code and a time map. It
 * exposes per-type queries, the next index for chunks, time maps, metadata and codec entries, and
 * lookups of the codec and onMetadata entries in effect at a DVR time. Entries are added as lists
 * and removed by range group. The whole manifest can be imported from another one or converted to
 * and from a byte array.
 */
package com.lanteza.wms.dvr;

import java.util.List;

/**
 * The manifest of a DVR stream store: one channel manifest per entry type.
 */
public interface IDvrManifest
{
	public void initialize();
	public void refreshManifest();
	public void addToManifest(List<DvrManifestEntry> entryList);
	public List<DvrManifestEntry> purgeEntries(DvrManifestEntryRangeGroup rangeGroup);
	/**
	 * DvrPurgeControllerBase calls this with its purge time and passes the resulting group on to
	 * the manager or the store, rather than to purgeEntries here.
	 */
	public DvrManifestEntryRangeGroup getEntriesToPurge(long purgeTime);
	public void importManifest(IDvrManifest manifest, boolean clear);

	public DvrChannelManifest getManifestChannel(int type);
	/**
	 * DvrTimeScaleUtils reads this map to turn packet or UTC request bounds into DVR time.
	 */
	public DvrTimeMap getTimeMap();

	public boolean hasVideo();
	public boolean hasAudio();
	public boolean hasData();
	public boolean hasOnMetadata();

	public int getNextChunkIndex();
	public int getNextTimeMapIndex();
	public int getNextMetadataIndex();
	public int getNextCodecIndex();
	public long getDvrTime(int type);

	public DvrManifestCodecEntry getCodecEntryForTime(long dvrTime);
	public DvrManifestOnMetadataEntry getMetadataEntryForTime(long dvrTime);

	public DvrManifestEntry getRecordedEntryByIndex(int type, int index);
	public DvrManifestEntry getRecordedEntryByTimeKey(int type, long startTimecode);
	public List<DvrManifestEntry> getRecordedEntries(int type);
	public List<DvrManifestEntry> getRecordedEntriesInRange(DvrManifestEntryRange range);
	public List<DvrManifestEntry> getRecordedEntriesWithLimit(int type, long startTimecode, int maxEntries);
	public List<DvrManifestEntry> getLiveEntriesWithLimit(int type, long startTimecode, int maxEntries);
	public int getNumberLiveEntries(int type, long startTimecode);
	public long getClosestStartTime(int type, long timecode);
	public DvrManifestEntry getFirstEntry(int type);
	public DvrManifestEntry getLastRecordedEntry(int type);

	public byte[] serialize();
	public void deserialize(byte[] buffer);
}
