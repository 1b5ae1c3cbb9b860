package com.lanteza.wms.rtp.transport;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.HashMap;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoAcceptor;
import org.apache.mina.common.IoSession;

// Sends from a UDP port bound by a MINA datagram acceptor: one MINA session per remote address,
// created on the bound local address as needed. session is the one to the track's default remote.
public class RTPUDPTransportMinaSession implements IUDPTransportSession
{
	/**
	 * Public so RTPUDPHandler can set it to the MINA session that opened the port.
	 */
	public IoSession session = null;
	private IoAcceptor acceptor = null;
	private InetSocketAddress localAddress = null;
	private Map<SocketAddress, IoSession> sessions = new HashMap<SocketAddress, IoSession>();

	public RTPUDPTransportMinaSession(IoAcceptor acceptor, InetSocketAddress localAddress, SocketAddress defaultRemoteAddress)
	{
		this.acceptor = acceptor;
		this.localAddress = localAddress;
		// With no default remote, writes without a remote address are dropped until session is
		// set.
		if (defaultRemoteAddress != null)
			this.session = getSession(defaultRemoteAddress);
	}

	private synchronized IoSession getSession(SocketAddress remoteAddress)
	{
		IoSession ioSession = sessions.get(remoteAddress);
		// A closing session is replaced, so a remote that returns gets a new one.
		if (ioSession == null || ioSession.isClosing())
		{
			ioSession = acceptor.newSession(remoteAddress, localAddress);
			sessions.put(remoteAddress, ioSession);
		}
		return ioSession;
	}

	public void write(byte[] buffer, int offset, int length, SocketAddress remoteAddress)
	{
		IoSession ioSession = remoteAddress == null ? session : getSession(remoteAddress);
		if (ioSession == null)
			return;
		// Copied because MINA writes asynchronously and the caller may reuse buffer meanwhile.
		byte[] data = new byte[length];
		System.arraycopy(buffer, offset, data, 0, length);
		ioSession.write(ByteBuffer.wrap(data));
	}

	public synchronized void close()
	{
		for (IoSession ioSession : sessions.values())
			ioSession.close();
		sessions.clear();
		// After close, writes with no remote address are dropped.
		session = null;
	}
}
