package com.lanteza.wms.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.util.Map;

import org.apache.mina.common.IoAcceptor;
import org.junit.Test;

public class ServerLoopbackTest
{
	@Test
	public void rtmpSessionWithoutLicenceGetsNoHandshake() throws Exception
	{
		File home = Files.createTempDirectory("wmshome").toFile();
		System.setProperty("wms.home", home.getAbsolutePath());
		Server server = new Server();
		VHostSingleton.setServer(server);
		VHost vhost = (VHost)VHostSingleton.getInstance("loopback", true);
		VHostSingleton.init("loopback", home.getAbsolutePath());
		HostPort hostPort = new HostPort();
		hostPort.setDomainName("127.0.0.1");
		hostPort.setPort(0);
		assertTrue(server.bindHostPort(vhost, hostPort));
		assertEquals(server, Server.getInstance());

		IoAcceptor acceptor = (IoAcceptor)((Map)vhost.getAcceptors().get(hostPort)).values().stream().filter(o -> o instanceof IoAcceptor).findFirst().get();
		int port = ((InetSocketAddress)acceptor.getManagedServiceAddresses().iterator().next()).getPort();
		Socket socket = new Socket("127.0.0.1", port);
		try
		{
			socket.setSoTimeout(1500);
			byte[] c0c1 = new byte[1537];
			c0c1[0] = 3;
			socket.getOutputStream().write(c0c1);
			InputStream in = socket.getInputStream();
			int read;
			try
			{
				read = in.read();
			}
			catch (SocketTimeoutException e)
			{
				read = -1;
			}
			// the licence check of the session refuses it: no S0 comes back
			assertEquals(-1, read);
		}
		finally
		{
			socket.close();
			server.stopServer();
		}
		assertTrue(!VHostSingleton.getVHostNames().contains("loopback"));
	}
}
