package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragmentList;

import java.util.List;

/**
 * An outgoing packet waiting in the packet sorter: its type (8 audio, 9 video, 18 data), timecode, the
 * pieces of its body and the encoder that sends it once sorted.
 */
public class TranscoderPacketSorterHolder
{
	/**
	 * This subclass exists only to hand out the parent's fragments list as it is.
	 */
	public static class FragmentList extends RTPPacketFragmentList
	{
		public List<RTPPacketFragment> getFragmentsInternal()
		{
			return fragments;
		}
	}

	public ITranscoderWorkerSorterSender sender = null;
	public int type = 0;
	public long packetTimecode = 0;
	/**
	 * Set when the holder is made. flush() lets a packet go by this time, not by its timecode.
	 */
	public long arrivalTime = System.currentTimeMillis();
	public FragmentList fragmentList = new FragmentList();

	public TranscoderPacketSorterHolder(ITranscoderWorkerSorterSender sender, int type, long packetTimecode)
	{
		this.sender = sender;
		this.type = type;
		this.packetTimecode = packetTimecode;
	}

	public void addFragment(byte[] buffer, int offset, int len)
	{
		fragmentList.addPacketFragment(new RTPPacketFragment(buffer, offset, len));
	}
}
