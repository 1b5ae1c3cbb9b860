package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

import java.util.Arrays;

/**
 * A growing byte buffer written like a file, where a box (atom) is written with its size left open
 * and the size is put in when the box is done ({@link #writeAtomSize(long)}).
 */
public class SanJoseRandomAccessBuffer
{
	private byte[] buffer = null;
	private int length = 0;

	public SanJoseRandomAccessBuffer(int initialSize)
	{
		// Never smaller than 16 bytes.
		buffer = new byte[Math.max(initialSize, 16)];
	}

	private void ensureCapacity(int needed)
	{
		// Grows to the larger of needed and double the size. A full 16-byte buffer plus 1 byte
		// grows to 32; a 100-byte write into it grows to 116.
		if (needed > buffer.length)
			buffer = Arrays.copyOf(buffer, Math.max(needed, buffer.length * 2));
	}

	public long getFilePointer()
	{
		return length;
	}

	public void write(int b)
	{
		ensureCapacity(length + 1);
		buffer[length++] = (byte)b;
	}

	public void write(byte[] data)
	{
		write(data, 0, data.length);
	}

	public void write(byte[] data, int offset, int len)
	{
		ensureCapacity(length + len);
		System.arraycopy(data, offset, buffer, length, len);
		length += len;
	}

	/**
	 * Puts the size of the box that starts at atomStart (from there to the end of the buffer) in its first 4 bytes.
	 */
	public void writeAtomSize(long atomStart)
	{
		// The box must start with 4 placeholder bytes, and the size counts them. A box at 8 with
		// length 40 gets size 32, written 00 00 00 20.
		int start = (int)atomStart;
		int size = length - start;
		buffer[start] = (byte)((size >> 24) & 0xff);
		buffer[start + 1] = (byte)((size >> 16) & 0xff);
		buffer[start + 2] = (byte)((size >> 8) & 0xff);
		buffer[start + 3] = (byte)(size & 0xff);
	}

	public byte[] toArray()
	{
		return Arrays.copyOf(buffer, length);
	}

	public void close()
	{
		// After close the buffer is empty, and a later write grows it from zero.
		buffer = new byte[0];
		length = 0;
	}
}
