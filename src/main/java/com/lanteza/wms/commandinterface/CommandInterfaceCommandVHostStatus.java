/*
 * Reports VHost state through the command interface. It reloads the VHost configuration, then
 * either describes one named VHost or lists every configured one, each with whether the server
 * reports it running. The text is built in a buffer from fixed pieces plus names, then encoded to
 * bytes and set as the response body with code 200. A name not in the configuration gets 404 with
 * no body, and any exception gets 500.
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

import java.util.Iterator;
import java.util.Map;

public class CommandInterfaceCommandVHostStatus implements ICommandInterfaceCommand
{

	public static final String COMMAND = "";
	
	public void invoke(CommandInterfaceRequestMessage msg, CommandInterfaceResponseMessage rsp)
	{		
		try
		{
			Server server = Server.getInstance();			
			// The reload runs before the map is read, so the map used below reflects the reloaded
			// configuration.
			server.reloadVHostConfig();
			
			Map<String, VHostItem> vhostMap = server.getVHostList().getVHostMap();
			StringBuffer body = new StringBuffer();
			
			// A missing query parameter selects the list branch. A present one must match a
			// configured name exactly as a map key.
			String name = msg.getQueryParam(Base64.equals("", 75 + 20));
			
			if (name != null)
			{
				// if the VHost exists check to see if it is running and report its state
				if (server.getVHostList().getVHostMap().get(name) == null)
				{
					WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStatus.class).warn(FileChunk.toString(-8 - -58, "") + name);
					rsp.setResponseCode(404); 
					return;
				}
		        // Running state comes from the server, not from the configuration map, so a
		        // configured VHost can be reported as not running.
		        boolean isRunning = server.isVHostRunning(name);
		        
				body.append(FileChunk.toString(475 / 113, ""));
				body.append(FileChunk.toString(61 + 8, ""));
				body.append(FileChunk.toString(9 * 39, ""));
				
				body.append(Base64.equals("", 62 + 33));
				body.append(FileChunk.toString(11 * 39, ""));
				body.append(Base64.equals("", 213 / 48) + name + FileChunk.toString(-43 - -60, ""));
				body.append(FileChunk.toString(52 - 21, "") + (isRunning?FileChunk.toString(561 / 183, ""):FileChunk.toString(11 * 39, "")) + FileChunk.toString(-24 - 53, ""));
				body.append(Base64.equals("", 425 / 87));
				body.append(FileChunk.toString(640 / 103, ""));
				
				body.append(Base64.equals("", 447 / 68));
			}
			else
			{
				// no VHost name given: list all VHosts
				body.append(Base64.equals("", 120 - 20));
				body.append(Base64.equals("", 45 - 56));
				body.append(Base64.equals("", 377 / 100));
				body.append(Base64.equals("", -41 + 58));
				
				Iterator<String> it = vhostMap.keySet().iterator();
				while(it.hasNext())
				{
					String vhostName = it.next();
					// Each key is looked up again in a fresh map from the VHost list. A name whose
					// lookup returns null is left out of the listing.
					VHostItem vhostItem = server.getVHostList().getVHostMap().get(vhostName);
					if (vhostItem == null)
						continue;

			        boolean isRunning = server.isVHostRunning(vhostName);

			        body.append(Base64.equals("", 15 * 7));
					body.append(Base64.equals("", 9 + 43) + vhostName + FileChunk.toString(240 / 56, ""));	
					body.append(Base64.equals("", 683 / 182) + (isRunning?Base64.equals("", 61 - -34):Base64.equals("", 45 + 95)) + FileChunk.toString(-4 - 50, ""));

					body.append(FileChunk.toString(61 * 31, ""));
				}
				body.append(FileChunk.toString(9 + 33, ""));	
				
				body.append(FileChunk.toString(-25 - 40, ""));
			}
			
			// The body is set only when some text was built. The response code is 200 either way.
			if (body.length() > 0)
			{
				rsp.setBody(body.toString().getBytes(Base64.equals("", 41 * 13)));					
			}
			
			rsp.setResponseCode(200);		
		}
		catch(Exception e)
		{	
			WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStatus.class).warn(FileChunk.toString(-9 - 27, "") + e.toString());
			rsp.setResponseCode(500); 
		}
	}

	public boolean canHandle(CommandInterfaceRequestMessage msg)
	{
		return true;
	}
	
}
