package com.lanteza.wms.client;

import com.lanteza.wms.request.RequestData;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.request.RequestProcessData;
import com.lanteza.wms.request.RequestProcessFunctions;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;

/**
 * Processes the RTMP requests of one client: parses a chunk of received data into function calls
 * and runs them. As a pooled task it drains the request data the client has queued.
 */
public class ClientWorker implements Runnable
{
	private Client client = null;
	private boolean running = false;
	private Thread thread = null;

	public ClientWorker(Client client)
	{
		this.client = client;
	}

	/**
	 * Parsing finishes before any call runs. The client is touched in between, so it counts as
	 * active while its calls run.
	 */
	public static void processNextReq(IVHost vhost, Client client, ByteBuffer buf, int start, int length)
	{
		List<RequestFunction> functions = new ArrayList<RequestFunction>();
		RequestProcessData.processNextRequest(vhost, client, buf, start, length, functions);
		client.touch();
		RequestProcessFunctions.processFunctions(vhost, client, functions);
	}

	/**
	 * Runs only if setRunning(true) was called first; otherwise it exits at once without taking
	 * any data.
	 */
	public void run()
	{
		synchronized(this)
		{
			thread = Thread.currentThread();
		}
		try
		{
			while (true)
			{
				RequestData data = null;
				// the client queues under this worker's lock, so taking the last item and stopping is one step
				synchronized(this)
				{
					data = running ? client.getNextRequestData() : null;
					if (data == null)
					{
						running = false;
						break;
					}
				}
				// Processed outside the lock, so the client can queue more data while this runs.
				ByteBuffer message = data.getMessage();
				processNextReq(client.getVHost(), client, message, 0, message.limit());
			}
		}
		finally
		{
			// Cleared even when processing throws, so isRunning reports false and the worker can
			// be started again.
			synchronized(this)
			{
				thread = null;
				running = false;
			}
		}
	}

	public synchronized boolean isRunning()
	{
		return running;
	}

	public synchronized void setRunning(boolean running)
	{
		this.running = running;
	}

	public synchronized Thread getThread()
	{
		return thread;
	}
}
