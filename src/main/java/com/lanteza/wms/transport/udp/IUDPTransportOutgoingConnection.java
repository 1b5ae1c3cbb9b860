package com.lanteza.wms.transport.udp;

// sends datagrams to one fixed remote address
public interface IUDPTransportOutgoingConnection
{
	/**
	 * Sends len bytes of buffer, starting at offset, to this connection's remote address.
	 */
	public void sendMessage(byte[] buffer, int offset, int len);
}
