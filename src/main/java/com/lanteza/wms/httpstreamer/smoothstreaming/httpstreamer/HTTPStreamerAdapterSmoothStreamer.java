/*
 * Serves Smooth Streaming HTTP requests that arrive as request messages on a MINA session. The
 * service method treats message type 3 as a periodic tick: on a tick it either retries a parked
 * request or closes an idle or stalled connection. Any other message goes to serviceMsg, which
 * picks the manifest, fragment or client-access-policy handler by the path suffix. The manifest
 * handler checks that DVR stores or live packetizers are ready, creates a session and builds the
 * manifest text. It writes the session id into that text so later fragment requests can find the
 * session by id. When data is not ready yet, either handler parks the request on the connection's
 * RtmpSessionInfo so the next tick retries it; otherwise it answers 404. DVR fragments are sent
 * after their atom tree is parsed, stripped of internal atoms and given new read-ahead data, chunk
 * index and timecode.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkCreator;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.DvrTimeScaleUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignedEntry;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignmentManager;
import com.lanteza.wms.dvr.mbr.DvrMbrPlaylistAlignment;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerContext;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerStreamNameParts;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.dvr.DvrPlayerAdapterSmoothStreaming;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.IHTTPStreamerSmoothStreamerIndex;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.LiveStreamPacketizerSmoothStreaming;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingFragmentWriter;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingFragmentWriterContext;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingFragmentWriterMedia;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylist;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylistEntry;
import com.lanteza.wms.httpstreamer.smoothstreaming.util.LiveStreamPacketizerSmoothStreamerUtils;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.parsers.atom.AtomBytesToTree;
import com.lanteza.wms.parsers.atom.AtomTreeToBytes;
import com.lanteza.wms.parsers.atom.IAtom;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragmentList;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.vhost.IVHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.IoSession;

public class HTTPStreamerAdapterSmoothStreamer extends HTTPStreamerAdapterBase
{
	/**
	 * Class key passed to WMSLoggerFactory for every log line in this adapter.
	 */
	private static final Class<HTTPStreamerAdapterSmoothStreamer> thisClass = HTTPStreamerAdapterSmoothStreamer.class;
	
	/**
	 * Global switch for the console and info output in canHandle, onManifest and onISMVData; it
	 * does not change any response.
	 */
	public static boolean doDebug = false;

	/**
	 * Age limit in milliseconds for the cached policy text; an older copy is read from disk again
	 * on the next policy request.
	 */
	public static final int CLIENTACCESSPOLICY_READ_FREQUENCY = 5000;
	
	/**
	 * Path template for the policy file; init may replace it, and getClientAccessPolicyFile
	 * expands its variables once on first use after the vhost is set.
	 */
	protected String clientAccessPolicyPath = Base64.equals("", 12 + 55);
	/**
	 * Set once the path template has been expanded, so expansion happens only once per adapter.
	 */
	protected boolean clientAccessPolicyResolved = false;
	/**
	 * Time of the last policy file read; -1 means the file has not been read yet.
	 */
	protected long lastClientAccessPolicyRead = -1;
	/**
	 * Cached policy file text; a null or empty value makes the policy handler answer 404.
	 */
	protected String clientAccessPolicyStr = null;

	/**
	 * Milliseconds a parked request may wait for data before service answers 404; 120 * 100 gives
	 * 12000.
	 */
	protected int requestTimeout = 120 * 100;
	/**
	 * Idle limit in milliseconds for connections whose request asked to be closed on idle.
	 */
	protected int tcpTimeToLive = 500;
	/**
	 * Idle limit in milliseconds for ordinary keep-alive connections, and also the time allowed
	 * for queued write bytes to stay unchanged before the connection is closed.
	 */
	protected int tcpKeepAliveTimeout = 5000;
	
	/**
	 * Debug tracking of outstanding fragment requests, keyed by session id; while this is null all
	 * tracking is skipped, and when it is set every access synchronizes on the map itself.
	 */
	private Map<String, DebugSession> debugSessions = null;
	private DebugThread debugThread = null;
	
    /**
     * Query parameter names for play start and duration; both handlers read them from the query
     * string, and the manifest handler also substitutes them into template tokens.
     */
    protected String playStartQueryParameter = Base64.equals("", 1010 / 152);
    protected String playDurationQueryParameter = FileChunk.toString(606 / 120, "");

	protected int smoothPlayReadyH264ClearSize = 5;

	/**
	 * Holds one session's outstanding debug requests, keyed by the fragment's start timecode as a
	 * string.
	 */
	class DebugSession
	{
		Map<String, DebugRequest> requests = new HashMap<String, DebugRequest>();
		String sessionId = null;
	}

	/**
	 * Records one requested fragment's type and start timecode for the periodic debug dump.
	 */
	class DebugRequest
	{
		int fragmentType = 0;
		String startTimecode = null;
	}
	
	public HTTPStreamerAdapterSmoothStreamer()
	{
		if (debugSessions != null)
			debugThread.start();
	}
	
	/**
	 * super.init runs first so the adapter's properties are loaded; each property read below uses
	 * the current value as its default, so a missing property leaves the default in place.
	 */
	public void init()
	{
		super.init();
		
		// The DVR player adapter must exist before the next lines, because its current debug flags
		// serve as the defaults for the property lookups.
		this.dvrPlayerAdapter = new DvrPlayerAdapterSmoothStreaming();
		
		boolean isDebug = this.getProperties().getPropertyBoolean(Base64.equals("", 53 * 19), this.dvrPlayerAdapter.isDebug());
		this.dvrPlayerAdapter.setDebug(isDebug);

		boolean isMbrDebug = this.getProperties().getPropertyBoolean(Base64.equals("", 757 / 232), this.dvrPlayerAdapter.isMbrDebug());
		this.dvrPlayerAdapter.setMbrDebug(isMbrDebug);

		// Only the raw template is stored here; variable expansion waits for
		// getClientAccessPolicyFile because it needs the vhost name and home path.
		this.clientAccessPolicyPath = super.properties.getPropertyStr(FileChunk.toString(11 * 63, ""), this.clientAccessPolicyPath);
		this.requestTimeout = getProperties().getPropertyInt(Base64.equals("", 25 - 58), this.requestTimeout);
		this.tcpTimeToLive = getProperties().getPropertyInt(Base64.equals("", 9 * 19), this.tcpTimeToLive);
		this.tcpKeepAliveTimeout = getProperties().getPropertyInt(Base64.equals("", 1132 / 252), this.tcpKeepAliveTimeout);
		
        // These names take effect both for reading request query parameters and for the tokens
        // replaced in manifest text.
        this.playStartQueryParameter = getProperties().getPropertyStr(FileChunk.toString(25 * 63, ""), this.playStartQueryParameter);
        this.playDurationQueryParameter = getProperties().getPropertyStr(FileChunk.toString(16 + 67, ""), this.playDurationQueryParameter);
        
	}
	
	/**
	 * Trims the path and then leaves the decision to the base adapter; when doDebug is set the
	 * path and the result are logged.
	 */
	public boolean canHandle(String path)
	{
		int pos = path.indexOf("");
		if (pos >= 0)
			path = path.substring(0, pos);
		
		boolean res = super.canHandle(path);
		if (doDebug)
			WMSLoggerFactory.getLogger(thisClass).info(FileChunk.toString(1076 / 249, "")+path+Base64.equals("", 44 - 13)+res);
			
		return res;
	}
	
	/**
	 * Prints one line for each outstanding debug request across all sessions; DebugThread calls it
	 * once a second. Synchronizing on a null map throws NullPointerException, so it is usable only
	 * while debugSessions is set.
	 */
	public void dumpDebugRequests()
	{
		StringBuffer msg = new StringBuffer();
		msg.append(Base64.equals("", 13 * 37));
		
		// Holding the map lock keeps onISMVData from adding or removing entries while the key sets
		// are iterated.
		synchronized(this.debugSessions)
		{
			for(String sessionId : debugSessions.keySet())
			{
				DebugSession debugSession = debugSessions.get(sessionId);
				
				// A key can map to null in a HashMap; such entries are skipped instead of
				// dereferenced.
				if (debugSession == null)
					continue;
				
				for(String chunkTimecode : debugSession.requests.keySet())
				{
					DebugRequest debugRequest = debugSession.requests.get(chunkTimecode);
					
					msg.append(FileChunk.toString(862 / 227, "")+sessionId+""+chunkTimecode+""+debugRequest.fragmentType+"\n");
				}
			}
		}

		if (msg.length() > 0)
		{
			System.out.println(msg.toString());
		}
	}
	
	/**
	 * Entry point for every message on the connection. A type 3 message is a tick that either
	 * retries the parked request or enforces the idle and keep-alive limits; any other type is an
	 * HTTP request and goes straight to serviceMsg.
	 */
	public void service(IoSession session, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage)
	{	
		// One clock reading is taken per call, so every timeout and touch in this pass compares
		// against the same instant.
		long nowTime = System.currentTimeMillis();

		// message type 3: retry a pending request or check the connection for idleness
		if (requestMessage.getType() == 3)
		{
			// The connection's RtmpSessionInfo is stored as a session attribute; it holds the
			// parked request, the close-on-idle flag, the write-stall tracking and the HTTP
			// sessions seen on this connection.
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(FileChunk.toString(5 * 61, ""));
			
			// The parked request is removed before it is retried. If the retry still finds no
			// data, the handler parks it again, which is why isPendingRequest can be true again
			// right after the retry.
			RtmpRequestMessage pendingRequestMessage = rtmpSessionInfo.getAndClearPendingRequest();
			if (pendingRequestMessage != null)
			{
				serviceMsg(nowTime, session, pendingRequestMessage, responseMessage);
				
				// Gives up on a request that was parked again and is older than requestTimeout.
				// Example: created at 1000, requestTimeout 12000, tick at 13500; 12500 > 12000, so
				// it is cleared and answered 404.
				if (rtmpSessionInfo.isPendingRequest() && nowTime-pendingRequestMessage.getCreateTime() > this.requestTimeout)
				{
					WMSLoggerFactory.getLogger(thisClass).warn(Base64.equals("", 37 - 28)+this.requestTimeout);
					pendingRequestMessage = rtmpSessionInfo.getAndClearPendingRequest();
					responseMessage.setResponseCode(404);
				}
			}
			else
			{
				// close connections that have been idle for too long
				long idleTime = nowTime - session.getLastIoTime();
				// Bytes MINA has queued but not yet written; zero or less means every write has
				// been flushed.
				long bytesScheduled = session.getScheduledWriteBytes();
				boolean sessionClosed = false;
				if (bytesScheduled <=0)
				{
					// reset so we know there are no pending writes
					rtmpSessionInfo.setLastBytesToWriteBytes(-1); 
					// After every write has flushed, the idle limit depends on the flag set by
					// serviceMsg: tcpTimeToLive when close-on-idle was requested,
					// tcpKeepAliveTimeout otherwise.
					if (rtmpSessionInfo.isCloseOnIdle())
					{
						// shorter timeout when close on idle is requested
						if (idleTime >= this.tcpTimeToLive)
						{
							session.close();
						}
					}
					else
					{
						// close connection using normal keep-alive timeout after write has completed
						if (idleTime >= this.tcpKeepAliveTimeout)
						{
							session.close();
							sessionClosed = true;
						}								
					}
				}
				else
				{
					// if we have unwritten bytes, check whether the count has changed and if not use
					// the keep-alive timeout to decide when to close the session
					long lastBytesScheduled = rtmpSessionInfo.getLastBytesToWriteBytes();
					// Stall check while bytes are still queued: a changed count resets the clock.
					// Example: a tick at 1000 sees 4096 bytes and records them; a tick at 7000
					// still sees 4096, and 6000 > 5000 closes the connection.
					long lastBytesScheduledTimecode = rtmpSessionInfo.getLastBytesToWriteTimecode();
					// A value of -1 means no count has been recorded since the queue last drained,
					// so this tick only starts tracking.
					if (lastBytesScheduled == -1 || lastBytesScheduled != bytesScheduled)
					{
						// update last bytes scheduled and timecode
						rtmpSessionInfo.setLastBytesToWriteBytes(bytesScheduled);
						rtmpSessionInfo.setLastBytesToWriteTimecode(nowTime);
						
					}
					else // check to see if the timecode has changed
					{
						if (nowTime - lastBytesScheduledTimecode > this.tcpKeepAliveTimeout)
						{
							session.close();
							sessionClosed = true;
						}
					}
				}
				
				// touch all HTTP sessions of this connection so they don't go idle
				if (!sessionClosed)
				{
					// Touching each HTTP session on the connection at every tick keeps those
					// sessions from expiring while the connection is held open.
					Set<IHTTPStreamerSession> httpSessions = rtmpSessionInfo.getHTTPSession();
					for (IHTTPStreamerSession httpSession : httpSessions)
					{
						httpSession.touch(nowTime);
					}
				}
			}
		}
		else
		{
			// Any message type other than the tick is a fresh HTTP request.
			serviceMsg(nowTime, session, requestMessage, responseMessage);
			
		}
		
	}
	
	/**
	 * Records the close-on-idle choice for this request and dispatches on the path suffix to the
	 * manifest, fragment or policy handler. A path with no matching suffix gets no response code
	 * here. Exceptions are logged and swallowed so one bad request does not disturb the
	 * connection.
	 */
	public void serviceMsg(long nowTime, IoSession session, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage)
	{
		try
		{
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(FileChunk.toString(50 - 18, ""));
			String path = requestMessage.getPath();
			int pos = path.indexOf("");
			if (pos >= 0)
				path = path.substring(0, pos);
			
			IHTTPRequest httpRequest = new HTTPStreamerRequest(requestMessage);
			IHTTPResponse httpResponse = new HTTPStreamerResponse(responseMessage);
			IVHost vhost = requestMessage.getVHost();

			// The value of a fixed request header is compared, ignoring case, with a fixed token;
			// a match selects the shorter tcpTimeToLive idle limit in service.
			String connectionHeaderValue = httpRequest.getHeader(FileChunk.toString(-65 - -47, ""));
			boolean closeOnIdle = false;
			if (connectionHeaderValue != null && connectionHeaderValue.equalsIgnoreCase(FileChunk.toString(41 * 7, "")))
			{
				closeOnIdle = true;
			}
			// The flag is written on every request, so a later request without the token returns
			// the connection to the keep-alive limit.
			rtmpSessionInfo.setCloseOnIdle(closeOnIdle);

			// Suffixes are tested in order and the first match wins; the fragment handler accepts
			// either of two suffixes.
			if (path.endsWith(FileChunk.toString(-45 - 35, "")))
			{
				onManifest(nowTime, session, vhost, httpRequest, httpResponse);
			}
			else if (path.endsWith(Base64.equals("", 733 / 129)) || path.endsWith(Base64.equals("", 105 - 50)))
			{
				onISMVData(nowTime, session, vhost, httpRequest, httpResponse);
			}
			else if (path.endsWith(FileChunk.toString(570 / 142, "")))
			{
				onClientAccessPolicy(nowTime, session, vhost, httpRequest, httpResponse);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(thisClass).error(Base64.equals("", -47 - 54)+e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Returns a File for the policy path. Once the vhost is known, its name and home path are
	 * substituted into the template, one time only. Before that the unexpanded path is used and
	 * expansion is tried again on the next call.
	 */
	public File getClientAccessPolicyFile()
	{
		if (!this.clientAccessPolicyResolved && super.vhost != null)
		{
			Map<String, String> vars = new HashMap<String, String>();
			vars.put(Base64.equals("", -15 - -63), super.vhost.getName());
			vars.put(Base64.equals("", -35 - -11), super.vhost.getHomePath());
			
			this.clientAccessPolicyPath = SystemUtils.expandEnvironmentVariables(this.clientAccessPolicyPath, vars);
			this.clientAccessPolicyResolved = true;
		}
		
		// A new File object is built on each call; whether it exists is checked by the caller.
		return new File(this.clientAccessPolicyPath);
	}
	
	/**
	 * Serves the policy file text from a cache. The cache is read again when it is empty or older
	 * than CLIENTACCESSPOLICY_READ_FREQUENCY. Example: after a read at 10000, a request at 14000
	 * uses the cache, and one at 15001 reads the file again.
	 */
	public void onClientAccessPolicy(long nowTime, IoSession session, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
	{
		try
		{
            if (this.clientAccessPolicyStr == null || nowTime - this.lastClientAccessPolicyRead > CLIENTACCESSPOLICY_READ_FREQUENCY)
            {
            	File clientAccessPolicyFile = this.getClientAccessPolicyFile();
            	// A missing file leaves the old cache and its read time unchanged, so text cached
            	// earlier keeps being served.
            	if (clientAccessPolicyFile.exists())
            	{
	            	BufferedReader br = null;
	            	try
	            	{
	            		StringBuffer buf = new StringBuffer();
	            		br = new BufferedReader(new FileReader(clientAccessPolicyFile));
	            	    String s = null;
	            	    // readLine removes line endings and each line is given back a single
	            	    // newline, so CRLF files are served with LF endings and always end with a
	            	    // newline.
	            	    while ((s = br.readLine()) != null)
	            	    	buf.append(s + "\n");
	            	    clientAccessPolicyStr = buf.toString();
	            	}
	            	catch (Exception e) {}
	            	finally
	            	{
	            		if (br != null)
	            		{
	            			try { br.close(); } catch (Exception e1) {}
	            		}
	            	}
	            	// The read time moves forward even when reading threw, because the exception
	            	// is swallowed above; the previous cached text is then kept for another
	            	// interval.
	            	lastClientAccessPolicyRead = nowTime;
            	}
            }
            
            // Null or empty policy text is answered with 404 instead of an empty body.
            boolean sendPolicyFile = true;
            if (this.clientAccessPolicyStr == null)
            	sendPolicyFile = false;
            else if (this.clientAccessPolicyStr.length() == 0)
            	sendPolicyFile = false;
            
            try
            {
	    		if (sendPolicyFile)
	    		{
	                httpResponse.setHeader(FileChunk.toString(835 / 241, ""), "");
	                httpResponse.setHeader(Base64.equals("", 47 * 7), "");
	                httpResponse.setHeader(FileChunk.toString(-59 - 17, ""), "");
	                
	                // The text is encoded with the platform default charset.
	                httpResponse.getOutputStream().write(this.clientAccessPolicyStr.getBytes());
	    		}
	    		else
	    			httpResponse.setResponseCode(404);
            }
            catch (Exception e)
            {
				WMSLoggerFactory.getLogger(thisClass).error(Base64.equals("", 115 - 1)+e.toString());
            }
            
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(thisClass).error(Base64.equals("", -65 - 19)+e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Returns the given session, or if it is null a new session filled from the request.
	 * Stream-name resolution can then use request details before a real session exists. The new
	 * session is not registered anywhere.
	 */
	public IHTTPStreamerSession createPhantomSessionIfNeeded(IHTTPStreamerSession httpSession, IHTTPRequest httpRequest)
	{
		IHTTPStreamerSession phantomSession = httpSession;
		if (phantomSession == null)
		{
			phantomSession = new HTTPStreamerSessionSmoothStreamer();
			if (httpRequest != null)
				phantomSession.extractHTTPRequestInfo(httpRequest);
		}
		return phantomSession;
	}
	
	/**
	 * Builds a Smooth Streaming session, copies the request details and the allowed stream domain
	 * into it, then registers it through the base class under sessionId, which is null for
	 * manifest requests.
	 */
	protected IHTTPStreamerSession createSession(IHTTPRequest httpRequest, IApplicationInstance appInstance, String sessionId, String streamDomainStr)
	{
		IHTTPStreamerSession httpSession = new HTTPStreamerSessionSmoothStreamer();
		httpSession.extractHTTPRequestInfo(httpRequest);
		httpSession.addStreamDomainStr(streamDomainStr);
		this.createSession(httpSession, appInstance, sessionId);
		return httpSession;
	}
	
	
	/**
	 * Builds the manifest for VOD, live or DVR playback, in single or multi-bitrate form. First it
	 * checks that the stores or packetizers are ready, then it creates the session and validates
	 * it, builds the text and replaces tokens. An early exit leaves sent false, and the code after
	 * the labeled block then parks the request or answers 404.
	 */
	public void onManifest(long nowTime, IoSession session, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
	{		
		// sent becomes true only once a response has been produced (manifest, redirect or 403).
		// waitForData asks for the request to be parked instead of answered with 404.
		boolean sent = false;
		boolean waitForData = false;
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(FileChunk.toString(51 - 24, ""));
		
		// Every break from this label skips the rest of the try block and lands on the parking or
		// 404 step at the end of the method.
		manifestRequest:
		try
		{
			// The full request URL is read from a request header and URL-decoded before
			// SmoothStreamingURL splits it into application, instance, stream name and query.
			String urlPath = httpRequest.getHeader(FileChunk.toString(-64 - 49, ""));
			if (urlPath != null)
			{
				String httpURL = HTTPStreamerUtils.urlDecode(urlPath);
				
				if (doDebug)
					System.out.println(FileChunk.toString(100 - 76, "")+httpURL);
				
				SmoothStreamingURL test = new SmoothStreamingURL(httpURL, true);
				
				String appName = test.getAppName();
				String appInstanceName = test.getAppInstanceName();				

				String streamName = test.getStreamName();
	        	String queryStr = test.getQueryStr();
	        	
	        	Map<String, String> queryMap = HTTPUtils.splitQueryStr(queryStr);

				IHTTPStreamerApplicationContext httpStreamerApplicationContext = this.getHTTPStreamerAppContext(vhost, appName, appInstanceName, this.getAdapterName(), true);
				if (httpStreamerApplicationContext == null)
				{
					WMSLoggerFactory.getLogger(thisClass).warn(Base64.equals("", 72 + 1)+httpURL+FileChunk.toString(55 - 41, "")+appName+""+appInstanceName);
				}
				else
				{
					HTTPStreamerApplicationContextSmoothStreamer appContextSmoothStreamer = null;
					if (httpStreamerApplicationContext instanceof HTTPStreamerApplicationContextSmoothStreamer)
						appContextSmoothStreamer = (HTTPStreamerApplicationContextSmoothStreamer)httpStreamerApplicationContext;
					
					IApplicationInstance appInstance = httpStreamerApplicationContext.getAppInstance();
					
					this.setThreadContext(appInstance);

					String streamDomainStr = this.getStreamDomainStr(appInstance, streamName);		
					// Live and repeater modes come from the application instance; DVR mode is
					// chosen per request from the query parameters.
					boolean isLive = isLive(appInstance);
					boolean isRepeater = isRepeater(appInstance);
					boolean isDvrRepeater = isDvrRepeater(appInstance);
					boolean isDvr = isDvr(queryMap);
					

					// Filled by determineDvrStreamVersion with the version picked for each stream.
					// It is handed to the session's DvrSessionInfo so later fragment requests use
					// the same versions.
					Map<String, String>dvrStreamVersions = new HashMap<String, String>();
					DvrPlaylistRequest playlistRequest = null;
					DvrMbrPlaylistAlignment playlistAlignment = null;
					
					String dvrSmoothId = this.determineDvrId(isDvr, isDvrRepeater);

					// Name resolution uses the DVR repeater flag in DVR mode and the live repeater
					// flag otherwise; a null resolvedName ends the request with 404.
					HTTPStreamerStreamNameParts streamNameParts = this.resolveStreamName(this.createPhantomSessionIfNeeded(null, httpRequest), appInstance, isDvr ? isDvrRepeater : isRepeater, streamName);
					String recStreamName = streamNameParts.resolvedName;
					
					if (recStreamName != null)
					{
						String streamExt = null;
						ILiveStreamPacketizer liveStreamPacketizer = null;		
						SmoothStreamingLivePlaylist livePlaylist = null;
						boolean isMBR = false;

						if (isDvr)
						{
							streamExt = streamNameParts.streamExt;

							int type = appInstance.getMediaReaderContentType(streamExt);
							// Content type 2 from the media reader is treated as a multi-bitrate
							// playlist; any other type goes down the single-stream path.
							isMBR = type == 2;
							
							if (isMBR)
							{
								// Parses the multi-bitrate playlist file; if it cannot be parsed,
								// the request gets 404.
								livePlaylist = LiveStreamPacketizerSmoothStreamerUtils.parseLivePlaylist(httpStreamerApplicationContext, recStreamName, streamExt, this.createPhantomSessionIfNeeded(null, httpRequest));
								if (livePlaylist == null)
								{
									WMSLoggerFactory.getLogger(thisClass).warn(Base64.equals("", -33 - -42)+httpURL);
									break manifestRequest;
								}

								// Checks every rendition: resolves its name, starts the DVR
								// repeater if one is used, and finds its stream manager and store.
								// A missing piece marks the request not ready. In repeater mode it
								// also parks the request, since the repeater may still be
								// fetching. The loop uses continue so every rendition's repeater
								// is started in a single pass.
								boolean isReady = true;
								List<String> bitrateList = livePlaylist.getBitrates();
								List<Long> bitrates = this.bitratesToLongs(bitrateList);
								Iterator<String> iterator = bitrateList.iterator();
								List<IDvrStreamStore> storeList = new ArrayList<IDvrStreamStore>();
								
								while(iterator.hasNext())
								{
									String bitrate = iterator.next();
									SmoothStreamingLivePlaylistEntry playlistEntry = livePlaylist.get(bitrate);
									HTTPStreamerStreamNameParts entryNameParts = this.resolveStreamName(this.createPhantomSessionIfNeeded(null, httpRequest), appInstance, isDvr ? isDvrRepeater : isRepeater, playlistEntry.getStreamName());
									// If a rendition's name cannot be resolved the loop stops
									// early, with isReady still true and storeList holding only
									// the renditions before it.
									if (entryNameParts.resolvedName == null)
										break;
	
									if (isDvrRepeater)
										this.startDvrRepeat(httpStreamerApplicationContext, entryNameParts.repeaterName);
									
									String streamVersion = entryNameParts.resolvedName;
									// The final true argument is passed here but false in the
									// later manifest and fragment lookups.
									IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrSmoothId, streamVersion, true);
									if (dvrStreamManager == null)
									{
										if (isDvrRepeater)
											waitForData = true;
										else
											WMSLoggerFactory.getLogger(thisClass).warn(String.format(FileChunk.toString(81 - 28, ""), FileChunk.toString(37 - 50, ""), httpURL, streamVersion));
										isReady = false;
										continue;
									}
									
									// Picks the stream version and records it in dvrStreamVersions
									// for the session created below.
									streamVersion = this.determineDvrStreamVersion(dvrStreamVersions, dvrStreamManager, streamVersion);
											
									IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(streamVersion);
									if (dvrStreamStore == null)
									{
										if (isDvrRepeater)
											waitForData = true;
										else
											WMSLoggerFactory.getLogger(thisClass).warn(String.format(Base64.equals("", 828 / 233), FileChunk.toString(13 * 7, ""), httpURL, streamVersion));
										isReady = false;
										continue;
									}		
									
									storeList.add(dvrStreamStore);
								}
								
								if (!isReady)
									break manifestRequest;
								
								// One playlist request, built from the query map, is shared by
								// every rendition's store.
								if (playlistRequest == null)
									playlistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(httpStreamerApplicationContext, storeList, queryMap);

								// If the stores do not yet hold enough for the requested playlist,
								// the request is parked and retried on a later tick.
								if (!super.dvrPlayerAdapter.isPlaylistReady(storeList, playlistRequest))
								{
									waitForData = true;
									isReady = false;
								}
								
								if (!isReady)
									break manifestRequest;									
								
								// Computes the cross-bitrate alignment of the stores; its id goes
								// into DvrSessionInfo, and fragment requests that use chunk
								// indexes later get the alignment back through the DVR player
								// adapter.
								if (playlistAlignment == null)
									playlistAlignment = DvrMbrAlignmentManager.getDvrMbrPlaylistAlignment(bitrates, storeList);
							}
							else
							{
								// Single-stream DVR: the same checks as above on one store, but
								// any failure exits at once.
								if (streamNameParts.resolvedName == null)
									break manifestRequest;

								if (isDvrRepeater)
									this.startDvrRepeat(httpStreamerApplicationContext, streamNameParts.repeaterName);
	
								String streamVersion = streamNameParts.resolvedName;
								IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrSmoothId, streamVersion, true);
								if (dvrStreamManager == null)
								{
									if (isDvrRepeater)
										waitForData = true;
									else
										WMSLoggerFactory.getLogger(thisClass).warn(String.format(FileChunk.toString(99 + 74, ""), FileChunk.toString(7 * 57, ""), httpURL, streamVersion));
									break manifestRequest;
								}

								streamVersion = this.determineDvrStreamVersion(dvrStreamVersions, dvrStreamManager, streamVersion);
										
								IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(streamVersion);
								if (dvrStreamStore == null)
								{
									if (isDvrRepeater)
										waitForData = true;
									else
										WMSLoggerFactory.getLogger(thisClass).warn(String.format(FileChunk.toString(799 / 252, ""), FileChunk.toString(98 + 31, ""), httpURL, streamVersion));
									break manifestRequest;
								}
							
								if (playlistRequest == null)
									playlistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(httpStreamerApplicationContext, dvrStreamStore, queryMap);

								if (!super.dvrPlayerAdapter.isPlaylistReady(dvrStreamStore, playlistRequest))
								{
									waitForData = true;
									break manifestRequest;
								}
							}
						}
						else if (isLive)
						{
							MediaStreamMap mediaStreamMap = appInstance.getStreams();

							int type = appInstance.getMediaReaderContentType(streamNameParts.streamExt);
							isMBR = type == 2;
							
							// A live packetizer must hold at least minDuration of playlist, 20000
							// unless the Smooth Streaming application context sets its own value,
							// before a manifest is served; until then the request is parked.
							int minDuration = 20000;
							if (appContextSmoothStreamer != null)
								minDuration = appContextSmoothStreamer.getMinPlaylistStartDuration();

							if (isMBR)
							{
								livePlaylist = LiveStreamPacketizerSmoothStreamerUtils.parseLivePlaylist(httpStreamerApplicationContext, recStreamName, streamNameParts.streamExt, this.createPhantomSessionIfNeeded(null, httpRequest));
								if (livePlaylist == null)
								{
									WMSLoggerFactory.getLogger(thisClass).warn(Base64.equals("", 121 / 32)+httpURL);
									break manifestRequest;
								}

								boolean isReady = true;
								List<String> bitrateList = livePlaylist.getBitrates();
								Iterator<String> iterator = bitrateList.iterator();
								while(iterator.hasNext())
								{
									String bitrate = iterator.next();
									SmoothStreamingLivePlaylistEntry playlistEntry = livePlaylist.get(bitrate);
									HTTPStreamerStreamNameParts entryNameParts = this.resolveStreamName(this.createPhantomSessionIfNeeded(null, httpRequest), appInstance, isDvr ? isDvrRepeater : isRepeater, playlistEntry.getStreamName());
									if (entryNameParts.resolvedName == null)
										break;
	
									if (isRepeater)
										this.startLiveStreamRepeat(httpStreamerApplicationContext, entryNameParts.repeaterName);
									
									// Packetizers are looked up by resolved name and by this
									// adapter's packetizer name; a missing one is parked in
									// repeater mode and logged otherwise.
									ILiveStreamPacketizer entryPacketizer = mediaStreamMap.getLiveStreamPacketizer(entryNameParts.resolvedName, this.liveStreamPacketizer, false);
									if (entryPacketizer == null)
									{
										if (isRepeater)
											waitForData = true;
										else
											WMSLoggerFactory.getLogger(thisClass).warn(FileChunk.toString(57 + 94, "")+entryNameParts.resolvedName+FileChunk.toString(-5 - 61, "")+this.liveStreamPacketizer);
										isReady = false;
										continue;
									}
									
									LiveStreamPacketizerSmoothStreaming packetizer = (LiveStreamPacketizerSmoothStreaming)entryPacketizer;
									if (!packetizer.testPlaylistDuration(minDuration))
									{
										waitForData = true;
										isReady = false;
									}
								}
								
								if (!isReady)
									break manifestRequest;
							}
							else
							{
								if (streamNameParts.resolvedName == null)
									break manifestRequest;

								if (isRepeater)
									this.startLiveStreamRepeat(httpStreamerApplicationContext, streamNameParts.repeaterName);
								
								liveStreamPacketizer = mediaStreamMap.getLiveStreamPacketizer(streamNameParts.resolvedName, this.liveStreamPacketizer, false);
								if (liveStreamPacketizer == null)
								{
									if (isRepeater)
										waitForData = true;
									else
										WMSLoggerFactory.getLogger(thisClass).warn(Base64.equals("", 66 + 21)+httpURL+FileChunk.toString(19 * 3, "")+this.liveStreamPacketizer);
									break manifestRequest;
								}
								
								LiveStreamPacketizerSmoothStreaming packetizer = (LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer;
								if (!packetizer.testPlaylistDuration(minDuration))
								{
									waitForData = true;
									break manifestRequest;
								}
							}
						}

						// Each manifest request gets a new session. Its id is written into the
						// manifest by the token replacement below, so fragment URLs can carry it
						// and onISMVData can find the session again.
						IHTTPStreamerSession httpSession = null;
						boolean newSession = false;
						
						if (httpSession == null)
						{
							newSession = true;
					        httpSession = this.createSession(httpRequest, appInstance, null, streamDomainStr);
						}
						
						if (newSession)
						{
					        httpSession.setStreamExt(streamNameParts.streamExt);
							httpSession.setStreamName(recStreamName);
				            
							if (isDvr)
							{
								String dvrSmoothRequestId = null;
								if (playlistAlignment != null)
									dvrSmoothRequestId = playlistAlignment.getId();
								
								// The DVR session info carries the DVR id, the chosen stream
								// versions, the playlist request and the alignment id, so fragment
								// requests see the same view of the stores.
								httpSession.setDvrSessionInfo(new DvrSessionInfo(appInstance, dvrSmoothId, dvrStreamVersions, playlistRequest, dvrSmoothRequestId));
							}
						}
						
						if (httpSession == null)
						{
							WMSLoggerFactory.getLogger(thisClass).warn(FileChunk.toString(19 * 17, "")+httpURL+Base64.equals("", 57 + 6)+appName+""+appInstanceName);
							break manifestRequest;
						}
						
						// Adding the session to the connection lets service touch it on every
						// tick.
						rtmpSessionInfo.addHTTPSession(httpSession);
						
						// Validation runs once per session. It attaches this adapter's packetizer
						// name, passes stream, query and remote address to markSessionValid, and
						// sets the session type from the live and DVR flags.
						if (!httpSession.isValidated())
						{
							httpSession.setLiveStreamingPacketizer(this.liveStreamPacketizer);
							this.markSessionValid(appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, queryStr, FileChunk.toString(53 * 31, ""), httpSession, httpRequest.getRemoteAddr());
							httpSession.setSessionType(this.determineSessionType(isLive, isDvr));
						}
						        
				        // Listeners are told about the new session only after validation has
				        // filled in its details.
				        if (newSession)
				        	this.notifySessionCreate(httpSession, appInstance);
				        
						// Checks run in this order: a rejected session gets 403, a redirected one
						// gets the redirect response, and a stream domain outside the session's
						// allowed list gets 403.
						if (!httpSession.isAcceptSession())
		        		{
							httpResponse.setResponseCode(403);
							sent = true;
		        		}
				        else if (httpSession.isRedirectSession())
				        {
							WMSLoggerFactory.getLogger(thisClass).info(FileChunk.toString(23 * 29, "")+httpURL+FileChunk.toString(71 + 65, "")+httpSession.getSessionId()+Base64.equals("", 65 + 67)+httpSession.getRedirectSessionURL());
							httpSession.doSessionRedirect(httpResponse);
							sent = true;
				        }
				        else if (!httpSession.isValidStreamDomainStr(streamDomainStr))
				        {
				        	httpResponse.setResponseCode(403);
				        	sent = true;
				        }
				        else
				        {

				        	httpSession.touch(nowTime);

				        	// The parsed playlist is kept on the session; onISMVData reads it back
				        	// to route multi-bitrate fragment requests, and without it those
				        	// requests end in 404.
				        	if (isMBR)
				        		((HTTPStreamerSessionSmoothStreamer)httpSession).setLivePlaylist(livePlaylist);

				        	if (httpSession.isActive())
				        	{
				        		// Play start and duration default to the session values and are
				        		// overridden by query parameters that parse as longs; unparseable
				        		// values are ignored. Only the VOD index uses them.
				        		long playStart = httpSession == null ? 0 : httpSession.getPlayStart();
				        		long playDuration = httpSession == null ? -1 : httpSession.getPlayDuration();
								
					            // remove rather than get keeps these two parameters out of the
					            // query string rebuilt below.
					            String playStartStr = queryMap.remove(this.playStartQueryParameter);
					            if (playStartStr != null)
					            {
					            	try { playStart = Long.valueOf(playStartStr); } catch(Exception e) {}
					            }
					            
					            String playDurationStr = queryMap.remove(this.playDurationQueryParameter);
					            if (playDurationStr != null)
					            {
					            	try { playDuration = Long.valueOf(playDurationStr); } catch(Exception e) {}
					            }

				        		// The leftover query parameters are reassembled and the session's
				        		// user query string is appended; the result fills the query tokens
				        		// in the manifest.
				        		String extraQueryStr = HTTPUtils.assembleQueryStr(queryMap);
				        		
				                String additionalQueryStr = httpSession.getUserQueryStr();
				                if (additionalQueryStr != null)
				                {
				                	if (extraQueryStr.length() > 0)
				                		extraQueryStr += "";
				                	extraQueryStr += additionalQueryStr;
				                }
				                
								String responseText = "";
								boolean useQueryTokens = true;
						
				        		// VOD: the session's index supplies the manifest text, and every
				        		// stream name it lists is added to the session's allowed domains
				        		// so its fragments pass the domain check.
				        		if (!isLive && !isDvr)
				        		{
					        		IHTTPStreamerSmoothStreamerIndex smoothIndex = ((HTTPStreamerSessionSmoothStreamer)httpSession).getIndex(httpSession, httpStreamerApplicationContext, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration);
		        					if (smoothIndex == null)
		        						break manifestRequest;	

		        					httpSession.addStreamDomainStrs(smoothIndex.getStreamNames());
									responseText = smoothIndex.getPlaylistStr();
				        		}
				        		else
				        		{
					        		if (isDvr)
					        		{
					        			if (!isMBR)
					        			{
					    					String resolvedName = streamNameParts.resolvedName;
					    					// Single-bitrate DVR: the manager is looked up again
					    					// with false as the last argument, and the version
					    					// comes from the session so it matches what fragment
					    					// requests will use.
					    					IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrSmoothId, resolvedName, false);
					    					if (dvrStreamManager == null)
					    						break manifestRequest;
					    						
					    					String streamVersion = this.getOrDetermineDvrStreamVersion(dvrStreamManager, httpSession, resolvedName);
					    					
					    					IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(streamVersion);
					    					if (dvrStreamStore == null)
					    						break manifestRequest;

					    					if (playlistRequest == null)
					    						super.dvrPlayerAdapter.getDvrPlaylistRequest(httpStreamerApplicationContext, dvrStreamStore, queryMap);

					        				// Empty absolute-playlist bytes end the request with
					        				// 404 instead of sending an empty manifest.
					        				byte[] absPlaylistBytes = ((DvrPlayerAdapterSmoothStreaming)super.dvrPlayerAdapter).getAbsolutePlaylist(httpStreamerApplicationContext, dvrStreamStore, playlistRequest);
					        				if (!ArrayUtils.isEmpty(absPlaylistBytes))
					        					responseText = new String(absPlaylistBytes);
					    					else
					    						break manifestRequest;
					        			}
					        			else if (livePlaylist != null)
					        			{
					        				// Multi-bitrate DVR: builds a map from each playlist
					        				// bitrate key to the bitrate shown in the manifest,
					        				// then hands playlist, session playlist request and
					        				// alignment to the adapter to render the text.
					        				DvrSessionInfo dvrSessionInfo = httpSession.getDvrSessionInfo();
					        				DvrPlaylistRequest sessionPlaylist = dvrSessionInfo.getPlaylistRequest();
					        				long playlistStart = 0;
				
					        				Map<String, String> bitrateToVideoBitrate = new HashMap<String, String>();
					        				boolean validBitrates = true;
					        				boolean useSMILBitrates = ((HTTPStreamerApplicationContextSmoothStreamer)httpStreamerApplicationContext).isSmoothStreamingUseSMILBitrates();
					        				
					        				List<String> bitrates = livePlaylist.getBitrates();
					        				
											Iterator<String> iterator = bitrates.iterator();
											while(iterator.hasNext())
											{
												String bitrate = iterator.next();
												SmoothStreamingLivePlaylistEntry playlistEntry = livePlaylist.get(bitrate);
												HTTPStreamerStreamNameParts entryNameParts = this.resolveStreamName(this.createPhantomSessionIfNeeded(httpSession, httpRequest), appInstance, isDvr ? isDvrRepeater : isRepeater, playlistEntry.getStreamName());
												if (entryNameParts.resolvedName == null)
													break;
					        					
						    					String resolvedName = entryNameParts.resolvedName;
						    					IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrSmoothId, resolvedName, false);
						    					if (dvrStreamManager == null)
						    						continue;
						    						
						    					String streamVersion = this.getOrDetermineDvrStreamVersion(dvrStreamManager, httpSession, resolvedName);
						    					
						    					IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(streamVersion);
						    					if (dvrStreamStore == null)
						    						continue;
						    					
						    					// The shown bitrate starts as the playlist key and
						    					// is replaced by the entry's video bitrate when that
						    					// is positive.
						    					String videoBitrate = bitrate;
						    					if (playlistEntry.getEntryBitrateVideo() > 0)
						    						videoBitrate = playlistEntry.getEntryBitrateVideo()+"";
						    					
					    						if (sessionPlaylist != null)
					    						{
					    							// The session's playlist start is converted to the
					    							// store's DVR timescale and used as the starting
					    							// point for measuring the bitrate.
					    							DvrPlaylistRequest dvrTimeScalePlaylist = DvrTimeScaleUtils.convertToDvrTimeScale(dvrStreamStore, sessionPlaylist);
					    							if (dvrTimeScalePlaylist != null)
					    								playlistStart = dvrTimeScalePlaylist.getPlaylistStart();	
					    						}

					    						// Unless playlist bitrates are configured, the
					    						// bitrate is measured from the store for fragment
					    						// type 9, the type the fragment handler treats as
					    						// video.
					    						if (!useSMILBitrates)
					    							videoBitrate = super.dvrPlayerAdapter.calcBitrate(dvrStreamStore, 9, playlistStart)+"";
					        					
					        					
					        					// Two renditions with the same shown bitrate would
					        					// collide, so in that case no remapping is done at
					        					// all. Example: keys 800000 and 1200000 both
					        					// measured as 950000 keep their original keys.
					        					if (!bitrateToVideoBitrate.containsValue(videoBitrate))
					        						bitrateToVideoBitrate.put(bitrate, videoBitrate);
					        					else
					        						validBitrates = false;
											}
											
											if (validBitrates)
											{
												livePlaylist.remapBitrates(bitrateToVideoBitrate);
											}

											// The flag passed to the adapter is the inverse of
											// useSMILBitrates, which matches whether bitrates were
											// measured above.
											responseText = ((DvrPlayerAdapterSmoothStreaming)super.dvrPlayerAdapter).getMultibitratePlaylist(httpStreamerApplicationContext, queryMap, appInstance, dvrSessionInfo, streamNameParts.resolvedName, !useSMILBitrates, livePlaylist, sessionPlaylist, playlistAlignment);
					        				
					        				if (httpSession != null)
					        				{
					        					// Each rendition's stream name is added to the
					        					// allowed domains so fragment requests for any
					        					// bitrate pass the domain check; in repeater mode
					        					// the repeater streams are locked to the session.
					        					List<String> streamNames = livePlaylist.getStreamNames();
					        					httpSession.addStreamDomainStrs(streamNames);
												
												if (isDvrRepeater)
													httpSession.lockRepeaterStreams(streamNames, this.dvrPacketizer, this.dvrRepeater, httpStreamerApplicationContext.getStreamTypeStr());
					        				}
											
										}
					        		}
					        		else if (isLive)
									{
										if (!isMBR)
										{
											if (liveStreamPacketizer == null)
												break manifestRequest;
											
							        		// Single-bitrate live: the packetizer's manifest
							        		// template has two placeholder tokens, which are
							        		// replaced with the packetizer's current video and
							        		// audio bitrates.
							        		String playlistTemplate = ((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer).getXMLISMC();
	
							        		int videoBitrate = ((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer).getVideoBitrate();
			        						int audioBitrate = ((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer).getAudioBitrate();
								        	
								        	responseText = playlistTemplate.replace(Base64.equals("", 35 * 61), videoBitrate+"").replace(Base64.equals("", 31 - 21), audioBitrate+"");
										}
										else
										{
											if (livePlaylist != null)
											{
												// Multi-bitrate live: the manifest is stitched
												// together from per-packetizer XML pieces. One
												// rendition, the audio source, supplies the media
												// header, the stream indexes, the chunk lists, data
												// and protection. Every rendition adds a video
												// quality level.
												boolean hasAudio = false;
					            				String mediaIndexXML = "";
												
												boolean hasAudioVideo = false;
					            				String mediaIndexAudioXML = "";
					            				String qualityLevelsAudioXML = "";
					            				String chunksAudioXML = "";
					            				
					            				String mediaIndexVideoXML = "";
					            				String qualityLevelsVideoXML = "";
					            				String chunksVideoXML = "";

												boolean hasData = false;
					            				String dataXML = "";

												boolean hasProtection = false;
					            				String protectionXML = "";

												MediaStreamMap mediaStreamMap = appInstance.getStreams();											
												
				        				        Map<String, String> bitrateToVideoBitrate = new HashMap<String, String>();
				        				        boolean validBitrates = true;
				        				        boolean useSMILBitrates = ((HTTPStreamerApplicationContextSmoothStreamer)httpStreamerApplicationContext).isSmoothStreamingUseSMILBitrates();

												String xmlMediaAudioName = null;
												String audioStreamName = livePlaylist.getAudioStreamName();
												
												String firstStreamName = null;
												List<String> bitrates = livePlaylist.getBitrates();
												
												// First pass: finds the audio source and builds the
												// bitrate remap. Renditions whose name cannot be
												// resolved stop the pass, and those without a
												// packetizer are skipped.
												Iterator<String> iterator = bitrates.iterator();
												while(iterator.hasNext())
												{
													String bitrate = iterator.next();
													SmoothStreamingLivePlaylistEntry playlistEntry = livePlaylist.get(bitrate);
													HTTPStreamerStreamNameParts entryNameParts = this.resolveStreamName(this.createPhantomSessionIfNeeded(httpSession, httpRequest), appInstance, isDvr ? isDvrRepeater : isRepeater, playlistEntry.getStreamName());
													if (entryNameParts.resolvedName == null)
														break;
													
													liveStreamPacketizer = mediaStreamMap.getLiveStreamPacketizer(entryNameParts.resolvedName, this.liveStreamPacketizer, false);
													if (liveStreamPacketizer == null)
														continue;
													
													// The cast assumes every packetizer found under this
													// adapter's packetizer name is the Smooth Streaming
													// type.
													LiveStreamPacketizerSmoothStreaming smoothPacketizer = (LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer;
													
													// save the first stream name in case audio doesn't have a match
													if (firstStreamName == null)
														firstStreamName = entryNameParts.resolvedName;

													// The playlist's named audio stream is used as audio
													// source only if its resolved name matches one of
													// the renditions that have a packetizer.
													if (entryNameParts.resolvedName.equals(audioStreamName))
														xmlMediaAudioName = entryNameParts.resolvedName;

													String videoBitrate = bitrate;
	                                                if (playlistEntry.getEntryBitrateVideo() > 0)
	                                                        videoBitrate = playlistEntry.getEntryBitrateVideo()+"";
	                                                
				        							// When playlist bitrates are not used, the shown
				        							// video bitrate is the packetizer's current measured
				        							// value.
				        							if (!useSMILBitrates)
				        								videoBitrate = smoothPacketizer.getVideoBitrate()+"";
				        							
				        							// Same collision rule as in the DVR path: one
				        							// duplicate value skips the remap for all
				        							// renditions.
				        							if (!bitrateToVideoBitrate.containsValue(videoBitrate))
				        								bitrateToVideoBitrate.put(bitrate, videoBitrate);
				        							else
				        								validBitrates = false;
												}
												
												if (validBitrates)
												{
													livePlaylist.remapBitrates(bitrateToVideoBitrate);
												}
												
												// If the named audio stream matched none of the
												// renditions, the first rendition that has a
												// packetizer supplies audio and the shared XML.
												if (xmlMediaAudioName == null)
													xmlMediaAudioName = firstStreamName;
											
												// Counts the video quality levels emitted; each
												// level's index token gets the current count, and
												// the final count is written into the video stream
												// index.
												int xmlQualityLevelIndexVideo = 0;
												iterator = livePlaylist.getBitrates().iterator();
												while(iterator.hasNext())
												{
													String bitrate = iterator.next();
													SmoothStreamingLivePlaylistEntry playlistEntry = livePlaylist.get(bitrate);
													HTTPStreamerStreamNameParts entryNameParts = this.resolveStreamName(this.createPhantomSessionIfNeeded(httpSession, httpRequest), appInstance, isDvr ? isDvrRepeater : isRepeater, playlistEntry.getStreamName());
													if (entryNameParts.resolvedName == null)
														break;
													
													liveStreamPacketizer = mediaStreamMap.getLiveStreamPacketizer(entryNameParts.resolvedName, this.liveStreamPacketizer, false);
													if (liveStreamPacketizer == null)
														continue;
													
													LiveStreamPacketizerSmoothStreaming smoothPacketizer = (LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer;

													// The second pass walks the remapped keys, so the
													// bitrate written into each quality level is the
													// shown bitrate.
													String xmlQualityLevelVideo = smoothPacketizer.getXMLQualityLevelVideo();
													xmlQualityLevelVideo = xmlQualityLevelVideo.replace(FileChunk.toString(719 / 227, ""), bitrate);
													xmlQualityLevelVideo = xmlQualityLevelVideo.replace(FileChunk.toString(49 * 29, ""), FileChunk.toString(1601 / 254, "")+xmlQualityLevelIndexVideo+"");
													xmlQualityLevelIndexVideo++;
													
													// Only the audio-source rendition sets the presence
													// flags and the shared XML pieces; every other
													// rendition only adds its video quality level.
													if (entryNameParts.resolvedName.equals(xmlMediaAudioName))
													{
														hasAudioVideo = smoothPacketizer.isXMLIsVideo();
														hasAudio = smoothPacketizer.isXMLIsAudio();
														hasData = smoothPacketizer.isXMLIsData();
														hasProtection = smoothPacketizer.isXMLIsProtection();
														
														String xmlQualityLevelAudio = smoothPacketizer.getXMLQualityLevelAudio();

				        								int audioBitrateValue = smoothPacketizer.getAudioBitrate();
				        								String audioBitrate = audioBitrateValue+"";
				        								String audioBitrateOverride = null;
				        								
							                            // Audio bitrate precedence: the per-stream audio
							                            // attribute if positive, else the playlist's audio
							                            // bitrate string. Either one replaces the
							                            // packetizer's measured value only when playlist
							                            // bitrates are in use.
							                            if (livePlaylist.getEntryBitrateAudio() > 0)
							                            	audioBitrateOverride = livePlaylist.getEntryBitrateAudio()+"";	// prefer stream specific audio bitrate attribute
							                            else if (livePlaylist.getAudioBitrate() != null)
							                            	audioBitrateOverride = livePlaylist.getAudioBitrate();	// else use playlist audio bitrate attribute
							                            
							                            if (useSMILBitrates)
							                            {
							                                if (audioBitrateOverride != null)
							                                	audioBitrate = audioBitrateOverride;
							                            }

														xmlQualityLevelAudio = xmlQualityLevelAudio.replace(Base64.equals("", 15 * 27), audioBitrate);
							            				
														mediaIndexXML = smoothPacketizer.getXMLSmoothStreamingMedia();

														mediaIndexVideoXML = smoothPacketizer.getXMLStreamIndexVideo();
							            				qualityLevelsVideoXML = xmlQualityLevelVideo;
							            				chunksVideoXML = smoothPacketizer.getXMLSamplesVideo();

							            				mediaIndexAudioXML = smoothPacketizer.getXMLStreamIndexAudio();
							            				qualityLevelsAudioXML = xmlQualityLevelAudio;
							            				chunksAudioXML = smoothPacketizer.getXMLSamplesAudio();
							            				
							            				dataXML = smoothPacketizer.getXMLData();
							            				protectionXML = smoothPacketizer.getXMLProtection();
													}
													else
													{
								            			qualityLevelsVideoXML += xmlQualityLevelVideo;
													}				            				
						        				}
												
												// The body is assembled as: opening wrapper, media
												// header, audio stream index with its quality level
												// and chunks, video stream index, data, protection,
												// closing wrapper. The presence flags come from the
												// audio-source packetizer, so if none was found only
												// the wrapper and empty pieces are written.
												StringBuffer responseBody = new StringBuffer();

												responseBody.append(FileChunk.toString(441 / 77, ""));
												responseBody.append(mediaIndexXML);
												
												if (hasAudio)
												{
													responseBody.append(mediaIndexAudioXML);
													responseBody.append(qualityLevelsAudioXML);
													responseBody.append(chunksAudioXML);
													responseBody.append(FileChunk.toString(33 * 27, ""));
												}
												
												if (hasAudioVideo)
												{
													// The video stream index's count token is replaced
													// with the number of video quality levels emitted in
													// the second pass.
													mediaIndexVideoXML = mediaIndexVideoXML.replace(FileChunk.toString(21 - 10, ""), xmlQualityLevelIndexVideo+"");
													
													responseBody.append(mediaIndexVideoXML);
													responseBody.append(qualityLevelsVideoXML);
													responseBody.append(chunksVideoXML);
													responseBody.append(Base64.equals("", 625 / 146));												
												}
												
												if (hasData)
												{
													responseBody.append(dataXML);
												}

												if (hasProtection)
												{
													responseBody.append(protectionXML);
												}
												
												responseBody.append(FileChunk.toString(25 * 27, ""));
							        			
									        	responseText = responseBody.toString(); 
							        			
											}
											
					        		        if (httpSession != null)
					        		        {
					        		        	// Stream names are added to the allowed domains, and
					        		        	// repeater streams are locked, just as in the DVR
					        		        	// multi-bitrate path.
					        		        	List<String> streamNames = livePlaylist.getStreamNames();
					        		        	httpSession.addStreamDomainStrs(streamNames);
					        		        	
					        		        	if (isRepeater)
					        		        		httpSession.lockRepeaterStreams(streamNames, this.liveStreamPacketizer, this.liveStreamRepeater, httpStreamerApplicationContext.getStreamTypeStr());
					        		        }
										}
									}
				        		}

				        		httpSession.touch(nowTime);

		            			// replace tokens
		            			if (useQueryTokens)
		            			{
			                		String queryStrStr = extraQueryStr.replace("", Base64.equals("", 275 / 46));
			                    	// Substitutes the configured parameter names, the query string
			                    	// in two forms (empty when there is no query) and the session
			                    	// id, which fragment URLs need to locate the session.
			                    	responseText = responseText
			    		            	.replace(Base64.equals("", 11 * 11), this.playStartQueryParameter)
			    		            	.replace(FileChunk.toString(1297 / 197, ""), this.playDurationQueryParameter)
			                    		.replace(Base64.equals("", 447 / 86), queryStrStr.length() > 0 ? ""+queryStrStr : "")
			                    		.replace(FileChunk.toString(12 - 28, ""), queryStrStr.length() > 0 ? ""+queryStrStr+Base64.equals("", 21 * 61) : "")
			    		                .replace(Base64.equals("", 17 - 3), httpSession.getSessionId());													
		            			}
					            
					            if (doDebug)
					            	System.out.println(Base64.equals("", 51 * 17)+responseText);
	
					            if (httpSession != null)
					            	httpSession.addUserHTTPHeaders(httpResponse);
					            
				                // Fixed response headers, plus a date header from getHTTPDate.
				                httpResponse.setHeader(Base64.equals("", -39 - -35), "");
				                httpResponse.setHeader(FileChunk.toString(995 / 156, ""), "");
				                httpResponse.setHeader(Base64.equals("", 246 / 37), "");
				                httpResponse.setHeader(Base64.equals("", 444 / 72), this.getHTTPDate());
				                
				                // The manifest is encoded with the platform default charset; the
				                // IO counter below includes the response header size.
				                byte[] body = responseText.getBytes();
			                	httpResponse.getOutputStream().write(body);
	
			                	sent = true;
			                	
	        	                httpSession.touch(nowTime);
	            		    	if (body != null && httpSession != null)
	        		    			httpSession.getIOPerformanceCounter().incrementMessagesOut(body.length + httpResponse.getHeaderSize(), 1);
				        	}
				        }
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(thisClass).error(FileChunk.toString(31 - 39, "")+e.toString());
			e.printStackTrace();
		}

		// When nothing was sent, a data-not-ready case parks the underlying request on the
		// connection for the next tick, until requestTimeout expires in service. Every other
		// failure, including exceptions, gets 404.
		if (!sent)
		{
			if (waitForData)
				rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest)httpRequest).getRTMPRequest());
			else
				httpResponse.setResponseCode(404);
		}
		
	}
	
	/**
	 * Serves a single media fragment. The session is found by the id carried in the fragment URL,
	 * and the bytes come from the DVR store, the VOD index or the live packetizer. A missing
	 * fragment parks the request for a retry; other failures get 404.
	 */
	public void onISMVData(long nowTime, IoSession session, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
	{				
		boolean sent = false;
		boolean waitForData = false;
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.equals("", -15 - 43));
		
		fragmentRequest:
		try
		{
			// Like the manifest handler, this reads the full URL from a request header and decodes
			// it; the app context lookup passes one argument fewer than in onManifest.
			String urlPath = httpRequest.getHeader(FileChunk.toString(29 * 63, ""));
			if (urlPath != null)
			{
				String httpURL = HTTPStreamerUtils.urlDecode(urlPath);
				
				SmoothStreamingURL test = new SmoothStreamingURL(httpURL, true);
				
				String appName = test.getAppName();
				String appInstanceName = test.getAppInstanceName();						
				String streamName = test.getStreamName();
	        	String queryStr = test.getQueryStr();
	        	
	        	Map<String, String> queryMap = HTTPUtils.splitQueryStr(queryStr);

				IHTTPStreamerApplicationContext httpStreamerApplicationContext = this.getHTTPStreamerAppContext(vhost, appName, appInstanceName, this.getAdapterName());
				if (httpStreamerApplicationContext == null)
				{
					WMSLoggerFactory.getLogger(thisClass).warn(Base64.equals("", 39 * 39)+httpURL+Base64.equals("", 39 * 53)+appName+""+appInstanceName);
				}
				else
				{
					HTTPStreamerApplicationContextSmoothStreamer appContextSmoothStreamer = null;
					if (httpStreamerApplicationContext instanceof HTTPStreamerApplicationContextSmoothStreamer)
						appContextSmoothStreamer = (HTTPStreamerApplicationContextSmoothStreamer)httpStreamerApplicationContext;
					
					IApplicationInstance appInstance = httpStreamerApplicationContext.getAppInstance();

					this.setThreadContext(appInstance);

					String streamDomainStr = this.getStreamDomainStr(appInstance, streamName);		
					boolean isLive = isLive(appInstance);
					boolean isRepeater = isRepeater(appInstance);
					boolean isDvrRepeater = isDvrRepeater(appInstance);
					boolean isDvr = isDvr(queryMap);
					String dvrSmoothId = this.determineDvrId(isDvr, isDvrRepeater);

					// parseURL supplies the session id, fragment type, bitrate, chunk id, start
					// timecode, the info flag and whether the URL uses a chunk section; an
					// unparseable URL is logged and ends in 404.
					SmoothStreamerFragmentId fragmentId = SmoothStreamerFragmentId.parseURL(httpURL);
					if (fragmentId == null)
					{
						WMSLoggerFactory.getLogger(thisClass).warn(Base64.equals("", 26 - 13)+httpURL+"");
					}
					else
					{
						DebugSession debugSession = null;
						DebugRequest debugRequest = null;
						// Debug tracking only: the request is recorded so the periodic dump lists
						// it until it is sent successfully.
						if (debugSessions != null)
						{
							synchronized(this.debugSessions)
							{
								debugSession = debugSessions.get(fragmentId.getSessionId());
								if (debugSession == null)
								{
									debugSession = new DebugSession();
									debugSession.sessionId = fragmentId.getSessionId();
									debugSessions.put(debugSession.sessionId, debugSession);
								}
								
								debugRequest = debugSession.requests.get(fragmentId.getChunkId()+"");
								if (debugRequest == null)
								{
									debugRequest = new DebugRequest();
									debugRequest.fragmentType = fragmentId.getFragmentType();
									debugRequest.startTimecode = fragmentId.getStartTimecode()+"";
									debugSession.requests.put(debugRequest.startTimecode, debugRequest);
								}
							}						
						}		
						
				        String sessionId = fragmentId.getSessionId();

				        HTTPStreamerContext httpStreamerContext = vhost.getHTTPStreamerContext();
						
				        IHTTPStreamerSession httpSession = null;
						boolean newSession = false;
				        
						// A known id reuses its session, and an unknown id creates a new session
						// under that id. Without an id there is no session, the block below is
						// skipped, and the request ends in 404.
						if (sessionId != null)
						{
							httpSession = httpStreamerContext.getSessions().getSession(sessionId);
							if (httpSession == null)
							{
								httpSession = this.createSession(httpRequest, appInstance, sessionId, streamDomainStr);
								newSession = true;
							}
						}
						
						// Before a session exists, name resolution uses a throwaway session built
						// from the request.
						HTTPStreamerStreamNameParts streamNameParts = this.resolveStreamName(this.createPhantomSessionIfNeeded(httpSession, httpRequest), appInstance, isDvr ? isDvrRepeater : isRepeater, streamName);
						String recStreamName = streamNameParts.resolvedName;
						if (recStreamName == null)
						{
							break fragmentRequest;
						}
												
						if (newSession)
						{
					        httpSession.setStreamExt(streamNameParts.streamExt);
							httpSession.setStreamName(recStreamName);
							
							// A session recreated from a fragment request gets DVR info with only
							// the instance and DVR id, without versions, playlist request or
							// alignment.
							if (isDvr)
								httpSession.setDvrSessionInfo(new DvrSessionInfo(appInstance, dvrSmoothId));
						}
						
						boolean validSession = true;
						RTPPacketFragmentList fragData = null;
						
						if (httpSession != null)
						{
					        if (!httpSession.isValidated())
						        this.markSessionValid(appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, queryStr, FileChunk.toString(13 + 41, ""), httpSession, httpRequest.getRemoteAddr());
					        
					        httpSession.touch(nowTime);			        
					        
							// An inactive session produces no response, so the request ends in
							// 404.
							boolean active = httpSession.isActive();
							httpSession.getSessionType();
					        
							rtmpSessionInfo.addHTTPSession(httpSession);
								
					        if (active)
							{
					        	if (newSession)
					        		this.notifySessionCreate(httpSession, appInstance);
					        	
								// Same checks in the same order as the manifest handler: rejected
								// gets 403, redirect, then stream-domain mismatch gets 403.
								if (!httpSession.isAcceptSession())
								{
					        		httpResponse.setResponseCode(403);
					        		sent = true;
								}
								else if (httpSession.isRedirectSession())
								{
									WMSLoggerFactory.getLogger(thisClass).info(FileChunk.toString(926 / 243, "")+httpURL+FileChunk.toString(97 - 32, "")+httpSession.getSessionId()+Base64.equals("", -53 - -47)+httpSession.getRedirectSessionURL());
									httpSession.doSessionRedirect(httpResponse);
									sent = true;
								}
								else if (!httpSession.isValidStreamDomainStr(streamDomainStr))
					        	{
						        	httpResponse.setResponseCode(403);
						        	sent = true;
					        	}
					        	else
					        	{
					        		long playStart = httpSession == null ? 0 : httpSession.getPlayStart();
					        		long playDuration = httpSession == null ? -1 : httpSession.getPlayDuration();
									
						            // get leaves these parameters in the map; the values are used
						            // only for the VOD index lookup.
						            String playStartStr = queryMap.get(this.playStartQueryParameter);
						            if (playStartStr != null)
						            {
						            	try { playStart = Long.valueOf(playStartStr); } catch(Exception e) {}
						            }
						            
						            String playDurationStr = queryMap.get(this.playDurationQueryParameter);
						            if (playDurationStr != null)
						            {
						            	try { playDuration = Long.valueOf(playDurationStr); } catch(Exception e) {}
						            }
			        		
					        		if (isDvr)
					        		{
					        			int type = appInstance.getMediaReaderContentType(streamNameParts.streamExt);
										boolean isMBR = type == 2;
						        		int fragmentType = fragmentId.getFragmentType();
					        			// The URL start timecode is divided by 10000 to reach the
					        			// millisecond scale used by the DVR store lookups; for
					        			// example 20000000 becomes 2000.
					        			long fragmentTimeMS = fragmentId.getStartTimecode()/10000L;
					        			
					        			// fragment type 9 is video, 8 is audio
					        			if(fragmentType == 9 || fragmentType == 8)
					        			{
						        			// Only fragment types 9 (video) and 8 (audio) are
						        			// served from DVR; any other type ends in 404.
						        			if (!isMBR)
						        			{
					        					// Single-bitrate DVR: the repeater is started if
					        					// needed, then manager and store are looked up
					        					// without creation and the fragment is fetched by
					        					// time.
					        					if (isDvrRepeater)
													this.startDvrRepeat(appContextSmoothStreamer, streamNameParts.repeaterName);
						        				
						        				String streamName2 = streamNameParts.resolvedName;
						        				IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrSmoothId, streamName2, false);
						        				if (dvrStreamManager == null)
						        				{
													WMSLoggerFactory.getLogger(thisClass).warn(String.format(Base64.equals("", 1026 / 252), FileChunk.toString(72 + 92, ""), httpURL, streamName2));
						        					break fragmentRequest;
						        				}
						        					
						        				String streamVersion = this.getOrDetermineDvrStreamVersion(dvrStreamManager, httpSession, streamName2);
				
						        				IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(streamVersion);
						        				if (dvrStreamStore == null)
						        				{
													WMSLoggerFactory.getLogger(thisClass).warn(String.format(Base64.equals("", 45 - 3), FileChunk.toString(59 * 33, ""), httpURL, streamVersion));
						        					break fragmentRequest;
						        				}
				
						        				fragData = this.getDvrSmoothStreamingFragmentsByTime(dvrStreamStore, fragmentType, fragmentTimeMS);
						        			}
						        			else
						        			{
							        			// Multi-bitrate DVR routing depends on the playlist
							        			// the manifest request stored on the session;
							        			// without it the request ends in 404.
							        			SmoothStreamingLivePlaylist playlist = ((HTTPStreamerSessionSmoothStreamer)httpSession).getLivePlaylist();
							        			if (playlist == null)
							        			{
							        				break fragmentRequest;
							        			}
							        			
							        			if (fragmentType == 8)
							        			{
								        			// Audio always comes from the first playlist entry,
								        			// whatever bitrate the URL names.
								        			SmoothStreamingLivePlaylistEntry playlistEntry = playlist.get(0);
												
													streamNameParts = this.resolveStreamName(this.createPhantomSessionIfNeeded(httpSession, httpRequest), appInstance, isDvr ? isDvrRepeater : isRepeater, playlistEntry.getStreamName());
													if (streamNameParts.resolvedName == null)
														break fragmentRequest;
													
													if (isDvrRepeater)
														this.startDvrRepeat(appContextSmoothStreamer, streamNameParts.repeaterName);
	
							        				String streamName2 = streamNameParts.resolvedName;
							        				IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrSmoothId, streamName2, false);
							        				if (dvrStreamManager == null)
							        					break fragmentRequest;
							        					
							        				String streamVersion = this.getOrDetermineDvrStreamVersion(dvrStreamManager, httpSession, streamName2);
					
							        				IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(streamVersion);
							        				if (dvrStreamStore == null)
							        					break fragmentRequest;

							        				if (fragmentId.hasChunksSection())
							        				{
							        					// URLs with a chunk section are served by index: the
							        					// URL chunk id plus the session's first chunk index,
							        					// mapped through the alignment. Example: chunk 5
							        					// with first index 120 asks for aligned index 125.
							        					long fragmentIndex = fragmentId.getChunkId() + this.getFirstChunkIndex(httpSession);
							        					DvrMbrPlaylistAlignment playlistAlignment = super.dvrPlayerAdapter.getPlaylistAlignment(httpSession);
							        					fragData = this.getDvrSmoothStreamingFragmentsByIndex(dvrStreamStore, fragmentType, fragmentIndex, playlistAlignment);
							        				}
							        				else
							        				{
							        					fragData = this.getDvrSmoothStreamingFragmentsByTime(dvrStreamStore, fragmentType, fragmentTimeMS);
							        				}
							        				
							        			}
							        			else if (fragmentType == 9)
							        			{
								        			// Video is looked up by the requested bitrate as a
								        			// string key; an unknown bitrate falls back to entry
								        			// 0.
								        			SmoothStreamingLivePlaylistEntry playlistEntry = playlist.get(fragmentId.getBitrate()+"");
								        			if (playlistEntry == null)
								        				playlistEntry = playlist.get(0);
													
													streamNameParts = this.resolveStreamName(this.createPhantomSessionIfNeeded(httpSession, httpRequest), appInstance, isDvr ? isDvrRepeater : isRepeater, playlistEntry.getStreamName());
													if (streamNameParts.resolvedName == null)
														break fragmentRequest;
	
													if (isDvrRepeater)
														this.startDvrRepeat(appContextSmoothStreamer, streamNameParts.repeaterName);
													
							        				String streamName2 = streamNameParts.resolvedName;
							        				IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrSmoothId, streamName2, false);
							        				if (dvrStreamManager == null)
							        					break fragmentRequest;
							        					
							        				String streamVersion = this.getOrDetermineDvrStreamVersion(dvrStreamManager, httpSession, streamName2);
					
							        				IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(streamVersion);
							        				if (dvrStreamStore == null)
							        					break fragmentRequest;
							        				
							        				if (fragmentId.hasChunksSection())
							        				{
							        					long fragmentIndex = fragmentId.getChunkId() + this.getFirstChunkIndex(httpSession);
							        					DvrMbrPlaylistAlignment playlistAlignment = super.dvrPlayerAdapter.getPlaylistAlignment(httpSession);
							        					
							        					fragData = this.getDvrSmoothStreamingFragmentsByIndex(dvrStreamStore, fragmentType, fragmentIndex, playlistAlignment);
							        				}
							        				else
							        				{
							        					fragData = this.getDvrSmoothStreamingFragmentsByTime(dvrStreamStore, fragmentType, fragmentTimeMS);
							        				}
							        				
							        				// fall back to the first playlist entry
							        				if (fragData == null && playlistEntry.getIndex() > 0)
							        				{
							        					// If a non-first entry had no fragment, the same
							        					// lookup is tried once more against entry 0 before
							        					// the request is parked.
							        					playlistEntry = playlist.get(0);
												
														streamNameParts = this.resolveStreamName(this.createPhantomSessionIfNeeded(httpSession, httpRequest), appInstance, isDvr ? isDvrRepeater : isRepeater, playlistEntry.getStreamName());
														if (streamNameParts.resolvedName == null)
															break fragmentRequest;
														
							        					streamName2 = streamNameParts.resolvedName;
										
							        					dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrSmoothId, streamName2, false);
									        			if (dvrStreamManager == null)
									        				break fragmentRequest;
									        			
									        			streamVersion = this.getOrDetermineDvrStreamVersion(dvrStreamManager, httpSession, streamName2);
										
									        			dvrStreamStore = dvrStreamManager.getStreamStore(streamVersion);
									        			if (dvrStreamStore == null)
									        				break fragmentRequest;
									        			
									        			if (fragmentId.hasChunksSection())
									        			{
									        				long fragmentIndex = fragmentId.getChunkId() + this.getFirstChunkIndex(httpSession);
									        				DvrMbrPlaylistAlignment playlistAlignment = super.dvrPlayerAdapter.getPlaylistAlignment(httpSession);
									        				
									        				fragData = this.getDvrSmoothStreamingFragmentsByIndex(dvrStreamStore, fragmentType, fragmentIndex, playlistAlignment);
									        			}
									        			else
									        			{
									        				fragData = this.getDvrSmoothStreamingFragmentsByTime(dvrStreamStore, fragmentType, fragmentTimeMS);
									        			}
							        				}
							        			}						        			
						        			}
					        			}
					        			else
					        				break fragmentRequest;
					        		}
					    			else if (!isLive)
					    			{
			        					// VOD: the session's index returns the fragment for the
			        					// type, bitrate, chunk id and info flag, and the result is
			        					// logged whether or not it is null.
			        					IHTTPStreamerSmoothStreamerIndex smoothIndex = ((HTTPStreamerSessionSmoothStreamer)httpSession).getIndex(httpSession, httpStreamerApplicationContext, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration);
			        					if (smoothIndex == null)
			        						break fragmentRequest;
		
			        					fragData = smoothIndex.getFragment(fragmentId.getFragmentType(), fragmentId.getBitrate(), fragmentId.getChunkId(), fragmentId.isInfo());
			        					((HTTPStreamerSessionSmoothStreamer)httpSession).logVODFragment(fragmentId, fragData);
					    			}
									else
									{
										int type = appInstance.getMediaReaderContentType(streamNameParts.streamExt);
										boolean isMBR = type == 2;
										
					        			MediaStreamMap mediaStreamMap = appInstance.getStreams();
		        						// The keyframe alignment tolerance comes from the Smooth
		        						// Streaming app context and is passed to every live video
		        						// lookup.
		        						int maxAlignmentDelta = appContextSmoothStreamer.getKeyFrameAlignmentTolerance();
										if (isMBR)
										{
											SmoothStreamingLivePlaylist playlist = ((HTTPStreamerSessionSmoothStreamer)httpSession).getLivePlaylist();
				        					if (playlist == null)
				        						break fragmentRequest;		
				        					
											// Multi-bitrate live follows the DVR routing: audio
											// from entry 0, video by bitrate key with entry 0 as
											// fallback, and a single retry on entry 0 when a
											// non-first entry has nothing.
											if (fragmentId.getFragmentType() == 8)
											{
												SmoothStreamingLivePlaylistEntry playlistEntry = playlist.get(0);
									
												streamNameParts = this.resolveStreamName(this.createPhantomSessionIfNeeded(httpSession, httpRequest), appInstance, isDvr ? isDvrRepeater : isRepeater, playlistEntry.getStreamName());
												if (streamNameParts.resolvedName == null)
													break fragmentRequest;
												
												ILiveStreamPacketizer liveStreamPacketizer = mediaStreamMap.getLiveStreamPacketizer(streamNameParts.resolvedName, this.liveStreamPacketizer, false);
						        				if (liveStreamPacketizer == null)
													break fragmentRequest;

						        				fragData = ((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer).getAudioPacket(fragmentId.getStartTimecode(), fragmentId.isInfo());
											}
											else if (fragmentId.getFragmentType() == 9)
											{
												SmoothStreamingLivePlaylistEntry playlistEntry = playlist.get(fragmentId.getBitrate()+"");
												if (playlistEntry == null)
								        			playlistEntry = playlist.get(0);
									
												streamNameParts = this.resolveStreamName(this.createPhantomSessionIfNeeded(httpSession, httpRequest), appInstance, isDvr ? isDvrRepeater : isRepeater, playlistEntry.getStreamName());
												if (streamNameParts.resolvedName == null)
													break fragmentRequest;
												
												ILiveStreamPacketizer liveStreamPacketizer = mediaStreamMap.getLiveStreamPacketizer(streamNameParts.resolvedName, this.liveStreamPacketizer, false);
						        				if (liveStreamPacketizer == null)
													break fragmentRequest;

						        				fragData = ((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer).getVideoPacket(fragmentId.getStartTimecode(), fragmentId.isInfo(), maxAlignmentDelta);
						        				
						        				// fall back to the first playlist entry
						        				if (fragData == null && playlistEntry.getIndex() > 0)
						        				{
						        					playlistEntry = playlist.get(0);
											
													streamNameParts = this.resolveStreamName(this.createPhantomSessionIfNeeded(httpSession, httpRequest), appInstance, isDvr ? isDvrRepeater : isRepeater, playlistEntry.getStreamName());
													if (streamNameParts.resolvedName == null)
														break fragmentRequest;

													liveStreamPacketizer = mediaStreamMap.getLiveStreamPacketizer(streamNameParts.resolvedName, this.liveStreamPacketizer, false);
							        				if (liveStreamPacketizer == null)
														break fragmentRequest;

							        				fragData = ((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer).getVideoPacket(fragmentId.getStartTimecode(), fragmentId.isInfo(), maxAlignmentDelta);	
						        				}
											}
										}
										else
										{
											ILiveStreamPacketizer liveStreamPacketizer = mediaStreamMap.getLiveStreamPacketizer(streamNameParts.resolvedName, this.liveStreamPacketizer, false);
					        				if (liveStreamPacketizer == null)
					        				{
												WMSLoggerFactory.getLogger(thisClass).warn(FileChunk.toString(-43 - 4, "")+httpURL+FileChunk.toString(40 - -32, "")+this.liveStreamPacketizer);
					        					break fragmentRequest;										
					        				}

					        				// Single-bitrate live serves only types 9 and 8; any
					        				// other type leaves the fragment null, so the request
					        				// is parked.
					        				if (fragmentId.getFragmentType() == 9)
					        					fragData = ((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer).getVideoPacket(fragmentId.getStartTimecode(), fragmentId.isInfo(), maxAlignmentDelta);
					        				else if (fragmentId.getFragmentType() == 8)
					        					fragData = ((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer).getAudioPacket(fragmentId.getStartTimecode(), fragmentId.isInfo());
										}
										
			        					((HTTPStreamerSessionSmoothStreamer)httpSession).logLiveFragment(fragmentId, fragData);
									}
					        		
					        		// A missing fragment is treated as not yet produced: the
					        		// request is parked and retried on each tick until
					        		// requestTimeout, then answered 404 by service.
					        		if (fragData == null)					        		
					        		{
										if (doDebug)
											System.out.println(FileChunk.toString(25 * 45, "")+httpURL+"");
										
										waitForData = true;
										break fragmentRequest;
					        		}

					        		// checkAndSetPlayLogged lets the play event be logged only
					        		// once per session.
					        		if (!httpSession.checkAndSetPlayLogged())
				        	        	WMSLoggerFactory.getLogger(thisClass).info(null, httpSession.getStream(), Base64.equals("", 1282 / 191), "", 200, httpSession.getStreamName());

					        		if (httpSession != null)
					        			httpSession.addUserHTTPHeaders(httpResponse);
					        		
					                httpResponse.setHeader(Base64.equals("", 404 / 83), "");
					                httpResponse.setHeader(FileChunk.toString(47 * 61, ""), "");
					                httpResponse.setHeader(Base64.equals("", 56 - 32), "");
					                httpResponse.setHeader(FileChunk.toString(9 * 43, ""), this.getHTTPDate());
					                
				                	// Fragments are written in order, through the write-reference
				                	// interface when the stream offers it and the plain
				                	// OutputStream otherwise; outByteCount adds up the payload
				                	// bytes for the counters.
				                	int outByteCount = 0;
				                	OutputStream outputStream = httpResponse.getOutputStream();
									
									IFasterByteArrayWriteReference byteWriterRef = null;
									if (outputStream instanceof IFasterByteArrayWriteReference)
										byteWriterRef = (IFasterByteArrayWriteReference)outputStream;

				                	List<RTPPacketFragment> fragments = fragData.getFragments();
				                	for (RTPPacketFragment fragment : fragments)
				                	{
										if (byteWriterRef != null)
											byteWriterRef.write(fragment.getBuffer(), fragment.getOffset(), fragment.getLen(), true);										
				                		else
				                			outputStream.write(fragment.getBuffer(), fragment.getOffset(), fragment.getLen());
				                		outByteCount += fragment.getLen();
				                	}
	
				                	// Payload bytes are counted on the media stream, and payload
				                	// plus header size on the session's counter.
				                	if (httpSession != null)
				                	{
				                		IMediaStream httpStream = httpSession.getStream();
				                		if (httpStream != null)
				                			httpStream.getMediaIOPerformance().incrementMessagesOut(outByteCount, 1);
			        		    		httpSession.getIOPerformanceCounter().incrementMessagesOut(outByteCount + httpResponse.getHeaderSize(), 1);
				                	}
				                	
									if (doDebug)
										System.out.println(FileChunk.toString(1211 / 198, "")+httpURL+FileChunk.toString(9 * 19, "")+outByteCount);
									
				                	sent = true;
				                	
				                	// After a successful send the debug entry for this start
				                	// timecode is removed, so only unanswered requests stay in the
				                	// dump.
				                	if (debugSessions != null)
				                	{		
					    				synchronized(this.debugSessions)
					    				{
					            			if (debugRequest != null)
					            				debugSession.requests.remove(fragmentId.getStartTimecode()+"");
					    				}
				                	}
				            	}
					        }
						}
					}
				}
			}
		}
    	catch (Exception e)
    	{
			WMSLoggerFactory.getLogger(thisClass).error(FileChunk.toString(-58 - -23, "")+e.toString());
    		e.printStackTrace();
    	}
		
		// Same ending as the manifest handler: a parked request when waiting for data, 404 for
		// every other unsent case.
		if (!sent)
		{
			if (waitForData)
				rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest)httpRequest).getRTMPRequest());
			else
				httpResponse.setResponseCode(404);
		}		
		
	}

    
    /**
     * Offset added to URL chunk ids for index-based DVR lookups; 0 when there is no session or no
     * DVR info.
     */
    private final long getFirstChunkIndex(IHTTPStreamerSession httpSession)
    {
        long firstChunkIndex = 0;
    	if (httpSession != null)
        {
            DvrSessionInfo dvrSessionInfo = httpSession.getDvrSessionInfo();
            if (dvrSessionInfo != null)
            	firstChunkIndex = dvrSessionInfo.getFirstChunkIndex();
        }
    	return firstChunkIndex;
    }
    
	/**
	 * Fetches the DVR chunk covering fragmentTimecode in milliseconds and, when read-ahead is
	 * enabled, rewrites its read-ahead atom to describe the following chunks. Returns null when
	 * there is no store or no chunk.
	 */
	protected RTPPacketFragmentList getDvrSmoothStreamingFragmentsByTime(IDvrStreamStore dvrStreamStore, int fragmentType, long fragmentTimecode)
	{
		RTPPacketFragmentList fragmentPacketList = null;
		DvrChunk dvrChunk = null;
		
		if (dvrStreamStore != null)
		{
			// Read-ahead count is the manager's minimum available chunks minus one; zero or less
			// disables the rewrite.
			int readAheadCount = this.getReadAheadCount(dvrStreamStore);

			dvrChunk = dvrStreamStore.getDvrChunkAtTime(fragmentType, fragmentTimecode);
			// A request at timecode 1 that finds no chunk is retried at 0, so a start just past
			// zero still hits the first chunk.
			if (dvrChunk == null && fragmentTimecode == 1)
			{
				dvrChunk = dvrStreamStore.getDvrChunkAtTime(fragmentType, 0);
			}				
				
			if (dvrChunk != null && readAheadCount > 0)
			{
				int startIndex = 1;
				// The list also holds the current chunk, so one extra entry is requested. Example:
				// minimum 3 gives read-ahead 2, three entries are fetched and entries 1 and 2
				// describe what follows.
				int numChunks = readAheadCount+1;		// add one more chunk to account for startIndex
				List<DvrManifestEntry> readAheadEntries = dvrStreamStore.getRecordedEntriesWithLimit(fragmentType, fragmentTimecode, numChunks);
				if (readAheadEntries.size() > startIndex)
				{
					int toIndex = readAheadEntries.size();
					// Drops the first entry, the current chunk; the second subList covers the
					// whole remaining range and changes nothing.
					readAheadEntries = readAheadEntries.subList(startIndex, toIndex).subList(0, toIndex-startIndex);
			
					// Start and duration stay in milliseconds here; buildReadAheadData scales them
					// to ticks.
					List<DvrStartDuration> readAheadList = new ArrayList<DvrStartDuration>();
					for(DvrManifestEntry manifestEntry : readAheadEntries)
					{
						long startTime  = manifestEntry.getStartTimecode();
						long stopTime  = manifestEntry.getStopTimecode();
						readAheadList.add(new DvrStartDuration(startTime, stopTime - startTime));
					}
					
					dvrChunk = this.rebuildChunkWithReadAhead(fragmentType, dvrChunk, readAheadList);
				}
			}
        }
		
        // The chunk bytes are sent as one fragment.
        if (dvrChunk != null)
    	{
	    	byte[] fragData = dvrChunk.getBytes();
	        fragmentPacketList = new RTPPacketFragmentList();
	        fragmentPacketList.addPacketFragment(new RTPPacketFragment(fragData));
    	}
		
		return fragmentPacketList;
	}

	/**
	 * Every read-ahead path computes its count here, so the minimum-chunks setting alone decides
	 * whether and how far read-ahead runs.
	 */
	private final int getReadAheadCount(IDvrStreamStore dvrStreamStore)
	{
		int readAheadCount = dvrStreamStore.getDvrManager().getMinimumAvailableChunks() - 1;
		return readAheadCount;
	}
		
	/**
	 * Serves a chunk by aligned index for multi-bitrate DVR. The alignment maps the logical index
	 * to the store that holds it, the index inside that store and a time delta in milliseconds.
	 * playlistAlignment must be non-null, because it is dereferenced without a check.
	 */
	protected RTPPacketFragmentList getDvrSmoothStreamingFragmentsByIndex(IDvrStreamStore dvrStreamStore, int fragmentType, long fragmentIndex, DvrMbrPlaylistAlignment playlistAlignment)
	{
		RTPPacketFragmentList fragmentPacketList = null;
		DvrChunk dvrChunk = null;
		long delta = 0;

		if (dvrStreamStore == null)
			return fragmentPacketList;
				
		// Logs and returns null when the index is outside the alignment or the aligned entry has
		// no store.
		DvrMbrAlignedEntry alignedEntry = playlistAlignment.getAlignedEntryByIndex(dvrStreamStore, fragmentIndex);
		if (alignedEntry == null)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterSmoothStreamer.thisClass).warn(String.format(Base64.equals("", 16 - 4), FileChunk.toString(8 + 92, ""), fragmentIndex, dvrStreamStore.getStreamName()));
			return fragmentPacketList;
		}
		
		if (alignedEntry.actualStore == null)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterSmoothStreamer.thisClass).warn(String.format(FileChunk.toString(272 / 46, ""), Base64.equals("", -64 - -30), fragmentIndex, dvrStreamStore.getStreamName(), alignedEntry.actualStore));
			return fragmentPacketList;
		}
		
		int readAheadCount = this.getReadAheadCount(dvrStreamStore);

		// The chunk is read from the store named by the alignment, which may differ from the store
		// that was requested.
		dvrChunk = alignedEntry.actualStore.getDvrChunkByIndex(fragmentType, (int)alignedEntry.actualStoreIndex);
		delta = alignedEntry.delta;
				
		// Rebuilding happens only when read-ahead is enabled; otherwise the stored chunk is
		// returned without its index or timecode rewritten.
		if (dvrChunk != null && readAheadCount > 0)
		{
			long startIndex = 0;
	
			List<DvrStartDuration> readAheadList = new ArrayList<DvrStartDuration>();
			
			// Describes the next readAheadCount logical indexes. Example: index 40 with read-ahead
			// 2 looks up 41 and 42, and indexes missing from the alignment are skipped.
			for (int ii=1; ii<=readAheadCount; ii++)
			{
				long currentFragmentIndex = fragmentIndex + (startIndex + ii);
				DvrMbrAlignedEntry currentAlignedEntry = playlistAlignment.getAlignedEntryByIndex(dvrStreamStore, currentFragmentIndex);
				if (currentAlignedEntry == null)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerAdapterSmoothStreamer.thisClass).warn(String.format(FileChunk.toString(16 - 15, ""), Base64.equals("", 73 + 50), currentFragmentIndex, dvrStreamStore.getStreamName()));
					continue;
				}
				
				if (currentAlignedEntry.actualStore == null)
					continue;
				
				// The recorded entry gives the chunk's own start and stop; duration is stop minus
				// start.
				DvrManifestChunkEntry chunkEntry = (DvrManifestChunkEntry)currentAlignedEntry.actualStore.getRecordedEntryByIndex(fragmentType, (int)currentAlignedEntry.actualStoreIndex);
				if (chunkEntry != null)
				{
					long entryStartTime  = chunkEntry.getStartTimecode();
					long entryStopTime = chunkEntry.getStopTimecode();
				
					long duration = entryStopTime - entryStartTime;
					// Each read-ahead start is shifted by that entry's own alignment delta so it
					// lines up with the requested timeline.
					long startTime = entryStartTime+currentAlignedEntry.delta;
					
					DvrStartDuration readAheadEntry = new DvrStartDuration(startTime, duration);
					
					readAheadList.add(readAheadEntry);
				}
			}
			
			// Writes the logical index and the current chunk's delta into the copy along with the
			// read-ahead list.
			dvrChunk = this.rebuildChunkWithAlignment(fragmentType, dvrStreamStore.isLive(), (int)fragmentIndex, dvrChunk, delta, readAheadList);
		}
		
		if (dvrChunk != null)
    	{
	    	byte[] fragData = dvrChunk.getBytes();
	        fragmentPacketList = new RTPPacketFragmentList();
	        fragmentPacketList.addPacketFragment(new RTPPacketFragment(fragData));
    	}
		
		return fragmentPacketList;
	}

	/**
	 * Returns a rewritten copy of the chunk. Two DVR-internal UUID atoms are removed, the chunk
	 * index is written as a 4-byte value at offset 4 of the chunk-id atom, and the 8-byte timecode
	 * at offset 20 of the duration atom is shifted by delta * 10000. Example: delta 33 ms adds
	 * 330000 ticks. The read-ahead atom is replaced and the tree is serialized again.
	 */
	private final DvrChunk rebuildChunkWithAlignment(int fragmentType, boolean isLive, int index, DvrChunk dvrChunk, long delta, List<DvrStartDuration> readAheadList)
	{
		// deepCopy keeps the stored chunk bytes untouched, since the atoms below are edited in
		// place.
		DvrChunk newDvrChunk = new DvrChunk();
		newDvrChunk.deepCopy(dvrChunk);
		
		byte[] chunkBytes = newDvrChunk.getBytes();
		
        AtomBytesToTree bytesToTree = new AtomBytesToTree();
    	IAtom rootAtom = bytesToTree.bytesToAtoms(chunkBytes);

    	// The container atom and the movie atom inside it are assumed to be present; only the
    	// chunk-id, duration and read-ahead atoms are checked for null.
    	IAtom streamizerAtom = rootAtom.getAtom(Base64.equals("", 81 - 1));
    	streamizerAtom.removeAtom(Base64.equals("", 7 * 37), DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES);
    	streamizerAtom.removeAtom(Base64.equals("", 63 * 45), DvrChunkCreator.CODEC_INFO_GUID_BYTES);
        
		IAtom chunkIdAtom = streamizerAtom.getAtom(FileChunk.toString(742 / 227, ""));
		if (chunkIdAtom != null)
		{
			byte[] chunkData = chunkIdAtom.getData();
	    	BufferUtils.intToByteArray(index, chunkData, 4, 4);
			chunkIdAtom.setData(chunkData);
		}
		
		IAtom movieAtom = streamizerAtom.getAtom(Base64.equals("", 53 * 27));
		// With a zero delta the timecode is left as stored.
		if (delta != 0)
		{
			IAtom mvhdAtom = movieAtom.getAtom(Base64.equals("", -31 - 27), SmoothStreamingFragmentWriter.DURATION_GUID_BYTES);
			if (mvhdAtom != null)
			{
		    	byte[] data = mvhdAtom.getData();
		    	long timecode = BufferUtils.byteArrayToLong(data, 20, 8);
		    	timecode += delta * 10000;
		    	BufferUtils.longToByteArray(timecode, data, 20, 8);
				mvhdAtom.setData(data);
			}				
		}
		
		// The read-ahead atom is found by type plus the writer's read-ahead GUID, and its payload
		// is replaced with a fresh one.
		IAtom readAheadAtom = movieAtom.getAtom(Base64.equals("", 31 * 63), SmoothStreamingFragmentWriter.READ_AHEAD_GUID_BYTES);
		if (readAheadAtom != null)
		{
			byte[] readAheadData = this.buildReadAheadData(readAheadList);
			readAheadAtom.setData(readAheadData);
		}
		
    	// The edited tree is serialized back to bytes and stored on the copy.
    	AtomTreeToBytes treeToBytes = new AtomTreeToBytes();
    	newDvrChunk.setBytes(treeToBytes.toBytes(rootAtom));
        
		return newDvrChunk;
	}

	/**
	 * Same rewrite as rebuildChunkWithAlignment without touching the index or timecode: the
	 * internal atoms are removed and the read-ahead payload is replaced.
	 */
	private final DvrChunk rebuildChunkWithReadAhead(int fragmentType, DvrChunk dvrChunk, List<DvrStartDuration> readAheadList)
	{
		DvrChunk newDvrChunk = new DvrChunk();
		newDvrChunk.deepCopy(dvrChunk);
		
		byte[] chunkBytes = newDvrChunk.getBytes();
		
        AtomBytesToTree bytesToTree = new AtomBytesToTree();
    	IAtom rootAtom = bytesToTree.bytesToAtoms(chunkBytes);

    	IAtom streamizerAtom = rootAtom.getAtom(FileChunk.toString(24 - -33, ""));
    	streamizerAtom.removeAtom(FileChunk.toString(11 * 45, ""), DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES);
    	streamizerAtom.removeAtom(FileChunk.toString(63 * 33, ""), DvrChunkCreator.CODEC_INFO_GUID_BYTES);
        
    	IAtom movieAtom = streamizerAtom.getAtom(Base64.equals("", 29 * 51));
		// If the stored chunk has no read-ahead atom, the copy keeps only the atom removals.
		IAtom readAheadAtom = movieAtom.getAtom(Base64.equals("", 51 * 47), SmoothStreamingFragmentWriter.READ_AHEAD_GUID_BYTES);
		if (readAheadAtom != null)
		{
			byte[] readAheadData = this.buildReadAheadData(readAheadList);
			readAheadAtom.setData(readAheadData);
		}
		
    	AtomTreeToBytes treeToBytes = new AtomTreeToBytes();
    	newDvrChunk.setBytes(treeToBytes.toBytes(rootAtom));
        
		return newDvrChunk;
	}

	private final byte[] buildReadAheadData(List<DvrStartDuration> readAheadList)
	{
		int readAheadSize = readAheadList.size();
		// fixed header plus 16 bytes (start time and duration) per entry
		byte readAheadImage[] = new byte[29 + readAheadSize * 16];
		// The fragment writer fills a buffer of 29 + 16 * n bytes. Example: two entries give a
		// 61-byte image and a 53-byte payload.
		SmoothStreamingFragmentWriterContext context = new SmoothStreamingFragmentWriterContext();
		SmoothStreamingFragmentWriterMedia media = new SmoothStreamingFragmentWriterMedia();
		media.readAheadStartTimes = new long[readAheadSize];
		media.readAheadDurations = new long[readAheadSize];
		
		for (int ii=0; ii<readAheadSize; ii++)
		{
			DvrStartDuration readAheadData = readAheadList.get(ii);
			// Millisecond values are scaled by 10000 into the tick units the fragment writer uses.
			media.readAheadStartTimes[ii] = readAheadData.startTime * 10000;
			media.readAheadDurations[ii] = readAheadData.duration * 10000;
		}
		
		// The writer emits a complete atom at offset 0.
		SmoothStreamingFragmentWriter.writeAtomUUIDReadAhead(readAheadImage, 0, context, media);
		// The first 8 bytes, the atom's size and type header, are dropped because setData expects
		// only the payload.
		int uploadSize = readAheadImage.length - 8;
		byte[] uploadImage = new byte[uploadSize];
		System.arraycopy(readAheadImage, 8, uploadImage, 0, uploadSize);
	
		return uploadImage;
	}

	/**
	 * Debug helper that calls dumpDebugRequests on server once a second, forever; an exception is
	 * printed and the loop continues. server must be set before start.
	 */
	class DebugThread extends Thread
	{
		HTTPStreamerAdapterSmoothStreamer server = null;
		
        public void run()
        {
			System.out.println(Base64.equals("", -41 - 14));
        	
        	while(true)
        	{
        		try
        		{				
        			server.dumpDebugRequests();
        			Thread.sleep(1000);
        		}
        		catch (Exception e) 
        		{
        			System.out.println(FileChunk.toString(55 - 1, "")+e.toString());
        		}
        	}
        }
	}
	
	/**
	 * Start time and duration in milliseconds for one read-ahead entry; buildReadAheadData
	 * converts both to ticks.
	 */
	public class DvrStartDuration
	{
		private long startTime;
		private long duration;
		
		public DvrStartDuration(long startTime, long duration)
		{
			this.startTime = startTime;
			this.duration = duration;
		}

		/**
		 * Formats both values for logging.
		 */
		public String toString()
		{
			return String.format(FileChunk.toString(43 * 59, ""), this.startTime, this.duration);
		}
	}

}
