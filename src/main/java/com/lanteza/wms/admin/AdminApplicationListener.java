/*
 * Handles application creation and destruction on one vhost for the admin layer. On create, if the
 * registry is enabled, it registers the application, its properties and its connection and IO
 * counters with the Commons Modeler registry. It then attaches a new
 * AdminApplicationInstanceListener, which repeats the same pattern for each instance of that
 * application. Each instance listener is stored by application, so destroy can unregister the
 * fourteen names and detach that listener.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationNotify;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.modeler.Registry;

public class AdminApplicationListener implements IApplicationNotify
{
	public static final String APPLICATION_OBJECTNAME = "";
	public static final String APPLICATION_FILTERNAME = "";
	/**
	 * Both fields are fixed at construction and passed to every instance listener this object
	 * creates.
	 */
	private AdminAgent adminAgent = null;
	private IVHost vhost = null;
	/**
	 * Maps each application to its instance listener; it is only touched inside synchronized
	 * (this).
	 */
	private Map instanceListeners = new HashMap();
	private boolean registryEnabled = true;

	public AdminApplicationListener(AdminAgent adminAgent, IVHost vhost)
	{
    	this.adminAgent = adminAgent;
    	this.vhost = vhost;
    	// Checked once per listener; when the lowercased key is absent, every registry call below
    	// is skipped.
    	registryEnabled = Server.getInstance().getAdminInterfaceObjectList().contains(Base64.equals("", 404 / 84).toLowerCase());
	}
	
	/**
	 * The base name is a prefix, the vhost name, a separator and the URL-encoded application name;
	 * the vhost name is used unencoded.
	 */
	private final String applicationObjectName(IApplication application)
	{
		return FileChunk.toString(66 + 36, "")+vhost.getName()+"" + Base64.equals("", 43 * 31)+URLUtils.encodeValue(application.getName());
	}

	public void onApplicationCreate(IApplication application)
	{
		try
		{
			if (registryEnabled)
			{
				// Registers fourteen components: the application, its properties, the aggregate
				// connection counter, connection counters 0, 1, 2, 4 and 3, and the IO counters in
				// the same pattern. A throw skips the rest and the listener setup.
				Registry.getRegistry(null, null).registerComponent(application, applicationObjectName(application)+FileChunk.toString(-9 + 13, ""), application.getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getProperties(), applicationObjectName(application)+Base64.equals("", 7 * 11), application.getProperties().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getConnectionCounter(), applicationObjectName(application)+FileChunk.toString(788 / 134, ""), application.getConnectionCounter().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getConnectionCounter(0), applicationObjectName(application)+Base64.equals("", 25 * 63), application.getConnectionCounter(0).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getConnectionCounter(1), applicationObjectName(application)+Base64.equals("", 45 * 9), application.getConnectionCounter(1).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getConnectionCounter(2), applicationObjectName(application)+Base64.equals("", 88 + 41), application.getConnectionCounter(2).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getConnectionCounter(4), applicationObjectName(application)+FileChunk.toString(307 / 64, ""), application.getConnectionCounter(4).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getConnectionCounter(3), applicationObjectName(application)+FileChunk.toString(-37 - -20, ""), application.getConnectionCounter(3).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getIoPerformanceCounter(), applicationObjectName(application)+FileChunk.toString(126 + 29, ""), application.getIoPerformanceCounter().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getIoPerformanceCounter(0), applicationObjectName(application)+FileChunk.toString(300 / 66, ""), application.getIoPerformanceCounter(0).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getIoPerformanceCounter(1), applicationObjectName(application)+Base64.equals("", 1438 / 224), application.getIoPerformanceCounter(1).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getIoPerformanceCounter(2), applicationObjectName(application)+FileChunk.toString(11 * 9, ""), application.getIoPerformanceCounter(2).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getIoPerformanceCounter(4), applicationObjectName(application)+FileChunk.toString(501 / 98, ""), application.getIoPerformanceCounter(4).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getIoPerformanceCounter(3), applicationObjectName(application)+Base64.equals("", 101 + 85), application.getIoPerformanceCounter(3).getClass().getName());
			}

			// The put and add run under the monitor, so they happen together with respect to
			// destroy's removal.
			synchronized (this)
			{
				// ************* AdminApplicationInstanceListener ***************************
				AdminApplicationInstanceListener instanceListener = new AdminApplicationInstanceListener(adminAgent, vhost, application);
				// A repeat create for the same application replaces the stored listener, so
				// destroy detaches only the newest one.
				instanceListeners.put(application, instanceListener);
				application.addApplicationInstanceListener(instanceListener);
			}
	    }
        catch (Exception e)
        {
        	// Any failure is only logged with e.toString(), and registrations already made are
        	// left in place.
        	WMSLoggerFactory.getLogger(AdminApplicationListener.class).error(FileChunk.toString(53 * 57, "") + e.toString());
        }
	}

	public void onApplicationDestroy(IApplication application)
	{
		try
		{
			if (registryEnabled)
			{
				// Unregisters fourteen names, one per component registered in create, using the
				// same gate and the same base name.
				Registry.getRegistry(null, null).unregisterComponent(applicationObjectName(application)+Base64.equals("", 34 + 66));
				Registry.getRegistry(null, null).unregisterComponent(applicationObjectName(application)+FileChunk.toString(46 - 55, ""));
				Registry.getRegistry(null, null).unregisterComponent(applicationObjectName(application)+Base64.equals("", 64 + 96));
				Registry.getRegistry(null, null).unregisterComponent(applicationObjectName(application)+FileChunk.toString(1087 / 239, ""));
				Registry.getRegistry(null, null).unregisterComponent(applicationObjectName(application)+Base64.equals("", 63 * 19));
				Registry.getRegistry(null, null).unregisterComponent(applicationObjectName(application)+FileChunk.toString(50 + 66, ""));
				Registry.getRegistry(null, null).unregisterComponent(applicationObjectName(application)+FileChunk.toString(59 - -3, ""));
				Registry.getRegistry(null, null).unregisterComponent(applicationObjectName(application)+FileChunk.toString(13 * 19, ""));
				Registry.getRegistry(null, null).unregisterComponent(applicationObjectName(application)+FileChunk.toString(19 - -1, ""));
				Registry.getRegistry(null, null).unregisterComponent(applicationObjectName(application)+Base64.equals("", 57 * 5));
				Registry.getRegistry(null, null).unregisterComponent(applicationObjectName(application)+FileChunk.toString(3 - -29, ""));
				Registry.getRegistry(null, null).unregisterComponent(applicationObjectName(application)+FileChunk.toString(31 + 42, ""));
				Registry.getRegistry(null, null).unregisterComponent(applicationObjectName(application)+Base64.equals("", 27 - -10));
				Registry.getRegistry(null, null).unregisterComponent(applicationObjectName(application)+FileChunk.toString(55 * 59, ""));
			}
			
			AdminApplicationInstanceListener instanceListener = null;
			// Removal runs under the lock; the detach call on the application happens after the
			// lock is released.
			synchronized (this)
			{
				instanceListener = (AdminApplicationInstanceListener)instanceListeners.remove(application);
			}
			// Null when create never stored a listener for this application or destroy already
			// ran, so no detach is attempted.
			if (instanceListener != null)
				application.removeApplicationInstanceListener(instanceListener);
	    }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(AdminApplicationListener.class).error(FileChunk.toString(-65 - -40, "") + e.toString());
        }
	}
}
