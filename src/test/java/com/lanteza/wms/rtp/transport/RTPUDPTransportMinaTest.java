/*
 * Tests that RTPUDPTransportMina carries a datagram between two loopback ports, and that
 * UnicastIncoming refuses a port already in use. Each bound port reports to its own Handler, which
 * queues the bytes it receives and keeps the session it was opened with until that session is
 * closed. The first test needs the outgoing bind to open its session before bind returns, because
 * it writes through that session at once.
 */
package com.lanteza.wms.rtp.transport;

import static org.junit.Assert.*;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.mina.common.ByteBuffer;
import org.junit.Test;

public class RTPUDPTransportMinaTest
{
	class Handler implements IUDPMessageHandler
	{
		/**
		 * Holds at most 16 packets; a 17th add would throw IllegalStateException.
		 */
		BlockingQueue<byte[]> received = new ArrayBlockingQueue<byte[]>(16);
		IUDPTransportSession session = null;

		public void handleMessage(SocketAddress remoteAddress, Object data)
		{
			ByteBuffer buffer = (ByteBuffer)data;
			// Copies limit() bytes from index 0 of the backing array, so the buffer's position is
			// ignored.
			byte[] bytes = new byte[buffer.limit()];
			System.arraycopy(buffer.array(), 0, bytes, 0, bytes.length);
			received.add(bytes);
		}

		public void sessionOpened(IUDPTransportSession session)
		{
			this.session = session;
		}

		public void sessionClosed(IUDPTransportSession session)
		{
			this.session = null;
		}
	}

	// an outgoing port writes an RTP packet to an incoming port on loopback; unbind closes the session
	@Test
	public void datagramGoesFromOutgoingToIncomingPort() throws Exception
	{
		RTPUDPTransportMina transport = new RTPUDPTransportMina();
		Handler in = new Handler();
		Handler out = new Handler();
		// Each port number comes from binding an ephemeral socket and closing it again, so the
		// transport can bind that number next.
		java.net.DatagramSocket probe = new java.net.DatagramSocket(0, java.net.InetAddress.getByName("127.0.0.1"));
		int inPort = probe.getLocalPort();
		probe.close();
		probe = new java.net.DatagramSocket(0, java.net.InetAddress.getByName("127.0.0.1"));
		int outPort = probe.getLocalPort();
		probe.close();
		try
		{
			// The incoming port has no remote address (null, -1).
			transport.bind(new RTPUDPDatagramConfig(), in, "127.0.0.1", inPort, null, -1, 1);
			InetSocketAddress outAddr = transport.bind(new RTPUDPDatagramConfig(), out, "127.0.0.1", outPort, "127.0.0.1", inPort, 2);
			assertNotNull(out.session);
			// An RTP header under RFC 3550: 0x80 is version 2 with no padding, extension or CSRC;
			// 97 is payload type 97 with no marker; sequence 1; timestamp 90; SSRC 0x01020304;
			// then two payload bytes.
			byte[] rtp = new byte[] {(byte)0x80, 97, 0, 1, 0, 0, 0, 90, 1, 2, 3, 4, 0x65, 0x11};
			out.session.write(rtp, 0, rtp.length, null);
			// Returns null after 5 s with nothing received, which then fails the array comparison.
			byte[] got = in.received.poll(5, TimeUnit.SECONDS);
			assertArrayEquals(rtp, got);
			// Unbinding by the address bind returned must reach the handler's sessionClosed.
			transport.unbind(outAddr);
			assertNull(out.session);
		}
		finally
		{
			transport.unbindAll();
		}
	}

	// an incoming unicast port whose address is taken: both binds fail, so no connection is returned or counted
	@Test
	public void unicastIncomingOnATakenPortReturnsNoConnection() throws Exception
	{
		final com.lanteza.wms.vhost.ThreadPool pool = new com.lanteza.wms.vhost.ThreadPool(null, "udpincoming-");
		pool.init(1);
		com.lanteza.wms.vhost.IVHost vhost = (com.lanteza.wms.vhost.IVHost)java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(),
			new Class<?>[] {com.lanteza.wms.vhost.IVHost.class}, new java.lang.reflect.InvocationHandler()
			{
				public Object invoke(Object proxy, java.lang.reflect.Method method, Object[] args)
				{
					return method.getName().equals("getTransportThreadPool") ? pool : null;
				}
			});
		com.lanteza.wms.transport.udp.UnicastIncoming incoming = new com.lanteza.wms.transport.udp.UnicastIncoming();
		incoming.init(1, vhost);
		java.net.DatagramSocket taken = new java.net.DatagramSocket(0);
		try
		{
			assertNull(incoming.bind(new RTPUDPDatagramConfig(), new Handler(), "127.0.0.1", taken.getLocalPort()));
			assertEquals(0, incoming.getConnectionCount());
		}
		finally
		{
			taken.close();
			pool.terminate();
		}
	}
}
