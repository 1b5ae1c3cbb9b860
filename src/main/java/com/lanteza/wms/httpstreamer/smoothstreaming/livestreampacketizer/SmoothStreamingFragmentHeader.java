package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;

/**
 * The header boxes (moof and the mdat header) written for a fragment.
 */
public class SmoothStreamingFragmentHeader
{
	/**
	 * Null until set. Readers must check it.
	 */
	private RTPPacketFragment headerData = null;

	public RTPPacketFragment getHeaderData()
	{
		return headerData;
	}

	public void setHeaderData(RTPPacketFragment headerData)
	{
		this.headerData = headerData;
	}
}
