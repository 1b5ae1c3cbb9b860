/*
 * Caches chunks in a LinkedHashMap kept in access order. Each put or get marks that chunk as most
 * recently used, and a put that takes the count past maxChunks drops the least recently used
 * chunk. Every access locks the map and looks chunks up by a long packed from the entry's type and
 * index.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.IDvrChunkMemoryCache;
import com.lanteza.wms.dvr.IDvrStreamStore;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps the most recently used chunks of a store in memory, keyed by channel type and entry index.
 */
public class DvrChunkMemoryCache implements IDvrChunkMemoryCache
{
	protected int maxChunks = 60;
	protected IDvrStreamStore store = null;
	private final Map<Long, DvrChunk> chunks = new LinkedHashMap<Long, DvrChunk>(16, 0.75f, true)
	{
		private static final long serialVersionUID = 1L;

		@Override
		protected boolean removeEldestEntry(Map.Entry<Long, DvrChunk> eldest)
		{
			// Checked after each insertion. With the default of 60, the 61st distinct chunk evicts
			// the one used longest ago.
			return size() > maxChunks;
		}
	};

	public void init(IDvrStreamStore store)
	{
		this.store = store;
	}

	private final Long key(DvrManifestChunkEntry chunkEntry)
	{
		// Type goes in the high 32 bits and index in the low 32. The mask keeps a negative index
		// from spilling into the type bits, so type 1 with index -1 gives 0x1_FFFFFFFF.
		return Long.valueOf(((long)chunkEntry.getType() << 32) | (chunkEntry.getIndex() & 0xffffffffL));
	}

	public void addToCache(DvrManifestChunkEntry chunkEntry, DvrChunk chunk)
	{
		if (chunkEntry == null || chunk == null)
			return;
		synchronized(chunks)
		{
			chunks.put(key(chunkEntry), chunk);
		}
	}

	public DvrChunk retrieveRawChunk(DvrManifestChunkEntry chunkEntry)
	{
		if (chunkEntry == null)
			return null;
		// Reads are synchronized too, because get on an access-ordered map reorders its entries.
		synchronized(chunks)
		{
			return chunks.get(key(chunkEntry));
		}
	}

	public void removeFromCache(DvrManifestChunkEntry chunkEntry)
	{
		if (chunkEntry == null)
			return;
		synchronized(chunks)
		{
			chunks.remove(key(chunkEntry));
		}
	}

	public void clear()
	{
		synchronized(chunks)
		{
			chunks.clear();
		}
	}
}
