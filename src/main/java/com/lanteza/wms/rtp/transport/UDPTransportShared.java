/*
 * Hands binding to a UDPPortSharingManager, passing itself as owner together with the handler and
 * the virtual host's transport executor, if there is one. It records the addresses it bound, so
 * unbind and unbindAll release only those.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.wms.transport.udp.UDPPortSharingManager;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

// a transport whose ports the UDP port sharing manager binds once and shares between transports
public class UDPTransportShared extends UDPTransportBase
{
	private UDPPortSharingManager manager = null;
	private boolean multicast = false;
	private List<InetSocketAddress> boundAddresses = new ArrayList<InetSocketAddress>();

	public void init(UDPPortSharingManager manager, boolean multicast)
	{
		this.manager = manager;
		this.multicast = multicast;
	}

	public boolean isMulticast()
	{
		return multicast;
	}

	public InetSocketAddress bind(RTPUDPDatagramConfig udpDatagramConfig, IUDPMessageHandler handler, String inHost, int inPort, String outHost, int outPort, int direction) throws Exception
	{
		// The port is not clamped here, so it must lie between 0 and 65535 or InetSocketAddress
		// throws.
		InetSocketAddress localAddress = (inHost == null || inHost.length() == 0) ? new InetSocketAddress(inPort) : new InetSocketAddress(inHost, inPort);
		Executor executor = null;
		if (rtpContext != null && rtpContext.getVHost() != null && rtpContext.getVHost().getTransportThreadPool() != null)
			executor = rtpContext.getVHost().getTransportThreadPool().getExecutor();
		manager.bind(this, localAddress, handler, executor, udpDatagramConfig);
		// The address is recorded only after the manager has bound it, so a failed bind leaves
		// nothing to unbind.
		synchronized (boundAddresses)
		{
			boundAddresses.add(localAddress);
		}
		return localAddress;
	}

	public void unbind(InetSocketAddress address) throws Exception
	{
		synchronized (boundAddresses)
		{
			// Addresses this transport never bound, or has already released, are ignored; an
			// address bound twice needs two unbinds.
			if (!boundAddresses.remove(address))
				return;
		}
		manager.unbind(this, address);
	}

	public void unbindAll()
	{
		List<InetSocketAddress> addresses = null;
		synchronized (boundAddresses)
		{
			// The list is cleared under the lock before the manager calls, so a concurrent unbind
			// finds nothing and cannot release an address twice.
			addresses = new ArrayList<InetSocketAddress>(boundAddresses);
			boundAddresses.clear();
		}
		for (InetSocketAddress address : addresses)
			manager.unbind(this, address);
	}
}
