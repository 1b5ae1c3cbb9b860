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
		 * Holds 16 datagrams; add throws IllegalStateException when the queue is full.
		 */
		BlockingQueue<byte[]> received = new ArrayBlockingQueue<byte[]>(16);
		IUDPTransportSession session = null;

		public void handleMessage(SocketAddress remoteAddress, Object data)
		{
			ByteBuffer buffer = (ByteBuffer)data;
			// Copies from array index 0 up to the limit, so the buffer's data must start at the
			// array's start.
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
		java.net.DatagramSocket probe = new java.net.DatagramSocket(0, java.net.InetAddress.getByName("127.0.0.1"));
		int inPort = probe.getLocalPort();
		probe.close();
		probe = new java.net.DatagramSocket(0, java.net.InetAddress.getByName("127.0.0.1"));
		int outPort = probe.getLocalPort();
		probe.close();
		try
		{
			// A port with no remote host (remote port -1) only receives; the second bind names
			// inPort as its remote end.
			transport.bind(new RTPUDPDatagramConfig(), in, "127.0.0.1", inPort, null, -1, 1);
			InetSocketAddress outAddr = transport.bind(new RTPUDPDatagramConfig(), out, "127.0.0.1", outPort, "127.0.0.1", inPort, 2);
			// bind has called sessionOpened by the time it returns.
			assertNotNull(out.session);
			// A 14-byte RTP packet: version 2, payload type 97, sequence 1, timestamp 90, SSRC
			// 0x01020304 and two payload bytes.
			byte[] rtp = new byte[] {(byte)0x80, 97, 0, 1, 0, 0, 0, 90, 1, 2, 3, 4, 0x65, 0x11};
			out.session.write(rtp, 0, rtp.length, null);
			byte[] got = in.received.poll(5, TimeUnit.SECONDS);
			assertArrayEquals(rtp, got);
			transport.unbind(outAddr);
			// unbind has called sessionClosed by the time it returns.
			assertNull(out.session);
		}
		finally
		{
			transport.unbindAll();
		}
	}
}
