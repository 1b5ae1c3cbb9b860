package com.lanteza.util;

/**
 * Widens a counter of a given bit size (an RTP or MPEG timestamp) into a long that keeps counting across wraps.
 */
public class RolloverLong
{
	private int bits = 32;
	private long mask = 0xFFFFFFFFL;
	/**
	 * -1 means no value yet, so the first set takes the wire value as it is.
	 */
	private long value = -1;

	public RolloverLong(int bits)
	{
		this.bits = bits;
		// For 32 bits the mask is 0xFFFFFFFF.
		this.mask = (1L << bits) - 1;
	}

	public long get()
	{
		return value;
	}

	// value as read off the wire: the nearest long with these low bits
	public void set(long wireValue)
	{
		wireValue &= mask;
		if (value < 0)
		{
			value = wireValue;
			return;
		}
		// With 32 bits, going from 0xFFFFFFF0 to wire 0x10 gives 0x100000010, and going back to
		// 0xFFFFFFF0 gives 0xFFFFFFF0 again.
		long high = value & ~mask;
		long candidate = high | wireValue;
		long half = 1L << (bits - 1);
		if (candidate - value > half && candidate >= (1L << bits))
			candidate -= (1L << bits);
		else if (value - candidate > half)
			candidate += (1L << bits);
		value = candidate;
	}

	/**
	 * Stored without unwrapping; a negative value makes the next set start over.
	 */
	public void setAbs(long value)
	{
		this.value = value;
	}

	@Override
	public String toString()
	{
		return Long.toString(value);
	}
}
