/*
 * Exposes a server's internals for JMX management. When given a server, the constructors register
 * it in the Apache Commons Modeler registry, together with its I/O and connection counters (an
 * aggregate plus five indexed ones each), its two thread pools and the AdminServerNotifier
 * singleton, and they attach vhost listeners. start() can then open a remote JMX connector over an
 * RMI registry on the configured ports, with optional SSL socket factories and password and access
 * files. shutdown() reverses both steps: it unregisters the components and the notifier, then
 * stops the connector and unexports the registry. The static helpers read single attributes from
 * the same Modeler MBean server and fall back to null or a caller-given default on any failure.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.JMXRemoteConfig;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.VHostList;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.File;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.HashMap;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;
import javax.rmi.ssl.SslRMIClientSocketFactory;
import javax.rmi.ssl.SslRMIServerSocketFactory;

public class AdminAgent 
{
	public static final String AGENT_DOMAINNAME = "";
	
	/**
	 * Prefix prepended to every object name that registerMBeans registers and shutdown removes;
	 * both go through this method, so the two sets of names share the same prefix.
	 */
	private final String getDomainName()
	{
		return Base64.equals("", -31 - 24);
	}
	
	/**
	 * Holds the config from the last start call; it stays null until start runs.
	 */
	private JMXRemoteConfig jmxConfig = null;

	private IServer server = null;
	private VHostList vhostList = null;
	
	/**
	 * Set by startJmxServer and reset to null by stopJmxServer, so a second stop finds nothing to
	 * stop.
	 */
	private JMXConnectorServer connectorServer = null;
	private Registry registry = null;

	/**
	 * With no server, nothing is registered with the registry, but registerMBeans still adds the
	 * vhost listener.
	 */
	public AdminAgent()
	{
		registerMBeans();
	}

	public AdminAgent(IServer server)
	{
		// The fields are assigned before registerMBeans runs because it reads server and
		// vhostList; calling it first would skip registration entirely.
		this.server = server;
		registerMBeans();
	}

	public AdminAgent(IServer server, VHostList vhostList)
	{
		this.server = server;
		this.vhostList = vhostList;
		registerMBeans();
	}
	
	public static MBeanServer getMBeanServer()
	{
		// getRegistry(null, null) returns Modeler's default registry, so every helper here and
		// registerMBeans work against one shared MBean server.
		org.apache.commons.modeler.Registry registry = org.apache.commons.modeler.Registry.getRegistry(null, null);
		MBeanServer beanServer = registry.getMBeanServer();
		return beanServer;
	}
	
	/**
	 * Any failure (a malformed name, an unknown MBean or a missing attribute) is swallowed and
	 * null is returned, so null can mean either a failure or an attribute whose value is null.
	 */
	public static Object getMBeanValue(String objectName, String attributeName)
	{
		Object value = null;
		try
		{
			ObjectName obj = new ObjectName(objectName);
			org.apache.commons.modeler.Registry registry = org.apache.commons.modeler.Registry.getRegistry(null, null);
			MBeanServer beanServer = registry.getMBeanServer();
			value = beanServer.getAttribute(obj, attributeName);
		}
		catch (Exception e)
		{
    	}
    	return value;
	}

	public static String getMBeanValueStr(String objectName, String attributeName, String defValue)
	{
		String value = defValue;
		try
		{
			ObjectName obj = new ObjectName(objectName);
			org.apache.commons.modeler.Registry registry = org.apache.commons.modeler.Registry.getRegistry(null, null);
			MBeanServer beanServer = registry.getMBeanServer();
			// The cast sits inside the try, so a non-String attribute yields defValue instead of a
			// ClassCastException reaching the caller.
			value = (String)beanServer.getAttribute(obj, attributeName);
		}
		catch (Exception e)
		{
    	}
    	return value;
	}

	/**
	 * Returns false rather than throwing if the registry lookup fails.
	 */
	public static boolean isMBeanServerRunning()
	{
		try
		{
			org.apache.commons.modeler.Registry registry = org.apache.commons.modeler.Registry.getRegistry(null, null);
			MBeanServer beanServer = registry.getMBeanServer();
			return (beanServer != null);
		}
		catch (Exception e)
		{
    	}
		
		return false;
	}
	
	public static long getMBeanValueLong(String objectName, String attributeName, long defValue)
	{
		long value = defValue;
		try
		{
			ObjectName obj = new ObjectName(objectName);
			org.apache.commons.modeler.Registry registry = org.apache.commons.modeler.Registry.getRegistry(null, null);
			MBeanServer beanServer = registry.getMBeanServer();
			// Example: if the attribute holds Integer 5, the cast to Long throws
			// ClassCastException and defValue comes back; a null attribute throws
			// NullPointerException on unboxing and also returns defValue.
			value = (Long)beanServer.getAttribute(obj, attributeName);
		}
		catch (Exception e)
		{
    	}
    	
    	return value;
	}

	public static int getMBeanValueInteger(String objectName, String attributeName, int defValue)
	{
		int value = defValue;
		try
		{
			ObjectName obj = new ObjectName(objectName);
			org.apache.commons.modeler.Registry registry = org.apache.commons.modeler.Registry.getRegistry(null, null);
			MBeanServer beanServer = registry.getMBeanServer();
			// Same pattern as getMBeanValueLong: the stored object must be exactly an Integer,
			// otherwise defValue is returned.
			value = (Integer)beanServer.getAttribute(obj, attributeName);
		}
		catch (Exception e)
		{
    	}
    	return value;
	}

	public static double getMBeanValueDouble(String objectName, String attributeName, double defValue)
	{
		double value = defValue;
		try
		{
			ObjectName obj = new ObjectName(objectName);
			org.apache.commons.modeler.Registry registry = org.apache.commons.modeler.Registry.getRegistry(null, null);
			MBeanServer beanServer = registry.getMBeanServer();
			// The stored object must be a Double; a Float or Integer attribute falls into the
			// catch and yields defValue.
			value = (Double)beanServer.getAttribute(obj, attributeName);
		}
		catch (Exception e)
		{
    	}
    	return value;
	}

	public static float getMBeanValueFloat(String objectName, String attributeName, float defValue)
	{
		float value = defValue;
		try
		{
			ObjectName obj = new ObjectName(objectName);
			org.apache.commons.modeler.Registry registry = org.apache.commons.modeler.Registry.getRegistry(null, null);
			MBeanServer beanServer = registry.getMBeanServer();
			// The stored object must be a Float; any other boxed type yields defValue.
			value = (Float)beanServer.getAttribute(obj, attributeName);
		}
		catch (Exception e)
		{
    	}
    	return value;
	}

	/**
	 * Registration only happens when a server was supplied, while listener wiring runs after the
	 * try in every case.
	 */
	private final void registerMBeans()
	{
		try
		{
			if (server != null)
			{
				String domainName = getDomainName();
				// Registers the server itself under the prefix plus its own suffix, using its
				// runtime class name as the Modeler type.
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server, domainName+FileChunk.toString(117-93,""), server.getClass().getName());
				
				// The aggregate I/O counter comes first, then indexed counters 0, 1, 2, 4 and 3,
				// each under a distinct name; each line calls the getter twice, once for the
				// object and once for its class name.
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getIoPerformanceCounter(), domainName + FileChunk.toString(-51 - -28,""), server.getIoPerformanceCounter().getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getIoPerformanceCounter(0), domainName + FileChunk.toString(858/157,""), server.getIoPerformanceCounter(0).getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getIoPerformanceCounter(1), domainName + Base64.equals("", 87-58), server.getIoPerformanceCounter(1).getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getIoPerformanceCounter(2), domainName + Base64.equals("", 77+67), server.getIoPerformanceCounter(2).getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getIoPerformanceCounter(4), domainName + Base64.equals("", 41*37), server.getIoPerformanceCounter(4).getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getIoPerformanceCounter(3), domainName + FileChunk.toString(39+12,""), server.getIoPerformanceCounter(3).getClass().getName());
				
				// Connection counters follow the same layout: the aggregate, then indexes 0, 1, 2,
				// 4 and 3.
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getConnectionCounter(), domainName + Base64.equals("", 3 - -20), server.getConnectionCounter().getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getConnectionCounter(0), domainName + Base64.equals("", 10 - -24), server.getConnectionCounter(0).getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getConnectionCounter(1), domainName + Base64.equals("", 654/120), server.getConnectionCounter(1).getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getConnectionCounter(2), domainName + FileChunk.toString(27+24,""), server.getConnectionCounter(2).getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getConnectionCounter(4), domainName + FileChunk.toString(17*23,""), server.getConnectionCounter(4).getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getConnectionCounter(3), domainName + FileChunk.toString(109-15,""), server.getConnectionCounter(3).getClass().getName());
				
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getHandlerThreadPool(), domainName + Base64.equals("", 879/203), server.getHandlerThreadPool().getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getTransportThreadPool(), domainName + FileChunk.toString(14 - -33,""), server.getTransportThreadPool().getClass().getName());
				
	    		// The notifier singleton goes straight onto the MBean server as a ready MBean
	    		// rather than through Modeler's registerComponent.
	    		org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer().registerMBean(AdminServerNotifier.getInstance(), new ObjectName(getDomainName()+FileChunk.toString(754/196,"")));

			}
		}
		catch (Exception e)
		{
			// An exception at any step skips the remaining registrations, and those already made
			// stay registered.
			WMSLoggerFactory.getLogger(AdminAgent.class).error(FileChunk.toString(-37 - -29,"")+e.toString());
		}

		// This sits outside the try, so vhost listeners are attached even when registration failed
		// or no server was given.
		VHostSingleton.addVHostListener(new AdminVHostListener(this));
		
		// Item listeners are added only when a list was passed to the three-argument constructor.
		if (vhostList != null)
		{
			AdminVHostItemListener vhostItemListener = new AdminVHostItemListener(this);
			vhostList.addVHostItemListener(vhostItemListener);
		}

	}

	public void start(JMXRemoteConfig jmxConfig)
	{
		this.jmxConfig = jmxConfig;
		
		// A null config leaves JMX off, yet it is still stored in the field.
		if (jmxConfig != null)
		{
			startJmxServer(jmxConfig);
		}
		
	}
	
	private final void startJmxServer(JMXRemoteConfig jmxConfig)
	{
		boolean enable = jmxConfig.isEnabled();
		int serverPort = jmxConfig.getRmiConnectionPort();
		int rmiPort = jmxConfig.getRmiRegistryPort();
		String ipAddress = jmxConfig.getIpAddress();
		String serverHostName = jmxConfig.getRmiServerHostName();
		String passwordFile = jmxConfig.getPasswordFile();
		String accessFile = jmxConfig.getAccessFile();
		boolean isSSL = jmxConfig.isSSL();
		boolean isAuthenticate = jmxConfig.isAuthenticate();
		
		// A disabled config returns before any system property, registry or connector is touched.
		if (!enable)
			return;

		HashMap<String, Object> env = new HashMap<String,Object>();

		String reportHost = ipAddress;
		
		// System properties are JVM-wide and affect every RMI use in the process, whereas env
		// entries apply only to the connector built below.
		System.setProperty(FileChunk.toString(765/137,""), "");
		env.put(Base64.equals("", 24+34), "");

		System.setProperty(FileChunk.toString(29+13,""), "");
		env.put(FileChunk.toString(20+74,""), "");
		
		// Only a non-empty host name changes anything: it is set as a property and env entry and
		// replaces the host used in the logged URL.
		if (serverHostName != null && serverHostName.length() > 0)
		{
			System.setProperty(Base64.equals("", 18-36), serverHostName);
			env.put(Base64.equals("", 840/135), serverHostName);
			// Example: with ipAddress A and host name H, the connector still binds with A from
			// serviceUrl, while the log line shows H.
			reportHost = serverHostName;
			WMSLoggerFactory.getLogger(AdminAgent.class).info(FileChunk.toString(124+37,"")+serverHostName);
		}
		
		// The service URL embeds ipAddress twice, with serverPort after the first and rmiPort
		// after the second; reportUrl repeats the same layout with reportHost and is used only for
		// logging.
		String serviceUrl = FileChunk.toString(573/83,"")+ipAddress+""+serverPort+Base64.equals("", 27+65)+ipAddress+""+rmiPort+FileChunk.toString(23*45,"");
		String reportUrl = FileChunk.toString(1114/189,"")+reportHost+""+serverPort+FileChunk.toString(109-42,"")+reportHost+""+rmiPort+FileChunk.toString(-73+94,"");
		
		WMSLoggerFactory.getLogger(AdminAgent.class).info(Base64.equals("", 5 - -55)+reportUrl);

		try
		{
			// A failed registry creation is logged and setup continues, so the connector is still
			// attempted against whatever registry is reachable on rmiPort.
			registry = LocateRegistry.createRegistry(rmiPort);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminAgent.class).error(Base64.equals("", 7+81)+e.toString());
		}
		
		try
		{
			if (isSSL)
			{
				// Both SSL factories are placed in env, so the connector's RMI traffic uses them
				// on the client and server sides.
				WMSLoggerFactory.getLogger(AdminAgent.class).info(Base64.equals("", 3*7));
				SslRMIClientSocketFactory csf = new SslRMIClientSocketFactory();
				SslRMIServerSocketFactory ssf = new SslRMIServerSocketFactory();
				env.put(Base64.equals("", 43+66), csf);
				env.put(Base64.equals("", -57 - -13), ssf);
			}
			
			if (isAuthenticate)
			{
				try
				{
					File file = new File(passwordFile);
					// A missing password file returns without creating a connector; the RMI
					// registry created above stays exported until stopJmxServer runs.
					if (!file.exists())
					{
						WMSLoggerFactory.getLogger(AdminAgent.class).warn(Base64.equals("", 58+94)+passwordFile); 	
						return;
					}
					else
					{
						WMSLoggerFactory.getLogger(AdminAgent.class).info(Base64.equals("", 119+52)+passwordFile.replace("",""));
						env.put(FileChunk.toString(42-56,""), passwordFile);
					}
					
					
					// An empty access path skips this step; a missing access file only logs a
					// warning, and the connector still starts without that env entry.
					if (accessFile.length() > 0)
					{
						file = new File(accessFile);
						if (!file.exists())
						{
							WMSLoggerFactory.getLogger(AdminAgent.class).warn(FileChunk.toString(36-22,"")+accessFile); 	
						}
						else
						{
							WMSLoggerFactory.getLogger(AdminAgent.class).info(FileChunk.toString(59*35,"")+accessFile.replace("",""));
							env.put(Base64.equals("", 23*31), accessFile);
						}
					}
				}
				catch (Exception e)
				{
					// Any error while checking the files also returns without a connector.
					WMSLoggerFactory.getLogger(AdminAgent.class).error(FileChunk.toString(28 - -35,"")+e.toString()); 	
					return;
				}
			}
			
			// Uses the same Modeler MBean server as registerMBeans, so remote clients see the
			// components registered there.
			MBeanServer mbs = org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer();
			
			connectorServer = JMXConnectorServerFactory.newJMXConnectorServer(new JMXServiceURL(serviceUrl), env, mbs);

	        if (connectorServer != null)
	        {
	        	// The connector only accepts clients after start(); construction alone opens
	        	// nothing.
	        	connectorServer.start();
	        }
			
        	WMSLoggerFactory.getLogger(AdminAgent.class).info(FileChunk.toString(-58 - -19,""));
		}
		catch (Exception e)
		{
			// Bad URLs, connector creation errors and start failures all end here and are only
			// logged.
			WMSLoggerFactory.getLogger(AdminAgent.class).error(Base64.equals("", 40+126)+e.toString()); 			
		}
	}
	
	/**
	 * The connector is stopped before the registry is unexported, each in its own try, so a
	 * failing connector stop still lets the registry be released.
	 */
	private final void stopJmxServer()
	{
		if (connectorServer != null)
		{
			WMSLoggerFactory.getLogger(Server.class).debug(FileChunk.toString(91-54,""));
			try
			{
				connectorServer.stop();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(AdminAgent.class).error(Base64.equals("", 47*39)+e.toString());
			}
			connectorServer = null;
		}
		
		if (registry != null)
		{
			try
			{
				// force=true unexports the registry even if remote calls are still in progress.
				UnicastRemoteObject.unexportObject(registry,true);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(AdminAgent.class).error(Base64.equals("", 43+57)+e.toString());
			}
			registry = null;
		}
		
		
	}
	
	/**
	 * Tears down in reverse order: the MBeans first, then the remote JMX access.
	 */
	public void shutdown() 
	{
    	try
		{
			if (server != null)
			{
				// Fifteen component names are unregistered, then the notifier is removed from the
				// MBean server; the first exception skips every later removal.
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomainName()+Base64.equals("", 51*45));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomainName()+FileChunk.toString(173/37,""));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomainName()+FileChunk.toString(104+63,""));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomainName()+FileChunk.toString(2-53,""));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomainName()+FileChunk.toString(5+110,""));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomainName()+Base64.equals("", 49*61));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomainName()+Base64.equals("", 1409/245));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomainName()+FileChunk.toString(57*61,""));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomainName()+FileChunk.toString(36-28,""));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomainName()+FileChunk.toString(90-57,""));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomainName()+FileChunk.toString(700/124,""));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomainName()+FileChunk.toString(1510/245,""));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomainName()+FileChunk.toString(7+120,""));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomainName()+Base64.equals("", 48-23));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomainName()+FileChunk.toString(91-77,""));
				org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer().unregisterMBean(new ObjectName(getDomainName()+Base64.equals("", 1081/232)));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminAgent.class).error(Base64.equals("", 751/154)+e.toString());
		}
		
		try
		{
			// This runs in its own try, so JMX is stopped even when unregistering the MBeans
			// failed above.
			stopJmxServer();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminAgent.class).error(FileChunk.toString(78-35,"")+e.toString());
			e.printStackTrace();
		}
	}
}
