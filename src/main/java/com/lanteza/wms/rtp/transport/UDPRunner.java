/*
 * Queues datagrams and drains them in one executor task at a time, so a handler sees them in
 * arrival order without running on the receiving thread.
 */
package com.lanteza.wms.rtp.transport;

import java.net.SocketAddress;
import java.util.LinkedList;
import java.util.concurrent.Executor;

// hands the datagrams of a shared port to one handler in arrival order, on an executor thread
public class UDPRunner implements Runnable
{
	class Message
	{
		SocketAddress remoteAddress = null;
		IUDPMessageHandler handler = null;
		Object data = null;
	}

	private Executor executor = null;
	private LinkedList<Message> queue = new LinkedList<Message>();
	/**
	 * Stays true from the moment a drain task is submitted until run finds the queue empty, which
	 * keeps a second task from being submitted.
	 */
	private boolean scheduled = false;

	public void setExecutor(Executor executor)
	{
		this.executor = executor;
	}

	public void handleMessage(SocketAddress remoteAddress, IUDPMessageHandler handler, Object data)
	{
		// Without an executor, the message is handled on the caller's thread.
		if (executor == null)
		{
			handler.handleMessage(remoteAddress, data);
			return;
		}
		Message message = new Message();
		message.remoteAddress = remoteAddress;
		message.handler = handler;
		message.data = data;
		synchronized (this)
		{
			queue.add(message);
			if (scheduled)
				return;
			scheduled = true;
		}
		executor.execute(this);
	}

	public void run()
	{
		while (true)
		{
			Message message = null;
			synchronized (this)
			{
				// scheduled is cleared under the same lock as the empty check, so a message added
				// afterward submits a new task.
				if (queue.isEmpty())
				{
					scheduled = false;
					return;
				}
				message = queue.removeFirst();
			}
			message.handler.handleMessage(message.remoteAddress, message.data);
		}
	}
}
