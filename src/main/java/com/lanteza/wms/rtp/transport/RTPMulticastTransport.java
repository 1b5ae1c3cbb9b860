/*
 * Gives each bound port its own MulticastSocket wrapped in a MulticastPort. A MulticastPort is
 * both the session the handler writes through and, for incoming ports, the body of a daemon
 * receive thread. Ports live in a map keyed by their actual bound address, and all access to that
 * map locks the map itself. bind registers the port and calls sessionOpened before it starts the
 * thread, so the handler knows its session before the first datagram arrives; unbind removes the
 * port, closes it, then calls sessionClosed.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;

// Multicast RTP/RTCP ports. Incoming (direction 1): joins the group of inHost on inPort and hands the
// datagrams to the handler from a receive thread. Outgoing: sends to the group outHost:outPort with the TTL.
public class RTPMulticastTransport extends UDPTransportBase
{
	/**
	 * Holds one socket per port; running is volatile because close sets it from another thread
	 * while run reads it.
	 */
	class MulticastPort implements IUDPTransportSession, Runnable
	{
		MulticastSocket socket = null;
		InetAddress group = null;
		SocketAddress defaultRemote = null;
		IUDPMessageHandler handler = null;
		int maxPacketSize = 8192;
		volatile boolean running = true;
		Thread thread = null;

		/**
		 * A null remote falls back to the default remote, and with neither the data is dropped;
		 * send failures are only logged, so callers never see an exception.
		 */
		public void write(byte[] buffer, int offset, int length, SocketAddress remoteAddress)
		{
			SocketAddress target = remoteAddress != null ? remoteAddress : defaultRemote;
			if (target == null)
				return;
			try
			{
				socket.send(new DatagramPacket(buffer, offset, length, target));
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTPMulticastTransport.class).warn(loggingContextStr + " " + target + " " + e.toString());
			}
		}

		public void run()
		{
			byte[] readBuffer = new byte[maxPacketSize];
			while (running)
			{
				try
				{
					// A fresh packet is made each pass because receive shrinks a packet's length
					// to the last datagram; the bytes are then copied out because readBuffer is
					// reused on the next pass.
					DatagramPacket packet = new DatagramPacket(readBuffer, readBuffer.length);
					socket.receive(packet);
					byte[] bytes = new byte[packet.getLength()];
					System.arraycopy(packet.getData(), packet.getOffset(), bytes, 0, bytes.length);
					handler.handleMessage(packet.getSocketAddress(), ByteBuffer.wrap(bytes));
				}
				catch (SocketTimeoutException e)
				{
					// A timeout only wakes the loop so it can recheck running.
					continue;
				}
				catch (Exception e)
				{
					// close sets running false before it closes the socket, so the exception that
					// close causes ends the loop without a warning.
					if (running)
						WMSLoggerFactory.getLogger(RTPMulticastTransport.class).warn(loggingContextStr + " " + e.toString());
					break;
				}
			}
		}

		/**
		 * Leaves the group before closing the socket, then waits up to 1000 ms for the receive
		 * thread; the join is skipped on the receive thread itself, which would only wait out the
		 * timeout on itself.
		 */
		void close()
		{
			running = false;
			try
			{
				if (group != null)
					socket.leaveGroup(group);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTPMulticastTransport.class).debug(loggingContextStr + " " + e.toString());
			}
			socket.close();
			if (thread != null && thread != Thread.currentThread())
			{
				try
				{
					thread.join(1000);
				}
				catch (InterruptedException e)
				{
					Thread.currentThread().interrupt();
				}
			}
		}
	}

	private Map<InetSocketAddress, MulticastPort> ports = new HashMap<InetSocketAddress, MulticastPort>();

	public InetSocketAddress bind(RTPUDPDatagramConfig udpDatagramConfig, IUDPMessageHandler handler, String inHost, int inPort, String outHost, int outPort, int direction) throws Exception
	{
		MulticastPort port = new MulticastPort();
		port.handler = handler;
		boolean incoming = direction == 1;

		// Only incoming ports resolve inHost, and binding to the group address also needs the
		// config flag; otherwise the socket binds the wildcard address. A negative inPort becomes
		// 0, so the system picks a free port and only the returned address names it.
		InetAddress groupAddress = incoming && inHost != null ? InetAddress.getByName(inHost) : null;
		boolean bindToGroup = udpDatagramConfig != null && udpDatagramConfig.isMulticastBindToAddress() && groupAddress != null;
		InetSocketAddress localAddress = bindToGroup ? new InetSocketAddress(groupAddress, Math.max(inPort, 0)) : new InetSocketAddress(Math.max(inPort, 0));

		// Created unbound so that reuse-address is set before bind, as the socket API requires for
		// it to take effect.
		port.socket = new MulticastSocket(null);
		port.socket.setReuseAddress(udpDatagramConfig == null || udpDatagramConfig.isReuseAddress());
		port.socket.bind(localAddress);
		port.socket.setTimeToLive(timeToLive);
		InetAddress interfaceAddress = multicastInterfaceAddress;
		// The transport's own interface address wins over the config string.
		if (interfaceAddress == null && udpDatagramConfig != null && udpDatagramConfig.getMulticastInterfaceAddress() != null)
			interfaceAddress = InetAddress.getByName(udpDatagramConfig.getMulticastInterfaceAddress());
		if (interfaceAddress != null)
			port.socket.setInterface(interfaceAddress);
		if (udpDatagramConfig != null)
		{
			udpDatagramConfig.configureSocket(port.socket);
			// The timeout is held at 1 ms or more because 0 would make receive block forever;
			// datagrams longer than maxPacketSize (at least 1500 here, 8192 without a config) are
			// cut to that size.
			port.socket.setSoTimeout(Math.max(udpDatagramConfig.getMulticastTimeout(), 1));
			port.maxPacketSize = Math.max(udpDatagramConfig.getDatagramMaximumPacketSize(), 1500);
		}
		else
			port.socket.setSoTimeout(50);

		if (outHost != null && outHost.length() > 0 && outPort > 0)
			port.defaultRemote = new InetSocketAddress(outHost, outPort);

		if (incoming)
		{
			// A non-multicast inHost is not joined, yet the port still gets a receive thread and
			// reads unicast datagrams.
			if (groupAddress != null && groupAddress.isMulticastAddress())
			{
				port.socket.joinGroup(groupAddress);
				port.group = groupAddress;
			}
			port.thread = new Thread(port, "RTPMulticastTransport-" + localAddress);
			port.thread.setDaemon(true);
		}

		// Keyed by the socket's real local address, so a port bound as 0 is found under the port
		// the system assigned.
		InetSocketAddress boundAddress = (InetSocketAddress)port.socket.getLocalSocketAddress();
		synchronized (ports)
		{
			ports.put(boundAddress, port);
		}
		handler.sessionOpened(port);
		if (port.thread != null)
			port.thread.start();
		return boundAddress;
	}

	public void unbind(InetSocketAddress address) throws Exception
	{
		MulticastPort port = null;
		synchronized (ports)
		{
			port = ports.remove(address);
		}
		// Closed outside the map lock because close may wait up to a second on the receive thread.
		if (port != null)
		{
			port.close();
			port.handler.sessionClosed(port);
		}
	}

	public void unbindAll()
	{
		Map<InetSocketAddress, MulticastPort> all = null;
		synchronized (ports)
		{
			all = new HashMap<InetSocketAddress, MulticastPort>(ports);
		}
		// Iterates over a copy so that unbind can change ports; a failing port is logged and the
		// rest are still unbound.
		for (InetSocketAddress address : all.keySet())
		{
			try
			{
				unbind(address);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTPMulticastTransport.class).warn(loggingContextStr + " " + address + " " + e.toString());
			}
		}
	}
}
