package com.lanteza.wms.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.SessionMessageBytes;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;

import org.apache.mina.common.IoSession;
import org.junit.Test;

public class ServerLoopbackTest
{
	private static int freePort() throws Exception
	{
		ServerSocket probe = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
		int port = probe.getLocalPort();
		probe.close();
		return port;
	}

	// a virtual host starts, its host port is bound on 127.0.0.1 with the server's handler and
	// RTMP codec, and stopping the server unbinds the port and shuts the virtual host down.
	// an RTMP connect as far as it runs: ServerHandler.handleMessage reads the licence (MediaStreamBase.sinfo)
	// before it dispatches the first message of a session; with no licence that read fails, so the
	// session gets no handshake answer (S0/S1) and no client is made for it (ServerHandler.java:274-275).
	@Test
	public void hostPortBoundRefusesUnlicensedRtmpAndIsReleased() throws Exception
	{
		File home = Files.createTempDirectory("wmshome").toFile();
		System.setProperty("wms.home", home.getAbsolutePath());
		Server server = new Server();
		VHostSingleton.setServer(server);
		VHost vhost = (VHost)VHostSingleton.getInstance("loopback", true);
		VHostSingleton.init("loopback", home.getAbsolutePath());
		HostPort hostPort = new HostPort();
		hostPort.setDomainName("127.0.0.1");
		int port = freePort();
		hostPort.setPort(port);
		assertTrue(server.bindHostPort(vhost, hostPort));
		assertTrue(vhost.getAcceptors().containsKey(hostPort));

		Socket socket = new Socket("127.0.0.1", port);
		try
		{
			socket.setSoTimeout(1500);
			byte[] c0c1 = new byte[1537];
			c0c1[0] = 3;
			socket.getOutputStream().write(c0c1);
			int read;
			try
			{
				read = socket.getInputStream().read();
			}
			catch (SocketTimeoutException e)
			{
				read = -1;
			}
			assertEquals(-1, read);
			assertEquals(1, vhost.getSessions().size());
			// the bytes stay counted as waiting: the refused message was never handled
			assertEquals(c0c1.length, SessionMessageBytes.getWaiting((IoSession)vhost.getSessions().get(0)));
			assertEquals(0, vhost.getClientCount());
		}
		finally
		{
			socket.close();
			server.stopServer();
		}
		assertFalse(VHostSingleton.getVHostNames().contains("loopback"));
		assertTrue(hostPort.isSuspended());
		// the acceptor's selector closes the listening channel on its own thread: give it up to 2 s
		ServerSocket again = new ServerSocket();
		// a listener still on the port refuses the bind; a closed connection's TIME_WAIT does not
		again.setReuseAddress(true);
		for (int i = 0; ; i++)
		{
			try
			{
				again.bind(new InetSocketAddress("127.0.0.1", port));
				break;
			}
			catch (java.net.BindException e)
			{
				if (i >= 20)
					throw e;
				Thread.sleep(100);
			}
		}
		again.close();
	}

	// an idle event queued behind an idle pass, with a message queued behind it: the message is still handled
	@Test
	public void messageQueuedBehindASecondIdleIsHandled()
	{
		final RtmpSessionInfo sessionInfo = new RtmpSessionInfo(false, "");
		sessionInfo.setProtocol(34);
		sessionInfo.setOpen(true);
		IoSession session = (IoSession)java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {IoSession.class},
			new java.lang.reflect.InvocationHandler()
			{
				public Object invoke(Object proxy, java.lang.reflect.Method method, Object[] args)
				{
					return method.getName().equals("getAttribute") ? sessionInfo : method.getName().equals("getLastReadTime") ? (Object)0L : null;
				}
			});
		RtmpRequestMessage message = new RtmpRequestMessage(sessionInfo, "handlerqueue", 34, false);
		message.setType(4);
		sessionInfo.addMessageQueue(null);
		sessionInfo.addMessageQueue(message);
		new ServerHandler("handlerqueue", false, new HostPort(), null).sessionIdle(session, org.apache.mina.common.IdleStatus.BOTH_IDLE);
		assertTrue(sessionInfo.isMessageQueueEmpty());
		assertEquals(0, sessionInfo.getInHandler());
	}

	// the vhost's watchdog call fails on every pass: the watchdog still sleeps between passes and halt() stops it
	@Test
	public void failingVHostWatchdogStillSleepsAndHalts() throws Exception
	{
		VHost vhost = new VHost("watchdogfails")
		{
			public void doWatchdog()
			{
				throw new IllegalStateException("watchdog");
			}
		};
		com.lanteza.wms.vhost.VHostWatchdog watchdog = new com.lanteza.wms.vhost.VHostWatchdog(vhost, 50);
		watchdog.setDaemon(true);
		watchdog.start();
		Thread.sleep(300);
		watchdog.halt();
		watchdog.join(2000);
		assertFalse(watchdog.isAlive());
		assertTrue(watchdog.getRunCount() < 20);
	}
}
