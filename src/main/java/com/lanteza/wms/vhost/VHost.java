/*
 * Runs one virtual host of the server: it keeps the host's clients and loaded applications, its
 * thread pools, watchdog thread, idle workers and file I/O scheduler, and the counters and
 * configuration lists that other server parts read through getters. The constructor builds the
 * counters and ID sources, and init then loads configuration from files under the home path, or
 * from the configuration URL, before starting any threads. getApplication creates an application
 * when its folder exists, and the watchdog pass destroys it once it has no instances. The clients
 * and applications maps are shared between threads and guarded by applicationLock. Connection and
 * license events from each application pass through the inner notifier classes into this host's
 * counters, and shutdown stops these parts roughly in reverse.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.io.IOScheduler;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.FileUtils;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.NoMBean;
import com.lanteza.util.RandomIdGenerator;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.admin.AdminServerNotifier;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.IApplicationNotify;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationList;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientID;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.client.IConnectionNotify;
import com.lanteza.wms.client.IConnectionValidator;
import com.lanteza.wms.client.ILicenseNotify;
import com.lanteza.wms.client.ILicenseValidator;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.dvr.model.DvrStoreList;
import com.lanteza.wms.http.IHTTPProvider;
import com.lanteza.wms.http.streammanager.HTTPStreamManager;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerContext;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerList;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterConnection;
import com.lanteza.wms.mediacaster.MediaCasterID;
import com.lanteza.wms.mediacaster.MediaCasterList;
import com.lanteza.wms.mediacaster.MediaCasterSettings;
import com.lanteza.wms.mediacaster.MediaCasterStreamManager;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.netconnection.NetConnectionConnection;
import com.lanteza.wms.netconnection.NetConnectionID;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.UDPTransportManager;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.MediaReaderList;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;
import com.lanteza.wms.stream.MediaWriterList;
import com.lanteza.wms.stream.livedvr.DvrRecorderList;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
import com.lanteza.wms.util.AuthenticationUtils;
import com.lanteza.wms.util.DvrUtils;
import com.lanteza.wms.util.HTTPStreamerUtils;
import com.lanteza.wms.util.IIdleWorkerNotify;
import com.lanteza.wms.util.IdleWorkersUtil;
import com.lanteza.wms.util.LiveStreamPacketizerUtils;
import com.lanteza.wms.util.LiveStreamTranscoderUtils;
import com.lanteza.wms.util.MediaCasterUtils;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.MediaReaderUtils;
import com.lanteza.wms.util.MediaWriterUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.util.RTPUtils;
import com.lanteza.wms.util.StreamUtils;
import com.lanteza.wms.util.VHostUtils;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.mina.common.IoAcceptor;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.transport.socket.nio.SocketAcceptor;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * The validators and notifiers nested in this class reach the host's fields and the server's
 * validators, so setServer must be called before any connection or license check runs.
 */
public class VHost
    implements IVHost
{
	
	/**
	 * Maps client ID to client; every read or write in this class happens under applicationLock,
	 * read lock for lookups and write lock for puts and removals.
	 */
	private Map<Integer, IClient> clients = new HashMap<Integer, IClient>();			// active clients in this vhost
	/**
	 * Maps application name to Application, guarded by applicationLock like the clients map;
	 * entries are added only by getApplication and removed only by destroyApplication.
	 */
	private Map                   applications  = new HashMap();						// active applications in this vhost
	
	/**
	 * Only getNextNetConnectionId-style access would use this; new clients take their IDs from
	 * clientIdGenerator instead.
	 */
	private ClientID              clientIds = new ClientID(100);						// connection id generator
	/**
	 * Source of NetConnection IDs; getNextNetConnectionId synchronizes on this object, so callers
	 * get distinct values.
	 */
	private NetConnectionID netConnectionIds = new NetConnectionID(100);				// connection id generator

	/**
	 * Source of media caster IDs, handed out under its own monitor by getNextMediaCasterId.
	 */
	private MediaCasterID    mediaCasterIds = new MediaCasterID(100);
	
	
	/**
	 * Milliseconds a client may go untouched before checkClientTimeout kills it, 90000 meaning 90
	 * seconds.
	 */
	private int clientTimeout = 90000;
	private int clientIdleFrequency = 250;
	private int rtpIdleFrequency = 1000;
	private int netConnectionIdleFrequency = 3000;
	private int applicationTimeout = 6000;
	private int pingTimeout = 12000;
	private int validationFrequency = 8000;
	private int maximumPendingWriteBytes = 0;
	/**
	 * Pending read limit in bytes: 1024 * 512 = 524288.
	 */
	private int maximumPendingReadBytes = 1024 * 512;
	private int maximumSetBufferTime = 0;
	
	/**
	 * Copied into idleWorkers during init, along with idleCheckFrequency and idleMinimumWaitTime,
	 * so changing these after init has no effect on the running workers.
	 */
	private int idleWorkerCount = 4;
	private int idleCheckFrequency = 100;
	private int idleMinimumWaitTime = 5;
	private int keepAliveTimeout = 2000;
								
	/**
	 * A size of zero or less leaves the matching pool null in init, and the getters then fall back
	 * to the server-wide pool.
	 */
	private int coreTransportPoolSize = 100;
	private int coreHandlerPoolSize = 100;
	/**
	 * Passed to ioScheduler.init during init, so it must be set before init to take effect.
	 */
	private int fileIOPoolSize = 20;
	
	/**
	 * Created and started in init; shutdown halts it, so shutdown assumes init has run.
	 */
	private VHostWatchdog watchDogThread = null;
	
	private HostPortList hostPortsList = new HostPortList();
	private HostPort adminInterfaceHostPort = null;
	
	private int netConnectionProcessorCount = 2;
	private HostPortConfig netConnectionHostPortConfig = new HostPortConfig();
	
	private MediaCasterSettings mediaCasterSettings = new MediaCasterSettings();
	private MediaCasterList mediaCasterList = new MediaCasterList();
	
	private AuthenticationList authenticationList = new AuthenticationList();
	
	/**
	 * Maps HostPort to a two-entry map holding the acceptor and its handler; guarded by its own
	 * monitor in addAcceptor, removeAcceptor and getAcceptors.
	 */
	private Map acceptors = new HashMap();
	
	private StreamList                streamTypes = new StreamList();
	private MediaReaderList           mediaReaders = new MediaReaderList();
	private MediaWriterList           mediaWriters = new MediaWriterList();
	
	private String homePath = null;

	/**
	 * Besides the host's properties, this holds the instance and class that initModule loads by
	 * reflection, which invokeModuleMethod later looks up again.
	 */
	protected WMSProperties      properties = new WMSProperties();

	private ThreadPool transportThreadPool = null;
	private ThreadPool handlerThreadPool = null;
	
	private String name;
	
	private NetConnectionConnection netConnectionConnection = null;
	private MediaCasterConnection mediaCasterConnection = null;
	
	private Set<IApplicationNotify> applicationListeners = new HashSet<IApplicationNotify>();
	private Set<IAcceptorNotify> acceptorListeners = new HashSet<IAcceptorNotify>();
	
	private IOScheduler ioScheduler = new IOScheduler();
	/**
	 * Running total of I/O for the whole host; application counters are folded into it by
	 * updateIOPerformance and, for each application being destroyed, by destroyApplication.
	 */
	private IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter();
	
	/**
	 * One counter per connection type, indexed 0 to 6; the constructor fills every slot.
	 */
	private IOPerformanceCounter ioPerformanceCounters[] = new IOPerformanceCounter[7];
	private ConnectionCounter connectionCounter = new ConnectionCounter();
	
	/**
	 * One counter per license type, indexed 0 to 13, each created with its index as its type;
	 * getLicenseCounter returns null for types 14 and up.
	 */
	private LicenseCounter[] licenseCounters = new LicenseCounter[14];
	private LicenseValidator licenseValidator = new LicenseValidator(this);
	
	/**
	 * Per-connection-type simple counters, updated by ConnectionNotifier with the type each
	 * connection reports; the constructor fills them in the same loop as ioPerformanceCounters, so
	 * both arrays must keep the same length.
	 */
	private ConnectionCounterSimple[] connectionCounters = new ConnectionCounterSimple[7];
	private ConnectionValidator connectionValidator = new ConnectionValidator(this);
	
	private IServer server = null;
	private ElapsedTimer uptimeTimer = new ElapsedTimer();
	/**
	 * Zero means no host limit; ConnectionValidator rejects new connections once the current count
	 * reaches a positive limit.
	 */
	private int connectionLimit = 0;
	
	/**
	 * Public and filled during loadConfigFiles from the local or remote tag map configuration.
	 */
	public Map mp3TagMap = new HashMap();
	
	/**
	 * Guards clients and applications; several methods take the write lock and then call methods
	 * that lock it again, so every such path depends on the lock being reentrant.
	 */
	private WMSReadWriteLock applicationLock = new WMSReentrantReadWriteLock();
	private boolean removeApplications = true;
	
	private IdleWorkersUtil idleWorkers = null;
	
	
	/**
	 * Keeps the host's network sessions; killClient and killRTSPSession search it by the session
	 * info attached to each session.
	 */
	private VHostSessionMap sessionMap = new VHostSessionMap(this);
	
	/**
	 * Set in the constructor through setByteArrayOutputStreamBaseClassPath, which also resolves
	 * byteArrayOutputStreamClass.
	 */
	private String byteArrayOutputStreamBaseClassPath = "";	
	private Class byteArrayOutputStreamClass = null;
	
	private RTPContext rtpContext = new RTPContext(this);
	private HTTPStreamerContext httpStreamerContext = new HTTPStreamerContext(this);
	
	private RTPUDPDatagramConfig rtpDatagramConfigIncoming = new RTPUDPDatagramConfig();
	private RTPUDPDatagramConfig rtpDatagramConfigOutgoing = new RTPUDPDatagramConfig();
	
	private boolean shuttingDown = false;
	
	/**
	 * Taken from the server in the constructor, so client IDs come from a source shared across
	 * hosts; removeClient returns IDs to it.
	 */
	private RandomIdGenerator clientIdGenerator = null;
	
	private Properties dynamicLogProperties = null;

	private UDPTransportManager udpTransportManager = new UDPTransportManager();

	private HTTPStreamerList httpStreamerList = new HTTPStreamerList();
	/**
	 * Keyed by adapter name and guarded by its own monitor; initHttpStreamerAdapters calls init on
	 * every adapter present when configuration loading ends.
	 */
	private Map<String, IHTTPStreamerAdapter> httpStreamerAdapters = new HashMap<String, IHTTPStreamerAdapter>();
	
	private LiveStreamPacketizerList liveStreamPacketizerList = new LiveStreamPacketizerList();
	private LiveStreamTranscoderList liveStreamTranscoderList = new LiveStreamTranscoderList();
	private DvrRecorderList dvrRecorderList = new DvrRecorderList();
	/**
	 * Filled while configuration loads; startStartupStreams and stopStartupStreams walk it.
	 */
	private List<StartupStream> startupStreams = new ArrayList<StartupStream>();
	private boolean startStartupStreams = true;
	
	private DvrStoreList dvrStoreList = new DvrStoreList();

	/**
	 * Decides whether a new connection is accepted, combining the server's verdict with this
	 * host's own connection limit.
	 */
	class ConnectionValidator implements IConnectionValidator
	{
		private VHost host = null;
		
		public ConnectionValidator(VHost host)
		{
			this.host = host;
		}
		
		/**
		 * The key array is changed in place before the server sees it, so callers must not reuse
		 * it afterwards expecting the original bytes.
		 */
		public boolean validateConnection(ConnectionCounter connectionCounter, ConnectionHolder clientIdent, byte[] key)
		{
			// Reads a number from MediaStreamBase.sinfo and uses its two's-complement bytes as a
			// repeating mask.
			byte[] k = ((BigInteger)MediaStreamBase.sinfo.get(FileChunk.toString(-2 - -3, ""))).toByteArray();
            // Each key byte is XORed with the mask byte two places ahead, wrapping around; with a
            // 3-byte mask, key bytes 0, 1, 2, 3 use mask bytes 2, 0, 1, 2.
            for(int i=0; i<key.length; i++)
                key[i] = (byte)(key[i] ^ k[(i+2)%k.length]);
            
            // The server validator is always asked first, so its side effects happen even when the
            // host limit then rejects the connection.
            boolean valid = ((Server)host.server).getConnectionValidator().validateConnection(connectionCounter, clientIdent, key);
            
            int connectionLimit = host.getConnectionLimit();
			
            // Example: with a limit of 100 and 100 current connections, the check fails and the
            // connection is refused; with a limit of 0 this block never runs.
            if (connectionLimit > 0 && host.getConnectionCounter().getCurrent() >= connectionLimit)
            {
            	// The admin server is told about the rejection before false is returned, whatever
            	// the server validator decided.
            	AdminServerNotifier.sendConnectionLicenseLimit(clientIdent.getClient(), Base64.equals("", -8 - 11));
            	
            	return false;
            }

            return valid;
		}
	}
	
	/**
	 * Receives license events from one application's license counter and mirrors them into the
	 * host's counter of the same type, checking a key around each call.
	 */
	class LicenseNotifier implements ILicenseNotify
	{
		private VHost host = null;
		/**
		 * Reference bytes built once per notifier; verifyKey compares against them after every
		 * event.
		 */
		private byte[] k = null;

		public LicenseNotifier(VHost host)
		{
			this.host = host;
			// Starts from a copy of ModuleConnect.lc so the shared array itself is never changed
			// here.
			k = new byte[ModuleConnect.lc.length];
			System.arraycopy(ModuleConnect.lc, 0, k, 0, ModuleConnect.lc.length);

			byte[] k2 = ((BigInteger)MediaStreamBase.sinfo.get(Base64.equals("", 57 * 55))).toByteArray();
			// Each byte is XORed with the mask byte eleven places ahead, wrapping over the mask
			// length.
			for(int i=0; i<k.length; i++)
				k[i] = (byte)(k[i] ^ k2[(i+11)%k2.length]);
		}

		/**
		 * XORs each byte of the given array in place with a second mask, offset by eight, and
		 * requires the result to equal k byte for byte.
		 */
		private final void verifyKey(byte[] key)
		{
			byte[] k2 = ((BigInteger)MediaStreamBase.sinfo.get(Base64.equals("", 44 - 35))).toByteArray();
			// Only the first ModuleConnect.lc.length bytes are checked, so key must be at least
			// that long.
			for(int i=0; i<ModuleConnect.lc.length; i++)
			{
				key[i] = (byte)(key[i] ^ k2[(i+8)%k2.length]);
				if (key[i] != k[i])
				{
					// On the first mismatched byte it logs both values and ends the whole process
					// with exit status 0; nothing after that line runs.
					WMSLoggerFactory.getLogger(null).error(FileChunk.toString(39 * 27, "") + key[i] + "" + k[i]);
					System.exit(0);
				}
			}
		}

		public void onAcceptLicense(LicenseCounter licenseCounter, LicenseHolder clientIdent, Date date, long durationMs)
		{
			// A fresh copy of k is handed to the host counter for every event, and verifyKey then
			// checks what the counter left in it.
			byte[] k2 = new byte[ModuleConnect.lc.length];
			System.arraycopy(k, 0, k2, 0, ModuleConnect.lc.length);
			// Routes the event to the host counter with the same license type as the application
			// counter that raised it.
			host.getLicenseCounter(licenseCounter.getLicenseType()).incrementAccept(clientIdent, date, durationMs, k2);
			verifyKey(k2);
		}

		public void onRejectLicense(LicenseCounter licenseCounter, LicenseHolder clientIdent, int rejectReason, Date date, long durationMs)
		{
			// Same pattern as onAcceptLicense, but counts a rejection with its reason.
			byte[] k2 = new byte[ModuleConnect.lc.length];
			System.arraycopy(k, 0, k2, 0, ModuleConnect.lc.length);
			host.getLicenseCounter(licenseCounter.getLicenseType()).incrementReject(clientIdent, rejectReason, date, durationMs, k2);

			verifyKey(k2);
		}

		public void onDisconnect(LicenseCounter licenseCounter, LicenseHolder clientIdent, boolean isReject, Date date, long durationMs)
		{
			// Same pattern for a disconnect; the isReject flag is passed through so the host
			// counter can undo the right tally.
			byte[] k2 = new byte[ModuleConnect.lc.length];
			System.arraycopy(k, 0, k2, 0, ModuleConnect.lc.length);
			host.getLicenseCounter(licenseCounter.getLicenseType()).decrement(clientIdent, isReject, date, durationMs, k2);

			verifyKey(k2);
		}
	}
	
	/**
	 * Checks a license request against the server's validator and, for license type 1, against the
	 * host's concurrent transcode limit.
	 */
	class LicenseValidator implements ILicenseValidator
	{
		private VHost host = null;
		
		public LicenseValidator(VHost host)
		{
			this.host = host;
		}
		
		public boolean validateLicense(LicenseCounter licenseCounter, LicenseHolder clientIdent, byte[] key)
		{
			// Unmasks the key in place with the same two-places-ahead XOR scheme as
			// ConnectionValidator, using a different entry of MediaStreamBase.sinfo.
			byte[] k = ((BigInteger)MediaStreamBase.sinfo.get(Base64.equals("", -39 - 52))).toByteArray();
            for(int i=0; i<key.length; i++)
                key[i] = (byte)(key[i] ^ k[(i+2)%k.length]);
            
            int licenseType = licenseCounter.getLicenseType();
            
            // The count compared against the limit comes from the host's counter for this type,
            // not from the application counter passed in.
            long counterValue = host.getLicenseCounter(licenseType).getCurrent();
            boolean countValid = true;
            switch (licenseType)
            {
			    // Only type 1 has a host-side cap; every other type relies on the server validator
			    // alone.
			    case 1:
			    {
			    	int max = host.getLiveStreamTranscoderList().getMaximumConcurrentTranscodes();
			    	// Example: with a maximum of 4 and 4 current type-1 licenses, countValid
			    	// becomes false; a maximum of 0 means no cap.
			    	if (max > 0 && counterValue >= max)
			    		countValid = false;
			    	break;
			    }
            }
            
            // The server validator is called before countValid is checked, so it runs even when
            // the host cap already fails.
            return ((Server)host.server).getLicenseValidator().validateLicense(licenseCounter, clientIdent, key) && countValid;
		}
	}

	/**
	 * Builds the host's helper objects and counters; configuration and threads come later, in
	 * init.
	 */
	public VHost(String name)
	{
		this.name = name;
		
		netConnectionConnection = new NetConnectionConnection(this);
		mediaCasterConnection = new MediaCasterConnection(this);
		
		idleWorkers = new IdleWorkersUtil();
		
		// Requires the server singleton to exist before any host is created.
		clientIdGenerator = Server.getInstance().getClientIdGenerator();
		
		// Resolves the byte stream class right away, so getOutputStream works even before init.
		setByteArrayOutputStreamBaseClassPath(FileChunk.toString(-34 - 39, ""));
		
		// One loop fills both per-connection-type arrays, which is sound only while both have
		// seven entries.
		for (int i=0; i<ioPerformanceCounters.length; i++)
		{
			ioPerformanceCounters[i] = new IOPerformanceCounter();
			connectionCounters[i] = new ConnectionCounterSimple();
		}
		
		for (int i=0; i<licenseCounters.length; i++)
		{
			licenseCounters[i] = new LicenseCounter(i);
			// Every license counter shares the single LicenseValidator of this host.
			licenseCounters[i].setLicenseValidator(licenseValidator);
		}

		// Runs last so the reflected module receives a fully built host.
		initModule();
	}
	
	/**
	 * Loads an optional module class by name, creates it with its no-argument constructor and
	 * passes this host to one of its methods taking IVHost; on success, the instance and class are
	 * kept in properties.
	 */
	private final void initModule()
	{
		try
		{
			Class c = Class.forName(FileChunk.toString(-39 - -61, ""));
			if (c != null)
			{
				Object o = c.newInstance();
				if (o != null)
				{
					Method m = c.getMethod(Base64.equals("", 535 / 79), IVHost.class);
					if (m != null)
					{
						m.invoke(o, this);
						properties.put(FileChunk.toString(116 / 34, ""), o);
						properties.put(Base64.equals("", 17 * 33), c);
					}
				}
			}
		}
		catch(Exception e)
		{
			
		}
	}

	/**
	 * Calls a no-argument method by name on the module instance kept in properties; if the class
	 * or instance is absent, or the call fails, it quietly returns.
	 */
	private final void invokeModuleMethod(String modMethodName)
	{
		try
		{
			Class c = (Class)properties.get(FileChunk.toString(-43 - -44, ""));
			if (c != null)
			{
				Object o = properties.get(Base64.equals("", 29 * 9));
				if (o != null)
				{
					Method m = c.getMethod(modMethodName);
					if (m != null)
					{
						m.invoke(o);
					}
				}
			}
		}
		catch(Exception e)
		{
			
		}		
	}

	/**
	 * initWinMedia, startWinMedia and stopWinMedia each forward one method name to
	 * invokeModuleMethod, so they do nothing when no module was loaded.
	 */
	public void initWinMedia()
	{
		invokeModuleMethod(Base64.equals("", 373 / 78));
	}

	public void startWinMedia()
	{
		invokeModuleMethod(FileChunk.toString(82 - 59, ""));
	}
	
	public void stopWinMedia()
	{
		invokeModuleMethod(Base64.equals("", -61 - 31));
	}
	
	@NoMBean
	public void setServer(IServer s)
	{
		this.server = s;
	}

	/**
	 * Order matters: configuration must load before logging is set up and before pool sizes and
	 * idle-worker settings are read, so values changed by setters during loading are the ones
	 * used.
	 */
	@NoMBean
	public void init(String path)
	{
		// normalizeHomePath returns its argument unchanged, so the path is used as given.
		this.homePath = normalizeHomePath(path);
		
		// load configFile
		loadConfigFiles();

		initLogging();		
		
		watchDogThread = new VHostWatchdog(this, 500);
		watchDogThread.setName(Base64.equals("", 801 / 167));
		// A daemon thread does not keep the JVM alive on its own.
		watchDogThread.setDaemon(true);
		watchDogThread.start();

		this.ioScheduler.init(fileIOPoolSize);
		
		// A non-positive size creates no host pool, and getTransportThreadPool then returns the
		// server's pool.
		if (this.coreTransportPoolSize > 0)
		{
			// Each pool's name is a fixed prefix followed by the host name.
			this.transportThreadPool = new ThreadPool(this, Base64.equals("", 63 * 31)+name);
			this.transportThreadPool.init(coreTransportPoolSize);
		}
		
		if (this.coreHandlerPoolSize > 0)
		{
			this.handlerThreadPool = new ThreadPool(this, FileChunk.toString(3 * 15, "")+ name);
			this.handlerThreadPool.init(coreHandlerPoolSize);
		}
		
		idleWorkers.setWorkerCount(getIdleWorkerCount());
		idleWorkers.setPollFreq(getIdleCheckFrequency());
		idleWorkers.setMinimumWaitTime(getIdleMinimumWaitTime());

		// The workers start only after all three settings are applied.
		idleWorkers.start();

		// initialize to host handlers for UDP
		udpTransportManager.init(this);

		rtpContext.init();
		httpStreamerContext.init();
		
		// Module start-up comes last, after transports and contexts exist.
		initWinMedia();
	}
	
	/**
	 * True when this host's home path names the same file as the server home; always false when
	 * configuration comes from a URL.
	 */
	public boolean isHomePathAppPath()
	{
		if (Bootstrap.isServerURLConfig())
			return false;

		String serverHome = Bootstrap.getServerHome(1);
		
		File fp = new File(homePath);
		File fps = new File(serverHome);
		// File.equals compares the abstract path names, not the resolved files, so two different
		// spellings of one directory compare unequal.
		return fp.equals(fps);
	}

	/**
	 * Sets up host-specific logging only when the host has its own home; a local logger
	 * configuration file wins, otherwise the configuration URL is asked with this host's name, and
	 * with neither nothing changes.
	 */
	private final void initLogging()
	{
		if (!isHomePathAppPath())
		{
			// load logger config for vhost
			String loggerConfigFile = homePath + File.separatorChar+ FileChunk.toString(410 / 80, "") + File.separatorChar + Base64.equals("", 207 / 44);
			if (new File(loggerConfigFile).exists())
				WMSLoggerFactory.initializeLogging(URLUtils.pathToFileURL(loggerConfigFile), this);
			else if (Bootstrap.getConfigURL() != null)
				WMSLoggerFactory.initializeLogging(URLUtils.appendParamsToUrl(Bootstrap.getConfigURL(), Base64.equals("", 93 - 86)+URLUtils.encodeValue(getName())+FileChunk.toString(-61 - 40, "")+URLUtils.encodeValue(Base64.equals("", 14 - -27))), this);
		}
	}

	/**
	 * Stops the host in order: RTP and HTTP streaming contexts, idle workers, then every client
	 * and application under the write lock, and finally the watchdog, thread pools and I/O
	 * scheduler.
	 */
	public void shutdown()
	{
		List list = new ArrayList();

		rtpContext.shutdown();
		httpStreamerContext.shutdown();
		idleWorkers.halt();
		
		applicationLock.writeLock().lock();

		try
		{
			// Client IDs are copied first because killClient removes entries from clients, which
			// would break a loop over the live key set.
			list.addAll(clients.keySet());
			for (Integer clientId : (List<Integer>)list)
				killClient(clientId.intValue());
			list.clear();
			
			// add apps into tmp list so we can remove them completely
			Iterator iter = applications.keySet().iterator(); 
			while(iter.hasNext())
				list.add(new String((String)iter.next()));
			
			for (String appName : (List<String>)list)
			{
				IApplication application = getApplication(appName);
				
				// Logging context is cleared before and after each application so one
				// application's context does not leak into the next log lines.
				VHostUtils.clearLoggingContext();
				if (application != null)
					destroyApplication(application, true);
				VHostUtils.clearLoggingContext();
			}
			list.clear();
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.equals("", 9 * 11) + e.toString());
			e.printStackTrace();
		}
		finally
		{
			applicationLock.writeLock().unlock();
		}
		
		// shutdown thread pools
		watchDogThread.halt();
		
		if (this.transportThreadPool != null)
		{
			transportThreadPool.terminate();
			transportThreadPool = null;
		}
		if (this.handlerThreadPool != null)
		{
			handlerThreadPool.terminate();
			handlerThreadPool = null;
		}

		if (ioScheduler != null)
		{
			ioScheduler.terminate();
		}
		// ioScheduler is set to null, so getIOScheduler returns null after shutdown.
		ioScheduler = null;
		
	}
	
	/**
	 * Shuts every instance of the named application by name and then destroys the application
	 * without forcing; an unknown name does nothing.
	 */
	public void shutdownApplication(String appName)
	{
		applicationLock.writeLock().lock();
		try
		{
			Application application = (Application)applications.get(appName);
			if (application != null)
			{
				// Instance names are fetched once up front, so instances added during the loop are
				// not shut down here.
				List<String> appInstanceNames = application.getAppInstanceNames();
				for (String appInstanceName : appInstanceNames)
				{
					application.shutdownAppInstance(appInstanceName);
				}
				destroyApplication(application, false);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.equals("", 18 - 1) + e.toString());
		}
		finally
		{
			applicationLock.writeLock().unlock();
		}
		
		
	}

	public boolean startApplicationInstance(String appName)
	{
		return startApplicationInstance(appName, null);
	}
	
	/**
	 * Returns true when the named application can be obtained and its getAppInstance call gives
	 * back an instance; null names are replaced by defaults from FileChunk.toString.
	 */
	public boolean startApplicationInstance(String appName, String appInstanceName)
	{
		boolean result = false;
		
		applicationLock.writeLock().lock();
		try
		{
			if (appName == null)
				appName = FileChunk.toString(631 / 140, "");
			if (appInstanceName == null)
				appInstanceName = FileChunk.toString(43 - 30, "");
			
			// getApplication loads the application when its folder exists, so this call can create
			// it.
			IApplication app = getApplication(appName);
			if (app != null)
			{
				IApplicationInstance ais = app.getAppInstance(appInstanceName);
				if (ais != null)
				{
					result = true;
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.equals("", 11 - -2) + e.toString());
		}
		finally
		{
			applicationLock.writeLock().unlock();
		}
		
		return result;
	}
	
	public boolean touchApplicationInstance(String appName)
	{
		return touchApplicationInstance(appName, null);
	}
	
	/**
	 * Same lookup as startApplicationInstance, but also touches the instance so it counts as
	 * recently used.
	 */
	public boolean touchApplicationInstance(String appName, String appInstanceName)
	{
		boolean result = false;
		
		applicationLock.writeLock().lock();
		try
		{
			if (appName == null)
				appName = FileChunk.toString(-38 - 28, "");
			if (appInstanceName == null)
				appInstanceName = Base64.equals("", 39 * 9);
			
			IApplication app = getApplication(appName);
			if (app != null)
			{
				IApplicationInstance ais = app.getAppInstance(appInstanceName);
				if (ais != null)
				{
					ais.touch();
					result = true;
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.equals("", 111 + 34) + e.toString());
		}
		finally
		{
			applicationLock.writeLock().unlock();
		}
		
		return result;
	}

	/**
	 * Lists application folder names from the local applications directory and, when a
	 * configuration URL is set, appends those the URL reports; names found in both places appear
	 * twice.
	 */
	public List getApplicationFolderNames()
	{
		List list = new ArrayList();
		
		String appsPath = getHomePath() + FileChunk.toString(752 / 147, "");
		File appsDir = new File(appsPath);
		if (appsDir.exists())
		{
			File filelist[] = appsDir.listFiles();
			// listFiles can return null for an unreadable directory even when it exists.
			for (int j = 0; j < filelist.length; j++)
			{
				File f = filelist[j];
				if (f.getName().startsWith("")||!f.exists())
					continue;
				if (f.isDirectory())
					list.add(f.getName());
			}
		}		
		
		if (Bootstrap.getConfigURL() != null)
		{
			// The request carries this host's name and a fixed type parameter to
			// VHostUtils.getApplicationFolders.
			list.addAll(VHostUtils.getApplicationFolders(URLUtils.appendParamsToUrl(Bootstrap.getConfigURL(), Base64.equals("", 23 * 11)+URLUtils.encodeValue(getName())+FileChunk.toString(19 - -3, "")+URLUtils.encodeValue(FileChunk.toString(1213 / 191, "")))));
		}
		
		return list;		
	}
	
	/**
	 * Returns a snapshot of the loaded application names; later loads or unloads do not change the
	 * returned list.
	 */
	public List getApplicationNames()
	{
		List list = new ArrayList();
		
		applicationLock.readLock().lock();
		try
		{
			list.addAll(applications.keySet());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.equals("", 18 + 21) + e.toString());
		}
		finally
		{
			applicationLock.readLock().unlock();
		}

		return list;		
	}

	/**
	 * Destroys one application: its I/O counters are folded into the host total before shutdown so
	 * the totals outlive it, then it is removed from the map and listeners are told.
	 */
	private final void destroyApplication(IApplication app, boolean forceShutdown)
	{
		//folds stats into vhost totals
		((Application)app).addIOPerformance(ioPerformanceCounter);
		
		app.shutdown(forceShutdown);
		
		// The write lock covers only the map removal; when callers already hold it, the reentrant
		// lock is simply taken again.
		applicationLock.writeLock().lock();
		try
		{
			String appName = app.getName();
			applications.remove(appName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.equals("", 58 + 76) + e.toString());
		}
		finally
		{
			applicationLock.writeLock().unlock();
		}

		// Listeners are notified after this method releases its own hold on the lock.
		notifyApplicationDestroy(app);
	}
		
	private final String normalizeHomePath(String path)
	{
		return path;
	}
	
	public String getProperty(String propName)
	{
		return properties.getPropertyStr(propName);
	}

	/**
	 * Loads each configuration section the same way: a file at a fixed place under the home path
	 * wins, otherwise the configuration URL is asked with this host's name and a section-specific
	 * parameter, and otherwise an error with the local path is logged.
	 */
	private final void loadConfigFiles()
	{
		String configURL = Bootstrap.getConfigURL();

		String path = homePath + File.separatorChar+ Base64.equals("", -61 - 36) + File.separatorChar+ FileChunk.toString(51 * 49, "");
		if (new File(path).exists())
			StreamUtils.loadConfigFile(streamTypes, URLUtils.pathToFileURL(path));
		else if (configURL != null)
			StreamUtils.loadConfigFile(streamTypes, URLUtils.appendParamsToUrl(configURL, FileChunk.toString(4 - 31, "")+URLUtils.encodeValue(getName())+FileChunk.toString(774 / 197, "")+URLUtils.encodeValue(FileChunk.toString(-65 - -21, ""))));
		else
			WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.toString(8 + 86, "")+path);

		// Media readers load before the sections that read them, such as getMediaReaderContentType
		// used by startup streams.
		path = homePath + File.separatorChar+ Base64.equals("", 59 * 9) + File.separatorChar+ FileChunk.toString(677 / 204, "");
		if (new File(path).exists())
			MediaReaderUtils.loadConfigFile(mediaReaders, URLUtils.pathToFileURL(path));
		else if (configURL != null)
			MediaReaderUtils.loadConfigFile(mediaReaders, URLUtils.appendParamsToUrl(configURL, Base64.equals("", 98 - 56)+URLUtils.encodeValue(getName())+FileChunk.toString(-42 - 13, "")+URLUtils.encodeValue(FileChunk.toString(45 * 59, ""))));
		else
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.equals("", 966 / 197)+path);

		path = homePath + File.separatorChar+ FileChunk.toString(23 - -46, "") + File.separatorChar+ FileChunk.toString(161 / 40, "");
		if (new File(path).exists())
			MediaWriterUtils.loadConfigFile(mediaWriters, URLUtils.pathToFileURL(path));
		else if (configURL != null)
			MediaWriterUtils.loadConfigFile(mediaWriters, URLUtils.appendParamsToUrl(configURL, Base64.equals("", 53 * 53)+URLUtils.encodeValue(getName())+FileChunk.toString(675 / 118, "")+URLUtils.encodeValue(Base64.equals("", 45 - 46))));
		else
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.equals("", 1117 / 196)+path);

		path = homePath + File.separatorChar+ Base64.equals("", 5 * 49) + File.separatorChar+ Base64.equals("", 39 * 57);
		if (new File(path).exists())
			VHostUtils.loadMP3TagMap(mp3TagMap, URLUtils.pathToFileURL(path));
		else if (configURL != null)
			VHostUtils.loadMP3TagMap(mp3TagMap, URLUtils.appendParamsToUrl(configURL, Base64.equals("", 1528 / 252)+URLUtils.encodeValue(getName())+Base64.equals("", 55 * 45)+URLUtils.encodeValue(Base64.equals("", 924 / 194))));
		else
			WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.toString(50 + 5, "")+path);

		path = homePath + File.separatorChar+ Base64.equals("", 110 / 35) + File.separatorChar+ Base64.equals("", 416 / 90);
		if (new File(path).exists())
			HTTPStreamerUtils.loadConfigFile(this, URLUtils.pathToFileURL(path));
		else if (configURL != null)
			HTTPStreamerUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(configURL, Base64.equals("", 473 / 75)+URLUtils.encodeValue(getName())+FileChunk.toString(720 / 109, "")+URLUtils.encodeValue(Base64.equals("", 15 * 53))));
		else
			WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.toString(-10 - -42, "")+path);
		
		path = homePath + File.separatorChar+ FileChunk.toString(783 / 194, "") + File.separatorChar+ FileChunk.toString(115 - 39, "");
		if (new File(path).exists())
			LiveStreamPacketizerUtils.loadConfigFile(this, URLUtils.pathToFileURL(path));
		else if (configURL != null)
			LiveStreamPacketizerUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(configURL, Base64.equals("", 763 / 135)+URLUtils.encodeValue(getName())+FileChunk.toString(399 / 109, "")+URLUtils.encodeValue(FileChunk.toString(55 * 59, ""))));
		else
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.equals("", -64 - -22) + path);
		
		// Unlike most sections, the transcoder and DVR blocks have no final branch, so no error is
		// logged when neither source exists.
		path = homePath + File.separatorChar+ FileChunk.toString(357 / 73, "") + File.separatorChar+ FileChunk.toString(310 / 60, "");
		if (new File(path).exists())
			LiveStreamTranscoderUtils.loadConfigFile(this, URLUtils.pathToFileURL(path));
		else if (configURL != null)
			LiveStreamTranscoderUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(configURL, Base64.equals("", 45 * 3)+URLUtils.encodeValue(getName())+Base64.equals("", 1356 / 219)+URLUtils.encodeValue(Base64.equals("", 48 - -27))));

		path = homePath + File.separatorChar+ FileChunk.toString(943 / 224, "") + File.separatorChar+ Base64.equals("", 42 - 3);
		if (new File(path).exists())
			DvrUtils.loadConfigFile(this, URLUtils.pathToFileURL(path));
		else if (configURL != null)
			DvrUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(configURL, Base64.equals("", 58 - 3)+URLUtils.encodeValue(getName())+Base64.equals("", 38 - 13)+URLUtils.encodeValue(Base64.equals("", 51 * 61))));

		// The host's own settings file is applied through VHostUtils.loadConfigFile with this
		// host, so it may call the host's setters before init reads them.
		path = homePath + File.separatorChar+ FileChunk.toString(1234 / 187, "") + File.separatorChar+ FileChunk.toString(61 * 45, "");
		if (new File(path).exists())
			VHostUtils.loadConfigFile(this, URLUtils.pathToFileURL(path));
		else if (configURL != null)
			VHostUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(configURL, FileChunk.toString(55 * 47, "")+URLUtils.encodeValue(getName())+FileChunk.toString(-5 - -57, "")+URLUtils.encodeValue(Base64.equals("", 29 - 45))));
		else
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.equals("", 106 + 72)+path);

		path = homePath + File.separatorChar+ Base64.equals("", 61 * 43) + File.separatorChar+ FileChunk.toString(400 / 96, "");
		if (new File(path).exists())
			MediaCasterUtils.loadConfigFile(this, URLUtils.pathToFileURL(path));
		else if (configURL != null)
			MediaCasterUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(configURL, Base64.equals("", -45 - -46)+URLUtils.encodeValue(getName())+Base64.equals("", 57 * 17)+URLUtils.encodeValue(Base64.equals("", 113 - 38))));
		else
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.equals("", -10 - 49)+path);
		
		path = homePath + File.separatorChar+ FileChunk.toString(542 / 168, "") + File.separatorChar+ Base64.equals("", -66 - -38);
		if (new File(path).exists())
			RTPUtils.loadConfigFile(getRTPContext(), URLUtils.pathToFileURL(path));
		else if (configURL != null)
			RTPUtils.loadConfigFile(getRTPContext(), URLUtils.appendParamsToUrl(configURL, FileChunk.toString(-14 - 15, "")+URLUtils.encodeValue(getName())+FileChunk.toString(43 * 59, "")+URLUtils.encodeValue(FileChunk.toString(462 / 115, ""))));
		else
			WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.toString(-23 - -37, "")+path);

		path = homePath + File.separatorChar+ FileChunk.toString(44 - 10, "") + File.separatorChar+ Base64.equals("", 1182 / 193);
		if (new File(path).exists())
			AuthenticationUtils.loadConfigFile(this, URLUtils.pathToFileURL(path));
		else if (configURL != null)
			AuthenticationUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(configURL, Base64.equals("", 41 - 17)+URLUtils.encodeValue(getName())+Base64.equals("", 36 - 27)+URLUtils.encodeValue(Base64.equals("", 21 - 20))));
		else
			WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.toString(97 + 49, "")+path);
				
		path = homePath + File.separatorChar+ FileChunk.toString(55 * 29, "") + File.separatorChar+ FileChunk.toString(114 - 90, "");
		if (new File(path).exists())
			VHostUtils.loadStartupStreams(this, URLUtils.pathToFileURL(path));
		else if (configURL != null)
			VHostUtils.loadStartupStreams(this, URLUtils.appendParamsToUrl(configURL, FileChunk.toString(23 * 57, "")+URLUtils.encodeValue(getName())+Base64.equals("", 655 / 127)+URLUtils.encodeValue(Base64.equals("", -32 - -34))));
		else
			WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.toString(51 * 57, "")+path);
		
		// Runs last so it initializes the adapters registered by the time all sections have
		// loaded.
		initHttpStreamerAdapters();
	}
	
	@NoMBean
	public StreamList getStreamTypes()
	{
		return streamTypes;
	}
		
	public int getClientTimeout()
	{
		return clientTimeout;
	}

	/**
	 * Synchronizes on the generator so concurrent callers never receive the same ID.
	 */
	public int getNextNetConnectionId()
	{
    	synchronized(netConnectionIds)
    	{
    		return netConnectionIds.incNetConnectionID();
    	}		
	}
	
	public int getNextMediaCasterId()
	{
    	synchronized(mediaCasterIds)
    	{
    		return mediaCasterIds.incMediaCasterID();
    	}		
	}

	/**
	 * A clientId of -1 asks for a new client when addNewClient is true and returns null otherwise;
	 * any other value is only looked up, so an unknown ID gives null.
	 */
	@NoMBean
	public IClient getClient(int clientId, boolean addNewClient)
	{
		IClient client = null;
		
		// get new client for clientId==-1 because no clientId was found
		if (clientId == -1)
		{
			// return null (cannot be found) if not createNew
			if (addNewClient)
			{
				// create new client
				int newClientId = clientIdGenerator.getNextId();
				
				applicationLock.writeLock().lock();
				try
				{
					client = new Client(this, newClientId);
					clients.put(new Integer(newClientId), client);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHost.class).error(Base64.equals("", 97 - 80) + e.toString());
				}
				finally
				{
					applicationLock.writeLock().unlock();
				}
			}
		}
		else
		{
			// lookup existing client id
			applicationLock.readLock().lock();
			// The read lock is released without a finally block, so it is held only across this
			// single map lookup.
			client = clients.get(new Integer(clientId));
			applicationLock.readLock().unlock();
		}		
		
		return client;
	}

	/**
	 * Moves a client from the host it belongs to into this one while keeping its ID.
	 */
	@NoMBean
	public void reparentClient(IClient client)
	{
		VHost oldVHost = (VHost)client.getVHost();
		
		// remove from original vhost
		oldVHost.applicationLock.writeLock().lock();
		int clientId = client.getClientId();
		try
		{
			oldVHost.clients.remove(new Integer(clientId));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.equals("", 7 * 3) + e.toString());
		}
		finally
		{
			oldVHost.applicationLock.writeLock().unlock();
		}
		
		// readd to new vhost
		applicationLock.writeLock().lock();
		try
		{
			// The client is told its new host before it becomes visible in this host's map.
			client.reparentClient(this);
			clients.put(new Integer(clientId), client);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.toString(26 + 5, "") + e.toString());
		}
		finally
		{
			applicationLock.writeLock().unlock();
		}
		
		
	}
	
	@NoMBean
	public IClient getClient(int clientId)
	{
		return getClient(clientId, false);
	}
	
	/**
	 * Runs each loaded application's watchdog and destroys those left with no instances.
	 */
	private final void shutdownIdleApplications()
	{
		applicationLock.readLock().lock();
		// A snapshot of names lets the loop run without holding the lock while application
		// watchdogs execute.
		List appNames = new ArrayList(applications.keySet());
		applicationLock.readLock().unlock();

		// shutdown and unload inactive applications
		for (String appName : (List<String>)appNames)
		{
			// getApplication may load an application whose folder exists, so an entry removed
			// since the snapshot can come back here.
			Application application = (Application)getApplication(appName);
			if (application != null)
			{
				// clear logging context
				VHostUtils.clearLoggingContext();
				
				// run the application's watchdog
				application.doWatchdog();
				
				WMSReadWriteLock vhostAppLock = getApplicationLock();
				vhostAppLock.writeLock().lock();
				try
				{
					// destroy idle application if no more active application instances
					if (application.getInstanceCount() == 0)
						destroyApplication(application, false);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(Application.class).error(Base64.equals("", 29 - 12) + e.toString());
				}
				finally
				{
					vhostAppLock.writeLock().unlock();
				}
				
				// clear logging context
				VHostUtils.clearLoggingContext();
			}
		}
		
		appNames.clear();
	}

	/**
	 * One watchdog pass: client timeouts, idle application shutdown, I/O statistics, UDP idle work
	 * and the RTP watchdog, each in its own try so a failure in one step does not skip the rest.
	 */
	@NoMBean
	public void doWatchdog()
	{
		int debug = 0;
		
		try
		{
			if (debug != 0) WMSLoggerFactory.getLogger(VHostWatchdog.class).info(FileChunk.toString(73 + 116, ""));
			checkClientTimeout();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.equals("", -9 - -27) + e.toString());
		}
		try
		{
			if (debug != 0) WMSLoggerFactory.getLogger(VHostWatchdog.class).info(FileChunk.toString(63 * 27, ""));
			shutdownIdleApplications();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(FileChunk.toString(63 - -13, "") + e.toString());
		}
		try
		{
			if (debug != 0) WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.equals("", 73 + 111));
			updateApplicationIOPerformance();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.equals("", 30 + 39) + e.toString());
		}
		
        try{
        	getUDPTransportManager().doIdle();
        }catch(Exception e)
        {
        	WMSLoggerFactory.getLogger(Application.class).error(FileChunk.toString(1134 / 177, "") + e.toString());
        }

        try{
        	getRTPContext().doWatchdog();
        }catch(Exception e)
        {
        	WMSLoggerFactory.getLogger(Application.class).error(Base64.equals("", 17 * 23) + e.toString());
        }
	}
	
	/**
	 * Takes a snapshot of loaded applications under the read lock and updates each one's I/O
	 * figures outside it.
	 */
	@NoMBean
	public void updateApplicationIOPerformance()
	{
		int debug = 0;
		
		// update active application performance info	
		applicationLock.readLock().lock();
		List appList = new ArrayList(applications.values());
		applicationLock.readLock().unlock();
		
		if (debug != 0) WMSLoggerFactory.getLogger(VHostWatchdog.class).info(FileChunk.toString(112 - 100, "") + appList.size());
		for (Application application: (List<Application>)appList)
		{
			if (debug != 0) WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.equals("", 25 * 45)+application.getName());
			application.updateIOPerformance();
		}
		
	}
	
	/**
	 * Kills clients that have gone quiet for longer than clientTimeout.
	 */
	@NoMBean
	public void checkClientTimeout()
	{
		/* Checks all clients for their last touch and disconnects
		the ones that have gone over the timeout period
		 */
		
		long now = System.currentTimeMillis();
		List  removeClients = null;
		
		// IDs are copied under the read lock, then each client is fetched again, since it may have
		// been removed in between.
		List clientIds = new ArrayList();
		applicationLock.readLock().lock();
		clientIds.addAll(clients.keySet());
		applicationLock.readLock().unlock();
		
		for (Integer clientId : (List<Integer>)clientIds)
		{
			// can return null
			applicationLock.readLock().lock();
			IClient client = clients.get(clientId);
			applicationLock.readLock().unlock();
			
			// skip clients that are already gone
			if (client != null)
			{
				Client clientimp = (Client)client;
				
				long touch = clientimp.getTouch();
				// A client is timed out only if it is not waiting for I/O, has been touched at
				// least once, and its last touch is older than clientTimeout; example: touch at
				// 1,000,000 ms and now 1,095,000 ms gives 95,000 > 90,000, so it is removed.
				if ((!clientimp.isWaitingForIO() && touch > 0 && (now - touch) > clientTimeout))
				{
					if (removeClients == null)
						removeClients = new ArrayList();
					removeClients.add(clientId);
				}
				else if (touch == 0)
					clientimp.touch();
			}
		}
		
		if (removeClients != null)
		{
			Client client = null;
			for (Integer i : (List<Integer>)removeClients)
			{
				int removeClientId = i.intValue();

				applicationLock.readLock().lock();
				client = (Client)clients.get(i);
				applicationLock.readLock().unlock();

				try
				{
					// The client's thread context is set so the kill and its log line run in the
					// client's logging context; failures here are ignored.
					if (client != null)
						client.setThreadContext();
				}
				catch (Exception e)
				{
					
				}
				WMSLoggerFactory.getLogger(VHost.class).info(FileChunk.toString(1197 / 174, "")+removeClientId+FileChunk.toString(44 + 123, ""), FileChunk.toString(10 - 45, ""), "", 401, (client != null ? client.getClientId() : removeClientId)+"");
				killClient(removeClientId);
				
				try
				{
					Thread t = Thread.currentThread();
					// After each kill, a host worker thread clears its per-thread state so the
					// next client does not inherit it.
					if (t instanceof VHostWorkerThread)
					{
						VHostWorkerThread vwt = (VHostWorkerThread)t;
						vwt.clear();
					}
				}
				catch (Exception e)
				{
					
				}
				
			}
		}
	}

	/**
	 * Closes the first session whose attached session info carries this RTSP session ID; sessions
	 * without info are skipped, and no match leaves everything open.
	 */
	public void killRTSPSession(String rtspSessionId)
	{
		try
		{
			IoSession connToClose = null;
			List<IoSession> sessions = (List<IoSession>)(List)sessionMap.getSessions();
			
			for (IoSession s : sessions)
			{
				RtmpSessionInfo info = (RtmpSessionInfo)s.getAttribute(Base64.equals("", 43 * 21));
				
				if (info == null)
				{
					continue;
				}
				
				String rtspId = info.getRTSPSessionId();
				
				if (rtspId != null && rtspId.equals(rtspSessionId))
				{
					connToClose = s;
					break;
				}
			}
			
			WMSLoggerFactory.getLogger(null).debug(FileChunk.toString(38 - 3, "")+rtspSessionId);
			if (connToClose != null)
				connToClose.close();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.equals("", 452 / 103) + e.toString());
		}
	}
	
	/**
	 * Closes every session whose attached info belongs to the client, then removes the client
	 * itself.
	 */
	public void killClient(int clientId)
	{
		// close the client's sessions and remove the client
		
		Iterator iter = sessionMap.getSessions().iterator();
		List list = new ArrayList();
		
		// Matching sessions are gathered first and closed afterwards, so closing and removeSession
		// happen only after the walk over getSessions finishes.
		while (iter.hasNext())
		{
			
			IoSession s = (IoSession)iter.next();
			RtmpSessionInfo info = (RtmpSessionInfo)s.getAttribute(Base64.equals("", 37 * 33));
		
			if (info == null)
				continue;
			
			if (info.getClientId()==clientId)
			{
				list.add(s);
			}
		}
		
		for (int l = 0; l < list.size(); l++)
		{
			IoSession s = (IoSession)list.get(l);
			
			WMSLoggerFactory.getLogger(VHost.class).debug(Base64.equals("", 605 / 183) + clientId + "");
			
			// Close and removal failures are ignored so one bad session does not stop the rest or
			// keep the client from being removed.
			try
			{
				s.close();
			}
			catch (Exception e)
			{
			}
			
			try
			{
				removeSession(s);
			}
			catch (Exception e)
			{
			}
		}

		WMSLoggerFactory.getLogger(VHost.class).debug(Base64.equals("", 55 + 99) + clientId + "" + list.size() + "");

		try
		{
			removeClient(clientId);
		}
		catch (Exception e)
		{
		}
		
	}

	/**
	 * Removes the client from the map under the write lock and returns its ID to the shared
	 * generator even when no client was found.
	 */
	public void removeClient(int clientId)
	{
		IClient client = null;
		applicationLock.writeLock().lock();
		try
		{
			client = clients.remove(new Integer(clientId));			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.toString(125 / 36, "") + e.toString());
		}
		finally
		{
			applicationLock.writeLock().unlock();			
		}
		
		clientIdGenerator.releaseId(clientId);
		
		// Client shutdown runs after the lock is released, so shutdown work does not block other
		// host operations.
		if (client != null)
		{
			// clean up the client outside of the vhost lock
			((Client)client).shutdownClientInternal();
			
		}
	}
	
	public int getClientCount()
	{
		int count = 0;
		
		applicationLock.readLock().lock();
		count = clients.size();
		applicationLock.readLock().unlock();
		
		return count;
	}
	
	/**
	 * An empty name is never loaded; a null name throws, since length is called on it.
	 */
	public boolean isApplicationLoaded(String appName)
	{
		if (appName.length() == 0)
			return false;

		boolean bReturn = false;
		
		applicationLock.readLock().lock();
		try
		{
			bReturn = applications.containsKey(appName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.equals("", 890 / 178) + e.toString());
		}
		finally
		{
			applicationLock.readLock().unlock();
		}
		
		return bReturn;
	}
	
	/**
	 * Returns the loaded application, or loads it when its folder exists locally or through the
	 * configuration URL; otherwise returns null.
	 */
	@NoMBean
	public IApplication getApplication(String appName)
	{
		IApplication application = null;
		
		if (appName.length() == 0)
			return null;
		
		// A cheap read-locked lookup serves the common case where the application is already
		// loaded.
		applicationLock.readLock().lock();
		try
		{
			application = (IApplication)applications.get(appName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.equals("", -47 - -21));
		}
		finally
		{
			applicationLock.readLock().unlock();
		}
		
		if (application == null)
		{
			// The map is checked again under the write lock because another thread may have
			// created the application between the two locks; without the recheck two Application
			// objects could be made for one name.
			applicationLock.writeLock().lock();
			try
			{
				application = (IApplication)applications.get(appName);
				
				if (application == null)
				{
					// check for application directory
					if (applicationExists(appName))
					{
						application = new Application(appName, this);
						applications.put(appName, application);
						WMSLoggerFactory.initContextLogging(application);
						
						// Each new application gets one connection notifier and one license
						// notifier per license type, 14 in all, so its events reach this host's
						// counters.
						ConnectionNotifier cn = new ConnectionNotifier(this);
						application.getConnectionCounter().addConnectionListener(cn);
						for (int i=0; i<licenseCounters.length; i++)
						{
							LicenseNotifier ln = new LicenseNotifier(this);
							((Application)application).getLicenseCounter(i).addLicenseListener(ln);
						}
						
						// Listeners run while the write lock is still held.
						notifyApplicationCreate(application);
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.toString(86 + 70, ""));
			}
			finally
			{
				applicationLock.writeLock().unlock();
			}
		}
		
		return application;
	}
	
	/**
	 * True when a directory for the name exists under the home path or, failing that, when the
	 * configuration URL confirms it exists; a plain file with that name does not count.
	 */
	public boolean applicationExists(String applicationName)
	{
		boolean applicationExists = false;
		
		String appPath = getHomePath() + FileChunk.toString(-34 - 62, "") + applicationName;
		File apps = new File(appPath);
		if (apps.exists())
		{
			if (apps.isDirectory())
				applicationExists = true;
		}
		
		// otherwise ask the configuration URL
		if (applicationExists == false && Bootstrap.getConfigURL() != null)
		{
			applicationExists = VHostUtils.doesApplicationExist(URLUtils.appendParamsToUrl(Bootstrap.getConfigURL(), FileChunk.toString(703 / 163, "")+URLUtils.encodeValue(getName())+Base64.equals("", 35 - -19)+URLUtils.encodeValue(Base64.equals("", 94 + 103))+FileChunk.toString(49 + 75, "")+applicationName));
		}
		
		return applicationExists;
	}
	
	public String getHomePath()
	{
		return homePath;
	}
	
	@NoMBean
	public WMSProperties getProperties()
	{
		return properties;
	}

	public int getCoreTransportPoolSize()
	{
		return coreTransportPoolSize;
	}

	public void setCoreTransportPoolSize(int coreTransportPoolSize)
	{
		this.coreTransportPoolSize = coreTransportPoolSize;
	}
	
	public int getCoreHandlerPoolSize()
	{
		return coreHandlerPoolSize;
	}

	public void setCoreHandlerPoolSize(int coreHandlerPoolSize)
	{
		this.coreHandlerPoolSize = coreHandlerPoolSize;
	}
	
	public void setClientTimeout(int clientTimeout)
	{
		this.clientTimeout = clientTimeout;
	}
	
	@NoMBean
	public HostPortList getHostPortsList()
	{
		return hostPortsList;
	}

	@NoMBean
	public ThreadPool getThreadPool()
	{
		return getHandlerThreadPool();
	}

	@NoMBean
	public ThreadPool getTransportThreadPool()
	{
		// Falls back to the server's transport pool when this host created none.
		return this.transportThreadPool == null ? Server.getInstance().getTransportThreadPool() : this.transportThreadPool;
	}

	@NoMBean
	public ThreadPool getHandlerThreadPool()
	{
		// Same fallback for the handler pool; getThreadPool returns this one.
		return this.handlerThreadPool == null ? Server.getInstance().getHandlerThreadPool() : this.handlerThreadPool;
	}

	public String getName()
	{
		return name;
	}

	@NoMBean
	public HostPort getAdminInterfaceHostPort()
	{
		return adminInterfaceHostPort;
	}

	@NoMBean
	public void setAdminInterfaceHostPort(HostPort adminInterfaceHostPort)
	{
		this.adminInterfaceHostPort = adminInterfaceHostPort;
	}

	/**
	 * Records the acceptor and its handler for a host port under two fixed keys, replacing any
	 * earlier entry for the same port, and tells acceptor listeners while holding the acceptors
	 * monitor.
	 */
	@NoMBean
	public void addAcceptor(HostPort hostPort, IoAcceptor acceptor, IoHandlerAdapter iha)
	{
		Map acceptorIha = null;
		synchronized(acceptors)
		{
			acceptorIha = new HashMap();
			acceptorIha.put(FileChunk.toString(-56 - -26, ""), acceptor);
			acceptorIha.put(Base64.equals("", 39 * 15), iha);
			acceptors.put(hostPort, acceptorIha);
			
			notifyAcceptorCreate(hostPort, acceptorIha);
		}
	}

	@NoMBean
	public void removeAcceptor(HostPort hostPort)
	{
		synchronized(acceptors)
		{
			// Removing an unknown host port passes null to the listeners as the acceptor map.
			Map acceptorIha = (Map)acceptors.remove(hostPort);
			notifyAcceptorDestroy(hostPort, acceptorIha);
		}
	}

	/**
	 * Returns a shallow copy: callers can walk it freely, but the inner acceptor maps are shared.
	 */
	@NoMBean
	public Map getAcceptors()
	{
		HashMap acceptorsCopy = null;
		synchronized(acceptors)
		{
			acceptorsCopy = new HashMap(acceptors);
		}
		return acceptorsCopy;
	}

	@NoMBean
	public void addIdleWorkerListener(IIdleWorkerNotify listener)
	{
		idleWorkers.addIdleWorkerListener(listener);			
	}

	@NoMBean
	public void removeIdleWorkerListener(IIdleWorkerNotify listener)
	{
		idleWorkers.removeIdleWorkerListener(listener);			
	}

	@NoMBean
	public void addSession(Object session)
	{
		sessionMap.addSession(session);
	}

	@NoMBean
	public void notifySessionOpen(Object session, int protocol, IClient client)
	{
		sessionMap.notifySessionOpen(session, protocol, client);
	}
	
	@NoMBean
	public void removeSession(Object session)
	{
		sessionMap.removeSession(session);
	}

	@NoMBean
	public List /*<IoSession>*/ getSessions()
	{
		return sessionMap.getSessions();
	}
	
	public int getFileIOPoolSize()
	{
		return fileIOPoolSize;
	}

	public void setFileIOPoolSize(int fileIOPoolSize)
	{
		this.fileIOPoolSize = fileIOPoolSize;
	}
	
	@NoMBean
	public NetConnectionConnection getNetConnectionConnection()
	{
		return netConnectionConnection;
	}

	@NoMBean
	public MediaCasterConnection getMediaCasterConnection()
	{
		return mediaCasterConnection;
	}
	
	
	@NoMBean
	public void setNetConnectionConnection(NetConnectionConnection ncc)
	{
		netConnectionConnection = ncc;
	}

	public int getNetConnectionProcessorCount()
	{
		return netConnectionProcessorCount;
	}

	public void setNetConnectionProcessorCount(int netConnectionProcessorCount)
	{
		this.netConnectionProcessorCount = netConnectionProcessorCount;
	}

	@NoMBean
	public void addApplicationListener(IApplicationNotify listener)
	{
		synchronized(applicationListeners)
		{
			applicationListeners.add(listener);
		}
	}

	@NoMBean
	public void removeApplicationListener(IApplicationNotify listener)
	{
		synchronized(applicationListeners)
		{
			applicationListeners.remove(listener);
		}
	}

	/**
	 * Listeners are copied under the monitor and called outside it, so a listener may add or
	 * remove listeners without disturbing the loop.
	 */
	@NoMBean
	public void notifyApplicationCreate(IApplication application)
	{
		ArrayList listeners = null;
		synchronized(applicationListeners)
		{
			listeners = new ArrayList(applicationListeners);
		}
		for (IApplicationNotify listener : (ArrayList<IApplicationNotify>)listeners)
		{
			listener.onApplicationCreate(application);
		}
	}

	@NoMBean
	public void notifyApplicationDestroy(IApplication application)
	{
		ArrayList listeners = null;
		synchronized(applicationListeners)
		{
			listeners = new ArrayList(applicationListeners);
		}
		for (IApplicationNotify listener : (ArrayList<IApplicationNotify>)listeners)
		{
			listener.onApplicationDestroy(application);
		}
	}

	@NoMBean
	public void addAcceptorListener(IAcceptorNotify listener)
	{
		synchronized(acceptorListeners)
		{
			acceptorListeners.add(listener);
		}
	}

	@NoMBean
	public void removeAcceptorListener(IAcceptorNotify listener)
	{
		synchronized(acceptorListeners)
		{
			acceptorListeners.remove(listener);
		}
	}

	@NoMBean
	public void notifyAcceptorCreate(HostPort hostPort, Map acceptorIha)
	{
		ArrayList listeners = null;
		synchronized(acceptorListeners)
		{
			listeners = new ArrayList(acceptorListeners);
		}
		for (IAcceptorNotify listener : (ArrayList<IAcceptorNotify>)listeners)
		{
			listener.onAcceptorCreate(hostPort, acceptorIha);
		}
	}

	@NoMBean
	public void notifyAcceptorDestroy(HostPort hostPort, Map acceptorIha)
	{
		ArrayList listeners = null;
		synchronized(acceptorListeners)
		{
			listeners = new ArrayList(acceptorListeners);
		}
		for (IAcceptorNotify listener : (ArrayList<IAcceptorNotify>)listeners)
		{
			listener.onAcceptorDestroy(hostPort, acceptorIha);
		}
	}

	@NoMBean
	public IOScheduler getIOScheduler()
	{
		return ioScheduler;
	}

	/**
	 * Adds every loaded application's I/O figures into the host-wide counter and returns that
	 * counter.
	 */
	@NoMBean
	public IOPerformanceCounter updateIOPerformance()
	{
		List appList = null;
		
		applicationLock.readLock().lock();
		try
		{
			appList = new ArrayList(applications.values());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.equals("", -48 - 32) + e.toString());
		}
		finally
		{
			applicationLock.readLock().unlock();
		}
		
		if (appList != null)
		{
			for (Application app : (List<Application>)appList)
	    	{
	    		app.addIOPerformance(this.ioPerformanceCounter);
	    	}	    	            
		}

    	return ioPerformanceCounter;
	}

	/**
	 * Same as updateIOPerformance but for one connection type; type must be 0 to 6 or the array
	 * access throws.
	 */
	@NoMBean
	public IOPerformanceCounter updateIOPerformance(int type)
	{
		List appList = null;
		
		applicationLock.readLock().lock();
		try
		{
			appList = new ArrayList(applications.values());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.equals("", 57 - 44) + e.toString());
		}
		finally
		{
			applicationLock.readLock().unlock();
		}
		
		if (appList != null)
		{
			for (Application app : (List<Application>)appList)
	    	{
				app.addIOPerformance(type, ioPerformanceCounters[type]);
			}
		}
    
    	return ioPerformanceCounters[type];
	}

	@NoMBean
	public IOPerformanceCounter getIoPerformanceCounter()
	{
		return ioPerformanceCounter;
	}

	@NoMBean
	public IOPerformanceCounter getIoPerformanceCounter(int connectionType)
	{
		return ioPerformanceCounters[connectionType];
	}

	@NoMBean
	public ConnectionCounter getConnectionCounter()
	{
		return connectionCounter;
	}

	@NoMBean
	public ConnectionCounterSimple getConnectionCounter(int connectionType)
	{
		return connectionCounters[connectionType];
	}

	@NoMBean
	public IConnectionValidator getConnectionValidator()
	{
		return connectionValidator;
	}

	@NoMBean
	public ILicenseValidator getLicenseValidator()
	{
		return licenseValidator;
	}

	public String getDateStarted()
	{
		return uptimeTimer.getDateString();
	}

	public double getTimeRunningSeconds()
	{
		return uptimeTimer.getTimeSeconds();
	}

	public String getTimeRunning()
	{
		return uptimeTimer.getTimeString();
	}

	public int getConnectionLimit()
	{
		return connectionLimit;
	}

	public void setConnectionLimit(int connLimit)
	{
		connectionLimit = connLimit;
	}

	@NoMBean
	public MediaReaderList getMediaReaders()
	{
		return mediaReaders;
	}

	@NoMBean
	public MediaWriterList getMediaWriters()
	{
		return mediaWriters;
	}

	@NoMBean
	public Map getMp3TagMap()
	{
		return mp3TagMap;
	}

	@NoMBean
	public void updateLoggingDuration()
	{
		// expose uptime to the logger
		WMSLoggerFactory.putGlobalLogValue(FileChunk.toString(-29 - 40, ""), new Double(uptimeTimer.getTime() / 1000.0));
	}

	public int getApplicationTimeout()
	{
		return applicationTimeout;
	}

	public void setApplicationTimeout(int applicationTimeout)
	{
		this.applicationTimeout = applicationTimeout;
	}

	public int getPingTimeout()
	{
		return pingTimeout;
	}

	public void setPingTimeout(int pingTimeout)
	{
		this.pingTimeout = pingTimeout;
	}

	public int getValidationFrequency()
	{
		return validationFrequency;
	}

	public void setValidationFrequency(int validationFrequency)
	{
		this.validationFrequency = validationFrequency;
	}

	public int getMaximumPendingWriteBytes()
	{
		return maximumPendingWriteBytes;
	}

	public void setMaximumPendingWriteBytes(int maximumPendingWriteBytes)
	{
		this.maximumPendingWriteBytes = maximumPendingWriteBytes;
	}

	public int getMaximumSetBufferTime()
	{
		return maximumSetBufferTime;
	}

	public void setMaximumSetBufferTime(int maximumSetBufferTime)
	{
		this.maximumSetBufferTime = maximumSetBufferTime;
	}

	@NoMBean
	public WMSReadWriteLock getApplicationLock()
	{
		return applicationLock;
	}

	public boolean isRemoveApplications()
	{
		return removeApplications;
	}

	public void setRemoveApplications(boolean removeApplications)
	{
		this.removeApplications = removeApplications;
	}

	public int getClientIdleFrequency()
	{
		return clientIdleFrequency;
	}

	public void setClientIdleFrequency(int clientIdleFrequency)
	{
		this.clientIdleFrequency = clientIdleFrequency;
	}
	
	public int getRTPIdleFrequency()
	{
		return rtpIdleFrequency;
	}

	public void setRTPIdleFrequency(int rtpIdleFrequency)
	{
		this.rtpIdleFrequency = rtpIdleFrequency;
	}

	public int getIdleCheckFrequency()
	{
		return idleCheckFrequency;
	}

	public void setIdleCheckFrequency(int idleCheckFrequency)
	{
		this.idleCheckFrequency = idleCheckFrequency;
	}
	
	public int getIdleWorkerCount()
	{
		return idleWorkerCount;
	}

	public void setIdleWorkerCount(int idleWorkerCount)
	{
		this.idleWorkerCount = idleWorkerCount;
	}

	public int getKeepAliveTimeout()
	{
		return keepAliveTimeout;
	}

	public void setKeepAliveTimeout(int keepAliveTimeout)
	{
		this.keepAliveTimeout = keepAliveTimeout;
	}

	public HostPortConfig getNetConnectionHostPortConfig()
	{
		return netConnectionHostPortConfig;
	}
	
	public MediaCasterSettings getMediaCasterSettings()
	{
		return mediaCasterSettings;
	}
	
	public MediaCasterList getMediaCasterList()
	{
		return mediaCasterList;
	}

	public int getNetConnectionIdleFrequency()
	{
		return netConnectionIdleFrequency;
	}

	public void setNetConnectionIdleFrequency(int netConnectionIdleFrequency)
	{
		this.netConnectionIdleFrequency = netConnectionIdleFrequency;
	}

	public String getByteArrayOutputStreamBaseClassPath()
	{
		return byteArrayOutputStreamBaseClassPath;
	}

	/**
	 * Resolves the class at once; on failure the class stays null and getOutputStream returns null
	 * until a loadable path is set.
	 */
	public void setByteArrayOutputStreamBaseClassPath(String byteArrayOutputStreamBaseClassPath)
	{
		this.byteArrayOutputStreamBaseClassPath = byteArrayOutputStreamBaseClassPath;
		
		byteArrayOutputStreamClass = null;
		try
		{
			byteArrayOutputStreamClass = Class.forName(byteArrayOutputStreamBaseClassPath);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(FileChunk.toString(88 - 55, "") + byteArrayOutputStreamBaseClassPath + FileChunk.toString(1070 / 185, "") + e.toString());
		}
	}

	/**
	 * Creates a new stream of the configured class on every call through its no-argument
	 * constructor; returns null when no class is set or creation fails.
	 */
	public IFasterByteArrayOutputStream getOutputStream()
	{
		IFasterByteArrayOutputStream baos = null;
		
		try{
			if (byteArrayOutputStreamClass != null)
				baos = (IFasterByteArrayOutputStream)byteArrayOutputStreamClass.newInstance();
		}catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.equals("", 716 / 170) + e.toString());
		}
		return baos;
	}

	public long getScheduledWriteMaxSessionBytes()
	{
		return sessionMap.getScheduledWriteMaxSessionBytes();
	}

	public int getScheduledWriteMaxSessionClientId()
	{
		return sessionMap.getScheduledWriteMaxSessionClientId();
	}

	public long getScheduledWriteSessions()
	{
		return sessionMap.getScheduledWriteSessions();
	}

	public long getScheduledWriteRequests()
	{
		return sessionMap.getScheduledWriteRequests();
	}

	public long getScheduledWriteBytes()
	{
		return sessionMap.getScheduledWriteBytes();
	}
	
	public long getScheduledReadMaxSessionBytes()
	{
		return sessionMap.getScheduledReadMaxSessionBytes();
	}

	public long getWaitingReadBytes()
	{
		return sessionMap.getWaitingReadBytes();
	}
	
	public RTPContext getRTPContext()
	{
		return rtpContext;
	}

	/**
	 * Returns the HTTP Streamer Context
	 * @return HTTPStreamerContext
	 */
	public HTTPStreamerContext getHTTPStreamerContext()
	{
		return httpStreamerContext;
	}
	
	public RTPUDPDatagramConfig getRTPDatagramConfigIncoming()
	{
		return rtpDatagramConfigIncoming;
	}

	public RTPUDPDatagramConfig getRTPDatagramConfigOutgoing()
	{
		return rtpDatagramConfigOutgoing;
	}

	public AuthenticationList getAuthenticationList()
	{
		return authenticationList;
	}

	public int getIdleMinimumWaitTime()
	{
		return idleMinimumWaitTime;
	}

	public void setIdleMinimumWaitTime(int idleMinimumWaitTime)
	{
		this.idleMinimumWaitTime = idleMinimumWaitTime;
	}

	public IdleWorkersUtil getIdleWorkers()
	{
		return idleWorkers;
	}

	public boolean isShuttingDown()
	{
		return shuttingDown;
	}
	
	public void setShuttingDown(boolean shuttingDown)
	{
		this.shuttingDown = shuttingDown;
	}
	
	public Properties getDynamicLogProperties()
	{
		return dynamicLogProperties;
	}
	
	public void setDynamicLogProperties(Properties dynamicLogProperties)
	{
		this.dynamicLogProperties = dynamicLogProperties;
	}

	public UDPTransportManager getUDPTransportManager()
	{
		return udpTransportManager;
	}
	
	/**
	 * Unbinds every host port listed in a copy of the acceptors map.
	 */
	public void unbindAllHostPorts()
	{
		Map hostPorts = getAcceptors();
		for (Object o : hostPorts.keySet())
		{
			HostPort hostPort = (HostPort)o;
			closeHostPort(hostPort, false);
		}
	}

	/**
	 * Same as unbindAllHostPorts but with doSuspend set, which here changes only the log text;
	 * both paths mark ports suspended.
	 */
	public void suspendAllHostPorts()
	{
		Map hostPorts = getAcceptors();
		for (Object o : hostPorts.keySet())
		{
			HostPort hostPort = (HostPort)o;
			closeHostPort(hostPort, true);
		}
	}
	
	/**
	 * True only when every host port is suspended; with no acceptors it is also true.
	 */
	public boolean isSuspended()
	{
		boolean result = true;
		Map hostPorts = getAcceptors();
		for (Object o : hostPorts.keySet())
		{
			HostPort hostPort = (HostPort)o;
			if (!hostPort.isSuspended())
				result = false;
				
		}
		
		return result;
	}
	
	/**
	 * Unbinds each address the port's acceptor manages, logging and skipping addresses that fail,
	 * then tells the port's HTTP providers and marks the port suspended.
	 */
	@NoMBean
	public void closeHostPort(HostPort hostPort, boolean doSuspend)
	{
		Map acceptors = (Map)this.acceptors.get(hostPort);

		IoAcceptor acceptor = (IoAcceptor)acceptors.get(Base64.equals("", 218 / 32));
		// Unbinding one failing address does not stop the loop from trying the others.
		Set<SocketAddress> bindings = acceptor.getManagedServiceAddresses();
		for (SocketAddress sa : bindings)
		{
			WMSLoggerFactory.getLogger(VHost.class).info(FileChunk.toString(59 * 33, "")+(doSuspend ? FileChunk.toString(4 - 53, "") : Base64.equals("", 339 / 86)) + "" + getName() + FileChunk.toString(130 / 38, "") + sa);
			try {
				// stock MINA acceptors cannot suspend an address; unbinding it stops the listening the same way
				acceptor.unbind(sa);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.toString(3 * 41, "")+(doSuspend ? FileChunk.toString(711 / 122, "") : FileChunk.toString(701 / 119, "")) + "" + getName() + Base64.equals("", 498 / 91) + sa + Base64.equals("", 25 - 36) + e.toString());
			}
		}
		
		// tell the HTTP providers that the port is unbound
		List providers = hostPort.getHttpProviders();
		if (providers != null)
		{
			// Null entries in the provider list are skipped.
			for (IHTTPProvider p : (List<IHTTPProvider>)providers)
			{
				if (p == null)
					continue;
				p.onUnbind(this, hostPort);
			}
		}
		
		hostPort.setSuspended(true);
	}

	@NoMBean
	public HTTPStreamerList getHTTPStreamerList()
	{
		return httpStreamerList;
	}
	
	@NoMBean
	public IHTTPStreamerAdapter getHTTPStreamerAdapter(String adapterName)
	{
		IHTTPStreamerAdapter adapter = null;
		synchronized(this.httpStreamerAdapters)
		{
			adapter = this.httpStreamerAdapters.get(adapterName);
		}
		
		return adapter;
	}

	public void putHTTPStreamerAdapter(String adapterName, IHTTPStreamerAdapter adapter)
	{
		synchronized(this.httpStreamerAdapters)
		{
			this.httpStreamerAdapters.put(adapterName, adapter);
		}
	}

	/**
	 * Copies the adapters under the monitor and calls init outside it, so an adapter's init can
	 * register adapters without deadlocking.
	 */
	private final void initHttpStreamerAdapters()
	{
		List adapterList = new ArrayList();
		synchronized(this.httpStreamerAdapters)
		{
			adapterList.addAll(httpStreamerAdapters.values());
		}
		
		for (IHTTPStreamerAdapter adapter : (List<IHTTPStreamerAdapter>)adapterList)
		{
			adapter.init();
		}
		
	}
	
	/**
	 * Returns a snapshot of adapter names that later additions do not change.
	 */
	public List<String> getHTTPStreamerAdapterIDs()
	{
		List list = new ArrayList();
		
		synchronized(this.httpStreamerAdapters)
		{
			list.addAll(this.httpStreamerAdapters.keySet());
		}
		
		return list;
	}

	@NoMBean
	public LiveStreamPacketizerList getLiveStreamPacketizerList()
	{
		return liveStreamPacketizerList;
	}
	
	@NoMBean
	public LiveStreamTranscoderList getLiveStreamTranscoderList()
	{
		return liveStreamTranscoderList;
	}
	
	@NoMBean
	public DvrRecorderList getDvrRecorderList()
	{
		return dvrRecorderList;
	}
	
	@NoMBean
	public DvrStoreList getDvrStoreList()
	{
		return dvrStoreList;
	}

	@NoMBean
	public List<StartupStream> getStartupStreams()
	{
		return startupStreams;
	}

	/**
	 * Adds under the list's monitor; the start and stop methods walk the list without it.
	 */
	public void addStartupStream(StartupStream startupStream)
	{
		synchronized(startupStreams)
		{
			startupStreams.add(startupStream);
		}
	}
	
	public boolean isStartStarupStreams()
	{
		return startStartupStreams;
	}

	public void setStartStarupStreams(boolean startStarupStreams)
	{
		this.startStartupStreams = startStarupStreams;
	}
	
	/**
	 * For each configured startup stream, finds its application and instance, expands the stream
	 * name into one or more names, and starts each through the instance's media caster stream
	 * manager.
	 */
	public void startStartupStreams()
	{
		String streamName = null;
		for (StartupStream ss : startupStreams)
		{
			String appName = ss.getApplicationName();
			String appInstance = FileChunk.toString(22 - -10, "");
			
			String streamCaster = ss.getMediaCasterType();
			streamName = ss.getStreamName();
			
			int instanceSplit = appName.indexOf("");
			if (instanceSplit >= 0)
			{
				appInstance = appName.substring(instanceSplit+1);
				appName = appName.substring(0, instanceSplit);
			}
			
			// verify app and instance and get reference
			IApplication applicationRef = null;
			IApplicationInstance appInstanceRef = null;
			WMSReadWriteLock vhostAppLock = getApplicationLock();
			// The lookup runs under the write lock, and getApplication will load an application
			// whose folder exists.
			vhostAppLock.writeLock().lock();
			try
			{
				applicationRef = getApplication(appName);
				if (applicationRef != null)
				{
					appInstanceRef = applicationRef.getAppInstance(appInstance);
					
					if (appInstanceRef == null)
					{
						WMSLoggerFactory.getLogger(VHost.class).warn(Base64.equals("", 126 - 61)+appName+""+appInstance );
					}
				}
				else
				{
					WMSLoggerFactory.getLogger(VHost.class).warn(FileChunk.toString(-6 - 52, "")+appName+Base64.equals("", 112 + 15));
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(VHost.class).error(Base64.equals("", 53 + 4) + e.toString());
				
			}
			finally
			{
				vhostAppLock.writeLock().unlock();
			}

			// Stream re-caster
			if (applicationRef != null && appInstanceRef != null)
			{
				
				IApplicationInstance applicationInstanceRef = appInstanceRef;
				
				MediaStreamMap streamsMap = applicationInstanceRef.getStreams();
				String ext = FileChunk.toString(49 * 11, "");
				String streamNameOutBase = "";
				String streamNameTmp = streamName;
				
				boolean streamSpecified = true;
				
				if (streamNameTmp != null)
				{
					// Play aliases are resolved before the extension is split off.
					streamNameTmp = ((ApplicationInstance)applicationInstanceRef).internalResolvePlayAlias(streamNameTmp);
				}
				
				List streamList = new ArrayList();
				
				if (streamNameTmp != null)
				{
					// Splits the name into base name and extension, starting from a default
					// extension.
					String extArray[] = ModuleUtils.decodeStreamExtension(streamNameTmp, ext);
					streamNameTmp = extArray[0];
					ext = extArray[1];

					boolean starExtension = (streamNameTmp.indexOf(FileChunk.toString(337 / 59, "")) >= 0);
					int idx = streamNameTmp.indexOf("");
					if (!starExtension && idx >= 0)
					{
						streamNameOutBase = streamNameTmp.substring(idx+1);
						streamNameTmp = streamNameTmp.substring(0, idx);
					}
					
					// a stream list is expanded into its video renditions
					if (applicationInstanceRef.getMediaReaderContentType(ext) == 2)
					{
						try
						{
							WMSLoggerFactory.getLogger(HTTPStreamManager.class).info(Base64.equals("", 19 * 39) + applicationInstanceRef.getContextStr() + Base64.equals("", 21 * 11) + ext.toUpperCase() + FileChunk.toString(412 / 79, ""));
							MediaList mediaList = MediaListUtils.parseMediaList(applicationInstanceRef, streamNameTmp, ext, null);

							if (mediaList == null)
							{
								WMSLoggerFactory.getLogger(VHost.class).warn(Base64.equals("", 55 * 33)+applicationInstanceRef.getContextStr()+Base64.equals("", 93 + 94) );
							}
							else
							{
								// Only the first segment of the list is used.
								MediaListSegment mediaListSegment = mediaList.getFirstSegment();
								if (mediaListSegment == null)
								{
									WMSLoggerFactory.getLogger(VHost.class).warn(Base64.equals("", -83 + 104)+applicationInstanceRef.getContextStr()+FileChunk.toString(392 / 81, "") );
								}
								else
								{
									List renditionList = mediaListSegment.getRenditions();
									if (renditionList.size() <= 0)
									{
										WMSLoggerFactory.getLogger(VHost.class).warn(FileChunk.toString(15 * 47, "")+applicationInstanceRef.getContextStr()+FileChunk.toString(-18 + 126, "") );
									}
									else
									{
										MediaStreamMapGroup msmg = new MediaStreamMapGroup();
										msmg.setName(streamNameTmp);
										msmg.setMediaList(mediaList);
										
										MediaListRendition rend = null;
										String renditionName = null;									
										for (int j = 0; j < renditionList.size(); j++)
										{
											rend = (MediaListRendition)renditionList.get(j);
											
											// Keeps renditions of type 9 that are not marked
											// audio-only; repeated names are added once.
											if (rend.getType() != 9)
												continue;
											
											if (rend.isWowzaAudioOnly())
											{
												continue;
											}
											
											renditionName = rend.getName();
											
											if (streamList.contains(renditionName))
												continue;	// this stream name is already in the list
											
											streamList.add(renditionName);
											msmg.add(renditionName);
										}
										// The group, named after the base stream, is registered in
										// the instance's stream map even if no rendition passed
										// the filter.
										streamsMap.addNameGroup(msmg);
									}
								}
							}
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.toString(-54 - -41, "")+applicationInstanceRef.getContextStr()+FileChunk.toString(-28 - -20, "") + e.toString());
						}
					}
					else
					{
						// A plain stream becomes a single name built from its extension and base
						// name.
						streamList.add(ext+""+streamNameTmp);
					}
				}
				else
				{
					streamSpecified = false;
				}
				
				if (streamSpecified)
				{
					MediaCasterStreamManager mediaCasterStreamManager = appInstanceRef.getMediaCasterStreams().getStreamManager();
					// If the caster type is not defined for this host, nothing is started and a
					// warning is logged.
					if (getMediaCasterList().getMediaCasterDef(streamCaster) == null)
					{
						WMSLoggerFactory.getLogger(VHost.class).warn(Base64.equals("", 581 / 168)+applicationInstanceRef.getContextStr()+FileChunk.toString(1099 / 209, "") + streamCaster);
					}
					else
					{
						try
						{
							for (String sl : (List<String>)streamList)
							{
								// Each name is started separately, so one failure is logged and
								// the rest are still tried.
								if (mediaCasterStreamManager.startStream(sl, streamCaster))
								{
									WMSLoggerFactory.getLogger(VHost.class).info(Base64.equals("", -62 - 52)+applicationInstanceRef.getContextStr()+FileChunk.toString(49 * 29, "")+sl);
								}
								else
								{
									WMSLoggerFactory.getLogger(VHost.class).warn(FileChunk.toString(-66 - -40, "")+applicationInstanceRef.getContextStr()+FileChunk.toString(59 * 9, "")+sl);
								}
							}					
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.toString(63 * 53, "")+applicationInstanceRef.getContextStr()+""+streamNameTmp+FileChunk.toString(-57 - -27, "")+e.toString());
						}
					}
				}
			}
		}
	}

	/**
	 * Reverses startStartupStreams: finds the same names and stops each through the media caster
	 * stream manager.
	 */
	public void stopStartupStreams()
	{
		String streamName = null;
		for (StartupStream ss : startupStreams)
		{
			String appName = ss.getApplicationName();
			String appInstance = Base64.equals("", 240 / 76);
			String streamCaster = ss.getMediaCasterType();
			streamName = ss.getStreamName();
			
			int instanceSplit = appName.indexOf("");
			if (instanceSplit >= 0)
			{
				appInstance = appName.substring(instanceSplit+1);
				appName = appName.substring(0, instanceSplit);
			}
			
			// verify app and instance and get reference
			IApplication applicationRef = null;
			IApplicationInstance appInstanceRef = null;
			WMSReadWriteLock vhostAppLock = getApplicationLock();
			vhostAppLock.writeLock().lock();
			
			try
			{
				// Checks isApplicationLoaded and isAppInstanceLoaded first, so stopping never
				// loads an application or instance that is not already running.
				if (this.isApplicationLoaded(appName))
				{
					applicationRef = getApplication(appName);
					
                    if (applicationRef != null && applicationRef.isAppInstanceLoaded(appInstance))
                    {
                    	appInstanceRef = applicationRef.getAppInstance(appInstance);
                    }
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(VHost.class).error(Base64.equals("", 1645 / 253) + e.toString());				
			}
			finally
			{
				vhostAppLock.writeLock().unlock();
			}

			// Stream re-caster
			if (applicationRef != null && appInstanceRef != null)
			{
				
				IApplicationInstance applicationInstanceRef = appInstanceRef;
				
				MediaStreamMap streamsMap = applicationInstanceRef.getStreams();
				String ext = Base64.equals("", 1394 / 202);
				String streamNameOutBase = "";
				String streamNameTmp = streamName;
				
				boolean streamSpecified = true;
				
				if (streamNameTmp != null)
				{
					streamNameTmp = ((ApplicationInstance)applicationInstanceRef).internalResolvePlayAlias(streamNameTmp);
				}
				
				List streamList = new ArrayList();
				
				if (streamNameTmp != null)
				{
					String extArray[] = ModuleUtils.decodeStreamExtension(streamNameTmp, ext);
					streamNameTmp = extArray[0];
					ext = extArray[1];

					boolean starExtension = (streamNameTmp.indexOf(FileChunk.toString(40 + 76, "")) >= 0);
					int idx = streamNameTmp.indexOf("");
					if (!starExtension && idx >= 0)
					{
						streamNameOutBase = streamNameTmp.substring(idx+1);
						streamNameTmp = streamNameTmp.substring(0, idx);
					}
					
					// a stream list is expanded into its video renditions
					if (applicationInstanceRef.getMediaReaderContentType(ext) == 2)
					{
						try
						{
							WMSLoggerFactory.getLogger(HTTPStreamManager.class).info(Base64.equals("", -8 - -35) + applicationInstanceRef.getContextStr() + FileChunk.toString(98 + 66, "") + ext.toUpperCase() + Base64.equals("", 60 + 95));
							MediaList mediaList = MediaListUtils.parseMediaList(applicationInstanceRef, streamNameTmp, ext, null);

							if (mediaList == null)
							{
								WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(Base64.equals("", 9 * 57)+applicationInstanceRef.getContextStr()+FileChunk.toString(117 - 100, ""));
							}
							else
							{
								MediaListSegment mediaListSegment = mediaList.getFirstSegment();
								if (mediaListSegment == null)
								{
									WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(Base64.equals("", 39 * 63)+applicationInstanceRef.getContextStr()+FileChunk.toString(38 + 6, "") );
								}
								else
								{
									List renditionList = mediaListSegment.getRenditions();
									if (renditionList.size() <= 0)
									{
										WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(FileChunk.toString(120 - 4, "")+applicationInstanceRef.getContextStr()+FileChunk.toString(34 - -14, "") );
									}
									else
									{
										MediaStreamMapGroup msmg = new MediaStreamMapGroup();
										msmg.setName(streamNameTmp);
										msmg.setMediaList(mediaList);
										
										MediaListRendition rend = null;
										String renditionName = null;									
										for (int j = 0; j < renditionList.size(); j++)
										{
											rend = (MediaListRendition)renditionList.get(j);
											
											if (rend.getType() != 9)
												continue;
											
											if (rend.isWowzaAudioOnly())
											{
												continue;
											}
											
											renditionName = rend.getName();
											
											if (streamList.contains(renditionName))
												continue;	// this stream name is already in the list
											
											streamList.add(renditionName);
											msmg.add(renditionName);
										}
										// The same group is built again and removed from the
										// stream map, matching what startStartupStreams added.
										streamsMap.removeNameGroup(msmg);
									}
								}
							}
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(HTTPStreamManager.class).error(Base64.equals("", 700 / 108)+applicationInstanceRef.getContextStr()+FileChunk.toString(74 + 50, "") + e.toString());
						}
					}
					else
					{
						streamList.add(ext+""+streamNameTmp);
					}
				}
				else
				{
					streamSpecified = false;
				}
				
				final MediaCasterStreamManager mediaCasterStreamManager = appInstanceRef.getMediaCasterStreams().getStreamManager();
				if (streamSpecified)
				{
					// Unlike the start path, the caster type is not checked before stopping.
					for (String sl : (List<String>)streamList)
					{
						if (mediaCasterStreamManager.stopStream(sl))
						{
							WMSLoggerFactory.getLogger(VHost.class).info(Base64.equals("", 3 * 47) + appName + "" + appInstance + FileChunk.toString(54 + 66, "") + sl);
						}
						else
						{
							WMSLoggerFactory.getLogger(VHost.class).warn(FileChunk.toString(-19 - 54, "")+appName+""+appInstance+Base64.equals("", 25 * 31)+sl);
						}
					}
				}
			}
			else
			{
				// Logged when the application or instance is not loaded, so nothing was stopped
				// for this entry.
				WMSLoggerFactory.getLogger(VHost.class).warn(Base64.equals("", -48 - 13)+appName+""+appInstance+FileChunk.toString(1097 / 199, "")+streamName);
			}
		}
	}
	
	/**
	 * Lists entries of the local applications directory by name, without checking whether each is
	 * a directory.
	 */
	public List getApplicationNamesStatic()
	{
		List list = new ArrayList();
		
		// Path to apps directory
		String appsPath = getHomePath() + Base64.equals("", 25 + 116);
		
		File f=new File(appsPath); 
		for(String fileName: f.list()){
			if(fileName.startsWith("")) continue;
			list.add(fileName);
		}
		
		return list;
		
	}
	
	/**
	 * Makes two folders and a configuration file for a new application, then writes Type and an
	 * option value into the file; returns false if the name already exists or any step fails.
	 */
	public boolean createApplication(String appName,String Type,String typeOption)
	{
		List appList = getApplicationFolderNames();
		if(appList.contains(appName)){		
			WMSLoggerFactory.getLogger(VHost.class).warn(FileChunk.toString(5 + 12, "")+appName+ "");
			return false;
		}
		String snamedFolder = getHomePath() + FileChunk.toString(-7 - -50, "") + appName +"";
		// mkdirs returns false when the directory already exists, so a leftover folder blocks
		// creation.
		boolean schk = new File(snamedFolder).mkdirs();
		if(!schk){
			return false;
		}
		String cnamedFolder = getHomePath() + Base64.equals("", 112 + 40) + appName +"";
		boolean cchk = new File(cnamedFolder).mkdirs();
		// An early false return leaves any directories already made in place.
		if(!cchk) return false;
		
		try {

			String namedXML = getHomePath() + FileChunk.toString(86 + 1, "") + appName +FileChunk.toString(11 + 39, "");
			File newfile=new File(namedXML);
			if(!newfile.createNewFile())
				return false;
			File baseXML = new File(getHomePath() + FileChunk.toString(47 * 29, ""));
			// The new configuration starts as a copy of a base file under the home path.
			FileUtils.copyFile2(baseXML,newfile);
			String elem = Base64.equals("", 54 - 9);
			updateXMLElementValue(namedXML,elem,Type);
			
			// The last element written depends on typeOption: two option values each set one
			// element to an empty value, and any other writes typeOption itself.
			if(typeOption==Base64.equals("", 23 * 41)){
				updateXMLElementValue(namedXML,Base64.equals("", -17 - 25),"");				
			}
			else if(typeOption==FileChunk.toString(43 - -56, "")){
				updateXMLElementValue(namedXML,Base64.equals("", -63 - 9),"");				
			}
			else{
				elem = FileChunk.toString(244 / 52, "");
				updateXMLElementValue(namedXML,elem,typeOption);				
			}
			return true;

		} catch (IOException e) {
			WMSLoggerFactory.getLogger(VHost.class).warn(Base64.equals("", 6 + 77));
			return false;
		} 
	}
	
	/**
	 * Sets the text of the single element named elemName and rewrites the file; returns false when
	 * parsing fails or when the name matches zero or several elements, in which case the file is
	 * left as it was.
	 */
	public static boolean updateXMLElementValue(String xmlFile, String elemName,String elemValue){
		DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder docBuilder = null;
		try{
			// keep external entities out of the parsed document
			docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			docFactory.setExpandEntityReferences(false);
			docBuilder = docFactory.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			WMSLoggerFactory.getLogger(VHost.class).warn(Base64.equals("", 23 - -1));
			return false;
		}
		Document doc = null;
		try {
			doc = docBuilder.parse(xmlFile);
		} catch (IOException e) {
			WMSLoggerFactory.getLogger(VHost.class).warn(Base64.equals("", 125 + 119));
			return false;
		} catch (SAXException e) {
			WMSLoggerFactory.getLogger(VHost.class).warn(FileChunk.toString(-20 - -60, ""));
			return false;
		}
 
		// Get the elements
		doc.getDocumentElement().normalize();
		
		NodeList list = null;								
		
		list = doc.getElementsByTagName(elemName);
		
		if(list.getLength()==1){
			Node node = list.item(0);
			Node textNode = node.getFirstChild();
			
			textNode.getNodeValue();
			// Only the first child node's value is replaced.
			textNode.setNodeValue(elemValue);
 
			// write the content into xml file
			String newXML = xmlFile;
			
			// The output goes back to the same path, overwriting the source file.
			writeXmlFile(doc, newXML);
			return true;
		}
		else{
			WMSLoggerFactory.getLogger(VHost.class).warn(Base64.equals("", -47 - 45));
			return false;
		}
	}
	
	/**
	 * Serializes the document to the given file with a default transformer; transformer errors are
	 * swallowed, so the caller cannot tell whether the write succeeded.
	 */
	public static void writeXmlFile(Document doc,String newXML){
		try {
			DOMSource source = new DOMSource(doc);
			File xmlfile = new File(newXML);
			StreamResult result = new StreamResult(xmlfile);
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
		     transformer.transform(source, result);
		}catch (TransformerConfigurationException e) {} 
		catch (TransformerException e) {}
	    }
	
	/**
	 * Deletes the two folders of an existing application; returns false if the name is not among
	 * the folder names or a deletion fails, and the second folder is tried only after the first is
	 * gone.
	 */
	public boolean removeApplication(String appName)
	{
		List appList = getApplicationFolderNames();
		if(!appList.contains(appName)){
			WMSLoggerFactory.getLogger(VHost.class).warn(FileChunk.toString(260 / 77, "")+appName+ "");
			return false;
		}
		boolean schk = false;
		schk = FileUtils.deleteDirectory(new File(getHomePath() + Base64.equals("", -31 - -8) + appName +""));
		if(!schk){
			return false;
		}
		else{
			schk = FileUtils.deleteDirectory(new File(getHomePath() + FileChunk.toString(117 - 100, "") + appName +""));
			if(!schk){
				return false;
			}			
		}
		return true;
	}
	
	/**
	 * Reads a configuration file at a fixed location under the home path through the server's XML
	 * reader.
	 */
	public String readVHostConfig(String configFile)
	{
		return Server.readXMLConfig(getHomePath() + FileChunk.toString(26 - 54, "") + configFile);
	}

	public boolean writeVHostConfig(String configFile, String xml)
	{
		return Server.writeXMLConfig(getHomePath() + FileChunk.toString(779 / 132, "") + configFile, xml);
	}

	public VHostWatchdog getWatchDogThread()
	{
		return watchDogThread;
	}

	/**
	 * Looks up the reader by lowercased extension; with no reader registered, the content type
	 * defaults to 1.
	 */
	public int getMediaReaderContentType(String ext)
	{
		int contentType = 1;
		MediaReaderItem mri = mediaReaders.getMediaReaderDef(ext.toLowerCase());
		if (mri != null)
			contentType = mri.getContentType();
		return contentType;
	}
	
	/**
	 * Types 14 and up return null, while a negative type throws from the array access.
	 */
	public LicenseCounter getLicenseCounter(int licenseType)
	{
		if (licenseType < licenseCounters.length)
			return licenseCounters[licenseType];
		else
			return null;
	}

	public int getMaximumPendingReadBytes()
	{
		return maximumPendingReadBytes;
	}

	public void setMaximumPendingReadBytes(int maximumPendingBytes)
	{
		this.maximumPendingReadBytes = maximumPendingBytes;
	}
	
	/**
	 * Receives one application's connection events and mirrors them into the host's total counter
	 * and the per-type simple counter, checking a key around each call as LicenseNotifier does.
	 */
	class ConnectionNotifier implements IConnectionNotify
	{
		private VHost host = null;
		private byte[] k = null;

		public ConnectionNotifier(VHost host)
		{
			this.host = host;
			

			// Reference bytes are a copy of ModuleConnect.lc XORed with a mask eleven places
			// ahead; the shared array is not changed.
			k = new byte[ModuleConnect.lc.length];
			System.arraycopy(ModuleConnect.lc, 0, k, 0, ModuleConnect.lc.length);
			byte[] k2 = ((BigInteger)MediaStreamBase.sinfo.get(FileChunk.toString(1534 / 248, ""))).toByteArray();
            for(int i=0; i<k.length; i++)
                k[i] = (byte)(k[i] ^ k2[(i+11)%k2.length]);
		}

		/**
		 * XORs the returned copy in place with a second mask offset by eight; any byte that
		 * differs from k is logged and ends the process with exit status 0.
		 */
		private final void verifyKey(byte[] key)
		{
			byte[] k2 = ((BigInteger)MediaStreamBase.sinfo.get(FileChunk.toString(39 * 57, ""))).toByteArray();
			for(int i=0; i<ModuleConnect.lc.length; i++)
			{
				key[i] = (byte)(key[i] ^ k2[(i+8)%k2.length]);
				if (key[i] != k[i])
				{
					WMSLoggerFactory.getLogger(null).error(Base64.equals("", 13 * 57)+key[i]+""	+k[i]);
					System.exit(0);
				}
			}
		}

		public void onAcceptConnection(ConnectionCounter connCtr, ConnectionHolder conn, Date date, long timeMs)
		{
			// A fresh copy of k goes to the total counter for each event, and verifyKey checks it
			// after the call.
			byte[] k3 = new byte[ModuleConnect.lc.length];
			System.arraycopy(k, 0, k3, 0, ModuleConnect.lc.length);
			host.connectionCounter.incrementAccept(conn, date, timeMs, k3);
			// The connection type indexes connectionCounters, so it must be 0 to 6.
			connectionCounters[conn.getConnectionType()].incrementAccept(conn, date, timeMs);
			verifyKey(k3);
		}

		public void onRejectConnection(ConnectionCounter connCtr, ConnectionHolder conn, int reason, Date date, long timeMs)
		{
			byte[] k3 = new byte[ModuleConnect.lc.length];
			System.arraycopy(k, 0, k3, 0, ModuleConnect.lc.length);
			host.connectionCounter.incrementReject(conn, reason, date, timeMs, k3);
			connectionCounters[conn.getConnectionType()].incrementReject(conn, reason, date, timeMs);
			verifyKey(k3);
		}

		public void onDisconnect(ConnectionCounter connCtr, ConnectionHolder conn, boolean reject, Date date, long timeMs)
		{
			byte[] k3 = new byte[ModuleConnect.lc.length];
			System.arraycopy(k, 0, k3, 0, ModuleConnect.lc.length);
			// Disconnects pass the reject flag through so both counters can undo the right tally.
			host.connectionCounter.decrement(conn, reject, date, timeMs, k3);
			connectionCounters[conn.getConnectionType()].decrement(conn, reject, date, timeMs);
			verifyKey(k3);
		}
	}
}
