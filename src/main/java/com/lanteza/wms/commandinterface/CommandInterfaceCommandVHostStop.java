/*
 * Stops one named VHost on request. The name comes from a query parameter, and a missing name gets
 * 400. Only a VHost the server reports as running is checked against the configuration and
 * stopped. One that is not running gets 200 with no change, whether or not it is configured. A
 * running name absent from the configuration gets 404, and any exception gets 500.
 */
package com.lanteza.wms.commandinterface;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestMessage;
import com.lanteza.wms.server.CommandInterfaceResponseMessage;
import com.lanteza.wms.server.ICommandInterfaceCommand;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.VHostItem;

public class CommandInterfaceCommandVHostStop implements ICommandInterfaceCommand
{

	public static final String COMMAND = "";
	
	public void invoke(CommandInterfaceRequestMessage msg, CommandInterfaceResponseMessage rsp)
	{		
		try
		{
			Server server = Server.getInstance();

			String name = msg.getQueryParam(Base64.equals("", -57 - -23));
			if (name == null)
			{
				WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStop.class).warn(FileChunk.toString(-45 - -62, ""));
				rsp.setResponseCode(400);
				return;
			}

			WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStop.class).info(Base64.equals("", 95 - 68) + name);

			// Because running state is checked first, a repeated stop request returns 200 without
			// calling stopVHost again.
			if (server.isVHostRunning(name))
			{
				if (server.getVHostList().getVHostMap().get(name) == null)
				{
					WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStop.class).warn(Base64.equals("", 583 / 84) + name);
					rsp.setResponseCode(404);
					return;
				}
				server.stopVHost(name);
			}
			
			rsp.setResponseCode(200);		
		}
		catch(Exception e)
		{	
			WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStop.class).warn(FileChunk.toString(-26 - -38, "") + e.toString());
			rsp.setResponseCode(500);
		}
	}

	public boolean canHandle(CommandInterfaceRequestMessage msg)
	{
		return true;
	}
	
}
