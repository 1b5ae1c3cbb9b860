package com.lanteza.wms.dvr.mbr;

import com.lanteza.wms.dvr.IDvrStreamStore;

/**
 * Where a playlist index of an aligned playlist is found: the store, its entry index and the time shift (delta)
 * from store time to playlist time.
 */
public class DvrMbrAlignedEntry
{
	public long playlistIndex;
	public IDvrStreamStore actualStore;
	/**
	 * May differ from playlistIndex; this is the index to read in actualStore.
	 */
	public long actualStoreIndex;
	public long delta;

	public DvrMbrAlignedEntry(long playlistIndex, IDvrStreamStore actualStore, long actualStoreIndex, long delta)
	{
		this.playlistIndex = playlistIndex;
		this.actualStore = actualStore;
		this.actualStoreIndex = actualStoreIndex;
		this.delta = delta;
	}

	@Override
	public String toString()
	{
		// A null store prints as null rather than throwing.
		return "DvrMbrAlignedEntry{playlistIndex:" + playlistIndex + " store:" + (actualStore == null ? null : actualStore.getStreamName()) + " index:" + actualStoreIndex + " delta:" + delta + "}";
	}
}
