/*
 * Serves table entries from a file through one cached window held in data instead of loading the
 * whole table. Calls go setters, then allocateBuffer, which sizes the window and reads the entry
 * count, then optionally generateIndex, then get or binarySearch. get reloads the window whenever
 * an entry falls outside windowFirst and windowCount.
 */
package com.lanteza.util;

import com.lanteza.io.IRandomAccessReader;

/**
 * A sample table left in the file and read through a window of bufferSize bytes; the entry count
 * is the 32 bit value just before the table, as in every MP4 sample table atom.
 */
public class FastLongBuffer extends FastLongDirect
{
	protected IRandomAccessReader reader = null;
	protected long startPos = 0;
	protected int bufferSize = 16384;
	protected int entryCount = 0;
	protected int windowFirst = -1;
	protected int windowCount = 0;
	protected long[] index = null;

	public void setBufferSize(int bufferSize)
	{
		this.bufferSize = bufferSize;
	}

	public void setRandomAccessReader(IRandomAccessReader reader)
	{
		this.reader = reader;
	}

	public void setRandomAccessReaderStartPos(long startPos)
	{
		this.startPos = startPos;
	}

	public void allocateBuffer()
	{
		// The window holds whole entries only, at least one: bufferSize 16384 and entrySize 12
		// give 1365 entries in 16380 bytes.
		int entries = Math.max(1, bufferSize / entrySize);
		data = new byte[entries * entrySize];
		byte[] count = new byte[4];
		// Locking the reader keeps each seek and read together against other code that locks the
		// same reader, as load does.
		synchronized (reader)
		{
			reader.seek(startPos - 4);
			reader.read(count, 0, 4);
		}
		entryCount = BufferUtils.byteArrayToInt(count);
		windowFirst = -1;
	}

	// first value of each window, so a search reads one window only
	public void generateIndex()
	{
		int entries = data.length / entrySize;
		index = new long[(entryCount + entries - 1) / entries];
		for (int i = 0; i < index.length; i++)
			index[i] = get(i * entries);
	}

	@Override
	public int length()
	{
		return entryCount;
	}

	protected void load(int entry)
	{
		int entries = data.length / entrySize;
		windowFirst = (entry / entries) * entries;
		// The last window may be short: with 4096 entries a window and 10000 in all, entry 9000
		// loads the window at 8192 holding 1808 entries.
		windowCount = Math.min(entries, entryCount - windowFirst);
		synchronized (reader)
		{
			reader.seek(startPos + (long)windowFirst * entrySize);
			reader.read(data, 0, windowCount * entrySize);
		}
	}

	@Override
	public synchronized long get(int entry, int item)
	{
		if (windowFirst < 0 || entry < windowFirst || entry >= windowFirst + windowCount)
			load(entry);
		return BufferUtils.byteArrayToLong(data, (entry - windowFirst) * entrySize + item * dataSize, dataSize);
	}

	@Override
	public int binarySearch(long value)
	{
		if (index == null)
			return super.binarySearch(value);
		int entries = data.length / entrySize;
		int window = 0;
		// Takes the last window whose first value is not above value and searches that window
		// alone, so the search reads at most one window.
		while (window + 1 < index.length && index[window + 1] <= value)
			window++;
		int low = window * entries;
		int high = Math.min(entryCount, low + entries) - 1;
		while (low <= high)
		{
			int mid = (low + high) >>> 1;
			long midValue = get(mid);
			if (midValue < value)
				low = mid + 1;
			else if (midValue > value)
				high = mid - 1;
			else
				return mid;
		}
		return -(low + 1);
	}
}
