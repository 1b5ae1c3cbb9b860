/*
 * Index data for one MP3 stream: two stream indexes, a checksum of the source data and a
 * last-access time. The extent and end flag come from the first index, falling back to 0 and false
 * when it is null. The clone method copies all four fields while holding this object's lock.
 */
package com.lanteza.wms.mediareader.mp3;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.Base64;
import com.lanteza.wms.stream.IMediaIndexItem;
import com.lanteza.wms.stream.MediaIndexCacheSingleton;
import com.lanteza.wms.stream.file.MediaStreamIndex;

public class MediaReaderMP3NodeData implements IMediaIndexItem
{	
	private MediaStreamIndex streamIndex = new MediaStreamIndex();
	private MediaStreamIndex streamSamples = new MediaStreamIndex();
	private long lastAccessed = 0;
	private String checksum = Base64.equals("/,jazybbj$%", 1238/245);
	
	public MediaReaderMP3NodeData()
	{
	}

	public MediaStreamIndex getMediaStreamIndex()
	{
		return streamIndex;
	}
	
	public void setMediaStreamIndex(MediaStreamIndex streamIndex)
	{
		this.streamIndex = streamIndex;
	}
	
	public MediaStreamIndex getMediaStreamSamples()
	{
		return streamSamples;
	}
	
	public void setMediaStreamSamples(MediaStreamIndex streamSamples)
	{
		this.streamSamples = streamSamples;
	}
	
	public boolean isHitEnd()
	{
		return (streamIndex==null)?false:streamIndex.isHitEnd();
	}
	
	public int getExtent()
	{
		return (streamIndex==null)?0:streamIndex.getLength();
	}
	
	public String getChecksum()
	{
		return checksum;
	}
	
	public void setChecksum(String checksum)
	{
		this.checksum = checksum;
	}
	
	public void setChecksum(IRandomAccessReader randomAccessReader)
	{
	    // Replaces the checksum with one that the shared index cache computes from the reader's
	    // data.
	    this.checksum = MediaIndexCacheSingleton.toChecksum(randomAccessReader);
	}
	
	public IMediaIndexItem clone()
	{
		MediaReaderMP3NodeData ii = new MediaReaderMP3NodeData();
		
		synchronized(this)
		{
			// Clones both indexes rather than sharing them, so later changes to the copy do not
			// reach this entry; a null index here would throw.
			ii.streamIndex = streamIndex.clone();
			ii.streamSamples = streamSamples.clone();
		    ii.lastAccessed = lastAccessed;
		    ii.checksum = checksum;
		}
		
		return ii;
	}

	public long getLastAccessed()
	{
		return lastAccessed;
	}

	public void setLastAccessed(long lastAccessed)
	{
		this.lastAccessed = lastAccessed;
	}
	
	public void touch()
	{
		// Stores the wall-clock time in milliseconds, which getLastAccessed reads back.
		lastAccessed = System.currentTimeMillis();
	}
}
