/*
 * Callbacks around a store adding a chunk and purging a range group; the post-purge call also
 * receives the removed entries.
 */
package com.lanteza.wms.dvr;

import java.util.List;

public interface IDvrStoreChunkListener
{
	public void preChunkAdded(IDvrStreamStore streamStore);
	public void postChunkAdded(IDvrStreamStore streamStore);
	public void preChunksPurged(IDvrStreamStore streamStore, DvrManifestEntryRangeGroup rangeGroup);
	public void postChunksPurged(IDvrStreamStore streamStore, DvrManifestEntryRangeGroup rangeGroup, List<DvrManifestEntry> removedEntries);
}
