package com.lanteza.wms.rtp.model;

import java.net.SocketAddress;

// takes one RTP or RTCP message (from a UDP port or interleaved in the RTSP connection)
public interface IRTPMessageHandler
{
	/**
	 * The message is len bytes of buffer from offset.
	 */
	public void handleMessage(SocketAddress socketAddr, byte[] buffer, int offset, int len);
}
