/*
 * Base state for one HTTP streaming session. It holds the client and server request details,
 * headers and cookies, the attached media stream, timeout and activity flags, redirect settings,
 * and per-stream file info and name parts. Most mutable flags and maps are read and written under
 * the shared lock object, while streamNamePartMap and streamDomainStrSet are each guarded by their
 * own monitor. extractHTTPRequestInfo fills the request fields, and touch plus isTimeout track
 * liveness. updateLoggingValues and clearLoggingValues bracket log calls that need session fields
 * in the global log context, and shutdown tears the session down step by step.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.time.FastDateFormat;

/**
 * Declared abstract, so only subclasses are instantiated; every member shown here is concrete and
 * shared by them.
 */
public abstract class HTTPStreamerSessionBase implements IHTTPStreamerSession
{
	public static final String DATEFORMAT = "";
	/**
	 * Formats in the GMT time zone with the system default locale and is used by getHTTPDate;
	 * commons-lang FastDateFormat instances can be shared across threads.
	 */
	protected FastDateFormat fastDateFormat = FastDateFormat.getInstance(Base64.equals("", 50), SystemUtils.gmtTimeZone, SystemUtils.defaultLocale);
	
	/**
	 * Private, so subclasses change it only through setValidated, which takes the lock.
	 */
	private boolean validated = false;
	protected String sessionId = null;
    protected int sessionType = 0;
	protected int sessionProtocol = -1;
	protected IVHost vhost = null;
	protected IApplicationInstance appInstance = null;
	
	protected boolean timeoutSession = false;
	/**
	 * Compared against differences of the timestamps passed to touch and isTimeout, so it shares
	 * their unit; with millisecond timestamps the default is 20 seconds.
	 */
	protected int sessionTimeout = 20000;
	/**
	 * -1 means touch has not been called yet, which makes isTimeout measure from firstCheck
	 * instead.
	 */
	protected long lastRequest = -1L;
	/**
	 * -1 until the first isTimeout call, which records that call's timestamp here.
	 */
	protected long firstCheck = -1L;
	
	/**
	 * Guards the flags, fileInfoMap and userHTTPHeaders; getLock exposes it so callers can
	 * synchronize with the session.
	 */
	protected Object lock = new Object();
	protected boolean isActive = true;
	protected boolean acceptSession = true;

	protected IMediaStream stream = null;
	protected boolean isPlayLogged = false;
	/**
	 * Baseline snapshot for addIOPerformance; totalIOPerformance2Last is a separate baseline so
	 * the two methods take their deltas independently.
	 */
	protected IOPerformanceCounter totalIOPerformanceLast = new IOPerformanceCounter();
	protected IOPerformanceCounter totalIOPerformance2Last = new IOPerformanceCounter();


    protected ConnectionHolder connectionHolder = new ConnectionHolder(null);
    
	protected IHTTPStreamerAdapter httpStreamerAdapter = null;
	
	protected String liveStreamingPacketizer = null;
	
	protected String ipAddress = null;
	/**
	 * Guarded by synchronizing on the map itself, not on lock.
	 */
	protected Map<String, HTTPStreamerStreamNameParts> streamNamePartMap = new HashMap<String, HTTPStreamerStreamNameParts>();
	protected String streamName = null;
	protected String streamExt = null;
	
	protected String serverIp = null;
	protected int serverPort = 80;
	protected String userAgent = null;
	protected String uri = null;
	protected String referrer = null;
	protected String queryStr = null;
	protected String userQueryStr = null;
	protected Map<String, String> userHTTPHeaders = new HashMap<String, String>();

	protected String cookieStr = null;
	
	protected Map<String, String> httpHeaders = new HashMap<String, String>();

	/**
	 * Records the repeater streams locked through lockRepeaterStreams so shutdown can release them
	 * against the same application instance.
	 */
	protected HTTPStreamerMediaCasterStreamLock mediaCasterStreamLock = new HTTPStreamerMediaCasterStreamLock();
	
	protected long streamPosition = 0;
	protected IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter();
	/**
	 * Guarded by synchronizing on the set itself, not on lock.
	 */
	protected Set<String> streamDomainStrSet = new HashSet<String>();
	protected WMSProperties properties = new WMSProperties();
	protected ElapsedTimer elapsedTime = new ElapsedTimer();

	protected Map<String, HTTPStreamerFileInfo> fileInfoMap = new HashMap<String, HTTPStreamerFileInfo>();
	
	protected long playStart = 0;
	protected long playDuration = -1;
	
	protected boolean redirectSession = false;
	/**
	 * Used when redirectSession(String) is called without a code.
	 */
	protected int redirectSessionCode = 302;
	protected String redirectSessionURL = null;
	protected byte[] redirectSessionBody = null;
	protected String redirectSessionContentType = null;
	
	private DvrSessionInfo dvrSessionInfo;

	/**
	 * Builds a key from the vhost name, the application context string and the stream name, so the
	 * same triple always yields the same key; appInstance must be non-null. addStreamDomainStrs
	 * uses this to fill streamDomainStrSet.
	 */
	public String getStreamDomainStr(IApplicationInstance appInstance, String streamName)
	{
		return appInstance.getVHost().getName() + "" + appInstance.getContextStr() + "" + streamName;
	}
	
	/**
	 * Passes the current appInstance, so setAppInstance must have been called first for the locks
	 * to be tied to the right application.
	 */
	public void lockRepeaterStreams(List<String> streamNames,String streamPacketizer,String streamRepeater,String streamType)
	{
		mediaCasterStreamLock.lockRepeaterStreams(streamNames, appInstance, streamPacketizer, streamRepeater, streamType);
	}
	
	/**
	 * Only caller is shutdown; it uses the current appInstance field, which should match the one
	 * used when locking.
	 */
	private final void unlockRepeaterStreams()
	{
		mediaCasterStreamLock.unlockRepeaterStreams(appInstance);
	}

	public ConnectionHolder getConnectionHolder()
	{
    	return connectionHolder;
	}

	public Object getLock()
	{
		return lock;
	}
	
	public String getSessionId()
	{
		return sessionId;
	}

	public void setSessionId(String id)
	{
		this.sessionId = id;
	}

	public IVHost getVHost()
	{
		return vhost;
	}

	public void setVHost(IVHost vhost)
	{
		this.vhost = vhost;
	}
	
	public void touch(long timeStamp)
	{
		synchronized(lock)
		{
			lastRequest = timeStamp;
		}
	}

	public long getLastRequest()
	{
		return lastRequest;
	}

	/**
	 * Returns true only when timeout checking is enabled and the idle gap strictly exceeds
	 * sessionTimeout. The gap is measured from lastRequest if touch has ever been called,
	 * otherwise from the first isTimeout call, so a session that is never touched still expires.
	 * Example: sessionTimeout 20000 and lastRequest 1000; timeStamp 21000 gives 20000, which is
	 * not greater, so false, while 21001 gives true.
	 */
	public boolean isTimeout(long timeStamp)
	{
		synchronized(lock)
		{
			// Each break calc leaves the block and reaches return true; falling through hits
			// return false.
			calc:
			{
				// Recorded even when timeoutSession is false, so enabling timeouts later measures
				// from this first poll.
				if (firstCheck == -1)
					firstCheck = timeStamp;

				if (timeoutSession)
				{
					if (lastRequest >= 0)
					{
						if (timeStamp - lastRequest > sessionTimeout)
							break calc;
					}
					else
					{
						if (timeStamp - firstCheck > sessionTimeout)
							break calc;
					}
				}
				return false;
			}

			return true;
		}
	}

	public void setActive(boolean isActive)
	{
		synchronized(lock)
		{
			this.isActive = isActive;
		}
	}

	public boolean isActive()
	{
		boolean v = false;
		synchronized(lock)
		{
			v = isActive;
		}
		return v;
	}

	/**
	 * No-op unless the current thread is a VHostWorkerThread; otherwise it binds that worker
	 * thread to the given application instance.
	 */
	public void setThreadContext(IApplicationInstance appInstance)
	{
		if (Thread.currentThread() instanceof VHostWorkerThread)
		{
			VHostWorkerThread thisVHostWorkerThread = (VHostWorkerThread) Thread.currentThread();
			thisVHostWorkerThread.setAppInstance(appInstance);
		}
	}

	/**
	 * Snapshots stream and appInstance under the lock, then runs each teardown step outside it.
	 * Each step has its own try/catch, so a failure is logged and the remaining steps still run.
	 */
	public void shutdown()
	{
		IMediaStream stream = null;
		IApplicationInstance appInstance = null;
		MediaStreamMap streamMap = null;
		synchronized(lock)
		{
			stream = this.stream;
			appInstance = this.appInstance;
		}
		
		if (appInstance != null)
		{
			streamMap = appInstance.getStreams();
			// Sets the worker thread context before calling into the adapter so the code it runs
			// sees this application instance.
			setThreadContext(appInstance);
		}

		
		try
		{
			if (httpStreamerAdapter != null)
				httpStreamerAdapter.shutdownSession(appInstance, this);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(Base64.equals("", 3));
		}
		
		try
		{
			unlockRepeaterStreams();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(FileChunk.toString(6, ""));
		}
		
		try
		{
			// Play-stop logging happens only if a play was logged; resetting the flag afterwards
			// keeps a second shutdown from logging it again.
			if (stream != null && isPlayLogged())
			{
				// updateLoggingValues needs a numeric sessionId and non-null appInstance and
				// vhost; if it throws, the catch below logs the error and teardown continues.
				updateLoggingValues();
				WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).info(null, stream, FileChunk.toString(1239, ""), "", 200, stream.getName());
				clearLoggingValues();
				setPlayLogged(false);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(Base64.equals("", 116));
		}		

		// Marks the session inactive and detaches the stream before closing it, so concurrent
		// getStream calls return null from here on.
		synchronized(lock)
		{
			isActive = false;
			this.stream = null;
		}
		
		// Stream close, removal from the application and removal from the stream map all happen
		// only when a stream was attached; a session without a stream is not removed from
		// appInstance here.
		if (stream != null)
		{
			try
			{
				stream.close();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(FileChunk.toString(63, ""));
			}

			if (appInstance != null)
			{
				try
				{
					appInstance.removeHTTPStreamerSession(this);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(FileChunk.toString(90, ""));
				}
			}
			
			if (streamMap != null)
			{
				try
				{
					// Global log values are set around removeStream so that any logging during
					// removal carries this session's fields.
					updateLoggingValues();
					streamMap.removeStream(stream.getSrc());
					clearLoggingValues();
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(FileChunk.toString(225, ""));
				}
			}
	
			// Clears the stream's back-reference to this session after every other cleanup step.
			stream.setHTTPStreamerSession(null);
		}
	}

	public IMediaStream getStream()
	{
		return stream;
	}

	public void setStream(IMediaStream stream)
	{
		this.stream = stream;
	}

	public boolean isTimeoutSession()
	{
		boolean v = false;
		synchronized(lock)
		{
			v = timeoutSession;
		}
		return v;
	}

	public void setTimeoutSession(boolean timeoutSession)
	{
		synchronized(lock)
		{
			this.timeoutSession = timeoutSession;
		}
	}

	public int getSessionTimeout()
	{
		int v = 0;
		synchronized(lock)
		{
			v = sessionTimeout;
		}
		return v;
	}

	public void setSessionTimeout(int sessionTimeout)
	{
		synchronized(lock)
		{
			this.sessionTimeout = sessionTimeout;
		}
	}

	public boolean isValidated()
	{
		boolean v = false;
		synchronized(lock)
		{
			v = validated;
		}
		return v;
	}

	protected void setValidated(boolean validated)
	{
		synchronized(lock)
		{
			this.validated = validated;
		}
	}
	
	/**
	 * Atomically reads the flag and sets it to true, returning the old value. The first caller
	 * gets false and should log the play; later callers get true, until setPlayLogged(false)
	 * resets the flag.
	 */
	public boolean checkAndSetPlayLogged()
	{
		boolean v = false;
		synchronized(lock)
		{
			v = isPlayLogged;
			if (!v)
				isPlayLogged = true;
		}
		return v;
	}

	public boolean isPlayLogged()
	{
		boolean v = false;
		synchronized(lock)
		{
			v = isPlayLogged;
		}
		return v;
	}

	public void setPlayLogged(boolean isPlayLogged)
	{
		synchronized(lock)
		{
			this.isPlayLogged = isPlayLogged;
		}
	}

	/**
	 * Does nothing without a stream. Otherwise it clones the stream's current counter and passes
	 * it, with the previous baseline, to ioPerf.addDifference, then stores the clone as the new
	 * baseline. Successive calls therefore cover consecutive intervals, and cloning keeps the
	 * baseline from changing as the live counter grows.
	 */
	public void addIOPerformance(IOPerformanceCounter ioPerf)
	{
		if (stream != null)
		{
			IOPerformanceCounter thisIO = stream.getMediaIOPerformance().clone();
			ioPerf.addDifference(thisIO, totalIOPerformanceLast);
			totalIOPerformanceLast = thisIO;
		}
	}

	/**
	 * Same as addIOPerformance, but it uses its own baseline, so calls to one method do not shift
	 * the intervals seen by the other.
	 */
	public void addIOPerformance2(IOPerformanceCounter ioPerf)
	{
		if (stream != null)
		{
			IOPerformanceCounter thisIO = stream.getMediaIOPerformance().clone();
			ioPerf.addDifference(thisIO, totalIOPerformance2Last);
			totalIOPerformance2Last = thisIO;
		}
	}

	public IHTTPStreamerAdapter getHTTPStreamerAdapter()
	{
		return httpStreamerAdapter;
	}

	public void setHTTPStreamerAdapter(IHTTPStreamerAdapter adapter)
	{
		this.httpStreamerAdapter = adapter;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}
	
	public void setAppInstance(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}

    public int getSessionType()
    {
		return sessionType;
    }

    public void setSessionType(int sessionType)
    {
		this.sessionType = sessionType;
    }
    
    public String getLiveStreamingPacketizer()
    {
    	return liveStreamingPacketizer;
    }
    
    public void setLiveStreamingPacketizer(String packetizer)
    {
    	this.liveStreamingPacketizer = packetizer;
    }

	public String getIpAddress()
	{
		return ipAddress;
	}

	public void setIpAddress(String ipAddress)
	{
		this.ipAddress = ipAddress;
	}
    
    /**
     * Publishes this session's fields as global log values for the next log call;
     * clearLoggingValues must follow because the values are global, not per session. sessionId
     * must parse as an int, or parseInt throws NumberFormatException, and appInstance and vhost
     * must be set.
     */
    public void updateLoggingValues()
    {
		Integer sessionIdInt = new Integer(Integer.parseInt(getSessionId()));
		WMSLoggerFactory.putGlobalLogValue(Base64.equals("", -34), sessionIdInt);
		WMSLoggerFactory.putGlobalLogValue(Base64.equals("", 495), getIpAddress());
		WMSLoggerFactory.putGlobalLogValue(Base64.equals("", 465), "");
		WMSLoggerFactory.putGlobalLogValue(Base64.equals("", 1131), appInstance.getApplication().getName());
		WMSLoggerFactory.putGlobalLogValue(FileChunk.toString(39, ""), appInstance.getName());
		WMSLoggerFactory.putGlobalLogValue(Base64.equals("", 4), getVHost().getName());
		String uriAndQuery = getUri();
		String qs = getQueryStr();
		// The query string is appended only when it is non-empty, so a null or zero-length query
		// leaves the URI unchanged.
		if(qs != null && qs.length() > 0)
		{
			uriAndQuery += "" + qs;
		}

		String ref = getReferrer();
		if (ref == null)
			ref = "";
		ref.replace("", FileChunk.toString(77, ""));
		
		// Built from serverIp and serverPort as set by extractHTTPRequestInfo, and prefixed to
		// both the URI-only and the URI-plus-query values below.
		String hostStr = Base64.equals("", 86) + serverIp + "" + serverPort + "";
		
		WMSLoggerFactory.putGlobalLogValue(Base64.equals("", 273), hostStr + uriAndQuery);
		WMSLoggerFactory.putGlobalLogValue(FileChunk.toString(4, ""), hostStr + getUri());
		WMSLoggerFactory.putGlobalLogValue(FileChunk.toString(-85, ""), hostStr + uriAndQuery);
		WMSLoggerFactory.putGlobalLogValue(Base64.equals("", -27), hostStr + getUri());
		
		WMSLoggerFactory.putGlobalLogValue(FileChunk.toString(-54, ""), streamName);
		
		// Without a query string, query-related keys are removed so they do not carry over from
		// earlier values in the global map.
		if(qs != null)
		{
			WMSLoggerFactory.putGlobalLogValue(Base64.equals("", 25), qs);
			WMSLoggerFactory.putGlobalLogValue(FileChunk.toString(1443, ""), qs);
			WMSLoggerFactory.putGlobalLogValue(FileChunk.toString(55, ""), qs);
		}
		else
		{
			WMSLoggerFactory.removeGlobalLogValue(Base64.equals("", 110));
			WMSLoggerFactory.removeGlobalLogValue(Base64.equals("", 6));
			WMSLoggerFactory.removeGlobalLogValue(FileChunk.toString(105, ""));
		}
		WMSLoggerFactory.putGlobalLogValue(FileChunk.toString(84, ""), referrer);
		WMSLoggerFactory.putGlobalLogValue(FileChunk.toString(-42, ""), userAgent);
		WMSLoggerFactory.putGlobalLogValue(Base64.equals("", 495), serverIp);
		WMSLoggerFactory.putGlobalLogValue(FileChunk.toString(127, ""), serverPort);
		
		// File fields are published only if putFileInfo stored an entry under the current
		// streamName.
		HTTPStreamerFileInfo fileInfo = getFileInfo(streamName);
		if (fileInfo != null)
		{
			WMSLoggerFactory.putGlobalLogValue(FileChunk.toString(1739, ""), fileInfo.getFileName());
			WMSLoggerFactory.putGlobalLogValue(Base64.equals("", 15), fileInfo.getFileExt());
			WMSLoggerFactory.putGlobalLogValue(Base64.equals("", 3), new Long(fileInfo.getFileSize()));
			WMSLoggerFactory.putGlobalLogValue(Base64.equals("", -4), new Double(fileInfo.getFileLength()));
		}
		
		WMSLoggerFactory.putGlobalLogValue(FileChunk.toString(385, ""), new Long(ioPerformanceCounter.getMessagesOutBytes()));
		WMSLoggerFactory.putGlobalLogValue(Base64.equals("", 3), new Long(ioPerformanceCounter.getMessagesInBytes()));
		// Elapsed time is divided by 1000, so a timer reading of 2500 is logged as 2.5.
		WMSLoggerFactory.putGlobalLogValue(Base64.equals("", 6), new Double((double)elapsedTime.getTime() / (double)1000));
		WMSLoggerFactory.putGlobalLogValue(Base64.equals("", 6), new Long(streamPosition));
		
	}
    
    /**
     * Removes global log values after a log call that used updateLoggingValues, so they do not
     * leak into unrelated log lines.
     */
    public void clearLoggingValues()
    {
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.toString(21, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.equals("", 3));
		WMSLoggerFactory.removeGlobalLogValue(Base64.equals("", 188));
		WMSLoggerFactory.removeGlobalLogValue(Base64.equals("", -47));
		WMSLoggerFactory.removeGlobalLogValue(Base64.equals("", -5));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.toString(3, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.equals("", 16));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.toString(79, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.equals("", 6));
		WMSLoggerFactory.removeGlobalLogValue(Base64.equals("", -9));
		WMSLoggerFactory.removeGlobalLogValue(Base64.equals("", 181));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.toString(3, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.toString(66, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.toString(-4, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.equals("", 6));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.toString(5, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.toString(15, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.equals("", 177));
		WMSLoggerFactory.removeGlobalLogValue(Base64.equals("", 5));
		WMSLoggerFactory.removeGlobalLogValue(Base64.equals("", 759));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.toString(6, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.equals("", 5));
		WMSLoggerFactory.removeGlobalLogValue(Base64.equals("", 150));
		WMSLoggerFactory.removeGlobalLogValue(Base64.equals("", 210));
		WMSLoggerFactory.removeGlobalLogValue(Base64.equals("", 7));
    }

	public int getSessionProtocol()
	{
		return sessionProtocol;
	}

	public void setSessionProtocol(int sessionProtocol)
	{
		this.sessionProtocol = sessionProtocol;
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

	public String getUserAgent()
	{
		return userAgent;
	}
	
	public void setUserAgent(String userAgent)
	{
		this.userAgent = userAgent;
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
	 * The accept flag is read and written without the lock, unlike the other session flags.
	 */
	public void rejectSession()
	{
		this.acceptSession = false;
	}
	
	public void acceptSession()
	{
		this.acceptSession = true;
	}

	public boolean isAcceptSession()
	{
		return acceptSession;
	}
	
	public void setAcceptSession(boolean acceptSession)
	{
		this.acceptSession = acceptSession;
	}

	public String getCookieStr()
	{
		return cookieStr;
	}

	public void setCookieStr(String cookieStr)
	{
		this.cookieStr = cookieStr;
	}
	
	/**
	 * Copies request data into the session. The referrer comes from one header and the host from
	 * another. If the host carries a port separator, the text after it is parsed as the port; a
	 * failed parse keeps req.getServerPort(). The request string is URL-decoded before the query
	 * is split off, so the stored query is already decoded. The client address comes from
	 * req.getRemoteAddr().
	 */
	public void extractHTTPRequestInfo(IHTTPRequest req)
	{
		setReferrer(req.getHeader(FileChunk.toString(81, "")));
		
		String serverIp = req.getHeader(FileChunk.toString(663, ""));
		int serverPort = req.getServerPort();
		
		if (serverIp != null)
		{
			int pos = serverIp.indexOf("");
			if (pos >= 0)
			{
				try
				{
					// A non-numeric port is ignored and serverPort keeps the value from
					// req.getServerPort(); the host is still cut at the separator.
					serverPort = Integer.parseInt(serverIp.substring(pos+1));
				}
				catch(Exception e){}
				
				serverIp = serverIp.substring(0, pos);
			}
			
		}
	
		setServerIp(serverIp);
		setServerPort(serverPort);

		String requestStr = req.getHeader(FileChunk.toString(40, ""));
		String queryStr = null;

		if (requestStr != null)
		{
			requestStr = HTTPStreamerUtils.urlDecode(requestStr);
			int pos = requestStr.indexOf("");
			
			// Requires pos > 0, unlike the host split above, so a separator at index 0 leaves the
			// whole string as the URI and the query null.
			if (pos > 0)
			{
				queryStr = requestStr.substring(pos+1);
				requestStr = requestStr.substring(0, pos);
			}	
		}
		
		setUri(requestStr);
		setQueryStr(queryStr);
		setUserAgent(req.getHeader(FileChunk.toString(5, "")));
		setCookieStr(req.getHeader(FileChunk.toString(195, "")));
		setIpAddress(req.getRemoteAddr());

		// putAll merges into the existing map, so headers from earlier calls stay unless the same
		// key is overwritten.
		this.httpHeaders.putAll(req.getHeaderMap());
	}
	
	/**
	 * Copies every user-set header onto the response while holding the lock, so a concurrent
	 * setUserHTTPHeader cannot alter the map mid-iteration.
	 */
	public void addUserHTTPHeaders(IHTTPResponse resp)
	{
		synchronized(lock)
		{	
			if (userHTTPHeaders.size() > 0)
			{
				Iterator<String> keys = userHTTPHeaders.keySet().iterator();
				while(keys.hasNext())
				{
					String key = keys.next();
					String value = userHTTPHeaders.get(key);
					resp.setHeader(key, value);
				}
			}
		}
	}
	
	public void setUserHTTPHeader(String key, String value)
	{
		synchronized(lock)
		{
			userHTTPHeaders.put(key, value);
		}
	}
	
	/**
	 * Returns a copy taken under the lock, so callers can iterate it freely and their changes do
	 * not affect the session.
	 */
	public Map<String, String> getUserHTTPHeaders()
	{
		Map<String, String> headers = null;
		synchronized(lock)
		{
			headers = new HashMap<String, String>();
			headers.putAll(userHTTPHeaders);
		}
		return headers;
	}
	
	/**
	 * Returns a copy of the request headers; httpHeaders itself is not guarded by lock.
	 */
	public Map<String, String> getHTTPHeaderMap()
	{
		Map<String, String> headers = new HashMap<String, String>();
		
		headers.putAll(httpHeaders);
		
		return headers;
	}
	
	/**
	 * Looks up the key exactly as given, whereas getHTTPIntHeader lowercases it first.
	 */
	public String getHTTPHeader(String key)
	{
		return httpHeaders.get(key);
	}
	
	/**
	 * Lowercases the key, looks it up and parses the value; a missing header or non-numeric text
	 * returns 0. Example: a value of 42 returns 42, and abc returns 0.
	 */
	public int getHTTPIntHeader(String key)
	{
		int val = 0;
		try
		{
			String value = httpHeaders.get(key.toLowerCase());
			if (value == null)
				return 0;
			val = Integer.parseInt(value);
		}
		catch (Exception e)
		{
		}
		return val;
	}
	
	public Set<String> getHTTPHeaderNames()
	{
		Set<String> headers = new HashSet<String>();
		headers.addAll(this.httpHeaders.keySet());
		return headers;
	}

	public HTTPStreamerStreamNameParts getStreamNameParts(String streamName)
	{
		synchronized(streamNamePartMap)
		{
			return streamNamePartMap.get(streamName);
		}
	}
	
	public boolean containsStreamNameParts(String streamName)
	{
		synchronized(streamNamePartMap)
		{
			return streamNamePartMap.containsKey(streamName);
		}
	}
	
	public void putStreamNameParts(String streamName, HTTPStreamerStreamNameParts streamNameParts)
	{
		synchronized(streamNamePartMap)
		{
			streamNamePartMap.put(streamName, streamNameParts);
		}
	}

	public long getStreamPosition()
	{
		return streamPosition;
	}

	public void setStreamPosition(long streamPosition)
	{
		this.streamPosition = streamPosition;
	}

	public IOPerformanceCounter getIOPerformanceCounter()
	{
		return ioPerformanceCounter;
	}

	public HTTPStreamerFileInfo getFileInfo(String streamName)
	{
		HTTPStreamerFileInfo fileInfo = null;
		synchronized(lock)
		{
			fileInfo = fileInfoMap.get(streamName);
		}
		return fileInfo;
	}

	public void putFileInfo(String streamName, HTTPStreamerFileInfo fileInfo)
	{
		synchronized(lock)
		{
			fileInfoMap.put(streamName, fileInfo);
		}
	}

	public boolean isFileInfo(String streamName)
	{
		boolean v = false;
		
		synchronized(lock)
		{
			v = fileInfoMap.containsKey(streamName);
		}
		return v;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public String getStreamExt()
	{
		return streamExt;
	}

	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}

	public boolean isValidStreamDomainStr(String str)
	{
		synchronized(streamDomainStrSet)
		{
			return streamDomainStrSet.contains(str);
		}
	}

	/**
	 * Copies the set under its monitor, then joins the entries with a separator outside it so
	 * string building does not hold the lock; entry order follows HashSet iteration.
	 */
	public String validStreamDomainToString()
	{
		List<String> domainStr = new ArrayList<String>();
		synchronized(streamDomainStrSet)
		{
			domainStr.addAll(streamDomainStrSet);
		}
		
		String str = "";
		for(String thisStr: domainStr)
		{
			if (str.length() > 0)
			{
				str += "";
			}
			str += thisStr;
		}
		return str;
	}
	
	public boolean containsStreamDomainStr(String str)
	{
		boolean v = false;
		synchronized(streamDomainStrSet)
		{
			v = streamDomainStrSet.contains(str);
		}
		return v;
	}

	public void removeStreamDomainStr(String str)
	{
		synchronized(streamDomainStrSet)
		{
			streamDomainStrSet.remove(str);
		}
	}

	/**
	 * Converts each name to a key with getStreamDomainStr and the current appInstance, so
	 * appInstance must be set before this is called.
	 */
	public void addStreamDomainStrs(List<String> streams)
	{
		synchronized(streamDomainStrSet)
		{
			for(String streamName: streams)
			{
				String domainStr = getStreamDomainStr(appInstance, streamName);
				streamDomainStrSet.add(domainStr);
			}
		}
	}

	public void addStreamDomainStr(String str)
	{
		synchronized(streamDomainStrSet)
		{
			streamDomainStrSet.add(str);
		}
	}
	
	public ElapsedTimer getElapsedTime()
	{
		return elapsedTime;
	}
	
	public String getTimeRunning()
	{
		return elapsedTime.getTimeString();
	}
	
	public double getTimeRunningSeconds()
	{
		return elapsedTime.getTimeSeconds();
	}
	
	public WMSProperties getProperties()
	{
		return properties;
	}

	public String getUserQueryStr()
	{
		return userQueryStr;
	}

	public void setUserQueryStr(String userQueryStr)
	{
		this.userQueryStr = userQueryStr;
	}

	
	public void setDvrSessionInfo(DvrSessionInfo info)
	{
		this.dvrSessionInfo = info;
	}
	
	public DvrSessionInfo getDvrSessionInfo()
	{
		return dvrSessionInfo;
	}
	
	public long getPlayStart()
	{
		return playStart;
	}

	public void setPlayStart(long playStart)
	{
		this.playStart = playStart;
	}

	public long getPlayDuration()
	{
		return playDuration;
	}

	public void setPlayDuration(long playDuration)
	{
		this.playDuration = playDuration;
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
	 * Keeps the current redirectSessionCode, which is 302 unless set otherwise.
	 */
	public void redirectSession(String location)
	{
		this.redirectSession = true;
		this.redirectSessionURL = location;
	}

	public void redirectSession(String location, int code)
	{
		this.redirectSession = true;
		this.redirectSessionURL = location;
		this.redirectSessionCode = code;
	}
	
	/**
	 * Formats the current time in GMT with fastDateFormat and appends a fixed suffix;
	 * doSessionRedirect uses this for the date header.
	 */
	public String getHTTPDate()
	{
		return fastDateFormat.format(new Date()) + FileChunk.toString(945, "");
	}
	
	public byte[] getRedirectSessionBody()
	{
		return redirectSessionBody;
	}


	public void setRedirectSessionBody(byte[] redirectSessionBody)
	{
		this.redirectSessionBody = redirectSessionBody;
	}

	public String getRedirectSessionContentType()
	{
		return redirectSessionContentType;
	}

	public void setRedirectSessionContentType(String redirectSessionContentType)
	{
		this.redirectSessionContentType = redirectSessionContentType;
	}

	/**
	 * Writes the redirect response. The location and content-type headers are set only when
	 * non-null, then user headers, the date and the status code are set, and the body is written
	 * last if present. Any exception is caught and logged with its message, so callers do not see
	 * failures.
	 */
	public void doSessionRedirect(IHTTPResponse resp)
	{
		try
		{
			String redirectURL = getRedirectSessionURL();
			if (redirectURL != null)
				resp.setHeader(FileChunk.toString(153, ""), redirectURL);
			
			String contentType = getRedirectSessionContentType();
			if (contentType != null)
				resp.setHeader(Base64.equals("", 15), contentType);
			
			addUserHTTPHeaders(resp);
			resp.setHeader(FileChunk.toString(345, ""), getHTTPDate());
			resp.setResponseCode(getRedirectSessionCode());
			if(redirectSessionBody != null)
				resp.getOutputStream().write(redirectSessionBody);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(FileChunk.toString(40, "") + e.toString());
		}
	}
}
