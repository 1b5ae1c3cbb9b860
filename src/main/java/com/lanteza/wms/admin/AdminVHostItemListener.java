/*
 * Keeps the Commons Modeler registry in step with vhost configuration items. An item is registered
 * as a component when it is created and unregistered when it is destroyed; updates change nothing
 * in the registry. Both paths build the name from the item's name, and a constructor-time check of
 * the server's admin interface object list can switch registration off.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHostItemNotify;
import com.lanteza.wms.vhost.VHostItem;

import org.apache.commons.modeler.Registry;

public class AdminVHostItemListener implements IVHostItemNotify
{
	public static final String VHOSTITEM_OBJECTNAME = "vhostItems=VHostConfigs,vhostItem=";
	public static final String VHOSTITEM_FILTERNAME = "VHostItem";
	private AdminAgent adminAgent = null;
	private boolean registrationEnabled = true;

	public AdminVHostItemListener(AdminAgent adminAgent)
	{
		super();
		this.adminAgent = adminAgent;
		registrationEnabled = Server.getInstance().getAdminInterfaceObjectList().contains(FileChunk.toString(931, "ULjusA}of").toLowerCase());
	}

	/**
	 * Depends only on the item's name, so create and destroy start from the same base name. For
	 * example, an item named "x" gives the fixed prefix followed by "x".
	 */
	private final String buildObjectName(VHostItem vhostItem)
	{
		return FileChunk.toString(13, "")
				+ vhostItem.getName();
	}
	
	public void onVHostItemCreate(VHostItem vhostItem)
	{
		try
		{
			// The registered name appends a further suffix to the base name, and failures are only
			// logged.
			if (registrationEnabled)
				Registry.getRegistry(null, null).registerComponent(vhostItem, buildObjectName(vhostItem) + Base64.equals("", 140), vhostItem.getClass().getName());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AdminVHostItemListener.class).error(Base64.equals("", 163) + e.toString());
		}
	}

	public void onVHostItemUpdate(VHostItem vhostItem)
	{

	}

	public void onVHostItemDestroy(VHostItem vhostItem)
	{
		try
		{
			if (registrationEnabled)
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(vhostItem) + FileChunk.toString(405, ""));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AdminVHostItemListener.class).error(FileChunk.toString(-8, "") + e.toString());
		}
	}
	
}
