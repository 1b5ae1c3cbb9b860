/*
 * Maps whole seconds of play time to long offsets in a growable array: slot n holds the offset for
 * second n, and length counts the slots in use. indexFileSet writes and grows the array,
 * indexFileGet reads it by milliseconds, and indexFileShrink trims spare capacity.
 */
package com.lanteza.wms.stream.file;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class MediaStreamIndex
{
	private long index[] = null;
	private int length = 0;
	private boolean hitEnd = false;

	public void reset()
	{
		index = null;
		length = 0;
		hitEnd = false;
	}
	
	@Override
	public MediaStreamIndex clone()
	{
		MediaStreamIndex mindex = new MediaStreamIndex();
		// The copy's length is the full array capacity, not this.length; the two match only after
		// indexFileShrink.
		mindex.length = 0;
		mindex.hitEnd = this.hitEnd;
		if (this.index != null)
		{
			mindex.index = new long[this.index.length];
			System.arraycopy(this.index, 0, mindex.index, 0, mindex.index.length);
			mindex.length = mindex.index.length;
		}
		return mindex;
	}
	
	public void indexFileDump()
	{
		WMSLoggerFactory.getLogger(MediaStreamIndex.class).info(FileChunk.toString(1033/183, "qnn{'lb`hGattj_q{,7") + length);
		for(int i = 0; i < length; i++)
		{
			WMSLoggerFactory.getLogger(MediaStreamIndex.class).info(FileChunk.toString(122+69,"?`\u001a") + i + FileChunk.toString(1048/248,"Y%") + index[i]);
		}
	}
	
	public void indexFileIncSize(int size)
	{
		// Grows only, keeping existing entries; a size at or below the current capacity changes
		// nothing.
		if (size > (index == null ? 0 : index.length))
		{
			long newindex[] = new long[size];
			if (index != null)
			{
				System.arraycopy(index, 0, newindex, 0, index.length);
			}
			index = newindex;
		}
	}
	
	public void indexFileShrink()
	{
		if (index == null)
			return;
		if (length == 0)
		{
			index = null;
			return;
		}
		if (length != index.length)
		{
			long newindex[] = new long[length];
			System.arraycopy(index, 0, newindex, 0, length);
			index = newindex;
		}
	}
	
	public void indexFileSet(int secs, long offset)
	{
		int sSize = (index == null ? 0 : index.length);
		// Capacity grows by 3600 slots at a time: setting second 0 on an empty table gives 3600
		// slots, and setting second 3600 then gives 7200. A second that is 3600 or more past
		// capacity grows the array but is not stored.
		if (secs >= sSize)
			indexFileIncSize(sSize+3600);
		if (secs < index.length)
		{
			index[secs] = offset;
			// length follows the last write, not the highest second: writing second 3 after second
			// 10 makes length 4.
			length = secs+1;
		}
	}
	
	/**
	 * time is in milliseconds, so 2500 reads slot 2. Negative times read slot 0, and times past
	 * the last entry return the last offset. Returns -1 while nothing is stored.
	 */
	public long indexFileGet(long time)
	{
		if (time < 0)
			time = 0;
		
		int secs = (int)(time / 1000);
		long offset = -1;
		if (index != null && length > 0)
		{
			if (secs < length)
			{
				offset = index[secs];
			}
			else
			{
				offset = index[length-1];
			}
		}
		return offset;
	}
	
	public long indexFileLast()
	{
		if (index != null && length > 0)
			return index[length-1];
		return -1;		
	}
	
	public long get(int pos)
	{
		return index[pos];
	}
	
	public boolean isHitEnd()
	{
		return hitEnd;
	}

	public void setHitEnd(boolean hitEnd)
	{
		this.hitEnd = hitEnd;
	}

	public long[] getIndex()
	{
		return index;
	}

	public void setIndex(long[] index)
	{
		// length is left as it is; set it separately so it matches the new array.
		this.index = index;
	}

	public int getLength()
	{
		return length;
	}

	public void setLength(int length)
	{
		this.length = length;
	}

}
