/*
 * Reads bits most significant first from a byte array; pos and limit count bits, and a read past
 * limit yields 0 while pos still advances, so remaining can go negative.
 */
package com.lanteza.util;

public class BitReader
{
	private byte[] buffer;
	private int limit;
	private int pos = 0;

	public BitReader(byte[] buffer)
	{
		this(buffer, buffer.length);
	}

	// reads the bits of the first len bytes
	public BitReader(byte[] buffer, int len)
	{
		this.buffer = buffer;
		this.limit = len * 8;
	}

	// reads len bytes from offset on
	public BitReader(byte[] buffer, int offset, int len)
	{
		this(buffer, offset + len);
		// With offset 2 and len 3 the reader covers bits 16 to 39.
		this.pos = offset * 8;
	}

	public int getBit()
	{
		if (pos >= limit)
		{
			pos++;
			return 0;
		}
		int bit = (buffer[pos >> 3] >> (7 - (pos & 7))) & 1;
		pos++;
		return bit;
	}

	public int getInt(int bits)
	{
		int value = 0;
		for (int i = 0; i < bits; i++)
			value = (value << 1) | getBit();
		return value;
	}

	public int getIntSigned(int bits)
	{
		int value = getInt(bits);
		// Two's complement: 4 bits 1110 read as 14 become 14 - 16 = -2; a 32 bit read is already
		// signed.
		if (bits > 0 && bits < 32 && (value & (1 << (bits - 1))) != 0)
			value -= (1 << bits);
		return value;
	}

	// unsigned Exp-Golomb code ue(v)
	public int readExpGolomb()
	{
		int zeros = 0;
		// Bits 00101 give two zeros then 01, so 3 + 1 = 4; the pos check ends the loop once reads
		// pass limit, where getBit returns 0 forever.
		while (getBit() == 0 && pos <= limit)
			zeros++;
		return (1 << zeros) - 1 + getInt(zeros);
	}

	public void skip(int bits)
	{
		pos += bits;
	}

	public int count()
	{
		return pos;
	}

	public int remaining()
	{
		return limit - pos;
	}
}
