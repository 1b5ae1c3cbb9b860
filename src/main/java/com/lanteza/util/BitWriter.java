/*
 * Writes the low bits of a value most significant first, setting or clearing each bit, so
 * putInt(3, 5) writes 101 over whatever was there.
 */
package com.lanteza.util;

public class BitWriter
{
	private byte[] buffer;
	private int pos = 0;

	public BitWriter(byte[] buffer)
	{
		this.buffer = buffer;
	}

	public void putInt(int bits, int value)
	{
		for (int i = bits - 1; i >= 0; i--)
		{
			int mask = 1 << (7 - (pos & 7));
			if (((value >> i) & 1) != 0)
				buffer[pos >> 3] |= mask;
			else
				buffer[pos >> 3] &= ~mask;
			pos++;
		}
	}

	public int count()
	{
		return pos;
	}
}
