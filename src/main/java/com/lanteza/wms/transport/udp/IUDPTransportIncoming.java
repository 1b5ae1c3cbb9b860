/*
 * Contract for binding a UDP message handler to a local host and port. The returned connection is
 * the handle later passed to unbind.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;

// binds incoming UDP ports for message handlers
public interface IUDPTransportIncoming
{
	public IUDPTransportIncomingConnection bind(RTPUDPDatagramConfig udpDatagramConfig, IUDPMessageHandler handler, String localHost, int localPort);
	public void unbind(IUDPTransportIncomingConnection connection);
	public long getConnectionCount();
}
