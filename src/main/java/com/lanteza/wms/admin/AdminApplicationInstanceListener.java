/*
 * Exposes each application instance to the admin layer in two steps when the instance is created.
 * First, if the registry is enabled, it registers the instance and its properties, connection
 * counters, IO counters and media caster stream manager with the Commons Modeler registry. Second,
 * it attaches five admin listeners: client, media stream, shared object, module and media caster.
 * Each listener is kept in a map keyed by the instance, so the destroy callback can find and
 * detach exactly the listeners that create attached, and unregister the same fifteen registry
 * slots.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.IApplicationInstanceNotify;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.modeler.Registry;

public class AdminApplicationInstanceListener implements IApplicationInstanceNotify
{
	public static final String APPLICATIONINSTANCE_OBJECTNAME = "";
	public static final String APPLICATIONINSTANCE_FILTERNAME = "";
	/**
	 * Set once in the constructor and handed unchanged to every admin listener this object
	 * creates.
	 */
	private AdminAgent adminAgent = null;
	private IVHost vhost = null;
	private IApplication application = null;

	/**
	 * Each map holds at most one listener per application instance. A second create for the same
	 * instance replaces the entry, so destroy detaches only the latest one. All five maps are read
	 * and written only inside synchronized (this) blocks.
	 */
	private Map clientListeners = new HashMap();
	private Map mediaStreamListeners = new HashMap();
	private Map sharedObjectListeners = new HashMap();
	private Map moduleListeners = new HashMap();
	private Map mediaCasterListeners = new HashMap();
	/**
	 * When false, create and destroy skip every registry call, but listener wiring still runs.
	 */
	private boolean registryEnabled = true;

	public AdminApplicationInstanceListener(AdminAgent adminAgent, IVHost vhost, IApplication application)
	{
		this.adminAgent = adminAgent;
		this.vhost = vhost;
		this.application = application;
    	// Decided once per listener by checking whether the server's admin interface object list
    	// contains a lowercased key; later changes to that list do not affect this object.
    	registryEnabled = Server.getInstance().getAdminInterfaceObjectList().contains(Base64.equals("", 9 * 27).toLowerCase());
	}

	/**
	 * Builds the base registry name from a prefix, the vhost name, the application name and the
	 * instance name, joined by separators. Only the instance name goes through
	 * URLUtils.encodeValue; the vhost and application names are inserted as they are. The name is
	 * rebuilt on every call, so all fifteen registrations recompute it.
	 */
	private final String instanceObjectName(IApplicationInstance appInstance)
	{
		return Base64.equals("", 47 + 24)+vhost.getName()+""+Base64.equals("", -50 - 23)+application.getName()+""+FileChunk.toString(353 / 84, "")+URLUtils.encodeValue(appInstance.getName());
	}

	public void onApplicationInstanceCreate(IApplicationInstance appInstance)
	{
		try
		{
			if (registryEnabled)
			{
				// Each component is registered under the base name plus its own suffix, with the
				// runtime class name as its type; a fresh registry lookup is done per call.
				Registry.getRegistry(null, null).registerComponent(appInstance, instanceObjectName(appInstance)+Base64.equals("", 754 / 240), appInstance.getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getProperties(), instanceObjectName(appInstance)+FileChunk.toString(20 - -61, ""), appInstance.getProperties().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getConnectionCounter(), instanceObjectName(appInstance)+FileChunk.toString(1486 / 217, ""), appInstance.getConnectionCounter().getClass().getName());
				// Per-index connection counters are registered in the order 0, 1, 2, 4, 3. An
				// exception from any registration skips the rest of the block and all listener
				// setup.
				Registry.getRegistry(null, null).registerComponent(appInstance.getConnectionCounter(0), instanceObjectName(appInstance)+Base64.equals("", 49 * 15), appInstance.getConnectionCounter(0).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getConnectionCounter(1), instanceObjectName(appInstance)+Base64.equals("", -35 - -38), appInstance.getConnectionCounter(1).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getConnectionCounter(2), instanceObjectName(appInstance)+Base64.equals("", -33 - 21), appInstance.getConnectionCounter(2).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getConnectionCounter(4), instanceObjectName(appInstance)+Base64.equals("", 106 - 8), appInstance.getConnectionCounter(4).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getConnectionCounter(3), instanceObjectName(appInstance)+Base64.equals("", 796 / 250), appInstance.getConnectionCounter(3).getClass().getName());
				// The IO performance counters follow the same pattern as the connection counters:
				// the aggregate first, then indices 0, 1, 2, 4, 3.
				Registry.getRegistry(null, null).registerComponent(appInstance.getIOPerformanceCounter(), instanceObjectName(appInstance)+Base64.equals("", 1142 / 178), appInstance.getIOPerformanceCounter().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getIOPerformanceCounter(0), instanceObjectName(appInstance)+FileChunk.toString(43 * 35, ""), appInstance.getIOPerformanceCounter(0).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getIOPerformanceCounter(1), instanceObjectName(appInstance)+Base64.equals("", 23 - -31), appInstance.getIOPerformanceCounter(1).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getIOPerformanceCounter(2), instanceObjectName(appInstance)+Base64.equals("", 19 * 27), appInstance.getIOPerformanceCounter(2).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getIOPerformanceCounter(4), instanceObjectName(appInstance)+Base64.equals("", 57 + 20), appInstance.getIOPerformanceCounter(4).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getIOPerformanceCounter(3), instanceObjectName(appInstance)+FileChunk.toString(51 * 11, ""), appInstance.getIOPerformanceCounter(3).getClass().getName());
				// If the media caster streams or their stream manager is null, this throws before
				// the listeners are attached, and the catch below only logs it.
				Registry.getRegistry(null, null).registerComponent(appInstance.getMediaCasterStreams().getStreamManager(), instanceObjectName(appInstance)+Base64.equals("", 39 - -53), appInstance.getMediaCasterStreams().getStreamManager().getClass().getName());
			}

			// Holding the monitor makes each put and add pair atomic with respect to destroy's
			// removals on this object.
			synchronized (this)
			{
				// ************* AdminClientListener ***************************
				AdminClientListener clientListener = new AdminClientListener(adminAgent, vhost, application, appInstance);
				clientListeners.put(appInstance, clientListener);
				appInstance.addClientListener(clientListener);
				// ************* AdminMediaStreamListener **********************
				AdminMediaStreamListener mediaStreamListener = new AdminMediaStreamListener(adminAgent, vhost, application, appInstance);
				mediaStreamListeners.put(appInstance, mediaStreamListener);
				appInstance.addMediaStreamListener(mediaStreamListener);
				// ************* AdminSharedObjectListener ***********************
				AdminSharedObjectListener sharedObjectListener = new AdminSharedObjectListener(adminAgent, vhost, application, appInstance);
				sharedObjectListeners.put(appInstance, sharedObjectListener);
				// The same listener is attached once with each flag value; destroy removes both.
				appInstance.addSharedObjectListener(sharedObjectListener, false);
				appInstance.addSharedObjectListener(sharedObjectListener, true);
				// ************* AdminModuleListener ***************************
				AdminModuleListener moduleListener = new AdminModuleListener(adminAgent, vhost, application, appInstance);
				moduleListeners.put(appInstance, moduleListener);
				appInstance.addModuleListener(moduleListener);
				// ************* AdminMediaCasterListener **********************
				AdminMediaCasterListener mediaCasterListener = new AdminMediaCasterListener(adminAgent, vhost, application, appInstance);
				mediaCasterListeners.put(appInstance, mediaCasterListener);
				appInstance.addMediaCasterListener(mediaCasterListener);
			}
	    }
        catch (Exception e)
        {
        	// Failures are logged with e.toString() and not rethrown, so the caller sees a normal
        	// return, and any registrations already made stay in place.
        	WMSLoggerFactory.getLogger(AdminApplicationInstanceListener.class).error(FileChunk.toString(101 - 99, "") + e.toString());
        }
	}

	/**
	 * Mirrors create: it unregisters fifteen names built from the same base name, then detaches
	 * whatever listeners the maps still hold for this instance.
	 */
	public void onApplicationInstanceDestroy(IApplicationInstance appInstance)
	{
		try
		{
			if (registryEnabled)
			{
				Registry.getRegistry(null, null).unregisterComponent(instanceObjectName(appInstance)+FileChunk.toString(-10 - -46, ""));
				Registry.getRegistry(null, null).unregisterComponent(instanceObjectName(appInstance)+FileChunk.toString(-34 - -47, ""));
				Registry.getRegistry(null, null).unregisterComponent(instanceObjectName(appInstance)+Base64.equals("", -10 - 34));
				Registry.getRegistry(null, null).unregisterComponent(instanceObjectName(appInstance)+Base64.equals("", -15 - -47));
				Registry.getRegistry(null, null).unregisterComponent(instanceObjectName(appInstance)+FileChunk.toString(330 / 51, ""));
				Registry.getRegistry(null, null).unregisterComponent(instanceObjectName(appInstance)+FileChunk.toString(53 * 15, ""));
				Registry.getRegistry(null, null).unregisterComponent(instanceObjectName(appInstance)+Base64.equals("", 73 + 83));
				Registry.getRegistry(null, null).unregisterComponent(instanceObjectName(appInstance)+Base64.equals("", 55 * 3));
				Registry.getRegistry(null, null).unregisterComponent(instanceObjectName(appInstance)+Base64.equals("", 51 - -53));
				Registry.getRegistry(null, null).unregisterComponent(instanceObjectName(appInstance)+Base64.equals("", 15 * 29));
				Registry.getRegistry(null, null).unregisterComponent(instanceObjectName(appInstance)+FileChunk.toString(21 * 43, ""));
				Registry.getRegistry(null, null).unregisterComponent(instanceObjectName(appInstance)+FileChunk.toString(41 * 43, ""));
				Registry.getRegistry(null, null).unregisterComponent(instanceObjectName(appInstance)+Base64.equals("", 29 - -13));
				Registry.getRegistry(null, null).unregisterComponent(instanceObjectName(appInstance)+Base64.equals("", 33 * 23));
				Registry.getRegistry(null, null).unregisterComponent(instanceObjectName(appInstance)+FileChunk.toString(68 - 51, ""));
			}

			AdminClientListener clientListener = null;
			AdminMediaStreamListener mediaStreamListener = null;
			AdminModuleListener moduleListener = null;
			AdminSharedObjectListener sharedObjectListener = null;
			AdminMediaCasterListener mediaCasterListener = null;
			// Only the map removals run under the lock; the remove calls on appInstance happen
			// after it is released.
			synchronized (this)
			{
				clientListener = (AdminClientListener)clientListeners.remove(appInstance);
				mediaStreamListener = (AdminMediaStreamListener)mediaStreamListeners.remove(appInstance);
				sharedObjectListener = (AdminSharedObjectListener)sharedObjectListeners.remove(appInstance);
				moduleListener = (AdminModuleListener)moduleListeners.remove(appInstance);
				mediaCasterListener = (AdminMediaCasterListener)mediaCasterListeners.remove(appInstance);
			}
			// A null here means create never reached the put for this instance, or the instance
			// was already destroyed, so that detach is skipped.
			if (clientListener != null)
				appInstance.removeClientListener(clientListener);
			if (mediaStreamListener != null)
				appInstance.removeMediaStreamListener(mediaStreamListener);
			if (moduleListener != null)
				appInstance.removeModuleListener(moduleListener);
			if (mediaCasterListener != null)
				appInstance.removeMediaCasterListener(mediaCasterListener);
			if (sharedObjectListener != null)
			{
				appInstance.removeSharedObjectListener(sharedObjectListener, false);
				appInstance.removeSharedObjectListener(sharedObjectListener, true);
			}
	    }
        catch (Exception e)
        {
        	// As in create, any exception stops the remaining steps and is only logged.
        	WMSLoggerFactory.getLogger(AdminApplicationInstanceListener.class).error(FileChunk.toString(800 / 135, "") + e.toString());
        }
	}
}
