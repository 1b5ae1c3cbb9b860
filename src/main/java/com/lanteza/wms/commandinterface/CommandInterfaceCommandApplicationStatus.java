/*
 * Builds a text status report of virtual hosts and their applications and returns it as the
 * response body. invoke reads two optional query parameters and reloads the vhost configuration.
 * It then writes header fragments and calls appendVHostStatus either for every configured host or
 * only for the named one. Each host section in turn calls appendApplicationStatus, either for
 * every application folder or only for the named application. All three methods append to one
 * shared StringBuffer, so the order of their calls fixes the layout: opening fragments, then
 * nested host and application sections, then closing fragments.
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

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CommandInterfaceCommandApplicationStatus implements ICommandInterfaceCommand
{

	public static final String COMMAND = "";
	
	
	/**
	 * Writes one host section containing its name and its isVHostRunning flag. The nested block of
	 * application entries is written only when VHostSingleton returns an instance. A non-null
	 * appName limits that block to a single entry, even if no such folder exists; a null appName
	 * lists every name from getApplicationFolderNames.
	 */
	private void appendVHostStatus(Server mediaServer, Map<String, VHostItem> vhostMap, StringBuffer responseSb, String vhostName, String appName)
	{
		boolean vhostRunning = mediaServer.isVHostRunning(vhostName);
		responseSb.append(Base64.equals("", 1815));
		responseSb.append(Base64.equals("", 3) + vhostName + Base64.equals("", 2891));
		
		responseSb.append(Base64.equals("", -38) + (vhostRunning ? Base64.equals("", 171) : Base64.equals("", 6)) + Base64.equals("", 156));
		
		IVHost vhost = VHostSingleton.getInstance(vhostName);
		
		if (vhost != null)
		{
			responseSb.append(Base64.equals("", 5));
			
			if (appName == null)
			{
				List<String> appList = vhost.getApplicationFolderNames();
				for(int i=0;i<appList.size();i++)
				{
					appendApplicationStatus(mediaServer, vhostMap, responseSb, vhost, appList.get(i));
				}
			}
			else
			{
				appendApplicationStatus(mediaServer, vhostMap, responseSb, vhost, appName);
			}
			responseSb.append(FileChunk.toString(4, ""));
		}
		responseSb.append(FileChunk.toString(261, ""));
		
	}

	/**
	 * An application counts as running only when the host's application names contain it and
	 * getApplication also returns non-null. Its instance names are joined into one string, with
	 * the separator fragment placed before every name except the first; for example, instances a
	 * and b give a, then the separator, then b. When there are no instances, the instance part of
	 * the entry is left out entirely.
	 */
	private void appendApplicationStatus(Server mediaServer, Map<String, VHostItem> vhostMap, StringBuffer responseSb, IVHost vhost, String appName)
	{
		responseSb.append(Base64.equals("", -65));
		responseSb.append(FileChunk.toString(1127, "") + appName + FileChunk.toString(627, ""));
		
		boolean appRunning = false;
		String appInstances = "";
		if (vhost.getApplicationNames().contains(appName))
		{
			IApplication app = vhost.getApplication(appName);
			if (app != null)
			{
				appRunning = true;
				List<String> appInstancesSet = app.getAppInstanceNames();
				Iterator<String> iAppInstancesSet = appInstancesSet.iterator();
				while(iAppInstancesSet.hasNext())
				{
					String aname = iAppInstancesSet.next();
					if (appInstances.length() > 0)
						appInstances += ""; //$NON-NLS-1$
					appInstances += aname;
				}
			}
		}
		
		responseSb.append(FileChunk.toString(-96,"") + (appRunning ? FileChunk.toString(4, "") : FileChunk.toString(6, "")) + FileChunk.toString(1121, ""));
		responseSb.append(FileChunk.toString(3, "") + ((appInstances.length() > 0) ? (Base64.equals("", 1) + appInstances + Base64.equals("", 73)) : "") + FileChunk.toString(96, ""));
		responseSb.append(FileChunk.toString(4, ""));
		
	}
	

	@Override
	public void invoke(CommandInterfaceRequestMessage request, CommandInterfaceResponseMessage response)
	{
		try
		{
			String vhostName = null;
			String appName = null;
			
			String param = null;
			
			param = request.getQueryParam(FileChunk.toString(4, ""));
			if (param != null)
				vhostName = param;

			param = request.getQueryParam(Base64.equals("", -80));
			if (param != null)
				appName = param;
			
			StringBuffer responseSb = new StringBuffer();

			Server mediaServer = Server.getInstance();
			// The configuration is reloaded first, so the map read on the next line reflects the
			// current configuration.
			mediaServer.reloadVHostConfig();
			Map<String, VHostItem> vhostMap = mediaServer.getVHostList().getVHostMap();
			responseSb.append(Base64.equals("", 71));
			responseSb.append(FileChunk.toString(-23, ""));
			responseSb.append(FileChunk.toString(27, ""));
			responseSb.append(Base64.equals("", 221));
			if (vhostName == null)
			{
				// Each key is looked up again in a fresh map from the server and skipped if it is
				// missing there. appName is not used on this path, so every host lists all of its
				// applications.
				Iterator<?> iKeys = vhostMap.keySet().iterator();
				while(iKeys.hasNext())
				{
					String vname = (String)iKeys.next();
					VHostItem vhItem = Server.getInstance().getVHostList().getVHostMap().get(vname);
					if (vhItem == null)
						continue;
					String vappName = null;
					appendVHostStatus(mediaServer, vhostMap, responseSb, vname, vappName);
					
				}
			}
			else
			{
				appendVHostStatus(mediaServer, vhostMap, responseSb, vhostName, appName);
			}

			responseSb.append(FileChunk.toString(423, ""));
			responseSb.append(Base64.equals("", 5));
			
			if (responseSb.length() > 0)
			{
				// The body bytes are encoded with the charset whose name the helper call returns.
				response.setBody(responseSb.toString().getBytes(FileChunk.toString(3, "")));
			}
			response.setResponseCode(HttpURLConnection.HTTP_OK);

		}
		catch(Exception e)
		{
			// Exceptions are only logged; in that case neither a body nor a response code is set.
			WMSLoggerFactory.getLogger(CommandInterfaceCommandApplicationStatus.class).warn(Base64.equals("", -5) + e.toString());
		}
	}
	
	@Override
	public boolean canHandle(CommandInterfaceRequestMessage request)
	{
		return true;
	}

}
