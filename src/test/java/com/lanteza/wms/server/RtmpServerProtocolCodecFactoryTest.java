/*
 * Checks RtmpServerProtocolCodecFactory's decoder behind a real MINA acceptor on the loopback
 * address. Each test clears the shared queue and calls send, which writes bytes in timed pieces.
 * The test then polls the queue that RecordingHandler fills on the acceptor's side. The binary
 * test sums however many messages arrive; the text test expects one whole request.
 */
package com.lanteza.wms.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.ThreadModel;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.SocketAcceptor;
import org.apache.mina.transport.socket.nio.SocketAcceptorConfig;
import org.junit.Test;

public class RtmpServerProtocolCodecFactoryTest
{
	/**
	 * Static so the handler made inside send can reach it; both tests share it, so each clears it
	 * first.
	 */
	private static final BlockingQueue<RtmpRequestMessage> received = new LinkedBlockingQueue<RtmpRequestMessage>();

	static class RecordingHandler extends IoHandlerAdapter
	{
		public void sessionCreated(IoSession session)
		{
			// Runs when the session is made, so the session info is in place before the first
			// bytes are decoded.
			session.setAttribute(ServerHandler.WMSSESSIONINFO, new RtmpSessionInfo(false, ""));
		}

		public void messageReceived(IoSession session, Object message)
		{
			received.add((RtmpRequestMessage)message);
		}
	}

	private static int send(byte[]... parts) throws Exception
	{
		SocketAcceptor acceptor = new SocketAcceptor(1, Executors.newCachedThreadPool());
		SocketAcceptorConfig config = new SocketAcceptorConfig();
		config.setThreadModel(ThreadModel.MANUAL);
		config.getFilterChain().addLast("codec", new ProtocolCodecFilter(new RtmpServerProtocolCodecFactory()));
		// Port 0 lets the system choose a free port, which is read back from the acceptor after
		// binding.
		InetSocketAddress address = new InetSocketAddress("127.0.0.1", 0);
		acceptor.bind(address, new RecordingHandler(), config);
		int port = ((InetSocketAddress)acceptor.getManagedServiceAddresses().iterator().next()).getPort();
		Socket socket = new Socket("127.0.0.1", port);
		try
		{
			OutputStream out = socket.getOutputStream();
			for (byte[] part : parts)
			{
				out.write(part);
				out.flush();
				// The pause makes each part likely to arrive in its own read, so the decoder has
				// to keep partial input between reads.
				Thread.sleep(100);
			}
			Thread.sleep(200);
		}
		finally
		{
			socket.close();
			acceptor.unbindAll();
		}
		return port;
	}

	@Test
	public void binaryStartIsRtmpAndPassesBytesOn() throws Exception
	{
		received.clear();
		byte[] c0c1 = new byte[1537];
		c0c1[0] = 3;
		send(c0c1);
		int total = 0;
		RtmpRequestMessage message;
		// The 1537 bytes may come as several messages, summed until all are in; a 2 s poll that
		// gets nothing ends the loop.
		while ((message = received.poll(2, TimeUnit.SECONDS)) != null)
		{
			assertEquals(1, message.getProtocol());
			assertEquals(0, message.getHeaderLength());
			total += message.getContentLength();
			if (total >= c0c1.length)
				break;
		}
		assertEquals(c0c1.length, total);
	}

	@Test
	public void textRequestIsGatheredUntilItsBodyIsWhole() throws Exception
	{
		received.clear();
		String header = "POST /x HTTP/1.1\r\nContent-Length: 5\r\n\r\n";
		// The header is cut after "POST /x HT", its end arrives with "ab", and "cde" arrives
		// alone, so one message means the decoder waited for the fifth body byte.
		send(header.substring(0, 10).getBytes(), (header.substring(10) + "ab").getBytes(), "cde".getBytes());
		RtmpRequestMessage message = received.poll(2, TimeUnit.SECONDS);
		assertNotNull(message);
		// The header is 18 + 19 + 2 = 39 characters, so the buffer holds 39 + 5 = 44 bytes.
		assertEquals(header.length(), message.getHeaderLength());
		assertEquals(5, message.getContentLength());
		assertEquals("POST", message.getMethod());
		assertEquals("/x", message.getPath());
		assertEquals(header.length() + 5, message.getBody().limit());
	}
}
