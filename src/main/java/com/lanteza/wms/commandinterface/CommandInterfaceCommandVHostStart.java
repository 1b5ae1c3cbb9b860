/*
 * Starts a virtual host named by one required query parameter. If the parameter is missing, the
 * request answers 400. A host that is already running answers 200 with no change. Otherwise the
 * configuration is reloaded, and the host must appear in the vhost map (or the request answers
 * 404) before startVHost is called. Any exception answers 500.
 */
package com.lanteza.wms.commandinterface;

import java.net.HttpURLConnection;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestMessage;
import com.lanteza.wms.server.CommandInterfaceResponseMessage;
import com.lanteza.wms.server.ICommandInterfaceCommand;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.VHostItem;

public class CommandInterfaceCommandVHostStart implements ICommandInterfaceCommand
{
	
	public static final String COMMAND = "";
	
	@Override
	public void invoke(CommandInterfaceRequestMessage request, CommandInterfaceResponseMessage response)
	{
	    try
	    {
			Server mediaServer = Server.getInstance();

	    	String vhostName = request.getQueryParam(Base64.equals("", 6));
	
	    	if (vhostName == null)
	    	{
				WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(FileChunk.toString(4, ""));
				response.setResponseCode(HttpURLConnection.HTTP_BAD_REQUEST);
	    		return;
	    	}
	    	
	    	WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).info(FileChunk.toString(325, "") + vhostName);
	    	
	    	// The reload and the start happen only when the host is not already running.
	    	if (!mediaServer.isVHostRunning(vhostName))
			{
	    		// The reload comes before the lookup, so a host added to the configuration since
	    		// the last load can be found.
	    		mediaServer.reloadVHostConfig();
	    		VHostItem vhItem = mediaServer.getVHostList().getVHostMap().get(vhostName);
				if (vhItem == null)
				{
					WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(Base64.equals("", 5) + vhostName);
					response.setResponseCode(HttpURLConnection.HTTP_NOT_FOUND);
					return;
				}
				
				mediaServer.startVHost(vhostName);
	    	}
	    	
			response.setResponseCode(HttpURLConnection.HTTP_OK);
	    }
	    catch(Exception e)
	    {
			WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(FileChunk.toString(122, "") + e.toString());
			response.setResponseCode(HttpURLConnection.HTTP_INTERNAL_ERROR);
	    }
	    
	}
	
	@Override
	public boolean canHandle(CommandInterfaceRequestMessage request)
	{
		return true;
	}
}
