/*
 * Reads fixed size entries from an in-memory table: item number item of entry number index is
 * dataSize big-endian bytes at index*entrySize + item*dataSize, so with entrySize 8 and dataSize
 * 4, get(3, 1) reads bytes 28 to 31.
 */
package com.lanteza.util;

public class FastIntDirect implements IFastIntBuffer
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

	public int get(int index)
	{
		return get(index, 0);
	}

	public int get(int index, int item)
	{
		return BufferUtils.byteArrayToInt(data, index * entrySize + item * dataSize, dataSize);
	}
}
