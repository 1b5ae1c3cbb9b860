/*
 * Reads a fragment list as one continuous byte sequence. A cursor made of fragmentIndex and
 * fragmentPos walks across fragment boundaries, and count tracks how many bytes have been
 * consumed. get copies the bytes out, while skip only advances the cursor. The static trim cuts a
 * list down to a given byte length.
 */
package com.lanteza.wms.rtp.depacketizer;

import java.util.List;

public class RTPPacketFragmentListReader
{
	private List<RTPPacketFragment> fragments = null;
	private int size = 0;
	private int count = 0;
	private int fragmentIndex = 0;
	private int fragmentPos = 0;

	public RTPPacketFragmentListReader(List<RTPPacketFragment> fragments, int size)
	{
		this.fragments = fragments;
		// The size must be the sum of the fragment lengths; remaining() and the bounds check trust
		// it.
		this.size = size;
	}

	public int remaining()
	{
		return size - count;
	}

	public int count()
	{
		return count;
	}

	public void get(byte[] buf)
	{
		get(buf, 0, buf.length);
	}

	public void get(byte[] buf, int offset, int len)
	{
		move(buf, offset, len);
	}

	public void skip(int len)
	{
		move(null, 0, len);
	}

	private void move(byte[] buf, int offset, int len)
	{
		// The check happens before any bytes move, so a request that is too long leaves the cursor
		// unchanged.
		if (len > remaining())
			throw new IndexOutOfBoundsException("len:" + len + " remaining:" + remaining());
		while (len > 0)
		{
			RTPPacketFragment fragment = fragments.get(fragmentIndex);
			int avail = fragment.getLen() - fragmentPos;
			// A used-up or zero-length fragment moves the cursor to the next fragment without
			// copying anything.
			if (avail <= 0)
			{
				fragmentIndex++;
				fragmentPos = 0;
				continue;
			}
			int chunk = Math.min(avail, len);
			if (buf != null)
				System.arraycopy(fragment.getBuffer(), fragment.getOffset() + fragmentPos, buf, offset, chunk);
			offset += chunk;
			len -= chunk;
			count += chunk;
			fragmentPos += chunk;
		}
	}

	// keeps the first size bytes of the fragment list and drops the rest
	public static void trim(List<RTPPacketFragment> fragments, int size)
	{
		int pos = 0;
		int index = 0;
		while (index < fragments.size())
		{
			RTPPacketFragment fragment = fragments.get(index);
			if (pos >= size)
			{
				fragments.remove(index);
				continue;
			}
			// Example: with lengths 10, 10, 10 and size 15, the first fragment stays, the second
			// becomes a new 5-byte fragment, and the third is removed. A new fragment is made
			// rather than the shared one being shortened in place.
			if (pos + fragment.getLen() > size)
				fragments.set(index, new RTPPacketFragment(fragment.getBuffer(), fragment.getOffset(), size - pos));
			pos += fragment.getLen();
			index++;
		}
	}
}
