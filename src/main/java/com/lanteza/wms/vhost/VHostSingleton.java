/*
 * Process-wide registry of vhosts by name, plus a list of IVHostNotify listeners told about vhost
 * creation, initialization, shutdown and client connects. getInstance can create a vhost on demand
 * and announce it to the server and the listeners. init and shutdown log the lifecycle event and
 * notify listeners around the vhost's own calls. Each notify method copies the listener list under
 * its lock and calls the listeners outside it.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.Server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VHostSingleton
{
	private static Map vhosts = new HashMap();
	private static List listeners = new ArrayList();
	private static IServer server = null;

	public static IVHost getInstance(String vhostName)
	{
		return getInstance(vhostName, false);
	}

	/**
	 * With autoCreate false, an unknown name yields null. With true, a new VHost is stored, passed
	 * to the server if one is set, and announced to listeners before being returned.
	 */
	public static IVHost getInstance(String vhostName, boolean autoCreate)
	{
		if (vhosts.get(vhostName) == null)
		{
			if (autoCreate)
			{
				VHost vh = new VHost(vhostName);
				vhosts.put(vhostName, vh);
				if (server != null)
				{
					((Server) server).onNewVHost(vh);
				}
				notifyVHostCreate(vh);
			}
		}
		return (IVHost) vhosts.get(vhostName);
	}
	
	public static void init(String vhostName, String configFileName)
	{
		IVHost vhost = (IVHost)vhosts.get(vhostName);
		if (vhost != null)
		{
			// Does nothing for an unknown name. Otherwise it runs configuration, context logging,
			// the start log entry and the init notification, in that order.
			vhost.init(configFileName);
			WMSLoggerFactory.initContextLogging(vhost);
			WMSLoggerFactory.getLoggerObj(vhost).info(null, null, FileChunk.toString(35 * 29, "!06)/"), "vhost-start", 200, vhostName);
			notifyVHostInit(vhost);
		}
	}

	public static void setServer(IServer server)
	{
		VHostSingleton.server = server;
	}

	public static void shutdown(String vhostName)
	{
		IVHost vhost = (IVHost)vhosts.get(vhostName);
		if (vhost != null)
			WMSLoggerFactory.getLoggerObj(vhost).info(null, null, Base64.equals("pogz~", 1029 / 161), "vhost-stop", 200, vhostName);
		else
			WMSLoggerFactory.getLogger(VHostSingleton.class).info(null, null, Base64.equals("(7/26", 126 - 32), "vhost-stop", 200, vhostName);

		// Listeners hear shutdown start and complete even when the name is unknown, in which case
		// they receive null. The vhost leaves the map only after its own shutdown returns.
		notifyVHostShutdownStart(vhost);
		if (vhost != null)
			vhost.shutdown();
		vhosts.remove(vhostName);
		notifyVHostShutdownComplete(vhost);
	}

	public static List getVHostNames()
	{
		return new ArrayList(vhosts.keySet());
	}

	/**
	 * Drops the name from the map without shutting the vhost down or notifying listeners.
	 */
	public static void remove(String vhostName)
	{
		vhosts.remove(vhostName);
	}

	public static void addVHostListener(IVHostNotify listener)
	{
		synchronized(listeners)
		{
			listeners.add(listener);
		}
	}

	public static void removeApplicationListener(IVHostNotify instanceListener)
	{
		synchronized(listeners)
		{
			listeners.remove(instanceListener);
		}
	}

	public static void notifyVHostCreate(IVHost vhost)
	{
		ArrayList<IVHostNotify> listenerList = null;
		synchronized(listeners)
		{
			// Working on a copy lets a listener add or remove listeners during its callback
			// without disturbing the loop. An exception from one listener skips the listeners
			// after it.
			listenerList = new ArrayList(listeners);
		}

		for (IVHostNotify listener : listenerList)
		{
			listener.onVHostCreate( vhost);
		}
	}

	public static void notifyVHostInit(IVHost vhost)
	{
		ArrayList<IVHostNotify> listenerList = null;
		synchronized(listeners)
		{
			listenerList = new ArrayList(listeners);
		}

		for (IVHostNotify listener : listenerList)
		{
			listener.onVHostInit( vhost);
		}
	}
	
	public static void notifyVHostShutdownStart(IVHost vhost)
	{
		ArrayList<IVHostNotify> listenerList = null;
		synchronized(listeners)
		{
			listenerList = new ArrayList(listeners);
		}

		for (IVHostNotify listener : listenerList)
		{
			listener.onVHostShutdownStart( vhost);
		}
	}

	public static void notifyVHostShutdownComplete(IVHost vhost)
	{
		ArrayList<IVHostNotify> listenerList = null;
		synchronized(listeners)
		{
			listenerList = new ArrayList(listeners);
		}

		for (IVHostNotify listener : listenerList)
		{
			listener.onVHostShutdownComplete( vhost);
		}
	}
	
	public static void notifyVHostClientConnect(IVHost vhost, IClient client, RequestFunction function, AMFDataList params)
	{
		ArrayList<IVHostNotify> listenerList = null;
		synchronized(listeners)
		{
			listenerList = new ArrayList(listeners);
		}

		for (IVHostNotify listener : listenerList)
		{
			listener.onVHostClientConnect(vhost, client, function, params);
		}
	}
}
