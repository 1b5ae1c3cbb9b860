package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;

/**
 * The header fragment (DVR header atom) that leads the bytes of a DVR chunk.
 */
public class DvrChunkHeader
{
	/**
	 * Null until setHeaderData is called; the setter keeps the given fragment itself.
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
