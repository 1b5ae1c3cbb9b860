package com.lanteza.wms.bootstrap;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;

import java.io.File;

/**
 * Starts the server. The server home is the folder that holds conf/ (Server.xml, VHosts.xml,
 * VHost.xml, log4j.properties) and applications/; it is taken from the system property wms.home,
 * else the environment variable WMS_HOME, else the working folder. The system property
 * wms.configURL points the virtual hosts at a config server instead of local files.
 */
public class Bootstrap
{
	public static final String PROPERTY_HOME = "wms.home";
	public static final String ENV_HOME = "WMS_HOME";
	public static final String PROPERTY_CONFIGURL = "wms.configURL";
	public static final String CONF_FOLDER = "conf";

	/**
	 * The server home: 1 for where the configuration lives, 2 for where the server keeps its own
	 * state; both are the one home folder.
	 */
	public static String getServerHome(int homeType)
	{
		String home = System.getProperty(PROPERTY_HOME);
		if (home == null || home.length() == 0)
			home = System.getenv(ENV_HOME);
		if (home == null || home.length() == 0)
			home = System.getProperty("user.dir");
		// A relative home resolves against the working folder.
		return new File(home).getAbsolutePath();
	}

	public static String getConfigURL()
	{
		String url = System.getProperty(PROPERTY_CONFIGURL);
		// An empty property counts as unset.
		return url == null || url.length() == 0 ? null : url;
	}

	public static boolean isServerURLConfig()
	{
		return getConfigURL() != null;
	}

	private static String confFileURL(String name)
	{
		File file = new File(new File(getServerHome(1), CONF_FOLDER), name);
		// Null when the file is absent, so callers can skip it.
		return file.exists() ? file.toURI().toString() : null;
	}

	public static String getVHostsXMLURL()
	{
		return confFileURL("VHosts.xml");
	}

	public static String getServerConfigURL()
	{
		return confFileURL("Server.xml");
	}

	public static String getNativeLibPath()
	{
		return new File(getServerHome(2), "lib-native").getAbsolutePath();
	}

	public static void main(String[] args)
	{
		// the logging setup hands its dynamic log properties to the server, so the server comes first
		Server server = new Server();
		String logConfig = confFileURL("log4j.properties");
		// Without conf/log4j.properties the logging is left as it is.
		if (logConfig != null)
			WMSLoggerFactory.initializeLogging(logConfig);

		// Started only after logging is set up, so startup messages reach the configured log.
		server.startServer();
	}
}
