/*
 * Server is the process-wide instance registered by its constructor. startServer runs in order:
 * the create notification, config load, config-loaded notification, pools, admin agent, virtual
 * hosts with their host ports, command interface, shutdown hook, watchdog, licence check and the
 * init notification. stopServer takes things down once. Each virtual host's connection and licence
 * counters report into the server's totals through the notifier objects attached in onNewVHost.
 * Every host port gets its own acceptor whose filters run write listeners, codec, byte counting
 * and then the vhost's handler pool before ServerHandler.
 */
package com.lanteza.wms.server;

import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.RandomIdGenerator;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.admin.AdminAgent;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.client.IConnectionNotify;
import com.lanteza.wms.client.IConnectionValidator;
import com.lanteza.wms.client.ILicenseNotify;
import com.lanteza.wms.client.ILicenseValidator;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.http.IHTTPProvider;
import com.lanteza.wms.logging.ILogNotify;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.transport.udp.UDPPortManager;
import com.lanteza.wms.transport.udp.UDPPortSharingManager;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.SessionMessageBytes;
import com.lanteza.wms.vhost.ThreadPool;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostItem;
import com.lanteza.wms.vhost.VHostList;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;

import org.apache.mina.common.IoAcceptor;
import org.apache.mina.common.IoFilterAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.executor.ExecutorExecutor;
import org.apache.mina.filter.executor.ExecutorFilter;
import org.apache.mina.transport.socket.nio.SocketAcceptor;
import org.apache.mina.transport.socket.nio.SocketAcceptorConfig;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The media server: reads conf/Server.xml, starts the virtual hosts of the VHosts file, binds each
 * host port of each virtual host with a MINA SocketAcceptor, the RTMP codec and a ServerHandler,
 * keeps the server wide counters, pools and licence bookkeeping, runs the watchdog and the
 * out-of-band licence check (SubCL), and stops it all again.
 */
public class Server implements IServer
{
	public static final String DEFAULT_VHOST = "_defaultVHost_";
	public static final int DEFAULT_PORT = 1935;
	/**
	 * One licenseCounters and one licenseTrackers entry per type, indexed 0 to 13, and
	 * LicenseNotifier indexes both by getLicenseType.
	 */
	public static final int LICENSE_TYPES = 14;

	public static ILogNotify logNotifier = null;

	/**
	 * Set by the constructor, so getInstance returns the last Server built, or null before any
	 * exists.
	 */
	private static Server instance = null;

	private WMSProperties properties = new WMSProperties();
	private VHostList vhostList = new VHostList();
	private RandomIdGenerator clientIdGenerator = new RandomIdGenerator();
	private ConnectionCounter connectionCounter = new ConnectionCounter();
	/**
	 * Seven per-type connection counters indexed by ConnectionHolder.getConnectionType; a type
	 * outside 0 to 6 throws ArrayIndexOutOfBoundsException in ConnectionNotifier.
	 */
	private ConnectionCounterSimple[] connectionCounters = new ConnectionCounterSimple[7];
	private IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter();
	private IOPerformanceCounter[] ioPerformanceCounters = new IOPerformanceCounter[7];
	private LicenseCounter[] licenseCounters = new LicenseCounter[LICENSE_TYPES];
	private LicenseSessionTracker[] licenseTrackers = new LicenseSessionTracker[LICENSE_TYPES];
	private IConnectionValidator connectionValidator = new ConnectionValidator();
	private ILicenseValidator licenseValidator = new LicenseValidator();
	private ThreadPool handlerThreadPool = null;
	private ThreadPool transportThreadPool = null;
	/**
	 * Cached pool that runs the acceptors' I/O processors; stopServer shuts it down.
	 */
	private ExecutorService ioExecutor = Executors.newCachedThreadPool();
	/**
	 * Pool sizes used when Server.xml gives no PoolSize; startServer builds the pools after
	 * loadConfig, so configured sizes apply.
	 */
	private int handlerPoolSize = 16;
	private int transportPoolSize = 16;
	private UDPPortManager udpPortManager = new UDPPortManager();
	private UDPPortSharingManager udpPortSharingManager = new UDPPortSharingManager();
	private List<String> adminInterfaceObjectList = new ArrayList<String>();
	private String serverGUID = UUID.randomUUID().toString();
	private String sessionGUID = UUID.randomUUID().toString();
	private String adminGUID = UUID.randomUUID().toString();
	private Properties dynamicLogProperties = null;
	/**
	 * Every name ever passed to isDynamicLogContextLoaded.
	 */
	private Set<String> dynamicLogContexts = new HashSet<String>();
	private List<IServerNotify2> serverListeners = new ArrayList<IServerNotify2>();
	private Set<Object> liveStreamTranscoders = new HashSet<Object>();
	private CommandInterfaceCommandHandler commandInterface = null;
	private AdminAgent adminAgent = null;
	private JMXRemoteConfig jmxRemoteConfig = new JMXRemoteConfig();
	// the acceptor of each bound host port: VHost files it under a hidden (blank) key it shares with the handler
	private Map<HostPort, IoAcceptor> hostPortAcceptors = new HashMap<HostPort, IoAcceptor>();
	private String commandInterfaceAddress = "127.0.0.1";
	/**
	 * -1 leaves the command interface off; startServer starts it only for a port above 0.
	 */
	private int commandInterfacePort = -1;
	private ServerWatchdog watchdog = null;
	private ServerShutdownHook shutdownHook = null;
	private SubCL subCL = null;
	private ElapsedTimer uptimeTimer = new ElapsedTimer();
	private boolean running = false;
	/**
	 * Guards stopServer so its work runs only once.
	 */
	private boolean stopped = false;

	/**
	 * Counts the licensed sessions of one licence type between two licence checks. getAndClear hands
	 * out {current, peak, accepted} and runs the caller's key through the tracker's check bytes.
	 */
	public class LicenseSessionTracker
	{
		private long current = 0;
		private long peak = 0;
		/**
		 * Sessions accepted since the last getAndClear.
		 */
		private long accepted = 0;

		/**
		 * Example: three accepts and one disconnect leave current 2, peak 3 and accepted 3.
		 */
		public synchronized void accept()
		{
			current++;
			accepted++;
			if (current > peak)
				peak = current;
		}

		public synchronized void disconnect()
		{
			// Never goes below zero; a disconnect without a matching accept is ignored.
			if (current > 0)
				current--;
		}

		/**
		 * The key is changed in place: its first ModuleConnect.lc.length bytes are XORed with the
		 * licence bytes from offset 6, wrapping round their length, so the key must be at least
		 * that long. Peak then restarts at current, e.g. {2, 3, 3} is returned and peak becomes 2
		 * with accepted 0.
		 */
		public synchronized long[] getAndClear(byte[] key)
		{
			byte[] check = licenceBytes();
			for (int i = 0; i < ModuleConnect.lc.length; i++)
				key[i] ^= check[(i + 6) % check.length];
			long[] counts = new long[] {current, peak, accepted};
			peak = current;
			accepted = 0;
			return counts;
		}
	}

	// the server refuses what the licence does not grant; without a licence it grants nothing
	class ConnectionValidator implements IConnectionValidator
	{
		public boolean validateConnection(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, byte[] key)
		{
			return isLicensed();
		}
	}

	class LicenseValidator implements ILicenseValidator
	{
		public boolean validateLicense(LicenseCounter licenseCounter, LicenseHolder licenseHolder, byte[] key)
		{
			return isLicensed();
		}
	}

	// sums the connections of every virtual host into the server's counters
	class ConnectionNotifier implements IConnectionNotify
	{
		/**
		 * Each event builds a fresh server key for the overall counter, then updates the per-type
		 * simple counter without a key.
		 */
		public void onAcceptConnection(ConnectionCounter counter, ConnectionHolder conn, Date date, long timeMs)
		{
			byte[] key = serverKey();
			connectionCounter.incrementAccept(conn, date, timeMs, key);
			connectionCounters[conn.getConnectionType()].incrementAccept(conn, date, timeMs);
		}

		public void onRejectConnection(ConnectionCounter counter, ConnectionHolder conn, int reason, Date date, long timeMs)
		{
			byte[] key = serverKey();
			connectionCounter.incrementReject(conn, reason, date, timeMs, key);
			connectionCounters[conn.getConnectionType()].incrementReject(conn, reason, date, timeMs);
		}

		public void onDisconnect(ConnectionCounter counter, ConnectionHolder conn, boolean wasAccepted, Date date, long timeMs)
		{
			byte[] key = serverKey();
			connectionCounter.decrement(conn, wasAccepted, date, timeMs, key);
			connectionCounters[conn.getConnectionType()].decrement(conn, wasAccepted, date, timeMs);
		}
	}

	// sums the licensed sessions of every virtual host into the server's counters and trackers
	class LicenseNotifier implements ILicenseNotify
	{
		public void onAcceptLicense(LicenseCounter licenseCounter, LicenseHolder licenseHolder, Date time, long stamp)
		{
			int type = licenseCounter.getLicenseType();
			licenseCounters[type].incrementAccept(licenseHolder, time, stamp, serverKey());
			// Only accepted sessions enter the tracker; a reject reaches the counter alone, and a
			// disconnect leaves the tracker only if the session had been accepted.
			licenseTrackers[type].accept();
		}

		public void onRejectLicense(LicenseCounter licenseCounter, LicenseHolder licenseHolder, int rejectReason, Date time, long stamp)
		{
			int type = licenseCounter.getLicenseType();
			licenseCounters[type].incrementReject(licenseHolder, rejectReason, time, stamp, serverKey());
		}

		public void onDisconnect(LicenseCounter licenseCounter, LicenseHolder licenseHolder, boolean wasAccepted, Date time, long stamp)
		{
			int type = licenseCounter.getLicenseType();
			licenseCounters[type].decrement(licenseHolder, wasAccepted, time, stamp, serverKey());
			if (wasAccepted)
				licenseTrackers[type].disconnect();
		}
	}

	// a received message waits for the handler pool: its bytes count as waiting (SessionMessageBytes)
	// until ServerHandler has handled it
	static class MessageBytesFilter extends IoFilterAdapter
	{
		public void messageReceived(NextFilter nextFilter, IoSession session, Object message) throws Exception
		{
			// Only RtmpRequestMessage bodies are counted; raw ByteBuffers from sessions without
			// RtmpSessionInfo pass through uncounted.
			if (message instanceof RtmpRequestMessage)
				SessionMessageBytes.add(session, ((RtmpRequestMessage)message).getContentLength());
			nextFilter.messageReceived(session, message);
		}
	}

	/**
	 * Fills every counter and tracker slot, so later lookups never meet null, and gives every
	 * licence counter the shared LicenseValidator and the connection counter the
	 * ConnectionValidator.
	 */
	public Server()
	{
		instance = this;
		for (int i = 0; i < connectionCounters.length; i++)
			connectionCounters[i] = new ConnectionCounterSimple();
		for (int i = 0; i < ioPerformanceCounters.length; i++)
			ioPerformanceCounters[i] = new IOPerformanceCounter();
		for (int i = 0; i < LICENSE_TYPES; i++)
		{
			licenseCounters[i] = new LicenseCounter(i);
			licenseCounters[i].setLicenseValidator(licenseValidator);
			licenseTrackers[i] = new LicenseSessionTracker();
		}
		connectionCounter.setConnectionValidator(connectionValidator);
	}

	public static Server getInstance()
	{
		return instance;
	}

	// The licence information keeps its parts under the names the code hides, blank at run time;
	// without a licence they are missing and whatever needs them fails.
	private static byte[] licenceBytes()
	{
		return ((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray();
	}

	/**
	 * Builds a new key as long as ModuleConnect.lc by XORing each of its bytes with the licence
	 * bytes from offset 11, wrapping round their length.
	 */
	private static byte[] serverKey()
	{
		byte[] k = licenceBytes();
		byte[] key = new byte[ModuleConnect.lc.length];
		for (int i = 0; i < key.length; i++)
			key[i] = (byte)(ModuleConnect.lc[i] ^ k[(i + 11) % k.length]);
		return key;
	}

	/**
	 * Reads the licence the server holds (see fS); it decodes nothing here, so the server holds none.
	 */
	public static boolean isLicensed()
	{
		// Any exception, such as a missing or mistyped entry, gives false instead of propagating.
		try
		{
			String appName = (String)MediaStreamBase.sinfo.get("");
			BigInteger lic = (BigInteger)MediaStreamBase.sinfo.get("");
			return lic != null && fS(lic.toByteArray(), appName).length() > 0;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	/**
	 * Decodes the server's licence block; no decoder ships, so this decodes nothing and gives back
	 * an empty licence.
	 */
	public static String fS(byte[] b, String wmSvrInfo)
	{
		return "";
	}

	/**
	 * Returns null when the file is missing or unreadable, logging any error. Reads in a loop
	 * because read may deliver fewer bytes than asked, stopping early at end of file; the text is
	 * decoded as UTF-8.
	 */
	public static String readXMLConfig(String path)
	{
		try
		{
			File file = new File(path);
			if (!file.exists())
				return null;
			byte[] data = new byte[(int)file.length()];
			InputStream in = new FileInputStream(file);
			try
			{
				int pos = 0;
				while (pos < data.length)
				{
					int len = in.read(data, pos, data.length - pos);
					if (len < 0)
						break;
					pos += len;
				}
			}
			finally
			{
				in.close();
			}
			return new String(data, "UTF-8");
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Server.class).error("Server.readXMLConfig[" + path + "]: " + e.toString());
		}
		return null;
	}

	/**
	 * Overwrites the file with the UTF-8 bytes of xml; any failure, including a null xml, is
	 * logged and returns false.
	 */
	public static boolean writeXMLConfig(String path, String xml)
	{
		try
		{
			OutputStream out = new FileOutputStream(path);
			try
			{
				out.write(xml.getBytes("UTF-8"));
			}
			finally
			{
				out.close();
			}
			return true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Server.class).error("Server.writeXMLConfig[" + path + "]: " + e.toString());
		}
		return false;
	}

	/**
	 * Server.xml: Properties/Property (Name, Value, Type), ServerListeners/ServerListener/BaseClass,
	 * HandlerThreadPool/PoolSize, TransportThreadPool/PoolSize, AdminInterface/ObjectList (comma
	 * separated) and CommandInterface/HostPort (IpAddress, Port). What is missing keeps its default.
	 */
	public void loadConfig(String configURL)
	{
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// External entities are switched off, so parsing the config does not pull in other
			// files or URLs.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			Document doc = factory.newDocumentBuilder().parse(configURL);
			Element root = doc.getDocumentElement();
			XPath xpath = XMLUtils.newXPathFactory().newXPath();

			XMLUtils.loadConfigProperies(root, "Server/Properties/Property", properties);
			handlerPoolSize = XMLUtils.getXMLPropertyInt(xpath, "Server/HandlerThreadPool/PoolSize", root, handlerPoolSize);
			transportPoolSize = XMLUtils.getXMLPropertyInt(xpath, "Server/TransportThreadPool/PoolSize", root, transportPoolSize);
			String objectList = XMLUtils.getXMLPropertyStr(xpath, "Server/AdminInterface/ObjectList", root, "");
			// Names are trimmed and lower-cased and empty ones skipped, e.g. "Server, VHost,,"
			// gives "server" and "vhost"; repeated loads append to the same list.
			for (String name : objectList.split(","))
			{
				if (name.trim().length() > 0)
					adminInterfaceObjectList.add(name.trim().toLowerCase());
			}
			commandInterfaceAddress = XMLUtils.getXMLPropertyStr(xpath, "Server/CommandInterface/HostPort/IpAddress", root, commandInterfaceAddress);
			commandInterfacePort = XMLUtils.getXMLPropertyInt(xpath, "Server/CommandInterface/HostPort/Port", root, commandInterfacePort);
			jmxRemoteConfig.setEnabled(XMLUtils.getXMLPropertyBool(xpath, "Server/JMXRemoteConfiguration/Enable", root, false));
			jmxRemoteConfig.setIpAddress(XMLUtils.getXMLPropertyStr(xpath, "Server/JMXRemoteConfiguration/IpAddress", root, jmxRemoteConfig.getIpAddress()));
			jmxRemoteConfig.setRmiConnectionPort(XMLUtils.getXMLPropertyInt(xpath, "Server/JMXRemoteConfiguration/RMIConnectionPort", root, jmxRemoteConfig.getRmiConnectionPort()));
			jmxRemoteConfig.setRmiRegistryPort(XMLUtils.getXMLPropertyInt(xpath, "Server/JMXRemoteConfiguration/RMIRegistryPort", root, jmxRemoteConfig.getRmiRegistryPort()));
			jmxRemoteConfig.setAuthenticate(XMLUtils.getXMLPropertyBool(xpath, "Server/JMXRemoteConfiguration/Authenticate", root, jmxRemoteConfig.isAuthenticate()));
			jmxRemoteConfig.setPasswordFile(XMLUtils.getXMLPropertyStr(xpath, "Server/JMXRemoteConfiguration/PasswordFile", root, ""));
			jmxRemoteConfig.setAccessFile(XMLUtils.getXMLPropertyStr(xpath, "Server/JMXRemoteConfiguration/AccessFile", root, ""));
			jmxRemoteConfig.setRmiServerHostName(XMLUtils.getXMLPropertyStr(xpath, "Server/JMXRemoteConfiguration/RMIServerHostName", root));
			jmxRemoteConfig.setSSL(XMLUtils.getXMLPropertyBool(xpath, "Server/JMXRemoteConfiguration/SSL", root, false));

			NodeList listeners = (NodeList)xpath.compile("Server/ServerListeners/ServerListener/BaseClass").evaluate(root, XPathConstants.NODESET);
			for (int i = 0; listeners != null && i < listeners.getLength(); i++)
			{
				// Each listener class needs a public no-argument constructor and must implement
				// IServerNotify2; one that fails is logged and skipped while the rest still load.
				String className = XMLUtils.getNodeValue(listeners.item(i)).trim();
				try
				{
					serverListeners.add((IServerNotify2)Class.forName(className).newInstance());
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(Server.class).error("Server.loadConfig: server listener " + className + ": " + e.toString());
				}
			}
		}
		catch (Exception e)
		{
			// Any other failure logs a warning; settings read before it stay, and the rest keep
			// their defaults.
			WMSLoggerFactory.getLogger(Server.class).warn("Server.loadConfig[" + configURL + "]: " + e.toString());
		}
	}

	/**
	 * Starts the server: config, pools, virtual hosts and their host ports, command interface,
	 * shutdown hook, watchdog and licence check.
	 */
	public void startServer()
	{
		notifyServerCreate();

		String configURL = Bootstrap.getServerConfigURL();
		// With no config URL every setting keeps its default.
		if (configURL != null)
			loadConfig(configURL);
		notifyServerConfigLoaded();

		handlerThreadPool = new ThreadPool(null, "WMSHandler-");
		handlerThreadPool.init(handlerPoolSize);
		transportThreadPool = new ThreadPool(null, "WMSTransport-");
		transportThreadPool.init(transportPoolSize);
		udpPortSharingManager.init(this);

		VHostSingleton.setServer(this);
		// running turns true before the admin agent and virtual hosts start.
		running = true;

		// the admin agent listens for the virtual hosts, so it comes before them
		adminAgent = new AdminAgent(this, vhostList);
		try
		{
			adminAgent.start(jmxRemoteConfig);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Server.class).error("Server.startServer: admin agent: " + e.toString());
		}

		vhostList.loadConfig();
		// An empty virtual host list gets the default host, so at least one virtual host is
		// started.
		addDefaultVHost();
		for (String name : vhostList.getVHostNames())
			startVHost(name);

		if (commandInterfacePort > 0)
		{
			try
			{
				commandInterface = new CommandInterfaceCommandHandler();
				commandInterface.start(commandInterfaceAddress, commandInterfacePort);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(Server.class).error("Server.startServer: command interface " + commandInterfaceAddress + ":" + commandInterfacePort + ": " + e.toString());
			}
		}

		// Registered with the runtime; stopServer deregisters it unless stopServer is running on
		// the hook's own thread.
		shutdownHook = new ServerShutdownHook(this);
		Runtime.getRuntime().addShutdownHook(shutdownHook);

		watchdog = new ServerWatchdog(this, 1000);
		// As a daemon, the watchdog does not keep the JVM alive by itself.
		watchdog.setDaemon(true);
		watchdog.start();

		runLicenseCheck();

		notifyServerInit();
		WMSLoggerFactory.getLogger(Server.class).info(ReleaseInfo.getProject() + " " + ReleaseInfo.getVersion() + " build " + ReleaseInfo.getBuildNumber() + " started, server home " + Bootstrap.getServerHome(1));
	}

	// the out-of-band licence check has its place here; it reaches no licence host and, with no
	// licence in the server, ends in a logged licence error
	private void runLicenseCheck()
	{
		// subCL is set before the check, so doWatchdog still calls subCL.pg when cs has failed.
		subCL = new SubCL();
		try
		{
			byte[] check = licenceBytes();
			byte[] data = new byte[ModuleConnect.lc.length];
			for (int i = 0; i < data.length; i++)
				data[i] = (byte)(ModuleConnect.lc[i] ^ check[(i + 11) % check.length]);
			subCL.cs(data);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Server.class).error("Server: no licence: " + e.toString());
		}
	}

	public void onNewVHost(VHost vhost)
	{
		// Each vhost gets its own notifier objects; one LicenseNotifier serves all licence types
		// of that vhost.
		vhost.setServer(this);
		vhost.getConnectionCounter().addConnectionListener(new ConnectionNotifier());
		LicenseNotifier licenseNotifier = new LicenseNotifier();
		for (int i = 0; i < LICENSE_TYPES; i++)
			vhost.getLicenseCounter(i).addLicenseListener(licenseNotifier);
	}

	public synchronized boolean startVHost(String name)
	{
		VHostItem item = vhostList.getVHostMap().get(name);
		// An unknown name or one already running returns false; the method lock keeps two calls
		// from starting the same vhost.
		if (item == null || isVHostRunning(name))
			return false;

		VHost vhost = (VHost)VHostSingleton.getInstance(name, true);
		vhost.setConnectionLimit(item.getConnectionLimit());
		VHostSingleton.init(name, item.getConfigDir());

		List<HostPort> hostPorts = vhost.getHostPortsList().getHostPorts();
		// A vhost with no configured host port gets one on every address at port 1935.
		if (hostPorts.isEmpty())
		{
			HostPort hostPort = new HostPort();
			hostPort.setDomainName("*");
			hostPort.setPort(DEFAULT_PORT);
			vhost.getHostPortsList().add(hostPort);
			hostPorts = vhost.getHostPortsList().getHostPorts();
		}
		// bindHostPort logs its own failures and the other ports are still tried; startVHost
		// returns true regardless.
		for (HostPort hostPort : hostPorts)
			bindHostPort(vhost, hostPort);
		return true;
	}

	/**
	 * Binds one host port of a virtual host: RTMP codec, then the ServerHandler of the port.
	 */
	public boolean bindHostPort(IVHost vhost, HostPort hostPort)
	{
		try
		{
			// SSL host ports are refused before anything is bound.
			if (hostPort.getSSLConfig() != null)
			{
				WMSLoggerFactory.getLogger(Server.class).error("Server.bindHostPort: " + hostPort + ": SSL host ports need an SSL filter, which this build does not carry");
				return false;
			}
			// At least one I/O processor, even when the configured count is zero or negative.
			SocketAcceptor acceptor = new SocketAcceptor(Math.max(1, hostPort.getProcessorCount()), ioExecutor);
			SocketAcceptorConfig config = new SocketAcceptorConfig();
			config.setReuseAddress(true);
			// MANUAL means MINA adds no executor of its own, so the ExecutorFilter below is the
			// only thread hand-off.
			config.setThreadModel(org.apache.mina.common.ThreadModel.MANUAL);
			hostPort.configureSocketAcceptor(config);
			// Order matters: the codec must decode before messageBytes can read content lengths,
			// and counting happens before the pool hand-off, so the bytes count as waiting while
			// queued.
			config.getFilterChain().addLast("writeListeners", new WriteListenerFilter());
			config.getFilterChain().addLast("rtmpCodec", new ProtocolCodecFilter(new RtmpServerProtocolCodecFactory()));
			config.getFilterChain().addLast("messageBytes", new MessageBytesFilter());
			// the handler runs on the vhost's handler pool (VHostWorkerThreads), one session's events in order;
			// ServerHandlerThreaded would file its session state under the same hidden (blank) attribute name
			// as ServerHandler, so MINA's executor filter does the hand over
			config.getFilterChain().addLast("handlerPool", new ExecutorFilter(new ExecutorExecutor(vhost.getHandlerThreadPool().getExecutor())));

			ServerHandler handler = new ServerHandler(vhost.getName(), false, hostPort, this);
			// With no address set the port is bound on every local interface.
			InetSocketAddress address = hostPort.getAddress() == null ? new InetSocketAddress(hostPort.getPort()) : new InetSocketAddress(hostPort.getAddress(), hostPort.getPort());
			acceptor.bind(address, handler, config);
			synchronized(hostPortAcceptors)
			{
				// Recorded under its own lock so stopVHost can find and unbind the acceptor later.
				hostPortAcceptors.put(hostPort, acceptor);
			}
			((VHost)vhost).addAcceptor(hostPort, acceptor, handler);
			hostPort.setSuspended(false);
			for (IHTTPProvider provider : hostPort.getHttpProviders())
			{
				if (provider != null)
					provider.onBind(vhost, hostPort);
			}
			WMSLoggerFactory.getLogger(Server.class).info("Bind host port: " + vhost.getName() + " " + address);
			return true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Server.class).error("Server.bindHostPort: " + vhost.getName() + " " + hostPort + ": " + e.toString());
		}
		return false;
	}

	public boolean isVHostRunning(String name)
	{
		// A vhost counts as running as soon as VHostSingleton lists its name.
		return VHostSingleton.getVHostNames().contains(name);
	}

	public synchronized void stopVHost(String name)
	{
		VHost vhost = (VHost)VHostSingleton.getInstance(name);
		if (vhost == null)
			return;
		for (Object o : vhost.getAcceptors().keySet())
		{
			HostPort hostPort = (HostPort)o;
			IoAcceptor acceptor = null;
			synchronized(hostPortAcceptors)
			{
				// Taken out under the lock; a port with no recorded acceptor is not unbound but
				// still goes through the remaining steps.
				acceptor = hostPortAcceptors.remove(hostPort);
			}
			if (acceptor != null)
				acceptor.unbindAll();
			for (IHTTPProvider provider : hostPort.getHttpProviders())
			{
				if (provider != null)
					provider.onUnbind(vhost, hostPort);
			}
			// For each port: unbind, tell providers, mark suspended, then drop it from the vhost;
			// VHostSingleton.shutdown runs after every port.
			hostPort.setSuspended(true);
			vhost.removeAcceptor(hostPort);
		}
		VHostSingleton.shutdown(name);
	}

	public void reloadVHostConfig()
	{
		// Reloads the list only; running vhosts are neither started nor stopped here.
		vhostList.reloadConfig();
		addDefaultVHost();
	}

	private void addDefaultVHost()
	{
		if (vhostList.getVHostMap().isEmpty())
		{
			VHostItem item = new VHostItem();
			item.setName(DEFAULT_VHOST);
			item.setConfigDir(Bootstrap.getServerHome(1));
			vhostList.getVHostMap().put(DEFAULT_VHOST, item);
		}
	}

	/**
	 * Stops the host ports and virtual hosts, the watchdog, the command interface and the pools;
	 * a second call does nothing.
	 */
	public void stopServer()
	{
		synchronized(this)
		{
			// Only the first caller gets past this; later or concurrent callers return at once.
			if (stopped)
				return;
			stopped = true;
			running = false;
		}
		WMSLoggerFactory.getLogger(Server.class).info("Server shutdown");
		notifyServerShutdownStart();

		// Shuts down the watchdog and command interface, then every running vhost, then the admin
		// agent, UDP port sharing, the pools and the I/O executor.
		if (watchdog != null)
			watchdog.halt();
		if (commandInterface != null)
			commandInterface.stop();
		for (Object name : VHostSingleton.getVHostNames())
			stopVHost((String)name);
		if (adminAgent != null)
			adminAgent.shutdown();

		udpPortSharingManager.shutdown();
		if (handlerThreadPool != null)
			handlerThreadPool.terminate();
		if (transportThreadPool != null)
			transportThreadPool.terminate();
		ioExecutor.shutdown();

		// The hook cannot be removed while the JVM is already shutting down, which raises
		// IllegalStateException; a call from the hook's own thread is skipped before that.
		if (shutdownHook != null && Thread.currentThread() != shutdownHook)
		{
			try
			{
				Runtime.getRuntime().removeShutdownHook(shutdownHook);
			}
			catch (IllegalStateException e)
			{
			}
		}
		notifyServerShutdownComplete();
		WMSLoggerFactory.getLogger(Server.class).info("Server shutdown complete");
	}

	public boolean isRunning()
	{
		return running;
	}

	/**
	 * Called by the ServerWatchdog: keeps the periodic licence check going.
	 */
	public void doWatchdog()
	{
		if (subCL != null)
			subCL.pg();
	}

	public void registerLiveStreamTranscoder(Object liveStreamTranscoder, byte[] key)
	{
		synchronized(liveStreamTranscoders)
		{
			liveStreamTranscoders.add(liveStreamTranscoder);
		}
		// The set ignores duplicates, but the caller's key is changed on every call (see
		// processTranscoderKey).
		processTranscoderKey(key);
	}

	public void unregisterLiveStreamTranscoder(Object liveStreamTranscoder, byte[] key)
	{
		synchronized(liveStreamTranscoders)
		{
			liveStreamTranscoders.remove(liveStreamTranscoder);
		}
		processTranscoderKey(key);
	}

	private void processTranscoderKey(byte[] key)
	{
		// XORs the first ModuleConnect.lc.length bytes of key in place with the licence bytes from
		// offset 13, wrapping; key must be at least that long.
		byte[] check = licenceBytes();
		for (int i = 0; i < ModuleConnect.lc.length; i++)
			key[i] ^= check[(i + 13) % check.length];
	}

	public void updateLoggingDuration()
	{
		// Logs uptimeTimer.getTime() divided by 1000.0, e.g. 90500 gives 90.5.
		WMSLoggerFactory.putGlobalLogValue("x-duration", new Double(uptimeTimer.getTime() / 1000.0));
	}

	private List<IServerNotify2> listenersCopy()
	{
		// Callbacks run over a copy, so a listener may change the list without breaking the loop.
		synchronized(serverListeners)
		{
			return new ArrayList<IServerNotify2>(serverListeners);
		}
	}

	private void notifyServerCreate()
	{
		for (IServerNotify2 listener : listenersCopy())
			listener.onServerCreate(this);
	}

	private void notifyServerConfigLoaded()
	{
		for (IServerNotify2 listener : listenersCopy())
			listener.onServerConfigLoaded(this);
	}

	private void notifyServerInit()
	{
		for (IServerNotify2 listener : listenersCopy())
			listener.onServerInit(this);
	}

	private void notifyServerShutdownStart()
	{
		for (IServerNotify2 listener : listenersCopy())
			listener.onServerShutdownStart(this);
	}

	private void notifyServerShutdownComplete()
	{
		for (IServerNotify2 listener : listenersCopy())
			listener.onServerShutdownComplete(this);
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public VHostList getVHostList()
	{
		return vhostList;
	}

	public RandomIdGenerator getClientIdGenerator()
	{
		return clientIdGenerator;
	}

	public LicenseCounter getLicenseCounter(int licenseType)
	{
		// Index is the licence type, 0 to 13; it is not checked here.
		return licenseCounters[licenseType];
	}

	public LicenseSessionTracker getLicenseTracker(int licenseType)
	{
		return licenseTrackers[licenseType];
	}

	public IConnectionValidator getConnectionValidator()
	{
		return connectionValidator;
	}

	public ILicenseValidator getLicenseValidator()
	{
		return licenseValidator;
	}

	public ConnectionCounter getConnectionCounter()
	{
		return connectionCounter;
	}

	public ConnectionCounterSimple getConnectionCounter(int connectionType)
	{
		return connectionCounters[connectionType];
	}

	public IOPerformanceCounter getIoPerformanceCounter()
	{
		return ioPerformanceCounter;
	}

	public IOPerformanceCounter getIoPerformanceCounter(int ioType)
	{
		return ioPerformanceCounters[ioType];
	}

	public ThreadPool getHandlerThreadPool()
	{
		return handlerThreadPool;
	}

	public ThreadPool getTransportThreadPool()
	{
		return transportThreadPool;
	}

	public UDPPortManager getUDPPortManager()
	{
		return udpPortManager;
	}

	public UDPPortSharingManager getUDPPortSharingManager()
	{
		return udpPortSharingManager;
	}

	public List<String> getAdminInterfaceObjectList()
	{
		return adminInterfaceObjectList;
	}

	public String getServerGUID()
	{
		return serverGUID;
	}

	public String getSessionGUID()
	{
		return sessionGUID;
	}

	public String getAdminGUID()
	{
		return adminGUID;
	}

	public Properties getDynamicLogProperties()
	{
		return dynamicLogProperties;
	}

	public void setDynamicLogProperties(Properties dynamicLogProperties)
	{
		this.dynamicLogProperties = dynamicLogProperties;
	}

	public boolean isDynamicLogContextLoaded(String contextName)
	{
		synchronized(dynamicLogContexts)
		{
			// Set.add returns false for a name already present, so the first call with a name
			// records it and returns false, and every later call returns true.
			return !dynamicLogContexts.add(contextName);
		}
	}
}
