package com.lanteza.wms.transport.udp;

// sends one queued datagram (called from the UDPSender's executor thread)
public interface IUDPSender
{
	/**
	 * Sends len bytes of buffer from offset, on the sender's thread rather than the caller's.
	 */
	public void handleSendMessage(byte[] buffer, int offset, int len);
}
