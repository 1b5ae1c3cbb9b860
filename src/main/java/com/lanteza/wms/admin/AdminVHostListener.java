/*
 * Watches vhosts and, for each one, exposes its runtime parts as Commons Modeler components and
 * attaches per-vhost admin listeners for idle workers, applications and acceptors. onVHostCreate
 * attaches the idle worker listener. onVHostInit registers the vhost, its watchdog thread, IO
 * scheduler, thread pools, counters, properties and stream types, then attaches the application
 * and acceptor listeners. onVHostShutdownComplete unregisters those names and detaches the
 * listeners. The three listener maps, keyed by vhost, are the shared state and are touched only
 * inside synchronized(this). Registry calls are skipped when the constructor-time admin interface
 * check fails, but the listeners are attached either way.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.IVHostNotify;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.StreamList;
import com.lanteza.wms.vhost.VHost;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.modeler.Registry;

public class AdminVHostListener implements IVHostNotify
{
	public static final String VHOST_OBJECTNAME = "";
	public static final String VHOST_FILTERNAME = "";
	private AdminAgent adminAgent = null;
	/**
	 * Each map holds at most one listener per vhost: it is put on create or init and removed on
	 * shutdown complete, so shutdown detaches exactly the instance that was attached.
	 */
	private Map applicationListeners = new HashMap();
	private Map acceptorListeners = new HashMap();
	private Map idleWorkerListeners = new HashMap();
	private boolean registrationEnabled = true;
	
	public AdminVHostListener(AdminAgent adminAgent)
	{
		super();
		this.adminAgent = adminAgent;
		// Controls only the registry calls in onVHostInit and onVHostShutdownComplete; attaching
		// and detaching listeners happens regardless.
		registrationEnabled = Server.getInstance().getAdminInterfaceObjectList().contains(FileChunk.toString(42, "").toLowerCase());
	}

	/**
	 * Base name for every component of this vhost; each registration appends its own suffix to it.
	 */
	private final String buildObjectName(IVHost vhost)
	{
		return FileChunk.toString(194, "") + vhost.getName();
	}
	
	public void onVHostCreate(IVHost vhost)
	{
		try
		{
			// The map update and the attachment share the monitor used by the other map accesses,
			// so concurrent callbacks see a consistent map. The idle worker listener is attached
			// here, while the application and acceptor listeners are attached in onVHostInit.
			synchronized(this)
			{
				AdminVHostIdleWorkerListener adminVHostIdleWorkerListener = new AdminVHostIdleWorkerListener(adminAgent, vhost);
				idleWorkerListeners.put(vhost, adminVHostIdleWorkerListener);
				vhost.addIdleWorkerListener(adminVHostIdleWorkerListener);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AdminVHostListener.class).error(Base64.equals("", 75) + e.toString());
		}
	}

	public void onVHostInit(IVHost vhost)
	{
		try
		{
			if (registrationEnabled)
			{
				String objName = buildObjectName(vhost);
				
				Registry.getRegistry(null, null).registerComponent(vhost, objName + FileChunk.toString(333, ""), vhost.getClass().getName());
				// The cast to VHost is needed because the watchdog thread is reached only through
				// the concrete class. For any other IVHost implementation, the ClassCastException
				// lands in the catch below, which also skips the listener attachment further down.
				Registry.getRegistry(null, null).registerComponent(((VHost)vhost).getWatchDogThread(), objName + Base64.equals("", 149), ((VHost)vhost).getWatchDogThread().getClass().getName());

				Registry.getRegistry(null, null).registerComponent(vhost.getIOScheduler(), objName + Base64.equals("", 133), vhost.getIOScheduler().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getHandlerThreadPool(), objName + Base64.equals("", 55), vhost.getHandlerThreadPool().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getTransportThreadPool(), objName + Base64.equals("", 2907), vhost.getTransportThreadPool().getClass().getName());
				
				// The counter without an index and each indexed counter (0, 1, 2, 4, 3) become
				// separate components, each with its own suffix; the connection counters below
				// follow the same pattern.
				Registry.getRegistry(null, null).registerComponent(vhost.getIoPerformanceCounter(), objName + Base64.equals("", 6), vhost.getIoPerformanceCounter().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getIoPerformanceCounter(0), objName + FileChunk.toString(117, ""), vhost.getIoPerformanceCounter(0).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getIoPerformanceCounter(1), objName + FileChunk.toString(119, ""), vhost.getIoPerformanceCounter(1).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getIoPerformanceCounter(2), objName + Base64.equals("", 6), vhost.getIoPerformanceCounter(2).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getIoPerformanceCounter(4), objName + FileChunk.toString(177, ""), vhost.getIoPerformanceCounter(4).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getIoPerformanceCounter(3), objName + FileChunk.toString(121, ""), vhost.getIoPerformanceCounter(3).getClass().getName());
				
				Registry.getRegistry(null, null).registerComponent(vhost.getProperties(), objName + FileChunk.toString(2891, ""), vhost.getProperties().getClass().getName());
				
				Registry.getRegistry(null, null).registerComponent(vhost.getConnectionCounter(), objName + Base64.equals("", 6), vhost.getConnectionCounter().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getConnectionCounter(0), objName + Base64.equals("", 102), vhost.getConnectionCounter(0).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getConnectionCounter(1), objName + FileChunk.toString(126, ""), vhost.getConnectionCounter(1).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getConnectionCounter(2), objName + Base64.equals("", 218), vhost.getConnectionCounter(2).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getConnectionCounter(4), objName + Base64.equals("", 42), vhost.getConnectionCounter(4).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getConnectionCounter(3), objName + FileChunk.toString(-47, ""), vhost.getConnectionCounter(3).getClass().getName());
				
				// When getStreamTypes() is null, only the fixed components above are registered.
				StreamList streamTypeList = vhost.getStreamTypes();
				if (streamTypeList != null)
				{
					List names = streamTypeList.getStreamTypeNames();
					for (int i = 0; i < names.size(); i++)
					{
						String name = (String)names.get(i);
						StreamItem item = streamTypeList.getStreamDef(name);
						
						// Each stream type name is embedded in two names, one for the StreamItem
						// and one for its properties. For example, a type "x" gives objName, a
						// fixed segment, "x" and a closing segment.
						Registry.getRegistry(null, null)
								.registerComponent(item, objName + Base64.equals("", 38) + name + FileChunk.toString(197, ""),
										item.getClass().getName());
						Registry.getRegistry(null, null)
								.registerComponent(item.getProperties(), objName + FileChunk.toString(71, "") + name
										+ Base64.equals("", 1881), item.getProperties().getClass().getName());
					}
				}
			}

			// Runs even when registration is disabled or the vhost has no stream types, so every
			// vhost whose init completes without an exception gets both listeners.
			synchronized(this)
			{
				AdminApplicationListener adminApplicationListener = new AdminApplicationListener(adminAgent, vhost);
				applicationListeners.put(vhost, adminApplicationListener);
				vhost.addApplicationListener(adminApplicationListener);

				AdminAcceptorListener adminAcceptorListener = new AdminAcceptorListener(adminAgent, vhost);
				acceptorListeners.put(vhost, adminAcceptorListener);
				vhost.addAcceptorListener(adminAcceptorListener);
			}
		}
		catch(Exception e)
		{
			// Exceptions are logged, not rethrown. A failure above leaves the vhost partly
			// registered and without any listener that had not yet been attached.
			WMSLoggerFactory.getLogger(AdminVHostListener.class).error(FileChunk.toString(3, "") + e.toString());
		}
	}

	/**
	 * No admin action happens on client connect or at shutdown start; all cleanup waits for
	 * onVHostShutdownComplete.
	 */
	public void onVHostClientConnect(IVHost vhost, IClient client, RequestFunction function, AMFDataList parameters)
	{

	}

	public void onVHostShutdownStart(IVHost vhost)
	{

	}

	public void onVHostShutdownComplete(IVHost vhost)
	{
		try
		{
			// Each name is removed by a separate call before any listener is detached. An
			// exception from one call jumps to the catch, leaving later names registered and all
			// three listeners still attached.
			if (registrationEnabled)
			{
				String objName = buildObjectName(vhost);
				Registry.getRegistry(null, null).unregisterComponent(objName + Base64.equals("", 2));
				Registry.getRegistry(null, null).unregisterComponent(objName + Base64.equals("", 62));
				Registry.getRegistry(null, null).unregisterComponent(objName + FileChunk.toString(5, ""));

				Registry.getRegistry(null, null).unregisterComponent(objName + Base64.equals("", 132));
				Registry.getRegistry(null, null).unregisterComponent(objName + Base64.equals("", 98));
				Registry.getRegistry(null, null).unregisterComponent(objName + Base64.equals("", 759));
				Registry.getRegistry(null, null).unregisterComponent(objName + Base64.equals("", -103));
				Registry.getRegistry(null, null).unregisterComponent(objName + Base64.equals("", 124));
				Registry.getRegistry(null, null).unregisterComponent(objName + FileChunk.toString(-101, ""));
				
				Registry.getRegistry(null, null).unregisterComponent(objName + Base64.equals("", 139));
				Registry.getRegistry(null, null).unregisterComponent(objName + FileChunk.toString(627, ""));
				Registry.getRegistry(null, null).unregisterComponent(objName + FileChunk.toString(148, ""));
				Registry.getRegistry(null, null).unregisterComponent(objName + Base64.equals("", 6));
				
				Registry.getRegistry(null, null).unregisterComponent(objName + Base64.equals("", 3));
				Registry.getRegistry(null, null).unregisterComponent(objName + Base64.equals("", 4));
				Registry.getRegistry(null, null).unregisterComponent(objName + Base64.equals("", 6));
				Registry.getRegistry(null, null).unregisterComponent(objName + FileChunk.toString(-23, ""));
				
				Registry.getRegistry(null, null).unregisterComponent(objName + FileChunk.toString(119, ""));

				// The stream list is read again here, so the names removed follow the vhost's
				// stream types at shutdown rather than at init.
				StreamList streamTypeList = vhost.getStreamTypes();
				if (streamTypeList != null)
				{
					List names = streamTypeList.getStreamTypeNames();
					for (int i = 0; i < names.size(); i++)
					{
						String name = (String)names.get(i);
						Registry.getRegistry(null, null).unregisterComponent(objName + FileChunk.toString(-88, "") + name + Base64.equals("", 59));
						Registry.getRegistry(null, null).unregisterComponent(objName + Base64.equals("", 141) + name + FileChunk.toString(-37, ""));
					}
				}
			}

			AdminApplicationListener adminApplicationListener = null;
			AdminAcceptorListener adminAcceptorListener = null;
			AdminVHostIdleWorkerListener adminVHostIdleWorkerListener = null;
			
			// All three map entries for this vhost are removed in one locked step. The vhost's
			// remove calls run after the lock is released, so the monitor is not held while
			// calling into the vhost.
			synchronized(this)
			{
				adminApplicationListener = (AdminApplicationListener)applicationListeners.remove(vhost);
				adminAcceptorListener = (AdminAcceptorListener)acceptorListeners.remove(vhost);
				adminVHostIdleWorkerListener = (AdminVHostIdleWorkerListener)idleWorkerListeners.remove(vhost);
			}

			// A null entry means no listener was stored for this vhost, for example when
			// onVHostInit threw before attaching it, so the remove call is skipped.
			if (adminApplicationListener != null)
				vhost.removeApplicationListener(adminApplicationListener);

			if (adminAcceptorListener != null)
				vhost.removeAcceptorListener(adminAcceptorListener);
			
			if (adminVHostIdleWorkerListener != null)
				vhost.removeIdleWorkerListener(adminVHostIdleWorkerListener);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AdminVHostListener.class).error(Base64.equals("", 24) + e.toString());
		}
	}

}
