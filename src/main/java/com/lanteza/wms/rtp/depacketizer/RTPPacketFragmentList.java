package com.lanteza.wms.rtp.depacketizer;

import java.util.ArrayList;
import java.util.List;

public class RTPPacketFragmentList
{
	protected List<RTPPacketFragment> fragments = new ArrayList<RTPPacketFragment>();
	protected int size = 0;

	public void addPacketFragment(RTPPacketFragment fragment)
	{
		if (fragment == null)
			return;
		fragments.add(fragment);
		size += fragment.getLen();
	}

	public void addPacketFragments(RTPPacketFragmentList fragmentList)
	{
		if (fragmentList == null)
			return;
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
}
