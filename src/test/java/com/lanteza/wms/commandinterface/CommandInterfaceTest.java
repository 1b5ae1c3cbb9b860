package com.lanteza.wms.commandinterface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.server.CommandInterfaceCommandHandler;
import com.lanteza.wms.server.CommandInterfaceRequestMessage;
import com.lanteza.wms.server.CommandInterfaceResponseMessage;
import com.lanteza.wms.server.ICommandInterfaceCommand;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

public class CommandInterfaceTest
{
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

	@Test(timeout = 10000)
	public void typedCommandReachesItsCommandOverLoopback() throws Exception
	{
		CommandInterfaceCommandHandler handler = new CommandInterfaceCommandHandler();
		handler.addCommand("echostatus", new EchoCommand());
		int port;
		ServerSocket probe = new ServerSocket(0);
		port = probe.getLocalPort();
		probe.close();
		handler.start("127.0.0.1", port);
		try
		{
			String answer = send(port, "GET /echostatus?vhost=my%20host HTTP/1.0\r\nHost: x\r\n\r\n");
			assertTrue(answer, answer.startsWith("HTTP/1.0 200"));
			assertTrue(answer, answer.endsWith("\r\n\r\nvhost=my host"));

			assertTrue(send(port, "nosuchcommand\n").startsWith("HTTP/1.0 404"));
		}
		finally
		{
			handler.stop();
		}
	}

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
		CommandInterfaceRequestMessage http = new CommandInterfaceRequestMessage("GET /appstatus?vhost=v1&app=live%2Fa HTTP/1.1", null);
		assertEquals("appstatus", http.getCommand());
		assertEquals("v1", http.getQueryParam("vhost"));
		assertEquals("live/a", http.getQueryParam("app"));
		assertNull(http.getQueryParam("appInstance"));

		CommandInterfaceRequestMessage bare = new CommandInterfaceRequestMessage("appstop vhost=v2 app=vod", null);
		assertEquals("appstop", bare.getCommand());
		assertEquals("v2", bare.getQueryParam("vhost"));
		assertEquals("vod", bare.getQueryParam("app"));

		// an HTTP request is complete only with its empty line, a bare command with its line
		assertNull(CommandInterfaceCommandHandler.requestLine("GET /x HTTP/1.0\r\nHost: a\r\n"));
		assertEquals("GET /x HTTP/1.0", CommandInterfaceCommandHandler.requestLine("GET /x HTTP/1.0\r\nHost: a\r\n\r\n"));
		assertEquals("x vhost=a", CommandInterfaceCommandHandler.requestLine("x vhost=a\n"));

		// the first command of the name that can handle the request answers
		CommandInterfaceCommandHandler handler = new CommandInterfaceCommandHandler();
		EchoCommand refusing = new EchoCommand();
		refusing.accept = false;
		handler.addCommand("echo", refusing);
		assertEquals(404, handler.handleRequest(new CommandInterfaceRequestMessage("echo", null)).getResponseCode());
		handler.addCommand("echo", new EchoCommand());
		assertEquals(200, handler.handleRequest(new CommandInterfaceRequestMessage("echo?vhost=a", null)).getResponseCode());
	}
}
