/*
 * Pluggable decision point: init binds it to a store first, then shouldStoreChunk weighs each
 * track's duration and packet holder.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.IDvrStreamStore;

/**
 * Decides whether a recordable store keeps a chunk.
 */
public interface IDvrChunkInterceptorDelegate
{
	public void init(IDvrStreamStore store);
	public boolean shouldStoreChunk(int videoDuration, DvrPacketHolder videoHolder, int audioDuration, DvrPacketHolder audioHolder, int dataDuration, DvrPacketHolder dataHolder);
}
