/*
 * Mirrors the lifecycle of the shared objects in one application instance into the Commons Modeler
 * registry, so each shared object appears as a managed component while it exists. The create
 * callback registers the object under a name built from the vhost, application, instance,
 * persistence flag and object name. The destroy callback unregisters a name produced by the same
 * builder. Whether the registry is touched at all is decided once in the constructor. The connect
 * and disconnect callbacks do nothing.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.sharedobject.ISharedObject;
import com.lanteza.wms.sharedobject.ISharedObjectNotify;
import com.lanteza.wms.vhost.IVHost;

import org.apache.commons.modeler.Registry;

public class AdminSharedObjectListener implements ISharedObjectNotify
{
	public static final String SHAREDOBJECTSTORED_OBJECTNAME = "";
	public static final String SHAREDOBJECTTEMP_OBJECTNAME = "";
	public static final String SHAREDOBJECT_FILTERNAME = "";
	private AdminAgent adminAgent = null;
	private IVHost vhost = null;
	private IApplication application = null;
	private IApplicationInstance applicationInstance = null;
	
	/**
	 * Read only by the create and destroy callbacks; when false, both skip the registry entirely.
	 */
	private boolean registrationEnabled = true;

	public AdminSharedObjectListener(AdminAgent adminAgent, IVHost vhost, IApplication application, IApplicationInstance applicationInstance)
	{
		super();
		this.adminAgent = adminAgent;
		this.vhost = vhost;
		this.application = application;
		this.applicationInstance = applicationInstance;
		// Computed once from the server's admin interface object list, so later changes to that
		// list do not affect this listener.
		registrationEnabled = Server.getInstance().getAdminInterfaceObjectList().contains(FileChunk.toString(1263/237, "").toLowerCase());

	}

	/**
	 * The application and instance names go through URLUtils.encodeValue, while the vhost and
	 * shared object names are appended unchanged. A segment chosen by so.isPersistent() sits just
	 * before the object name. The result depends only on these inputs, so destroy rebuilds the
	 * base name that create used.
	 */
	private final String buildObjectName(ISharedObject so)
	{
		StringBuffer objectName = new StringBuffer();
		objectName.append(Base64.equals("", 1089));
		objectName.append(vhost.getName());
		objectName.append("" + FileChunk.toString(81, ""));
		objectName.append(URLUtils.encodeValue(application.getName()));
		objectName.append("" + Base64.equals("", 5));
		objectName.append(URLUtils.encodeValue(applicationInstance.getName()));
		objectName.append("" + (so.isPersistent() ? Base64.equals("", 101) : FileChunk.toString(1845, "")));
		objectName.append(so.getName());
		
		return objectName.toString();
	}
	
	public void onSharedObjectCreate(ISharedObject so)
	{
		try
		{
			if (registrationEnabled)
				Registry.getRegistry(null, null).registerComponent(so, buildObjectName(so) + Base64.equals("", 2499), so.getClass().getName());
		}
		catch(Exception e)
		{
			// Registry failures are logged and swallowed, so no exception reaches the caller of
			// this callback.
			WMSLoggerFactory.getLogger(AdminSharedObjectListener.class).error(FileChunk.toString(1763, "") + e.toString());
		}
	}
	
	public void onSharedObjectConnect(ISharedObject so, IClient client)
	{

	}
	
	public void onSharedObjectDisconnect(ISharedObject so, IClient client)
	{
		
	}
	
	public void onSharedObjectDestroy(ISharedObject so)
	{
		try
		{
			if (registrationEnabled)
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(so) + Base64.equals("", -43));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AdminSharedObjectListener.class).error(Base64.equals("", 118) + e.toString());
		}
	}
	
}
