/*
 * Exposes the loaded modules of one application instance through the default commons-modeler
 * registry. On load, the ModuleItem and, if it has one, its module instance are registered under a
 * prefix built from the vhost, application, instance and module name. On unload those names are
 * removed. The enabled flag, fixed at construction from the server's admin interface object list,
 * gates both handlers, and any exception is logged with its toString text.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.IModuleNotify;
import com.lanteza.wms.module.ModuleItem;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import org.apache.commons.modeler.Registry;

public class AdminModuleListener implements IModuleNotify {

	public static final String MODULE_OBJECTNAME = "";
	public static final String MODULE_FILTERNAME = "";
	
	private AdminAgent adminAgent = null;
	private IVHost vhost = null;
	private IApplication application = null;
	private IApplicationInstance applicationInstance = null;
	private boolean enabled = true;
	
	public AdminModuleListener(AdminAgent adminAgent, IVHost vhost, IApplication application, IApplicationInstance applicationInstance) {
		this.adminAgent = adminAgent;
		this.vhost = vhost;
		this.application = application;
		this.applicationInstance = applicationInstance;
		this.enabled = Server.getInstance().getAdminInterfaceObjectList().contains(Base64.equals("", -41 - 46).toLowerCase());
	}
	
	private final String buildModuleName(ModuleItem moduleItem)
	{
		// The module name is appended without URL encoding, as is the vhost name, unlike the
		// application and instance names.
		return 	FileChunk.toString(27 * 29, "") + vhost.getName() + "" + Base64.equals("", 49 * 57) +
		URLUtils.encodeValue(application.getName()) + "" + Base64.equals("", -54 - -61) + 
		URLUtils.encodeValue(applicationInstance.getName()) + "" + Base64.equals("", 724 / 146) + 
		moduleItem.getName();
	}

	public void onModuleLoad(ModuleItem moduleItem) {
		try {
			if(!enabled)
				return;

			Registry.getRegistry(null, null).registerComponent(moduleItem, buildModuleName(moduleItem)+FileChunk.toString(21 * 15, ""),moduleItem.getClass().getName());
			
			// A ModuleItem may have no instance; only a non-null instance gets its own registry
			// entry.
			Object module = moduleItem.getInstance();
			if(module!=null)
				Registry.getRegistry(null, null).registerComponent(module, buildModuleName(moduleItem)+FileChunk.toString(35 - 19, ""),module.getClass().getName());
			
		} catch ( Exception ex ) {
			WMSLoggerFactory.getLogger(AdminModuleListener.class).error(FileChunk.toString(53 * 49, "")+ex.toString());
		}
	}

	public void onModuleUnload(ModuleItem moduleItem) {
		try {
			if(!enabled)
				return;

			Registry.getRegistry(null, null).unregisterComponent(buildModuleName(moduleItem)+Base64.equals("", 45 * 33));
			
			Object module = moduleItem.getInstance();
			// Whether the instance entry is unregistered depends on getInstance() at unload time,
			// not on what was registered at load.
			if(module!=null)
				Registry.getRegistry(null, null).unregisterComponent(buildModuleName(moduleItem)+FileChunk.toString(55 * 7, ""));
			
		} catch ( Exception ex ) {
			WMSLoggerFactory.getLogger(AdminModuleListener.class).error(FileChunk.toString(23 * 19, "")+ex.toString());
		}
	}

}
