/*
 * Declares the contract shared by the multicast, MINA unicast and shared-port transports: bind
 * opens a port and returns its key, unbind and unbindAll release ports, and the remaining
 * accessors carry the context one transport can copy from another.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.wms.rtp.model.RTPContext;

import java.net.InetAddress;
import java.net.InetSocketAddress;

// binds the UDP ports of RTP tracks. direction 1: incoming (publish), 2: outgoing (play)
public interface IUDPTransport
{
	/**
	 * The returned address is the key that unbind expects, so callers must keep it.
	 */
	public InetSocketAddress bind(RTPUDPDatagramConfig udpDatagramConfig, IUDPMessageHandler handler, String inHost, int inPort, String outHost, int outPort, int direction) throws Exception;
	public void unbind(InetSocketAddress address) throws Exception;
	public void unbindAll();
	public void copyContext(IUDPTransport transport);
	public RTPContext getRTPContext();
	public void setRTPContext(RTPContext rtpContext);
	public int getTimeToLive();
	public void setTimeToLive(int ttl);
	public InetAddress getMulticastInterfaceAddress();
	public void setMulticastInterfaceAddress(InetAddress address);
	public String getLoggingContextStr();
	public void setLoggingContextStr(String loggingContextStr);
}
