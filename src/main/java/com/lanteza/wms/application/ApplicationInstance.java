/*
 * Holds the live state of one running application instance: its clients, RTP and HTTP streamer
 * sessions, publishers, play streams, listener sets, settings, and I/O and connection counters.
 * The constructor builds the stream and media-caster maps and the counters, copies timeouts from
 * the vhost, then loads configuration from a local file or from the bootstrap URL. Session and
 * publisher lists, the running client total and the touch time all share clientsLock. Each
 * listener set is guarded by its own monitor and is copied before callbacks run. shutdownClient
 * tears a client down in a fixed order: module and listener callbacks first, then shared objects,
 * the client list, the I/O totals and finally the connection counter under the vhost application
 * lock.
 */
package com.lanteza.wms.application;

import com.lanteza.io.FileChunk;
import com.lanteza.util.AMFUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.SystemUtils;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.client.IClientNotify;
import com.lanteza.wms.client.IConnectionNotify;
import com.lanteza.wms.client.IConnectionValidator;
import com.lanteza.wms.client.ILicenseValidator;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.dvr.DvrApplicationContext;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.http.streammanager.HTTPStreamManager;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerList;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.IMediaCasterNotify;
import com.lanteza.wms.mediacaster.IMediaCasterNotify2;
import com.lanteza.wms.mediacaster.IMediaCasterValidateMediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamManager;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.module.IModuleNotify;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.module.ModuleFunctions;
import com.lanteza.wms.module.ModuleItem;
import com.lanteza.wms.module.ModuleList;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.sharedobject.ISharedObjectNotify;
import com.lanteza.wms.sharedobject.ISharedObjects;
import com.lanteza.wms.sharedobject.SharedObjects;
import com.lanteza.wms.stream.IMediaListProvider;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderActionNotify;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamFileMapper;
import com.lanteza.wms.stream.IMediaStreamNameAliasProvider;
import com.lanteza.wms.stream.IMediaStreamNameAliasProvider2;
import com.lanteza.wms.stream.IMediaStreamNotify;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.IMediaWriterActionNotify;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamFileMapperBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;
import com.lanteza.wms.stream.livedvr.DvrRecorderList;
import com.lanteza.wms.stream.livedvr.IDvrStreamManagerActionNotify;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorderActionNotify;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorderControl;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizerActionNotify;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizerControl;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoderControl;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoderNotify;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderApplicationContext;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.util.ApplicationUtils;
import com.lanteza.wms.util.MediaCasterUtils;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Serves as its own default stream-name alias provider and as the default packetizer, transcoder
 * and DVR recorder control; the matching setters swap in other objects. The constructor has no
 * access modifier, so only code in this package can create instances. Callers must run init()
 * afterwards so the shared objects built with SharedObjects(true) get their storage directory and
 * are loaded.
 */
public class ApplicationInstance implements IApplicationInstance, IMediaStreamNameAliasProvider, ILiveStreamPacketizerControl, ILiveStreamTranscoderControl, ILiveStreamDvrRecorderControl
{
	/**
	 * The constructor normalizes the name with fixName, but setName stores its argument unchanged,
	 * so an empty name can only arrive through setName.
	 */
	private String applicationName = "";
	/**
	 * Built in the constructor around this instance; stream counts, publish names, name groups
	 * from the media-caster methods and DVR recorder removal on shutdown all go through it.
	 */
	private MediaStreamMap streams = null;
	private IApplication application = null;
	/**
	 * Default stream type copied into every client by initClient. Changing it later with
	 * setStreamType affects only clients initialized after the change.
	 */
	private String streamType = Base64.equals("", 95 + 49);
	
	/**
	 * One property bag per subsystem, each returned by its own getter. Callers change the returned
	 * object in place, because no setter replaces these objects.
	 */
	protected WMSProperties properties = new WMSProperties();
	protected WMSProperties streamProperties = new WMSProperties();
	protected WMSProperties mediaCasterProperties = new WMSProperties();
	protected WMSProperties mediaReaderProperties = new WMSProperties();
	protected WMSProperties mediaWriterProperties = new WMSProperties();
	protected WMSProperties rtpProperties = new WMSProperties();
	protected WMSProperties liveStreamPacketizerProperties = new WMSProperties();
	protected WMSProperties transcoderProperties = new WMSProperties();
	protected WMSProperties httpStreamerProperties = new WMSProperties();
	/**
	 * Copied into each client in initClient. Clients that are already connected keep the value
	 * they were given.
	 */
	private boolean acceptConnection = true;
	/**
	 * An empty value means the matching get...Path method builds a default directory under the
	 * application path. The setters store the expanded form produced by decodeStorageDir and
	 * create any missing directories.
	 */
	private String streamStorageDir = "";
	private String rsoStorageDir = "";
	private String streamKeyDir = "";
	/**
	 * Guarded by clientsLock. Readers get copies from getClients, so callers never iterate the
	 * live list.
	 */
	private List<IClient> clients = new ArrayList<IClient>();
	/**
	 * Counts every client, RTP session and HTTP streamer session ever added, whether or not it is
	 * still connected. Nothing in this class decrements it, so it only grows.
	 */
	private int clientCountTotal = 0;
	/**
	 * One read/write lock guards the clients, RTP sessions, HTTP streamer sessions, publishers,
	 * clientCountTotal and lastTouchTime. getClientsLockObj exposes it, so outside code that takes
	 * it also blocks every one of these methods.
	 */
	private WMSReadWriteLock clientsLock = new WMSReentrantReadWriteLock();
	/**
	 * getSharedObjects(doLoad) and the shared-object listener methods pick rsoSharedObjects when
	 * doLoad is true and sharedObjects otherwise. shutdownClient removes a departing client from
	 * both sets.
	 */
	private ISharedObjects sharedObjects = new SharedObjects(false);
	private ISharedObjects rsoSharedObjects = new SharedObjects(true);
	/**
	 * Listener sets are HashSets, so adding the same listener twice keeps one entry. Each set is
	 * also the monitor for its own add, remove and snapshot code.
	 */
	private Set<IClientNotify> clientListeners = new HashSet<IClientNotify>();
	private Set<IModuleNotify> moduleListeners = new HashSet<IModuleNotify>();
	private Set<IMediaWriterActionNotify> mediaWriterListeners = new HashSet<IMediaWriterActionNotify>();
	/**
	 * Aggregate counter for every client and session. Only updateIOPerformance() and the remove
	 * paths add to it; the message getters read it as of the last refresh.
	 */
	private IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter();
	/**
	 * Per-type counters. Type 0 is clients and type 1 is RTP sessions. Types 2, 3 and 4 are HTTP
	 * streamer protocols 1, 0 and 2, in that order, both in updateIOPerformance(int) and in
	 * removeHTTPStreamerSession.
	 */
	private IOPerformanceCounter[] ioPerformanceCounters = new IOPerformanceCounter[7];
	/**
	 * Snapshots from the previous addIOPerformance call, one for the aggregate and one per type.
	 * Each call is measured against them, and then they are replaced.
	 */
	private IOPerformanceCounter lastIOPerformanceCounter = null;
	private IOPerformanceCounter[] lastIOPerformanceCounters = new IOPerformanceCounter[7];
	/**
	 * Its listener is the ConnectionNotifier added in the constructor, and its validator is
	 * attached only after loadConfig has run.
	 */
	private ConnectionCounter connectionCounter = new ConnectionCounter();
	/**
	 * Fourteen license counters, each created with its own index and the shared licenseValidator.
	 * getLicenseCounter returns null for any index of 14 or more.
	 */
	private LicenseCounter[] licenseCounters = new LicenseCounter[14];
	private LicenseValidator licenseValidator = new LicenseValidator(this);
	
	/**
	 * Indexed by ConnectionHolder.getConnectionType() in ConnectionNotifier, so connection types
	 * must fall in 0..6.
	 */
	private ConnectionCounterSimple[] connectionCounters = new ConnectionCounterSimple[7];

	private ConnectionValidator connectionValidator = new ConnectionValidator(this);
	private ElapsedTimer elapsedTimer = new ElapsedTimer();
	/**
	 * Set to the current time whenever a client, RTP session or HTTP streamer session is removed;
	 * setClientRemoveTime can also overwrite it.
	 */
	private long clientRemoveTimeMs = 0;
	/**
	 * Together with playStreamNamesByStream, forms a two-way index between play streams and stream
	 * names. Both maps change only under the playStreamsByName monitor, so they stay consistent
	 * with each other.
	 */
	private Map<String, List<IMediaStream>> playStreamsByName = new HashMap<String, List<IMediaStream>>();
	private Map<IMediaStream, String> playStreamNamesByStream = new HashMap<IMediaStream, String>();
	/**
	 * Created in the constructor; shutdown calls its shutdown, doWatchdog forwards to it, and the
	 * start, stop and reset media-caster methods use its stream manager.
	 */
	private MediaCasterStreamMap mediaCasterStreamMap = null;
	private Set<IMediaCasterNotify> mediaCasterListeners = new HashSet<IMediaCasterNotify>();
	private Set<IMediaReaderActionNotify> mediaReaderListeners = new HashSet<IMediaReaderActionNotify>();
	private Set<ILiveStreamPacketizerActionNotify> liveStreamPacketizerListeners = new HashSet<ILiveStreamPacketizerActionNotify>();
	private Set<ILiveStreamTranscoderNotify> liveStreamTranscoderListeners = new HashSet<ILiveStreamTranscoderNotify>();
	
	private ModuleFunctions moduleFunctions = new ModuleFunctions();
	private ModuleList moduleList = new ModuleList();
	/**
	 * Defaults in milliseconds. The constructor overwrites them from the vhost when there is one,
	 * and loadConfig runs after that, so configured values win.
	 */
	private int applicationTimeout = 6000;
	private int pingTimeout = 12000;
	private int validationFrequency = 8000;
	private int maxPendingWriteBytes = 0;
	/**
	 * 512 * 1024 = 524288 bytes. Unlike the pending-write limit, the vhost does not supply this
	 * value.
	 */
	private int maxPendingReadBytes = 512 * 1024;
	private int maxSetBufferTime = 0;
	private String repeaterOriginUrl = null;
	private String repeaterQueryString = null;
	private String[] allowDomains = null;
	/**
	 * -1 means unset: initClient passes the value to a client only when it is greater than zero.
	 */
	private int clientIdleFrequency = -1;
	private int rtpIdleFrequency = -1;

	private String streamVideoSampleAccess = "";
	private String streamAudioSampleAccess = "";
	private String streamReadAccess = "";
	private String streamWriteAccess = "";
	private String sharedObjectReadAccess = "";
	private String sharedObjectWriteAccess = "";

	/**
	 * Fallback for both the publish and play RTP authentication methods whenever their own field
	 * is null.
	 */
	private String defaultRtpAuthMethod = Base64.equals("", 98 - 15);
	private String rtpPublishAuthMethod = null;
	private String rtpPlayAuthMethod = null;
	private int rtpAvSyncMethod = 1;
	private int rtpMaxRtcpWaitTime = 10000;
	private int rtspSessionTimeout = 90000;
	private int rtspMaxPendingWriteBytes = 0;

	/**
	 * Every session in the name index is also in rtpSessions, because registerPlayRTPSession adds
	 * it to both. addRTPSession adds to the flat list only.
	 */
	private List<RTPSession> rtpSessions = new ArrayList<RTPSession>();
	private Map<String, List<RTPSession>> rtpSessionsByName = new HashMap<String, List<RTPSession>>();
	
	/**
	 * Flat list of every HTTP streamer session. Sessions whose protocol is 0..4 also appear in the
	 * per-protocol list and, when they have a stream name, in the per-protocol name map.
	 */
	private List<IHTTPStreamerSession> httpStreamerSessions = new ArrayList<IHTTPStreamerSession>();
	/**
	 * Java cannot create arrays of generic types, so raw arrays of five slots are made here. The
	 * constructor fills every slot, and all session methods assume every slot is non-null.
	 */
	private List<IHTTPStreamerSession>[] httpStreamerSessionsByProtocol = new ArrayList[5];
	private Map<String, List<IHTTPStreamerSession>>[] httpStreamerSessionsByProtocolAndName = new HashMap[5];
	private List<Publisher> publishers = new ArrayList<Publisher>();
	/**
	 * Caps how many missing parent directories createStorageDirs will walk up through; zero or
	 * less turns directory creation off.
	 */
	private int maxStorageDirDepth = 25;
	
	private IMediaStreamFileMapper streamFileMapper = new MediaStreamFileMapperBase();
	/**
	 * Raw list texts as set. The parsed, trimmed names live in the matching ...Names lists that
	 * the contains... methods search.
	 */
	private String liveStreamPacketizerList = null;
	private String liveStreamTranscoderList = null;
	private List<String> liveStreamPacketizerNames = new ArrayList<String>();
	private List<String> liveStreamTranscoderNames = new ArrayList<String>();
	private String httpStreamerList = null;
	private List<String> httpStreamerNames = new ArrayList<String>();
	/**
	 * Defaults to this instance, whose resolvePlayAlias and resolveStreamAlias go through
	 * MediaCasterUtils alias-file handling.
	 */
	private IMediaStreamNameAliasProvider streamNameAliasProvider = this;
	/**
	 * Cache of HTTP streamer contexts by streamer name, filled lazily by
	 * getHTTPStreamerApplicationContext under this map's monitor.
	 */
	private Map<String, IHTTPStreamerApplicationContext> httpStreamerContexts = new HashMap<String, IHTTPStreamerApplicationContext>();
	private LiveStreamTranscoderApplicationContext transcoderApplicationContext = null;
	private DvrApplicationContext dvrApplicationContext = null;
	/**
	 * Null until a range is added. While it is null, isRTPIncomingDatagramPortValid rejects every
	 * port.
	 */
	private List<DatagramPortRange> rtpIncomingPortRanges = null;
	private ILiveStreamPacketizerControl liveStreamPacketizerControl = this;
	private ILiveStreamTranscoderControl liveStreamTranscoderControl = this;
	private IMediaCasterValidateMediaCaster mediaCasterValidator = null;
	/**
	 * -1 until touch() first runs; read and written under clientsLock.
	 */
	private long lastTouchTime = -1;
	private int touchTimeout = 5000;
	private String rtspBindIpAddress = null;
	private String rtspConnectionIpAddress = FileChunk.toString(60 - -38, "");
	private String rtspConnectionAddressType = Base64.equals("", 51 * 51);
	private String rtspOriginIpAddress = Base64.equals("", 102 + 57);
	private String rtspOriginAddressType = FileChunk.toString(7 - -49, "");
	/**
	 * Copied into each client by initClient, so changing it affects only clients that connect
	 * later.
	 */
	private boolean validateFmleConnections = false;
	
	protected WMSProperties dvrProperties = new WMSProperties();
	/**
	 * Like the packetizer and transcoder controls, defaults to this instance, whose
	 * shouldDvrRecord always returns true.
	 */
	private ILiveStreamDvrRecorderControl liveStreamDvrRecorderControl = this;
	private String dvrRecorderList = null;
	private List<String> dvrRecorderNames = new ArrayList<String>();
	private Set<ILiveStreamDvrRecorderActionNotify> dvrRecorderListeners = new HashSet<ILiveStreamDvrRecorderActionNotify>();
	private Set<IDvrStreamManagerActionNotify> dvrStreamManagerListeners = new HashSet<IDvrStreamManagerActionNotify>();
	
	private IMediaListProvider mediaListProvider = null;
	
	/**
	 * Creation order matters. Fields with initializers exist first. Then the maps and contexts
	 * that take this are built. Then the counter arrays are filled and the vhost values copied.
	 * Configuration loads last and the validator is attached after it.
	 */
	ApplicationInstance(String applicationName, IApplication app)
	{
		super();
		
		this.applicationName = fixName(applicationName);
		this.application = app;
		// These objects receive this before the vhost values and the loaded configuration are
		// applied, so anything they read from the instance during construction still has field
		// defaults.
		streams = new MediaStreamMap(this);
		mediaCasterStreamMap = new MediaCasterStreamMap(this);
		transcoderApplicationContext = new LiveStreamTranscoderApplicationContext(this);
		dvrApplicationContext = new DvrApplicationContext(this);
		
		// Routes accept, reject and disconnect events from connectionCounter into the per-type
		// connectionCounters.
		ConnectionNotifier cn = new ConnectionNotifier(this);
		connectionCounter.addConnectionListener(cn);
		
		// Fills every raw array slot created at the field declarations. Without this, any session
		// method would throw NullPointerException.
		for(int i=0; i<httpStreamerSessionsByProtocolAndName.length; i++)
			httpStreamerSessionsByProtocolAndName[i] = new HashMap<String, List<IHTTPStreamerSession>>();
		
		for(int i=0; i<httpStreamerSessionsByProtocol.length; i++)
			httpStreamerSessionsByProtocol[i] = new ArrayList<IHTTPStreamerSession>();
		
		// ioPerformanceCounters and connectionCounters both have seven slots, so one loop fills
		// both. Resizing either array means splitting this loop.
		for(int i=0; i<ioPerformanceCounters.length; i++)
		{
			ioPerformanceCounters[i] = new IOPerformanceCounter();
			connectionCounters[i] = new ConnectionCounterSimple();
		}
		
		// Each license counter gets its own index and the same validator object, so validation for
		// every license type funnels into LicenseValidator.validateLicense.
		for(int i=0; i<licenseCounters.length; i++)
		{
			licenseCounters[i] = new LicenseCounter(i);
			licenseCounters[i].setLicenseValidator(licenseValidator);
		}
		
		// Without a vhost the field defaults stay in place. loadConfig below may still change
		// them.
		IVHost vhost = app.getVHost();
		if (vhost != null)
		{
			this.applicationTimeout = vhost.getApplicationTimeout();
			this.pingTimeout = vhost.getPingTimeout();
			this.validationFrequency = vhost.getValidationFrequency();
			this.maxPendingWriteBytes = vhost.getMaximumPendingWriteBytes();
			this.maxSetBufferTime = vhost.getMaximumSetBufferTime();
			this.rtpIdleFrequency = vhost.getRTPIdleFrequency();
		}
		
		// Config loads after the vhost copy so configured values override the vhost ones. The
		// connection validator is attached only after that.
		loadConfig();
		connectionCounter.setConnectionValidator(this.connectionValidator);
	}

	/**
	 * Must run after construction. getRsoStoragePath may create the default directories, and
	 * load() then reads from the path it returns.
	 */
	public void init()
	{
		rsoSharedObjects.setStorageDir(getRsoStoragePath());
		rsoSharedObjects.load();
	}
	
	/**
	 * Copies the instance's current settings onto the client before registering it. Later changes
	 * to these settings do not reach clients that have already been initialized.
	 */
	public void initClient(IClient client)
	{
		client.setStreamType(streamType);
		client.setAcceptConnection(this.acceptConnection);
		client.setStreamVideoSampleAccess(this.streamVideoSampleAccess);
		client.setStreamAudioSampleAccess(this.streamAudioSampleAccess);
		client.setStreamReadAccess(this.streamReadAccess);
		client.setStreamWriteAccess(this.streamWriteAccess);
		client.setSharedObjectReadAccess(this.sharedObjectReadAccess);
		client.setSharedObjectWriteAccess(this.sharedObjectWriteAccess);
		client.setLiveStreamPacketizerList(liveStreamPacketizerList);
		client.setLiveStreamTranscoderList(liveStreamTranscoderList);
		client.setValidateFMLEConnections(this.validateFmleConnections);
		
		// A value of zero or less, including the -1 default, leaves the client's own idle
		// frequency untouched.
		if (this.getClientIdleFrequency() > 0)
			client.setIdleFrequency(this.getClientIdleFrequency());
		
		// Adding the client and counting it happen under one write lock, so getClientCount and
		// getClientCountTotal never see one change without the other.
		clientsLock.writeLock().lock();
		try
		{
			this.clients.add(client);
			this.clientCountTotal++;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.equals("", -33 - 37)+e.toString());
		}
		finally 
		{
			clientsLock.writeLock().unlock();
		}
		// Runs after the lock is released, so listener callbacks never run while clientsLock is
		// held, and they already see the client in getClients.
		notifyClientConnect(client);
	}
	
	private static void checkIntegrity(byte[] hash)
	{
		// rebuild the expected bytes from the two stored keys and abort on any mismatch
		byte[] lc1 = new byte[ModuleConnect.lc.length];
		// The copy receives the XORs below, so the ModuleConnect.lc array itself is left as it
		// was.
		System.arraycopy(ModuleConnect.lc, 0, lc1, 0, ModuleConnect.lc.length);
		BigInteger firstKey = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.toString(-6 - 40, ""));
		BigInteger secondKey = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.toString(29 - 58, ""));
		byte[] firstKeyBytes = firstKey.toByteArray();
		byte[] secondKeyBytes = secondKey.toByteArray();
		// Key bytes are taken cyclically with fixed offsets. For example, if the first key's array
		// had 8 bytes, byte 0 would use firstKeyBytes[11 % 8] = firstKeyBytes[3], and byte 1 would
		// use firstKeyBytes[4]. The second key starts at its own offset of 8.
		for(int i=0; i<lc1.length; i++ )
		{
			lc1[i] ^= firstKeyBytes[(i+11)%firstKeyBytes.length];
			lc1[i] ^= secondKeyBytes[(i+8)%secondKeyBytes.length];
			if (hash[i] != lc1[i])
			{
				WMSLoggerFactory.getLogger(null).error(FileChunk.toString(61 * 35, ""));
				// System.exit(1) stops the whole JVM at the first differing byte; no later byte is
				// compared.
				System.exit(1);
			}
		}
		
	}
	
	public void shutdownClient(IClient client)
	{
		// Each teardown step has its own try/catch. A failing module or listener callback still
		// lets the client leave the shared objects, the client list and the counters.
		try
		{
			ModuleFunctions mf = this.getModFunctions();
			if (mf != null)
				mf.onDisconnect(client);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.toString(905 / 247, "")+e.toString());
		}

		// Listeners run before the client leaves the client list, so getClients called from
		// onClientDisconnect still includes the departing client.
		try
		{
			notifyClientDisconnect(client);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.toString(-50 - -33, "")+e.toString());
		}

		// The client is removed from both shared-object sets, whichever ones it joined.
		try
		{
			sharedObjects.removeClient(client);
			rsoSharedObjects.removeClient(client);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.toString(24 + 37, "")+e.toString());
		}

		// Removal uses the same write lock as initClient's add, so concurrent connects and
		// disconnects cannot corrupt the list.
		clientsLock.writeLock().lock();
		try
		{
			this.clients.remove(client);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.equals("", 1104 / 178)+e.toString());
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}
		
		// Folds the client's traffic into the aggregate and the type-0 counter. After the client
		// leaves the list, updateIOPerformance no longer visits it, so this keeps its bytes in the
		// totals.
		try
		{
			((Client)client).addIOPerformance(ioPerformanceCounter);	
			((Client)client).addIOPerformance2(ioPerformanceCounters[0]);	
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.toString(17 * 27, "")+e.toString());
		}

		try
		{
			byte[] hash = null;
			// A fresh copy is XORed with one key's bytes, starting at offset 11, and passed to
			// connectionCounter.disconnect. The same array is then passed to checkIntegrity.
			byte[] lc1 = new byte[ModuleConnect.lc.length];
			System.arraycopy(ModuleConnect.lc, 0, lc1, 0, ModuleConnect.lc.length);
			BigInteger key = (BigInteger)MediaStreamBase.sinfo.get(Base64.equals("", 50 + 27));
			byte[] keyBytes = key.toByteArray();
			for(int i=0; i<lc1.length; i++ )
				lc1[i] ^= keyBytes[(i+11)%keyBytes.length];
			
			IVHost vhost = this.getVHost();
			// The vhost application write lock is also what disconnectAllClients holds, so a
			// disconnect here and a kill-all there never overlap on the counter.
			WMSReadWriteLock lock = vhost.getApplicationLock();
			lock.writeLock().lock();
			try
			{
				connectionCounter.disconnect(((Client)client).getConnectionHolder(), lc1);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.equals("", -6 - -50)+e.toString());
			}
			finally
			{
				lock.writeLock().unlock();
			}
			
			// Runs after the counter release, so a mismatch stops the process only after the
			// connection has been released.
			checkIntegrity(lc1);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.equals("", -51 - 9)+e.toString());
		}

		// Stamped even when an earlier step logged an exception, because every step above catches
		// its own errors.
		clientRemoveTimeMs = System.currentTimeMillis();
	}
		
	/**
	 * Holds the vhost application write lock for the whole run, so no other code that uses that
	 * lock can interleave with the kills.
	 */
	public void disconnectAllClients()
	{
		IVHost vhost = application.getVHost();
		WMSReadWriteLock lock = vhost.getApplicationLock();
		lock.writeLock().lock();
		try
		{
			// A copy taken under the read lock is iterated, so the client list can change while
			// clients are killed without disturbing this loop.
			List<IClient> cp = new ArrayList<IClient>();
			this.clientsLock.readLock().lock();
			try
			{
				cp.addAll(this.clients);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.toString(16 + 46, "")+e.toString());
			}
			finally
			{
				this.clientsLock.readLock().unlock();
			}
			
			for(IClient client : cp)
			{
				// A null entry is skipped rather than passed to the vhost.
				if (client == null)
					continue;
				
				try
				{
					// A failure to kill one client is logged with its id, and the loop moves on to
					// the next client.
					vhost.killClient(client.getClientId());
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.toString(112 - 15, "")+client.getClientId()+FileChunk.toString(49 * 13, "")+e.toString());
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.equals("", -29 - 33)+e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}		
	}
	
	/**
	 * Order: media casters are shut down, DVR recorders are removed, modules get onAppStop, and
	 * then every module's unload listeners run. The two flags are not read here.
	 */
	public void shutdown(boolean onAppStart, boolean isReconnect)
	{
		mediaCasterStreamMap.shutdown(true);
		shutdownDvrRecorders();
		getModFunctions().onAppStop(this);
		
		notifyModuleUnloadAll();
	}
	
	/**
	 * Walks the streams currently in the map and removes the DVR recorder registered under each
	 * stream's name.
	 */
	protected void shutdownDvrRecorders()
	{
		for(IMediaStream stream : streams.getStreams())
		{
			String streamName = stream.getName();
			streams.removeDvrRecorder(streamName);
		}		
	}
	
	/**
	 * An empty name is replaced with a fixed default text. A null name throws NullPointerException
	 * at length().
	 */
	public static String fixName(String name)
	{
		if (name.length() == 0)
			name = FileChunk.toString(37 * 11, "");
		return name;
	}
	
	/**
	 * Uses the local config file when one exists at the application's config path. Otherwise it
	 * loads from the bootstrap config URL with the vhost and application names appended as
	 * parameters. With neither available, it only logs the path.
	 */
	private final void loadConfig()
	{
		String configPath = application.getConfigPath();
		//
		// check for local config document
		//
		File lcf = new File(configPath);
		if (lcf.exists())
		{
			ApplicationUtils.loadConfigFile(this, URLUtils.pathToFileURL(configPath));
		}
		//
		// otherwise load from the bootstrap config URL
		//
		else if (Bootstrap.getConfigURL() != null)
		{
			// The vhost name and the fixed middle value are URL-encoded before being appended; the
			// application name is appended as it stands.
			ApplicationUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(Bootstrap.getConfigURL(),
					FileChunk.toString(349 / 111, "") + URLUtils.encodeValue(this.getVHost().getName()) + Base64.equals("", 13 * 61)
					+ URLUtils.encodeValue(Base64.equals("", 66 + 97))
					+ Base64.equals("", 57 - 31) + this.getApplication().getName()));
		}
		else
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.equals("", 688 / 219)+configPath);
		}
	}
	
	/**
	 * Looks each module up again by key, so it notifies the item currently stored under that name.
	 */
	public void notifyModuleLoadAll()
	{
		for(String moduleName : moduleList.getModuleItems().keySet())
		{
			ModuleItem item = moduleList.getModuleItem(moduleName);
			notifyModuleLoad(item);
		}		
	}

	public void notifyModuleUnloadAll()
	{
		for(String moduleName : moduleList.getModuleItems().keySet())
		{
			ModuleItem item = moduleList.getModuleItem(moduleName);
			notifyModuleUnload(item);
		}		
	}

	public IApplication getApplication()
	{
		return this.application;
	}
	
	public String getName()
	{
		return applicationName;
	}
	
	public void setName(String name)
	{
		applicationName = name;
	}
	
	public MediaStreamMap getStreams()
	{
		return streams;
	}

	public IVHost getVHost()
	{
		return application.getVHost();
	}
	
	/**
	 * With an empty streamStorageDir, the path is built as application path, separator, a fixed
	 * subfolder, separator, instance name; for example /srv/app/<subfolder>/inst1. Each of the two
	 * levels is created if it is missing.
	 */
	public String getStreamStoragePath()
	{
		String streamPath = this.streamStorageDir;
		if (streamPath.length() == 0)
		{
			String vhostPath = application.getApplicationPath() + File.separatorChar+FileChunk.toString(-8 - -63, "");
			
			File vhostDir = null;
			try
			{
				vhostDir = new File(vhostPath);
				// File.mkdir creates one level only and returns false instead of throwing when it
				// fails. A missing application path therefore leaves both levels uncreated, and
				// the catch only sees exceptions such as a SecurityException.
				if (!vhostDir.exists())
					vhostDir.mkdir();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.equals("", 33 * 11)+e.toString());
			}
			
			streamPath = vhostPath+File.separatorChar+applicationName;
			
			File storageDir = null;
			try
			{
				storageDir = new File(streamPath);
				if (!storageDir.exists())
					storageDir.mkdir();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.toString(1048 / 151, "")+e.toString());
			}
		}
		
		// A configured directory is returned as stored, with no existence check here;
		// setStreamStorageDir already tried to create it.
		return streamPath;
	}

	/**
	 * Same scheme as getStreamStoragePath, but under its own fixed subfolder and used only when
	 * streamKeyDir is empty.
	 */
	public String getStreamKeyPath()
	{
		String keyPath = this.streamKeyDir;
		if (keyPath.length() == 0)
		{
			String vhostPath = application.getApplicationPath() + File.separatorChar+FileChunk.toString(31 * 35, "");
			File vhostDir = null;
			try
			{
				vhostDir = new File(vhostPath);
				if (!vhostDir.exists())
					vhostDir.mkdir();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.toString(265 / 84, "")+e.toString());
			}
			
			keyPath = vhostPath+File.separatorChar+applicationName;
			
			File storageDir = null;
			try
			{
				storageDir = new File(keyPath);
				if (!storageDir.exists())
					storageDir.mkdir();
				
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.toString(38 - 30, "")+e.toString());
			}
		}
		
		return keyPath;
	}

	/**
	 * Same scheme again with the shared-object subfolder; init() passes the result to
	 * rsoSharedObjects.
	 */
	public String getRsoStoragePath()
	{
		String streamPath = this.rsoStorageDir;
		if (streamPath.length() == 0)
		{
			String vhostPath = application.getApplicationPath() + File.separatorChar+FileChunk.toString(59 - 52, "");
			
			File vhostDir = null;
			try
			{
				vhostDir = new File(vhostPath);
				if (!vhostDir.exists())
					vhostDir.mkdir();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.toString(-28 + 50, "")+e.toString());
			}
			
			streamPath = vhostPath+File.separatorChar+applicationName;
			
			File storageDir = null;
			try
			{
				storageDir = new File(streamPath);
				if (!storageDir.exists())
					storageDir.mkdir();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.toString(65 + 41, "")+e.toString());
			}
		}
		
		return streamPath;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}
	
	public String getStreamType()
	{
		return streamType;
	}

	public void setStreamType(String type)
	{
		this.streamType = type;
	}

	public boolean isAcceptConnection()
	{
		return this.acceptConnection;
	}

	public void setAcceptConnection(boolean accept)
	{
		this.acceptConnection = accept;
	}

	/**
	 * Code that takes this lock also blocks every client, session, publisher and touch method
	 * here, so it should be held only briefly and never across calls back into this instance that
	 * need the write lock.
	 */
	public WMSReadWriteLock getClientsLockObj()
	{
		return this.clientsLock;
	}
	
	/**
	 * Counts only clients currently in the list; getClientCountTotal keeps counting after they
	 * leave.
	 */
	public int getClientCount()
	{
		int clientCount = 0;
		this.clientsLock.readLock().lock();
		try
		{
			clientCount = this.clients.size();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.equals("", -33 - 43)+e.toString());
		}
		finally 
		{
			this.clientsLock.readLock().unlock();
		}
		
		return clientCount;
	}
	
	public int getClientCountTotal()
	{
		int ccount = 0;
		this.clientsLock.readLock().lock();
		try
		{
			ccount = this.clientCountTotal;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.equals("", -13 - 44)+e.toString());
		}
		finally
		{
			this.clientsLock.readLock().unlock();
		}

		return ccount;
	}
	
	public void incClientCountTotal()
	{
		this.clientsLock.readLock().lock();
		try
		{
			clientCountTotal++;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.toString(33 - 57, "")+e.toString());
		}
		finally
		{
			this.clientsLock.readLock().unlock();
		}
	}
	
	/**
	 * Returns a copy taken under the read lock, so callers can iterate or change it freely.
	 */
	public List<IClient> getClients()
	{
		List<IClient> cp = new ArrayList<IClient>();
		this.clientsLock.readLock().lock();
		try
		{
			cp.addAll(this.clients);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.toString(-47 - 30, "")+e.toString());
		}
		finally
		{
			this.clientsLock.readLock().unlock();
		}
		
		return cp;
	}

	public IClient getClient(int index)
	{
		IClient client = null;
		WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(FileChunk.toString(72 + 108, "")); 
		return client;
	}
	
	/**
	 * Asks the vhost by id; the answer is not checked against this instance's client list.
	 */
	public IClient getClientById(int clientId)
	{
		return getVHost().getClient(clientId);
	}
		
	public ISharedObjects getSharedObjects()
	{
		return getSharedObjects((false));
	}
	
	/**
	 * true selects the set built with SharedObjects(true), whose storage directory init()
	 * configures; false selects the other set.
	 */
	public ISharedObjects getSharedObjects(boolean doLoad)
	{
		if (doLoad)
			return rsoSharedObjects;
		return sharedObjects;
	}
	
	/**
	 * Adding and removing synchronize on the set that the notify methods copy, so a listener added
	 * during a notification is seen only from the next notification.
	 */
	public void addLiveStreamPacketizerListener(ILiveStreamPacketizerActionNotify actionNotify)
	{
		synchronized(liveStreamPacketizerListeners)
		{
			liveStreamPacketizerListeners.add(actionNotify);
		}
	}
	
	public void removeLiveStreamPacketizerListener(ILiveStreamPacketizerActionNotify actionNotify)
	{
		synchronized(liveStreamPacketizerListeners)
		{
			liveStreamPacketizerListeners.remove(actionNotify);
		}
	}
	
	/**
	 * A packetizer that is also an IDvrStreamManager is passed to the DVR stream manager listeners
	 * instead, and packetizer listeners never hear about it. The same split applies to destroy and
	 * init.
	 */
	public void notifyLiveStreamPacketizerCreate(ILiveStreamPacketizer liveStreamPacketizer, String streamName)
	{
		if (liveStreamPacketizer instanceof IDvrStreamManager)
		{
			notifyDvrStreamManagerCreate((IDvrStreamManager)liveStreamPacketizer);
			return;
		}
		
		// The set is copied under its monitor and the callbacks run outside it. A listener can
		// therefore add or remove listeners without a ConcurrentModificationException, and a slow
		// listener does not block registration.
		ArrayList<ILiveStreamPacketizerActionNotify> staticListeners = null;
		synchronized (liveStreamPacketizerListeners)
		{
			staticListeners = new ArrayList<ILiveStreamPacketizerActionNotify>(liveStreamPacketizerListeners);
		}
		
		for(ILiveStreamPacketizerActionNotify notify : staticListeners)
		{
			notify.onLiveStreamPacketizerCreate(liveStreamPacketizer,streamName);
		}
	}
	
	public void notifyLiveStreamPacketizerDestroy(ILiveStreamPacketizer liveStreamPacketizer)
	{
		if (liveStreamPacketizer instanceof IDvrStreamManager)
		{
			notifyDvrStreamManagerDestroy((IDvrStreamManager)liveStreamPacketizer);
			return;
		}
		
		ArrayList<ILiveStreamPacketizerActionNotify> staticListeners = null;
		synchronized (liveStreamPacketizerListeners)
		{
			staticListeners = new ArrayList<ILiveStreamPacketizerActionNotify>(liveStreamPacketizerListeners);
		}
		
		for(ILiveStreamPacketizerActionNotify notify : staticListeners)
		{
			notify.onLiveStreamPacketizerDestroy(liveStreamPacketizer);
		}
	}
	
	public void notifyLiveStreamPacketizerInit(ILiveStreamPacketizer liveStreamPacketizer, String streamName)
	{
		if (liveStreamPacketizer instanceof IDvrStreamManager)
		{
			notifyDvrStreamManagerInit((IDvrStreamManager)liveStreamPacketizer);
			return;
		}
		
		ArrayList<ILiveStreamPacketizerActionNotify> staticListeners = null;
		synchronized (liveStreamPacketizerListeners)
		{
			staticListeners = new ArrayList<ILiveStreamPacketizerActionNotify>(liveStreamPacketizerListeners);
		}
		
		for(ILiveStreamPacketizerActionNotify notify : staticListeners)
		{
			notify.onLiveStreamPacketizerInit(liveStreamPacketizer,streamName);
		}
	}
	
	public void addLiveStreamTranscoderListener(ILiveStreamTranscoderNotify actionNotify)
	{
		synchronized(liveStreamTranscoderListeners)
		{
			liveStreamTranscoderListeners.add(actionNotify);
		}
	}

	public void removeLiveStreamTranscoderListener(ILiveStreamTranscoderNotify actionNotify)
	{
		synchronized(liveStreamTranscoderListeners)
		{
			liveStreamTranscoderListeners.remove(actionNotify);
		}
	}
	
	public void notifyLiveStreamTranscoderCreate(ILiveStreamTranscoder liveStreamTranscoder, IMediaStream stream)
	{
		ArrayList<ILiveStreamTranscoderNotify> staticListeners = null;
		synchronized (liveStreamTranscoderListeners)
		{
			staticListeners = new ArrayList<ILiveStreamTranscoderNotify>(liveStreamTranscoderListeners);
		}
		
		for(ILiveStreamTranscoderNotify notify : staticListeners)
		{
			notify.onLiveStreamTranscoderCreate(liveStreamTranscoder,stream);
		}
	}
	
	public void notifyLiveStreamTranscoderDestroy(ILiveStreamTranscoder liveStreamTranscoder,IMediaStream stream)
	{
		ArrayList<ILiveStreamTranscoderNotify> staticListeners = null;
		synchronized (liveStreamTranscoderListeners)
		{
			staticListeners = new ArrayList<ILiveStreamTranscoderNotify>(liveStreamTranscoderListeners);
		}
		
		for(ILiveStreamTranscoderNotify notify : staticListeners)
		{
			notify.onLiveStreamTranscoderDestroy(liveStreamTranscoder,stream);
		}
	}
	
	public void notifyLiveStreamTranscoderInit(ILiveStreamTranscoder liveStreamTranscoder,IMediaStream stream)
	{
		ArrayList<ILiveStreamTranscoderNotify> staticListeners = null;
		synchronized (liveStreamTranscoderListeners)
		{
			staticListeners = new ArrayList<ILiveStreamTranscoderNotify>(liveStreamTranscoderListeners);
		}
		
		for(ILiveStreamTranscoderNotify notify : staticListeners)
		{
			notify.onLiveStreamTranscoderInit(liveStreamTranscoder,stream);
		}
	}
	
	public void addMediaReaderListener(IMediaReaderActionNotify actionNotify)
	{
		synchronized(mediaReaderListeners)
		{
			mediaReaderListeners.add(actionNotify);
		}
	}
	
	public void removeMediaReaderListener(IMediaReaderActionNotify actionNotify)
	{
		synchronized(mediaReaderListeners)
		{
			mediaReaderListeners.remove(actionNotify);
		}
	}
	
	public void notifyMediaReaderCreate(IMediaReader mediaReader)
	{
		ArrayList<IMediaReaderActionNotify> staticListeners = null;
		synchronized (mediaReaderListeners)
		{
			staticListeners = new ArrayList<IMediaReaderActionNotify>(mediaReaderListeners);
		}
		
		for(IMediaReaderActionNotify notify : staticListeners)
		{
			notify.onMediaReaderCreate(mediaReader);
		}
	}
	
	public void notifyMediaReaderInit(IMediaReader mediaReader,IMediaStream stream)
	{
		ArrayList<IMediaReaderActionNotify> staticListeners = null;
		synchronized (mediaReaderListeners)
		{
			staticListeners = new ArrayList<IMediaReaderActionNotify>(mediaReaderListeners);
		}
		
		for(IMediaReaderActionNotify notify : staticListeners)
		{
			notify.onMediaReaderInit(mediaReader,stream);
		}
	}
	
	public void notifyMediaReaderOpen(IMediaReader mediaReader, IMediaStream stream)
	{
		ArrayList<IMediaReaderActionNotify> staticListeners = null;
		synchronized (mediaReaderListeners)
		{
			staticListeners = new ArrayList<IMediaReaderActionNotify>(mediaReaderListeners);
		}
		
		for(IMediaReaderActionNotify notify : staticListeners)
		{
			notify.onMediaReaderOpen(mediaReader,stream);
		}
	}
	
	public void notifyMediaReaderExtractMetaData(IMediaReader mediaReader, IMediaStream stream)
	{
		ArrayList<IMediaReaderActionNotify> staticListeners = null;
		synchronized (mediaReaderListeners)
		{
			staticListeners = new ArrayList<IMediaReaderActionNotify>(mediaReaderListeners);
		}
		
		for(IMediaReaderActionNotify notify : staticListeners)
		{
			notify.onMediaReaderExtractMetaData(mediaReader,stream);
		}
	}

	public void notifyMediaReaderClose(IMediaReader mediaReader, IMediaStream stream)
	{
		ArrayList<IMediaReaderActionNotify> staticListeners = null;
		synchronized (mediaReaderListeners)
		{
			staticListeners = new ArrayList<IMediaReaderActionNotify>(mediaReaderListeners);
		}
		
		for(IMediaReaderActionNotify notify : staticListeners)
		{
			notify.onMediaReaderClose(mediaReader,stream);
		}
	}
	
	public void addMediaCasterListener(IMediaCasterNotify actionNotify)
	{
		synchronized(mediaCasterListeners)
		{
			mediaCasterListeners.add(actionNotify);
		}
	}

	/**
	 * Both overloads add to the same set, which compiles only because IMediaCasterNotify2 is an
	 * IMediaCasterNotify. The single remove method therefore also removes Notify2 listeners.
	 */
	public void addMediaCasterListener(IMediaCasterNotify2 actionNotify)
	{
		synchronized(mediaCasterListeners)
		{
			mediaCasterListeners.add(actionNotify);
		}
	}

	public void removeMediaCasterListener(IMediaCasterNotify actionNotify)
	{
		synchronized(mediaCasterListeners)
		{
			mediaCasterListeners.remove(actionNotify);
		}
	}
	
	public void notifyMediaCasterCreate(IMediaCaster mediaCaster)
	{
		ArrayList<IMediaCasterNotify> staticListeners = null;
		synchronized (mediaCasterListeners)
		{
			staticListeners = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}
		
		for(IMediaCasterNotify notify : staticListeners)
		{
			notify.onMediaCasterCreate(mediaCaster);
		}
	}
	
	public void notifyMediaCasterDestroy(IMediaCaster mediaCaster)
	{
		ArrayList<IMediaCasterNotify> staticListeners = null;
		synchronized (mediaCasterListeners)
		{
			staticListeners = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}
		
		for(IMediaCasterNotify notify : staticListeners)
		{
			notify.onMediaCasterDestroy(mediaCaster);
		}
	}
	
	public void notifyMediaCasterRegisterPlayer(IMediaCaster mediaCaster, IMediaStreamPlay player)
	{
		ArrayList<IMediaCasterNotify> staticListeners = null;
		synchronized (mediaCasterListeners)
		{
			staticListeners = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}
		
		for(IMediaCasterNotify notify : staticListeners)
		{
			notify.onRegisterPlayer(mediaCaster,player);
		}
	}

	public void notifyMediaCasterUnRegisterPlayer(IMediaCaster mediaCaster, IMediaStreamPlay player)
	{
		ArrayList<IMediaCasterNotify> staticListeners = null;
		synchronized (mediaCasterListeners)
		{
			staticListeners = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}
		
		for(IMediaCasterNotify notify : staticListeners)
		{
			notify.onUnRegisterPlayer(mediaCaster,player);
		}
	}

	public void notifyMediaCasterSetSourceStream(IMediaCaster mediaCaster, IMediaStream sourceStream)
	{
		ArrayList<IMediaCasterNotify> staticListeners = null;
		synchronized (mediaCasterListeners)
		{
			staticListeners = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}
		
		for(IMediaCasterNotify notify : staticListeners)
		{
			notify.onSetSourceStream(mediaCaster,sourceStream);
		}
	}
		
	/**
	 * Only listeners that implement IMediaCasterNotify2 receive the connect and stream start and
	 * stop events; plain IMediaCasterNotify listeners are skipped.
	 */
	public void notifyMediaCasterConnectStart(IMediaCaster mediaCaster)
	{
		ArrayList<IMediaCasterNotify> staticListeners = null;
		synchronized (mediaCasterListeners)
		{
			staticListeners = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}
		
		for(IMediaCasterNotify notify : staticListeners)
		{
			if (notify instanceof IMediaCasterNotify2)
				((IMediaCasterNotify2)notify).onConnectStart(mediaCaster);
		}
	}

	public void notifyMediaCasterConnectSuccess(IMediaCaster mediaCaster)
	{
		ArrayList<IMediaCasterNotify> staticListeners = null;
		synchronized (mediaCasterListeners)
		{
			staticListeners = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}
		
		for(IMediaCasterNotify notify : staticListeners)
		{
			if (notify instanceof IMediaCasterNotify2)
				((IMediaCasterNotify2)notify).onConnectSuccess(mediaCaster);
		}
	}
	
	public void notifyMediaCasterConnectFailure(IMediaCaster mediaCaster)
	{
		ArrayList<IMediaCasterNotify> staticListeners = null;
		synchronized (mediaCasterListeners)
		{
			staticListeners = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}
		
		for(IMediaCasterNotify notify : staticListeners)
		{
			if (notify instanceof IMediaCasterNotify2)
				((IMediaCasterNotify2)notify).onConnectFailure(mediaCaster);
		}
	}

	public void notifyMediaCasterStreamStart(IMediaCaster mediaCaster)
	{
		ArrayList<IMediaCasterNotify> staticListeners = null;
		synchronized (mediaCasterListeners)
		{
			staticListeners = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}
		
		for(IMediaCasterNotify notify : staticListeners)
		{
			if (notify instanceof IMediaCasterNotify2)
				((IMediaCasterNotify2)notify).onStreamStart(mediaCaster);
		}
	}

	public void notifyMediaCasterStreamStop(IMediaCaster mediaCaster)
	{
		ArrayList<IMediaCasterNotify> staticListeners = null;
		synchronized (mediaCasterListeners)
		{
			staticListeners = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}
		
		for(IMediaCasterNotify notify : staticListeners)
		{
			if (notify instanceof IMediaCasterNotify2)
				((IMediaCasterNotify2)notify).onStreamStop(mediaCaster);
		}
	}
	
	public void addClientListener(IClientNotify actionNotify)
	{
		synchronized(clientListeners)
		{
			clientListeners.add(actionNotify);
		}
	}
	
	public void removeClientListener(IClientNotify actionNotify)
	{
		synchronized(clientListeners)
		{
			clientListeners.remove(actionNotify);
		}
	}
	
	public void addMediaWriterListener(IMediaWriterActionNotify actionNotify)
	{
		synchronized(mediaWriterListeners)
		{
			mediaWriterListeners.add(actionNotify);
		}
	}
	
	public void removeMediaWriterListener(IMediaWriterActionNotify actionNotify)
	{
		synchronized(mediaWriterListeners)
		{
			mediaWriterListeners.remove(actionNotify);
		}
	}
	
	/**
	 * Listeners are called in HashSet iteration order, which is unspecified, so a listener must
	 * not depend on running before another one.
	 */
	public void notifyMediaWriterOnWriteComplete(IMediaStream stream,File outFile)
	{
		ArrayList<IMediaWriterActionNotify> staticListeners = null;
		synchronized (mediaWriterListeners)
		{
			staticListeners = new ArrayList<IMediaWriterActionNotify>(mediaWriterListeners);
		}
		
		for(IMediaWriterActionNotify notify : staticListeners)
		{
			notify.onWriteComplete(stream, outFile);
		}
	}
	
	public void notifyMediaWriterOnFLVAddMetadata(IMediaStream stream,Map<String, Object> metaData)
	{
		ArrayList<IMediaWriterActionNotify> staticListeners = null;
		synchronized (mediaWriterListeners)
		{
			staticListeners = new ArrayList<IMediaWriterActionNotify>(mediaWriterListeners);
		}
		
		for(IMediaWriterActionNotify notify : staticListeners)
		{
			notify.onFLVAddMetadata(stream, metaData);
		}
	}
	
	public void addModuleListener(IModuleNotify actionNotify)
	{
		synchronized(moduleListeners)
		{
			moduleListeners.add(actionNotify);
		}
	}
	
	public void removeModuleListener(IModuleNotify actionNotify)
	{
		synchronized(moduleListeners)
		{
			moduleListeners.remove(actionNotify);
		}
	}
	
	public void notifyModuleLoad(ModuleItem moduleItem)
	{
		ArrayList<IModuleNotify> staticListeners = null;
		synchronized (moduleListeners)
		{
			staticListeners = new ArrayList<IModuleNotify>(moduleListeners);
		}
		
		for(IModuleNotify notify : staticListeners)
		{
			notify.onModuleLoad(moduleItem);
		}
	}
	
	public void notifyModuleUnload(ModuleItem moduleItem)
	{
		ArrayList<IModuleNotify> staticListeners = null;
		synchronized (moduleListeners)
		{
			staticListeners = new ArrayList<IModuleNotify>(moduleListeners);
		}
		
		for(IModuleNotify notify : staticListeners)
		{
			notify.onModuleUnload(moduleItem);
		}		
	}

	/**
	 * An exception from one listener stops the loop and reaches the caller. In shutdownClient that
	 * exception is caught and logged, and the teardown moves on to the next step.
	 */
	public void notifyClientConnect(IClient client)
	{
		ArrayList<IClientNotify> staticListeners = null;
		synchronized (clientListeners)
		{
			staticListeners = new ArrayList<IClientNotify>(clientListeners);
		}
		
		for(IClientNotify notify : staticListeners)
		{
			notify.onClientConnect(client);
		}
	}
	
	public void notifyClientDisconnect(IClient client)
	{
		ArrayList<IClientNotify> staticListeners = null;
		synchronized (clientListeners)
		{
			staticListeners = new ArrayList<IClientNotify>(clientListeners);
		}
		
		for(IClientNotify notify : staticListeners)
		{
			notify.onClientDisconnect(client);
		}
	}
	
	public void notifyClientAccept(IClient client)
	{
		ArrayList<IClientNotify> staticListeners = null;
		synchronized (clientListeners)
		{
			staticListeners = new ArrayList<IClientNotify>(clientListeners);
		}
		
		for(IClientNotify notify : staticListeners)
		{
			notify.onClientAccept(client);
		}
	}

	public void notifyClientReject(IClient client)
	{
		ArrayList<IClientNotify> staticListeners = null;
		synchronized (clientListeners)
		{
			staticListeners = new ArrayList<IClientNotify>(clientListeners);
		}
		
		for(IClientNotify notify : staticListeners)
		{
			notify.onClientReject(client);
		}
	}

	public void addMediaStreamListener(IMediaStreamNotify actionNotify)
	{
		streams.addMediaStreamListener(actionNotify);
	}
	
	public void removeMediaStreamListener(IMediaStreamNotify actionNotify)
	{
		streams.removeMediaStreamListener(actionNotify);
	}
	
	/**
	 * Stream listeners live in the stream map, while shared-object listeners go to whichever set
	 * doLoad selects, the same choice getSharedObjects makes.
	 */
	public void addSharedObjectListener(ISharedObjectNotify actionNotify, boolean doLoad)
	{
		ISharedObjects so = doLoad?rsoSharedObjects:sharedObjects;
		so.addSharedObjectListener(actionNotify);
	}

	public void removeSharedObjectListener(ISharedObjectNotify actionNotify, boolean doLoad)
	{
		ISharedObjects so = doLoad?rsoSharedObjects:sharedObjects;
		so.removeSharedObjectListener(actionNotify);
	}
	
	/**
	 * Copies the three collections under one read lock and then folds each item's I/O into the
	 * aggregate outside the lock. Counter work on many sessions therefore does not block connects
	 * and disconnects.
	 */
	public IOPerformanceCounter updateIOPerformance()
	{
		List<IClient> clientsTemp = null;
		List<RTPSession> rtpSessionsTemp = null;
		List<IHTTPStreamerSession> httpStreamerSessionsTemp = null;

		this.clientsLock.readLock().lock();
		try
		{
			// Copies are made only for non-empty collections; a null copy means nothing is walked
			// below.
			if (this.clients.size() > 0)
			{
				clientsTemp = new ArrayList<IClient>();
				clientsTemp.addAll(this.clients);
			}

			if (rtpSessions.size() > 0)
			{
				rtpSessionsTemp = new ArrayList<RTPSession>();
				rtpSessionsTemp.addAll(rtpSessions);
			}

			if (httpStreamerSessions.size() > 0)
			{
				httpStreamerSessionsTemp = new ArrayList<IHTTPStreamerSession>();
				httpStreamerSessionsTemp.addAll(httpStreamerSessions);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.equals("", 70 - 28)+e.toString());
			e.printStackTrace();
		}
		finally
		{
			this.clientsLock.readLock().unlock();
		}
		
		// Adds each live item's traffic to the same aggregate object and returns that object
		// itself, not a copy.
		if (clientsTemp != null)
		{
			for(IClient client : clientsTemp)
				((Client)client).addIOPerformance(ioPerformanceCounter);			
		}
		
		if (httpStreamerSessionsTemp != null)
		{
			for(IHTTPStreamerSession httpStreamerSession : httpStreamerSessionsTemp)
				httpStreamerSession.addIOPerformance(ioPerformanceCounter);			
		}

		if (rtpSessionsTemp != null)
		{
			for(RTPSession rtpSession : rtpSessionsTemp)
				rtpSession.addIOPerformance(ioPerformanceCounter);			
		}

		return ioPerformanceCounter;
	}

	/**
	 * Refreshes one typed counter. Type 0 walks the clients, type 1 the RTP sessions, and types 2,
	 * 3 and 4 the HTTP sessions of protocols 1, 0 and 2. For types 5 and 6 nothing is walked and
	 * the counter comes back unchanged.
	 */
	public IOPerformanceCounter updateIOPerformance(int type)
	{
		List<IClient> clientsTemp = null;
		List<RTPSession> rtpSessionsTemp = null;
		List<IHTTPStreamerSession> httpStreamerSessionsTemp = null;
		// Indexed before the lock is taken, so a type outside 0..6 throws
		// ArrayIndexOutOfBoundsException without touching the lock.
		IOPerformanceCounter ioPerfCounter = ioPerformanceCounters[type];
		this.clientsLock.readLock().lock();

		try
		{
			if (type == 0 && this.clients.size() > 0)
			{
				clientsTemp = new ArrayList<IClient>();
				clientsTemp.addAll(this.clients);
			}

			if (type == 1 && rtpSessions.size() > 0)
			{
				rtpSessionsTemp = new ArrayList<RTPSession>();
				rtpSessionsTemp.addAll(rtpSessions);
			}

			if (type == 2 || type == 3 || type == 4)
			{
				// map the performance type to the HTTP session protocol index
				int httpProtocol = -1;
				// Example: type 3 sets httpProtocol to 0, so the sessions in
				// httpStreamerSessionsByProtocol[0] are added with addIOPerformance2.
				switch(type)
				{
					case 2:
						httpProtocol = 1;
						break;
					case 3:
						httpProtocol = 0;
						break;
					case 4:
						httpProtocol = 2;
						break;
				}
								
				if (httpProtocol >= 0 && httpProtocol < httpStreamerSessionsByProtocol.length)
				{
					if (httpStreamerSessionsByProtocol[httpProtocol].size() > 0)
					{
						httpStreamerSessionsTemp = new ArrayList<IHTTPStreamerSession>();
						httpStreamerSessionsTemp.addAll(httpStreamerSessionsByProtocol[httpProtocol]);
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.equals("", 96 + 99)+e.toString());
			e.printStackTrace();
		}
		finally
		{
			this.clientsLock.readLock().unlock();
		}
		
		// Typed counters use the addIOPerformance2 calls, while the aggregate uses
		// addIOPerformance, matching what the remove paths do.
		if (clientsTemp != null)
		{
			for(IClient client : clientsTemp)
				((Client)client).addIOPerformance2(ioPerfCounter);			
		}
		
		if (httpStreamerSessionsTemp != null)
		{
			for(IHTTPStreamerSession httpStreamerSession : httpStreamerSessionsTemp)
				httpStreamerSession.addIOPerformance2(ioPerfCounter);			
		}

		if (rtpSessionsTemp != null)
		{
			for(RTPSession rtpSession : rtpSessionsTemp)
				rtpSession.addIOPerformance2(ioPerfCounter);			
		}

		return ioPerfCounter;
	}

	/**
	 * Refreshes one type, clones its counter, and passes the clone with the previous snapshot to
	 * addDifference on the caller's counter. The clone then becomes the new snapshot. One snapshot
	 * per type is shared by all callers, so each call measures from the previous call by anyone.
	 */
	public IOPerformanceCounter addIOPerformance(int type, IOPerformanceCounter ioPerformanceCounter)
	{
		updateIOPerformance(type);
		// Cloning freezes the values, so later refreshes of the live counter cannot change the
		// stored snapshot.
		IOPerformanceCounter s = ioPerformanceCounters[type].clone();
		ioPerformanceCounter.addDifference(s, lastIOPerformanceCounters[type]);
		lastIOPerformanceCounters[type] = s;
		return ioPerformanceCounters[type];
	}
	
	/**
	 * Same snapshot scheme as the typed version, but against the aggregate counter and its single
	 * lastIOPerformanceCounter.
	 */
	public IOPerformanceCounter addIOPerformance(IOPerformanceCounter ioPerformanceCounter)
	{
		updateIOPerformance();
		IOPerformanceCounter s = this.ioPerformanceCounter.clone();
		ioPerformanceCounter.addDifference(s, lastIOPerformanceCounter);
		lastIOPerformanceCounter = s;
		return this.ioPerformanceCounter;
	}
	
	public IOPerformanceCounter getIOPerformanceCounter()
	{
		return ioPerformanceCounter;
	}

	public IOPerformanceCounter getIOPerformanceCounter(int type)
	{
		return ioPerformanceCounters[type];
	}

	/**
	 * These getters read the aggregate without refreshing it, so they reflect the last
	 * updateIOPerformance or addIOPerformance call.
	 */
	public long getMessagesInCount()
	{
		return ioPerformanceCounter.getMessagesInCount();
	}
	public long getMessagesInCountRate()
	{
		return ioPerformanceCounter.getMessagesInCountRate();
	}
	public long getMessagesOutCount()
	{
		return ioPerformanceCounter.getMessagesOutCount();
	}
	public long getMessagesOutCountRate()
	{
		return ioPerformanceCounter.getMessagesOutCountRate();
	}
	public long getMessagesInBytes()
	{
		return ioPerformanceCounter.getMessagesInBytes();
	}
	public double getMessagesInBytesRate()
	{
		return ioPerformanceCounter.getMessagesInBytesRate();
	}
	public long getMessagesOutBytes()
	{
		return ioPerformanceCounter.getMessagesOutBytes();
	}
	public double getMessagesOutBytesRate()
	{
		return ioPerformanceCounter.getMessagesOutBytesRate();
	}

	public ConnectionCounter getConnectionCounter()
	{
		return connectionCounter;
	}
	
	/**
	 * connType indexes the seven-slot array directly; any value outside 0..6 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public ConnectionCounterSimple getConnectionCounter(int connType)
	{
		return connectionCounters[connType];
	}

	public IConnectionValidator getConnectionValidator()
	{
		return connectionValidator;
	}
	
	public ILicenseValidator getLicenseValidator()
	{
		return licenseValidator;
	}
	
	public String getDateStarted()
	{
		return elapsedTimer.getDateString();
	}
	
	public String getTimeRunning()
	{
		return elapsedTimer.getTimeString();
	}

	public double getTimeRunningSeconds()
	{
		return elapsedTimer.getTimeSeconds();
	}
	
	/**
	 * Publishes running time in seconds as a Double; for example, 90500 ms becomes 90.5.
	 */
	public void updateLoggingDuration()
	{
		WMSLoggerFactory.putGlobalLogValue(Base64.equals("", -42 - 9), new Double(elapsedTimer.getTime() / 1000.0));
	}
	
	public long getClientRemoveTime()
	{
		return clientRemoveTimeMs;
	}
	
	public void setClientRemoveTime(long timeMs)
	{
		clientRemoveTimeMs = timeMs;
	}
	
	public void broadcastMsg(List<IClient> clientList, String functionName)
	{
		// The cast to Object[] passes a null array rather than an array holding one null element,
		// which is what varargs would build from a bare null.
		broadcastMsg(clientList, functionName, (Object[])null);
	}
	
	public void broadcastMsg(List<IClient> clientList, String functionName, Object... params)
	{
		// Parameters are converted once and the same AMFData array goes to every client. The
		// caller's list is iterated directly, without copying, and null entries are skipped.
		AMFData[] info = AMFUtils.convertParams(params);
		for(IClient client : clientList)
		{
			if (client == null)
				continue;
			((Client)client).callInternal(functionName, null, info);				
		}
	}

	public void broadcastMsg(String functionName)
	{
		broadcastMsg(functionName,(Object[])null);
	}
	
	public void broadcastMsg(String functionName, Object... params)
	{
		AMFData[] info = AMFUtils.convertParams(params);
		List<IClient> clientsTemp = null;
		this.clientsLock.readLock().lock();
		try
		{
			// The call loop below runs on this copy after the read lock is released, so slow sends
			// never hold clientsLock.
			clientsTemp = new ArrayList<IClient>(clients);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.toString(1174 / 174, "")+e.toString());
		}
		finally
		{
			this.clientsLock.readLock().unlock();
		}

		for(IClient client : clientsTemp)
			((Client)client).callInternal(functionName, null, info);				
	}

	/**
	 * Any earlier name for the stream is removed first, so a stream re-added under a new name
	 * leaves its old list. For example, stream A under x re-added as y leaves x (removing x
	 * entirely if A was alone there) and joins y's list.
	 */
	public void addPlayStreamByName(IMediaStream stream, String streamName)
	{
		synchronized(playStreamsByName)
		{
			// The monitor is reentrant, so calling removePlayStreamByName while already holding it
			// does not deadlock.
			removePlayStreamByName(stream);

			playStreamNamesByStream.put(stream, streamName);
			List<IMediaStream> levelList = playStreamsByName.get(streamName);
			if (levelList != null)
				levelList.add(stream);
			else
			{
				levelList = new ArrayList<IMediaStream>();
				levelList.add(stream);
				playStreamsByName.put(streamName, levelList);
			}			
		}
	}

	/**
	 * A stream that was never added is ignored, because its name lookup returns null.
	 */
	public void removePlayStreamByName(IMediaStream stream)
	{
		synchronized(playStreamsByName)
		{
			String streamName = playStreamNamesByStream.get(stream);
			if (streamName != null)
			{
				playStreamNamesByStream.remove(stream);
				List<IMediaStream> levelList = playStreamsByName.get(streamName);
				if (levelList != null)
				{
					levelList.remove(stream);
					// Empty lists are dropped, so getPlayStreamCountsByName never reports a name
					// with a count of zero.
					if (levelList.size() == 0)
						playStreamsByName.remove(streamName);
				}
			}
		}
	}
	
	/**
	 * Builds a fresh map under the monitor, so callers get a snapshot of the counts rather than a
	 * live view.
	 */
	public Map<String, Integer> getPlayStreamCountsByName()
	{
		Map<String, Integer> streamCounts = new HashMap<String, Integer>();

		synchronized(playStreamsByName)
		{
			for(String streamName : playStreamsByName.keySet())
				streamCounts.put(streamName, new Integer(playStreamsByName.get(streamName).size()));			
		}
		
		return streamCounts;
	}

	public int getPlayStreamCount(String streamName)
	{
		int count = 0;

		synchronized(playStreamsByName)
		{
			List<IMediaStream> levelList = playStreamsByName.get(streamName);
			if (levelList != null)
				count = levelList.size();			
		}
		
		return count;
	}

	/**
	 * Returns a copy of the streams under that name, or null (not an empty list) when no stream is
	 * playing it.
	 */
	public List<IMediaStream> getPlayStreamsByName(String streamName)
	{
		synchronized(playStreamsByName)
		{
			List<IMediaStream> levelList = playStreamsByName.get(streamName);
			if (levelList != null)
				return new ArrayList<IMediaStream>(levelList);	
			
			return null;
		}
	}
	
	public MediaCasterStreamMap getMediaCasterStreams()
	{
		return mediaCasterStreamMap;
	}
	
	public void doWatchdog()
	{
		mediaCasterStreamMap.doWatchdog();
	}
	
	public int getStreamCount()
	{
		return streams.getCount();
	}
	
	public ModuleFunctions getModFunctions()
	{
		return moduleFunctions;
	}

	public ModuleList getModuleList()
	{
		return moduleList;
	}
	
	/**
	 * Returns null both when no module has this name and when the module item holds no instance.
	 */
	public Object getModuleInstance(String moduleName)
	{
		Object result = null;
		ModuleItem moduleItem = moduleList.getModuleItem(moduleName);
		if (moduleItem != null)
		{
			result = moduleItem.getInstance();
		}
		return result;
	}
	
	/**
	 * Returns -1 when no stream by this name is in the stream map; otherwise it returns the
	 * stream's getSrc value.
	 */
	public int getPublishStreamIdByName(String streamName)
	{
		IMediaStream stream = streams.getStream(streamName);
		if (stream == null)
			return -1;
		return stream.getSrc();
	}

	public int getApplicationTimeout()
	{
		return applicationTimeout;
	}

	public void setApplicationTimeout(int timeout)
	{
		applicationTimeout = timeout;
	}

	public int getPingTimeout()
	{
		return pingTimeout;
	}

	public void setPingTimeout(int timeout)
	{
		pingTimeout = timeout;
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
		return maxPendingWriteBytes;
	}

	public void setMaximumPendingWriteBytes(int maxPendingWriteBytes)
	{
		this.maxPendingWriteBytes = maxPendingWriteBytes;
	}

	public int getMaximumSetBufferTime()
	{
		return maxSetBufferTime;
	}

	public void setMaximumSetBufferTime(int maxSetBufferTime)
	{
		this.maxSetBufferTime = maxSetBufferTime;
	}

	public String getRepeaterOriginUrl()
	{
		return repeaterOriginUrl;
	}

	public void setRepeaterOriginUrl(String repeaterOriginUrl)
	{
		this.repeaterOriginUrl = repeaterOriginUrl;
	}

	public String getRepeaterQueryString()
	{
		return repeaterQueryString;
	}


	public void setRepeaterQueryString(String repeaterQueryString)
	{
		this.repeaterQueryString = repeaterQueryString;
	}

	public String[] getAllowDomains()
	{
		return this.allowDomains;
	}
	
	public void setAllowDomains(String[] allowDomains)
	{
		this.allowDomains = allowDomains;
	}

	/**
	 * Splits on the separator text from Base64.equals, trims each part and keeps only non-empty
	 * ones. For example, parts " a ", "" and "b " give {"a", "b"}. Text made only of separators
	 * and spaces, and a null list, both leave allowDomains null rather than an empty array.
	 */
	public void parseAllowDomains(String domainList)
	{
		if (domainList == null)
		{
			allowDomains = null;
			return;
		}

		// Cleared before parsing, so a list with no usable entries replaces any earlier array with
		// null.
		allowDomains = null;
		List<String> validDomains = new ArrayList<String>();
		String[] domains = domainList.split(Base64.equals("", 49 + 19));
		for(int i = 0; i < domains.length; i++)
		{
			String domain = (domains[i]).trim();
			if (domain.length() > 0)
				validDomains.add(domain);
		}
		
		if (validDomains.size() > 0)
			allowDomains = validDomains.toArray(new String[0]);
	}
	
	public int getClientIdleFrequency()
	{
		return this.clientIdleFrequency;
	}
	
	public void setClientIdleFrequency(int idleFrequency)
	{
		this.clientIdleFrequency = idleFrequency;
	}

	/**
	 * Maps fixed variable names to the vhost name, vhost home path, application name and instance
	 * name, then expands them in dir. Without a vhost, only the application and instance entries
	 * are available for expansion.
	 */
	public String decodeStorageDir(String dir)
	{
		Map<String, String> envMap = new HashMap<String, String>();
		
		if (this.getVHost() != null)
		{
			envMap.put(Base64.equals("", 33 * 39), this.getVHost().getName());
			envMap.put(Base64.equals("", 517 / 107), this.getVHost().getHomePath());
		}
		envMap.put(FileChunk.toString(736 / 119, ""), this.getApplication().getName());
		if (this != null)
			envMap.put(Base64.equals("", -64 - -55), this.getName());
		
		// The expanded value is what the storage-dir setters store and what createStorageDirs
		// works on.
		String decodedString = SystemUtils.expandEnvironmentVariables(dir, envMap);
		
		WMSLoggerFactory.getLogger(null).debug(Base64.equals("", 54 - 36)+dir+ ""+decodedString);
		return decodedString;
	}

	/**
	 * Creates the missing directories of a path, outermost first, by walking up to the first
	 * existing parent. It does nothing when the depth limit is zero or less, and gives up with a
	 * warning when the walk reaches the limit.
	 */
	private final void createStorageDirs(String dirString)
	{
		if (this.maxStorageDirDepth <= 0)
			return;
		
		ArrayList<String> remainder = new ArrayList<String>();
		String clean = dirString.replace("", "");
		
		File d = new File(clean);
		WMSLoggerFactory.getLogger(null).debug(FileChunk.toString(344 / 63, "")+d);

		if (clean.startsWith(FileChunk.toString(-19 + 47, "")))
			return;

		// walk up to the first existing parent, collecting the missing path parts
		int count = 0;
		// Example: for /data/a/b/c with only /data existing, the walk records "/c", "/b" and "/a",
		// each inserted at the front, giving [/a, /b, /c] with count 3. It stops at /data, then
		// creates /data/a, /data/a/b and /data/a/b/c in that order.
		while (!d.exists())
		{
			String s = d.getParent();
			
			WMSLoggerFactory.getLogger(null).debug(FileChunk.toString(-35 - 40, "")+s);

			// A null parent means the top of the path was reached without finding an existing
			// directory; creation then starts from that top.
			if (s == null)
				break;
			
			String rs = d.toString().substring(s.length(), d.toString().length());
			WMSLoggerFactory.getLogger(null).debug(FileChunk.toString(49 * 41, "")+rs);

			remainder.add(0, rs);
			
			d = new File(s);
			count++;
			
			if (count >= maxStorageDirDepth)
				break;
		}
		
		// count reaches the limit even when the last parent found exists. With the default 25, a
		// path needing 25 new levels is refused, while one needing 24 is created.
		if (count >= maxStorageDirDepth)
		{
			WMSLoggerFactory.getLogger(null).warn(FileChunk.toString(509 / 133, "")+this.maxStorageDirDepth+FileChunk.toString(216 / 42, "")+dirString);			
			return;
		}
		
		// The absolute path keeps the rebuilt path whole even when the configured dir was
		// relative.
		String path = d.getAbsolutePath();
		for(String n : remainder)
		{
			path += n;
			File nd = new File(path);
			try
			{
				WMSLoggerFactory.getLogger(null).debug(Base64.equals("", 409 / 109)+nd);
				// mkdir signals failure by returning false, so the loop goes on after such a
				// failure. Only an exception, such as a SecurityException, stops the remaining
				// levels.
				nd.mkdir();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(FileChunk.toString(953 / 153, "")+path+FileChunk.toString(111 - 17, "")+e.toString());
				break;
			}
		}
	}
	
	public String getStreamStorageDir()
	{
		return streamStorageDir;
	}
	
	/**
	 * getStreamStorageDir returns the expanded form stored here, not the text passed in.
	 */
	public void setStreamStorageDir(String streamStorageDir)
	{
		this.streamStorageDir = decodeStorageDir(streamStorageDir);
		createStorageDirs(this.streamStorageDir);
	}

	public String getStreamKeyDir()
	{
		return streamKeyDir;
	}
	
	public void setStreamKeyDir(String streamKeyDir)
	{
		this.streamKeyDir = decodeStorageDir(streamKeyDir);
		createStorageDirs(this.streamKeyDir);
	}

	public String getRsoStorageDir()
	{
		return rsoStorageDir;
	}
	
	public void setRsoStorageDir(String rsoStorageDir)
	{
		this.rsoStorageDir = decodeStorageDir(rsoStorageDir);
		createStorageDirs(this.rsoStorageDir);
	}
	
	public String getStreamVideoSampleAccess()
	{
		return streamVideoSampleAccess;
	}
	
	public void setStreamVideoSampleAccess(String streamVideoSampleAccess)
	{
		this.streamVideoSampleAccess = streamVideoSampleAccess;
	}

	public String getStreamAudioSampleAccess()
	{
		return streamAudioSampleAccess;
	}
	
	public void setStreamAudioSampleAccess(String streamAudioSampleAccess)
	{
		this.streamAudioSampleAccess= streamAudioSampleAccess;
	}
	
	public String getStreamReadAccess()
	{
		return streamReadAccess;
	}
	
	public void setStreamReadAccess(String streamReadAccess)
	{
		this.streamReadAccess = streamReadAccess;
	}

	public String getStreamWriteAccess()
	{
		return streamWriteAccess;
	}
	
	public void setStreamWriteAccess(String streamWriteAccess)
	{
		this.streamWriteAccess = streamWriteAccess;
	}
	
	public String getSharedObjectReadAccess()
	{
		return sharedObjectReadAccess;
	}
	
	public void setSharedObjectReadAccess(String sharedObjectReadAccess)
	{
		this.sharedObjectReadAccess = sharedObjectReadAccess;
	}

	public String getSharedObjectWriteAccess()
	{
		return sharedObjectWriteAccess;
	}
	
	public void setSharedObjectWriteAccess(String sharedObjectWriteAccess)
	{
		this.sharedObjectWriteAccess = sharedObjectWriteAccess;
	}
	
	/**
	 * A null publish method falls back to the default method; setting null again restores that
	 * fallback.
	 */
	public String getRTPPublishAuthenticationMethod()
	{
		return rtpPublishAuthMethod != null ? rtpPublishAuthMethod : defaultRtpAuthMethod;
	}

	public void setRTPPublishAuthenticationMethod(String rtpPublishAuthMethod)
	{
		this.rtpPublishAuthMethod = rtpPublishAuthMethod;
	}
	
	public String getRTPPlayAuthenticationMethod()
	{
		return rtpPlayAuthMethod != null ? rtpPlayAuthMethod : defaultRtpAuthMethod;
	}

	public void setRTPPlayAuthenticationMethod(String rtpPlayAuthMethod)
	{
		this.rtpPlayAuthMethod = rtpPlayAuthMethod;
	}
	
	public int getRTPMaxRTCPWaitTime()
	{
		return rtpMaxRtcpWaitTime;
	}
	
	public void setRTPMaxRTCPWaitTime(int waitTimeMS)
	{
		this.rtpMaxRtcpWaitTime = waitTimeMS;
	}
	
	public int getRTPAVSyncMethod()
	{
		return rtpAvSyncMethod;
	}
	
	public void setRTPAVSyncMethod(int avSyncMethod)
	{
		this.rtpAvSyncMethod = avSyncMethod;
	}
	
	/**
	 * Returns a new list even when no session plays the name, so callers never get null.
	 */
	public List<RTPSession> getRTPSessions(String streamName)
	{
		List<RTPSession> streamSessionsList = new ArrayList<RTPSession>();

		this.clientsLock.readLock().lock();
		try
		{
			List<RTPSession> sstreamList = rtpSessionsByName.get(streamName);
			if (sstreamList != null)
			{
				streamSessionsList.addAll(sstreamList);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.equals("", -21 - 12)+e.toString());
		}
		finally 
		{
			this.clientsLock.readLock().unlock();
		}
		
		return streamSessionsList;
	}
	
	public List<RTPSession> getRTPSessions()
	{
		List<RTPSession> cp = new ArrayList<RTPSession>();
		this.clientsLock.readLock().lock();
		try
		{
			cp.addAll(rtpSessions);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.toString(33 * 5, "")+e.toString());
		}
		finally
		{
			this.clientsLock.readLock().unlock();
		}
		
		return cp;
	}
	
	public Map<String, Integer> getRTPSessionCountsByName()
	{
		Map<String, Integer> streamCounts = new HashMap<String, Integer>();

		this.clientsLock.readLock().lock();
		try
		{
			for(String name : rtpSessionsByName.keySet())
				streamCounts.put(name, new Integer(rtpSessionsByName.get(name).size()));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.equals("", 1203 / 227)+e.toString());
		}
		finally
		{
			this.clientsLock.readLock().unlock();
		}
		
		return streamCounts;
	}

	public int getRTPSessionCount(String name)
	{
		int count = 0;
		
		this.clientsLock.readLock().lock();
		try
		{
			List<RTPSession> levelList = rtpSessionsByName.get(name);
			if (levelList != null)
				count = levelList.size();			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.toString(26 + 70, "")+e.toString());
		}
		finally
		{
			this.clientsLock.readLock().unlock();
		}
		
		return count;
	}

	public int getRTPSessionCount()
	{
		int count = 0;
		
		this.clientsLock.readLock().lock();
		try
		{
			count = rtpSessions.size();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.toString(212 / 43, "")+e.toString());
		}
		finally
		{
			this.clientsLock.readLock().unlock();
		}
		
		return count;
	}

	/**
	 * Adds to the flat list and the total without a duplicate check and without touching the name
	 * index; registerPlayRTPSession handles the name index.
	 */
	public void addRTPSession(RTPSession session)
	{
		this.clientsLock.writeLock().lock();
		try
		{
			this.clientCountTotal++;
			rtpSessions.add(session);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.toString(51 * 9, "")+e.toString());
		}
		finally 
		{
			this.clientsLock.writeLock().unlock();
		}
	}

	/**
	 * Adds the session to its stream-name list and to the flat list only when it is missing from
	 * each. A session passed to addRTPSession and then to this method is counted once in
	 * clientCountTotal.
	 */
	public void registerPlayRTPSession(RTPSession session)
	{
		this.clientsLock.writeLock().lock();
		try
		{
			RTPStream stream = session.getRTSPStream();
			if (stream != null)
			{
				String streamName = stream.getStreamName();
				if (streamName != null)
				{
					List<RTPSession> streamSessionsList = rtpSessionsByName.get(streamName);
					if (streamSessionsList == null)
					{
						streamSessionsList = new ArrayList<RTPSession>();
						rtpSessionsByName.put(streamName, streamSessionsList);
					}

					if (streamSessionsList.contains(session) == false)
						streamSessionsList.add(session);
				}
			}
			
			// The total grows only on the first registration, so registering the same session
			// twice leaves the count unchanged.
			if (rtpSessions.contains(session) == false)
			{
				this.clientCountTotal++;
				this.rtpSessions.add(session);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.toString(110 + 25, "")+e.toString());
		}
		finally 
		{
			this.clientsLock.writeLock().unlock();
		}
	}

	public void removeRTPSession(RTPSession session)
	{
		// I/O is folded into the aggregate and the type-1 counter before the lock is taken, so a
		// session's traffic survives its removal from the list that updateIOPerformance walks.
		session.addIOPerformance(ioPerformanceCounter);
		session.addIOPerformance2(ioPerformanceCounters[1]);
		
		this.clientsLock.writeLock().lock();
		try
		{
			// Removal looks the stream name up again, so a session must still report the same
			// stream name it had when registered, or it stays in the name index.
			RTPStream stream = session.getRTSPStream();
			if (stream != null)
			{
				String streamName = stream.getStreamName();
				if (streamName != null)
				{
					List<RTPSession> streamSessionsList = rtpSessionsByName.get(streamName);
					if (streamSessionsList != null)
					{
						streamSessionsList.remove(session);
						
						// An emptied name list is dropped so getRTPSessionCountsByName reports
						// only names with sessions.
						if (streamSessionsList.size() <= 0)
							rtpSessionsByName.remove(streamName);
					}
				}
			}
			
			clientRemoveTimeMs = System.currentTimeMillis();
			rtpSessions.remove(session);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.toString(57 - 51, "")+e.toString());
		}
		finally 
		{
			this.clientsLock.writeLock().unlock();
		}
	}
		
	/**
	 * A protocol outside 0..4 yields an empty list rather than an exception.
	 */
	public List<IHTTPStreamerSession> getHTTPStreamerSessions(int protocol)
	{
		List<IHTTPStreamerSession> cp = new ArrayList<IHTTPStreamerSession>();
		this.clientsLock.readLock().lock();
		try
		{
			if (protocol >= 0 && protocol < httpStreamerSessionsByProtocol.length)
				cp.addAll(httpStreamerSessionsByProtocol[protocol]);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.toString(-7 - -13, "")+e.toString());
		}
		finally
		{
			this.clientsLock.readLock().unlock();
		}
		
		return cp;
	}
	
	public List<IHTTPStreamerSession> getHTTPStreamerSessions()
	{
		List<IHTTPStreamerSession> cp = new ArrayList<IHTTPStreamerSession>();
		this.clientsLock.readLock().lock();
		try
		{
			cp.addAll(httpStreamerSessions);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.toString(-62 - 15, "")+e.toString());
		}
		finally
		{
			this.clientsLock.readLock().unlock();
		}
		
		return cp;
	}
	
	public List<IHTTPStreamerSession> getHTTPStreamerSessions(int protocol, String streamName)
	{
		List<IHTTPStreamerSession> cp = new ArrayList<IHTTPStreamerSession>();
		this.clientsLock.readLock().lock();
		try
		{
			if (protocol >= 0 && protocol < httpStreamerSessionsByProtocol.length)
			{
				List<IHTTPStreamerSession> sstreamList = httpStreamerSessionsByProtocolAndName[protocol].get(streamName);
				if (sstreamList != null)
					cp.addAll(sstreamList);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.toString(105 + 52, "")+e.toString());
		}
		finally
		{
			this.clientsLock.readLock().unlock();
		}
		
		return cp;
	}
	
	/**
	 * Collects sessions for the name from all five protocol maps. Sessions with a protocol outside
	 * 0..4 were never indexed, so they never appear here.
	 */
	public List<IHTTPStreamerSession> getHTTPStreamerSessions(String streamName)
	{
		List<IHTTPStreamerSession> cp = new ArrayList<IHTTPStreamerSession>();
		this.clientsLock.readLock().lock();
		try
		{
			for(int protocol=0; protocol < httpStreamerSessionsByProtocol.length; protocol++)
			{
				List<IHTTPStreamerSession> sstreamList = httpStreamerSessionsByProtocolAndName[protocol].get(streamName);
				if (sstreamList != null)
					cp.addAll(sstreamList);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.toString(5 + 68, "")+e.toString());
		}
		finally
		{
			this.clientsLock.readLock().unlock();
		}
		
		return cp;
	}
	
	/**
	 * Builds counts from the map of one protocol; an out-of-range protocol returns an empty map.
	 */
	public Map<String, Integer> getHTTPStreamerSessionCountsByName(int protocol)
	{
		Map<String, Integer> streamCounts = new HashMap<String, Integer>();
		
		this.clientsLock.readLock().lock();
		try
		{
			if (protocol >= 0 && protocol < httpStreamerSessionsByProtocolAndName.length)
			{
				for(String streamName : httpStreamerSessionsByProtocolAndName[protocol].keySet())
					streamCounts.put(streamName, new Integer(httpStreamerSessionsByProtocolAndName[protocol].get(streamName).size()));
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.equals("", -31 - -40)+e.toString());
		}
		finally
		{
			this.clientsLock.readLock().unlock();
		}
		
		return streamCounts;
	}

	public int getHTTPStreamerSessionCount(String streamName)
	{
		int count = 0;		

		this.clientsLock.readLock().lock();
		try
		{
			for(int protocol=0; protocol < httpStreamerSessionsByProtocolAndName.length; protocol++)
			{
				List<IHTTPStreamerSession> sstreamList = httpStreamerSessionsByProtocolAndName[protocol].get(streamName);
				if (sstreamList != null)
					count += sstreamList.size();
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.toString(985 / 143, "")+e.toString());
		}
		finally
		{
			this.clientsLock.readLock().unlock();
		}
		
		return count;
	}

	public int getHTTPStreamerSessionCount(int protocol, String streamName)
	{
		int count = 0;
		this.clientsLock.readLock().lock();
		try
		{
			if (protocol >= 0 && protocol < httpStreamerSessionsByProtocolAndName.length)
			{
				List<IHTTPStreamerSession> sstreamList = httpStreamerSessionsByProtocolAndName[protocol].get(streamName);
				if (sstreamList != null)
					count = sstreamList.size();
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.toString(40 + 100, "")+e.toString());
		}
		finally
		{
			this.clientsLock.readLock().unlock();
		}
		
		return count;
	}
	
	public int getHTTPStreamerSessionCount(int protocol)
	{
		int count = 0;
		this.clientsLock.readLock().lock();
		try
		{
			if (protocol >= 0 && protocol < httpStreamerSessionsByProtocolAndName.length)
				count = httpStreamerSessionsByProtocol[protocol].size();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.toString(-20 - 24, "")+e.toString());
		}
		finally
		{
			this.clientsLock.readLock().unlock();
		}
		
		return count;
	}
	
	public int getHTTPStreamerSessionCount()
	{
		int count = 0;
		
		this.clientsLock.readLock().lock();
		try
		{
			count = httpStreamerSessions.size();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.toString(11 + 37, "")+e.toString());
		}
		finally
		{
			this.clientsLock.readLock().unlock();
		}
		
		return count;
	}
	
	/**
	 * Every session joins the flat list and the total. Only protocols 0..4 are also indexed by
	 * protocol, and only when the name is non-null by name, where a duplicate check applies.
	 */
	public void addHTTPStreamerSession(IHTTPStreamerSession session)
	{
		this.clientsLock.writeLock().lock();
		try
		{
			this.clientCountTotal++;
			httpStreamerSessions.add(session);
						
			int protocol = session.getSessionProtocol();
			// The protocol is read once here; removal reads it again, so a session must report the
			// same protocol and name at removal as it did when added.
			if (protocol >= 0 && protocol < httpStreamerSessionsByProtocol.length)
			{
				httpStreamerSessionsByProtocol[protocol].add(session);
				
				String streamName = session.getStreamName();
				if (streamName != null)
				{
					List<IHTTPStreamerSession> streamSessionsList = httpStreamerSessionsByProtocolAndName[protocol].get(streamName);
					if (streamSessionsList == null)
					{
						streamSessionsList = new ArrayList<IHTTPStreamerSession>();
						httpStreamerSessionsByProtocolAndName[protocol].put(streamName, streamSessionsList);
					}

					if (streamSessionsList.contains(session) == false)
						streamSessionsList.add(session);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.equals("", 19 * 31)+e.toString());
		}
		finally 
		{
			this.clientsLock.writeLock().unlock();
		}
	}
		
	/**
	 * Folds the session's I/O into the aggregate, then into the typed counter for its protocol:
	 * protocol 0 goes to counter 3, 1 to counter 2 and 2 to counter 4. Protocols 3 and 4 reach
	 * only the aggregate.
	 */
	public void removeHTTPStreamerSession(IHTTPStreamerSession session)
	{
		session.addIOPerformance(ioPerformanceCounter);
		int protocol = session.getSessionProtocol();
		if (protocol == 0)
		{
			session.addIOPerformance2(ioPerformanceCounters[3]);
		}
		else if (protocol == 1)
		{
			session.addIOPerformance2(ioPerformanceCounters[2]);
		}
		else if (protocol == 2)
		{
			session.addIOPerformance2(ioPerformanceCounters[4]);
		}
		this.clientsLock.writeLock().lock();
		try
		{
			clientRemoveTimeMs = System.currentTimeMillis();
			httpStreamerSessions.remove(session);
			
			// Protocol and stream name are looked up again to find the index entries, and emptied
			// name lists are dropped.
			int sprotocol = session.getSessionProtocol();
			if (sprotocol >= 0 && sprotocol < httpStreamerSessionsByProtocol.length)
			{
				httpStreamerSessionsByProtocol[sprotocol].remove(session);
				
				String streamName = session.getStreamName();
				if (streamName != null)
				{
					List<IHTTPStreamerSession> streamSessionsList = httpStreamerSessionsByProtocolAndName[sprotocol].get(streamName);
					if (streamSessionsList != null)
					{
						streamSessionsList.remove(session);
						
						if (streamSessionsList.size() <= 0)
							httpStreamerSessionsByProtocolAndName[sprotocol].remove(streamName);
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.equals("", 112 + 10)+e.toString());
		}
		finally 
		{
			this.clientsLock.writeLock().unlock();
		}
	}

	/**
	 * Returns a copy taken under clientsLock, the same lock that guards addPublisher and
	 * removePublisher.
	 */
	public List<Publisher> getPublishers()
	{
		List<Publisher> cp = new ArrayList<Publisher>();
		this.clientsLock.readLock().lock();
		try
		{
			cp.addAll(publishers);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.equals("", 29 * 7)+e.toString());
		}
		finally
		{
			this.clientsLock.readLock().unlock();
		}
		
		return cp;
	}

	public int getPublisherCount()
	{
		int count = 0;
		
		this.clientsLock.readLock().lock();
		try
		{
			count = publishers.size();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.toString(62 - -35, "")+e.toString());
		}
		finally
		{
			this.clientsLock.readLock().unlock();
		}
		
		return count;
	}

	public void addPublisher(Publisher pub)
	{
		this.clientsLock.writeLock().lock();
		try
		{
			publishers.add(pub);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.toString(39 - -35, "")+e.toString());
		}
		finally 
		{
			this.clientsLock.writeLock().unlock();
		}
	}

	public void removePublisher(Publisher pub)
	{
		this.clientsLock.writeLock().lock();
		try
		{
			publishers.remove(pub);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.toString(633 / 211, "")+e.toString());
		}
		finally 
		{
			this.clientsLock.writeLock().unlock();
		}
	}
	
	public WMSProperties getStreamProperties()
	{
		return streamProperties;
	}

	public WMSProperties getMediaCasterProperties()
	{
		return mediaCasterProperties;
	}

	public WMSProperties getMediaReaderProperties()
	{
		return mediaReaderProperties;
	}

	public WMSProperties getMediaWriterProperties()
	{
		return mediaWriterProperties;
	}

	public WMSProperties getRTPProperties()
	{
		return rtpProperties;
	}

	public WMSProperties getLiveStreamPacketizerProperties()
	{
		return this.liveStreamPacketizerProperties;
	}

	public WMSProperties getTranscoderProperties()
	{
		return this.transcoderProperties;
	}

	public WMSProperties getHTTPStreamerProperties()
	{
		return this.httpStreamerProperties;
	}
	
	public WMSProperties getDvrProperties()
	{
		return this.dvrProperties;
	}

	public int getMaxStorageDirDepth()
	{
		return this.maxStorageDirDepth;
	}
	
	public void setMaxStorageDirDepth(int maxDepth)
	{
		this.maxStorageDirDepth = maxDepth;
	}

	public IMediaStreamFileMapper getStreamFileMapper()
	{
		return streamFileMapper;
	}
	
	public void setStreamFileMapper(IMediaStreamFileMapper streamFileMapper)
	{
		this.streamFileMapper = streamFileMapper;
	}

	public String getLiveStreamPacketizerList()
	{
		return liveStreamPacketizerList;
	}
	
	/**
	 * Stores the raw text, then rebuilds liveStreamPacketizerNames: the text is split, trimmed and
	 * stripped of empty names. Names missing from the vhost's packetizer definitions are logged as
	 * warnings but still added. A null list leaves the names empty.
	 */
	public void setLiveStreamPacketizerList(String packList)
	{
		this.liveStreamPacketizerList = packList;
		String[] paks = null;
		if (this.liveStreamPacketizerList != null)
			paks = this.liveStreamPacketizerList.replace("", "").replace("", "").split(FileChunk.toString(30 + 62, ""));
 		IVHost vhost = getVHost();
		LiveStreamPacketizerList vhostPacklist = null;
		if (vhost != null)
			vhostPacklist = vhost.getLiveStreamPacketizerList();
		
		// The list is cleared and refilled under its own monitor, so containsLiveStreamPacketizer
		// never sees a half-built list.
		synchronized(liveStreamPacketizerNames)
		{
			liveStreamPacketizerNames.clear();
			if (paks != null)
			{
				for(int i = 0; i < paks.length; i++)
				{
					String packn = (paks[i]).trim();
					if (packn.length() > 0)
					{
						// The vhost check only warns; without a vhost, or without its list, names
						// are accepted without any check.
						if (vhostPacklist != null)
						{
							if (!vhostPacklist.containsLiveStreamPacketizerDef(packn))
								WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.equals("", 59 * 57)+this.getApplication().getName() + ""+this.getName()+FileChunk.toString(14 - -11, "")+packn);
						}

						liveStreamPacketizerNames.add(packn);
					}		
				}
			}
		}
		
	}
	
	public String getLiveStreamTranscoderList()
	{
		return this.liveStreamTranscoderList;
	}
	
	/**
	 * Same parsing as the packetizer list, checked against the vhost's transcoder definitions;
	 * each call replaces every name set by the previous call.
	 */
	public void setLiveStreamTranscoderList(String transList)
	{
		this.liveStreamTranscoderList = transList;
		String[] paks = null;
		if (this.liveStreamTranscoderList != null)
			paks = this.liveStreamTranscoderList.replace("", "").replace("", "").split(Base64.equals("", 5 * 3));
 		IVHost vhost = getVHost();
		LiveStreamTranscoderList vhostTranslist = null;
		if (vhost != null)
			vhostTranslist = vhost.getLiveStreamTranscoderList();
		
		synchronized(liveStreamTranscoderNames)
		{
			liveStreamTranscoderNames.clear();
			if (paks != null)
			{
				for(int i = 0; i < paks.length; i++)
				{
					String packn = (paks[i]).trim();
					if (packn.length() > 0)
					{
						if (vhostTranslist != null)
						{
							if (!vhostTranslist.containsLiveStreamTranscoderDef(packn))
								WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(FileChunk.toString(7 * 55, "")+this.getApplication().getName() + ""+this.getName()+Base64.equals("", 21 * 63)+packn);
						}
						
						liveStreamTranscoderNames.add(packn);
					}		
				}
			}
		}
	}
	
	public String getHTTPStreamerList()
	{
		return this.httpStreamerList;
	}
	
	/**
	 * Same parsing as the packetizer list, checked against the vhost's HTTP streamer definitions.
	 * Unknown names are kept, so containsHTTPStreamer can return true for a streamer that the
	 * vhost does not define.
	 */
	public void setHTTPStreamerList(String streamerList)
	{
		this.httpStreamerList = streamerList;
		String[] paks = null;
		if (this.httpStreamerList != null)
			paks = this.httpStreamerList.replace("", "").replace("", "").split(Base64.equals("", 67 + 66));
 		IVHost vhost = getVHost();
		HTTPStreamerList vhostStreamerlist = null;
		if (vhost != null)
			vhostStreamerlist = vhost.getHTTPStreamerList();
		
		synchronized(httpStreamerNames)
		{
			httpStreamerNames.clear();
			if (paks != null)
			{
				for(int i = 0; i < paks.length; i++)
				{
					String packn = (paks[i]).trim();
					if (packn.length() > 0)
					{
						if (vhostStreamerlist != null)
						{
							if (!vhostStreamerlist.containsHTTPStreamerDef(packn))
								WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.equals("", 27 * 51)+this.getApplication().getName() + ""+this.getName()+Base64.equals("", -58 - 42)+packn);
						}
						
						httpStreamerNames.add(packn);
					}		
				}
			}
		}
	}
	
	/**
	 * Exact, case-sensitive match against the trimmed names from setHTTPStreamerList.
	 */
	public boolean containsHTTPStreamer(String packn)
	{
		synchronized (httpStreamerNames)
		{
			return httpStreamerNames.contains(packn);
		}
	}
	
	public boolean containsLiveStreamPacketizer(String packn)
	{
		synchronized (liveStreamPacketizerNames)
		{
			return liveStreamPacketizerNames.contains(packn);
		}
	}
	
	public boolean containsDvrRecorder(String packn)
	{
		synchronized (dvrRecorderNames)
		{
			return dvrRecorderNames.contains(packn);
		}
	}

	public boolean containsLiveStreamTranscoder(String packn)
	{
		synchronized (liveStreamTranscoderNames)
		{
			return liveStreamTranscoderNames.contains(packn);
		}
	}
	
	public IMediaStreamNameAliasProvider getStreamNameAliasProvider()
	{
		return this.streamNameAliasProvider;
	}
	
	public void setStreamNameAliasProvider(IMediaStreamNameAliasProvider streamNameAliasProvider)
	{
		this.streamNameAliasProvider = streamNameAliasProvider;
	}

	/**
	 * Returns the cached context for the streamer. When none is cached and createNew is true, it
	 * builds one from the vhost's streamer definition. That needs a vhost, its streamer list, a
	 * definition for the name and a context class name; if any is missing, it warns and returns
	 * null.
	 */
	public IHTTPStreamerApplicationContext getHTTPStreamerApplicationContext(String streamerName, boolean createNew)
	{
		IHTTPStreamerApplicationContext httpStreamerApplicationContext = null;
		
		// The whole lookup and creation happen under the cache monitor, so two threads asking for
		// the same streamer cannot both create a context.
		synchronized (httpStreamerContexts)
		{
			httpStreamerApplicationContext = httpStreamerContexts.get(streamerName);

			// With createNew false, a streamer that has not been cached yet simply returns null.
			if (httpStreamerApplicationContext == null && createNew)
			{
				IVHost vhost = getVHost();
				if (vhost == null)
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.equals("", 833 / 125));
					httpStreamerApplicationContext = null;
				}
				else
				{
					HTTPStreamerList httpStreamerList = vhost.getHTTPStreamerList();
					if (httpStreamerList == null)
					{
						WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.equals("", 58 - 42));
						httpStreamerApplicationContext = null;
					}
					else
					{
						HTTPStreamerItem httpStreamerDef = httpStreamerList.getHTTPStreamerDef(streamerName);
						
						if (httpStreamerDef == null)
						{
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.equals("", 178 / 53)+streamerName);
							httpStreamerApplicationContext = null;
						}
						else
						{
							String contextClassName = httpStreamerDef.getApplicationContextClass();
							
							if (contextClassName == null)
							{ 
								WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(FileChunk.toString(22 + 49, "")+streamerName);
								httpStreamerApplicationContext = null;
							}
							else
							{
								try
								{
									// The class is loaded by name and built with its no-argument
									// constructor. It must implement
									// IHTTPStreamerApplicationContext, or the cast fails and the
									// exception is logged as a warning.
									Class contextClass = Class.forName(contextClassName);
									
									if (contextClass != null)
									{
										httpStreamerApplicationContext = (IHTTPStreamerApplicationContext)contextClass.newInstance();
										httpStreamerApplicationContext.init(this, httpStreamerDef);
									}
									else
									{
										WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(FileChunk.toString(3 * 25, "")+streamerName + Base64.equals("", 58 + 105));
									}
								}
								catch(Exception e)
								{
									WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.equals("", 119 - 80)+streamerName + Base64.equals("", 61 * 41)+e.toString());
								}
								
								// A created context goes into the cache, so later calls with
								// either createNew value return the same object.
								if (httpStreamerApplicationContext != null)
									httpStreamerContexts.put(streamerName, httpStreamerApplicationContext);
							}
						}
						
					}
				}
			}
		}
		
		return httpStreamerApplicationContext;
	}
	
	/**
	 * The list is created on the first add; ranges accumulate and are never removed here.
	 */
	public void addRTPIncomingDatagramPortRange(int start, int end)
	{
		if (this.rtpIncomingPortRanges == null)
			rtpIncomingPortRanges = new ArrayList<DatagramPortRange>();
		
		rtpIncomingPortRanges.add(new DatagramPortRange(start, end));
	}

	public void addRTPIncomingDatagramPortAll()
	{
		if (this.rtpIncomingPortRanges == null)
			rtpIncomingPortRanges = new ArrayList<DatagramPortRange>();
		
		rtpIncomingPortRanges.add(DatagramPortRange.createAllPorts());
	}
		
	/**
	 * With no ranges at all, every port is rejected. With one range, that range decides alone.
	 * Otherwise any matching range accepts the port.
	 */
	public boolean isRTPIncomingDatagramPortValid(int controlPort)
	{
		if (this.rtpIncomingPortRanges == null)
			return false;
		
		if (this.rtpIncomingPortRanges.size() == 1)
			return this.rtpIncomingPortRanges.get(0).isValid(controlPort);
		
		boolean validatePort = false;
		for(DatagramPortRange portRange : this.rtpIncomingPortRanges)
		{
			if (portRange.isValid(controlPort))
			{
				validatePort = true;
				break;
			}
		}
		
		return validatePort;
	}

	/**
	 * The path is appended to the stream storage path, which may create the default storage
	 * directories as a side effect.
	 */
	public String readAppInstConfig(String path)
	{
		return Server.readXMLConfig(this.getStreamStoragePath()+""+path);
	}
	
	public boolean writeAppInstConfig(String path, String xml)
	{
		return Server.writeXMLConfig(this.getStreamStoragePath()+""+path, xml);
	}
	
	/**
	 * Default packetizer control: every stream is packetized unless another control is installed
	 * with setLiveStreamPacketizerControl.
	 */
	public boolean isLiveStreamPacketize(String streamName, IMediaStream stream)
	{
		return true;
	}

	/**
	 * Streams that are themselves transcoder output return false, so transcoded results are not
	 * fed back into the transcoder.
	 */
	public boolean isLiveStreamTranscode(String streamName, IMediaStream stream)
	{
		return !stream.isTranscodeResult();
	}

	public ILiveStreamPacketizerControl getLiveStreamPacketizerControl()
	{
		return liveStreamPacketizerControl;
	}
	
	public void setLiveStreamPacketizerControl(ILiveStreamPacketizerControl liveStreamPacketizerControl)
	{
		this.liveStreamPacketizerControl = liveStreamPacketizerControl;
	}

	public ILiveStreamTranscoderControl getLiveStreamTranscoderControl()
	{
		return liveStreamTranscoderControl;
	}
	
	public void setLiveStreamTranscoderControl(ILiveStreamTranscoderControl liveStreamTranscoderControl)
	{
		this.liveStreamTranscoderControl = liveStreamTranscoderControl;
	}

	/**
	 * Resets using a fixed default extension from FileChunk.toString.
	 */
	public boolean resetMediaCasterStream(String sourceStreamName)
	{
		return this.resetMediaCasterStream(sourceStreamName, FileChunk.toString(654 / 182, ""));
	}
	
	/**
	 * Collects the stream names to reset, then forces a reset on every media caster found under
	 * those names. Names without a caster are only logged.
	 */
	public boolean resetMediaCasterStream(String sourceStreamName, String extension)
	{
		boolean result = true;
		IApplicationInstance appInstance = this;
		try
		{
			List<String> streamNames = new ArrayList<String>();
			// The content type comes from the vhost for this extension.
			int readerType = appInstance.getMediaReaderContentType(extension);
			// content type 2 is a media list: reset every video rendition
			if (readerType == 2)
			{
				MediaList mediaList = null;
				try
				{
					mediaList = MediaListUtils.parseMediaList(appInstance, sourceStreamName, extension, null);
					if (mediaList == null)
					{
						WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.equals("", 98 + 118)+appInstance.getContextStr()+FileChunk.toString(98 - 52, ""));							
					}
					else
					{
						MediaListSegment mediaListSegment = mediaList.getFirstSegment();
						
						if (mediaListSegment == null)
						{
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(FileChunk.toString(41 - 20, "")+appInstance.getContextStr()+Base64.equals("", 97 + 20));		
						}
						else
						{
							List<MediaListRendition> renditions = mediaListSegment.getRenditions();
							
							if (renditions.size() <= 0)
							{
								WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.equals("", 1048 / 167)+appInstance.getContextStr()+Base64.equals("", 49 - -52));									
							}
							else
							{
								MediaStreamMapGroup mediaStreamMapGroup = new MediaStreamMapGroup();
								mediaStreamMapGroup.setName(sourceStreamName);
								mediaStreamMapGroup.setMediaList(mediaList);
								
								// Only renditions of type 9 that are not audio-only are used, and
								// each name is taken once even if several renditions share it.
								for(MediaListRendition mediaListRendition: renditions)
								{
									String streamName = mediaListRendition.getName();
									
									if (mediaListRendition.getType() == 9 && !mediaListRendition.isWowzaAudioOnly() && !streamNames.contains(streamName))
									{
										streamNames.add(streamName);
										mediaStreamMapGroup.add(streamName);									
									}
								}
								
								// The group ties the rendition names to the source name and its
								// media list in the stream map.
								streams.addNameGroup(mediaStreamMapGroup);
							}
						}
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.toString(864 / 142, "")+appInstance.getContextStr()+FileChunk.toString(19 * 15, "")+e.toString());
				}
			}
			else
				streamNames.add(extension+""+sourceStreamName);

			MediaCasterStreamMap mediaCasterStreamMap = appInstance.getMediaCasterStreams();
			result = true;

			// Each name is looked up in the media-caster map; a missing entry is logged and
			// skipped.
			for(String streamName : streamNames)
			{
				MediaCasterStreamItem mcsitem = mediaCasterStreamMap.getMediaCaster(streamName);
				
				if (mcsitem != null)
				{
					// forceReset acts on the caster found in the map; the stream entry stays in
					// the map.
					mcsitem.getMediaCaster().forceReset();
					
					WMSLoggerFactory.getLogger(ApplicationInstance.class).info(Base64.equals("", 20 + 59)+appInstance.getContextStr()+Base64.equals("", 49 * 29)+streamName);		
				}
				else
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).info(FileChunk.toString(37 * 19, "")+appInstance.getContextStr()+FileChunk.toString(527 / 161, "")+streamName);		
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.toString(21 * 33, "")+appInstance.getContextStr()+Base64.equals("", 281 / 56)+e.toString());		
		}

		return result;
	}
	
	/**
	 * Splits the source name into a name and an extension with decodeStreamExtension, passing a
	 * fixed default extension, then hands both parts to the three-argument overload.
	 */
	public boolean startMediaCasterStream(String sourceStreamName, String mediaCasterName)
	{
		String extName = Base64.equals("", 48 + 126);
		String streamName = "";
		String streamExt = "";
		// The result array holds the stream name at index 0 and the extension at index 1.
		String[] srcName = ModuleUtils.decodeStreamExtension(sourceStreamName, extName);
		
		streamName = srcName[0];
		streamExt = srcName[1];
		
		boolean startAll1 = streamName.indexOf(Base64.equals("", 1107 / 228)) >= 0;
		int ind=streamName.indexOf("");
		if (!startAll1 && ind >=0)
		{			
			streamName=streamName.substring(0,ind);
		}
		

		return startMediaCasterStream(streamName, streamExt, mediaCasterName);
	}

	/**
	 * Collects stream names as resetMediaCasterStream does and then starts each one through the
	 * caster stream manager. It returns false when the caster name is not defined in the vhost or
	 * when any single start fails.
	 */
	public boolean startMediaCasterStream(String sourceStreamName, String extension, String mediaCasterName)
	{
		boolean result = false;
		IApplicationInstance appInstance = this;
		
		try
		{
			List<String> streamNames = new ArrayList<String>();
			int readerType = appInstance.getMediaReaderContentType(extension);
			// content type 2 is a media list: start every video rendition
			if (readerType == 2)
			{
				MediaList mediaList = null;
				try
				{
					mediaList = MediaListUtils.parseMediaList(appInstance, sourceStreamName, extension, null);
					if (mediaList == null)
					{
						WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(FileChunk.toString(107 - 34, "")+appInstance.getContextStr()+FileChunk.toString(29 * 43, ""));							
					}
					else
					{
						MediaListSegment mediaListSegment = mediaList.getFirstSegment();
						
						if (mediaListSegment == null)
						{
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(FileChunk.toString(-32 - 19, "")+appInstance.getContextStr()+Base64.equals("", 41 * 55));		
						}
						else
						{
							List<MediaListRendition> renditions = mediaListSegment.getRenditions();
							
							if (renditions.size() <= 0)
							{
								WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.equals("", 85 - 39)+appInstance.getContextStr()+Base64.equals("", 59 * 41));									
							}
							else
							{
								MediaStreamMapGroup mediaStreamMapGroup = new MediaStreamMapGroup();
								mediaStreamMapGroup.setName(sourceStreamName);
								mediaStreamMapGroup.setMediaList(mediaList);
								
								for(MediaListRendition mediaListRendition: renditions)
								{
									if (mediaListRendition.getType() == 9 && !mediaListRendition.isWowzaAudioOnly())
									{
										String streamName = mediaListRendition.getName();
										
										if (!streamNames.contains(streamName))
										{
											streamNames.add(streamName);
											mediaStreamMapGroup.add(streamName);
										}
									}
								}
								
								streams.addNameGroup(mediaStreamMapGroup);
							}
						}
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.equals("", 1027 / 242)+appInstance.getContextStr()+Base64.equals("", 502 / 97)+e.toString());
				}
			}
			else
				streamNames.add(extension+""+sourceStreamName);

			MediaCasterStreamMap mediaCasterStreamMap = appInstance.getMediaCasterStreams();
			IVHost vhost = appInstance.getVHost();
			
			MediaCasterStreamManager mediaCasterStreamManager = mediaCasterStreamMap.getStreamManager();
			// The caster name must exist in the vhost's media-caster definitions; otherwise
			// nothing starts and the method returns false.
			if (vhost.getMediaCasterList().getMediaCasterDef(mediaCasterName) == null)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(FileChunk.toString(448 / 66, "")+appInstance.getContextStr()+Base64.equals("", 60 - -41)+mediaCasterName);
			}
			else
			{
				result = true;
				
				try
				{
					for(String streamName : streamNames)
					{
						// A failed start sets the result to false but does not stop the loop, so
						// the remaining names are still started.
						if (mediaCasterStreamManager.startStream(streamName, mediaCasterName))
						{
							WMSLoggerFactory.getLogger(ApplicationInstance.class).info(FileChunk.toString(83 - 9, "")+appInstance.getContextStr()+FileChunk.toString(-25 + 81, "")+streamName);
						}
						else
						{
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.equals("", 51 * 7)+appInstance.getContextStr()+Base64.equals("", 474 / 100)+streamName);
							
							result = false;
						}
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamManager.class).error(Base64.equals("", -5 - 47)+appInstance.getContextStr()+FileChunk.toString(31 * 55, "")+e.toString());
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.toString(-12 - 39, "")+appInstance.getContextStr()+FileChunk.toString(24 + 113, "")+e.toString());		
		}
		return result;
	}

	/**
	 * Stops one stream by name through the caster stream manager. Success and failure are only
	 * logged; the caller gets no result.
	 */
	public void stopMediaCasterStream(String sourceStreamName)
	{		
		try
		{
			MediaCasterStreamManager mediaCasterStreamManager = getMediaCasterStreams().getStreamManager();
			
			if (mediaCasterStreamManager.stopStream(sourceStreamName))
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).info(FileChunk.toString(731 / 171, "")+sourceStreamName);
			}
			else
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(FileChunk.toString(80 + 54, "")+sourceStreamName);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.toString(116 + 94, "")+e.toString());		
		}
		
	}

	public String getContextStr()
	{
		return application.getName()+""+getName();
	}
	
	public List<String> getPublishStreamNames()
	{
		return streams.getPublishStreamNames();
	}
	
	public int getRTPIdleFrequency()
	{
		return this.rtpIdleFrequency;
	}
	
	public void setRTPIdleFrequency(int frequency)
	{
		this.rtpIdleFrequency = frequency;
	}

	public IMediaCasterValidateMediaCaster getMediaCasterValidator()
	{
		return this.mediaCasterValidator;
	}
	
	public void setMediaCasterValidator(IMediaCasterValidateMediaCaster mediaCasterValidator)
	{
		this.mediaCasterValidator = mediaCasterValidator;
	}

	/**
	 * Records the current time under the write lock; getLastTouchTime reads it under the read
	 * lock.
	 */
	public void touch()
	{
		this.clientsLock.writeLock().lock();
		try
		{
			this.lastTouchTime = System.currentTimeMillis();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.equals("", 45 * 27)+e.toString());
		}
		finally 
		{
			this.clientsLock.writeLock().unlock();
		}
	}

	/**
	 * Returns -1 until touch() has been called at least once.
	 */
	public long getLastTouchTime()
	{
		long ltime = 0;
		
		this.clientsLock.readLock().lock();
		try
		{
			ltime = this.lastTouchTime;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.toString(906 / 223, "")+e.toString());
		}
		finally
		{
			this.clientsLock.readLock().unlock();
		}

		return ltime;
	}
		
	public int getApplicationInstanceTouchTimeout()
	{
		return this.touchTimeout;
	}
	
	public void setApplicationInstanceTouchTimeout(int timeout)
	{
		this.touchTimeout = timeout;
	}
	
	public int getRTSPSessionTimeout()
	{
		return this.rtspSessionTimeout;
	}
	
	public void setRTSPSessionTimeout(int timeout)
	{
		this.rtspSessionTimeout = timeout;
	}
	
	public int getRTSPMaximumPendingWriteBytes()
	{
		return this.rtspMaxPendingWriteBytes;
	}
	
	public void setRTSPMaximumPendingWriteBytes(int bytes)
	{
		this.rtspMaxPendingWriteBytes = bytes;
	}
	
	public String getRTSPBindIpAddress()
	{
		return this.rtspBindIpAddress;
	}
	
	public void setRTSPBindIpAddress(String ipAddress)
	{
		this.rtspBindIpAddress = ipAddress;
	}
	
	public String getRTSPConnectionIpAddress()
	{
		return this.rtspConnectionIpAddress;
	}

	public void setRTSPConnectionIpAddress(String ipAddress)
	{
		this.rtspConnectionIpAddress = ipAddress;
	}

	public String getRTSPConnectionAddressType()
	{
		return this.rtspConnectionAddressType;
	}

	public void setRTSPConnectionAddressType(String addressType)
	{
		this.rtspConnectionAddressType = addressType;
	}
	
	public String getRTSPOriginIpAddress()
	{
		return this.rtspOriginIpAddress;
	}

	public void setRTSPOriginIpAddress(String ipAddress)
	{
		this.rtspOriginIpAddress = ipAddress;
	}

	public String getRTSPOriginAddressType()
	{
		return this.rtspOriginAddressType;
	}

	public void setRTSPOriginAddressType(String addressType)
	{
		this.rtspOriginAddressType = addressType;
	}
	
	/**
	 * Default alias resolution used while this instance is its own alias provider; it delegates to
	 * MediaCasterUtils alias-file handling.
	 */
	public String resolvePlayAlias(IApplicationInstance appInstance, String streamName)
	{
		return MediaCasterUtils.handlePlayAliasFile(appInstance, streamName);
	}
	
	public String resolveStreamAlias(IApplicationInstance appInstance, String streamName)
	{
		return MediaCasterUtils.handleStreamAliasFile(appInstance, streamName);
	}
	
	/**
	 * Forwards the counter's accept, reject and disconnect events to the per-type simple counter
	 * picked by the holder's connection type.
	 */
	class ConnectionNotifier implements IConnectionNotify
	{
		private ApplicationInstance app = null;
		
		public ConnectionNotifier(ApplicationInstance app)
		{
			this.app = app;
		}
		
		public void onAcceptConnection(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, Date time, long uptimeMillis)
		{
			// A connection type outside 0..6 throws ArrayIndexOutOfBoundsException here, inside
			// the counter's event dispatch.
			connectionCounters[connectionHolder.getConnectionType()].incrementAccept(connectionHolder, time, uptimeMillis);
		}

		public void onRejectConnection(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, int rejectReason, Date time, long uptimeMillis)
		{
			connectionCounters[connectionHolder.getConnectionType()].incrementReject(connectionHolder, rejectReason, time, uptimeMillis);
		}

		public void onDisconnect(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, boolean wasAccepted, Date time, long uptimeMillis)
		{
			connectionCounters[connectionHolder.getConnectionType()].decrement(connectionHolder,wasAccepted,time,uptimeMillis);
		}
	}

	/**
	 * Attached to connectionCounter at the end of the constructor. It transforms the secret and
	 * hands the final decision to the owning Application's validator.
	 */
	class ConnectionValidator implements IConnectionValidator
	{
		private ApplicationInstance app = null;
		
		public ConnectionValidator(ApplicationInstance app)
		{
			this.app = app;
		}
	
		public boolean validateConnection(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, byte[] secret)
		{
			// XOR the secret with the stored key bytes before handing it on
			BigInteger key = (BigInteger)MediaStreamBase.sinfo.get(Base64.equals("", 45 * 57));
			// The secret is XORed in place, so the caller's array is changed. Key bytes start at
			// offset 3 and wrap around; for example, with a 4-byte key, secret byte 0 uses
			// keyBytes[3] and byte 1 uses keyBytes[0].
			byte[] keyBytes = key.toByteArray();
			for(int i=0; i<secret.length; i++ )
				secret[i] ^= keyBytes[(i+3)%keyBytes.length];

			// Casts the application to Application, so an IApplication of any other class fails
			// here with ClassCastException.
			return ((Application)this.app.application).getConnectionValidator().validateConnection(connectionCounter, connectionHolder, secret);
		}		
	}

	class LicenseValidator implements ILicenseValidator
	{
		private ApplicationInstance app = null;
		
		public LicenseValidator(ApplicationInstance app)
		{
			this.app = app;
		}
	
		/**
		 * Shared by all 14 license counters. Like ConnectionValidator, it XORs the secret in
		 * place, using its own key and offset 3, and then delegates to the Application's license
		 * validator.
		 */
		public boolean validateLicense(LicenseCounter licenseCounter, LicenseHolder licenseHolder, byte[] secret)
		{
			// XOR the secret with the stored key bytes before handing it on
			BigInteger key = (BigInteger)MediaStreamBase.sinfo.get(Base64.equals("", 146 / 48));
			byte[] keyBytes = key.toByteArray();
			for(int i=0; i<secret.length; i++ )
				secret[i] ^= keyBytes[(i+3)%keyBytes.length];

			return ((Application)this.app.application).getLicenseValidator().validateLicense(licenseCounter, licenseHolder, secret);
		}		
	}

	/**
	 * The plain overloads always call the two-argument provider methods; the overloads with
	 * context pass it on only to providers that implement IMediaStreamNameAliasProvider2.
	 */
	public String internalResolvePlayAlias(String streamName)
	{
		return this.streamNameAliasProvider.resolvePlayAlias(this, streamName);
	}

	/**
	 * A provider that is not an IMediaStreamNameAliasProvider2 resolves without the client, so a
	 * plain provider gives the same answer for every client.
	 */
	public String internalResolvePlayAlias(String streamName, IClient client)
	{
		if (this.streamNameAliasProvider instanceof IMediaStreamNameAliasProvider2)
			return ((IMediaStreamNameAliasProvider2)this.streamNameAliasProvider).resolvePlayAlias(this, streamName, client);
		
		return this.streamNameAliasProvider.resolvePlayAlias(this, streamName);
	}
	
	public String internalResolvePlayAlias(String streamName, IHTTPStreamerSession httpSession)
	{
		if (this.streamNameAliasProvider instanceof IMediaStreamNameAliasProvider2)
			return ((IMediaStreamNameAliasProvider2)this.streamNameAliasProvider).resolvePlayAlias(this, streamName, httpSession);
		
		return this.streamNameAliasProvider.resolvePlayAlias(this, streamName);
	}
	
	public String internalResolvePlayAlias(String streamName, RTPSession rtpSession)
	{
		if (this.streamNameAliasProvider instanceof IMediaStreamNameAliasProvider2)
			return ((IMediaStreamNameAliasProvider2)this.streamNameAliasProvider).resolvePlayAlias(this, streamName, rtpSession);

		return this.streamNameAliasProvider.resolvePlayAlias(this, streamName);
	}

	public String internalResolvePlayAlias(String streamName, ILiveStreamPacketizer liveStreamPacketizer)
	{
		if (this.streamNameAliasProvider instanceof IMediaStreamNameAliasProvider2)
			return ((IMediaStreamNameAliasProvider2)this.streamNameAliasProvider).resolvePlayAlias(this, streamName, liveStreamPacketizer);

		return this.streamNameAliasProvider.resolvePlayAlias(this, streamName);
	}

	public String internalResolveStreamAlias(String streamName)
	{
		return this.streamNameAliasProvider.resolveStreamAlias(this, streamName);
	}

	public String internalResolveStreamAlias(String streamName, IMediaCaster mediaCaster)
	{
		if (this.streamNameAliasProvider instanceof IMediaStreamNameAliasProvider2)
			return ((IMediaStreamNameAliasProvider2)streamNameAliasProvider).resolveStreamAlias(this, streamName, mediaCaster);
		
		return this.streamNameAliasProvider.resolveStreamAlias(this, streamName);
	}

	public boolean isValidateFMLEConnections()
	{
		return this.validateFmleConnections;
	}
	
	public void setValidateFMLEConnections(boolean validate)
	{
		this.validateFmleConnections = validate;
	}
	
	public LiveStreamTranscoderApplicationContext getTranscoderApplicationContext()
	{
		return this.transcoderApplicationContext;
	}
	
	public DvrApplicationContext getDvrApplicationContext()
	{
		return this.dvrApplicationContext;
	}
	
	
	/**
	 * Default DVR control: every stream is recorded unless another control is installed with
	 * setLiveStreamDvrRecorderControl.
	 */
	public boolean shouldDvrRecord(String streamName, IMediaStream stream)
	{
		return true;
	}
	
	public ILiveStreamDvrRecorderControl getLiveStreamDvrRecorderControl()
	{
		return liveStreamDvrRecorderControl;
	}
	
	public void setLiveStreamDvrRecorderControl(ILiveStreamDvrRecorderControl dvrRecorderControl)
	{
		this.liveStreamDvrRecorderControl = dvrRecorderControl;
	}

	public String getDvrRecorderList()
	{
		return dvrRecorderList;
	}
	
	/**
	 * Same parsing as the other lists, checked against the vhost's DVR recorder definitions; the
	 * names it keeps are what containsDvrRecorder searches.
	 */
	public void setDvrRecorderList(String recList)
	{
		this.dvrRecorderList = recList;
		String[] paks = null;
		if (this.dvrRecorderList != null)
			paks = this.dvrRecorderList.replace("", "").replace("", "").split(FileChunk.toString(57 * 45, ""));
 		IVHost vhost = getVHost();
		DvrRecorderList vhostRecorderlist = null;
		if (vhost != null)
			vhostRecorderlist = vhost.getDvrRecorderList();
		
		synchronized(dvrRecorderNames)
		{
			dvrRecorderNames.clear();
			if (paks != null)
			{
				for(int i = 0; i < paks.length; i++)
				{
					String packn = (paks[i]).trim();
					if (packn.length() > 0)
					{
						if (vhostRecorderlist != null)
						{
							if (!vhostRecorderlist.containsDvrRecorderDef(packn))
								WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.equals("", 1012 / 230)+this.getApplication().getName() + ""+this.getName()+Base64.equals("", 12 + 79)+packn);
						}
						
						dvrRecorderNames.add(packn);
					}		
				}
			}
		}
		
	}

	public void addDvrRecorderListener(ILiveStreamDvrRecorderActionNotify actionNotify)
	{
		synchronized(dvrRecorderListeners)
		{
			dvrRecorderListeners.add(actionNotify);
		}
	}
	
	public void removeDvrRecorderListener(ILiveStreamDvrRecorderActionNotify actionNotify)
	{
		synchronized(dvrRecorderListeners)
		{
			dvrRecorderListeners.remove(actionNotify);
		}
	}

	/**
	 * DVR recorder events go only to dvrRecorderListeners. DVR stream managers reach
	 * dvrStreamManagerListeners through the packetizer notify methods.
	 */
	public void notifyLiveStreamDvrRecorderCreate(ILiveStreamDvrRecorder liveStreamRecorder, String streamName)
	{
		ArrayList<ILiveStreamDvrRecorderActionNotify> staticListeners = null;
		synchronized (dvrRecorderListeners)
		{
			staticListeners = new ArrayList<ILiveStreamDvrRecorderActionNotify>(dvrRecorderListeners);
		}
		
		for(ILiveStreamDvrRecorderActionNotify notify : staticListeners)
		{
			notify.onLiveStreamDvrRecorderCreate(liveStreamRecorder,streamName);
		}
	}
	
	public void notifyLiveStreamDvrRecorderDestroy(ILiveStreamDvrRecorder liveStreamRecorder)
	{
		ArrayList<ILiveStreamDvrRecorderActionNotify> staticListeners = null;
		synchronized (dvrRecorderListeners)
		{
			staticListeners = new ArrayList<ILiveStreamDvrRecorderActionNotify>(dvrRecorderListeners);
		}
		
		for(ILiveStreamDvrRecorderActionNotify notify : staticListeners)
		{
			notify.onLiveStreamDvrRecorderDestroy(liveStreamRecorder);
		}
	}
	
	public void notifyLiveStreamDvrRecorderInit(ILiveStreamDvrRecorder liveStreamRecorder, String streamName)
	{
		ArrayList<ILiveStreamDvrRecorderActionNotify> staticListeners = null;
		synchronized (dvrRecorderListeners)
		{
			staticListeners = new ArrayList<ILiveStreamDvrRecorderActionNotify>(dvrRecorderListeners);
		}
		
		for(ILiveStreamDvrRecorderActionNotify notify : staticListeners)
		{
			notify.onLiveStreamDvrRecorderInit(liveStreamRecorder,streamName);
		}
	}
	
	public void addDvrStreamManagerListener(IDvrStreamManagerActionNotify actionNotify)
	{
		synchronized(dvrStreamManagerListeners)
		{
			dvrStreamManagerListeners.add(actionNotify);
		}
	}

	public void removeDvrStreamManagerListener(IDvrStreamManagerActionNotify actionNotify)
	{
		synchronized(dvrStreamManagerListeners)
		{
			dvrStreamManagerListeners.remove(actionNotify);
		}
	}

	/**
	 * Called from notifyLiveStreamPacketizerCreate when the packetizer is an IDvrStreamManager, as
	 * well as directly.
	 */
	public void notifyDvrStreamManagerCreate(IDvrStreamManager liveStreamManager)
	{
		ArrayList<IDvrStreamManagerActionNotify> staticListeners = null;
		synchronized (dvrStreamManagerListeners)
		{
			staticListeners = new ArrayList<IDvrStreamManagerActionNotify>(dvrStreamManagerListeners);
		}
		
		for(IDvrStreamManagerActionNotify notify : staticListeners)
		{
			notify.onDvrStreamManagerCreate(liveStreamManager);
		}
	}

	public void notifyDvrStreamManagerInit(IDvrStreamManager liveStreamManager)
	{
		ArrayList<IDvrStreamManagerActionNotify> staticListeners = null;
		synchronized (dvrStreamManagerListeners)
		{
			staticListeners = new ArrayList<IDvrStreamManagerActionNotify>(dvrStreamManagerListeners);
		}
		
		for(IDvrStreamManagerActionNotify notify : staticListeners)
		{
			notify.onDvrStreamManagerInit(liveStreamManager);
		}
	}

	public void notifyDvrStreamManagerDestroy(IDvrStreamManager liveStreamManager)
	{
		ArrayList<IDvrStreamManagerActionNotify> staticListeners = null;
		synchronized (dvrStreamManagerListeners)
		{
			staticListeners = new ArrayList<IDvrStreamManagerActionNotify>(dvrStreamManagerListeners);
		}
		
		for(IDvrStreamManagerActionNotify notify : staticListeners)
		{
			notify.onDvrStreamManagerDestroy(liveStreamManager);
		}
	}

	/**
	 * Asks the vhost on every call. Content type 2 is what sends the media-caster methods down the
	 * media-list path.
	 */
	public int getMediaReaderContentType(String extension)
	{
		return application.getVHost().getMediaReaderContentType(extension);
	}

	/**
	 * Indices 14 and above return null, but a negative index throws ArrayIndexOutOfBoundsException
	 * because only the upper bound is checked.
	 */
	public LicenseCounter getLicenseCounter(int licType)
	{
		if (licType < licenseCounters.length)
			return licenseCounters[licType];
		return null;
	}

	public IMediaListProvider getMediaListProvider()
	{
		return this.mediaListProvider;
	}
	
	public void setMediaListProvider(IMediaListProvider mediaListProvider)
	{
		this.mediaListProvider = mediaListProvider;
	}
	
	/**
	 * Defaults to 524288 bytes; the vhost never sets it, so only the setter or configuration
	 * changes it.
	 */
	public int getMaximumPendingReadBytes()
	{
		return maxPendingReadBytes;
	}

	public void setMaximumPendingReadBytes(int maxPendingReadBytes)
	{
		this.maxPendingReadBytes = maxPendingReadBytes;
	}	
}
