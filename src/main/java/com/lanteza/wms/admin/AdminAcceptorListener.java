/*
 * Mirrors a virtual host's bound ports in the JMX registry. When an acceptor is created, its
 * HostPort is registered as a managed component; when it is destroyed, the same object name is
 * unregistered. Whether anything is registered is fixed at construction from the server's admin
 * interface object list. The name is rebuilt on each call, so the vhost name and the host port
 * text must be the same at destroy as at create.
 */
package com.lanteza.wms.admin;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IAcceptorNotify;
import com.lanteza.wms.vhost.IVHost;

import java.util.Map;

import org.apache.commons.modeler.Registry;

/**
 * Registers each host port a virtual host binds with the JMX registry while it is bound.
 */
public class AdminAcceptorListener implements IAcceptorNotify
{
	public static final String ACCEPTOR_OBJECTNAME = "com.lanteza.wms:type=Acceptor,vhost=";
	public static final String ACCEPTOR_FILTERNAME = "acceptor";

	private AdminAgent adminAgent = null;
	private IVHost vhost = null;
	private boolean registrationEnabled = true;

	public AdminAcceptorListener(AdminAgent adminAgent, IVHost vhost)
	{
		this.adminAgent = adminAgent;
		this.vhost = vhost;
		// This is read once here, so later changes to the admin object list do not affect this
		// listener.
		registrationEnabled = Server.getInstance().getAdminInterfaceObjectList().contains(ACCEPTOR_FILTERNAME);
	}

	private final String buildObjectName(HostPort hostPort)
	{
		return ACCEPTOR_OBJECTNAME + vhost.getName() + ",name=" + hostPort.toString(true);
	}

	public void onAcceptorCreate(HostPort hostPort, Map acceptorIha)
	{
		try
		{
			if (registrationEnabled)
				Registry.getRegistry(null, null).registerComponent(hostPort, buildObjectName(hostPort), hostPort.getClass().getName());
		}
		catch(Exception e)
		{
			// Registry failures are only logged, so this callback does not throw to its caller.
			WMSLoggerFactory.getLogger(AdminAcceptorListener.class).error("AdminAcceptorListener.onAcceptorCreate: " + e.toString());
		}
	}

	public void onAcceptorDestroy(HostPort hostPort, Map acceptorIha)
	{
		try
		{
			if (registrationEnabled)
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(hostPort));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AdminAcceptorListener.class).error("AdminAcceptorListener.onAcceptorDestroy: " + e.toString());
		}
	}
}
