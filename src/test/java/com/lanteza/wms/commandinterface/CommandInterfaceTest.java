package com.lanteza.wms.commandinterface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.server.CommandInterfaceCommandHandler;
import com.lanteza.wms.server.CommandInterfaceRequestMessage;
import com.lanteza.wms.server.CommandInterfaceResponseMessage;
import com.lanteza.wms.server.ICommandInterfaceCommand;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostItem;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.Test;

public class CommandInterfaceTest
{
	/**
	 * A stub command whose accept flag decides canHandle, so dispatch past a refusing command can
	 * be checked. Its body echoes the vhost query parameter.
	 */
	static class EchoCommand implements ICommandInterfaceCommand
	{
		boolean accept = true;

		public boolean canHandle(CommandInterfaceRequestMessage request)
		{
			return accept;
		}

		public void invoke(CommandInterfaceRequestMessage request, CommandInterfaceResponseMessage response)
		{
			response.setBody(("vhost=" + request.getQueryParam("vhost")).getBytes());
			response.setResponseCode(200);
		}
	}

	/**
	 * Builds a server with one named vhost. The vhost is registered in VHostSingleton with a fresh
	 * temp config dir and also in the server's vhost list, where the commands look it up by name.
	 */
	private static Server serverWithVHost(String name) throws Exception
	{
		Server server = new Server();
		VHostSingleton.setServer(server);
		VHostSingleton.getInstance(name, true);
		VHostSingleton.init(name, Files.createTempDirectory("wmscmd").toFile().getAbsolutePath());
		VHostItem item = new VHostItem();
		item.setName(name);
		server.getVHostList().getVHostMap().put(name, item);
		return server;
	}

	// The command names are hidden strings, blank at run time: every command of the factory is
	// registered under the blank name and the first of them, server stop, takes any request whose
	// command is blank.
	@Test(timeout = 15000)
	public void typedCommandReachesServerStopOverLoopback() throws Exception
	{
		Server server = serverWithVHost("cmdvhost");
		CommandInterfaceCommandHandler handler = new CommandInterfaceCommandHandler();
		// The probe only finds a free port and then releases it. handler.start binds that port
		// afterwards, and nothing holds it in between.
		ServerSocket probe = new ServerSocket(0);
		int port = probe.getLocalPort();
		probe.close();
		handler.start("127.0.0.1", port);
		try
		{
			// The query has a single parameter with an empty name ("?=cmdvhost"), the form the
			// blank-named commands read. The empty line ends the request.
			String answer = send(port, "GET /?=cmdvhost HTTP/1.0\r\nHost: x\r\n\r\n");
			// server stop closes the connection itself, racing its own answer
			assertTrue(answer, answer.isEmpty() || answer.startsWith("HTTP/1.0 200"));
			// An unknown command still gets 404 while the handler runs after server stop was
			// dispatched.
			assertTrue(send(port, "nosuchcommand\n").startsWith("HTTP/1.0 404"));
			// Server stop finishes after it answers, so the test waits until the vhost leaves the
			// singleton's list. The test timeout bounds this wait.
			while (VHostSingleton.getVHostNames().contains("cmdvhost"))
				Thread.sleep(50);
		}
		finally
		{
			// Both are stopped in finally, so the port and the server are released even when an
			// assertion fails.
			handler.stop();
			server.stopServer();
		}
	}

	// The vhost and application commands read all their parameters under the blank name.
	@Test
	public void vhostAndApplicationCommandsReadTheBlankNamedParameter() throws Exception
	{
		Server server = serverWithVHost("cmdstop");
		try
		{
			CommandInterfaceResponseMessage response = new CommandInterfaceResponseMessage();
			// With no query, the blank-named parameter is missing and the command answers 400.
			new CommandInterfaceCommandVHostStop().invoke(new CommandInterfaceRequestMessage("x", null), response);
			assertEquals(400, response.getResponseCode());

			response = new CommandInterfaceResponseMessage();
			// The parameter names a vhost that does not exist, so the command answers 404.
			new CommandInterfaceCommandApplicationStart().invoke(new CommandInterfaceRequestMessage("x?=novhost", null), response);
			assertEquals(404, response.getResponseCode());

			response = new CommandInterfaceResponseMessage();
			// The vhost exists, so it stops and the command answers 200.
			new CommandInterfaceCommandVHostStop().invoke(new CommandInterfaceRequestMessage("x?=cmdstop", null), response);
			assertEquals(200, response.getResponseCode());
			assertFalse(server.isVHostRunning("cmdstop"));
		}
		finally
		{
			server.stopServer();
		}
	}

	// with no VHosts file, vhost start reloads the list and still finds the default vhost.
	// Its host port comes from no VHost.xml, so each new vhost gets 127.0.0.1 on a free port
	// instead of *:1935; the factory registers the commands under the blank name, where server stop
	// answers first, so the handler here has them under names of its own.
	@Test(timeout = 15000)
	public void defaultVHostStartsAgainAfterStop() throws Exception
	{
		String home = Files.createTempDirectory("wmshome").toFile().getAbsolutePath();
		// The system property stays set after this test, and later tests in the same JVM see it.
		System.setProperty("wms.home", home);
		ServerSocket probe = new ServerSocket(0);
		final int port = probe.getLocalPort();
		probe.close();
		Server server = new Server()
		{
			// Every vhost this server creates, including one started again after a stop, gets the
			// loopback host port. A listener can then be checked by connecting to it.
			public void onNewVHost(VHost vhost)
			{
				super.onNewVHost(vhost);
				HostPort hostPort = new HostPort();
				hostPort.setDomainName("127.0.0.1");
				hostPort.setPort(port);
				vhost.getHostPortsList().add(hostPort);
			}
		};
		VHostSingleton.setServer(server);
		// the default vhost as Server.startServer puts it in the list
		VHostItem item = new VHostItem();
		item.setName(Server.DEFAULT_VHOST);
		item.setConfigDir(home);
		server.getVHostList().getVHostMap().put(Server.DEFAULT_VHOST, item);
		CommandInterfaceCommandHandler handler = new CommandInterfaceCommandHandler();
		handler.addCommand("vhoststop", new CommandInterfaceCommandVHostStop());
		handler.addCommand("vhoststart", new CommandInterfaceCommandVHostStart());
		try
		{
			// The vhost is started directly first. Stop and start then both go through the
			// handler.
			assertTrue(server.startVHost(Server.DEFAULT_VHOST));
			assertEquals(200, handler.handleRequest(new CommandInterfaceRequestMessage("vhoststop?=" + Server.DEFAULT_VHOST, null)).getResponseCode());
			assertFalse(server.isVHostRunning(Server.DEFAULT_VHOST));
			assertEquals(200, handler.handleRequest(new CommandInterfaceRequestMessage("vhoststart?=" + Server.DEFAULT_VHOST, null)).getResponseCode());
			// The connect succeeds only if the restarted vhost listens on the probed port again; a
			// refused connection throws and fails the test.
			new Socket("127.0.0.1", port).close();
		}
		finally
		{
			server.stopServer();
		}
	}

	/**
	 * Writes the request as ISO-8859-1 bytes and reads until the server closes the socket. If it
	 * never closes, the 5 s read timeout throws SocketTimeoutException.
	 */
	private static String send(int port, String request) throws Exception
	{
		Socket socket = new Socket("127.0.0.1", port);
		try
		{
			socket.setSoTimeout(5000);
			OutputStream out = socket.getOutputStream();
			out.write(request.getBytes("ISO-8859-1"));
			out.flush();
			InputStream in = socket.getInputStream();
			ByteArrayOutputStream answer = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf)) >= 0)
				answer.write(buf, 0, len);
			return answer.toString("ISO-8859-1");
		}
		finally
		{
			socket.close();
		}
	}

	@Test
	public void requestFormsAndDispatchRules()
	{
		// In the HTTP form the command is the path without its slash, query values are URL-decoded
		// (%2F becomes /), and an absent parameter gives null.
		CommandInterfaceRequestMessage http = new CommandInterfaceRequestMessage("GET /appstatus?vhost=v1&app=live%2Fa HTTP/1.1", null);
		assertEquals("appstatus", http.getCommand());
		assertEquals("v1", http.getQueryParam("vhost"));
		assertEquals("live/a", http.getQueryParam("app"));
		assertNull(http.getQueryParam("appInstance"));

		// In the bare form the command comes first, followed by space-separated name=value pairs.
		CommandInterfaceRequestMessage bare = new CommandInterfaceRequestMessage("appstop vhost=v2 app=vod", null);
		assertEquals("appstop", bare.getCommand());
		assertEquals("v2", bare.getQueryParam("vhost"));
		assertEquals("vod", bare.getQueryParam("app"));

		// the first command of the name that can handle the request answers
		CommandInterfaceCommandHandler handler = new CommandInterfaceCommandHandler();
		EchoCommand refusing = new EchoCommand();
		refusing.accept = false;
		handler.addCommand("echo", refusing);
		// The only "echo" command refuses, so no command answers and the result is 404.
		assertEquals(404, handler.handleRequest(new CommandInterfaceRequestMessage("echo", null)).getResponseCode());
		// A second command under the same name is tried after the refusing one, and it answers.
		handler.addCommand("echo", new EchoCommand());
		assertEquals(200, handler.handleRequest(new CommandInterfaceRequestMessage("echo?vhost=a", null)).getResponseCode());
	}
}
