/*
 * Contract for one manifest channel whose entries can be reached by integer index (getIndexMap) or
 * by timecode. Entries are split into recorded and live lists, each with variants for a time
 * range, an index range, or a starting time with a count limit. The channel keeps its own DVR time
 * and type code. It can write itself to a stream or byte array, with an index-only option, and
 * read itself back from a byte array or ByteBuffer.
 */
package com.lanteza.wms.dvr;

import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;

/**
 * The entries of one channel (audio, video, data, onMetadata, codec or time map) of a DVR manifest.
 */
public interface IDvrChannelManifest
{
	public boolean isEmpty();
	public long getDvrTime();
	public void setDvrTime(long dvrTime);
	public int getType();
	public int getLastRecordedIndex();
	public int getFirstIndex();
	public Map<Integer, DvrManifestEntry> getIndexMap();
	public List<DvrManifestEntry> getRecordedEntries();
	public List<DvrManifestEntry> getRecordedEntries(long startTimecode, long stopTimecode);
	public List<DvrManifestEntry> getRecordedEntriesInRange(int fromIndex, int toIndex);
	public List<DvrManifestEntry> getRecordedEntriesWithLimit(long startTimecode, int count);
	public DvrManifestEntry getRecordedEntryByTimeKey(long startTimecode);
	public DvrManifestEntry getRecordedEntryByIndex(int index);
	public DvrManifestEntry getRecordedEntryStartingBeforeTime(long timecode, boolean inclusive);
	public long getClosestStartTime(long startTimecode);
	public List<DvrManifestEntry> getLiveEntries();
	public List<DvrManifestEntry> getLiveEntries(long startTimecode);
	public List<DvrManifestEntry> getLiveTailEntries(int start);
	public List<DvrManifestEntry> getLiveEntriesWithLimit(long startTimecode, int count);
	public int getNumberRecordedEntries(long startTimecode);
	public int getNumberRecordedEntries(long startTimecode, long stopTimecode);
	public DvrManifestEntry getFirstEntry();
	public DvrManifestEntry getLastLiveEntry();
	public DvrManifestEntry getLastRecordedEntry();
	public DvrManifestEntryRange getLiveRangeEndingBeforeTime(long startTimecode);
	public DvrManifestEntryRange getLiveRangeEndingBeforeTime(long startTime, boolean clip);
	public void serialize(DataOutputStream out, boolean indexOnly);
	public byte[] serialize(boolean indexOnly);
	public void deserialize(byte[] buffer);
	public void deserialize(ByteBuffer buffer);
	public long expandStartTime(long timecode);
	public long expandEndTime(long timecode);
}
