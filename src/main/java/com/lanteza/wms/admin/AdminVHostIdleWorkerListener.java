/*
 * Registers each idle worker of one vhost as a Commons Modeler component when the worker is
 * created, and unregisters it when the worker is destroyed. Names combine the vhost name with
 * fixed segments and the worker's index, so workers of one vhost are told apart by index alone.
 * Registration happens only if the server's admin interface object list contains this listener's
 * key, checked once at construction.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.util.IIdleWorkerNotify;
import com.lanteza.wms.util.IdleWorkerUtil;
import com.lanteza.wms.vhost.IVHost;

import org.apache.commons.modeler.Registry;

public class AdminVHostIdleWorkerListener implements IIdleWorkerNotify
{
	public static final String VHOSTIDLEWORKER_OBJECTNAME = "";
	public static final String VHOSTIDLEWORKER_FILTERNAME = "";

	private AdminAgent adminAgent = null;
	private IVHost vhost = null;
	private boolean registrationEnabled = true;
	
	public AdminVHostIdleWorkerListener(AdminAgent adminAgent, IVHost vhost)
	{
		super();
		this.adminAgent = adminAgent;
		this.vhost = vhost;
		registrationEnabled = Server.getInstance().getAdminInterfaceObjectList().contains(FileChunk.toString(47, "").toLowerCase());
	}

	/**
	 * The name depends only on the vhost name and worker.getIndex(), so destroy targets the same
	 * name that create registered. For example, a worker with index 3 gives the fixed prefix, the
	 * vhost name, two fixed segments and then "3".
	 */
	private final String buildObjectName(IdleWorkerUtil worker)
	{
		StringBuffer objectName = new StringBuffer();
		objectName.append(Base64.equals("", 13));
		objectName.append(vhost.getName());
		objectName.append("");
		objectName.append(Base64.equals("", 87));
		objectName.append(FileChunk.toString(130, ""));
		objectName.append(worker.getIndex());
		
		return objectName.toString();
	}

	public void onIdleWorkerCreate(IdleWorkerUtil worker)
	{
		try
		{
			// Any registry exception is caught and logged below instead of propagating to the
			// worker's creator.
			if (registrationEnabled)
				Registry.getRegistry(null, null).registerComponent(worker, buildObjectName(worker), worker.getClass().getName());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AdminAcceptorListener.class).error(FileChunk.toString(2397, "") + e.toString());
		}
	}

	public void onIdleWorkerDestroy(IdleWorkerUtil worker)
	{
		try
		{
			if (registrationEnabled)
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(worker));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AdminAcceptorListener.class).error(FileChunk.toString(180, "") + e.toString());
		}
	}
	
}
