/*
 * Holds an SDP fragment string together with its timescale, channel count and payload type id.
 */
package com.lanteza.wms.rtp.model;

// a packetizer's part of the SDP a DESCRIBE answers with
public class RTPDescribeInfo
{
	private String sdpStr = null;
	/**
	 * Defaults to 90000 units per second until it is set.
	 */
	private int timescale = 90000;
	private int channels = 0;
	/**
	 * 96 is the first number of the dynamic RTP payload type range.
	 */
	private int sdpTypeId = 96;

	public String getSDPStr()
	{
		return sdpStr;
	}

	public void setSDPStr(String sdpStr)
	{
		this.sdpStr = sdpStr;
	}

	public int getTimescale()
	{
		return timescale;
	}

	public void setTimescale(int timescale)
	{
		this.timescale = timescale;
	}

	public int getChannels()
	{
		return channels;
	}

	public void setChannels(int channels)
	{
		this.channels = channels;
	}

	public int getSDPTypeId()
	{
		return sdpTypeId;
	}

	public void setSDPTypeId(int sdpTypeId)
	{
		this.sdpTypeId = sdpTypeId;
	}
}
