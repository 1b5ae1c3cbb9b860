/*
 * Contract for an in-memory cache of DVR chunks keyed by their manifest chunk entries, tied to one
 * store by init.
 */
package com.lanteza.wms.dvr;

public interface IDvrChunkMemoryCache
{
	public void init(IDvrStreamStore store);
	public void addToCache(DvrManifestChunkEntry chunkEntry, DvrChunk chunk);
	public DvrChunk retrieveRawChunk(DvrManifestChunkEntry chunkEntry);
	public void removeFromCache(DvrManifestChunkEntry chunkEntry);
	public void clear();
}
