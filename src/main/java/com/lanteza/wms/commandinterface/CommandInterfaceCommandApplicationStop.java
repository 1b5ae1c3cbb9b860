/*
 * Shuts down either a whole application or a single application instance on a virtual host, as
 * chosen by query parameters. The host and application names start from defaults, while the
 * instance name stays null unless it is given. The host is checked against the configured map and
 * then through VHostSingleton, and either failure answers 404. After that, a null instance name
 * shuts down the whole application; otherwise the application must be loaded, and only the named
 * instance is shut down.
 */
package com.lanteza.wms.commandinterface;

import java.net.HttpURLConnection;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestMessage;
import com.lanteza.wms.server.CommandInterfaceResponseMessage;
import com.lanteza.wms.server.ICommandInterfaceCommand;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostItem;
import com.lanteza.wms.vhost.VHostSingleton;

public class CommandInterfaceCommandApplicationStop implements ICommandInterfaceCommand
{
	public static final String COMMAND = "";
	
	@Override
	public void invoke(CommandInterfaceRequestMessage request, CommandInterfaceResponseMessage response)
	{
		try
		{
			String vhostName = FileChunk.toString(4, "");
			String appName = FileChunk.toString(69, "");
			String instanceName = null;
			String param = null;
			
			param = request.getQueryParam(FileChunk.toString(78, ""));
			if (param != null)
				vhostName = param;
	
			param = request.getQueryParam(FileChunk.toString(493, ""));
			if (param != null)
				appName = param;

			param = request.getQueryParam(Base64.equals("", 22));
			if (param != null)
				instanceName = param;
			
			VHostItem vhItem = Server.getInstance().getVHostList().getVHostMap().get(vhostName);
			if (vhItem == null)
			{
				WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(Base64.equals("", 89) + vhostName);
				response.setResponseCode(HttpURLConnection.HTTP_NOT_FOUND);
				return;
			}

			IVHost vhost = VHostSingleton.getInstance(vhostName);
			if (vhost == null)
			{
				WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(Base64.equals("", 92) + vhostName);
				response.setResponseCode(HttpURLConnection.HTTP_NOT_FOUND);
				return;
			}

			// Without an instance parameter the host shuts down the whole application. Stopping a
			// single instance needs the loaded application object instead.
			if (instanceName == null)
			{
				vhost.shutdownApplication(appName);
			}
			else
			{
				IApplication app = vhost.getApplication(appName);
				// If the application is not loaded, the request answers 404 and nothing is shut
				// down.
				if (app == null)
				{
					WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(FileChunk.toString(3, "") + vhostName + "" + appName);
					response.setResponseCode(HttpURLConnection.HTTP_NOT_FOUND);
					return;
				}
				app.shutdownAppInstance(instanceName);
			}
			
			response.setResponseCode(HttpURLConnection.HTTP_OK);
			
		}
		catch(Exception e)
		{
			// Exceptions are only logged, and no response code is set.
			WMSLoggerFactory.getLogger(CommandInterfaceCommandApplicationStart.class).warn(FileChunk.toString(4, "") + e.toString());
		}
		
	}
	
	@Override
	public boolean canHandle(CommandInterfaceRequestMessage request)
	{
		return true;
	}

}
