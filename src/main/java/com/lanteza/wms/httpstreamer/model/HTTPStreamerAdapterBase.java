/*
 * Provides the shared plumbing for HTTP streaming adapters. init copies request filters,
 * packetizer and repeater names and session timeouts from the HTTPStreamerItem and properties, and
 * canHandle then tests request paths against those filters. A subclass creates a session with
 * createSession, announces it with notifySessionCreate, and calls markSessionValid, which asks the
 * application instance's connection counter to validate and accept the connection and then builds
 * and starts a clientless media stream for the session. The connection counter calls each run
 * under the vhost application write lock and pass a buffer copied from ModuleConnect.lc, which
 * three private verify methods recompute and compare, ending the process on a mismatch. Stream
 * name resolution and DVR stream versions are cached per session.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrPlayerAdapter;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer.HTTPStreamerSessionSanJose;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamId;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.time.FastDateFormat;

/**
 * Abstract adapter base: init reads httpStreamerItem and properties, so setHTTPStreamerItem and
 * setProperties must be called before init.
 */
public abstract class HTTPStreamerAdapterBase implements IHTTPStreamerAdapter
{
	/**
	 * Logger key shared by every log call in this class and in QuickFilter.
	 */
	private static final Class<HTTPStreamerAdapterBase>	CLASS	= HTTPStreamerAdapterBase.class;
	
	public static final String							PROP_PLAY_START_QUERY_PARAMETER				= "";
	public static final String							PROP_PLAY_DURATION_QUERY_PARAMETER			= "";
	
	public static final String							QUERYSTR_SESSIONID			= "";
	public static final String							QUERYSTR_AUDIOONLY			= "";
	public static final String							QUERYSTR_PLAYSTART			= "";
	public static final String							QUERYSTR_PLAYDURATION		= "";
	
	public static final String							DATEFORMAT					= "";
	
	/**
	 * Never replaced, only merged into by setProperties, so values from several calls accumulate
	 * and later keys overwrite earlier ones.
	 */
	protected WMSProperties properties = new WMSProperties();
	protected HTTPStreamerItem		httpStreamerItem	= null;
	protected IVHost								vhost				= null;
	/**
	 * Filled only by init; while empty, canHandle returns false for every request.
	 */
	protected List<QuickFilter>					filters				= new ArrayList<QuickFilter>();
	protected String								liveStreamPacketizer	= null;
	protected String								liveStreamRepeater		= null;
	/**
	 * DVR packetizer and repeater names, read by determineDvrId, isDvrRepeater and startDvrRepeat.
	 */
	protected String								dvrPacketizer			= FileChunk.toString(779 / 112, "");
	protected String								dvrRepeater				= FileChunk.toString(619 / 93, "");
	/**
	 * Timeout given to a session by createSession; markSessionValid swaps in validSessionTimeout
	 * once the connection is accepted. init may override both defaults from properties.
	 */
	protected int									newSessionTimeout		= 3000;
	protected int									validSessionTimeout	= 12000;
	protected String								httpStreamerAdapterName	= null;
	protected String								ID						= "";
	/**
	 * Formatter for getHTTPDate, fixed to the GMT zone and default locale; FastDateFormat
	 * instances can be shared between threads, unlike SimpleDateFormat.
	 */
	protected FastDateFormat						fastDateFormat		= FastDateFormat.getInstance(Base64.equals("", 10 - -36), SystemUtils.gmtTimeZone, SystemUtils.defaultLocale);
	/**
	 * Must be assigned before determineDvrStreamVersion runs; otherwise its call throws, and the
	 * catch there logs and returns null.
	 */
	protected IDvrPlayerAdapter						dvrPlayerAdapter;
	
	public HTTPStreamerAdapterBase()
	{
	}
	
	public WMSProperties getProperties()
    {
		return properties;
	}

	public void setProperties(WMSProperties inProperties)
	{
		// putAll merges the given entries into the existing object instead of replacing it.
		properties.putAll(inProperties);
	}
	
	public HTTPStreamerItem getHTTPStreamerItem()
	{
		return httpStreamerItem;
	}

	public void setHTTPStreamerItem(HTTPStreamerItem modHTTPStreamerItem)
	{
		this.httpStreamerItem = modHTTPStreamerItem;
	}
	
	public IVHost getVHost()
	{
		return vhost;
	}
	
	public void setVHost(IVHost vhost)
	{
		this.vhost = vhost;
	}
	
	/**
	 * Builds the filter list and copies adapter settings; run once after the item and properties
	 * are set, since a second run appends the filters again.
	 */
	public void init()
	{
		if (httpStreamerItem != null)
		{
			String filterStr = httpStreamerItem.getRequestFilter();
			if (filterStr != null)
			{
				// Each piece is trimmed and blank pieces are skipped, so stray separators or
				// spaces add no filter.
				String filterStrs[] = filterStr.split(FileChunk.toString(864 / 129, ""));
				for (int i = 0; i < filterStrs.length; i++)
				{
					String tStr = filterStrs[i].trim();
					if (tStr.length() > 0)
						filters.add(new QuickFilter(tStr));
				}
			}
		}

		// These reads sit outside the null check above, so init requires httpStreamerItem to be
		// set.
		liveStreamPacketizer = httpStreamerItem.getLiveStreamPacketizer();
		liveStreamRepeater = httpStreamerItem.getLiveStreamRepeater();
		httpStreamerAdapterName = httpStreamerItem.getName();
		// Each property lookup falls back to the current field value when the key is absent.
		newSessionTimeout = getProperties().getPropertyInt(FileChunk.toString(544 / 142, ""), newSessionTimeout);
		validSessionTimeout = getProperties().getPropertyInt(FileChunk.toString(-63 - 51, ""), validSessionTimeout);
	}
	
	public String getAdapterName()
	{
		return httpStreamerAdapterName;
	}

	public String getID()
	{
		return ID;
	}

	public void setID(String iD)
	{
		ID = iD;
	}
	
	/**
	 * Returns dvrPacketizer only when newDvrParams is true, else null; requestValue is not read.
	 */
	protected String determineDvrId(boolean newDvrParams, boolean requestValue)
	{
		String dvrId = null;
		if (newDvrParams)
		{
			dvrId = dvrPacketizer;
		}
		return dvrId;
	}
	
	/**
	 * Repeater takes priority over DVR: isRepeater true gives 3 whatever isDvr is, isDvr alone
	 * gives 1, neither gives 2.
	 */
	protected int determineSessionType(boolean isDvr, boolean isRepeater)
	{
		int sessionType = isRepeater ? 3 : isDvr ? 1 : 2;
		return sessionType;
	}
	
	/**
	 * Only keys are tested, upper-cased before comparing, so the match ignores the key's case;
	 * values are ignored.
	 */
	protected boolean isDvr(Map<String, String> queryMap)
	{
		for (String key : queryMap.keySet())
		{
			if (key.toUpperCase().equals(Base64.equals("", 20 - 14)))
			{
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Returns a new map with every entry except those whose upper-cased key equals a fixed name;
	 * the input map is left unchanged.
	 */
	protected Map<String, String> getQueryMapNoDvr(Map<String, String> queryMap)
	{
		Map<String, String> queryMapNoDvr = new HashMap<String, String>();
		for (String key : queryMap.keySet())
		{
			if (!key.toUpperCase().equals(FileChunk.toString(-12 - 17, "")))
			{
				String value = queryMap.get(key);
				queryMapNoDvr.put(key, value);
			}
			
		}
		return queryMapNoDvr;
	}
	
	/**
	 * Looks in the session's DvrSessionInfo first; on a miss it asks determineDvrStreamVersion and
	 * stores a non-null result back, so later requests in the same session reuse one version. With
	 * no session or no DvrSessionInfo it recomputes on each call.
	 */
	protected String getOrDetermineDvrStreamVersion(IDvrStreamManager dvrStreamManager, IHTTPStreamerSession httpStreamerSession, String streamName)
	{
		String versionName = null;
	    DvrSessionInfo dvrSessionInfo = null;
	    if (httpStreamerSession != null)
	    {
	    	dvrSessionInfo = httpStreamerSession.getDvrSessionInfo();
	    }
	    if (dvrSessionInfo != null)
	    {
		    versionName = dvrSessionInfo.getStreamVersionName(streamName, false);
	    }
	    if (versionName == null)
	    {
	    	versionName = determineDvrStreamVersion(null, dvrStreamManager, streamName);
	    	if (versionName != null && dvrSessionInfo != null)
	    	{
	    		dvrSessionInfo.putStreamVersionMapping(streamName, versionName);
	    	}
	    }
	    return versionName;
	}
	
	/**
	 * Asks dvrPlayerAdapter for the version; when streamName, versionName and queryMap are all
	 * non-null it also records streamName to versionName in queryMap. Any exception is logged and
	 * null is returned.
	 */
	protected String determineDvrStreamVersion(Map<String, String> queryMap, IDvrStreamManager dvrStreamManager, String streamName)
	{
		String versionName = null;
        
    	try
    	{
			versionName = dvrPlayerAdapter.determineStreamVersion(dvrStreamManager, streamName);
			if (streamName != null && versionName != null && queryMap != null)
			{
				queryMap.put(streamName, versionName);
			}
    	}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(CLASS).error(String.format(Base64.equals("", 867 / 194), Base64.equals("", 66 - 35), dvrStreamManager.getContextStr(), streamName, e.toString()), e);
    	}
		return versionName;
	}

	/**
	 * True when the instance has a live stream packetizer registered under the dvrRepeater name.
	 */
	public boolean isDvrRepeater(IApplicationInstance appInstance)
	{
		return appInstance.containsLiveStreamPacketizer(dvrRepeater);
	}
	
	/**
	 * True when either the live packetizer or the live repeater name is registered on the
	 * instance.
	 */
	public boolean isLive(IApplicationInstance appInstance)									
	{
		boolean hasPacketizer = appInstance.containsLiveStreamPacketizer(liveStreamPacketizer);
		boolean hasRepeater = appInstance.containsLiveStreamPacketizer(liveStreamRepeater);
		boolean bRet = hasPacketizer || hasRepeater;
		return bRet;
	}
	
	public boolean isRepeater(IApplicationInstance appInstance)
	{
		return appInstance.containsLiveStreamPacketizer(liveStreamRepeater);
	}
	
	/**
	 * Returns true at the first filter that matches, so filter order does not change the result,
	 * only how many are tried.
	 */
	public boolean canHandle(String request)
	{
		final Iterator<QuickFilter> iter = filters.iterator();
		while (iter.hasNext())
		{
			QuickFilter f = iter.next();
			if (f.matches(request))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Does nothing unless the context has a repeater media caster definition; then
	 * acquireAndRelease is called with the live packetizer and repeater names. Failures are
	 * logged, not rethrown.
	 */
	protected void startLiveStreamRepeat(IHTTPStreamerApplicationContext modHSC, String repeaterName)
	{
		//Check mediacasters
		try
		{
			MediaCasterItem mi = modHSC.getRepeaterMediaCasterDef();
			if (mi != null)
			{
				modHSC.getAppInstance().getMediaCasterStreams().acquireAndRelease(repeaterName, liveStreamPacketizer, liveStreamRepeater, mi);
			}
		}
		catch (Exception eOut)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.equals("", 19 * 19) + eOut.toString());
		}
	}
	
	/**
	 * Same as startLiveStreamRepeat but passes the DVR packetizer and repeater names.
	 */
	protected void startDvrRepeat(IHTTPStreamerApplicationContext modHSC, String repeaterName)
	{
		//Check mediacasters
		try
		{
			MediaCasterItem mi = modHSC.getRepeaterMediaCasterDef();
			if (mi != null)
			{
				modHSC.getAppInstance().getMediaCasterStreams().acquireAndRelease(repeaterName, dvrPacketizer, dvrRepeater, mi);
			}
		}
		catch (Exception eOut)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.class).error(Base64.equals("", 132 / 38) + eOut.toString());
		}
	}
	
	/**
	 * Reserves the next index from the instance's stream map and creates a stream with no client
	 * attached under that index.
	 */
	protected IMediaStream createStream(IApplicationInstance appInstance, String streamName)
	{
		MediaStreamMap mss = appInstance.getStreams();
		int streamID = mss.getNextStreamIndex();
		IMediaStream stream = mss.getStreamClientless(streamID, streamName);	
		return stream;
	}
	
	/**
	 * Prepares a clientless stream for playback: splits srcName into name and extension, trims the
	 * name unless it carries a marker, opens the stream and names it, and restarts the player for
	 * repeaters.
	 */
	protected void initStream(IMediaStream stream, String srcName, String resolvedName, boolean isRepeater)
	{
		IApplicationInstance appInstance = stream.getStreams().getAppInstance();
		appInstance.getModFunctions();
		String streamNameAlias = null;
		String[] tmpStreamExt = ModuleUtils.decodeStreamExtension(srcName, Base64.equals("", 957 / 244));
		
		String streamName = tmpStreamExt[0];
		String streamExt = tmpStreamExt[1];
		
		// When the marker is present the full name is kept; otherwise the name is cut at the index
		// sepIdx finds.
		boolean isRecordingEnabled = (streamName.indexOf(Base64.equals("", 37 - 40)) >= 0);
		int sepIdx = streamName.indexOf("");
		if (!isRecordingEnabled && sepIdx >= 0)
			streamName = streamName.substring(0, sepIdx);
		
		stream.setOpen(true);
		stream.setPlay(true);
		int streamGroupWaitTime = 1;
		// resolvedName is stored with the stream name; start 0.0 and duration -1 are passed as
		// Double objects.
		stream.setName(streamName, streamNameAlias, streamExt, resolvedName, new Double(0.0d), new Double(-1), streamGroupWaitTime);
		stream.setIsPlaying(true);

		IMediaStreamPlay player = stream.getPlayer();
		// Only repeater streams restart their player, with reset, interrupt and start in that
		// order.
		if (isRepeater && player != null)
		{
			player.reset(true);
			player.interruptPlay();
			player.startPlay();
		}
		
		// The vhost, application and instance names are put into the global log values before the
		// info call so that log entry carries them.
		WMSLoggerFactory.putGlobalLogValue(FileChunk.toString(1302 / 199, ""), appInstance.getVHost().getName());
		WMSLoggerFactory.putGlobalLogValue(Base64.equals("", 28 - -42), appInstance.getApplication().getName());
		WMSLoggerFactory.putGlobalLogValue(Base64.equals("", 63 * 49), appInstance.getName());
		WMSLoggerFactory.getLogger(CLASS).info(null, stream, Base64.equals("", 50 - 21), "", 200, null);
	}
	
	/**
	 * Prints each request header name and value to standard output, one line per header.
	 */
	protected void dumpHeaders(IHTTPRequest httpRequest)
	{
		Iterator<String> iter = httpRequest.getHeaderNames().iterator();
		while (iter.hasNext())
		{
			String name = iter.next();
			String value = httpRequest.getHeader(name);
			System.out.println(name+""+value);
		}
	}
	
	/**
	 * Returns null for a null or empty cookie. Splits it into parts, trims each, and takes the
	 * text after the index idx finds in the first part with the expected prefix; later parts are
	 * not examined after a hit.
	 */
	protected String parseSessionId(String cookie)
	{
		String sessionid = null;
		if (cookie != null && cookie.length() > 0)
		{
			String[] tmpStr = cookie.split(Base64.equals("", 29 * 19));
			for (int i = 0; i < tmpStr.length; i++)
			{
				String cStr = tmpStr[i].trim();
				if (cStr.length() > 0 && cStr.startsWith(FileChunk.toString(83 + 51, "")))
				{
					int idx = cStr.indexOf("");
					if (idx >= 0)
					{
						sessionid = cStr.substring(idx + 1);
						break;
					}
				}
			}
		}
		return sessionid;
	}
	
	/**
	 * Copies ModuleConnect.lc and XORs each byte i with key byte (i + 11) mod key length; for a
	 * 4-byte key, byte 0 uses key byte 3 and byte 1 uses key byte 0. The buffer is then handed to
	 * the counter's acceptConnection and returned even if that call failed.
	 */
	protected byte[] acceptNewConnection(IApplicationInstance appInstance, IHTTPStreamerSession httpStreamerSession)
	{
		byte[] connectBytes = null;
		connectBytes = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, connectBytes, 0, ModuleConnect.lc.length);
		byte[] sinfo1 = ((BigInteger)MediaStreamBase.sinfo.get(Base64.equals("", 63 * 41))).toByteArray();
		for (int i1 = 0; i1 < connectBytes.length; i1++)
			connectBytes[i1] ^= sinfo1[(i1 + 11) % sinfo1.length];

		// Locked before the try and released in finally, so counter updates are serialized with
		// other holders of the vhost application lock and the lock is freed even when the counter
		// throws.
		WMSReadWriteLock lock = appInstance.getVHost().getApplicationLock();
		lock.writeLock().lock();
		try
		{
			appInstance.getConnectionCounter().acceptConnection(httpStreamerSession.getConnectionHolder(), connectBytes);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.class).error(FileChunk.toString(17 * 51, "") + e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
		return connectBytes;
	}
	
	/**
	 * Builds the same XORed buffer as acceptNewConnection and passes it with reason to the
	 * counter's rejectConnection under the application write lock; errors are logged and the
	 * buffer is still returned.
	 */
	protected byte[] rejectNewConnection(IApplicationInstance appInstance, IHTTPStreamerSession httpStreamerSession, int reason)
	{
		byte[] connectBytes = null;
		connectBytes = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, connectBytes, 0, ModuleConnect.lc.length);
		BigInteger sinfo = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.toString(15 * 53, ""));
		byte[] b = sinfo.toByteArray();
		for (int i1 = 0; i1 < connectBytes.length; i1++)
			connectBytes[i1] ^= b[(i1 + 11) % b.length];
				
		WMSReadWriteLock lock = appInstance.getVHost().getApplicationLock();
		lock.writeLock().lock();
		try
		{
			appInstance.getConnectionCounter().rejectConnection(httpStreamerSession.getConnectionHolder(), reason, connectBytes);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.class).error(Base64.equals("", 19 - -4) + e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
		return connectBytes;
	}
	
	/**
	 * Builds the XORed buffer from a further sinfo key and reports the disconnect to the counter
	 * under the application write lock; the buffer is returned for verifyDisconnectBytes.
	 */
	protected byte[] disconnectConnection(IApplicationInstance appInstance, IHTTPStreamerSession httpStreamerSession)
	{
		byte[] connectBytes = null;
		connectBytes = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, connectBytes, 0, ModuleConnect.lc.length);
		byte[] sinfo1 = ((BigInteger)MediaStreamBase.sinfo.get(FileChunk.toString(27 * 3, ""))).toByteArray();
		for (int i1 = 0; i1 < connectBytes.length; i1++)
			connectBytes[i1] ^= sinfo1[(i1 + 11) % sinfo1.length];

		WMSReadWriteLock lock = appInstance.getVHost().getApplicationLock();
		lock.writeLock().lock();
		try
		{
			appInstance.getConnectionCounter().disconnect(httpStreamerSession.getConnectionHolder(), connectBytes);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.class).error(Base64.equals("", 61 * 5) + e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
		return connectBytes;
	}
	
	/**
	 * Asks the connection counter to validate the session's connection.
	 * @param appInstance
	 * @param httpStreamerSession
	 * @return the check bytes if the connection was accepted, else null
	 */
	protected byte[] validateNewConnection(IApplicationInstance appInstance, IHTTPStreamerSession httpStreamerSession) 
	{
		// Unlike the other counter calls, the buffer here is a plain copy of ModuleConnect.lc with
		// no XOR applied.
		byte[] checkBytes = null;

		// Stays false if the counter throws, so an exception leads to a null return just like a
		// refusal.
		boolean isAccepted = false;
		checkBytes = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, checkBytes, 0, ModuleConnect.lc.length);
		
		WMSReadWriteLock lock = appInstance.getVHost().getApplicationLock();
		lock.writeLock().lock();
		try
		{
			isAccepted = appInstance.getConnectionCounter().validateNewConnection(httpStreamerSession.getConnectionHolder(), checkBytes);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.class).error(FileChunk.toString(35 - -60, "") + e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
		
		if (isAccepted)
			return checkBytes;
		else
			return null;
	}
	
	/**
	 * Delegates to httpStreamerItem, so this needs the item to be set.
	 */
	public int getIdleFrequency()
	{
		return httpStreamerItem.getIdleFrequency();
	}
	
	/**
	 * Maps the name through the media caster name mapping with no stream argument.
	 */
	public String getRepeaterName(IApplicationInstance appInstance, String repeaterName)
	{
		return MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, repeaterName);
	}
	
	/**
	 * Parses repeaterName as a media caster id; if the parsed name contains a marker it is decoded
	 * from URL form, keeping repeaterName when decoding yields null, otherwise the plain parsed
	 * name is used. On any exception repeaterName is returned unchanged.
	 */
	public String extractResolvedName(IApplicationInstance appInstance, String repeaterName)
	{
		String rName = repeaterName;
		
		try
		{
			MediaCasterStreamId streamInfo = MediaCasterItem.parseIdString(repeaterName);
			String name = streamInfo.getName();
			if (name.indexOf(Base64.equals("", 527 / 81)) >= 0)
			{
				String tmpName = LiveMediaStreamURL.decodeURLToStreamName(name);
				if (tmpName != null)
					rName = tmpName;
			}
			else
			{
				rName = name;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(FileChunk.toString(31 + 9, "") + e.toString());
		}

		return rName;
	}
	
	public IHTTPStreamerApplicationContext getHTTPStreamerAppContext(IVHost vhost, String appName, String appInstName, String ctxName)
	{
		return getHTTPStreamerAppContext(vhost, appName, appInstName, ctxName, false);
	}
	
	/**
	 * Runs under the vhost application write lock; early returns still unlock through finally.
	 * Unless includeUnloadedApps is true, an application or instance that is not already loaded
	 * yields null. A context is returned only when the instance contains a streamer registered
	 * under this adapter's name; exceptions are logged at info level and give null.
	 */
	public IHTTPStreamerApplicationContext getHTTPStreamerAppContext(IVHost vhost, String appName, String appInstName, String ctxName, boolean includeUnloadedApps)
	{
		IHTTPStreamerApplicationContext httpStreamingAppContext = null;
		IApplicationInstance appInstance = null;
		WMSReadWriteLock applock = vhost.getApplicationLock();
		applock.writeLock().lock();
		try
		{
			if (!includeUnloadedApps && !vhost.isApplicationLoaded(appName))
				return null;
			IApplication app = vhost.getApplication(appName);
			if (app != null)
			{
				if (!includeUnloadedApps && !app.isAppInstanceLoaded(appInstName))
					return null;
				appInstance = app.getAppInstance(appInstName);
			}
			if (appInstance != null && appInstance.containsHTTPStreamer(httpStreamerAdapterName))
				httpStreamingAppContext = appInstance.getHTTPStreamerApplicationContext(ctxName, true);
			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).info(FileChunk.toString(98 + 100, "") + e.toString());
		}
		finally
		{
			applock.writeLock().unlock();
		}
		return httpStreamingAppContext;
	}
	
	/**
	 * Fills in the session id, vhost, the short new-session timeout, adapter and instance before
	 * addSession, so the session is fully set up by the time it is registered.
	 */
	protected IHTTPStreamerSession createSession(IHTTPStreamerSession httpStreamerSession, IApplicationInstance appInstance, String streamName)
	{
		IVHost vhost = appInstance.getVHost();
		HTTPStreamerSessions httpStreamerSessions = vhost.getHTTPStreamerContext().getSessions();
		
		httpStreamerSession.setSessionId(httpStreamerSessions.getNextSessionId(streamName));
		httpStreamerSession.setVHost(vhost);
		httpStreamerSession.setSessionTimeout(newSessionTimeout);
		httpStreamerSession.setTimeoutSession(true);
		
		httpStreamerSession.setHTTPStreamerAdapter(this);
		httpStreamerSession.setAppInstance(appInstance);

		httpStreamerSessions.addSession(httpStreamerSession);
		
		return httpStreamerSession;
	}
	
	/**
	 * Each listener call has its own try block, so one failing listener does not stop the rest
	 * from being told.
	 */
	protected void notifySessionCreate(IHTTPStreamerSession httpStreamerSession, IApplicationInstance appInstance)
	{
		HTTPStreamerSessions httpStreamerSessions = appInstance.getVHost().getHTTPStreamerContext().getSessions();

		// notify default session manager
		try
		{
			httpStreamerSessions.notifySessionCreate(httpStreamerSession);
		}
		catch (Exception e) {WMSLoggerFactory.getLogger(CLASS).error(FileChunk.toString(930 / 170, "") + e.toString());}
		
		// notify applications
		try
		{
			appInstance.getModFunctions().onHTTPSessionCreate(httpStreamerSession);
		}
		catch (Exception e){WMSLoggerFactory.getLogger(CLASS).error(FileChunk.toString(51 * 51, "") + e.toString());}
		
		// notify Cupertino listeners
		if (httpStreamerSession instanceof HTTPStreamerSessionCupertino)
		{
			try
			{
				appInstance.getModFunctions().onHTTPCupertinoStreamingSessionCreate((HTTPStreamerSessionCupertino)httpStreamerSession);
			}
			catch (Exception e){WMSLoggerFactory.getLogger(CLASS).error(FileChunk.toString(41 * 45, "") + e.toString());}
		}
		
		// notify Smooth listeners
		if (httpStreamerSession instanceof HTTPStreamerSessionSmoothStreamer)
		{
			try
			{
				appInstance.getModFunctions().onHTTPSmoothStreamingSessionCreate((HTTPStreamerSessionSmoothStreamer)httpStreamerSession);
			}
			catch (Exception e){WMSLoggerFactory.getLogger(CLASS).error(FileChunk.toString(-32 - 22, "") + e.toString());}
		}
		
		// notify San Jose listeners
		if(httpStreamerSession.getSessionProtocol() == 2)
		{
			try
			{
				appInstance.getModFunctions().onHTTPSanJoseStreamingSessionCreate((HTTPStreamerSessionSanJose)httpStreamerSession);
			}
			catch (Exception e) {WMSLoggerFactory.getLogger(CLASS).error(FileChunk.toString(47 * 17, "") + e.toString());}
		}
	}
	
	/**
	 * Releases the session's connection in the connection counter.
	 * @param appInstance
	 * @param httpStreamerSession
	 */
	public void shutdownSession(IApplicationInstance appInstance, IHTTPStreamerSession httpStreamerSession)
	{		
		if (appInstance != null)
		{
			byte[] checkBytes = disconnectConnection(appInstance, httpStreamerSession);
			if (checkBytes != null)
				verifyDisconnectBytes(checkBytes);
		}
	}
	
	/**
	 * With no instance the session is only deactivated. Otherwise the counter validates the
	 * connection: a refusal deactivates the session, rejects with reason 0 and logs with 413.
	 * Acceptance verifies the validate and accept buffers, registers the session with the
	 * instance, raises its timeout, logs with 200 and attaches a new stream named from a property
	 * prefix.
	 */
	protected void markSessionValid(IApplicationInstance appInstance, String streamName, String srcName, String loggingServiceName, String loggingEventName, IHTTPStreamerSession httpStreamerSession, String statusDescription)
	{
		if (appInstance == null)
		{
			httpStreamerSession.setActive(false);
		}
		else
		{
			byte[] checkBytes = validateNewConnection(appInstance, httpStreamerSession);
			if (checkBytes == null)
			{
				httpStreamerSession.setActive(false);
				// Rejection result is not verified, unlike the validate, accept and disconnect
				// buffers.
				rejectNewConnection(appInstance, httpStreamerSession, 0);
				httpStreamerSession.updateLoggingValues();
				WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, loggingEventName, FileChunk.toString(87 + 34, ""), 413, httpStreamerSession.getSessionId());
				httpStreamerSession.clearLoggingValues();
			}
			else
			{
				verifyValidateBytes(checkBytes);
				checkBytes = acceptNewConnection(appInstance, httpStreamerSession);
				verifyAcceptBytes(checkBytes);
					
				appInstance.addHTTPStreamerSession(httpStreamerSession);
					
				// Timeout and validated flag change together under the session lock so other
				// holders of it see both at once; the cast requires an HTTPStreamerSessionBase.
				synchronized (httpStreamerSession.getLock())
				{
					httpStreamerSession.setSessionTimeout(validSessionTimeout);
					((HTTPStreamerSessionBase)httpStreamerSession).setValidated(true);
				}

				httpStreamerSession.updateLoggingValues();
				WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, loggingEventName, Base64.equals("", -14 - 38), 200, httpStreamerSession.getSessionId());
				httpStreamerSession.clearLoggingValues();

				boolean isRepeater = isRepeater(appInstance);
				
				// The repeater lookup uses the first property's value as its default, so a
				// repeater without its own property keeps the same prefix.
				String prefixStr = properties.getPropertyStr(FileChunk.toString(9 * 23, ""));
				if(isRepeater)
					prefixStr = properties.getPropertyStr(Base64.equals("", 57 * 3), prefixStr);
				
				IMediaStream stream = createStream(appInstance, prefixStr);
				stream.setHTTPStreamerSession(httpStreamerSession);
				stream.setLiveStreamPacketizer(liveStreamPacketizer);
				stream.setLiveStreamRepeater(liveStreamRepeater);
				
				// data content is not played through the media caster
				if (appInstance.getMediaReaderContentType(srcName) == 2)
					stream.setMediaCasterPlay(false);

				// streamName goes in as srcName and loggingServiceName as resolvedName.
				initStream(stream, streamName, loggingServiceName, isRepeater);
				
				httpStreamerSession.setStream(stream);
			}
		}
	}
	
	/**
	 * Recomputes the expected buffer from ModuleConnect.lc, XORing each byte i with four key bytes
	 * at offsets 3, 8, 2 and 1 drawn alternately from two sinfo keys, then compares it to
	 * checkBytes. The first differing byte is logged and ends the process with exit status 1.
	 * checkBytes must be at least as long as lc.
	 */
	private static void verifyValidateBytes(byte[] checkBytes)
	{
		byte[] tempBytes = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, tempBytes, 0, ModuleConnect.lc.length);
		
		BigInteger sinfo2 = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.toString(33 + 78, ""));
		BigInteger sinfo3 = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.toString(-54 - -23, ""));
		byte[] b = sinfo2.toByteArray();
		byte[] b2 = sinfo3.toByteArray();
		for (int i1 = 0; i1 < ModuleConnect.lc.length; i1++)
		{
			tempBytes[i1] ^= b2[(i1 + 3) % b2.length];
			tempBytes[i1] ^= b[(i1 + 8) % b.length];
			tempBytes[i1] ^= b2[(i1 + 2) % b2.length];
			tempBytes[i1] ^= b[(i1 + 1) % b.length];
			if (tempBytes[i1] != checkBytes[i1])
			{
				WMSLoggerFactory.getLogger(CLASS).error(FileChunk.toString(637 / 118, "") + checkBytes[i1] + "" + tempBytes[i1]);
				System.exit(1);
			}
		}
	}
	
	/**
	 * Expects each checkBytes[i] to equal lc[i] XORed with key b at offset 11 and key b2 at offset
	 * 8; the first mismatch is logged and ends the process with status 1.
	 */
	private static void verifyDisconnectBytes(byte[] checkBytes)
	{
		byte[] tempBytes = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, tempBytes, 0, ModuleConnect.lc.length);
		
		BigInteger sinfo2 = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.toString(1151 / 234, ""));
		BigInteger sinfo3 = (BigInteger)MediaStreamBase.sinfo.get(Base64.equals("", 39 * 29));
		byte[] b = sinfo2.toByteArray();
		byte[] b2 = sinfo3.toByteArray();
		for (int i1 = 0; i1 < ModuleConnect.lc.length; i1++)
		{
			tempBytes[i1] ^= b[(i1 + 11) % b.length];
			tempBytes[i1] ^= b2[(i1 + 8) % b2.length];
			if (checkBytes[i1] != tempBytes[i1]){
				WMSLoggerFactory.getLogger(CLASS).error(FileChunk.toString(21 + 10, "") + checkBytes[i1] + "" + tempBytes[i1]);
				System.exit(1);
			}
		}
	}
	
	/**
	 * Same two-key check as verifyDisconnectBytes with offsets 11 and 8 but different sinfo keys.
	 */
	private static void verifyAcceptBytes(byte[] checkBytes)
	{
		byte[] tempBytes = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, tempBytes, 0, ModuleConnect.lc.length);
		
		BigInteger sinfo2 = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.toString(62 - -61, ""));
		BigInteger sinfo3 = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.toString(186 / 39, ""));
		byte[] b = sinfo2.toByteArray();
		byte[] b2 = sinfo3.toByteArray();
		for (int i1 = 0; i1 < ModuleConnect.lc.length; i1++)
		{
			// The byte before and after each XOR is kept only so a mismatch log can show each
			// stage along with the array and key lengths.
			byte tmp = tempBytes[i1];
			byte tmp1 = tempBytes[i1] ^= b[(i1 + 11) % b.length];
			byte tmp2 = tempBytes[i1] ^= b2[(i1 + 8) % b2.length];
			if (checkBytes[i1] != tempBytes[i1])
			{
				WMSLoggerFactory.getLogger(CLASS).error(Base64.equals("", 13 * 51) + checkBytes[i1] + FileChunk.toString(117 + 21, "") + tempBytes[i1] + Base64.equals("", 104 + 56) + tmp + "" + tmp1 + "" + tmp2 + "" + Base64.equals("", 694 / 119) + b.length + "" + b2.length + FileChunk.toString(239 / 40, "") + checkBytes.length + "" + ModuleConnect.lc.length + "" + tempBytes.length + "");
				System.exit(1);
			}
		}
	}
	
	/**
	 * Returns the session's cached parts for streamName when present. Otherwise it resolves the
	 * play alias, splits off an extension, maps the repeater name for repeaters, and picks a
	 * default extension by name suffix when none was found. The cast requires a concrete
	 * ApplicationInstance.
	 */
	public HTTPStreamerStreamNameParts resolveStreamName(IHTTPStreamerSession httpStreamerSession, IApplicationInstance appInstance, boolean isRepeater, String streamName)
	{
		HTTPStreamerStreamNameParts mrInfo = null;
		boolean bAddToSessionCache = false;
		
		if(httpStreamerSession != null)
			mrInfo = httpStreamerSession.getStreamNameParts(streamName);
			
		if(mrInfo == null)
		{
			bAddToSessionCache = true;
			mrInfo = new HTTPStreamerStreamNameParts();
			
			mrInfo.originalName = streamName;
			mrInfo.streamExt = null;
			
			mrInfo.resolvedName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName, httpStreamerSession);
			
			String[] tmpStreamExt = ModuleUtils.decodeStreamExtension(mrInfo.resolvedName, mrInfo.streamExt);
			mrInfo.resolvedName = tmpStreamExt[0];
			mrInfo.streamExt = tmpStreamExt[1];
			
			mrInfo.repeaterName = mrInfo.resolvedName;
	        if(isRepeater && mrInfo.repeaterName != null)
	        {
	        	// For repeaters repeaterName becomes the mapped media caster name and resolvedName
	        	// is re-derived from it.
	        	mrInfo.repeaterName = getRepeaterName(appInstance, mrInfo.repeaterName);
	            mrInfo.resolvedName = extractResolvedName(appInstance, mrInfo.repeaterName);
	        }
	        
			if(mrInfo.streamExt == null)
			{
				// Assumes resolvedName is non-null here.
				String streamNameLC = mrInfo.resolvedName.toLowerCase();
				if(	streamNameLC.endsWith(FileChunk.toString(123 + 33, "")) ||
					streamNameLC.endsWith(Base64.equals("", -17 + 91)))
					mrInfo.streamExt = Base64.equals("", 117 - 53);
				else
					mrInfo.streamExt = FileChunk.toString(114 + 21, "");
			}
		}
		
		// Only newly built parts are cached, so a cached entry is never written again; without a
		// session each call recomputes.
		if(bAddToSessionCache && httpStreamerSession != null)
			httpStreamerSession.putStreamNameParts(streamName, mrInfo);
			
		return mrInfo;
	}
	
	/**
	 * Formats the current time with the GMT formatter and appends a fixed suffix.
	 */
	public String getHTTPDate()
	{
		String httpDate = fastDateFormat.format(new Date())+Base64.equals("", 25 * 61);
		return httpDate;
	}
	
	/**
	 * Joins the vhost name, the instance context string and the stream name.
	 */
	public String getStreamDomainStr(IApplicationInstance appInstance, String streamName)
	{
		return (appInstance.getVHost().getName() + "" + appInstance.getContextStr() + "" + streamName);
	}
	
	/**
	 * Sets the application instance on the current thread if it is a vhost worker thread
	 * @param appInstance
	 */
	public void setThreadContext(IApplicationInstance appInstance)
	{
		// Only vhost worker threads carry an instance; on any other thread the call does nothing.
		Thread thread = Thread.currentThread(); 
		if (thread instanceof VHostWorkerThread) {
			VHostWorkerThread vhostWorkerThread = (VHostWorkerThread)thread;
			vhostWorkerThread.setAppInstance(appInstance);
		}
	}
	
	/**
	 * A missing key gives 0. The value has its first match of a pattern removed and is trimmed,
	 * then Long.decode accepts signs and hex or octal prefixes: 0x10 gives 16 and 010 gives 8. A
	 * value that fails to parse prints a stack trace, logs a warning and gives 0.
	 */
	protected long parseLongQueryParam(Map<String, String> queryMap, String key)
	{
		long longVal = 0;
		String numStr = queryMap.get(key);
		if (numStr != null)
		{
			try
			{
				numStr =  numStr.replaceFirst(FileChunk.toString(18 - 41, ""), "");
				numStr = numStr.trim();
				longVal = Long.decode(numStr).longValue();
			}
			catch (NumberFormatException e)
			{
				e.printStackTrace();
				WMSLoggerFactory.getLogger(CLASS).warn(String.format(Base64.equals("", 28 - 50), key, numStr));
			}
		}
		return longVal;
	}
	
	/**
	 * Keeps positions aligned with the input: an entry that does not parse becomes -1, so 800 and
	 * abc give 800 and -1.
	 */
	protected List<Long> bitratesToLongs(List<String> bitrateStrs)
	{
		List<Long> longs = new ArrayList<Long>();
		for (String bitrateStr : bitrateStrs)
		{
			try
			{
				longs.add(Long.parseLong(bitrateStr));
			}
			catch (Exception e)
			{
				longs.add(-1l);
			}
		}
		return longs;
	}
	
	/**
	 * Walks the stream names in the index, looking each up as a DVR manager under lookupName and
	 * picking a version through the session cache. Names with no manager or no store for that
	 * version are logged and skipped, so the result can be shorter than the index list but keeps
	 * its order.
	 */
	protected List<IDvrStreamStore> getDvrStores(IApplicationInstance appInstance, String lookupName, IHTTPStreamerSession httpStreamerSession, IHTTPStreamerSanJoseIndex index)
	{
		Iterator<String> lookupNames = index.getStreamNames().iterator();
		List<IDvrStreamStore> dvrStores = new ArrayList<IDvrStreamStore>();
		while (lookupNames.hasNext())
		{
			String oneName = lookupNames.next();
			IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, lookupName, oneName, false);
			if (dvrStreamManager == null)
			{
				WMSLoggerFactory.getLogger(CLASS).warn(String.format(FileChunk.toString(41 * 25, ""), FileChunk.toString(9 * 31, ""), oneName));
				continue;
			}
			String streamVersion = getOrDetermineDvrStreamVersion(dvrStreamManager, httpStreamerSession, oneName);
			IDvrStreamStore dvrStore = dvrStreamManager.getStreamStore(streamVersion);
			if (dvrStore == null)
			{
				WMSLoggerFactory.getLogger(CLASS).warn(String.format(Base64.equals("", -43 - -26), Base64.equals("", -1 - 58), streamVersion));
				continue;
			}
			dvrStores.add(dvrStore);
		}
		return dvrStores;
	}
	
	/**
	 * Inner class; it uses the outer CLASS for logging.
	 */
	class QuickFilter
	{
		/**
		 * matches has no case for FILTER_UNKNOWN or FILTER_REGEX, so such a filter never matches.
		 */
		public static final int FILTER_UNKNOWN = -1;
		public static final int FILTER_STARTSWITH = 1;
		public static final int FILTER_ENDSWITH = 2;
		public static final int FILTER_REGEX = 3;
		public static final int FILTER_MATCHALL = 4;
		
		private String filterString = null;
		private String matchValue = null;
		private int filterType = FILTER_UNKNOWN;

		/**
		 * The first test that passes sets the type: the match-all case needs no value, the
		 * ends-with case keeps everything after the first character, the starts-with case
		 * everything but the last. A string passing none is logged and stays FILTER_UNKNOWN.
		 */
		public QuickFilter(String filterStr) 
		{
			filterString = filterStr;
			if(filterStr.equals(""))
				filterType = FILTER_MATCHALL;
			else if(filterStr.startsWith(""))
			{
				filterType = FILTER_ENDSWITH;
				matchValue = filterString.substring(1);
			}
			else if(filterStr.endsWith(""))
			{
				filterType = FILTER_STARTSWITH;
				matchValue = filterString.substring(0, filterString.length()-1);
			}
			else
			{
				WMSLoggerFactory.getLogger(CLASS).warn(FileChunk.toString(59 + 102, "") + filterStr);
			}
		}
		
		/**
		 * Compares the whole request string; match-all returns true even for an empty request.
		 */
		final boolean matches(String request) 
		{
			switch(filterType)
			{
				case FILTER_STARTSWITH:
					return request.startsWith(matchValue);
				case FILTER_ENDSWITH:
					return request.endsWith(matchValue);
				case FILTER_MATCHALL:
					return true;
				default:
					return false;
			}
		}
	}
}
