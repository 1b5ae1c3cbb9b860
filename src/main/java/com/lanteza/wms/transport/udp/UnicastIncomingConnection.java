/*
 * Handle for one bound incoming port. It keeps the UnicastIncoming owner, the MINA
 * DatagramAcceptor, a connector index and the RTP handler adapter, and reports the adapter's local
 * address as its own.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.wms.rtp.transport.RTPUDPHandler;

import java.net.InetSocketAddress;

import org.apache.mina.transport.socket.nio.DatagramAcceptor;

// a port UnicastIncoming bound on one of its acceptors
public class UnicastIncomingConnection implements IUDPTransportIncomingConnection
{
	UnicastIncoming owner = null;
	DatagramAcceptor acceptor = null;
	int connectorIndex = -1;
	RTPUDPHandler handlerAdapter = null;

	public UnicastIncomingConnection(UnicastIncoming owner, DatagramAcceptor acceptor, int connectorIndex, RTPUDPHandler handlerAdapter)
	{
		this.owner = owner;
		this.acceptor = acceptor;
		this.connectorIndex = connectorIndex;
		this.handlerAdapter = handlerAdapter;
	}

	public InetSocketAddress getAddress()
	{
		return handlerAdapter.getLocalAddress();
	}
}
