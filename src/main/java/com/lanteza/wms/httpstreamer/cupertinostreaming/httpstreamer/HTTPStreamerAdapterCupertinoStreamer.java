/*
 * Answers HTTP streaming requests that arrive on Mina sessions, covering availability probes,
 * playlists, encryption keys and media chunks. service() treats type 3 messages as connection
 * ticks: a tick retries a parked request or closes idle and stalled connections, and every other
 * message goes to serviceMsg(), which routes by header and path suffix to one of four handlers.
 * Each handler parses the URI, resolves the application context and stream name, finds or builds
 * an IHTTPStreamerSession, and then reads from a DVR store, a live packetizer or a VOD index. The
 * handlers share a serviced/isPending pattern. An unserviced pending request is parked on the
 * RtmpSessionInfo for the next tick to retry, and any other unserviced request gets 404.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.DvrTimeScaleUtils;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignedEntry;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignmentManager;
import com.lanteza.wms.dvr.mbr.DvrMbrPlaylistAlignment;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.cupertinostreaming.dvr.DvrPlayerAdapterCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamingCupertinoBlock;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerContext;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerStreamNameParts;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.vhost.IVHost;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.IoSession;

// HTTP provider for Apple Live Streaming requests

public class HTTPStreamerAdapterCupertinoStreamer extends HTTPStreamerAdapterBase
{
	/**
	 * Logger key shared by every log call in this class, so all messages from this adapter go to
	 * one logger.
	 */
	private static final Class<HTTPStreamerAdapterCupertinoStreamer> loggerClass = HTTPStreamerAdapterCupertinoStreamer.class;

    /**
     * Gates the debug log calls and the playlist dump to standard output. init() switches it on
     * when the logger has debug enabled, and nothing here switches it off again.
     */
    protected boolean debugLog = false;
    /**
     * Age limit in milliseconds for a parked request. service() measures it from the request's
     * creation time, and a request still parked after this long is dropped with 404.
     */
    protected int requestTimeout = 8000;
    /**
     * Idle limit in milliseconds for a connection flagged close-on-idle that has no bytes queued.
     * Past it, service() closes the connection.
     */
    protected int tcpTimeToLive = 500;
    /**
     * Idle limit in milliseconds for a keep-alive connection with nothing queued. It also bounds
     * how long the queued byte count may stay unchanged before service() closes the connection as
     * stalled.
     */
    protected int tcpKeepAliveTimeout = 5000;
    /**
     * Playlist content type. The initializer gives a default, init() may replace it from
     * properties, and onPlaylist sends it with every playlist body.
     */
    protected String playlistMimeType = Base64.equals("", 55 + 94);
    /**
     * Media type used by onMediaFile for chunks whose stream mode is neither 2 nor 3.
     */
    protected String videoMimeType = FileChunk.toString(63 - -56, "");
    /**
     * Media type used by onMediaFile when a chunk reports stream mode 3.
     */
    protected String audioAACMimeType = FileChunk.toString(1076 / 224, "");
    /**
     * Media type used by onMediaFile when a chunk reports stream mode 2.
     */
    protected String audioMP3MimeType = Base64.equals("", 30 + 34);
    /**
     * Content type sent by onEncKey with the key bytes.
     */
    protected String keyMimeType = Base64.equals("", 120 + 46);
    /**
     * Name of the query parameter whose presence selects audio-only playlists and chunks. The
     * generated master playlist appends it to the audio-only entry URL, and playlist rewriting
     * substitutes it for a token.
     */
    protected String audioOnlyQueryParameter = Base64.equals("", 43 * 37);
    /**
     * Query parameter parsed as a long to override the session's play start. Rewritten playlists
     * also receive this name in place of a token.
     */
    protected String playStartQueryParameter = Base64.equals("", 39 * 31);
    /**
     * Query parameter parsed as a long to override the session's play duration. Rewritten
     * playlists also receive this name in place of a token.
     */
    protected String playDurationQueryParameter = FileChunk.toString(-64 - 46, "");
    
    /**
     * Runs before any request is served. It installs the DVR adapter and then overlays property
     * values on the field defaults.
     */
    @Override
    public void init()
    {
    	super.init();
    	
		// Installs the concrete DvrPlayerAdapterCupertino. onPlaylist and getDvrCupertinoFragments
		// cast super.dvrPlayerAdapter to this type, so replacing it with another class would make
		// those casts throw.
		super.dvrPlayerAdapter = new DvrPlayerAdapterCupertino();
		
		// The adapter's current debug value is the default, so the flag changes only when the
		// property is present. The mbr debug flag below follows the same pattern.
		boolean debug = getProperties().getPropertyBoolean(Base64.equals("", 55 - 37), super.dvrPlayerAdapter.isDebug());
		super.dvrPlayerAdapter.setDebug(debug);

		boolean mbrDebug = getProperties().getPropertyBoolean(FileChunk.toString(-62 - 60, ""), super.dvrPlayerAdapter.isMbrDebug());
		super.dvrPlayerAdapter.setMbrDebug(mbrDebug);

		// Each getProperty call passes the field's own value as the default. A missing key
		// therefore keeps the initializer's value, and only configured keys take effect.
		this.playlistMimeType = getProperties().getPropertyStr(FileChunk.toString(15 * 49, ""), this.playlistMimeType);
		this.videoMimeType = getProperties().getPropertyStr(Base64.equals("", 306 / 87), this.videoMimeType);
		this.audioAACMimeType = getProperties().getPropertyStr(Base64.equals("", 31 * 29), this.audioAACMimeType);
		this.audioMP3MimeType = getProperties().getPropertyStr(FileChunk.toString(576 / 144, ""), this.audioMP3MimeType);
		this.keyMimeType = getProperties().getPropertyStr(Base64.equals("", 648 / 119), this.keyMimeType);
		// The three timeouts are read as ints and used as millisecond thresholds in service().
		this.requestTimeout = getProperties().getPropertyInt(FileChunk.toString(39 + 96, ""), this.requestTimeout);
		this.tcpTimeToLive = getProperties().getPropertyInt(Base64.equals("", 29 * 23), this.tcpTimeToLive);
		this.tcpKeepAliveTimeout = getProperties().getPropertyInt(FileChunk.toString(61 - 53, ""), this.tcpKeepAliveTimeout);
		this.audioOnlyQueryParameter = getProperties().getPropertyStr(Base64.equals("", -44 - -8), this.audioOnlyQueryParameter);
		this.playStartQueryParameter = getProperties().getPropertyStr(FileChunk.toString(53 * 55, ""), this.playStartQueryParameter);
		this.playDurationQueryParameter = getProperties().getPropertyStr(FileChunk.toString(27 * 19, ""), this.playDurationQueryParameter);

        // Reads the logger level once at init, so a later level change has no effect on debugLog.
        if (WMSLoggerFactory.getLogger(loggerClass).isDebugEnabled())
            debugLog = true;
    }

	/** getChunkDurationTarget, default value is 10000 ms */
    public static int getChunkDurationTarget(IApplicationInstance appInstance)
    {
    	// Reads from the application's HTTP streamer properties, not from this adapter's own
    	// properties.
    	WMSProperties props = appInstance.getHTTPStreamerProperties();
    	// First lookup: a value under the first key, or 10000 when that key is absent.
    	int chunkDurationTarget = props.getPropertyInt(Base64.equals("", 31 * 43), 10000);
        // The second key takes precedence and falls back to the first result. With only the first
        // key set to 6000 the result is 6000; with the second key also set to 4000 it is 4000.
        return props.getPropertyInt(Base64.equals("", 24 - 58), chunkDurationTarget);
    }
    
    /**
     * Cuts the path at the index that indexOf returns before asking the base class. When indexOf
     * returns -1 the full path is checked.
     */
    @Override
    public boolean canHandle(String pathIn)
    {
    	String path = pathIn;
    	
		int idx = pathIn.indexOf("");
		if (idx >= 0)
			path = pathIn.substring(0, idx);
			
    	// The answer comes entirely from the base class on the trimmed path; this override only
    	// trims and logs.
    	boolean ret = super.canHandle(path);
    	
        if (debugLog)
        	WMSLoggerFactory.getLogger(loggerClass).debug(FileChunk.toString(65 + 60, "")+path+FileChunk.toString(287 / 63, "")+ret);
    	
    	return ret;
    }
    
    /**
     * Called for every message on the connection. Type 3 is a periodic tick: it either retries one
     * parked request or runs idle and stall checks on the socket. All other types are served at
     * once.
     */
    public void service(IoSession session, RtmpRequestMessage request, RtmpResponseMessage response)
    {
    	// One timestamp for the whole call, so the timeout, idle and stall comparisons and the
    	// session touches all see the same instant.
    	long now = System.currentTimeMillis();
    	if (request.getType() == 3)
    	{
            // The per-connection RtmpSessionInfo comes from a session attribute. The code assumes
            // it is present and does no null check.
            RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(FileChunk.toString(-1 - 18, ""));

    	    // Clears the parked request before retrying it. If serviceMsg parks it again,
    	    // setPendingRequest stores it anew, and isPendingRequest below detects that.
    	    RtmpRequestMessage pendingRequest = rtmpSessionInfo.getAndClearPendingRequest();
    		if (pendingRequest != null)
    		{
    			serviceMsg(now, session, pendingRequest, response);
    			if (rtmpSessionInfo.isPendingRequest())
    			{
    				// Age is measured from the original request's creation time, so repeated
    				// re-parking does not reset it. Example: created at 1000 ms, now 9500 ms,
    				// timeout 8000: 8500 > 8000, so the request is cleared and the response gets
    				// 404.
    				long requestPendingTime = now - pendingRequest.getCreateTime();
    				if (requestPendingTime > this.requestTimeout)
    				{
    	    			WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.toString(1060 / 169, "")+this.requestTimeout);
    		    	    // Removes the request just re-parked by serviceMsg, so later ticks stop
    		    	    // retrying it.
    		    	    rtmpSessionInfo.getAndClearPendingRequest();
    					response.setResponseCode(404);
    				}
    			}
        	}
    		else 
        	{
    			// Idle time since the last read or write on the socket.
    			long idleTime = now - session.getLastIoTime();
    			// Bytes still queued for writing. This chooses between the idle checks and the
    			// stall check.
    			long bytesToWrite = session.getScheduledWriteBytes();
    			boolean sessionClosed = false;

    			// Nothing queued, so the stall marker is reset to -1 and the next queued
    			// observation starts a fresh stall window.
    			if (bytesToWrite <= 0)
    			{
    				rtmpSessionInfo.setLastBytesToWriteBytes(-1L);

    				// The close-on-idle flag is set per request in serviceMsg from the request's
    				// connection header. Such connections get the shorter tcpTimeToLive limit.
    				if (rtmpSessionInfo.isCloseOnIdle())
    				{
    					if (idleTime >= this.tcpTimeToLive)
    					{
    						session.close();
    					}
    				}
    				else
    				{
    					// Keep-alive connections may stay idle up to tcpKeepAliveTimeout before
    					// being closed.
    					if (idleTime >= this.tcpKeepAliveTimeout)
    					{
    						session.close();
    						sessionClosed = true;
    					}
    				}
    			}
    			else
    			{
    				// Stall detection compares the current queued byte count with the value and
    				// time stored on the previous tick.
    				long lastBytesToWrite = rtmpSessionInfo.getLastBytesToWriteBytes();
    				long lastBytesToWriteTimecode = rtmpSessionInfo.getLastBytesToWriteTimecode();
    				
    				// A first observation (-1) or a changed count restarts the window at now.
    				// Example: 4096 bytes queued at t=0 and still 4096 at t=5001 with a 5000 ms
    				// limit gives 5001 > 5000, so the connection closes.
    				if (lastBytesToWrite == -1L || lastBytesToWrite != bytesToWrite)
    				{
    					rtmpSessionInfo.setLastBytesToWriteBytes(bytesToWrite);
    					rtmpSessionInfo.setLastBytesToWriteTimecode(now);
    				}
    				else
    				{
    					// bytesToWrite has not changed... check if kick time has expired
    					long taskExpireTime = now - lastBytesToWriteTimecode;
        				
    					if (taskExpireTime > this.tcpKeepAliveTimeout)
    					{
    						session.close();
    						sessionClosed = true;
    					}
    				}
    			}

    			// update httpsession idle times
    			if (!sessionClosed)
    			{
    				// Touches every HTTP session attached to this connection. Sessions served over
    				// an open socket therefore have their counters reset on each tick even without
    				// new requests.
    				Set<IHTTPStreamerSession> httpProviderSessionList = rtmpSessionInfo.getHTTPSession();
    				for(IHTTPStreamerSession httpSession : httpProviderSessionList)
    				{
    					httpSession.touch(now);
    				}
    			}
        	}
    	}
    	else
    	{
    		// Non-tick messages are served immediately.
    		serviceMsg(now, session, request, response);
    	}
    }

    /**
     * Wraps the raw request and response and sets the connection's close-on-idle flag. It then
     * dispatches: the availability check wins over suffix routing, and a path matching no suffix
     * gets no handler and leaves the response untouched.
     */
    public void serviceMsg(long now, IoSession session, RtmpRequestMessage request, RtmpResponseMessage response)
    {
    	try
    	{
            // Same session attribute lookup as in service(). A missing attribute fails in
            // setCloseOnIdle and lands in the catch below.
            RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(FileChunk.toString(-35 - 19, ""));
        	
            String path = request.getPath();
        	
            if (debugLog)
            	WMSLoggerFactory.getLogger(loggerClass).debug(FileChunk.toString(529 / 115, "")+path);
            	
    		// The wrappers share the underlying RTMP request and response, so handlers can recover
    		// the raw request with getRTMPRequest when they park it.
    		HTTPStreamerRequest httprequest = new HTTPStreamerRequest(request);
    		HTTPStreamerResponse httpresponse = new HTTPStreamerResponse(response);
    		IVHost vhost = request.getVHost();

        	// Header value examined below to decide whether this request is only an availability
        	// check.
        	String reqRange = httprequest.getHeader(FileChunk.toString(600 / 129, ""));

        	// Recomputed on every request, so one request without the matching connection header
        	// turns close-on-idle off again for the connection.
        	boolean closeOnIdle = false;
        	
        	String connectionHeader = httprequest.getHeader(Base64.equals("", 44 - 31));
        	if (connectionHeader != null && connectionHeader.equalsIgnoreCase(FileChunk.toString(48 - 15, "")))
        	{
        		closeOnIdle = true;
        	}
        	
        	// Stored on the connection so later ticks in service() choose between tcpTimeToLive
        	// and tcpKeepAliveTimeout.
        	rtmpSessionInfo.setCloseOnIdle(closeOnIdle);

        	boolean checkAvailibility = false;
        	// The check flag is set only when reqRange is present, non-blank after trimming,
        	// contains the separator found by indexOf, and its remainder after that point equals a
        	// fixed value.
        	if (reqRange != null)
        	{
            	String rangeHeader = reqRange.trim();
            	if (rangeHeader.length()>0)
            	{
        		    int idx = rangeHeader.indexOf("");
        		    if (idx>=0)
        		    {
            			rangeHeader = rangeHeader.substring(idx+1);        				
            			if (rangeHeader.equals(FileChunk.toString(-57 - 22, "")))
            				checkAvailibility = true;
        		    }
            	}
        	}
        	
    		// The path is cut at the index from indexOf before suffix matching, so the suffix
    		// tests see only the leading part of the path.
    		int idx = path.indexOf("");
    		if (idx >= 0)
    			path = path.substring(0, idx);
    			
        	// Availability checks are served by onCheckAvailibility regardless of the path suffix.
        	if (checkAvailibility)
        	{
        		onCheckAvailibility(now, session, vhost, httprequest, httpresponse);
        	}
        	else if (path.endsWith(FileChunk.toString(49 + 76, "")) || path.endsWith(Base64.equals("", -5 - 43)))
        	{
        		// Either of two playlist suffixes goes to onPlaylist.
        		onPlaylist(now, session, vhost, httprequest, httpresponse);
        	}
        	else if (path.endsWith(Base64.equals("", 35 * 11)))
        	{
        		// The key suffix goes to onEncKey.
        		onEncKey(now, session, vhost, httprequest, httpresponse);
        	}
        	else if (path.endsWith(FileChunk.toString(670 / 146, "")) || path.endsWith(Base64.equals("", 480 / 118)) || path.endsWith(FileChunk.toString(39 * 43, ""))) 
        	{
        		// Any of three media suffixes goes to onMediaFile.
        		onMediaFile(now, session, vhost, httprequest, httpresponse);
        	}
    	}
    	catch(Exception e)
    	{
			// Errors are logged only; the response code is not changed here.
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.equals("", -47 - 29)+e.toString());
			e.printStackTrace();
    	}
    }

    /**
     * Answers whether a stream can be played without creating a session. It writes a short fixed
     * body when the source exists. When a repeater source is not up yet the request is parked, and
     * anything else gets 404.
     */
    public void onCheckAvailibility(long now, IoSession session, IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
    {
		boolean serviced = false;
		boolean isPending = false;

        // Connection state, used only at the end to park a pending request.
        RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.equals("", 3 * 7));

        try
		{
    		// The full request URI comes from a header. If it is absent nothing is serviced and
    		// the tail answers 404.
    		String requestFullURI = req.getHeader(Base64.equals("", 27 * 51));
    		if (requestFullURI != null)
    		{
    			// URL-decoded before parsing so app, instance and stream names compare in plain
    			// form.
    			requestFullURI = HTTPStreamerUtils.urlDecode(requestFullURI);

    	        if (debugLog)
    	        	WMSLoggerFactory.getLogger(loggerClass).info(FileChunk.toString(57 * 19, "")+requestFullURI);
    	        
        		// Splits the URI into application, instance, stream name and query string.
        		CupertinoStreamingURL csurl = new CupertinoStreamingURL(requestFullURI, true);
        		String appName = csurl.getAppName();
        		String appInstanceName = csurl.getAppInstanceName();
        		String streamName = csurl.getStreamName();
    			Map<String, String> queryMap = HTTPUtils.splitQueryStr(csurl.getQueryStr());
        		
    			// A null context means the app or instance could not be resolved. The request is
    			// logged and answered 404.
    			IHTTPStreamerApplicationContext appCtx = getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName(), true);
    			if (appCtx == null)
    			{
    	    		WMSLoggerFactory.getLogger(loggerClass).warn(Base64.equals("", 31 * 11)+requestFullURI+Base64.equals("", 992 / 205)+appName+""+appInstanceName);
    			}
    			else
    			{
        			IApplicationInstance appInstance = appCtx.getAppInstance();
        			// Binds the application instance to the thread before the stream and DVR
        			// lookups.
        			setThreadContext(appInstance);
        			boolean live = isLive(appInstance);
            		boolean repeater = isRepeater(appInstance);
            		boolean dvrrepeater = isDvrRepeater(appInstance);
            		// DVR mode depends on the request's query, while live and repeater modes
            		// depend on the application instance.
            		boolean dvr = isDvr(queryMap);
        			
        			// The DVR id depends on whether DVR mode was requested and whether the app is
        			// a DVR repeater.
        			String dvrApplicationInstance = determineDvrId(dvr, dvrrepeater);
        			
            		// The inner call receives null and always builds a fresh session from the
            		// request, and the outer call returns it unchanged. Name resolution therefore
            		// sees request details without touching any registered session. The repeater
            		// flag passed is the DVR repeater flag in DVR mode and the live repeater flag
            		// otherwise.
            		HTTPStreamerStreamNameParts snparts = resolveStreamName(createPhantomSessionIfNeeded(createPhantomSessionIfNeeded(null, req), req), appInstance, dvr?dvrrepeater:repeater, streamName);
            		String resolvedStreamName = snparts.resolvedName;
            		String streamExt = snparts.streamExt;
            		
					if (resolvedStreamName == null)
					{
						// stream not found
					}
					else
					{
	        			boolean fileFound = false;
	        			String respBody = null;
	        			// Content type 2 takes the file-existence path, ahead of the DVR and live
	        			// checks.
	        			int contentType = appInstance.getMediaReaderContentType(streamExt);
	        			if (contentType == 2)
	        			{
	                		if (!HTTPStreamerSessionCupertino.doesFileExist(appCtx, streamName, streamExt, resolvedStreamName))
		        			{
	                			// nop
	                		}
		        			else
		        			{
								fileFound = true;
								respBody = Base64.equals("", 22 - -52);
		        			}
	        			}
	        			else if (dvr)
	        			{
	        				// The DVR repeat is started before the manager lookup, so a missing
	        				// manager can be treated as not yet available rather than absent.
	        				if (dvrrepeater)
	            			{
	        		            startDvrRepeat(appCtx, snparts.repeaterName);
	            			}

	            			// The last argument is true unless the app is a DVR repeater.
	            			IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrApplicationInstance, resolvedStreamName, dvrrepeater?false:true);
	            			// A DVR repeater without a manager parks the request to retry on the
	            			// next tick. Otherwise the miss is logged and the request gets 404.
	            			if (streamManager == null)
	            			{
	            				if (dvrrepeater)
	            				{
	            					isPending = true;
	            				}
	            				else
	            				{
		            	    		WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.equals("", 50 + 52), FileChunk.toString(66 + 10, ""), requestFullURI, resolvedStreamName));
	            				}
	            			}
	            			else
	            			{
	            				fileFound = true;
	            				respBody = Base64.equals("", 369 / 87);
	            			}
	        			}
	        			else if (live)
	        			{
	                		// Live path: start the repeater if needed, then look for this stream's
	                		// packetizer.
	                		MediaStreamMap streamMap = appInstance.getStreams();
	                		
	                		if (repeater)
	                			startLiveStreamRepeat(appCtx, snparts.repeaterName);
	                		
	                		// Looks up the packetizer of this adapter's configured type for the
	                		// resolved name.
	                		ILiveStreamPacketizer streamPacketizer = streamMap.getLiveStreamPacketizer(resolvedStreamName, super.liveStreamPacketizer, false);
	                		if (streamPacketizer == null)
	                		{
	                			// As in the DVR branch, a repeater that has not produced a
	                			// packetizer yet is pending, not 404.
	                			if (repeater)
	                			{
	                				isPending = true;
	                			}
	                			else
	                			{
		                			WMSLoggerFactory.getLogger(loggerClass).warn(Base64.equals("", 63 * 31)+requestFullURI+FileChunk.toString(46 - -30, "")+resolvedStreamName);
	                			}
	                		}
	                		else
	                		{
								fileFound = true;
								respBody = FileChunk.toString(37 * 7, "");
	                		}
	        			}
	        			else 
	        			{
		                	// vod
	                		if (!HTTPStreamerSessionCupertino.doesFileExist(appCtx, streamName, streamExt, resolvedStreamName))
		        			{
	                			// nop
	                		}
		        			else
		        			{
								fileFound = true;
								respBody = Base64.equals("", 27 + 72);
		        			}
	        			}

	        			// A found source gets three headers, a response date, and the body chosen
	        			// by the branch that matched.
	        			if (fileFound)
	        			{
							resp.setHeader(Base64.equals("", 27 + 26), "");
							resp.setHeader(Base64.equals("", 47 * 31), "");
							resp.setHeader(FileChunk.toString(49 * 27, ""), getHTTPDate());
							
							OutputStream out = resp.getOutputStream();
							byte responseBody[] = respBody.getBytes();
							out.write(responseBody);

		        			serviced = true;
	        			}
					}
    			}
    		}
		}
        catch(Exception e)
        {
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.equals("", 33 * 35)+e.toString());
			e.printStackTrace();
        }

		// Common tail: an unserviced request is parked when pending, and answered 404 otherwise.
		if (!serviced)
		{
			if (isPending)
				rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest)req).getRTMPRequest());
			else
				resp.setResponseCode(404);
		}
    }
    
    /**
     * Returns the given session when it is non-null. Otherwise it builds an
     * HTTPStreamerSessionCupertino filled from the request, which is not passed to createSession
     * and is therefore not registered with the session store.
     */
    public IHTTPStreamerSession createPhantomSessionIfNeeded(IHTTPStreamerSession httpSession, IHTTPRequest req)
    {
    	IHTTPStreamerSession session = httpSession;
    	if (session == null)
    	{
    		session = new HTTPStreamerSessionCupertino();
    		if (req != null)
    			session.extractHTTPRequestInfo(req);
    	}
    	return session;
    }
    
    /**
     * Builds a session from the request, records the stream domain it may access, and lets the
     * base class register it under sessionId. The returned id may differ from sessionId, which
     * onPlaylist checks.
     */
    protected IHTTPStreamerSession createSession(IHTTPRequest req, IApplicationInstance appInstance, String sessionId, String streamDomainStr)
    {
    	IHTTPStreamerSession httpSession = new HTTPStreamerSessionCupertino();
		httpSession.extractHTTPRequestInfo(req);
		httpSession.addStreamDomainStr(streamDomainStr);
		createSession(httpSession, appInstance, sessionId);
		return httpSession;
    }
    
    /**
     * Serves playlists. It finds or creates the session, runs the validation, accept, redirect and
     * domain checks, and then builds the body. For a file-backed stream the body is the index
     * playlist. For a new session id it is a generated master playlist pointing back to itself
     * with the id attached. Otherwise it is the DVR, live or VOD playlist. Templates from the
     * index, DVR, live and VOD paths then have their tokens replaced.
     */
    public void onPlaylist(long now, IoSession session, IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
    {
		boolean serviced = false;
		boolean isPending = false;

        // Connection state, used in the tail to park requests whose source is not ready yet.
        RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.equals("", 125 + 21));

        // Labelled try: any nested branch can jump to the common tail with break process while
        // keeping the current serviced and isPending values.
        process:
        try
		{
    		String requestFullURI = req.getHeader(FileChunk.toString(9 - -12, ""));
    		if (requestFullURI != null)
    		{
    			requestFullURI = HTTPStreamerUtils.urlDecode(requestFullURI);
    			
    	        if (debugLog)
    	        	WMSLoggerFactory.getLogger(loggerClass).info(Base64.equals("", 43 + 89)+requestFullURI);
    	        
        		CupertinoStreamingURL csurl = new CupertinoStreamingURL(requestFullURI, true);
        		String appName = csurl.getAppName();
        		String appInstanceName = csurl.getAppInstanceName();
        		String streamName = csurl.getStreamName();
        		String queryStr = csurl.getQueryStr();
    			Map<String, String> queryMap = HTTPUtils.splitQueryStr(queryStr);
    			// Presence of the parameter alone decides audio-only mode; its value is ignored.
    			boolean audioOnlyPlaylist = queryMap.containsKey(this.audioOnlyQueryParameter);
        		
    			IHTTPStreamerApplicationContext appCtx = getHTTPStreamerAppContext(vhost, appName, appInstanceName, this.getAdapterName(), true);
    			if (appCtx == null)
    			{
    	    		WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.toString(-25 - 49, "")+requestFullURI+Base64.equals("", -64 - 57)+appName+""+appInstanceName);
    			}
    			else
    			{
        			// Casts to the Cupertino application context for playlist host, bitrate and
        			// codec settings. Another context type would throw here and be caught below.
        			HTTPStreamerApplicationContextCupertinoStreamer httpAppCtx = (HTTPStreamerApplicationContextCupertinoStreamer)appCtx;
        			
        			// Builds the host prefix for absolute URLs. A configured host domain wins over
        			// the request's host header, and both are prefixed with the configured
        			// protocol. With neither, the prefix stays empty.
        			String playlistHostname = httpAppCtx.getPlaylistHostDomain();
        			String playlistHostStr = "";
        			String host = req.getHeader(FileChunk.toString(582 / 143, ""));

        			if (playlistHostname != null)
        				playlistHostStr = httpAppCtx.getPlaylistHostProtocol()+playlistHostname;
           			else if (host != null)
        				playlistHostStr = httpAppCtx.getPlaylistHostProtocol()+host;

        			IApplicationInstance appInstance = appCtx.getAppInstance();
        			setThreadContext(appInstance);

        			// The stream domain string is checked against the session's allowed domains
        			// further down.
        			String streamDomainStr = getStreamDomainStr(appInstance, streamName);

        			// An existing session is found only through the id carried in the query
        			// string.
        			String currentSessionId = parseSessionId(queryStr);
        			HTTPStreamerContext httpstreamerCtx = vhost.getHTTPStreamerContext();
    	    		IHTTPStreamerSession httpSession = null;
    	    		if (currentSessionId != null)
    	    		{
    	    			httpSession = httpstreamerCtx.getSessions().getSession(currentSessionId);
    	    		}
    	    		
    	    		// newSession marks a freshly created session. newSessionIdNeeded marks that
    	    		// the client does not yet hold the session's id, which triggers the generated
    	    		// master playlist below.
    	    		boolean newSessionIdNeeded = false;
    	    		boolean newSession = false;
    	    		
    	    		if (httpSession == null)
    	    		{
        				newSessionIdNeeded = true;
    	    			newSession = true;
	    				httpSession = createSession(req, appInstance, currentSessionId, streamDomainStr);
    	    			// If registration kept the id the client sent, the client already holds it
    	    			// and no self-referencing master playlist is needed. Example: a client
    	    			// sends an id whose session has expired, and createSession reuses it.
    	    			if (currentSessionId != null && currentSessionId.equals(httpSession.getSessionId()))
    	    				newSessionIdNeeded = false;
    	    		}

        			boolean live = isLive(appInstance);
            		boolean repeater = isRepeater(appInstance);
            		boolean dvrrepeater = isDvrRepeater(appInstance);
            		boolean dvr = isDvr(queryMap);
        			String dvrApplicationInstance = determineDvrId(dvr, dvrrepeater);

        			DvrPlaylistRequest dvrPlaylistRequest = null;
        			DvrMbrPlaylistAlignment playlistAlignment = null;
        			
            		// The phantom helper passes the real session through here, since httpSession
            		// has just been found or created.
            		HTTPStreamerStreamNameParts snparts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, req), appInstance, dvr?dvrrepeater:repeater, streamName);
            		String resolvedStreamName = snparts.resolvedName;
					String streamExt = snparts.streamExt;
            		
					if (resolvedStreamName == null)
					{
						// stream not found
					}
					else if (httpSession == null)
					{
						WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.toString(1087 / 181, "")+requestFullURI+FileChunk.toString(27 * 41, "")+appName+""+appInstanceName);
					}
					else
					{
						// DVR preparation. An existing session reuses its stored playlist request
						// and alignment. A new file-backed session builds one store per rendition
						// from the index. Any other new session uses the single store of the
						// resolved stream.
						if (dvr)
						{
		    				// An existing session's DVR info carries the playlist request and the
		    				// alignment computed when it was created.
		    				if (!newSession)
		    				{
								if (httpSession != null)
								{
				                    DvrSessionInfo dvrSessionInfo = httpSession.getDvrSessionInfo();
				                    if (dvrSessionInfo != null)
				                    {
				        		    	dvrPlaylistRequest = dvrSessionInfo.getPlaylistRequest();
				        		    	playlistAlignment = super.dvrPlayerAdapter.getPlaylistAlignment(httpSession);
				        			}
								}
							}
		    				else if (appInstance.getMediaReaderContentType(streamExt) == 2)
		    	        	{
		    	    			// get bitrates
		    					IHTTPStreamerCupertinoIndex idx = ((HTTPStreamerSessionCupertino)httpSession).getIndex(appCtx, httpSession, streamName, streamExt, resolvedStreamName, 0, 0);
		    					// Parallel lists: index i of bitrateList is the bitrate of the
		    					// store at index i of dvrStreamStoreList.
		    					List<IDvrStreamStore> dvrStreamStoreList = new ArrayList<IDvrStreamStore>();
		    					List<Long> bitrateList = new ArrayList<Long>();
		    					if (idx != null)
		    					{
									List<Long> idxBitrateList = idx.getStreamBitrates();
									List<String> idxStreamNameList = idx.getStreamNames();

									// Names and bitrates from the index are paired by position.
									// Only renditions with both a manager and a store are added,
									// so the two lists stay aligned.
									for(int i=0; i<idxStreamNameList.size(); i++)
				    				{
										String idxStramName = idxStreamNameList.get(i);
										long idxStreamBitrate = idxBitrateList.get(i);
										
				            			// The last argument is true here, as in the single-store
				            			// branch below.
				            			IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrApplicationInstance, idxStramName, true);
				            			if (streamManager != null)
				            			{
				            				IDvrStreamStore dvrStreamStore = streamManager.getStreamStore(getOrDetermineDvrStreamVersion(streamManager, httpSession, idxStramName));
											if (dvrStreamStore != null)
											{
												dvrStreamStoreList.add(dvrStreamStore);
												bitrateList.add(idxStreamBitrate);
											}
				            			}
				    				}
									
									// Nothing is built when no rendition has a store, leaving both
									// values null.
									if (!dvrStreamStoreList.isEmpty())
									{
										if (dvrPlaylistRequest == null)
										{
						    				dvrPlaylistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(appCtx, dvrStreamStoreList, queryMap);
										}

										if (playlistAlignment == null)
										{
											// Aligns segments across the renditions' stores so
											// indices can be mapped between bitrates when chunks
											// are fetched.
											playlistAlignment = DvrMbrAlignmentManager.getDvrMbrPlaylistAlignment(bitrateList, dvrStreamStoreList);
										}
									}
		    					}
		    	        	}
		    	        	else
							{
								IDvrStreamStore dvrStreamStore = null;
								
		            			// Single-stream DVR: resolve the store for the stream version
		            			// tracked by the session.
		            			IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrApplicationInstance, resolvedStreamName, true);
		            			if (streamManager != null)
		            			{
		            				dvrStreamStore = streamManager.getStreamStore(getOrDetermineDvrStreamVersion(streamManager, httpSession, resolvedStreamName));
		            			}
								// The playlist request is derived from this store and the query
								// only when none was already taken from the session.
								if (dvrStreamStore != null && dvrPlaylistRequest == null)
								{
									dvrPlaylistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(appCtx, dvrStreamStore, queryMap);
								}
							}
						}

        	    		// A new session records the stream it serves. In DVR mode it also records
        	    		// the playlist request and alignment id that later playlist and chunk
        	    		// requests reuse.
        	    		if (newSession)
        	    		{
        	    			httpSession.setStreamExt(streamExt);
        	    			httpSession.setStreamName(resolvedStreamName);
        	    			
        	    			if (dvr)
        	    			{
        	    				String dvrSessionAlignmentId = null;
        	    				if (playlistAlignment != null)
        	    					dvrSessionAlignmentId = playlistAlignment.getId();
        	    				httpSession.setDvrSessionInfo(new DvrSessionInfo(appInstance, dvrApplicationInstance, null, dvrPlaylistRequest, dvrSessionAlignmentId));	
        	    			}
        	    		}

        	    		// The session id is added to the query map, so every URL built from
        	    		// redirectionURI carries it back to the server.
        	    		queryMap.put(FileChunk.toString(-65 - 29, ""), httpSession.getSessionId());
						String redirectionURI = HTTPUtils.assembleQueryStr(queryMap);
        	    		// Same query without the DVR parameters. It replaces a separate token in
        	    		// DVR playlists.
        	    		String redirectionDVRMovePlaylistURI = HTTPUtils.assembleQueryStr(getQueryMapNoDvr(queryMap));

        	    		// Attaches the session to this connection so service() ticks keep touching
        	    		// it.
        	    		rtmpSessionInfo.addHTTPSession(httpSession);

						// Early readiness check for DVR repeaters on non-file sources. It starts
						// the repeat, then parks the request until both the manager and the store
						// for the session's stream version exist.
						if (dvr && dvrrepeater && appInstance.getMediaReaderContentType(streamExt) != 2)
	        			{
	        				if (dvrrepeater)
	            			{
	        		            startDvrRepeat(appCtx, snparts.repeaterName);
	            			}

	            			// Looks up with the last argument false, unlike the preparation
	            			// lookups above.
	            			IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrApplicationInstance, resolvedStreamName, false);
	            			if (streamManager == null)
	            			{
	            				if (dvrrepeater)
	            				{
	            					isPending = true;
	            					break process;
	            				}
		            	    	WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.toString(12 + 61, ""), Base64.equals("", 19 * 5), requestFullURI, resolvedStreamName));
	            				break process;
	            			}

	            			// The session decides which stored version of the stream it reads, so
	            			// the store is checked under that version name.
	            			String idxPlaylistStreamName = getOrDetermineDvrStreamVersion(streamManager, httpSession, resolvedStreamName);
	            			if (streamManager.getStreamStore(idxPlaylistStreamName) == null)
	            			{
		            			if (dvrrepeater)
		            			{
		            				isPending = true;
		            				break process;
		            			}
			            	    WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.toString(-12 - 24, ""), FileChunk.toString(11 * 11, ""), requestFullURI, idxPlaylistStreamName));
		            			break process;
	            			}
	        			}
	        			else if (live && (repeater && appInstance.getMediaReaderContentType(streamExt) != 2))
	        			{
	                		// Early readiness check for live repeaters. The request is parked
	                		// until the packetizer exists.
	                		MediaStreamMap streamMap = appInstance.getStreams();
	                		
	                		if (repeater)
	                			startLiveStreamRepeat(appCtx, snparts.repeaterName);
	                		
	                		// Only the packetizer's existence matters here; the playlist itself is
	                		// read later.
	                		if (streamMap.getLiveStreamPacketizer(resolvedStreamName, super.liveStreamPacketizer, false) == null)
	                		{
	                			if (repeater)
	                			{
	                				isPending = true;
	                				break process;
	                			}
		                		WMSLoggerFactory.getLogger(loggerClass).warn(Base64.equals("", 759 / 174)+requestFullURI+FileChunk.toString(713 / 224, "")+resolvedStreamName);
	                			break process;
	                		}
	        			}

						// The session is validated once, on its first request. This sets the
						// packetizer, validates against the remote address and fixes the session
						// type from the live and DVR flags.
						if (httpSession != null)
						{
			    			// validate session if not validated
							if (!httpSession.isValidated())
							{
		    	    			httpSession.setLiveStreamingPacketizer(super.liveStreamPacketizer);
				    			// The session type set next comes from the same live and DVR flags
				    			// that chose this branch.
				    			markSessionValid(appInstance, resolvedStreamName, streamExt, queryStr, Base64.equals("", 31 * 37), httpSession, req.getRemoteAddr());
				    			httpSession.setSessionType(determineSessionType(live, dvr));
							}
			    			
							// touch session to reset counters
			    			httpSession.touch(now);
						}
		
		    			// A session that failed validation gets 403 and is marked serviced, so it
		    			// is never parked.
		    			if (!httpSession.isValidated())
		    			{        				
		        			// 403 forbidden
		        			WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.toString(47 * 53, "")+requestFullURI+FileChunk.toString(35 * 21, ""));
		        			resp.setResponseCode(403);
		        			serviced = true;
		    			}
		    			else
		    			{
    	        			// if new session created, notify mod
    	    	    		if (newSession)
    	    	    			notifySessionCreate(httpSession, appInstance);

    	    	    		// process play-start and play-duration
    	    	    		long sessionPlayStart = httpSession==null ? 0 : httpSession.getPlayStart();
    	    	    		// Defaults are the session's stored window, or 0 start and -1 duration
    	    	    		// without a session. Query values override them, and a value that does
    	    	    		// not parse (for example "abc") leaves the previous value in place.
    	    	    		long sessionPlayDuration = httpSession==null ? -1 : httpSession.getPlayDuration();

    	    	    		String playStartValue = queryMap.get(this.playStartQueryParameter);
    	    	    		if (playStartValue != null)
    	    	    		{
    	    	    			try { sessionPlayStart = Long.parseLong(playStartValue); } catch(Exception e) {}
    	    	    		}
    	    	    		String playDurationValue = queryMap.get(this.playDurationQueryParameter);
    	    	    		if (playDurationValue != null)
    	    	    		{
    	    	    			try { sessionPlayDuration = Long.parseLong(playDurationValue); } catch(Exception e) {}
    	    	    		}

    	    	    		// Checks run in order: acceptance (403), then redirect (sends the
    	    	    		// redirect), then stream domain (403). Only a request passing all
    	    	    		// three gets a playlist.
    	    	    		if (!httpSession.isAcceptSession())
    	        			{
    	        	    		WMSLoggerFactory.getLogger(loggerClass).warn(Base64.equals("", 41 - -46)+requestFullURI+Base64.equals("", 37 * 45)+httpSession.getSessionId()+"");
    	        	    		resp.setResponseCode(403);
    	        	    		serviced = true;
    	        			}
    	        			else 
    	        			{
								if (httpSession.isRedirectSession())
	    	    				{
	    	    					WMSLoggerFactory.getLogger(loggerClass).info(FileChunk.toString(253 / 38, "")+requestFullURI+FileChunk.toString(83 + 113, "")+httpSession.getSessionId()+Base64.equals("", 780 / 128)+httpSession.getRedirectSessionURL());
		    						
	        	    				// send redirect response
	        	    				{
	        	    					httpSession.doSessionRedirect(resp);
	        	    				}
		    						
	        	    				serviced = true;
	    	    				}
	    	    				else if (!httpSession.isValidStreamDomainStr(streamDomainStr))
	    	    				{
	        	    	    		// The log line shows both the requested domain and the
	        	    	    		// session's allowed domains.
	        	    	    		WMSLoggerFactory.getLogger(loggerClass).warn(Base64.equals("", 56 - -14)+requestFullURI+Base64.equals("", 569 / 95)+httpSession.getSessionId()+Base64.equals("", 55 - -50)+streamDomainStr+Base64.equals("", 16 + 4)+httpSession.validStreamDomainToString());
	        	    	    		resp.setResponseCode(403);
	        	    	    		serviced = true;
	    	    				}
	        	    			else        	    			
	        	    			{ 
									// rewritePlaylist stays false only on the generated
									// master-playlist path, whose URLs are filled in directly.
									String playlistStr = "";
	    	    					boolean rewritePlaylist = false;
	    	    					
									// Content type 2 reads the playlist from the session's index,
									// even on a new session.
									if (appInstance.getMediaReaderContentType(streamExt) == 2)
			    		    		{
			    		        		// User query parameters from the session are appended to
			    		        		// both query strings, so playlist URLs keep them.
			    		        		String userHTTPHeadersQueryStr = httpSession.getUserQueryStr();
			    		                if (userHTTPHeadersQueryStr != null)
			    		                {
				            				if (redirectionURI.length()>0)
				            				{
				            					redirectionURI+="";
				            				}
			    		                	redirectionURI+=userHTTPHeadersQueryStr;
				            				redirectionDVRMovePlaylistURI+=userHTTPHeadersQueryStr;
			    		                }
			    		        		
		    		        			// The index is built with the session's play window. A
		    		        			// null index breaks out with isPending false, so the tail
		    		        			// answers 404.
		    		        			IHTTPStreamerCupertinoIndex fullIndex = ((HTTPStreamerSessionCupertino)httpSession).getIndex(appCtx, httpSession, streamName, streamExt, resolvedStreamName, sessionPlayStart, sessionPlayDuration);
		    							if (fullIndex == null)
		    								break process;

		    							// The index decides the audio-only variant from the
		    							// parameter's presence.
		    							playlistStr = fullIndex.getPlaylistStr(audioOnlyPlaylist);
										rewritePlaylist = true;
		    								
		    			            	if (httpSession != null)
		    			            	{
				    				        // The raw rendition names become allowed stream
				    				        // domains, so later requests for those renditions pass
				    				        // the domain check.
				    				        List<String> streamNames = fullIndex.getStreamNamesRaw();
		    								httpSession.addStreamDomainStrs(streamNames);
		    									
		    								// Live repeater renditions are locked with the live
		    								// packetizer and repeater; DVR repeaters use the DVR
		    								// pair below.
		    								if (repeater && !dvr)
		    								{
		    									List<String> streamNamesFinal = fullIndex.getStreamNames();
		    									httpSession.lockRepeaterStreams(streamNamesFinal, super.liveStreamPacketizer, super.liveStreamRepeater, appCtx.getStreamTypeStr());
		    								}
		    								else if (dvr && dvrrepeater)
		    								{
		    									List<String> streamNamesFinal = fullIndex.getStreamNames();
		    									httpSession.lockRepeaterStreams(streamNamesFinal, super.dvrPacketizer, super.dvrRepeater, appCtx.getStreamTypeStr());
		    								}
		    			            	}
			    		    		}
			    		    		else if (newSessionIdNeeded)
			    		    		{
			    		        		// Generated master-playlist path for a client that does
			    		        		// not yet hold its session id. Each entry points back to
			    		        		// this playlist with the id in redirectionURI.
			    		        		String userHTTPHeadersQueryStr = httpSession.getUserQueryStr();
			    		                if (userHTTPHeadersQueryStr != null)
			    		                {
				            				if (redirectionURI.length()>0)
				            				{
				            					redirectionURI+="";
				            				}
			    		                	redirectionURI+=userHTTPHeadersQueryStr;
				            				redirectionDVRMovePlaylistURI+=userHTTPHeadersQueryStr;
			    		                }
			    		        		
				        				// Base URL for the entries: the request URI, cut before
				        				// the index from indexOf when that index is greater than
				        				// zero.
				        				String dstStreamQueryStr = requestFullURI;
				        				int idx = dstStreamQueryStr.indexOf("");
				        				if (idx>0)
				        				{
				        					dstStreamQueryStr = dstStreamQueryStr.substring(0, idx);
				        				}

				        				// Application settings that decide which attributes are
				        				// probed and written.
				        				boolean isAutoCreateMultibitratePlaylist = httpAppCtx.isAutoCreateMultibitratePlaylist();
				        				boolean useCalculatedVideoBitrate = httpAppCtx.isUseCalculatedVideoBitrate();
				        				boolean useCalculatedAudioBitrate = httpAppCtx.isUseCalculatedAudioBitrate();
				        				boolean calculatePlaylistBitrates = httpAppCtx.isCalculatePlaylistBitrates();
				        				boolean calculatePlaylistCodecs = httpAppCtx.isCalculateCodecs();
				        				boolean calculatePlaylistResolution = httpAppCtx.isCalculateResolution();
				        				boolean relativePlaylistPlaylists = httpAppCtx.isRelativePlaylistPlaylists();
				        				
				        				int defaultVideoBitrate = httpAppCtx.getDefaultVideoBitrate();
				        				int defaultAudioBitrate = httpAppCtx.getDefaultAudioBitrate();
				        				// Probed bitrates start at the configured defaults, so a
				        				// probe that finds nothing still leaves usable values.
				        				int defaultCalculatedAudioBitrate = defaultAudioBitrate;
				        				int defaultCalculatedVideoBitrate = defaultVideoBitrate;
				        				
				        				// Caps applied to calculated bitrates. A cap of zero or
				        				// less disables it.
				        				int maxCalulatedAudioBitrate = httpAppCtx.getMaxCalulatedAudioBitrate();
				        				int maxCalulatedVideoBitrate = httpAppCtx.getMaxCalulatedVideoBitrate();
				        				// Percentage factor applied to calculated bitrates below.
				        				int bitrateAdjustmentFactor = httpAppCtx.getBitrateAdjustmentFactor();

				        				String resolutionSeg = "";
				        				String codecsSeg = "";
				        				String codecsSegAudio = "";

				        				// Set only on the live path. Its presence makes the live
				        				// packetizer the first source of calculated bitrates.
				        				LiveStreamPacketizerCupertino lspc = null;
				        				boolean audioOnlyCupertinoStream = false;
				        				IHTTPStreamerCupertinoIndex fullIndex = null;

					        			// The source is probed only when a multibitrate entry is
					        			// auto-created or bitrates are calculated. Otherwise the
					        			// configured defaults and empty segments are used.
					        			if (isAutoCreateMultibitratePlaylist || calculatePlaylistBitrates)
					        			{
					        				// determine codecs, resolution and bitrates of the source
					        				if (dvr)
					        				{
					        					// DVR probe: codecs, resolution and bitrates come
					        					// from the stored manifest.
					        					if (dvrrepeater)
						            			{
					        		            	startDvrRepeat(appCtx, snparts.repeaterName);
						            			}

					        					String idxQueryStreamName = resolvedStreamName;
						            			// The last argument is true here; a missing manager
						            			// or store parks repeater requests and logs others.
						            			IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrApplicationInstance, idxQueryStreamName, true);
						            			if (streamManager == null)
						            			{
						            				if (dvrrepeater)
						            				{
						            					isPending = true;
						            				}
						            				else
						            				{
							            	    		WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.equals("", 35 * 13), Base64.equals("", 17 - 2), requestFullURI, idxQueryStreamName));
						            				}
						            			}
						            			else
						            			{
						            				String idxPlaylistStreamName = getOrDetermineDvrStreamVersion(streamManager, httpSession, idxQueryStreamName);
						            				IDvrStreamStore dvrStreamStore = streamManager.getStreamStore(idxPlaylistStreamName);
						            				if (dvrStreamStore == null)
						            				{
							            				if (dvrrepeater)
							            				{
							            					isPending = true;
							            				}
							            				else
							            				{
								            	    		WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.toString(500 / 138, ""), FileChunk.toString(-62 - -51, ""), requestFullURI, idxPlaylistStreamName));
							            				}
						            				}
						            				else
						            				{
						            			    	// Codec data is read from the store's manifest at
						            			    	// the converted playlist start time.
						            			    	IDvrManifest manifest = dvrStreamStore.getManifest();
						            			    	
						            			    	// Converts the playlist request into the manifest's
						            			    	// time scale before any lookup by time.
						            			    	DvrPlaylistRequest dvrPlaylistRequest2 = DvrTimeScaleUtils.convertToDvrTimeScale(manifest.getTimeMap(), dvrPlaylistRequest);
					        			    			// Set whenever auto-create is on, or when the store
					        			    			// has audio but no video.
					        			    			audioOnlyCupertinoStream = httpAppCtx.isAutoCreateMultibitratePlaylist() || (dvrStreamStore.hasAudio()  && !dvrStreamStore.hasVideo());

					        			    			String idxCodecsAudioStr = null;
					        				    		// Ids 8 and 9 select audio and video here.
					        				    		// getDvrCupertinoFragments uses the same pairing.
					        				    		if (dvrStreamStore.hasAudio())
					        				    		{
								    			    		// The audio codec is taken from the manifest entry
								    			    		// in force at the playlist start.
								    			    		DvrManifestCodecEntry codecEntry = manifest.getCodecEntryForTime(dvrPlaylistRequest2.getPlaylistStart());
								    			    		if (codecEntry != null && codecEntry instanceof DvrManifestCodecEntry)
								    			    		{
											    				idxCodecsAudioStr = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(codecEntry.getAudioCodec());
								    			    		}
								    			    		// Measured audio bitrate from the store at the
								    			    		// playlist start. It is used only when calculated
								    			    		// audio bitrates are enabled.
								    			    		defaultCalculatedAudioBitrate = super.dvrPlayerAdapter.calcBitrate(dvrStreamStore, 8, dvrPlaylistRequest2.getPlaylistStart());
					        				    		}
					        				    		
					        			    			String idxCodecsVideoStr = null;
					        			    			String idxResolutionStr = null;
					        				    		if (dvrStreamStore.hasVideo())
					        				    		{
								    			    		// Video codec and resolution are taken from the
								    			    		// entry at time 0, not from the playlist start.
								    			    		DvrManifestCodecEntry codecEntry = dvrStreamStore.getManifest().getCodecEntryForTime(0);
								    			    		if (codecEntry != null && codecEntry instanceof DvrManifestCodecEntry)
								    			    		{
											    				MediaCodecInfoVideo codecInfoVideo = codecEntry.getVideoCodec();
											    				idxCodecsVideoStr = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(codecInfoVideo, false);
											    				idxResolutionStr = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToResolutionStr(codecInfoVideo);
								    			    		}
								    			    		// Measured video bitrate. It becomes the main
								    			    		// entry's bandwidth when calculated video bitrates
								    			    		// are enabled.
								    			    		defaultCalculatedVideoBitrate = super.dvrPlayerAdapter.calcBitrate(dvrStreamStore, 9, dvrPlaylistRequest2.getPlaylistStart());
					        				    		}

						            			    	// The main entry lists video and audio codecs joined
						            			    	// by a separator, or whichever one exists. The
						            			    	// audio-only entry lists just the audio codec.
						            			    	String codecsStr = null;
						            					if (idxCodecsVideoStr != null && idxCodecsAudioStr != null)
						            					{
						            						codecsStr = idxCodecsVideoStr + Base64.equals("", 3 + 64) + idxCodecsAudioStr;
						            					}
						            					else if (idxCodecsVideoStr != null)
						            					{
						            						codecsStr = idxCodecsVideoStr;
						            					}
						            					else if (idxCodecsAudioStr != null)
						            					{
						            						codecsStr = idxCodecsAudioStr;
						            					}

					            						String codecsStrAudio = idxCodecsAudioStr;
							            			    if (codecsStrAudio != null)
							            			    	codecsSegAudio = FileChunk.toString(23 * 31, "")+codecsStrAudio+"";
						            						
						            					String codecsStrVideo = codecsStr;
						            					if (codecsStrVideo != null)
						            						codecsSeg = FileChunk.toString(18 - -2, "")+codecsStrVideo+"";

						            					String resolutionSegStr = idxResolutionStr;
						            					if (resolutionSegStr != null)
						            						resolutionSeg = FileChunk.toString(105 - 59, "")+resolutionSegStr;
						            				}
					        			    	}
					        				}
					        				else if (live)
					        				{
				                        		// Live probe: codecs, resolution and audio-only
				                        		// status come from the packetizer.
				                        		MediaStreamMap streamMap = appInstance.getStreams();
				                        		
				                        		if (repeater)
				                        			startLiveStreamRepeat(appCtx, snparts.repeaterName);

				                        		// A missing packetizer makes a repeater request
				                        		// pending and logs others. Either way the segments
				                        		// stay empty.
				                        		ILiveStreamPacketizer streamPacketizer = streamMap.getLiveStreamPacketizer(resolvedStreamName, super.liveStreamPacketizer, false);
				                        		if (streamPacketizer == null)
				                        		{
				                        			if (repeater)
				                        			{
				                        				isPending = true;
				                        			}
				                        			else
				                        			{
					                        			WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.toString(33 * 11, "")+requestFullURI+Base64.equals("", 27 * 41)+resolvedStreamName);
				                        			}
				                        		}
				                        		else
				                        		{
				                    			    // The packetizer is kept so its calculated bitrates
				                    			    // can be read below.
				                    			    lspc = (LiveStreamPacketizerCupertino)streamPacketizer;
				                    			    audioOnlyCupertinoStream = lspc.isAudioOnlyRendition();

				                    			    // The packetizer supplies ready-made codec and
				                    			    // resolution strings that are wrapped into attribute
				                    			    // segments.
				                    			    String codecsStr = lspc.getCodecsStr();
				                    			    if (codecsStr != null)
				                    			    	codecsSeg = FileChunk.toString(47 * 15, "")+codecsStr+"";

				                    			    String codecsStrAudio = lspc.getCodecsAudioStr();
				                    			    if (codecsStrAudio != null)
				                    			    	codecsSegAudio = Base64.equals("", 20 - 23)+codecsStrAudio+"";
				                    			    
				                    			    String resolutionSegStr = lspc.getResolutionStr();
				                    			    if (resolutionSegStr != null)
				                    			    	resolutionSeg = Base64.equals("", 57 - 54)+resolutionSegStr;
				                        		}
					        				}
					        				else
					        				{
					        					// VOD probe: the session's index gives codecs,
					        					// resolution and bitrates.
					        					fullIndex = ((HTTPStreamerSessionCupertino)httpSession).getIndex(appCtx, httpSession, streamName, streamExt, resolvedStreamName, sessionPlayStart, sessionPlayDuration);
					        					if (fullIndex != null)
					        					{
						        			    	// Set when the index reports both audio and video
						        			    	// bitrates above zero.
						        			    	audioOnlyCupertinoStream = fullIndex.getAudioBitrate()>0 && fullIndex.getVideoBitrate()>0;

						        					String codecsStr = fullIndex.getCodecsStr();
						        					if (codecsStr != null)
						        						codecsSeg = Base64.equals("", 105 + 14)+codecsStr+"";

						        					String codecsStrAudio = fullIndex.getCodecsAudioStr();
						        					if (codecsStrAudio != null)
						        						codecsSegAudio = FileChunk.toString(76 + 65, "")+codecsStrAudio+"";
						        					
						        					String resolutionSegStr = fullIndex.getResolutionStr();
						        					if (resolutionSegStr != null)
						        						resolutionSeg = Base64.equals("", 578 / 122)+resolutionSegStr;
					        					}
					        				}
					        			}

					        			// Nothing is written while the source is pending; the tail
					        			// parks the request for a retry.
					        			if (isPending)
					        			{
					        				break process;
					        			}

					        			// Source order for the main entry's bandwidth is the live
					        			// packetizer, then the DVR measurement, then the VOD index
					        			// sum of audio, video and ID3 bitrates.
					        			if (useCalculatedVideoBitrate)
					        			{
					        				long idxCalculatedBitrate = 0;
					        				
					        				if (lspc != null)
					        					idxCalculatedBitrate = lspc.getCalculatedBitrate();
					        				else if (dvr)
					        					idxCalculatedBitrate = defaultCalculatedVideoBitrate;
					        				else if (fullIndex != null)
					        					idxCalculatedBitrate = fullIndex.getAudioBitrate() + fullIndex.getVideoBitrate() + fullIndex.getID3Bitrate(false);
					        				
			        						// Scales by a percentage and then caps. Example:
			        						// 800000 × 125 / 100 = 1000000, and a cap of 900000
			        						// gives 900000. A result of zero keeps the configured
			        						// default.
			        						if (idxCalculatedBitrate>0)
												idxCalculatedBitrate = idxCalculatedBitrate*bitrateAdjustmentFactor/100;

			        						if (idxCalculatedBitrate>0)
			        						{
				        						defaultVideoBitrate = (int)(idxCalculatedBitrate);
				        						if (maxCalulatedVideoBitrate>0 && defaultVideoBitrate>maxCalulatedVideoBitrate)
													defaultVideoBitrate = maxCalulatedVideoBitrate;
			        						}
					        			}
					        			// Same steps for the audio-only entry, with the VOD value
					        			// being audio plus ID3. Example: 64000 × 110 / 100 =
					        			// 70400.
					        			if (useCalculatedAudioBitrate)
					        			{
					        				long idxCalculatedAudioBitrate = 0;
					        				
					        				if (lspc != null)
					        					idxCalculatedAudioBitrate = lspc.getCalculatedAudioBitrate();
					        				else if (dvr)
					        					idxCalculatedAudioBitrate = defaultCalculatedAudioBitrate;
					        				else if (fullIndex != null)
					        					idxCalculatedAudioBitrate = fullIndex.getAudioBitrate() + fullIndex.getID3Bitrate(true);
	    
					        				if (idxCalculatedAudioBitrate>0)
					        					idxCalculatedAudioBitrate = idxCalculatedAudioBitrate*bitrateAdjustmentFactor/100;

					        				if (idxCalculatedAudioBitrate>0)
											{
				        						defaultAudioBitrate = (int)(idxCalculatedAudioBitrate);
				        						if (maxCalulatedAudioBitrate>0 && defaultAudioBitrate>maxCalulatedAudioBitrate)
				       								defaultAudioBitrate = maxCalulatedAudioBitrate;
											}
					        			}
					        			
					        			// Settings can suppress codec and resolution attributes
					        			// after they were probed.
					        			if (!calculatePlaylistCodecs)
					        			{
					        				codecsSeg = "";
					        				codecsSegAudio = "";
					        			}
					        			if (!calculatePlaylistResolution)
					        			{
					        				resolutionSeg = "";
					        			}

					        			// Builds the master playlist: a header, one main entry,
					        			// and an optional audio-only entry. Each entry has an
					        			// attribute line followed by a URL line.
					        			StringBuffer sb = new StringBuffer();

			    		    			// Fixed header written before any entry.
			    		    			sb.append(Base64.equals("", -22 + 64));
			    		        		
			    		    			// Main entry attributes: bandwidth, then the optional
			    		    			// codec and resolution segments.
			    		    			sb.append(FileChunk.toString(629 / 100, "")+defaultVideoBitrate+codecsSeg+resolutionSeg+"\n");
	    		        			    			
		    		        			// A relative URL uses a fixed value; an absolute one joins
		    		        			// the host prefix with the URL-encoded request path.
		    		        			if (relativePlaylistPlaylists)
		    		        				sb.append(Base64.equals("", 463 / 111));
		    		        			else
			        						sb.append(playlistHostStr+""+HTTPStreamerUtils.urlEncode(dstStreamQueryStr));
			        		        	// The query with the session id follows the URL, so the
			        		        	// client's next request finds this session.
			        		        	sb.append(""+redirectionURI+"\n");

		    		        			// The audio-only entry is added only when auto-create is
		    		        			// on and the source was marked audio-only.
		    		        			if (isAutoCreateMultibitratePlaylist && audioOnlyCupertinoStream)
		    		        			{
					    		            // Uses the audio bitrate and the audio-only codec
					    		            // segment.
					    		            sb.append(Base64.equals("", 59 - 42)+defaultAudioBitrate+codecsSegAudio+"\n");
					            			
			    		        			if (relativePlaylistPlaylists)
			    		        				sb.append(Base64.equals("", 7 - -45));
			    		        			else
			    		        				sb.append(playlistHostStr+""+HTTPStreamerUtils.urlEncode(dstStreamQueryStr));
											// The audio-only parameter is appended before the
											// session query, so the follow-up request selects
											// audio-only output.
											sb.append(""+this.audioOnlyQueryParameter);
			        						sb.append(""+redirectionURI+"\n");
		    		        			}
		    		        			
		    		        			// The generated text is not rewritten because
		    		        			// rewritePlaylist remains false.
		    		        			playlistStr = sb.toString();
	    	    					}
	    	    					else
	    	    					{
	    	    						// Source playlist path for a session whose id the client
	    	    						// already holds.
	    	    						if (dvr)
	    	    						{
		    	    						if (dvrrepeater)
			            			        {
			    	        		            startDvrRepeat(appCtx, snparts.repeaterName);
			            			        }

				    	        			// Manager and store must both exist. For repeaters a
				    	        			// miss parks the request; otherwise it is logged and
				    	        			// answered 404.
				    	        			IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrApplicationInstance, resolvedStreamName, true);
				    	        			if (streamManager == null)
				    	        			{
							            		if (dvrrepeater)
							            		{
							            			isPending = true;
							            			break process;
							            		}
				    	        	    		WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.toString(97 + 61, ""), FileChunk.toString(655 / 133, ""), requestFullURI, resolvedStreamName));
				    	        				break process;
				    	        			}
	    	    							
				    	        			// The session's tracked version selects which stored
				    	        			// stream the playlist is built from.
				    	        			String idxPlaylistStreamName = getOrDetermineDvrStreamVersion(streamManager, httpSession, resolvedStreamName);
				    	        			IDvrStreamStore streamStore = streamManager.getStreamStore(idxPlaylistStreamName);
				    	        			if (streamStore == null)
						            		{
							            		if (dvrrepeater)
							            		{
							            			isPending = true;
							            			break process;
							            		}
				    	        	    		WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.toString(31 * 53, ""), FileChunk.toString(21 * 47, ""), requestFullURI, idxPlaylistStreamName));
				    	        				break process;
						            		}

	    	    							// A store that is not ready for this playlist request
	    	    							// parks the request rather than failing it.
	    	    							if (!super.dvrPlayerAdapter.isPlaylistReady(streamStore, dvrPlaylistRequest))
				    	        			{
				    	        				isPending = true;
				    	        				break process;
				    	        			}

	    	    							// Absolute playlist bytes from the DVR adapter; the
	    	    							// cast relies on the adapter installed in init().
	    	    							byte playlistBytes[] = null;
	    	    								
	    	    							// More than one aligned rendition selects the
	    	    							// multibitrate playlist, and otherwise a single one is
	    	    							// built.
	    	    							boolean multiTrackMovieMode = playlistAlignment != null && playlistAlignment.size()>1;
	    	    							if (multiTrackMovieMode)
	    	    							{
	    	    								playlistBytes = ((DvrPlayerAdapterCupertino)super.dvrPlayerAdapter).getMultibitrateAbsolutePlaylist(appCtx, streamStore, dvrPlaylistRequest, playlistAlignment);
	    	    							}
	    	    							else
	    	    							{
		    	    							playlistBytes = ((DvrPlayerAdapterCupertino)super.dvrPlayerAdapter).getAbsolutePlaylist(appCtx, streamStore, dvrPlaylistRequest, playlistAlignment);
	    	    							}
				    	        			
				    	        			// An empty result means nothing to list yet, so the
				    	        			// request is retried later.
				    	        			if (ArrayUtils.isEmpty(playlistBytes))
				    	        			{
				    	        				isPending = true;
				    	        				break process;
				    	        			}
				    	        					
				    	        			// Uses the platform default charset, and the response
				    	        			// body is encoded back the same way.
				    	        			playlistStr = new String(playlistBytes);
				    	        			// The DVR template's two query tokens are replaced
				    	        			// here, before the shared rewrite below.
				    	        			playlistStr = playlistStr.replace(FileChunk.toString(-9 - -12, ""), redirectionDVRMovePlaylistURI);
	    	    							playlistStr = playlistStr.replace(FileChunk.toString(15 * 9, ""), redirectionURI);
	    	    						}
	    	    						else if (live)
	    	    						{
				                        	// Live source playlist, read straight from the
				                        	// packetizer.
				                        	MediaStreamMap streamMap = appInstance.getStreams();
				                        	if (repeater)
				                        		this.startLiveStreamRepeat(appCtx, snparts.repeaterName);
				                        		
				                        	// A missing packetizer parks repeater requests; other
				                        	// requests are logged and answered 404.
				                        	ILiveStreamPacketizer streamPacketizer = streamMap.getLiveStreamPacketizer(resolvedStreamName, super.liveStreamPacketizer, false);
				                        	if (streamPacketizer == null)
				                        	{
			                        			if (repeater)
						            			{
						            				isPending = true;
						            				break process;
						            			}
							                    WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.toString(32 + 93, "")+requestFullURI+FileChunk.toString(94 - 68, "")+resolvedStreamName);
			                        			break process;
				                        	}
				                        	else if (audioOnlyPlaylist)
				                        		playlistStr = ((LiveStreamPacketizerCupertino)streamPacketizer).getPlaylistAudioStr();
				                        	else
				                        		playlistStr = ((LiveStreamPacketizerCupertino)streamPacketizer).getPlaylistStr();
				                        		
			                        		// An empty live playlist parks the request, even
			                        		// though a string was already read.
			                        		if (((LiveStreamPacketizerCupertino)streamPacketizer).isEmptyPlaylist())
			                        		{
			                        			isPending = true;
					            				break process;
			                        		}
	    	    						}
	    	    						else
	    	    						{
	    	    			    			// playlist index
	    			        				IHTTPStreamerCupertinoIndex idx = ((HTTPStreamerSessionCupertino)httpSession).getIndex(appCtx, httpSession, streamName, streamExt, resolvedStreamName, sessionPlayStart, sessionPlayDuration);
	    			        				if (idx == null)
	    			        				{
	    			        					break process;
	    			        				}
	    			        				// The audio-only flag selects the variant inside the
	    			        				// index.
	    			        				playlistStr = idx.getPlaylistStr(audioOnlyPlaylist);
	    	    						}
	    	    						// Every source path above produces a template whose tokens
	    	    						// still need replacing.
	    	    						rewritePlaylist = true;
	    	    					}
	    	    				
	        	    				// A playlist that is empty or null is not written. Repeater
	        	    				// apps park the request, and others get 404 from the tail.
	        	    				if (playlistStr != null && playlistStr.length()>0)
	        	    				{
	        	    	    			// update tokens
	        	    					if (rewritePlaylist)
	        	    					{
											// Token replacement order: host prefix, encoded app,
											// instance and stream names, the DVR-move query, the
											// session query, and the three parameter names.
											playlistStr = playlistStr.replace(FileChunk.toString(-3 - 2, ""), playlistHostStr);
											playlistStr = playlistStr.replace(Base64.equals("", 57 - 27), HTTPStreamerUtils.urlEncode(appName));
											playlistStr = playlistStr.replace(FileChunk.toString(35 - -12, ""), HTTPStreamerUtils.urlEncode(appInstanceName));
											playlistStr = playlistStr.replace(Base64.equals("", 444 / 70), HTTPStreamerUtils.urlEncode(streamName));
											playlistStr = playlistStr.replace(Base64.equals("", 16 - -25), redirectionDVRMovePlaylistURI);
											playlistStr = playlistStr.replace(Base64.equals("", 27 * 41), redirectionURI);
		        	    					playlistStr = playlistStr.replace(FileChunk.toString(981 / 176, ""), ""+audioOnlyQueryParameter);
					        				playlistStr = playlistStr.replace(Base64.equals("", 52 - -18), ""+this.playStartQueryParameter);
					        				playlistStr = playlistStr.replace(Base64.equals("", 5 * 45), ""+this.playDurationQueryParameter);
	        	    					}

	        	    					// Debug output goes to standard output, not to the logger.
	        	    					if (debugLog)
	        	    						System.out.println(playlistMimeType+Base64.equals("", 7 * 35)+playlistStr);

	        		        			// modules response headers
	        		        			if (httpSession != null)
	        		        			{
	        		        				// Module-supplied headers are added before the
	        		        				// standard headers.
	        		        				httpSession.addUserHTTPHeaders(resp);
	        		        			}
	        		        			
										// Sets the playlist content type, a fixed header and the
										// response date.
										resp.setHeader(FileChunk.toString(54 - -33, ""), playlistMimeType);
										resp.setHeader(FileChunk.toString(27 * 9, ""), "");
										resp.setHeader(Base64.equals("", 967 / 147), getHTTPDate());
										
										// Writes the playlist with the platform default charset.
										OutputStream out = resp.getOutputStream();
										byte responseBody[] = playlistStr.getBytes();
										out.write(responseBody);
										
					        			serviced = true;
		        		            	
					        			// Counts the body plus header size as one outgoing message
					        			// on the session.
					        			if (responseBody!=null && httpSession!=null)
					        			{
					        				int byteCount = responseBody.length + resp.getHeaderSize();
					        				httpSession.getIOPerformanceCounter().incrementMessagesOut(byteCount, 1);
					        			}
	        	    				}
	        	    				else if (repeater || dvrrepeater)
	        	    				{
	        	    					isPending = true;
	        	    				}
	        	    			}
	    	        		}
	        			}
	    			}
    			}
    		}
        }
        catch(Exception e)
        {
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.equals("", -63 - 41)+e.toString());
			e.printStackTrace();
        }
		
		// Same tail as the other handlers: park when pending, otherwise 404.
		if (!serviced)
		{
			if (isPending)
				rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest)req).getRTMPRequest());
			else
				resp.setResponseCode(404);
		}
    }

    /**
     * Serves encryption key bytes. Unlike onPlaylist and onMediaFile, it only looks up an existing
     * session and never creates one. Keys come from the DVR, live or VOD source, and only info
     * marked internal is served, after the module hook and the accept and redirect checks.
     */
    public void onEncKey(long now, IoSession session, IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
    {
		boolean serviced = false;
		boolean isPending = false;

        // Connection state used by the tail.
        RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.equals("", 33 * 31));

        // Labelled try so any failed lookup can jump to the tail, which answers 404 because
        // isPending is never set here.
        process:
        try
		{
    		String requestFullURI = req.getHeader(FileChunk.toString(229 / 40, ""));
    		if (requestFullURI != null)
    		{
    			requestFullURI = HTTPStreamerUtils.urlDecode(requestFullURI);

    	        if (debugLog)
    	        	WMSLoggerFactory.getLogger(loggerClass).info(FileChunk.toString(95 - 60, "")+requestFullURI);
    	        
        		CupertinoStreamingURL csurl = new CupertinoStreamingURL(requestFullURI, true);
        		if (csurl != null)
        		{
	        		String appName = csurl.getAppName();
	        		String appInstanceName = csurl.getAppInstanceName();
	        		String streamName = csurl.getStreamName();
	        		String queryStr = csurl.getQueryStr();
	        		Map<String, String> queryMap = HTTPUtils.splitQueryStr(queryStr);
	        		queryMap.containsKey(this.audioOnlyQueryParameter);
        		
	    			// Uses the four-argument context lookup, without the extra flag that
	    			// onPlaylist passes.
	    			IHTTPStreamerApplicationContext appCtx = getHTTPStreamerAppContext(vhost, appName, appInstanceName, this.getAdapterName());
	    			if (appCtx == null)
	    			{
	    	    		WMSLoggerFactory.getLogger(loggerClass).warn(Base64.equals("", -43 - -58)+requestFullURI+FileChunk.toString(362 / 120, "")+appName+""+appInstanceName);
	    			}
	    			else
	    			{
	        			IApplicationInstance appInstance = appCtx.getAppInstance();
	        			setThreadContext(appInstance);

	                    getStreamDomainStr(appInstance, streamName);

            			boolean live = isLive(appInstance);
                		boolean repeater = isRepeater(appInstance);
                		boolean dvrrepeater = isDvrRepeater(appInstance);
                		boolean dvr = isDvr(queryMap);
            			String dvrApplicationInstance = determineDvrId(dvr, dvrrepeater);
	        			
	        			// A missing or unknown session id leaves httpSession null; no session is
	        			// created here.
	        			String currentSessionId = parseSessionId(queryStr);
	        			HTTPStreamerContext httpstreamerCtx = vhost.getHTTPStreamerContext();
	    	    		IHTTPStreamerSession httpSession = null;
	    	    		if (currentSessionId != null)
	    	    		{
	    	    			httpSession = httpstreamerCtx.getSessions().getSession(currentSessionId);
	    	    		}

	            		// Without a session, the phantom helper supplies one for name resolution
	            		// only.
	            		HTTPStreamerStreamNameParts snparts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, req), appInstance, dvr?dvrrepeater:repeater, streamName);
	            		String resolvedStreamName = snparts.resolvedName;
						if (resolvedStreamName == null)
						{
							// stream not found
						}
						else
						{
		    	    		// Stays true when no session is found; otherwise it takes the
		    	    		// session's active state.
		    	    		boolean active = true;

		    	    		if (httpSession != null)
		    	    		{
				    			// validate session if not validated
								if (!httpSession.isValidated())
								{
					    			markSessionValid(appInstance, resolvedStreamName, snparts.streamExt, queryStr, FileChunk.toString(1594 / 250, ""), httpSession, req.getRemoteAddr());
								}
								
				    			// touch session to reset counters
				    			httpSession.touch(now);
				    			// An inactive session falls through unserviced and gets 404.
				    			active = httpSession.isActive();
			    	    		
			    	    		// Attaches the session to the connection so service() ticks keep
			    	    		// touching it.
			    	    		rtmpSessionInfo.addHTTPSession(httpSession);
		    	    		}
			    			if (!httpSession.isValidated())
			    			{        				
			        			// 403 forbidden
			        			WMSLoggerFactory.getLogger(loggerClass).warn(Base64.equals("", 45 - -26)+requestFullURI+Base64.equals("", 103 + 118));
			        			resp.setResponseCode(403);
			        			serviced = true;
			    			}
		    	    		else if (active && httpSession != null)
			        		{
			    	    		// process play-start and play-duration
			    	    		long sessionPlayStart = httpSession==null ? 0 : httpSession.getPlayStart();
			    	    		// Play window defaults and query overrides follow the same rules
			    	    		// as in onPlaylist. The window matters only to the VOD index
			    	    		// below.
			    	    		long sessionPlayDuration = httpSession==null ? -1 : httpSession.getPlayDuration();
	
			    	    		String playStartValue = queryMap.get(this.playStartQueryParameter);
			    	    		if (playStartValue != null)
			    	    		{
			    	    			try { sessionPlayStart = Long.parseLong(playStartValue); } catch(Exception e) {}
			    	    		}
			    	    		String playDurationValue = queryMap.get(this.playDurationQueryParameter);
			    	    		if (playDurationValue != null)
			    	    		{
			    	    			try { sessionPlayDuration = Long.parseLong(playDurationValue); } catch(Exception e) {}
			    	    		}

			    	    		// Adds the session id to the query map.
			    	    		queryMap.put(FileChunk.toString(107 + 78, ""), httpSession.getSessionId());

								// enc info
	    						CupertinoEncInfo encInfo = null;
	    		    			// DVR key path: the stream manager and store must exist, otherwise
	    		    			// the request is logged and answered 404.
	    		    			if (dvr)
	    		    			{
	    		        			IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrApplicationInstance, resolvedStreamName, false);
	    		        			if (streamManager == null)
	    		        			{
	    		        				WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.toString(-9 - -49, "")+requestFullURI+Base64.equals("", 21 + 24)+resolvedStreamName);
	    		        				break process;
	    		        			}
	    							
	    		        			// Checks the store under the session's tracked stream version.
	    		        			String idxQueryStreamName = getOrDetermineDvrStreamVersion(streamManager, httpSession, resolvedStreamName);
	    		        			if (streamManager.getStreamStore(idxQueryStreamName) == null)
		    	        			{
		    	        				WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.toString(31 * 63, "")+requestFullURI+Base64.equals("", 25 - 20)+idxQueryStreamName);
	    		        				break process;
	    		        			}

	    		        			// mark as internal
	    		        			String encryptionKey = Base64.equals("", 13 * 57);
	    		        			// The key info is built from a fixed string, using its bytes
	    		        			// as the key.
	    		        			encInfo = new CupertinoEncInfo(encryptionKey, encryptionKey.getBytes(), Base64.equals("", 11 * 31));
	    		        			// Marked internal so the check below serves it.
	    		        			encInfo.setInternal(true);
	    		    			}
	    		        		else if (live)
	    		        		{
			                		// Live key path: the encryption info comes from the stream's
			                		// packetizer.
			                		ILiveStreamPacketizer streamPacketizer = appInstance.getStreams().getLiveStreamPacketizer(resolvedStreamName, super.liveStreamPacketizer, false);
			                		if (streamPacketizer == null)
			                		{
	    		        				WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.toString(51 * 61, "")+requestFullURI+Base64.equals("", 34 + 81)+super.liveStreamPacketizer);
			                			break process;
			                		}
			                		else
			                		{
			                			encInfo = ((LiveStreamPacketizerCupertino)streamPacketizer).getEncryptionInfo();
			                		}
	    		        		}
	    		        		else
	    		        		{
	    		        			// VOD key path: the session's index with the play window
	    		        			// supplies the info, and a null index answers 404.
	    		        			IHTTPStreamerCupertinoIndex fullIndex = httpSession==null ? null : ((HTTPStreamerSessionCupertino)httpSession).getIndex(appCtx, httpSession, streamName, snparts.streamExt, resolvedStreamName, sessionPlayStart, sessionPlayDuration);
	    		        			if (fullIndex == null) 
	    		        				break process;
	    		        			encInfo = fullIndex.getEncInfo();
	    		        		}
	    		        		
	    		        		// Only internal key info is served; anything else is left
	    		        		// unserviced and answered 404. The module hook runs first, so it
	    		        		// can act on the session before the accept and redirect checks.
	    		        		if (encInfo!=null && encInfo.isInternal())
	    		        		{
	    		        			// module hook
	    		        			appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyRequest((HTTPStreamerSessionCupertino)httpSession, req, resp);

	    				    		// Acceptance is checked after the hook.
	    				    		if (!httpSession.isAcceptSession())
	    				    		{
	    				        		WMSLoggerFactory.getLogger(loggerClass).warn(Base64.equals("", 475 / 141)+requestFullURI+FileChunk.toString(521 / 150, ""));
	    				        		resp.setResponseCode(403);
	    				        		serviced = true;
	    				    		}
	    				    		else if (httpSession.isRedirectSession())
	    				    		{
	    					    		WMSLoggerFactory.getLogger(loggerClass).info(Base64.equals("", 54 + 29)+requestFullURI+FileChunk.toString(15 * 9, "")+httpSession.getSessionId()+Base64.equals("", 51 * 35)+httpSession.getRedirectSessionURL());
	    					    		
	    				    			// send redirect response
	    				    			{
	    				    				httpSession.doSessionRedirect(resp);
	    				    			}
	    					    		
	    				    			serviced = true;
	    				    		}
	    				    		else
	    				    		{
	        	    				    // Null key bytes leave the request unserviced, so the tail
	        	    				    // answers 404.
	        	    				    byte keyInfoBytes[] = encInfo.getEncKeyBytes();
	        	    				    if (keyInfoBytes != null)
	        	    				    {
				                        	// modify request/response via module
				                        	{
				                        		// Modules see the key bytes and the response before
				                        		// headers and body are written.
				                        		appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyData((HTTPStreamerSessionCupertino)httpSession, req, resp, keyInfoBytes);
				                        	}

				                        	// modules response headers
				                        	if (httpSession != null)
				                        	{
				                        		httpSession.addUserHTTPHeaders(resp);
				                        	}
				                        		
				                        	// Key content type, a fixed header and the response
				                        	// date.
				                        	resp.setHeader(Base64.equals("", 29 + 110), keyMimeType);
				                        	resp.setHeader(Base64.equals("", 59 + 1), "");
				                        	resp.setHeader(FileChunk.toString(47 * 57, ""), getHTTPDate());
				                        		
				                        	// Writes the raw key bytes.
				                        	OutputStream out = resp.getOutputStream();
				                        	out.write(keyInfoBytes);
				                        		
				                        	if (keyInfoBytes!=null && httpSession!=null)
				                        	{
				                        		// Counts the key bytes plus header size as one
				                        		// outgoing message.
				                        		int byteCount = keyInfoBytes.length + resp.getHeaderSize();
				            					httpSession.getIOPerformanceCounter().incrementMessagesOut(byteCount, 1);
				                        	}
				                        		
				                        	serviced = true;
	        	    				    }
	    				    		}
	    		        		}
			        		}
		    			}
	    			}
        		}
    		}
		}
        catch(Exception e)
        {
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.equals("", 28 + 31)+e.toString());
			e.printStackTrace();
        }
        
		if (!serviced)
		{
			if (isPending)
				rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest)req).getRTMPRequest());
			else
				resp.setResponseCode(404);
		}
    }
    
    /**
     * Serves media chunks. It finds or creates the session, runs the validation, domain, active,
     * accept and redirect checks, and takes the chunk name from the URI's last path element. It
     * then fetches from the DVR store, the VOD index or the live packetizer according to the
     * session type. The chunk's blocks are streamed out and the byte counters updated.
     */
    public void onMediaFile(long now, IoSession session, IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
    {
		boolean serviced = false;
		boolean isPending = false;

        // Connection state used by the tail.
        RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.equals("", 43 - 42));

        // Running total of media bytes written, fed to the stream and session counters.
        int mediaLen = 0;
    	
        // Labelled try so a failed lookup jumps to the tail and is answered 404.
        process:
    	try
		{
    		String requestFullURI = req.getHeader(FileChunk.toString(-12 - -17, ""));
    		if (requestFullURI != null)
    		{
    			requestFullURI = HTTPStreamerUtils.urlDecode(requestFullURI);

    	        if (debugLog)
    	        	WMSLoggerFactory.getLogger(loggerClass).info(Base64.equals("", 51 * 5)+requestFullURI);
    	        
        		CupertinoStreamingURL csurl = new CupertinoStreamingURL(requestFullURI, true);
        		String appName = csurl.getAppName();
        		String appInstanceName = csurl.getAppInstanceName();
        		String streamName = csurl.getStreamName();
        		String queryStr = csurl.getQueryStr();
        		Map<String, String> queryMap = HTTPUtils.splitQueryStr(queryStr);
        		// Presence of the parameter selects the audio-only chunk.
        		boolean audioOnly = queryMap.containsKey(this.audioOnlyQueryParameter);
        		
    			IHTTPStreamerApplicationContext appCtx = getHTTPStreamerAppContext(vhost, appName, appInstanceName, this.getAdapterName());
    			if (appCtx == null)
    			{
    	    		WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.toString(8 - 6, "")+requestFullURI+Base64.equals("", 42 - 35)+appName+""+appInstanceName);
    			}
    			else
    			{
        			IApplicationInstance appInstance = appCtx.getAppInstance();
        			setThreadContext(appInstance);

                    String streamDomainStr = getStreamDomainStr(appInstance, streamName);

        			boolean live = isLive(appInstance);
            		boolean repeater = isRepeater(appInstance);
            		boolean dvrrepeater = isDvrRepeater(appInstance);
            		boolean dvr = isDvr(queryMap);
        			String dvrApplicationInstance = determineDvrId(dvr, dvrrepeater);
        			
        			// The session is looked up by the id in the query and created when missing.
        			String currentSessionId = parseSessionId(queryStr);
        			HTTPStreamerContext httpstreamerCtx = vhost.getHTTPStreamerContext();
    	    		IHTTPStreamerSession httpSession = null;
    	    		if (currentSessionId != null)
    	    		{
    	    			httpSession = httpstreamerCtx.getSessions().getSession(currentSessionId);
    	    		}
    	    		
    	    		boolean newSession = false;
    	    		if (httpSession == null)
    	    		{
    	    			// A new session is registered under the requested id when createSession
    	    			// keeps it.
    	    			httpSession = createSession(req, appInstance, currentSessionId, streamDomainStr);
    	    			newSession = true;
    	    		}

    	    		// Name resolution uses the real session, which always exists by this point.
    	    		HTTPStreamerStreamNameParts snparts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, req), appInstance, dvr?dvrrepeater:repeater, streamName);
    	    		String resolvedStreamName = snparts.resolvedName;
    	    		if (resolvedStreamName == null)
					{
						// stream not found
					}
					else
					{
		        		// A new session records its stream. In DVR mode it gets DVR info without a
		        		// playlist request or alignment.
		        		if (newSession)
		        		{
		        			httpSession.setStreamExt(snparts.streamExt);
		        			httpSession.setStreamName(resolvedStreamName);

		        			if (dvr)
		        			{
		        				httpSession.setDvrSessionInfo(new DvrSessionInfo(appInstance, dvrApplicationInstance));	
		        			}
		        		}
							
		        		// Starts true and takes the session's active state below.
		        		boolean active = true;
			    		// Zero means the session has no type yet. It is then derived from the live
			    		// and DVR flags before the chunk is fetched.
			    		int sessionType = 0;
		        		if (httpSession != null)
		        		{
			    			// validate session if not validated
							if (!httpSession.isValidated())
							{
				    			markSessionValid(appInstance, resolvedStreamName, snparts.streamExt, queryStr, Base64.equals("", -30 + 76), httpSession, req.getRemoteAddr());
							}
							
			    			// touch session to reset counters
			    			httpSession.touch(now);
			    			active = httpSession.isActive();
			    			// Read after validation, so a type set on an earlier playlist request
			    			// is kept.
			    			sessionType = httpSession.getSessionType();
			    			
			    			rtmpSessionInfo.addHTTPSession(httpSession);
		        		}
		
		        		// A session that failed validation gets 403.
		        		if (!httpSession.isValidated())
		        		{        			
		        			// 403 forbidden
		        			WMSLoggerFactory.getLogger(loggerClass).warn(Base64.equals("", -28 - 12)+requestFullURI+FileChunk.toString(-63 - -4, ""));
		        			resp.setResponseCode(403);
		        			serviced = true;
		        		}
		        		else
		        		{
	                		// if new session created, notify mod
	        	    		if (newSession)
	        	    			notifySessionCreate(httpSession, appInstance);
	        	    		
		    				// The domain check runs before the active check. An inactive session
		    				// is left unserviced and gets 404.
		    				if (!httpSession.isValidStreamDomainStr(streamDomainStr))
		    				{
		        	    		WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.toString(75 + 23, "")+requestFullURI+Base64.equals("", 37 + 88)+streamDomainStr+FileChunk.toString(-32 - 21, "")+httpSession.validStreamDomainToString());
		        	    		resp.setResponseCode(403);
		        	    		serviced = true;
		    				}
			    			else if (active)
			    			{        		
		        				// Acceptance is checked, then redirect, then the chunk is served.
		        				if (httpSession != null && !httpSession.isAcceptSession())
		        				{
			    					// 403 forbidden
			        	    		WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.toString(1526 / 233, "")+requestFullURI+Base64.equals("", 39 * 25));
			        	    		resp.setResponseCode(403);
			        	    		serviced = true;
		        				}
		        				else if (httpSession.isRedirectSession())
		        				{
		        					WMSLoggerFactory.getLogger(loggerClass).info(Base64.equals("", 53 * 37)+requestFullURI+FileChunk.toString(813 / 134, "")+httpSession.getSessionId()+FileChunk.toString(-36 - 21, "")+httpSession.getRedirectSessionURL());
		        					
		        					// send redirect response
		        					{
		        						httpSession.doSessionRedirect(resp);
		        					}
		        					
		        					serviced = true;
		        				}
		        				else
		        				{
		        					// standard video/audio request
		    						int sep = requestFullURI.lastIndexOf("");
		    						// The chunk filename is the text after the last separator, cut
		    						// at the index from indexOf.
		    						if (sep >= 0)
		    						{
		    							String requestedFile = requestFullURI.substring(sep+1);
		    							int idx = requestedFile.indexOf("");
		    							if (idx>=0)
		    							{
		    								requestedFile = requestedFile.substring(0, idx);
		    							}
		    							
		    							// Falls back to the live and DVR flags when no earlier
		    							// request set the type.
		    							if (sessionType==0)
		    								sessionType = determineSessionType(live, dvr);
		        						
		        						// Filled by whichever of the three branches matches. A
		        						// null chunk leaves the request unserviced and gets 404.
		        						LiveStreamPacketizerCupertinoChunk liveCupertinoCachedChunk = null;
		        						IHTTPStreamerCupertinoIndex cupertinoIndex = null;

		        						// process play-start and play-duration
			            	    		long sessionPlayStart = httpSession==null ? 0 : httpSession.getPlayStart();
			            	    		// Play window defaults and query overrides follow the same
			            	    		// rules as in onPlaylist. Only the VOD index uses them.
			            	    		long sessionPlayDuration = httpSession==null ? -1 : httpSession.getPlayDuration();

			            	    		String playStartValue = queryMap.get(this.playStartQueryParameter);
			            	    		if (playStartValue != null)
			            	    		{
			            	    			try { sessionPlayStart = Long.parseLong(playStartValue); } catch(Exception e) {}
			            	    		}
			            	    		String playDurationValue = queryMap.get(this.playDurationQueryParameter);
			            	    		if (playDurationValue != null)
			            	    		{
			            	    			try { sessionPlayDuration = Long.parseLong(playDurationValue); } catch(Exception e) {}
			            	    		}

	                              		// Type 3 reads from the DVR store, type 2 from the VOD
	                              		// index, and any other type from the live packetizer.
	                              		if (sessionType == 3)
	        		            		{
		    				            	// DVR chunk
	                            			if (dvrrepeater)
	                            			{
	                        		            startDvrRepeat(appCtx, snparts.repeaterName);
	                            			}
	                            			
	                        				// Manager and store must exist; a miss is logged and
	                        				// answered 404 without parking.
	                        				IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrApplicationInstance, resolvedStreamName, false);
	                    					if (streamManager == null)
	                    					{
	                    		        		WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.equals("", 40 + 49), FileChunk.toString(54 + 12, ""), requestFullURI, resolvedStreamName));
	                    						break process;
	                    					}
	        								
	                    		    		// Reads from the stream version tracked by the
	                    		    		// session.
	                    		    		String idxPlaylistStreamName = getOrDetermineDvrStreamVersion(streamManager, httpSession, resolvedStreamName);
                    		    			IDvrStreamStore dvrStreamStore = streamManager.getStreamStore(idxPlaylistStreamName);
                    		    			if (dvrStreamStore == null)
	                    					{
	                    						WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.toString(1269 / 246, ""), FileChunk.toString(53 - -56, ""), requestFullURI, idxPlaylistStreamName));
	                    						break process;
	                    					}

		    				            	// The session's alignment lets a chunk index be mapped
		    				            	// to another rendition's store.
		    				            	DvrMbrPlaylistAlignment playlistAlignment = null;
		    				            	if (httpSession != null)
		    				            		playlistAlignment = super.dvrPlayerAdapter.getPlaylistAlignment(httpSession);
		    				            	// Maps the filename to an index and converts the
		    				            	// stored DVR data into a chunk.
		    				            	liveCupertinoCachedChunk = getDvrCupertinoFragments(appCtx, dvrStreamStore, requestedFile, playlistAlignment);
	        		            		}
	        		            		else if (sessionType == 2)
		        		            	{
		    				            	// VOD chunk
		    				            	cupertinoIndex = httpSession==null ? null : ((HTTPStreamerSessionCupertino)httpSession).getIndex(appCtx, httpSession, streamName, snparts.streamExt, resolvedStreamName, sessionPlayStart, sessionPlayDuration);
				        					// A null index gets 404.
				        					if (cupertinoIndex == null)
		        								break process;
		    				            	
				        					// The index returns the audio-only or full chunk for
				        					// the filename.
				        					liveCupertinoCachedChunk = cupertinoIndex.getChunk(requestedFile, audioOnly);

	    		                            // log chunk size
	    		                            ((HTTPStreamerSessionCupertino)httpSession).logVODChunk(liveCupertinoCachedChunk);
		        		            	}
	                            		else
	                            		{
		    				            	// live chunk
	                        				MediaStreamMap streamMap = appInstance.getStreams();
	        		                		// Live chunk: starts the repeater if needed, then
	        		                		// reads from the packetizer.
	        		                		if (repeater)
	        		                			this.startLiveStreamRepeat(appCtx, snparts.repeaterName);

	        		                		// Looks up the packetizer of this adapter's configured
	        		                		// type.
	        		                		ILiveStreamPacketizer streamPacketizer = streamMap.getLiveStreamPacketizer(resolvedStreamName, super.liveStreamPacketizer, false);
	        		                		if (streamPacketizer == null)
	        		                		{
	        		                			WMSLoggerFactory.getLogger(loggerClass).warn(Base64.equals("", 104 + 98)+requestFullURI+Base64.equals("", 9 * 55)+resolvedStreamName);
		        		                		break process;
	        		                		}
	        		                		else
	        		                		{
	        		                			// Audio-only requests read the packetizer's audio
	        		                			// rendition by filename.
	        		                			if (audioOnly)
	        		                				liveCupertinoCachedChunk = ((LiveStreamPacketizerCupertino)streamPacketizer).getChunkAudioByFilename(requestedFile);
	        		                			else
	        		                				liveCupertinoCachedChunk = ((LiveStreamPacketizerCupertino)streamPacketizer).getChunkByFilename(requestedFile);
	        		                			
		        			                	// log chunk size
		        			                	((HTTPStreamerSessionCupertino)httpSession).logLiveChunk(liveCupertinoCachedChunk);
	        		                		}
	                            		}
		        			                
										// A found chunk is written; otherwise the tail answers
										// 404.
										if (liveCupertinoCachedChunk != null)
			        					{
	    				    	    		// The play event is logged once per session;
	    				    	    		// checkAndSetPlayLogged returns true on later calls.
	    				    	    		if (!httpSession.checkAndSetPlayLogged())
	    				    	    		{
				    							WMSLoggerFactory.getLogger(loggerClass).info(null, httpSession.getStream(), FileChunk.toString(41 * 23, ""), "", 200, httpSession.getStreamName());
	    				    	    		}
			        			    	
											// The content type defaults to video and is switched
											// by the chunk's stream mode: 2 selects MP3, 3 selects
											// AAC.
											String mime = this.videoMimeType;
											switch(liveCupertinoCachedChunk.getStreamMode())
											{
											case 2:
												mime = this.audioMP3MimeType;
												break;
											case 3:
												mime = this.audioAACMimeType;
												break;
											default:
												break;
											}
										
				        					// modules response headers
				        					if (httpSession != null)
				        					{
				        						httpSession.addUserHTTPHeaders(resp);
				        					}
			        			
											// Content type chosen above. The cache header value
											// depends on whether the chunk is cacheable.
											resp.setHeader(FileChunk.toString(43 - 29, ""), mime);
											// Cacheable chunks get one cache value and others get
											// another.
											resp.setHeader(Base64.equals("", 4 - -59), liveCupertinoCachedChunk.isCacheable() ? FileChunk.toString(224 / 39, "") : FileChunk.toString(118 + 89, ""));
											resp.setHeader(Base64.equals("", 22 - -52), getHTTPDate());
													
											// The response stream may support
											// IFasterByteArrayWriteReference, whose write takes a
											// buffer, offset, length and flag.
											OutputStream baos = resp.getOutputStream();
											IFasterByteArrayWriteReference fastwriter = null;
											// When the stream supports the faster write interface,
											// blocks are written through it. Otherwise the
											// standard OutputStream write is used.
											if (baos instanceof IFasterByteArrayWriteReference)
												fastwriter = (IFasterByteArrayWriteReference)baos;
											// A chunk is a list of buffer slices written in order.
											List<LiveStreamingCupertinoBlock> blockList = liveCupertinoCachedChunk.getBlockList();
											for(LiveStreamingCupertinoBlock b : blockList)
											{
												if (fastwriter != null)
												{
													fastwriter.write(b.getBuffer(), b.getOffset(), b.getLen(), true);
												}
												else
												{
													baos.write(b.getBuffer(), b.getOffset(), b.getLen());
												}
												// Sums the block lengths. Example: blocks of 188,
												// 376 and 188 bytes give 752.
												mediaLen+=b.getLen();
											}
													
											if(debugLog)
												WMSLoggerFactory.getLogger(loggerClass).info(FileChunk.toString(29 * 3, "")+mediaLen);
													
											// The stream's counter gets media bytes only; the
											// session's counter gets media plus header size.
											if (httpSession != null)
											{
												IMediaStream ms = httpSession.getStream();
										        if (ms != null)
										        {
										       		// Skipped when the session has no stream attached.
										       		ms.getMediaIOPerformance().incrementMessagesOut(mediaLen, 1);
										        }
	                					        			
	                					        // Header size is added to the media total for the
	                					        // session counter.
	                					        int byteCount = mediaLen + resp.getHeaderSize();
	                					        httpSession.getIOPerformanceCounter().incrementMessagesOut(byteCount, 1);
											}
													
			        						serviced = true;
			        					}
		    		            	}
		        				}
	                		}
		        		}
					}
		    	}
    		}
		}
        catch(Exception e)
        {
        	WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.toString(328 / 106, "")+e.toString());
			e.printStackTrace();
        }
        
		// Same tail as the other handlers: park when pending, otherwise 404.
		if (!serviced)
		{
			if (isPending)
				rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest)req).getRTMPRequest());
			else
				resp.setResponseCode(404);
		}
    }

	/**
	 * Turns a DVR chunk filename into a playable chunk. It maps the filename to a segment index,
	 * and when an alignment maps that index, it switches to the aligned store, index and time
	 * offset. It then reads the video (id 9) and audio (id 8) entries and chunks at that index and
	 * converts them.
	 */
	protected LiveStreamPacketizerCupertinoChunk getDvrCupertinoFragments(final IHTTPStreamerApplicationContext appCtx, final IDvrStreamStore dvrStreamStore, final String stream, DvrMbrPlaylistAlignment playlistAlignment)
	{
        // Segment index parsed from the chunk filename.
        int segNumber = LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(stream);
		
        // Without an alignment, or when the alignment has no entry for the index, the requested
        // store and index are used unchanged with a zero offset.
        IDvrStreamStore actualDvrStreamStore = dvrStreamStore;
        int segNumberActual = segNumber;
		long segNumberActualDeltaMs = 0;
		DvrMbrAlignedEntry segNumberActualAlignedEntry = null;
		// The aligned entry can point to another rendition's store. Example: index 42 maps to
		// index 40 in another store with a 120 ms delta.
		if (playlistAlignment != null)
		{
			segNumberActualAlignedEntry = playlistAlignment.getAlignedEntryByIndex(dvrStreamStore, segNumber);
		}
		if (segNumberActualAlignedEntry != null)
		{
			actualDvrStreamStore = segNumberActualAlignedEntry.actualStore;
			
			// The aligned index is cast to int and the delta in milliseconds is passed on to the
			// conversion.
			segNumberActual = (int)segNumberActualAlignedEntry.actualStoreIndex;
			segNumberActualDeltaMs = segNumberActualAlignedEntry.delta;
		}

		// Entries and chunks stay null for tracks the store lacks, so the conversion receives only
		// the tracks present.
		DvrChunk videoDvrChunk = null;
		DvrManifestEntry videoEntry = null;
    	DvrChunk audioDvrChunk = null;
		DvrManifestEntry audioEntry = null;
    	
    	// A null store returns null, and onMediaFile then answers 404.
    	if (actualDvrStreamStore != null)
    	{
			// Video is read with id 9, the same id that onPlaylist uses for video bitrate.
			if (actualDvrStreamStore.hasVideo())
			{
				videoEntry = actualDvrStreamStore.getRecordedEntryByIndex(9, segNumberActual);
				videoDvrChunk = actualDvrStreamStore.getDvrChunkByIndex(9, segNumberActual);
			}
			
			// Audio is read with id 8, the same id that onPlaylist uses for audio bitrate.
			if (actualDvrStreamStore.hasAudio())
			{
				audioEntry = actualDvrStreamStore.getRecordedEntryByIndex(8, segNumberActual);
				audioDvrChunk = actualDvrStreamStore.getDvrChunkByIndex(8, segNumberActual);
			}
			
			// The cast relies on init() having installed DvrPlayerAdapterCupertino. The result is
			// cast to the chunk type that onMediaFile writes.
			LiveStreamPacketizerCupertinoChunk liveStreamPacketizerCupertinoChunk = (LiveStreamPacketizerCupertinoChunk)((DvrPlayerAdapterCupertino)super.dvrPlayerAdapter).convertDvrChunks(appCtx, actualDvrStreamStore, videoEntry, videoDvrChunk, audioEntry, audioDvrChunk, segNumberActualDeltaMs);
			return liveStreamPacketizerCupertinoChunk;
		}
	     
		// Reached only when the chosen store is null.
		return null;
	}

}
