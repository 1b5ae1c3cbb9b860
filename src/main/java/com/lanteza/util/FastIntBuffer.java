package com.lanteza.util;

import com.lanteza.io.IRandomAccessReader;

/**
 * A sample table left in the file and read through a window of bufferSize bytes; the entry count
 * is the 32 bit value just before the table, as in every MP4 sample table atom.
 */
public class FastIntBuffer implements IFastIntBuffer
{
	/**
	 * Delegates everything, including the window and the entry count, to a FastLongBuffer.
	 */
	private FastLongBuffer table = new FastLongBuffer();

	public void setEntrySize(int entrySize)
	{
		table.setEntrySize(entrySize);
	}

	public void setDataSize(int dataSize)
	{
		table.setDataSize(dataSize);
	}

	public void setData(byte[] data)
	{
		table.setData(data);
	}

	public void setBufferSize(int bufferSize)
	{
		table.setBufferSize(bufferSize);
	}

	public void setRandomAccessReader(IRandomAccessReader reader)
	{
		table.setRandomAccessReader(reader);
	}

	public void setRandomAccessReaderStartPos(long startPos)
	{
		table.setRandomAccessReaderStartPos(startPos);
	}

	/**
	 * Reads the entry count from the file, so the reader, start position and entry size must be
	 * set first.
	 */
	public void allocateBuffer()
	{
		table.allocateBuffer();
	}

	public void generateIndex()
	{
		table.generateIndex();
	}

	public int length()
	{
		return table.length();
	}

	public int get(int index)
	{
		// Values wider than 32 bits keep only their low 32 bits.
		return (int)table.get(index, 0);
	}

	public int get(int index, int item)
	{
		return (int)table.get(index, item);
	}
}
