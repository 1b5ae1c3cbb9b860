/*
 * Sends datagrams to one remote address from its own socket on an ephemeral local port.
 * sendMessage copies the bytes and queues them on the shared UDPSender, which later calls
 * handleSendMessage to do the actual send.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;

// sends datagrams to one remote address from its own socket; the sends run queued on a UDPSender
public class UnicastOutgoing implements IUDPTransportOutgoingConnection, IUDPSender
{
	private DatagramSocket socket = null;
	private InetSocketAddress remoteAddress = null;
	private UDPSender sender = null;

	public UnicastOutgoing(UDPSender sender, InetSocketAddress remoteAddress) throws SocketException
	{
		this.sender = sender;
		this.remoteAddress = remoteAddress;
		this.socket = new DatagramSocket();
	}

	public void sendMessage(byte[] buffer, int offset, int len)
	{
		// The copy lets the caller reuse its buffer at once, since the send happens later on the
		// sender's thread.
		byte[] copy = new byte[len];
		System.arraycopy(buffer, offset, copy, 0, len);
		sender.handleMessage(this, copy, 0, len);
	}

	public void handleSendMessage(byte[] buffer, int offset, int len)
	{
		try
		{
			socket.send(new DatagramPacket(buffer, offset, len, remoteAddress));
			sender.incPacketCount();
		}
		catch (Exception e)
		{
			// A failed send is logged with the remote address and dropped. The packet count rises
			// only on success.
			WMSLoggerFactory.getLogger(UnicastOutgoing.class).warn(remoteAddress + " " + e.toString());
		}
	}
}
