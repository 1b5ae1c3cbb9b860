/*
 * Pairs a manifest entry with the store holding it, so a chunk taken from another bit rate is read
 * from the right store.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrStreamStore;

/**
 * A chunk of another bit rate that fills a gap.
 */
public class DvrMbrAlternateEntry
{
	public DvrManifestEntry entry;
	public IDvrStreamStore store;

	public DvrMbrAlternateEntry(DvrManifestEntry entry, IDvrStreamStore store)
	{
		this.entry = entry;
		this.store = store;
	}

	@Override
	public String toString()
	{
		return "DvrMbrAlternateEntry{" + (store == null ? null : store.getStreamName()) + " " + entry + "}";
	}
}
