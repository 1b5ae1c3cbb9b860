/*
 * Starts an application instance on a virtual host, with host, application and instance names
 * taken from request query parameters, and answers with an HTTP status. invoke begins with a
 * default for each name and lets each present query parameter replace its default. It then checks
 * the host name twice: first against the server's configured vhost map, then through
 * VHostSingleton. Only when both lookups succeed does it call startApplicationInstance and answer
 * 200; a failed lookup logs a warning and answers 404.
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
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostItem;
import com.lanteza.wms.vhost.VHostSingleton;

public class CommandInterfaceCommandApplicationStart implements ICommandInterfaceCommand
{
	public static final String COMMAND = "";
	
	@Override
	public void invoke(CommandInterfaceRequestMessage request, CommandInterfaceResponseMessage response)
	{
		try
		{
			// These defaults stay in place whenever the matching query parameter is absent, so
			// every lookup below has a name to work with.
			String vhostName = FileChunk.toString(605, "");
			String appName = Base64.equals("", 132);
			String instanceName = Base64.equals("", 107);
			String param = null;
			
			param = request.getQueryParam(FileChunk.toString(9, ""));
			if (param != null)
				vhostName = param;
	
			param = request.getQueryParam(FileChunk.toString(875, ""));
			if (param != null)
				appName = param;

			param = request.getQueryParam(FileChunk.toString(92, ""));
			if (param != null)
				instanceName = param;
			
			// The configured map is checked first, so a host name missing from the configuration
			// is answered with 404 before VHostSingleton is asked for it.
			VHostItem vhItem = Server.getInstance().getVHostList().getVHostMap().get(vhostName);
			if (vhItem == null)
			{
				WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(Base64.equals("", 6) + vhostName);
				response.setResponseCode(HttpURLConnection.HTTP_NOT_FOUND);
				return;
			}

			// A host can be configured yet still give no instance here; that case also ends with
			// 404.
			IVHost vhost = VHostSingleton.getInstance(vhostName);
			if (vhost == null)
			{
				WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(FileChunk.toString(95, "") + vhostName);
				response.setResponseCode(HttpURLConnection.HTTP_NOT_FOUND);
				return;
			}

			vhost.startApplicationInstance(appName, instanceName);
			
			response.setResponseCode(HttpURLConnection.HTTP_OK);
			
		}
		catch(Exception e)
		{
			// Any exception is only logged, and no response code is set on this path.
			WMSLoggerFactory.getLogger(CommandInterfaceCommandApplicationStart.class).warn(FileChunk.toString(5, "") + e.toString());
		}
		
	}
	
	@Override
	public boolean canHandle(CommandInterfaceRequestMessage request)
	{
		return true;
	}

}
