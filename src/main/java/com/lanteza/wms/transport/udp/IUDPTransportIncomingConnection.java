package com.lanteza.wms.transport.udp;

import java.net.InetSocketAddress;

// one bound incoming UDP port
public interface IUDPTransportIncomingConnection
{
	/**
	 * The local address this port is bound to.
	 */
	public InetSocketAddress getAddress();
}
