package com.lanteza.util;

/**
 * A table of fixed size entries of big-endian ints (an MP4 sample table).
 */
public interface IFastIntBuffer
{
	public void setEntrySize(int entrySize);

	public void setDataSize(int dataSize);

	public void setData(byte[] data);

	public int length();

	/**
	 * The same as get(index, 0) in FastIntDirect and FastIntBuffer.
	 */
	public int get(int index);

	public int get(int index, int item);
}
