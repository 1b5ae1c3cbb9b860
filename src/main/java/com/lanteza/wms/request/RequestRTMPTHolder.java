package com.lanteza.wms.request;

/**
 * An RTMPT request that arrived ahead of its turn, kept until the requests before it are in.
 */
public class RequestRTMPTHolder
{
	/**
	 * -1 until a sequence number is set.
	 */
	public long sequence = -1;
	public int reqType = 0;
	public byte[] buffer = null;
}
