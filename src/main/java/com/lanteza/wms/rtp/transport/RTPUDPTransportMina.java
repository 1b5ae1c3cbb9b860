/*
 * Binds every unicast port on one lazily created MINA DatagramAcceptor that the transport shares.
 * Each port pairs an RTPUDPHandler, which hands incoming datagrams on, with an
 * RTPUDPTransportMinaSession that sends to the default remote or to any other address. Ports are
 * kept in a map under the requested local address, and the transport's own monitor guards both
 * that map and the acceptor's bind and unbind calls.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

import org.apache.mina.common.ThreadModel;
import org.apache.mina.transport.socket.nio.DatagramAcceptor;
import org.apache.mina.transport.socket.nio.DatagramAcceptorConfig;
import org.apache.mina.transport.socket.nio.DatagramSessionConfig;

// unicast RTP/RTCP ports bound with a MINA datagram acceptor
public class RTPUDPTransportMina extends UDPTransportBase
{
	class BoundPort
	{
		RTPUDPHandler handler = null;
		RTPUDPTransportMinaSession session = null;
	}

	private DatagramAcceptor acceptor = null;
	private Map<InetSocketAddress, BoundPort> boundPorts = new HashMap<InetSocketAddress, BoundPort>();

	/**
	 * Built on the first bind, using the virtual host's transport thread pool executor when there
	 * is one and MINA's own otherwise; later binds reuse it.
	 */
	private synchronized DatagramAcceptor getAcceptor()
	{
		if (acceptor == null)
		{
			if (rtpContext != null && rtpContext.getVHost() != null && rtpContext.getVHost().getTransportThreadPool() != null)
				acceptor = new DatagramAcceptor(rtpContext.getVHost().getTransportThreadPool().getExecutor());
			else
				acceptor = new DatagramAcceptor();
		}
		return acceptor;
	}

	public InetSocketAddress bind(RTPUDPDatagramConfig udpDatagramConfig, IUDPMessageHandler handler, String inHost, int inPort, String outHost, int outPort, int direction) throws Exception
	{
		DatagramAcceptor datagramAcceptor = getAcceptor();
		// A null or empty inHost binds the wildcard address, and a negative inPort becomes 0; the
		// returned key is this requested address, not the port the system picks for 0.
		InetSocketAddress localAddress = (inHost == null || inHost.length() == 0) ? new InetSocketAddress(Math.max(inPort, 0)) : new InetSocketAddress(inHost, Math.max(inPort, 0));

		DatagramAcceptorConfig config = new DatagramAcceptorConfig();
		// MANUAL keeps MINA from adding its own thread pool filter to the chain.
		config.setThreadModel(ThreadModel.MANUAL);
		if (udpDatagramConfig != null && config.getSessionConfig() instanceof DatagramSessionConfig)
			udpDatagramConfig.configureSessionConfig(config.getSessionConfig());

		BoundPort port = new BoundPort();
		synchronized (this)
		{
			port.handler = new RTPUDPHandler(handler, localAddress, null);
			datagramAcceptor.bind(localAddress, port.handler, config);
			InetSocketAddress remoteAddress = (outHost != null && outHost.length() > 0 && outPort > 0) ? new InetSocketAddress(outHost, outPort) : null;
			port.session = new RTPUDPTransportMinaSession(datagramAcceptor, localAddress, remoteAddress);
			// Setting the session on the handler makes it answer through this session instead of
			// creating its own in sessionCreated.
			port.handler.setTransportSession(port.session);
			boundPorts.put(localAddress, port);
		}
		handler.sessionOpened(port.session);
		WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).debug(loggingContextStr + " " + localAddress);
		return localAddress;
	}

	public void unbind(InetSocketAddress address) throws Exception
	{
		BoundPort port = null;
		synchronized (this)
		{
			port = boundPorts.remove(address);
			if (port != null)
				acceptor.unbind(address);
		}
		// Closing the session ends every per-remote MINA session of the port, and handler.unbind
		// stops delivery and calls sessionClosed once.
		if (port != null)
		{
			port.session.close();
			port.handler.unbind();
		}
	}

	public void unbindAll()
	{
		Map<InetSocketAddress, BoundPort> ports = null;
		synchronized (this)
		{
			ports = new HashMap<InetSocketAddress, BoundPort>(boundPorts);
		}
		for (InetSocketAddress address : ports.keySet())
		{
			try
			{
				unbind(address);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).warn(loggingContextStr + " " + address + " " + e.toString());
			}
		}
	}
}
