/*
 * Keeps one bit rate's playlist as segments in two sorted maps. A span is a run of consecutive own
 * chunks that begins at a store index and is placed at a playlist index. A gap is a single chunk
 * of another store at one playlist index. A span's run lasts until the next segment's playlist
 * index, or up to the next free index when it is the last segment. Lookups go both ways: from a
 * playlist index to a store and chunk, and from own manifest entries to playlist indexes and
 * shifted times. markLastAlignment records where the next pass resumes.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrStreamStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The aligned playlist of one bit rate: runs of the store's own chunks and, in its gaps, chunks of other bit rates,
 * each placed at a playlist index and shifted onto the playlist time line.
 */
public class DvrPlaylistAlignmentEntry
{
	/**
	 * A span when alternate is null, otherwise a gap holding one alternate chunk; shift is added
	 * to a span's store times to reach playlist time.
	 */
	static class Segment
	{
		int playlistIndex;
		long storeIndex;
		long playlistDvrTime;
		long shift;
		DvrMbrAlternateEntry alternate;

		Segment(int playlistIndex, long storeIndex, long playlistDvrTime, long shift, DvrMbrAlternateEntry alternate)
		{
			this.playlistIndex = playlistIndex;
			this.storeIndex = storeIndex;
			this.playlistDvrTime = playlistDvrTime;
			this.shift = shift;
			this.alternate = alternate;
		}
	}

	protected DvrMbrPlaylistAlignment playlistAlignment;
	protected IDvrStreamStore store;
	protected Long bitRate;
	/**
	 * Holds spans and gaps; a later segment at the same playlist index replaces the earlier one.
	 */
	protected TreeMap<Integer, Segment> segmentsByPlaylistIndex = new TreeMap<Integer, Segment>();
	/**
	 * Holds spans only, so a floor lookup by store index finds the run an own chunk belongs to.
	 */
	protected TreeMap<Long, Segment> spansByStoreIndex = new TreeMap<Long, Segment>();
	protected int nextPlaylistIndex = 0;
	protected long nextPlaylistDvrTime = 0;
	/**
	 * Stays -1 until a pass is marked while at least one span exists.
	 */
	protected int lastAlignmentStoreIndex = -1;

	public DvrPlaylistAlignmentEntry(DvrMbrPlaylistAlignment playlistAlignment, IDvrStreamStore store, Long bitRate)
	{
		this.playlistAlignment = playlistAlignment;
		this.store = store;
		this.bitRate = bitRate;
	}

	public synchronized void addSpan(int playlistIndex, long storeIndex, long playlistDvrTime, long shift)
	{
		Segment segment = new Segment(playlistIndex, storeIndex, playlistDvrTime, shift, null);
		segmentsByPlaylistIndex.put(playlistIndex, segment);
		spansByStoreIndex.put(storeIndex, segment);
	}

	/**
	 * Gaps enter only the playlist map, so toShiftedEntries never maps an own entry onto them.
	 */
	public synchronized void addGaps(int playlistIndex, DvrMbrAlternateEntry alternateEntry, long storeIndex, long playlistDvrTime, long shift)
	{
		segmentsByPlaylistIndex.put(playlistIndex, new Segment(playlistIndex, storeIndex, playlistDvrTime, shift, alternateEntry));
	}

	/**
	 * Closes an alignment pass: the next pass continues at this playlist index and time, after the last own entry.
	 */
	public synchronized void markLastAlignment(int nextPlaylistIndex, long nextPlaylistDvrTime)
	{
		this.nextPlaylistIndex = nextPlaylistIndex;
		this.nextPlaylistDvrTime = nextPlaylistDvrTime;
		// Takes the span with the highest store index; its run ends where the next playlist
		// segment starts, so a span at playlist 10 and store 40 with the next segment at 13 gives
		// a last store index of 40 + 3 - 1 = 42.
		Map.Entry<Long, Segment> last = spansByStoreIndex.lastEntry();
		if (last != null)
			lastAlignmentStoreIndex = (int)(last.getKey() + (nextLimit(last.getValue()) - last.getValue().playlistIndex) - 1);
	}

	private final int nextLimit(Segment segment)
	{
		Integer higher = segmentsByPlaylistIndex.higherKey(segment.playlistIndex);
		return higher == null ? nextPlaylistIndexFor(segment) : higher.intValue();
	}

	/**
	 * With no later segment the run reaches the next playlist index, but it always covers at least
	 * its own index.
	 */
	private final int nextPlaylistIndexFor(Segment segment)
	{
		return Math.max(nextPlaylistIndex, segment.playlistIndex + 1);
	}

	public synchronized int getNextPlaylistIndex()
	{
		return nextPlaylistIndex;
	}

	public synchronized long getNextPlaylistDvrTime()
	{
		return nextPlaylistDvrTime;
	}

	public synchronized int getLastAlignmentStoreIndex()
	{
		return lastAlignmentStoreIndex;
	}

	public IDvrStreamStore getStore()
	{
		return store;
	}

	public Long getBitRate()
	{
		return bitRate;
	}

	/**
	 * @return where the playlist index is found, null when the playlist has nothing at that index
	 */
	public synchronized DvrMbrAlignedEntry getAlignedEntryByIndex(long playlistIndex)
	{
		// A span covers every index up to the next segment, with no upper bound after the last
		// one, while a gap answers only for its own index; a span at playlist 10 and store 40
		// gives store index 42 for index 12, and an index before the first segment gives null.
		Map.Entry<Integer, Segment> floor = segmentsByPlaylistIndex.floorEntry((int)playlistIndex);
		if (floor == null)
			return null;
		Segment segment = floor.getValue();
		if (segment.alternate != null)
		{
			if (segment.playlistIndex != playlistIndex)
				return null;
			return new DvrMbrAlignedEntry(playlistIndex, segment.alternate.store, segment.alternate.entry.getIndex(), segment.shift);
		}
		return new DvrMbrAlignedEntry(playlistIndex, store, segment.storeIndex + (playlistIndex - segment.playlistIndex), segment.shift);
	}

	/**
	 * Places the store's entries (and the alternate chunks filling gaps between them) on the playlist.
	 */
	public synchronized List<DvrMbrShiftedEntry> toShiftedEntries(List<DvrManifestEntry> entries)
	{
		List<DvrMbrShiftedEntry> shifted = new ArrayList<DvrMbrShiftedEntry>();
		if (entries == null || entries.isEmpty())
			return shifted;
		for (DvrManifestEntry entry : entries)
		{
			// Entries below the first span's store index are left out.
			Map.Entry<Long, Segment> floor = spansByStoreIndex.floorEntry((long)entry.getIndex());
			if (floor == null)
				continue;
			Segment segment = floor.getValue();
			long index = segment.playlistIndex + (entry.getIndex() - segment.storeIndex);
			shifted.add(new DvrMbrShiftedEntry(entry, store, index, entry.getStartTimecode() + segment.shift, entry.getStopTimecode() + segment.shift));
		}
		if (shifted.isEmpty())
			return shifted;
		// The range of gaps to add comes from the first and last shifted entries in the order
		// given, not from their minimum and maximum.
		long first = shifted.get(0).index;
		long last = shifted.get(shifted.size() - 1).index;
		for (Segment segment : segmentsByPlaylistIndex.values())
		{
			if (segment.alternate == null || segment.playlistIndex < first || segment.playlistIndex > last)
				continue;
			DvrManifestEntry entry = segment.alternate.entry;
			shifted.add(new DvrMbrShiftedEntry(entry, segment.alternate.store, segment.playlistIndex, segment.playlistDvrTime, segment.playlistDvrTime + entry.getDuration()));
		}
		// Collections.sort is stable, so when an own entry and a gap share an index the own entry
		// stays first.
		Collections.sort(shifted, new Comparator<DvrMbrShiftedEntry>()
		{
			public int compare(DvrMbrShiftedEntry o1, DvrMbrShiftedEntry o2)
			{
				return o1.index < o2.index ? -1 : (o1.index == o2.index ? 0 : 1);
			}
		});
		return shifted;
	}

	@Override
	public synchronized String toString()
	{
		return "DvrPlaylistAlignmentEntry{bitRate:" + bitRate + " store:" + (store == null ? null : store.getStreamName()) + " segments:" + segmentsByPlaylistIndex.size() + " next:" + nextPlaylistIndex + "/" + nextPlaylistDvrTime + "}";
	}
}
