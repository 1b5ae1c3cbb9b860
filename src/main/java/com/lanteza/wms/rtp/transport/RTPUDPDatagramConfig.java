/*
 * Holds the socket options for RTP UDP ports and applies them either to a MINA datagram session
 * config or to a plain DatagramSocket. Buffer sizes take effect only when positive, and the
 * traffic class only when 0 or more.
 */
package com.lanteza.wms.rtp.transport;

import java.net.DatagramSocket;
import java.net.SocketException;

import org.apache.mina.transport.socket.nio.DatagramSessionConfig;

// socket settings of the virtual host's RTP UDP ports (values < 0 keep the system default)
public class RTPUDPDatagramConfig
{
	/**
	 * reuseAddress defaults to on. multicastBindToAddress makes incoming multicast sockets bind
	 * the group address instead of the wildcard address. multicastInterfaceAddress is a host name
	 * or literal, used only when the transport has no interface of its own.
	 */
	private boolean reuseAddress = true;
	private boolean multicastBindToAddress = false;
	private String multicastInterfaceAddress = null;
	private int receiveBufferSize = -1;
	private int sendBufferSize = -1;
	private int trafficClass = -1;
	/**
	 * These are the receive timeout in milliseconds for multicast sockets and the largest datagram
	 * a multicast port reads.
	 */
	private int multicastTimeout = 50;
	private int datagramMaximumPacketSize = 8192;

	/**
	 * Unlike configureSocket, this also carries reuse-address; the multicast transport sets
	 * reuse-address itself before bind.
	 */
	public void configureSessionConfig(DatagramSessionConfig config)
	{
		config.setReuseAddress(reuseAddress);
		if (receiveBufferSize > 0)
			config.setReceiveBufferSize(receiveBufferSize);
		if (sendBufferSize > 0)
			config.setSendBufferSize(sendBufferSize);
		if (trafficClass >= 0)
			config.setTrafficClass(trafficClass);
	}

	/**
	 * Buffer sizes of 0 or less and a negative traffic class leave the socket's defaults in place;
	 * a traffic class of 0 is applied.
	 */
	public void configureSocket(DatagramSocket socket) throws SocketException
	{
		if (receiveBufferSize > 0)
			socket.setReceiveBufferSize(receiveBufferSize);
		if (sendBufferSize > 0)
			socket.setSendBufferSize(sendBufferSize);
		if (trafficClass >= 0)
			socket.setTrafficClass(trafficClass);
	}

	public boolean isReuseAddress()
	{
		return reuseAddress;
	}

	public void setReuseAddress(boolean reuseAddress)
	{
		this.reuseAddress = reuseAddress;
	}

	public boolean isMulticastBindToAddress()
	{
		return multicastBindToAddress;
	}

	public void setMulticastBindToAddress(boolean multicastBindToAddress)
	{
		this.multicastBindToAddress = multicastBindToAddress;
	}

	public String getMulticastInterfaceAddress()
	{
		return multicastInterfaceAddress;
	}

	public void setMulticastInterfaceAddress(String multicastInterfaceAddress)
	{
		this.multicastInterfaceAddress = multicastInterfaceAddress;
	}

	public void setReceiveBufferSize(int receiveBufferSize)
	{
		this.receiveBufferSize = receiveBufferSize;
	}

	public void setSendBufferSize(int sendBufferSize)
	{
		this.sendBufferSize = sendBufferSize;
	}

	public void setTrafficClass(int trafficClass)
	{
		this.trafficClass = trafficClass;
	}

	public int getMulticastTimeout()
	{
		return multicastTimeout;
	}

	public void setMulticastTimeout(int multicastTimeout)
	{
		this.multicastTimeout = multicastTimeout;
	}

	public int getDatagramMaximumPacketSize()
	{
		return datagramMaximumPacketSize;
	}

	public void setDatagramMaximumPacketSize(int datagramMaximumPacketSize)
	{
		this.datagramMaximumPacketSize = datagramMaximumPacketSize;
	}
}
