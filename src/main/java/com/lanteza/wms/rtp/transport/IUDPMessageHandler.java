package com.lanteza.wms.rtp.transport;

import java.net.SocketAddress;

// receives the datagrams of a bound UDP port (data is an org.apache.mina.common.ByteBuffer) and learns
// of the transport session it can answer through
public interface IUDPMessageHandler
{
	/**
	 * remoteAddress is the sender of the datagram.
	 */
	public void handleMessage(SocketAddress remoteAddress, Object data);
	public void sessionOpened(IUDPTransportSession session);
	/**
	 * The transports in this package close the port first, then call this.
	 */
	public void sessionClosed(IUDPTransportSession session);
}
