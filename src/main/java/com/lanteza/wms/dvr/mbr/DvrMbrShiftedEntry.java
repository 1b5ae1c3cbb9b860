package com.lanteza.wms.dvr.mbr;

import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrStreamStore;

/**
 * A manifest entry placed on a playlist: its playlist index and its start and stop in playlist time.
 */
public class DvrMbrShiftedEntry
{
	/**
	 * index is the playlist index. start and stop are the entry's own timecodes plus the span
	 * shift. For a gap chunk they are the playlist time and that time plus the chunk's duration.
	 */
	public DvrManifestEntry entry;
	public IDvrStreamStore store;
	public long index;
	public long start;
	public long stop;

	public DvrMbrShiftedEntry(DvrManifestEntry entry, IDvrStreamStore store, long index, long start, long stop)
	{
		this.entry = entry;
		this.store = store;
		this.index = index;
		this.start = start;
		this.stop = stop;
	}

	@Override
	public String toString()
	{
		return "DvrMbrShiftedEntry{index:" + index + " start:" + start + " stop:" + stop + " entry:" + entry + "}";
	}
}
