/*
 * Reads fixed size entries of up to eight big-endian bytes from an in-memory table and binary
 * searches item 0, which must ascend; FastLongBuffer overrides length and get, so the same search
 * also runs over its file-backed table.
 */
package com.lanteza.util;

public class FastLongDirect implements IFastLongBuffer
{
	protected byte[] data = null;
	protected int entrySize = 4;
	protected int dataSize = 4;

	public void setEntrySize(int entrySize)
	{
		this.entrySize = entrySize;
	}

	public void setDataSize(int dataSize)
	{
		this.dataSize = dataSize;
	}

	public void setData(byte[] data)
	{
		this.data = data;
	}

	public int length()
	{
		return data == null ? 0 : data.length / entrySize;
	}

	public long get(int index)
	{
		return get(index, 0);
	}

	public long get(int index, int item)
	{
		return BufferUtils.byteArrayToLong(data, index * entrySize + item * dataSize, dataSize);
	}

	public int binarySearch(long value)
	{
		int low = 0;
		int high = length() - 1;
		while (low <= high)
		{
			// The unsigned shift keeps the midpoint right even when low + high passes the int
			// range.
			int mid = (low + high) >>> 1;
			long midValue = get(mid);
			if (midValue < value)
				low = mid + 1;
			else if (midValue > value)
				high = mid - 1;
			else
				return mid;
		}
		// Not found: for {10, 20, 30} and 25, low ends at 2, giving -3.
		return -(low + 1);
	}
}
