package com.lanteza.wms.server;

/**
 * Bytes of a session read but not yet consumed: buffer[offset .. offset+len).
 */
public class RtmpLeftover
{
	/**
	 * The fields are public and unchecked, so whoever fills them must keep offset + len within
	 * buffer.
	 */
	public byte[] buffer = null;
	public int offset = 0;
	public int len = 0;
}
