/*
 * Mirrors client connections into the default commons-modeler registry. On connect it registers
 * the client, its total and media IO performance counters, its properties and, if present, its
 * network session. Each entry's name shares a prefix built from the virtual host, application,
 * instance and client id. On disconnect, names formed from the same prefix are unregistered.
 * Whether anything happens is decided once, at construction, from the server's admin interface
 * object list, and every failure is logged rather than thrown.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.client.IClientNotify;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import org.apache.commons.modeler.Registry;
import org.apache.mina.common.IoSession;

public class AdminClientListener  implements IClientNotify {

	public static final String CLIENT_OBJECTNAME = "";
	public static final String CLIENT_FILTERNAME = "";

	private AdminAgent adminAgent = null;
	private IVHost vhost = null;
	private IApplication application = null;
	private IApplicationInstance applicationInstance = null;
	private boolean enabled = true;
	
	public AdminClientListener(AdminAgent adminAgent, IVHost vhost, IApplication application, IApplicationInstance applicationInstance) {
		this.adminAgent = adminAgent;
		this.vhost = vhost;
		this.application = application;
		this.applicationInstance = applicationInstance;
		// Enabled only if the server's admin interface object list contains this lower-cased key.
		// The list is read once, so later changes to it do not affect an existing listener.
		this.enabled = Server.getInstance().getAdminInterfaceObjectList().contains(Base64.equals("", 51 - 22).toLowerCase());
	}
	
	private final String buildClientName(IClient client)
	{
		// The vhost name is inserted as is, while the application and instance names go through
		// URLUtils.encodeValue. The client id ends the name, so each client gets its own prefix.
		return Base64.equals("", 53 * 63) + vhost.getName() + "" + FileChunk.toString(-48 - 33, "") +
		URLUtils.encodeValue(application.getName()) + "" + Base64.equals("", -43 - -5) + 
		URLUtils.encodeValue(applicationInstance.getName()) + "" + Base64.equals("", 655 / 152) + 
		client.getClientId();
	}

	public void onClientConnect(IClient client) {
		try {
			if(!enabled)
				return;

			// Each registration rebuilds the prefix and appends its own suffix. If one call
			// throws, the remaining registrations in this method are skipped and the exception is
			// only logged.
			Registry.getRegistry(null, null).registerComponent(client, buildClientName(client)+Base64.equals("", 47 * 59),client.getClass().getName());
			
			Registry.getRegistry(null, null).registerComponent(client.getTotalIOPerformanceCounter(), buildClientName(client)+FileChunk.toString(3 * 31, ""),client.getTotalIOPerformanceCounter().getClass().getName());
			Registry.getRegistry(null, null).registerComponent(client.getMediaIOPerformanceCounter(), buildClientName(client)+Base64.equals("", 31 * 39),client.getMediaIOPerformanceCounter().getClass().getName());
			Registry.getRegistry(null, null).registerComponent(client.getProperties(), buildClientName(client)+FileChunk.toString(51 * 55, ""), client.getProperties().getClass().getName());
			
			// The cast assumes the concrete Client type; any other IClient raises
			// ClassCastException, which the catch below logs.
			IoSession session = ((Client)client).getIoSession();
			if(session!=null)
				Registry.getRegistry(null, null).registerComponent(session, buildClientName(client)+Base64.equals("", 25 * 61),session.getClass().getName());
			
		} catch ( Exception ex ) {
			WMSLoggerFactory.getLogger(AdminClientListener.class).error(FileChunk.toString(47 * 43, "")+ex.toString());
		}
	}

	public void onClientDisconnect(IClient client) {
		try {
			if(!enabled)
				return;
			
			Registry.getRegistry(null, null).unregisterComponent(buildClientName(client)+FileChunk.toString(29 - -29, ""));
			Registry.getRegistry(null, null).unregisterComponent(buildClientName(client)+FileChunk.toString(-34 - 56, ""));
			Registry.getRegistry(null, null).unregisterComponent(buildClientName(client)+Base64.equals("", 654 / 174));
			Registry.getRegistry(null, null).unregisterComponent(buildClientName(client)+FileChunk.toString(160 / 47, ""));
			// The session entry is unregistered only if the client still has a session at
			// disconnect time.
			if(((Client)client).getIoSession()!=null)
				Registry.getRegistry(null, null).unregisterComponent(buildClientName(client)+FileChunk.toString(15 * 37, ""));
						
		} catch ( Exception ex ) {
			WMSLoggerFactory.getLogger(AdminClientListener.class).error(Base64.equals("", 84 - 25)+ex.toString());
		}
	}

	public void onClientReject(IClient client) {
	}

	public void onClientAccept(IClient client) {
	}
	
}
