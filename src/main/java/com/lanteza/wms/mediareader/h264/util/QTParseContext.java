/*
 * Holds settings and shared state for one index parse: the index reader, its buffer size (16384 by
 * default), a reference count, a client id, and flags choosing whether video and audio tracks are
 * parsed (both on by default).
 */
package com.lanteza.wms.mediareader.h264.util;

import com.lanteza.io.IRandomAccessReader;

public class QTParseContext
{
	/**
	 * Null until setIndexFilePtr is called.
	 */
	IRandomAccessReader indexFilePtr = null;
	int indexBufferSize = 16384;
	int indexRefCount = 0;
	int clientId = 0;
	boolean parseVideoTrack = true;
	boolean parseAudioTrack = true;

	public IRandomAccessReader getIndexFilePtr()
	{
		return indexFilePtr;
	}
	public void setIndexFilePtr(IRandomAccessReader indexFilePtr)
	{
		this.indexFilePtr = indexFilePtr;
	}
	public int getIndexRefCount()
	{
		return indexRefCount;
	}
	/**
	 * Overwrites the count directly, unlike incIndexRefCount.
	 */
	public void setIndexRefCount(int indexRefCount)
	{
		this.indexRefCount = indexRefCount;
	}
	/**
	 * Pre-increments, so the returned count already includes the new reference; from 0 it returns
	 * 1.
	 */
	public int incIndexRefCount()
	{
		return ++this.indexRefCount;
	}
	public int getIndexBufferSize()
	{
		return indexBufferSize;
	}
	public void setIndexBufferSize(int indexBufferSize)
	{
		this.indexBufferSize = indexBufferSize;
	}
	public int getClientId()
	{
		return clientId;
	}
	public void setClientId(int clientId)
	{
		this.clientId = clientId;
	}
	public boolean isParseVideoTrack()
	{
		return parseVideoTrack;
	}
	public void setParseVideoTrack(boolean parseVideoTrack)
	{
		this.parseVideoTrack = parseVideoTrack;
	}
	public boolean isParseAudioTrack()
	{
		return parseAudioTrack;
	}
	public void setParseAudioTrack(boolean parseAudioTrack)
	{
		this.parseAudioTrack = parseAudioTrack;
	}
}
