/*
 * Gathers fragments in arrival order and keeps a running byte total so that size() is cheap.
 * toByteArray flattens them into one array, and the start time and duration are only stored
 * alongside.
 */
package com.lanteza.wms.rtp.depacketizer;

import java.util.ArrayList;
import java.util.List;

public class RTPPacketFragmentList
{
	protected List<RTPPacketFragment> fragments = new ArrayList<RTPPacketFragment>();
	/**
	 * Only addPacketFragment updates this total, so direct changes to the list returned by
	 * getFragments (for example a trim) leave it stale.
	 */
	protected int size = 0;
	protected long startTime = 0;
	protected long duration = 0;

	public void addPacketFragment(RTPPacketFragment fragment)
	{
		// Null fragments are ignored, so they neither enter the list nor change size.
		if (fragment == null)
			return;
		fragments.add(fragment);
		size += fragment.getLen();
	}

	public void addPacketFragments(RTPPacketFragmentList fragmentList)
	{
		if (fragmentList == null)
			return;
		// The same fragment objects are shared with the other list, not copied.
		for (RTPPacketFragment fragment : fragmentList.getFragments())
			addPacketFragment(fragment);
	}

	public List<RTPPacketFragment> getFragments()
	{
		return fragments;
	}

	public int size()
	{
		return size;
	}

	// the fragments' bytes one after another
	public byte[] toByteArray()
	{
		// Sized from the running total, which must equal the sum of the fragment lengths for the
		// copies to fit.
		byte[] bytes = new byte[size];
		int pos = 0;
		for (RTPPacketFragment fragment : fragments)
		{
			System.arraycopy(fragment.getBuffer(), fragment.getOffset(), bytes, pos, fragment.getLen());
			pos += fragment.getLen();
		}
		return bytes;
	}

	public long getStartTime()
	{
		return startTime;
	}

	public void setStartTime(long startTime)
	{
		this.startTime = startTime;
	}

	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}
}
