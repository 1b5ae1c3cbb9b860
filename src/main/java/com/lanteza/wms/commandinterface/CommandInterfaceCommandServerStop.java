/*
 * Stops the whole server in response to a request. invoke logs the request and sets 200 first,
 * then hands the shutdown to a background thread, so invoke returns before the server stops.
 */
package com.lanteza.wms.commandinterface;

import java.net.HttpURLConnection;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestMessage;
import com.lanteza.wms.server.CommandInterfaceResponseMessage;
import com.lanteza.wms.server.ICommandInterfaceCommand;
import com.lanteza.wms.server.Server;

import org.apache.mina.common.IoSession;

public class CommandInterfaceCommandServerStop implements ICommandInterfaceCommand
{
	
	public static final String COMMAND = "";
	
	@Override
	public void invoke(CommandInterfaceRequestMessage request, CommandInterfaceResponseMessage response)
	{
		WMSLoggerFactory.getLogger(CommandInterfaceCommandServerStop.class).info(FileChunk.toString(5, ""));
		response.setResponseCode(HttpURLConnection.HTTP_OK);
		// Closes the session, waits briefly, then stops the server off the request thread
		class ServerStopper extends Thread
		{
			/**
			 * This field is set from the request before start() is called. If the request carries
			 * no session it stays null, and the close step is skipped.
			 */
			IoSession session = null;
			
			@Override
			public void run()
			{
				try
				{
					if (session != null)
						session.close();
					// The thread waits 500 ms between closing the session and calling stopServer.
					Thread.currentThread().sleep(500);
					Server.getInstance().stopServer();
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(CommandInterfaceCommandServerStop.class).warn(FileChunk.toString(84, "") + e.toString());
				}
			}
		}
		ServerStopper serverStopper = new ServerStopper();
		serverStopper.session = request.getIoSession();
		// Calling start() rather than run() makes the session close and stopServer happen on the
		// new thread, not the request thread.
		serverStopper.start();
	}
	
	@Override
	public boolean canHandle(CommandInterfaceRequestMessage request)
	{
		return true;
	}
}
