package com.lanteza.wms.rtp.transport;

import java.net.SocketAddress;

// sends datagrams from a bound UDP port
public interface IUDPTransportSession
{
	/**
	 * A null remoteAddress sends to the port's default remote; with none set, the transports here
	 * drop the data.
	 */
	public void write(byte[] buffer, int offset, int length, SocketAddress remoteAddress);
}
