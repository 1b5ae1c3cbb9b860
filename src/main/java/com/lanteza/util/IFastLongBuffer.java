package com.lanteza.util;

/**
 * A table of fixed size entries of big-endian unsigned values read as longs (an MP4 sample table).
 */
public interface IFastLongBuffer
{
	public void setEntrySize(int entrySize);

	public void setDataSize(int dataSize);

	public void setData(byte[] data);

	public int length();

	public long get(int index);

	/**
	 * item picks a value within an entry, at byte index * entrySize + item * dataSize.
	 */
	public long get(int index, int item);

	// index of the value in the ascending table, else -(insertion point)-1
	public int binarySearch(long value);
}
