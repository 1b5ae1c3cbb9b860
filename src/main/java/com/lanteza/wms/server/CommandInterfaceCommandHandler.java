/*
 * Listens with a MINA SocketAcceptor and keeps each connection's incoming text in a session
 * attribute until requestLine reports a complete first line. That line is parsed into a
 * CommandInterfaceRequestMessage and passed to handleRequest, and the answer goes back on the same
 * session. Commands are registered by name through addCommand; the constructor hands the handler
 * to CommandInterfaceCommandFactory.loadCommands. The command registry and the acceptor are
 * guarded by the handler's own lock, and start must succeed before any connection arrives.
 */
package com.lanteza.wms.server;

import com.lanteza.wms.commandinterface.CommandInterfaceCommandFactory;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.transport.socket.nio.SocketAcceptor;

/**
 * The command interface: a TCP port that takes one request per connection (see
 * CommandInterfaceRequestMessage), hands it to the first registered command of that name that can
 * handle it, writes the answer back and closes the connection. An unknown command gets 404.
 */
public class CommandInterfaceCommandHandler extends IoHandlerAdapter
{
	public static final String SESSION_BUFFER = "CommandInterfaceCommandHandler.buffer";
	/**
	 * Limit, in characters of buffered input, for a request whose first line is still incomplete;
	 * past it the client gets 400 and the connection closes.
	 */
	public static final int MAX_REQUEST_SIZE = 8192;

	/**
	 * Maps a command name to its candidates in registration order; several commands may share one
	 * name, and the first whose canHandle accepts the request is used.
	 */
	private Map<String, List<ICommandInterfaceCommand>> commands = new HashMap<String, List<ICommandInterfaceCommand>>();
	private SocketAcceptor acceptor = null;
	private InetSocketAddress address = null;

	public CommandInterfaceCommandHandler()
	{
		CommandInterfaceCommandFactory.loadCommands(this);
	}

	public synchronized void addCommand(String name, ICommandInterfaceCommand command)
	{
		List<ICommandInterfaceCommand> list = commands.get(name);
		if (list == null)
		{
			list = new ArrayList<ICommandInterfaceCommand>();
			commands.put(name, list);
		}
		list.add(command);
	}

	/**
	 * The candidate list is copied under the lock, so concurrent addCommand calls cannot disturb
	 * the loop and invoke runs without holding the lock. The response starts at the response
	 * message's default code 500, so a command that never sets a code answers 500.
	 */
	public CommandInterfaceResponseMessage handleRequest(CommandInterfaceRequestMessage request)
	{
		CommandInterfaceResponseMessage response = new CommandInterfaceResponseMessage();
		List<ICommandInterfaceCommand> list = null;
		synchronized(this)
		{
			List<ICommandInterfaceCommand> found = commands.get(request.getCommand());
			if (found != null)
				list = new ArrayList<ICommandInterfaceCommand>(found);
		}

		ICommandInterfaceCommand command = null;
		if (list != null)
		{
			for(ICommandInterfaceCommand candidate : list)
			{
				if (candidate.canHandle(request))
				{
					command = candidate;
					break;
				}
			}
		}

		if (command == null)
		{
			WMSLoggerFactory.getLogger(CommandInterfaceCommandHandler.class).warn("CommandInterfaceCommandHandler: unknown command: " + request.getCommand());
			response.setResponseCode(404);
		}
		else
			command.invoke(request, response);
		return response;
	}

	/**
	 * Binds the command interface to the given address and port.
	 */
	public synchronized void start(String ipAddress, int port) throws java.io.IOException
	{
		// A second start while bound is ignored; stop has to run before binding elsewhere.
		if (acceptor != null)
			return;
		// A null, empty or "*" address binds every local address, e.g. ("*", 8086) gives new
		// InetSocketAddress(8086).
		address = (ipAddress == null || ipAddress.length() == 0 || ipAddress.equals("*")) ? new InetSocketAddress(port) : new InetSocketAddress(ipAddress, port);
		acceptor = new SocketAcceptor();
		acceptor.bind(address, this);
		WMSLoggerFactory.getLogger(CommandInterfaceCommandHandler.class).info("CommandInterfaceCommandHandler: listening on " + address);
	}

	public synchronized void stop()
	{
		if (acceptor == null)
			return;
		acceptor.unbind(address);
		acceptor = null;
	}

	public void sessionOpened(IoSession session)
	{
		// After 30 seconds with neither read nor write, sessionIdle closes the connection, so a
		// client that never finishes its line does not hold it open.
		session.setIdleTime(IdleStatus.BOTH_IDLE, 30);
	}

	public void sessionIdle(IoSession session, IdleStatus status)
	{
		session.close();
	}

	public void messageReceived(IoSession session, Object message)
	{
		ByteBuffer in = (ByteBuffer)message;
		// Input can arrive in several pieces; the buffer lives on the session until a complete
		// request line is found.
		StringBuffer buffer = (StringBuffer)session.getAttribute(SESSION_BUFFER);
		if (buffer == null)
		{
			buffer = new StringBuffer();
			session.setAttribute(SESSION_BUFFER, buffer);
		}
		byte[] bytes = new byte[in.remaining()];
		in.get(bytes);
		// ISO-8859-1 maps each byte to exactly one char, so partial text loses or merges no bytes
		// while it waits.
		buffer.append(new String(bytes, StandardCharsets.ISO_8859_1));

		String requestLine = requestLine(buffer.toString());
		if (requestLine == null)
		{
			// Example: 9000 characters without a newline exceed 8192, so the client gets 400 and
			// the session closes; below the limit the handler just waits for more.
			if (buffer.length() > MAX_REQUEST_SIZE)
			{
				CommandInterfaceResponseMessage response = new CommandInterfaceResponseMessage();
				response.setResponseCode(400);
				session.write(ByteBuffer.wrap(response.toBytes()));
				session.close();
			}
			return;
		}

		// The buffer is dropped before handling, so anything arriving afterwards would start a new
		// buffer; the connection is closed after the one answer anyway.
		session.removeAttribute(SESSION_BUFFER);
		CommandInterfaceResponseMessage response = handleRequest(new CommandInterfaceRequestMessage(requestLine, session));
		// A command can reach the session through getIoSession and may already have closed it;
		// join waits until the answer is written before closing, so it is not cut off.
		if (session.isConnected())
		{
			session.write(ByteBuffer.wrap(response.toBytes())).join();
			session.close();
		}
	}

	/**
	 * The request line once the request is complete: an HTTP request ends with an empty line, a bare
	 * command with its line.
	 */
	public static String requestLine(String text)
	{
		// Examples: "status\n" gives "status". "GET /status HTTP/1.0\r\nHost: x\r\n" gives null
		// until an empty line follows, and then "GET /status HTTP/1.0". Carriage returns are
		// stripped before the blank line is searched for, so CRLF and bare LF endings both count.
		int lineEnd = text.indexOf('\n');
		if (lineEnd < 0)
			return null;
		String line = text.substring(0, lineEnd).trim();
		// The version suffix is matched after toUpperCase, so "get / http/1.1" also counts as an
		// HTTP request; the trim has already removed a trailing CR.
		if (line.toUpperCase().matches(".*\\sHTTP/\\d\\.\\d$"))
		{
			String rest = text.substring(lineEnd + 1).replace("\r", "");
			if (!rest.startsWith("\n") && rest.indexOf("\n\n") < 0)
				return null;
		}
		return line;
	}

	public void exceptionCaught(IoSession session, Throwable cause)
	{
		WMSLoggerFactory.getLogger(CommandInterfaceCommandHandler.class).warn("CommandInterfaceCommandHandler: " + cause.toString());
		session.close();
	}
}
