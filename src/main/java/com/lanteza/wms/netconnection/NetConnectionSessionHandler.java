/*
 * Binds one NetConnection to its MINA session and drives it through the session's life. On open it
 * records the session, sets the idle timer, registers with the vhost and sends C0 and C1. Each
 * received buffer goes through readHandshake first, and only the bytes after the handshake are
 * parsed into request functions, dispatched and followed by a flush. On close the connection's
 * streams are removed.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestMessage;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;

/**
 * The MINA handler of an outgoing connection: does the client side of the handshake, then hands the
 * bytes the remote server sends to NetConnectionProcessData and sends what the connection queued.
 */
public class NetConnectionSessionHandler extends IoHandlerAdapter
{
	private NetConnection conn = null;

	public NetConnectionSessionHandler(INetConnection conn)
	{
		// The cast is needed because the handler uses package methods of NetConnection such as
		// readHandshake and setSession; any other INetConnection throws ClassCastException here.
		this.conn = (NetConnection)conn;
	}

	public void sessionCreated(IoSession session)
	{
		session.setAttribute(NetConnection.SESSION_NETCONNECTION, conn);
	}

	public void sessionOpened(IoSession session)
	{
		conn.setSession(session);
		// MINA idle time is in seconds while the frequency is in milliseconds: 5000 gives 5, and
		// anything below 1000 becomes 1.
		session.setIdleTime(IdleStatus.BOTH_IDLE, Math.max(1, (int)(conn.getIdleFrequency()/1000)));
		conn.getVHost().addSession(session);
		conn.getVHost().notifySessionOpen(session, 17, null);
		conn.sendHandshake();
		if (conn.getIdleHandler() != null)
			conn.getIdleHandler().onSessionOpened(conn, session);
	}

	public void sessionClosed(IoSession session)
	{
		conn.getVHost().removeSession(session);
		conn.removeStreams();
		if (conn.getIdleHandler() != null)
			conn.getIdleHandler().onSessionClosed(conn, session);
	}

	public void sessionIdle(IoSession session, IdleStatus status)
	{
		conn.doIdle();
	}

	public void messageReceived(IoSession session, Object message)
	{
		ByteBuffer in = null;
		if (message instanceof ByteBuffer)
			in = (ByteBuffer)message;
		else if (message instanceof RtmpRequestMessage)
			in = ((RtmpRequestMessage)message).getBody();
		if (in == null)
			return;

		byte[] bytes = new byte[in.remaining()];
		in.get(bytes);
		// -1 means the handshake still needs bytes; an offset equal to the length means this
		// buffer held only handshake bytes.
		int offset = conn.readHandshake(bytes);
		if (offset < 0 || offset >= bytes.length)
			return;

		// Copies the chunk part into its own buffer, so parsing starts at position 0 with the
		// limit equal to its length.
		ByteBuffer buffer = ByteBuffer.allocate(bytes.length - offset);
		buffer.put(bytes, offset, bytes.length - offset);
		buffer.flip();
		List requestFunctions = new ArrayList();
		NetConnectionProcessData.processNextRequest(conn, buffer, conn.getNetConnectionId(), buffer.limit(), requestFunctions);
		NetConnectionProcessFunctions.processFunctions(conn, requestFunctions);
		// Sends any answers queued while the functions were processed.
		conn.flush();
	}

	public void exceptionCaught(IoSession session, Throwable cause)
	{
		WMSLoggerFactory.getLogger(NetConnectionSessionHandler.class).warn("NetConnectionSessionHandler: " + cause.toString());
		// Any error closes the session, which leads to sessionClosed and the removal of the
		// streams.
		session.close();
	}
}
