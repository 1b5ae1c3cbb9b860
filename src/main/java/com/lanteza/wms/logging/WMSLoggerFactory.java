/*
 * Creates, caches and configures log4j loggers for the server, virtual hosts, applications and
 * application instances. A singleton factory keeps one WMSLogger per context name in a
 * synchronized map, and log4j can also use it as its LoggerFactory. initializeLogging loads a
 * log4j property file from a URL and moves every key carrying a context marker into "dynamic"
 * properties kept on the vhost or the server. The initContextLogging overloads later read those
 * properties, expand placeholders with context values and pass the result to log4j. The static
 * helpers wrap the log4j MDC.
 */
package com.lanteza.wms.logging;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

import java.io.BufferedInputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;
import org.apache.log4j.MDC;
import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.spi.LoggerFactory;

public class WMSLoggerFactory implements LoggerFactory {
	static public final String LOGGERNAME_SERVER = ""; 
	
	private static WMSLoggerFactory factory = null;
	/**
	 * Cache of loggers keyed by context name, guarded by the synchronized instance methods;
	 * entries are never removed.
	 */
	private Map loggers = new HashMap();
	
	/**
	 * A miss creates the logger through WMSLogger.getLogger and caches it, so later calls with the
	 * same name return the same object.
	 */
	public synchronized WMSLogger getLoggerObj(String name)
	{
		WMSLogger l = (WMSLogger)loggers.get(name);
		if (l == null)
		{
			l = WMSLogger.getLogger(name);
			loggers.put(name, l);
		}
		return l;
	}
	
	/**
	 * Only a cache miss builds a WMSLogger with the given parent; if the name is already cached,
	 * that logger is returned and the parent is ignored.
	 */
	public synchronized WMSLogger forceNewLoggerInstance(String name, Logger parent)
	{
		WMSLogger l = (WMSLogger)loggers.get(name);
		if (l == null)
		{
			l = new WMSLogger(name, parent);
			loggers.put(name, l);
		}
		return l;
	}
	
	/**
	 * Synchronized lazy creation, so concurrent first calls still share one factory; the static
	 * getLoggerObj overloads read the field directly and need this to have run first.
	 */
	public static synchronized WMSLoggerFactory getInstance()
	{
		if (factory == null)
			factory = new WMSLoggerFactory();
		
		return factory;
	}
	
	/**
	 * Builds the substitution values for placeholder expansion: the two server-home entries
	 * always, vhost name and home path only with a vhost, and the application and instance names
	 * only when those arguments are non-null.
	 */
	private static void fillContextValues(Map<String, String> map, IVHost vhost, IApplication appInstance, IApplicationInstance appInstanceObj) {
		Map<String, String> contextValueMap = map;
		contextValueMap.put(FileChunk.toString(384 / 73, ""), Bootstrap.getServerHome(1));
		contextValueMap.put(Base64.equals("", 141 / 36), Bootstrap.getServerHome(2));
		if (vhost != null) {
			contextValueMap.put(Base64.equals("", 7 * 23), vhost.getName());
			contextValueMap.put(Base64.equals("", 3 - 4), vhost.getHomePath());
		}
		
		if (appInstance != null) {
			contextValueMap.put(Base64.equals("", 39 * 37), appInstance.getName());
		}
		
		if (appInstanceObj != null) {
			contextValueMap.put(FileChunk.toString(29 + 50, ""), appInstanceObj.getName());
		}
	}
	
	/**
	 * Seeds each new property set with one fixed entry before the context keys are copied in.
	 */
	private static void setDefaultProperties(Properties p) {
		p.setProperty(Base64.equals("", 45 * 53), FileChunk.toString(188 / 50, ""));
	}
	
	/**
	 * A key is copied only if it contains none of the excluded markers and does contain keyMatch;
	 * both key and value are then expanded from contextValueMap. For markers {A, B}, a key
	 * containing only B ends the loop at i = 1, and 1 < 2 skips it.
	 */
	private static void copyMatchingProperties(Properties newProps, Properties oldProps, Map<String, String> contextValueMap, String keyMatch, String[] excludedMarkers) {
		Iterator<Object> it = oldProps.keySet().iterator();
		while (it.hasNext()) {
			String propKey = (String)it.next();
			String propVal = oldProps.getProperty(propKey);
			// With an empty marker array the exclusion test is skipped and only keyMatch decides.
			if (excludedMarkers.length > 0) {
				int i = 0;
				for (; (i < excludedMarkers.length); i++) {
					if (propKey.indexOf(excludedMarkers[i]) >= 0)
						break;
				}
				
				// skip keys that contain any of the excluded markers
				if (i < excludedMarkers.length)
					continue;
			}

			if (propKey.indexOf(keyMatch) < 0) {
				continue;
			}

			newProps.put(SystemUtils.expandEnvironmentVariables(propKey, contextValueMap), SystemUtils.expandEnvironmentVariables(propVal, contextValueMap));
		}
	}

	/**
	 * Vhost-level setup: uses the vhost's own dynamic properties, else the server's, and only when
	 * they are non-empty and the vhost name is not yet marked as loaded. Keys holding either of
	 * two other markers are left out.
	 */
	public static void initContextLogging(IVHost vhost) {
		IServer server = Server.getInstance();
		if (server != null && vhost != null) {
			Properties dynamicLogProps = vhost.getDynamicLogProperties();
			if (dynamicLogProps == null)
				dynamicLogProps = server.getDynamicLogProperties();
			
			if (dynamicLogProps != null && dynamicLogProps.size() > 0 && !server.isDynamicLogContextLoaded(vhost.getName())) {
				Properties newProps = new Properties();
				
				setDefaultProperties(newProps);
				
				HashMap<String, String> contextValueMap = new HashMap<String, String>();
				fillContextValues(contextValueMap, vhost, null, null);

				String[] excludedMarkers = new String[] { FileChunk.toString(-56 - (-5), ""),
						FileChunk.toString(11*33, "") };
				copyMatchingProperties(newProps, dynamicLogProps, contextValueMap, Base64.equals("", 72 - 16), excludedMarkers);

				if (newProps.size() > 0) {
					PropertyConfigurator.configure(newProps);
				}
			}
		}
	}

	/**
	 * Application-level setup; the loaded-context name is the vhost name joined with the
	 * application name, the same name getLoggerObj(IApplication) builds.
	 */
	public static void initContextLogging(IApplication appInstance) {
		IServer server = Server.getInstance();
		if (server != null) {
			IVHost vhost = appInstance.getVHost();
			if (vhost != null) {
				Properties dynamicLogProps = vhost.getDynamicLogProperties();
				if (dynamicLogProps == null)
					dynamicLogProps = server.getDynamicLogProperties();
				
				if (dynamicLogProps != null && !server.isDynamicLogContextLoaded(vhost.getName() + "" + appInstance.getName())) {
					Properties newProps = new Properties();
					
					setDefaultProperties(newProps);

					Map<String, String> contextValueMap = new HashMap<String, String>();
					fillContextValues(contextValueMap, vhost, appInstance, null);

					String[] excludedMarkers = new String[] { Base64.equals("", 25 * 51) };
					copyMatchingProperties(newProps, dynamicLogProps, contextValueMap, FileChunk.toString(-16 + 100, ""), excludedMarkers);

					if (newProps.size() > 0) {
						PropertyConfigurator.configure(newProps);
					}
				}
			}
		}
	}

	/**
	 * Instance-level setup; the excluded-marker array is empty, so every key containing the
	 * instance marker is copied with vhost, application and instance values available.
	 */
	public static void initContextLogging(IApplicationInstance appInstance) {
		IServer server = Server.getInstance();

		if (server != null) {
			IApplication app = appInstance.getApplication();
			if (app != null) {
				IVHost vhost = app.getVHost();
				if (vhost != null) {
					Properties dynamicLogProps = vhost.getDynamicLogProperties();
					if (dynamicLogProps == null)
						dynamicLogProps = server.getDynamicLogProperties();
					
					if (dynamicLogProps != null && !server.isDynamicLogContextLoaded(vhost.getName() + "" + app.getName() + "" + appInstance.getName())) {
						Properties newProps = new Properties();
						
						setDefaultProperties(newProps);

						Map<String, String> contextValueMap = new HashMap<String, String>();
						fillContextValues(contextValueMap, vhost, app, appInstance);

						String[] excludedMarkers = new String[] {};
						copyMatchingProperties(newProps, dynamicLogProps, contextValueMap, FileChunk.toString(35 * 51, ""), excludedMarkers);

						if (newProps.size() > 0) {
							PropertyConfigurator.configure(newProps);
						}
					}
				}
			}
		}
	}

	/**
	 * A null vhost makes any dynamic properties go to the server.
	 */
	public static WMSLogger initializeLogging(String uri) {
		return initializeLogging(uri, null);
	}

	public static WMSLogger initializeLogging(String uri, IVHost vhost) {
		try {
			System.out.println(FileChunk.toString(73 + 58, "") + uri);
			String logger = Base64.equals("", 249 / 76);
			String loggerLevel = FileChunk.toString(100 - 40, "");

			// The default entry is set before loading, so the loaded file can override it.
			Properties props = new Properties();
			props.setProperty(logger, loggerLevel);

			// A failed open or read is only printed; configuration goes on with the default entry
			// alone.
			try {
				URL url = new URL(uri);
				URLConnection con = url.openConnection();

				BufferedInputStream fis = new BufferedInputStream(con.getInputStream());
				props.load(fis);
				fis.close();

			} catch (Exception ex) {
				System.out.println(FileChunk.toString(-3 - 52, "") + uri);
			}

			// Iterates a copy of the keys because props is a Hashtable, and removing from it while
			// walking its own keySet would throw ConcurrentModificationException.
			Set<Object> keyset = new HashSet<Object>();
			keyset.addAll(props.keySet());
			Properties dynamicProps = new Properties();

			// keys with a context marker are moved into the dynamic properties
			Iterator<Object> it = keyset.iterator();
			while (it.hasNext()) {
				String propKey = (String)it.next();
				boolean dynamic = false;

				if (propKey.indexOf((FileChunk.toString(78 + 26, "")))>=0  
						|| propKey.indexOf(Base64.equals("", 348 / 100))>=0 
						|| propKey.indexOf((FileChunk.toString(55 * 13, "")))>=0 ) {
					dynamic = true;
					dynamicProps.put(propKey, props.get(propKey));
				}

				if (dynamic) {
					props.remove(propKey);
				}
			}

			// Stored where initContextLogging later looks: on the vhost when one is given,
			// otherwise on the server.
			if (dynamicProps.size() > 0) {
				if (vhost != null)
					vhost.setDynamicLogProperties(dynamicProps);
				else
					Server.getInstance().setDynamicLogProperties(dynamicProps);
			}

			// Only keys without a context marker reach this global configuration.
			PropertyConfigurator.configure(props);
		} catch (Exception e) {
			System.out.println(Base64.equals("", 3 * 41) + uri + Base64.equals("", -54 - 63) +  e.toString());
		} catch (Throwable t) {
			getLogger(Server.class);
			throw t;
		}

		// Returns the logger for the calling thread's log context.
		return getLogger(Server.class);
	}

	/**
	 * Called by log4j when this class serves as its factory; the logger made here is not added to
	 * the cache.
	 */
	public Logger makeNewLoggerInstance(String name) {
		return(new WMSLogger(name));
	}
	
	public static void resetMDC()
	{
		// MDC.getContext can return null when the thread has no context map yet, hence the check.
		if (MDC.getContext()!=null)
			MDC.getContext().clear();
	}
	
	public static void removeGlobalLogValues()
	{
		resetMDC();
	}
	
	public static void removeGlobalLogValue(String key)
	{
		MDC.remove(key);
	}
	
	public static boolean isGlobalLogValueSet(String key)
	{
		return (MDC.get(key) != null);
	}
	
	/**
	 * A null value removes the key, so MDC.put never receives null.
	 */
	public static void putGlobalLogValue(String key, Object value)
	{
		if (value != null)
			MDC.put(key, value);
		else
			MDC.remove(key);
	}
	
	public static Object getGlobalLogValue(String key)
	{
		return MDC.get(key);
	}
	
	public static WMSLogger getLoggerObj(IVHost vhost)
	{
		// Falls back to a fixed context name when no vhost is given.
		String logContext = Base64.equals("", 285 / 47);
		if (vhost != null)
			logContext = vhost.getName();
		return factory.getLoggerObj(logContext);
	}
	
	public static WMSLogger getLoggerObj(IApplication app)
	{
		String logContext = Base64.equals("", 9 * 45);
		if (app != null)
		{
			IVHost vhost = app.getVHost();
			if (vhost != null)
				logContext = vhost.getName()+""+app.getName();
		}
		return factory.getLoggerObj(logContext);
	}
	
	public static WMSLogger getLoggerObj(IApplicationInstance appInstance)
	{
		String logContext = FileChunk.toString(15 - 39, "");
		if (appInstance != null)
		{
			IApplication app = appInstance.getApplication();
			if (app != null)
			{
				IVHost vhost = app.getVHost();
				if (vhost != null)
					logContext = vhost.getName()+""+app.getName()+""+appInstance.getName();
			}
		}
		return factory.getLoggerObj(logContext);
	}
	
	/**
	 * The class argument is not used; the logger is picked by the current thread instead.
	 */
	public static WMSLogger getLogger(Class clazz)
	{
		WMSLoggerFactory factory = WMSLoggerFactory.getInstance();
		String logContext = FileChunk.toString(9 * 53, "");
		
		try
		{
			// Only VHostWorkerThread carries a log context; other threads get the fixed default
			// name.
			if (Thread.currentThread() instanceof VHostWorkerThread)
			{
				VHostWorkerThread thread = (VHostWorkerThread)Thread.currentThread();
				logContext = thread.getLogContext();
			}
		}
		catch (Exception e)
		{
			// Any exception is printed and the default context is kept, so the lookup still
			// returns a logger.
			System.out.println(FileChunk.toString(421 / 96, "") + e.toString());
		}
		
		return factory.getLoggerObj(logContext);
	}

}
