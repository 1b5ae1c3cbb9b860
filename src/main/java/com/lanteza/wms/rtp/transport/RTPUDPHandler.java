package com.lanteza.wms.rtp.transport;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.InetSocketAddress;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoAcceptor;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;

// MINA handler of a bound UDP port: hands each datagram (in its own heap ByteBuffer) to the UDP message handler
public class RTPUDPHandler extends IoHandlerAdapter
{
	private IUDPMessageHandler handler = null;
	private InetSocketAddress localAddress = null;
	private IUDPTransportSession transportSession = null;
	/**
	 * Cleared once by unbind. After that, datagrams are dropped and no session is made.
	 */
	private boolean bound = true;

	public RTPUDPHandler(IUDPMessageHandler handler, InetSocketAddress localAddress, IUDPTransportSession transportSession)
	{
		this.handler = handler;
		this.localAddress = localAddress;
		this.transportSession = transportSession;
	}

	public InetSocketAddress getLocalAddress()
	{
		return localAddress;
	}

	// the session to answer through, when the port's owner made it
	public synchronized void setTransportSession(IUDPTransportSession transportSession)
	{
		this.transportSession = transportSession;
	}

	// stops handing on datagrams and tells the handler its session is gone
	public void unbind()
	{
		IUDPTransportSession session = null;
		synchronized (this)
		{
			// Runs once, so the handler hears sessionClosed at most once for this port.
			if (!bound)
				return;
			bound = false;
			session = transportSession;
		}
		if (session != null)
			handler.sessionClosed(session);
	}

	public void sessionCreated(IoSession session)
	{
		IUDPTransportSession opened = null;
		synchronized (this)
		{
			// A session is made here only if the port's owner set none.
			if (transportSession == null && bound)
			{
				RTPUDPTransportMinaSession minaSession = new RTPUDPTransportMinaSession((IoAcceptor)session.getService(), localAddress, null);
				// The MINA session that opened serves writes that carry no remote address.
				minaSession.session = session;
				transportSession = minaSession;
				opened = transportSession;
			}
		}
		if (opened != null)
			handler.sessionOpened(opened);
	}

	public void messageReceived(IoSession session, Object message)
	{
		// Anything that is not a ByteBuffer is ignored.
		if (!bound || !(message instanceof ByteBuffer))
			return;
		// copied out: MINA takes its (pooled) read buffer back once this returns
		ByteBuffer buffer = (ByteBuffer)message;
		byte[] bytes = new byte[buffer.remaining()];
		buffer.get(bytes);
		handler.handleMessage(session.getRemoteAddress(), ByteBuffer.wrap(bytes));
	}

	public void exceptionCaught(IoSession session, Throwable cause)
	{
		// Only logged; the port stays bound.
		WMSLoggerFactory.getLogger(RTPUDPHandler.class).warn(localAddress + " " + cause.toString());
	}
}
