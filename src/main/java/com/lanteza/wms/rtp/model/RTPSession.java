/*
 * Holds the state of one RTP/RTSP client session: its streams, indexed by id and also kept in
 * insertion order, the owning virtual host and application instance, client and server address
 * details, authentication handlers, packetizer overrides, redirect settings and I/O counters.
 * setAppInstance registers the session with an application and arms a one-shot shutdown. shutdown
 * then disconnects the session from that application's connection counter, removes it from the
 * application, shuts down each stream and unhooks the write listener. RTSP request events such as
 * onPlay or onTeardown are passed to registered IRTSPActionNotify listeners through a snapshot of
 * the listener list. updateLoggingValues and clearLoggingValues add and remove per-session values
 * in the global logging context.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.IAuthenticateRTSP;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.rtsp.RTSPResponseMessages;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class RTPSession
{
	/**
	 * Values stored in lastAuthenticateMethod; this class only stores them, and UNKNOWN (0) is the
	 * starting value.
	 */
	public static final int AUTHMETHOD_UNKNOWN = 0;
	public static final int AUTHMETHOD_PLAY = 1;
	public static final int AUTHMETHOD_PUBLISH = 2;

	protected String sessionId = null;
	protected String rtspTunnelingSessionId = null;

	/**
	 * streams gives lookup by id and streamsOrder keeps insertion order. addRTSPStream,
	 * removeRTSPStream and shutdown update both, and getRTSPStream() with no argument reads the
	 * last entry of streamsOrder.
	 */
	protected Map<String, RTPStream> streams = new HashMap<String, RTPStream>();
	protected List<RTPStream> streamsOrder = new ArrayList<RTPStream>();

	protected IVHost vhost = null;
	protected String userAgent = FileChunk.toString(-57 - 36, "");
	protected String cookieStr = null;
	protected String ip = FileChunk.toString(328 / 51, "");

	protected boolean isSessionValid = true;

	protected IAuthenticateRTSP authenticatePlayHandler = null;
	protected IAuthenticateRTSP authenticatePublishHandler = null;
	protected int lastAuthenticateMethod = AUTHMETHOD_UNKNOWN;

	protected IApplicationInstance appInstance = null;
	/**
	 * Set together with appInstance and cleared, under lock, by the first shutdown call that finds
	 * it non-null, so it works as a one-shot trigger: repeated shutdown calls do nothing until
	 * setAppInstance sets it again.
	 */
	protected IApplicationInstance appInstanceShutdown = null;

	protected boolean loggedConnect = false;
	protected WMSProperties properties = new WMSProperties();
	protected boolean isDescribe = false;
	protected boolean isAnnounce = false;

	/**
	 * Created with this session as its owner. shutdown unhooks it and sets it to null, so
	 * getRTPWriteListener returns null after a shutdown has run.
	 */
	protected RTPWriteListener rtpWriteListener = new RTPWriteListener(this);

	protected long timeCreated = -1;

	/**
	 * ioPerformanceCounter holds this session's traffic. The two Last counters are separate
	 * baselines cloned by addIOPerformance and addIOPerformance2, so each reporter adds only what
	 * changed since its own previous call.
	 */
	protected IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter();
	protected IOPerformanceCounter totalIOPerformanceLast = new IOPerformanceCounter();
	protected IOPerformanceCounter totalIOPerformance2Last = new IOPerformanceCounter();

	/**
	 * The holder passed to the application's connection counter in disconnectApplication; the
	 * constructor sets its connection type to 1.
	 */
	protected ConnectionHolder connectionHolder = new ConnectionHolder(null);
	protected boolean isConnected = false;

	protected RTPIdleHandler idleHandler = null;

	protected String serverIp = null;
	protected int serverPort = 80;
	protected String uri = null;
	protected String referrer = null;
	protected String queryStr = null;

	protected List<IRTSPActionNotify> actionListeners = new ArrayList<IRTSPActionNotify>();
	protected ElapsedTimer elapsedTime = new ElapsedTimer();
	/**
	 * Stays -1 until setAppInstance copies the application's RTP idle frequency, or
	 * setIdleFrequency is called.
	 */
	protected int idleFrequency = -1;

	protected boolean debugRTSPSession = false;

	/**
	 * Both play range bounds start at -1; this class only stores them and never reads them itself.
	 */
	protected double rtspPlayRangeStart = -1;
	protected double rtspPlayRangeStop = -1;

	protected boolean shutdownClient = false;

	/**
	 * Per-session packetizer overrides keyed by codec id. Each map is null until the first
	 * matching put call creates it, and is checked before the RTPContext defaults in the get
	 * methods.
	 */
	protected Map<Integer, RTPPacketizerItem> audioPacketizers = null;
	protected Map<Integer, RTPPacketizerItem> videoPacketizers = null;
	protected Map<Integer, RTPPacketizerItem> streamPacketizers = null;

	protected boolean redirectSession = false;
	/**
	 * Status used by redirectSession(String), which leaves it unchanged; 302 unless set otherwise.
	 */
	protected int redirectSessionCode = 302;
	protected String redirectSessionMessage = Base64.equals("", -43 - -47);
	protected String redirectSessionURL = null;
	
	/**
	 * Guards only appInstanceShutdown, which setAppInstance writes and shutdown tests and clears
	 * in a single step.
	 */
	protected Object lock = new Object();

	/**
	 * Records the creation time in wall-clock milliseconds. The session starts valid, not
	 * connected and with no application, so shutdown does nothing until setAppInstance is called.
	 */
	public RTPSession(String sessionId)
	{
		this.sessionId = sessionId;
		timeCreated = System.currentTimeMillis();

		this.connectionHolder.setConnectionType(1);
	}

	public void acceptSession()
	{
		isSessionValid = true;
	}

	public void rejectSession()
	{
		isSessionValid = false;
	}

	public String getSessionId()
	{
		return sessionId;
	}

	public void setSessionId(String sessionId)
	{
		this.sessionId = sessionId;
	}

	/**
	 * Makes this session the stream's owner, then indexes the stream by its id and appends it to
	 * the ordered list. A second stream with an id already present replaces the map entry, but
	 * both streams stay in streamsOrder.
	 */
	public void addRTSPStream(RTPStream rtspStream)
	{
		rtspStream.setSession(this);
		streams.put(rtspStream.getStreamId(), rtspStream);
		streamsOrder.add(rtspStream);
	}

	/**
	 * Removes the stream from both collections. For an unknown id nothing changes and null is
	 * returned. The list removal uses the object returned by the map.
	 */
	public RTPStream removeRTSPStream(String streamId)
	{
		RTPStream stream = streams.remove(streamId);
		if (stream != null)
			streamsOrder.remove(stream);
		return stream;
	}

	public RTPStream getRTSPStream(String streamId)
	{
		return streams.get(streamId);
	}

	/**
	 * Returns the most recently added stream still present, or null when there is none. The I/O
	 * and logging methods treat this stream as the session's current stream.
	 */
	public RTPStream getRTSPStream()
	{
		RTPStream stream = null;
		if (streamsOrder.size() > 0)
		{
			stream = streamsOrder.get(streamsOrder.size() - 1);
		}
		return stream;
	}

	public IVHost getVHost()
	{
		return vhost;
	}

	public void setVHost(IVHost vhost)
	{
		this.vhost = vhost;
	}

	public String getUserAgent()
	{
		return userAgent;
	}

	public void setUserAgent(String userAgent)
	{
		this.userAgent = userAgent;
	}

	/**
	 * Calls touch on every stream in the map; HashMap iteration order is unspecified, so no order
	 * between streams can be assumed.
	 */
	public void touch()
	{
		Iterator<RTPStream> streamIter = streams.values().iterator();
		RTPStream stream = null;

		while (streamIter.hasNext())
		{
			stream = streamIter.next();

			stream.touch();
		}
	}

	/**
	 * Convenience overload that passes a freshly created RTPRequestStatus to the stream shutdowns.
	 */
	public void shutdown()
	{
		RTPRequestStatus rtspRequestStatus = new RTPRequestStatus();
		shutdown(rtspRequestStatus);
	}

	/**
	 * The synchronized test and clear of appInstanceShutdown lets only one caller run the body. If
	 * no application was ever set, or shutdown has already run, the call returns without doing
	 * anything.
	 */
	public void shutdown(RTPRequestStatus rtspRequestStatus)
	{
		boolean bShutdown = false;

		synchronized (lock)
		{
			if (appInstanceShutdown != null)
			{
				appInstanceShutdown = null;
				bShutdown = true;
			}
		}
		
		if (bShutdown)
		{
			// When connected, the session is disconnected from the application's connection
			// counter and the returned bytes are checked by verifyKey. The connected flag is
			// cleared before the session is removed from the application.
			if (isConnected())
			{
				if (appInstance != null)
				{
					byte[] keybytes = disconnectApplication(appInstance);
					if (keybytes != null)
						verifyKey(keybytes);
				}
				setConnected(false);
			}

			// The session is detached from the application before its streams are shut down.
			appInstance.removeRTPSession(this);

			Iterator<RTPStream> streamIter = streams.values().iterator();
			RTPStream stream = null;

			while (streamIter.hasNext())
			{
				stream = streamIter.next();

				// A failure in one stream is logged and the loop continues, so the remaining
				// streams are still shut down.
				try
				{
					stream.shutdown(rtspRequestStatus);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.toString(9 * 63, "") + e.toString());
				}
			}

			// Both collections are emptied together, so lookups by id and by order stay consistent
			// after shutdown.
			streams.clear();
			streamsOrder.clear();

			// Dropping the reference after unhooking means getRTPWriteListener returns null from
			// here on.
			if (rtpWriteListener != null)
				rtpWriteListener.unhook();
			rtpWriteListener = null;
		}
	}

	// Derives the key bytes and disconnects this session from the application's connection counter
	private final byte[] disconnectApplication(IApplicationInstance appInstance)
	{
		// Starts from a copy of ModuleConnect.emptyBytes, leaving the shared array unchanged. Each
		// byte is XORed with a byte of a BigInteger taken from MediaStreamBase.sinfo, reading that
		// value's bytes from offset 11 and wrapping by their length. For example, with a 4-byte
		// value, index 0 reads byte 11 % 4 = 3 and index 1 reads byte 12 % 4 = 0.
		byte[] keybytes = new byte[ModuleConnect.emptyBytes.length];
		System.arraycopy(ModuleConnect.emptyBytes, 0, keybytes, 0, ModuleConnect.emptyBytes.length);
		BigInteger v2 = (BigInteger) MediaStreamBase.sinfo.get(Base64.equals("", 275 / 75));
		byte[] v2b = v2.toByteArray();
		for (int i = 0; i < keybytes.length; i++)
		{
			keybytes[i] ^= v2b[(i + 11) % v2b.length];
		}

		// The virtual host's application write lock is held only around the disconnect call and is
		// released in finally. An exception from disconnect is logged instead of being thrown, and
		// the lock is still freed.
		WMSReadWriteLock appInstancesLock = appInstance.getVHost().getApplicationLock();
		appInstancesLock.writeLock().lock();
		try
		{
			appInstance.getConnectionCounter().disconnect(getConnectionHolder(), keybytes);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSession.class).error(
					Base64.equals("", 13 * 19) + e.toString());
		}
		finally
		{
			appInstancesLock.writeLock().unlock();
		}

		// The derived bytes are returned even when disconnect threw, so the caller always goes on
		// to verifyKey.
		return keybytes;
	}

	// Compares the key bytes with a second derivation and exits the process on mismatch
	private final void verifyKey(byte[] keybytes)
	{
		// Builds a second array from a fresh copy of ModuleConnect.emptyBytes, XORing each byte
		// with bytes of two sinfo values. The first value is read from offset 11 and the second
		// from offset 8, each index wrapped by that value's byte length. For example, with 5-byte
		// values, index 0 reads bytes 1 and 3.
		byte[] keybytes2 = new byte[ModuleConnect.emptyBytes.length];
		System.arraycopy(ModuleConnect.emptyBytes, 0, keybytes2, 0, ModuleConnect.emptyBytes.length);
		
		BigInteger v0 = (BigInteger) MediaStreamBase.sinfo.get(FileChunk.toString(15 * 15, ""));
		BigInteger v1 = (BigInteger) MediaStreamBase.sinfo.get(FileChunk.toString(1189 / 175, ""));
		byte[] v0b = v0.toByteArray();
		byte[] v1b = v1.toByteArray();
		for (int i = 0; i < ModuleConnect.emptyBytes.length; i++)
		{
			keybytes2[i] ^= v0b[(i + 11) % v0b.length];
			keybytes2[i] ^= v1b[(i + 8) % v1b.length];
			// The bytes are compared while they are built. At the first differing byte, both
			// values are logged and the JVM ends with status 1, so later bytes are never checked.
			// keybytes must be at least as long as emptyBytes, which holds for the array produced
			// by disconnectApplication.
			if (keybytes[i] != keybytes2[i])
			{
				WMSLoggerFactory.getLogger(null).error(FileChunk.toString(117 - 20, "") + keybytes[i] + "" + keybytes2[i]);
				System.exit(1);
			}
		}
	}

	public boolean isSessionValid()
	{
		return isSessionValid;
	}

	public void setSessionValid(boolean isSessionValid)
	{
		this.isSessionValid = isSessionValid;
	}

	public IAuthenticateRTSP getAuthenticatePublishHandler()
	{
		return authenticatePublishHandler;
	}

	public void setAuthenticatePublishHandler(IAuthenticateRTSP authenticatePublishHandler)
	{
		this.authenticatePublishHandler = authenticatePublishHandler;
	}

	public IAuthenticateRTSP getAuthenticatePlayHandler()
	{
		return authenticatePlayHandler;
	}

	public void setAuthenticatePlayHandler(IAuthenticateRTSP authenticatePlayHandler)
	{
		this.authenticatePlayHandler = authenticatePlayHandler;
	}

	public int getLastAuthenticateMethod()
	{
		return lastAuthenticateMethod;
	}

	public void setLastAuthenticateMethod(int lastAuthenticateMethod)
	{
		this.lastAuthenticateMethod = lastAuthenticateMethod;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	/**
	 * Registers the session with the new application before storing it, then copies the same
	 * reference into appInstanceShutdown under lock to arm shutdown. Passing null clears both
	 * fields without registering anything and leaves idleFrequency unchanged, so a later shutdown
	 * does nothing. This method never removes the session from an application set earlier.
	 */
	public void setAppInstance(IApplicationInstance appInstance)
	{
		if (appInstance != null)
			appInstance.addRTPSession(this);
		this.appInstance = appInstance;
		
		synchronized (lock)
		{
			appInstanceShutdown = appInstance;
		}
		
		if (appInstance != null)
		{
			this.setIdleFrequency(appInstance.getRTPIdleFrequency());
		}
	}

	public boolean isLoggedConnect()
	{
		return loggedConnect;
	}

	public void setLoggedConnect(boolean loggedConnect)
	{
		this.loggedConnect = loggedConnect;
	}

	public String getIp()
	{
		return ip;
	}

	public void setIp(String ip)
	{
		this.ip = ip;
	}

	/**
	 * Returns the session's own properties object, so callers change this session's properties in
	 * place.
	 */
	public WMSProperties getProperties()
	{
		return properties;
	}

	public boolean isDescribe()
	{
		return isDescribe;
	}

	public void setDescribe(boolean isDescribe)
	{
		this.isDescribe = isDescribe;
	}

	public boolean isAnnounce()
	{
		return isAnnounce;
	}

	public void setAnnounce(boolean isAnnounce)
	{
		this.isAnnounce = isAnnounce;
	}

	/**
	 * Bitwise OR of two plain boolean fields; the result is the same as isAnnounce || isDescribe.
	 */
	public boolean isAnnounceOrDescribe()
	{
		return isAnnounce | isDescribe;
	}

	public RTPWriteListener getRTPWriteListener()
	{
		return rtpWriteListener;
	}

	/**
	 * Adds to ioPerformance the difference between a fresh clone of the session counter and this
	 * method's last baseline, then makes that clone the new baseline. If there is no current
	 * stream, or it has no underlying stream, nothing is added and the baseline does not move.
	 */
	public void addIOPerformance(IOPerformanceCounter ioPerformance)
	{
		RTPStream rtspStream = getRTSPStream();
		
		if (rtspStream == null)
			return;
		
		if (rtspStream.getStream() != null)
		{
			IOPerformanceCounter sessionNow = getIOPerformanceCounter().clone();
			ioPerformance.addDifference(sessionNow, totalIOPerformanceLast);
			totalIOPerformanceLast = sessionNow;
		}
	}

	/**
	 * Same as addIOPerformance but with its own baseline, totalIOPerformance2Last, so two
	 * reporters can each take differences without moving the other's snapshot.
	 */
	public void addIOPerformance2(IOPerformanceCounter ioPerformance)
	{
		RTPStream rtspStream = getRTSPStream();

		if (rtspStream == null)
			return;
		
		if (rtspStream.getStream() != null)
		{
			IOPerformanceCounter sessionNow = getIOPerformanceCounter().clone();
			ioPerformance.addDifference(sessionNow, totalIOPerformance2Last);
			totalIOPerformance2Last = sessionNow;
		}
	}

	public ConnectionHolder getConnectionHolder()
	{
		return connectionHolder;
	}

	public boolean isConnected()
	{
		return isConnected;
	}

	public void setConnected(boolean isConnected)
	{
		this.isConnected = isConnected;
	}

	public RTPIdleHandler getIdleHandler()
	{
		return idleHandler;
	}

	public void setIdleHandler(RTPIdleHandler idleHandler)
	{
		this.idleHandler = idleHandler;
	}

	public String getServerIp()
	{
		return serverIp;
	}

	public void setServerIp(String serverIp)
	{
		this.serverIp = serverIp;
	}

	public int getServerPort()
	{
		return serverPort;
	}

	public void setServerPort(int serverPort)
	{
		this.serverPort = serverPort;
	}

	public String getUri()
	{
		return uri;
	}

	public void setUri(String uri)
	{
		this.uri = uri;
	}

	public String getReferrer()
	{
		return referrer;
	}

	public void setReferrer(String referrer)
	{
		this.referrer = referrer;
	}

	public String getQueryStr()
	{
		return queryStr;
	}

	public void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}

	/**
	 * Adds this session's details to the global logging context under keys from Base64.equals and
	 * FileChunk.toString. The session id must parse as an int, or Integer.parseInt throws
	 * NumberFormatException. appInstance and the virtual host must be non-null because both are
	 * dereferenced.
	 */
	public void updateLoggingValues()
	{
		WMSLoggerFactory.putGlobalLogValue(Base64.equals("", -24 - 15), new Integer(
				Integer.parseInt(getSessionId())));
		WMSLoggerFactory.putGlobalLogValue(Base64.equals("", 9 * 59), ip);
		WMSLoggerFactory.putGlobalLogValue(FileChunk.toString(53 - -7, ""), "");
		WMSLoggerFactory.putGlobalLogValue(Base64.equals("", 14 + 2), appInstance
				.getApplication().getName());
		WMSLoggerFactory.putGlobalLogValue(FileChunk.toString(1290 / 243, ""), appInstance.getName());
		WMSLoggerFactory.putGlobalLogValue(Base64.equals("", 24 + 44), getVHost().getName());

		// The logged URL is the URI with the query string appended when that string is non-empty.
		String url = getUri();
		String queryStr = getQueryStr();

		if (queryStr != null && queryStr.length() > 0)
			url += "" + queryStr;

		String referrer = getReferrer();
		if (referrer == null)
			referrer = "";
		
		// the following is a noop
		referrer.replace("", Base64.equals("", 1070 / 210));

		// A prefix built from a literal plus serverIp and serverPort is used only when the URL is
		// non-null and its lower-cased form lacks a given substring; otherwise the prefix stays
		// empty.
		String urlPrefix = "";
		if (url != null && url.toLowerCase().indexOf(FileChunk.toString(49 + 22, "")) < 0)
		{
			urlPrefix = FileChunk.toString(91 + 39, "");
			urlPrefix += serverIp + "" + serverPort;
			if (!url.startsWith(""))
				urlPrefix = "" + urlPrefix;
		}

		// The stream name comes from the current (last added) stream. When there is none, a key is
		// removed instead, so a value from an earlier call does not stay behind.
		String streamName = null;
		RTPStream rtspStream = getRTSPStream();
		if (rtspStream != null)
			streamName = rtspStream.getStreamNameLogging();

		WMSLoggerFactory.putGlobalLogValue(Base64.equals("", 127 + 82), urlPrefix
				+ url);
		WMSLoggerFactory.putGlobalLogValue(FileChunk.toString(747 / 113, ""), urlPrefix
				+ uri);
		WMSLoggerFactory.putGlobalLogValue(FileChunk.toString(57 - -44, ""), urlPrefix
				+ url);
		WMSLoggerFactory.putGlobalLogValue(FileChunk.toString(-5 - 20, ""), urlPrefix
				+ uri);

		if (streamName != null)
		{
			WMSLoggerFactory.putGlobalLogValue(Base64.equals("", 52 - 28), streamName);
		}
		else
		{
			WMSLoggerFactory.removeGlobalLogValue(FileChunk.toString(17 * 25, ""));
		}

		// A null query string removes three keys; an empty but non-null query string is still
		// logged under three keys.
		if (queryStr != null)
		{
			WMSLoggerFactory.putGlobalLogValue(Base64.equals("",
					106 + 87), queryStr);
			WMSLoggerFactory.putGlobalLogValue(FileChunk.toString(61 * 47, ""), queryStr);
			WMSLoggerFactory.putGlobalLogValue(FileChunk.toString(55 + 13, ""), queryStr);
		}
		else
		{
			WMSLoggerFactory
					.removeGlobalLogValue(FileChunk.toString(116 + 121, ""));
			WMSLoggerFactory.removeGlobalLogValue(Base64.equals("",
					3 + 98));
			WMSLoggerFactory.removeGlobalLogValue(Base64.equals("", 21 * 31));
		}

		WMSLoggerFactory.putGlobalLogValue(FileChunk.toString(12 - -8, ""), this.referrer);
		WMSLoggerFactory.putGlobalLogValue(Base64.equals("", 29 * 3), userAgent);
		WMSLoggerFactory.putGlobalLogValue(FileChunk.toString(31 * 3, ""), serverIp);
		WMSLoggerFactory.putGlobalLogValue(Base64.equals("", -28 - -9), serverPort);

		// Byte totals are read from the session counter only when a current stream exists;
		// otherwise 0 is logged for both.
		long bytesOut = 0;
		long bytesIn = 0;

		if (rtspStream != null)
		{
			bytesOut = getIOPerformanceCounter().getMessagesOutBytes();
			bytesIn = getIOPerformanceCounter().getMessagesInBytes();
		}

		WMSLoggerFactory.putGlobalLogValue(Base64.equals("", 62 - 48), new Long(
				bytesOut));
		WMSLoggerFactory.putGlobalLogValue(FileChunk.toString(1443 / 228, ""), new Long(
				bytesIn));
		// The timer value is divided by 1000.0, so 2500 is logged as 2.5.
		WMSLoggerFactory.putGlobalLogValue(Base64.equals("", 56 - 62),
				new Double(elapsedTime.getTime() / 1000.0));

		// add media reader info when available
		if (rtspStream != null)
		{
			IMediaReader mediaReader = rtspStream.getMediaReader();
			if (mediaReader != null)
			{
				WMSLoggerFactory.putGlobalLogValue(Base64.equals("", -18 - -31), mediaReader
						.getPath());
				WMSLoggerFactory.putGlobalLogValue(Base64.equals("", 112 - 80), mediaReader
						.getMediaExtension());
				// Reader length is logged as a Long. Duration is divided by 1000.0, the same way
				// as the elapsed time.
				WMSLoggerFactory.putGlobalLogValue(Base64.equals("", 372 / 62), new Long(mediaReader
						.getLength()));
				WMSLoggerFactory.putGlobalLogValue(FileChunk.toString(29 * 57, ""), new Double(
						mediaReader.getDuration() / 1000.0));
				WMSLoggerFactory.putGlobalLogValue(FileChunk.toString(-61 - -16, ""), new Long(
						rtspStream.getVODLastTimeTC()));
			}
		}
	}

	/**
	 * Removes 25 global log keys, obtained the same way as in updateLoggingValues, without
	 * checking whether each one was set.
	 */
	public void clearLoggingValues()
	{
		WMSLoggerFactory.removeGlobalLogValue(Base64.equals("", 46 - 29));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.toString(53 - 45, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.toString(98 - 62, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.toString(202 / 53, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.equals("", 61 * 39));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.toString(97 + 58, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.toString(463 / 68, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.toString(43 * 57, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.toString(27 * 45, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.toString(661 / 142, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.toString(639 / 96, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.toString(379 / 65, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.equals("", 36 - 42));
		WMSLoggerFactory.removeGlobalLogValue(Base64.equals("", 162 / 51));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.toString(244 / 59, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.toString(-2 - 25, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.equals("", 31 * 43));
		WMSLoggerFactory.removeGlobalLogValue(Base64.equals("", -34 - -26));
		WMSLoggerFactory.removeGlobalLogValue(Base64.equals("", 64 - 40));
		WMSLoggerFactory.removeGlobalLogValue(Base64.equals("", 173 / 48));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.toString(59 * 53, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.equals("", -59 - 22));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.toString(15 * 15, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.toString(875 / 247, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.toString(16 + 46, ""));
	}

	/**
	 * The listener list is guarded by its own monitor, separate from lock. Duplicates are allowed:
	 * a listener added twice is notified twice, and each remove drops only its first occurrence.
	 */
	public void addActionListener(IRTSPActionNotify listener)
	{
		synchronized (actionListeners)
		{
			actionListeners.add(listener);
		}
	}

	public void removeActionListener(IRTSPActionNotify listener)
	{
		synchronized (actionListeners)
		{
			actionListeners.remove(listener);
		}
	}

	/**
	 * Returns a copy, or null when there are no listeners. Event methods can then call listeners
	 * without holding the monitor, and a listener that adds or removes listeners during a callback
	 * does not change the current round.
	 */
	private final List<IRTSPActionNotify> copyActionListeners()
	{
		List<IRTSPActionNotify> actionListenersCopy = null;
		synchronized (actionListeners)
		{
			if (actionListeners.size() > 0)
			{
				actionListenersCopy = new ArrayList<IRTSPActionNotify>();
				actionListenersCopy.addAll(actionListeners);
			}
		}
		return actionListenersCopy;
	}

	/**
	 * Notifies listeners in registration order and does nothing when there are none. Listener
	 * exceptions are not caught, so one that throws stops later listeners from being called and
	 * reaches the caller.
	 */
	public void onDescribe(RTSPRequestMessage RTPRequestMessage, RTSPResponseMessages mediaResponse)
	{		
		List<IRTSPActionNotify> actionListenersCopy = copyActionListeners();

		if (actionListenersCopy != null)
		{
			for (IRTSPActionNotify listener : actionListenersCopy)
				listener.onDescribe(this, RTPRequestMessage, mediaResponse);
		}
	}

	/**
	 * Same snapshot-and-notify pattern as onDescribe, passing this session with the ANNOUNCE
	 * request and response.
	 */
	public void onAnnounce(RTSPRequestMessage RTPRequestMessage, RTSPResponseMessages mediaResponse)
	{
		List<IRTSPActionNotify> actionListenersCopy = copyActionListeners();

		if (actionListenersCopy != null)
		{
			for (IRTSPActionNotify listener : actionListenersCopy)
				listener.onAnnounce(this, RTPRequestMessage, mediaResponse);
		}
	}

	public void onGetParameter(RTSPRequestMessage RTPRequestMessage, RTSPResponseMessages mediaResponse)
	{
		List<IRTSPActionNotify> actionListenersCopy = copyActionListeners();

		if (actionListenersCopy != null)
		{
			for (IRTSPActionNotify listener : actionListenersCopy)
				listener.onGetParameter(this, RTPRequestMessage, mediaResponse);
		}
	}

	public void onSetParameter(RTSPRequestMessage RTPRequestMessage, RTSPResponseMessages mediaResponse)
	{
		List<IRTSPActionNotify> actionListenersCopy = copyActionListeners();

		if (actionListenersCopy != null)
		{
			for (IRTSPActionNotify listener : actionListenersCopy)
				listener.onSetParameter(this, RTPRequestMessage, mediaResponse);
		}
	}

	/**
	 * Same pattern as onDescribe for OPTIONS; a throwing listener also stops the rest here.
	 */
	public void onOptions(RTSPRequestMessage RTPRequestMessage, RTSPResponseMessages mediaResponse)
	{
		List<IRTSPActionNotify> actionListenersCopy = copyActionListeners();

		if (actionListenersCopy != null)
		{
			for (IRTSPActionNotify listener : actionListenersCopy)
				listener.onOptions(this, RTPRequestMessage, mediaResponse);
		}
	}

	public void onPause(RTSPRequestMessage RTPRequestMessage, RTSPResponseMessages mediaResponse)
	{
		List<IRTSPActionNotify> actionListenersCopy = copyActionListeners();

		if (actionListenersCopy != null)
		{
			for (IRTSPActionNotify listener : actionListenersCopy)
				listener.onPause(this, RTPRequestMessage, mediaResponse);
		}
	}

	/**
	 * Same pattern as onDescribe for PLAY; every listener in the snapshot gets the same request
	 * and response objects.
	 */
	public void onPlay(RTSPRequestMessage RTPRequestMessage, RTSPResponseMessages mediaResponse)
	{
		List<IRTSPActionNotify> actionListenersCopy = copyActionListeners();

		if (actionListenersCopy != null)
		{
			for (IRTSPActionNotify listener : actionListenersCopy)
				listener.onPlay(this, RTPRequestMessage, mediaResponse);
		}
	}

	public void onRecord(RTSPRequestMessage RTPRequestMessage, RTSPResponseMessages mediaResponse)
	{
		List<IRTSPActionNotify> actionListenersCopy = copyActionListeners();

		if (actionListenersCopy != null)
		{
			for (IRTSPActionNotify listener : actionListenersCopy)
				listener.onRecord(this, RTPRequestMessage, mediaResponse);
		}
	}

	public void onRedirect(RTSPRequestMessage RTPRequestMessage, RTSPResponseMessages mediaResponse)
	{
		List<IRTSPActionNotify> actionListenersCopy = copyActionListeners();

		if (actionListenersCopy != null)
		{
			for (IRTSPActionNotify listener : actionListenersCopy)
				listener.onRedirect(this, RTPRequestMessage, mediaResponse);
		}
	}

	public void onSetup(RTSPRequestMessage RTPRequestMessage, RTSPResponseMessages mediaResponse)
	{
		List<IRTSPActionNotify> actionListenersCopy = copyActionListeners();

		if (actionListenersCopy != null)
		{
			for (IRTSPActionNotify listener : actionListenersCopy)
				listener.onSetup(this, RTPRequestMessage, mediaResponse);
		}
	}

	/**
	 * Same pattern as onDescribe for TEARDOWN. It does not call shutdown; the session's state is
	 * unchanged unless a listener changes it.
	 */
	public void onTeardown(RTSPRequestMessage RTPRequestMessage, RTSPResponseMessages mediaResponse)
	{
		List<IRTSPActionNotify> actionListenersCopy = copyActionListeners();

		if (actionListenersCopy != null)
		{
			for (IRTSPActionNotify listener : actionListenersCopy)
				listener.onTeardown(this, RTPRequestMessage, mediaResponse);
		}
	}

	public int getIdleFrequency()
	{
		return idleFrequency;
	}

	/**
	 * setAppInstance overwrites this value with the application's RTP idle frequency whenever a
	 * non-null application is set.
	 */
	public void setIdleFrequency(int idleFrequency)
	{
		this.idleFrequency = idleFrequency;
	}

	public boolean isDebugRTSPSession()
	{
		return debugRTSPSession;
	}

	public void setDebugRTSPSession(boolean debugRTSPSession)
	{
		this.debugRTSPSession = debugRTSPSession;
	}

	public String getRTSPTunnelingSessionId()
	{
		return rtspTunnelingSessionId;
	}

	public void setRTSPTunnelingSessionId(String rtpTunnelingSessionId) {
		this.rtspTunnelingSessionId = rtpTunnelingSessionId;
	}
		
	public double getRTSPPlayRangeStart()
	{
		return rtspPlayRangeStart;
	}

	public void setRTSPPlayRangeStart(double rtspPlayRangeStart)
	{
		this.rtspPlayRangeStart = rtspPlayRangeStart;
	}

	public double getRTSPPlayRangeStop()
	{
		return rtspPlayRangeStop;
	}

	public void setRTSPPlayRangeStop(double rtspPlayRangeStop)
	{
		this.rtspPlayRangeStop = rtspPlayRangeStop;
	}

	public String getCookieStr()
	{
		return cookieStr;
	}

	public void setCookieStr(String cookieStr)
	{
		this.cookieStr = cookieStr;
	}

	public IOPerformanceCounter getIOPerformanceCounter()
	{
		return ioPerformanceCounter;
	}

	/**
	 * Replaces the counter but not the two baselines, so the next addIOPerformance and
	 * addIOPerformance2 calls compare against snapshots of the old counter.
	 */
	public void setIOPerformanceCounter(IOPerformanceCounter ioPerformanceCounter)
	{
		this.ioPerformanceCounter = ioPerformanceCounter;
	}

	public boolean isShutdownClient()
	{
		return shutdownClient;
	}

	public void setShutdownClient(boolean shutdownClient)
	{
		this.shutdownClient = shutdownClient;
	}

	/**
	 * A session override added with putAudioPacketizerItem takes precedence. Otherwise the lookup
	 * falls back to rtpContext for the given application, so null comes back only when the
	 * override map has no entry and rtpContext also returns null.
	 */
	public RTPPacketizerItem getAudioPacketizerItem(RTPContext rtpContext, IApplicationInstance appInstance, int audioCodecId)
	{
		RTPPacketizerItem item = null;

		if (item == null)
			item = (audioPacketizers != null) ? audioPacketizers.get(new Integer(audioCodecId)) : null;

		if (item == null)
			item = rtpContext.getAudioPacketizerItem(appInstance, audioCodecId);

		return item;
	}

	/**
	 * Same override-then-rtpContext lookup as the audio version, using videoPacketizers.
	 */
	public RTPPacketizerItem getVideoPacketizerItem(RTPContext rtpContext, IApplicationInstance appInstance, int videoCodecId){
		RTPPacketizerItem item = null;

		if (item == null)
			item = (videoPacketizers != null) ? videoPacketizers.get(new Integer(videoCodecId)) : null;

		if (item == null)
			item = rtpContext.getVideoPacketizerItem(appInstance, videoCodecId);

		return item;
	}

	/**
	 * Same override-then-rtpContext lookup, using streamPacketizers and the media codec id.
	 */
	public RTPPacketizerItem getStreamPacketizerItem(RTPContext rtpContext, IApplicationInstance appInstance, int mediaCodecId){
		RTPPacketizerItem item = null;

		if (item == null)
			item = (streamPacketizers != null) ? streamPacketizers.get(new Integer(mediaCodecId)) : null;

		if (item == null)
			item = rtpContext.getStreamPacketizerItem(appInstance, mediaCodecId);

		return item;
	}
	
	
	/**
	 * Creates the map on first use; a later call with the same codec id replaces the earlier
	 * override with a new RTPPacketizerItem.
	 */
	public void putAudioPacketizerItem(int audioid, String packetname) {
		if (audioPacketizers == null)
			audioPacketizers = new HashMap<Integer, RTPPacketizerItem>();
		
		audioPacketizers.put(new Integer(audioid), new RTPPacketizerItem(packetname));
	}
	
	/**
	 * Same lazy creation and replace-on-duplicate as the audio version.
	 */
	public void putVideoPacketizerItem(int vidid, String packetname) {
		if (videoPacketizers == null)
			videoPacketizers = new HashMap<Integer, RTPPacketizerItem>();
		
		videoPacketizers.put(new Integer(vidid), new RTPPacketizerItem(packetname));
	}
	
	/**
	 * Same lazy creation and replace-on-duplicate as the audio version.
	 */
	public void putStreamPacketizerItem(int streamid, String packetname) {
		if (streamPacketizers == null)
			streamPacketizers = new HashMap<Integer, RTPPacketizerItem>();
		
		streamPacketizers.put(new Integer(streamid), new RTPPacketizerItem(packetname));
	}

	public ElapsedTimer getElapsedTime()
	{
		return elapsedTime;
	}

	/**
	 * Formatted string view of the same timer whose value updateLoggingValues logs in seconds.
	 */
	public String getTimeRunning()
	{
		return elapsedTime.getTimeString();
	}

	public double getTimeRunningSeconds()
	{
		return elapsedTime.getTimeSeconds();
	}

	public boolean isRedirectSession()
	{
		return redirectSession;
	}

	public void setRedirectSession(boolean redirectSession)
	{
		this.redirectSession = redirectSession;
	}

	public int getRedirectSessionCode()
	{
		return redirectSessionCode;
	}

	public void setRedirectSessionCode(int redirectSessionCode)
	{
		this.redirectSessionCode = redirectSessionCode;
	}

	public String getRedirectSessionURL()
	{
		return redirectSessionURL;
	}

	public void setRedirectSessionURL(String redirectSessionURL)
	{
		this.redirectSessionURL = redirectSessionURL;
	}

	/**
	 * Marks the session for redirect and keeps the current code, 302 unless changed.
	 */
	public void redirectSession(String redirectSessionURL)
	{
		redirectSession = true;
		this.redirectSessionURL = redirectSessionURL;
	}

	/**
	 * Sets the flag, URL and status code together, replacing any earlier code.
	 */
	public void redirectSession(String redirectSessionURL, int redirectSessionCode)
	{
		redirectSession = true;
		this.redirectSessionURL = redirectSessionURL;
		this.redirectSessionCode = redirectSessionCode;
	}

	public String getRedirectSessionMessage()
	{
		return redirectSessionMessage;
	}

	/**
	 * The default message is computed when the field is initialised; this class only stores and
	 * returns it.
	 */
	public void setRedirectSessionMessage(String redirectSessionMessage)
	{
		this.redirectSessionMessage = redirectSessionMessage;
	}
}
