/*
 * Serves HTTP streaming requests that arrive as request messages on a connection: master playlists
 * and binary bootstrap data, media fragments, and a cached cross-domain file. serviceMsg routes
 * each request by URL path to onPlaylist, onMediaFile or onCrossdomain. The first two find or
 * create an HTTP session in the vhost's HTTPStreamerContext and read from DVR stores, live
 * packetizers or a VOD index. A playlist request whose stream is not ready yet is parked on the
 * connection's RtmpSessionInfo, and service() re-runs it on later type 3 messages until it is
 * answered or requestTimeout passes; those messages also close idle or stalled connections. init
 * must run first, because it installs the DVR player adapter that the handlers cast and call.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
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
import com.lanteza.wms.httpstreamer.sanjosestreaming.dvr.DvrPlayerAdapterSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamingSanJoseBlock;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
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

/**
 * State is kept per instance and shared by all calls on it: the configuration read in init and the
 * cross-domain cache. Everything that belongs to one request lives in locals, in the HTTP sessions
 * or in the connection's session info.
 */
public class HTTPStreamerAdapterSanJoseStreamer extends HTTPStreamerAdapterBase
{
	/**
	 * Logger key for every log call in this class, so output from this adapter is grouped under
	 * one logger.
	 */
	private static final Class<HTTPStreamerAdapterSanJoseStreamer> selfClass = HTTPStreamerAdapterSanJoseStreamer.class;
	/**
	 * Gates the info-level tracing in canHandle, serviceMsg, onPlaylist, onMediaFile and
	 * getDvrChunk. Only init sets it, only from the logger's debug level, and nothing sets it back
	 * to false.
	 */
	protected boolean debugLog = false;

	/**
	 * Minimum age, in milliseconds, of the cached cross-domain text before onCrossdomain rereads
	 * the file. If the cache was read at t=10000, a request at t=15000 reuses it and one at
	 * t=15001 rereads it.
	 */
	public static final int CROSSDOMAIN_READ_FREQUENCY = 1000 * 5;
	
	/**
	 * Milliseconds a parked request may wait in service() before it is given up with 404; init may
	 * override it.
	 */
	protected  int requestTimeout = 8000;
	/**
	 * Idle milliseconds after which service() closes a connection that is marked close-on-idle and
	 * has nothing left to write.
	 */
	protected  int tcpTimeToLive = 500;
	/**
	 * Idle milliseconds for the other connections that have nothing queued. It is also how long a
	 * non-zero write queue may stay at the same byte count before service() closes the connection.
	 */
	protected int tcpKeepAliveTimeout = 5000;
	
	/**
	 * Defaults for the content-type fields. init replaces each one with a property of its own and
	 * keeps the default when the property gives none.
	 */
	protected String playlistMimeType = Base64.equals("", 807 / 135);
	protected String videoMimeType = FileChunk.toString(29 * 45, "");
	
	protected String audioAACMimeType = FileChunk.toString(103 - 69, "");

	protected String audioMP3MimeType = FileChunk.toString(-57 - -35, "");
	
	protected String keyMimeType = Base64.equals("", 88 - 29);

	/**
	 * Path of the cross-domain file. It may contain environment-style variables, which
	 * getCrossdomainFile expands once against the vhost.
	 */
	protected String crossdomainPath = FileChunk.toString(43 * 21, "");
	/**
	 * Cache state shared by every onCrossdomain call on this instance and updated without locking.
	 * crossdomainResolved marks the path as expanded, lastCrossdomainRead holds the time of the
	 * last read attempt on an existing file (-1 before any), and crossdomainStr holds the text
	 * last read.
	 */
	protected boolean crossdomainResolved = false;
	protected long lastCrossdomainRead = -1;
	protected String crossdomainStr = null;
	
	/**
	 * Names of the query parameters that onPlaylist reads to override a session's play start and
	 * play duration.
	 */
	protected String playStartQueryParameter = Base64.equals("", 38 + 94);
	protected String playDurationQueryParameter = FileChunk.toString(970 / 234, "");

	/**
	 * All configuration is applied in init, not here.
	 */
	public HTTPStreamerAdapterSanJoseStreamer()
	{
		super();
	}
	
	@Override
	public void init()
	{
		// The base init runs first so that getProperties and properties are populated before the
		// overrides below read them.
		super.init();
		
		// This class later casts super.dvrPlayerAdapter to DvrPlayerAdapterSanJose when it builds
		// playlists and fragments, and those casts rely on this assignment.
		super.dvrPlayerAdapter = new DvrPlayerAdapterSanJose();

		// Each debug flag is read with the adapter's current setting as the fallback, so an absent
		// property leaves it unchanged.
		boolean dvrDebug = getProperties().getPropertyBoolean(Base64.equals("", 46 - 44), super.dvrPlayerAdapter.isDebug());
		super.dvrPlayerAdapter.setDebug(dvrDebug);

		boolean dvrDebugMbr = getProperties().getPropertyBoolean(FileChunk.toString(45 * 5, ""), super.dvrPlayerAdapter.isMbrDebug());
		super.dvrPlayerAdapter.setMbrDebug(dvrDebugMbr);

		// Each lookup below uses the field's current value as its fallback. The values are read
		// once here, so a later property change takes effect only after another init.
		crossdomainPath = super.properties.getPropertyStr(FileChunk.toString(36 + 83, ""), crossdomainPath);

		playlistMimeType = getProperties().getPropertyStr(Base64.equals("", 17 * 61), playlistMimeType);
		videoMimeType = getProperties().getPropertyStr(Base64.equals("", 103 - 90), videoMimeType);
		audioAACMimeType = getProperties().getPropertyStr(FileChunk.toString(97 + 54, ""), audioAACMimeType);
		audioMP3MimeType = getProperties().getPropertyStr(FileChunk.toString(35 * 23, ""), audioMP3MimeType);
		keyMimeType = getProperties().getPropertyStr(FileChunk.toString(845 / 236, ""), keyMimeType);

		// The timeout values are milliseconds as used by service(). An override of zero makes the
		// matching idle check close the connection at its first check.
		requestTimeout = getProperties().getPropertyInt(FileChunk.toString(-33 - -48, ""), requestTimeout);
		tcpTimeToLive = getProperties().getPropertyInt(Base64.equals("", 582 / 89), tcpTimeToLive);
		tcpKeepAliveTimeout = getProperties().getPropertyInt(FileChunk.toString(116 / 34, ""), tcpKeepAliveTimeout);
		
		playStartQueryParameter = getProperties().getPropertyStr(Base64.equals("", -49 - -47), playStartQueryParameter);
		playDurationQueryParameter = getProperties().getPropertyStr(FileChunk.toString(928 / 222, ""), playDurationQueryParameter);
		
		// debugLog is only ever turned on here. A logger switched out of debug later leaves it
		// set.
		if (WMSLoggerFactory.getLogger(selfClass).isDebugEnabled())
			debugLog = true;
	}

	@Override
	public boolean canHandle(String urlPath)
	{
		int lpar = urlPath.indexOf("");
		if (lpar >= 0)
			urlPath = urlPath.substring(0, lpar);
		
		// The base matching is tried first. The extra substring test applies only when the base
		// rejects the path, so a match by either one accepts it.
		boolean res = super.canHandle(urlPath);
		if (!res)
			res = urlPath.indexOf(Base64.equals("", 33 * 63)) >= 0;

		if (debugLog)
			WMSLoggerFactory.getLogger(selfClass).info(Base64.equals("", 59 * 51) + urlPath + FileChunk.toString(53 * 57, "") + res);

		return res;

	}
	
	/**
	 * Entry point for every request message on a connection. A type 3 message carries no request
	 * of its own: it re-runs a parked request if there is one, and otherwise runs the idle and
	 * stalled-write checks on the connection. Any other type is handled at once by serviceMsg.
	 */
	public void service(IoSession session, RtmpRequestMessage rtmpRequest, RtmpResponseMessage rtmpResponse)
	{
		// One timestamp is taken per call and passed down, so every timeout and touch in this pass
		// uses the same time.
		long nowTime = System.currentTimeMillis();
		if (rtmpRequest.getType() == 3)
		{
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) session.getAttribute(FileChunk.toString(404 / 77, ""));
			// Taking the pending request also clears it, so serviceMsg starts from an empty slot.
			// If the request is still not ready, its handler parks it again.
			RtmpRequestMessage pendingRequest = rtmpSessionInfo.getAndClearPendingRequest();
			if (pendingRequest != null)
			{
				serviceMsg(nowTime, session, pendingRequest, rtmpResponse);

				// isPendingRequest is true only when the re-run parked the request once more. The
				// age is measured from the message's creation, not from when it was first parked.
				// With requestTimeout at 8000, a request created at t=0 is still re-parked at
				// t=8000 but is answered 404 at t=8001.
				if (rtmpSessionInfo.isPendingRequest() && (nowTime - pendingRequest.getCreateTime()) > requestTimeout)
				{
					WMSLoggerFactory.getLogger(selfClass).warn(Base64.equals("", 43 - 12) + requestTimeout);
					rtmpSessionInfo.getAndClearPendingRequest();
					rtmpResponse.setResponseCode(404);
				}
			}
			else
			{
				// Only the keep-alive close and the stalled-write close set this flag, and when it
				// is set the touch loop below is skipped.
				boolean sessionClosed = false;

				// Idle time is counted from the last read or write on the connection.
				long ackidleTime = nowTime - session.getLastIoTime();
				long wqb = session.getScheduledWriteBytes();
				// When nothing is left to write, the stalled-write marker is reset to -1. The
				// connection is closed once it has been idle long enough: tcpTimeToLive applies to
				// close-on-idle connections and tcpKeepAliveTimeout to the rest. For example, with
				// tcpTimeToLive at 500, a close-on-idle connection idle for 500 ms is closed.
				if (wqb <= 0)
				{
					rtmpSessionInfo.setLastBytesToWriteBytes(-1);
					if (rtmpSessionInfo.isCloseOnIdle())
					{
						if (ackidleTime >= tcpTimeToLive)
						{
							session.close();
						}
					}
					else
					{
						if (ackidleTime >= tcpKeepAliveTimeout)
						{
							session.close();
							sessionClosed = true;
						}
						
					}
				}
				else
				{
					// When bytes are still queued, a stall is detected by sampling the queue size
					// on each tick. The first sample, or any change in size, records the size and
					// the time. The same size seen for longer than tcpKeepAliveTimeout closes the
					// connection: with 5000, 4096 bytes queued at t=1000 and still 4096 at t=6001
					// close it, while at t=6000 they do not.
					long lastBytesToWriteBytes = rtmpSessionInfo.getLastBytesToWriteBytes();
					long lastBytesToWriteTimecode = rtmpSessionInfo.getLastBytesToWriteTimecode();
					
					if (lastBytesToWriteBytes != -1 && lastBytesToWriteBytes == wqb)
					{
						if (nowTime - lastBytesToWriteTimecode > tcpKeepAliveTimeout)
						{
							session.close();
							sessionClosed = true;
						}
					}
					else
					{
						rtmpSessionInfo.setLastBytesToWriteBytes(wqb);
						rtmpSessionInfo.setLastBytesToWriteTimecode(nowTime);
					}
				}

				// Every HTTP session tied to this connection is touched, which keeps them alive
				// while the connection stays open even if no new request arrives.
				if (!sessionClosed)
				{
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
			serviceMsg(nowTime, session, rtmpRequest, rtmpResponse);
		}

	}
	
	/**
	 * Parses the HTTP request carried by one request message and routes it by URL path to the
	 * playlist, media fragment or cross-domain handler. A path that matches none of them gets no
	 * response here. Every exception is logged and swallowed, so a failure never reaches
	 * service().
	 */
	public void serviceMsg(long nowTime, IoSession session, RtmpRequestMessage rtmpRequest, RtmpResponseMessage rtmpResponse)
	{
		try
		{
			// The connection's session info is required. The close-on-idle flag is written to it
			// below, and the handlers park requests and register sessions on it.
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.equals("", 14 - 44));
			
			String urlPath = rtmpRequest.getPath();
			// The last character is dropped when the path ends with the tested suffix, so the path
			// is routed the same with or without it.
			if (urlPath.endsWith(Base64.equals("", 7 + 14)))
			{
				urlPath = urlPath.substring(0, urlPath.length() - 1);
			}
			
			if (debugLog)
				WMSLoggerFactory.getLogger(selfClass).info(FileChunk.toString(55 * 33, "") + urlPath);			
	
			// Wraps the raw message and response in the HTTP interfaces the handlers use.
			// onPlaylist and onMediaFile later cast the request back to HTTPStreamerRequest to
			// park the original message.
			HTTPStreamerRequest httpRequest = new HTTPStreamerRequest(rtmpRequest);
			HTTPStreamerResponse httpResponse = new HTTPStreamerResponse(rtmpResponse);
			IVHost vhost = rtmpRequest.getVHost();
			
			httpRequest.getHeader(FileChunk.toString(277 / 66, ""));
			
			// closeOnIdle is true only when this header is present and equals the token, ignoring
			// case. It is written on every request, so the latest request on the connection
			// decides which idle timeout service() applies.
			String connectionHeader = httpRequest.getHeader(Base64.equals("", 42 - 38));
			boolean closeOnIdle = false;
			if (connectionHeader != null && connectionHeader.equalsIgnoreCase(Base64.equals("", 43 * 23)))
				closeOnIdle = true;
			
			rtmpSessionInfo.setCloseOnIdle(closeOnIdle);
			
			int qpar = urlPath.indexOf("");
			if (qpar >= 0)
				urlPath = urlPath.substring(0, qpar);
			
			// The order of tests matters: the two playlist suffixes come first, then the fragment
			// substring, then the cross-domain suffix, so a path that matches several goes to the
			// earliest. isMasterUrl is true only for one of the playlist suffixes.
			if (urlPath.endsWith(Base64.equals("", 654 / 149)) || urlPath.endsWith(Base64.equals("", 5 + 63)))
				onPlaylist(nowTime, session, vhost, httpRequest, httpResponse, urlPath.endsWith(FileChunk.toString(-38 - 40, "")));
			else if (urlPath.indexOf(FileChunk.toString(126 - 120, "")) >= 0)
				onMediaFile(nowTime, session, vhost, httpRequest, httpResponse);
			else if (urlPath.endsWith(Base64.equals("", -22 + 64)))
				onCrossdomain(nowTime, session, vhost, httpRequest, httpResponse);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(selfClass).error(Base64.equals("", 852 / 197) + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the given session unchanged when there is one. Otherwise it returns a new
	 * HTTPStreamerSessionSanJose filled from the request, if a request is given, so
	 * resolveStreamName always gets a session even before the real one exists. This object is not
	 * passed through createSession.
	 */
	public IHTTPStreamerSession createPhantomSessionIfNeeded(IHTTPStreamerSession httpSession, IHTTPRequest httpRequest)
	{
		IHTTPStreamerSession phantomSession = httpSession;
		if (phantomSession == null)
		{
			phantomSession = new HTTPStreamerSessionSanJose();
			if (httpRequest != null)
				phantomSession.extractHTTPRequestInfo(httpRequest);
		}
		return phantomSession;
	}
	
	/**
	 * Builds the real session for a request. It copies the request details, records the stream
	 * domain string that later isValidStreamDomainStr checks compare against, then hands the
	 * session to the base createSession with the given id, which is null when the URL carried
	 * none.
	 */
	protected IHTTPStreamerSession createSession(IHTTPRequest httpRequest, IApplicationInstance appInstance, String sessionId, String streamDomainStr)
	{
		IHTTPStreamerSession httpSession = new HTTPStreamerSessionSanJose();
		httpSession.extractHTTPRequestInfo(httpRequest);
		httpSession.addStreamDomainStr(streamDomainStr);
		createSession(httpSession, appInstance, sessionId);
		return httpSession;
	}
	
	/**
	 * Expands the variables in crossdomainPath once, and only when a vhost is set; the two-entry
	 * map supplies the vhost's name and home path. Until a vhost is present, the raw path is
	 * returned and expansion is tried again on the next call. After expansion, crossdomainPath
	 * keeps the expanded path.
	 */
	public File getCrossdomainFile()
	{
		if (!crossdomainResolved && super.vhost != null)
		{
			Map<String, String> envMap = new HashMap<String, String>();
			envMap.put(FileChunk.toString(99 - 28, ""), super.vhost.getName());
			envMap.put(Base64.equals("", 55 - 62), super.vhost.getHomePath());
			crossdomainPath = SystemUtils.expandEnvironmentVariables(crossdomainPath, envMap);
			crossdomainResolved = true;
		}

		return new File(crossdomainPath);
	}
	
	/**
	 * Serves the cross-domain file from a text cache that is refreshed at most every
	 * CROSSDOMAIN_READ_FREQUENCY milliseconds. A missing or unreadable file leaves any earlier
	 * text in the cache, which is still served. With nothing cached, or with an empty file, the
	 * response is 404.
	 */
	public void onCrossdomain(long nowTime, IoSession session, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
	{
		try
		{
			// The file is reread on the first request, when nothing is cached, and whenever the
			// cache is older than CROSSDOMAIN_READ_FREQUENCY.
			if (crossdomainStr == null || (nowTime - lastCrossdomainRead) > CROSSDOMAIN_READ_FREQUENCY)
			{
				File crossdomainFile = getCrossdomainFile();
				// When the file is absent, lastCrossdomainRead is left as it was, so each
				// following request checks the file again instead of waiting another interval.
				if (crossdomainFile.exists())
				{
					BufferedReader reader = null;
					try
					{
						StringBuffer sb = new StringBuffer();
						
						reader = new BufferedReader(new FileReader(crossdomainFile));
						String line = null;
						
						// Each line is stored with a trailing newline, the last one included,
						// whatever line ending the file used.
						while ((line = reader.readLine()) != null)
							sb.append(line + "\n");
		
						// crossdomainStr is replaced only after the whole file has been read. A
						// failure mid-read is swallowed and leaves the previous text, but
						// lastCrossdomainRead is still advanced below.
						crossdomainStr = sb.toString();
					}
					catch (Exception e)
					{
					}
					finally
					{
						try
						{
							if (reader != null)
								reader.close();
						}
						catch (Exception e)
						{
						}
						reader = null;
					}
					// This is set even after a failed read, so a broken file is retried only after
					// another interval.
					lastCrossdomainRead = nowTime;
				}
			}
			
			// An empty text counts as not found, the same as nothing cached.
			boolean foundResource = true;
			if (crossdomainStr == null)
				foundResource = false;
			else
			{
				if (crossdomainStr.length() == 0)
					foundResource = false;
			}
			
			try
			{
				// The three headers are set before the body is written. getBytes uses the
				// platform's default charset.
				if (foundResource)
				{
					httpResponse.setHeader(Base64.equals("", 30 - 62), "");
					httpResponse.setHeader(Base64.equals("", 830 / 193), "");
					httpResponse.setHeader(FileChunk.toString(57 * 27, ""), "");
					httpResponse.getOutputStream().write(crossdomainStr.getBytes());
				}
				else
				{
					httpResponse.setResponseCode(404);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(selfClass).error(Base64.equals("", 43 - -19) + e.toString());
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(selfClass).error(Base64.equals("", 36 - 58) + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Answers a playlist request: the master playlist text when isMasterUrl is true, and the
	 * binary bootstrap data otherwise. It runs in three stages: readiness checks for DVR and live
	 * repeater streams before any session exists, then session lookup or creation with validation
	 * and access checks, then building and writing the playlist. A stage that finds a stream not
	 * ready sets pending and returns. The finally block then parks the original message, while any
	 * other return without a response ends as 404.
	 */
	public void onPlaylist(long nowTime, IoSession session, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse, boolean isMasterUrl)
	{
		String sessionId = null;
		// These two flags decide what the finally block does, and every early return relies on
		// them.
		boolean responseMessageSent = false;
		boolean pending = false;
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.equals("", 78 + 28));

		// Stream versions chosen during the readiness checks for a new session. They are stored in
		// its DvrSessionInfo so that later requests keep reading the same versions.
		HashMap<String, String> versions = new HashMap<String, String>();
		// Both are set during the readiness checks. They are reused when the playlist is built and
		// when a new session's DvrSessionInfo is created.
		DvrPlaylistRequest playlistRequest = null;
		DvrMbrPlaylistAlignment alignment = null;

		try
		{
			String playlistUrl = httpRequest.getHeader(Base64.equals("", 760 / 114));
			// Without this header nothing is done, and the finally block answers 404.
			if (playlistUrl != null)
			{
				playlistUrl = HTTPStreamerUtils.urlDecode(playlistUrl);
				
				if (playlistUrl.endsWith(FileChunk.toString(51 * 13, "")))
					playlistUrl = playlistUrl.substring(0, playlistUrl.length() - 1);

				// The URL is parsed with mode 1 here; onMediaFile passes 2.
				SanJoseStreamingURL streamingURL = new SanJoseStreamingURL(playlistUrl, 1);
				String appName = streamingURL.getAppName();
				String appInstanceName = streamingURL.getAppInstanceName();
				String streamName = streamingURL.getStreamName();

				httpRequest.getHeader(FileChunk.toString(15 * 47, ""));
				String queryStr = streamingURL.getQueryStr();
				// playlistQueryStr is the request's query string split into the map and assembled
				// again. It is taken before any entry is added to queryStrMap below.
				Map<String, String> queryStrMap = HTTPUtils.splitQueryStr(queryStr);
				String playlistQueryStr = HTTPUtils.assembleQueryStr(queryStrMap);
				String abstStream = null;
				
				String orginalUrl = "" + playlistUrl + Base64.equals("", 120 + 22) + appName + "" + appInstanceName;

				// This lookup passes an extra true that onMediaFile's lookup does not. A null
				// context is only logged, and the request ends as 404.
				IHTTPStreamerApplicationContext httpAppContext = getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName(), true);
				if (httpAppContext == null)
				{
					WMSLoggerFactory.getLogger(selfClass).warn(FileChunk.toString(46 - 53, "") + orginalUrl + Base64.equals("", 43 * 7) + appName + "" + appInstanceName);
				}
				else
				{
					IApplicationInstance appInstance = httpAppContext.getAppInstance();
					setThreadContext(appInstance);
					
					String streamDomainStr = getStreamDomainStr(appInstance, streamName);	
					
					String bitrate = null;					

					HTTPStreamerContext httpContext = vhost.getHTTPStreamerContext();
					boolean isLive = isLive(appInstance);
					boolean isStreamRepeater = isRepeater(appInstance);
					boolean isDvrRepeater = isDvrRepeater(appInstance);
					// Whether DVR handling applies is decided here from the query string.
					// onMediaFile decides it from the fragment URL with isDvrUrl.
					boolean isDvr = isDvr(queryStrMap);
					final String dvrId = determineDvrId(isDvr, isDvrRepeater);
					
					IHTTPStreamerSession httpSession = null;
					// Only non-master URLs are parsed for a fragment id. For a master URL,
					// sessionId and bitrate stay null and a new session is created below.
					if (!isMasterUrl)
					{
						SanJoseFragmentId fragmentId = SanJoseFragmentId.parseURL(playlistUrl, false);
						if (fragmentId != null)
						{
							sessionId = fragmentId.getSessionId();
							// A bitrate of zero or less counts as absent and leaves bitrate null.
							if (fragmentId.getBitrate() > 0)
								bitrate = String.valueOf(fragmentId.getBitrate());

							if (sessionId != null)
								httpSession = httpContext.getSessions().getSession(sessionId);
						}
					}

					// Readiness stage for DVR: the stream name is resolved through a throwaway
					// session. Every required DVR store must exist and report its playlist as
					// ready before a session is created or reused.
					if (isDvr)
					{
						// Inside this branch the repeater argument always evaluates to
						// isDvrRepeater.
						HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(null, httpRequest), appInstance, isDvr ? isDvrRepeater : isStreamRepeater, streamName);
						String repeaterName = streamNameParts.repeaterName;
						String resolvedStreamName = streamNameParts.resolvedName; 
						if (resolvedStreamName == null)
							return;

						String streamExt0 = streamNameParts.streamExt;
						int contentType = appInstance.getMediaReaderContentType(streamExt0);

						// Content type 2 is handled as multi-stream: the name resolves to an index
						// that lists several renditions, and each one is checked on its own.
						boolean isMultiStream = contentType == 2;
						
						if (isMultiStream)
						{
							// An existing session supplies its own live index. Without a session,
							// the index is created with a null session.
							IHTTPStreamerSanJoseIndex playlistIndex = null;
							if (httpSession != null)
								playlistIndex = ((HTTPStreamerSessionSanJose) httpSession).getIndexLive(httpAppContext, httpSession, streamName, streamExt0, resolvedStreamName);
							else
								playlistIndex = HTTPStreamerSessionSanJose.createIndexLive(httpAppContext, null, streamName, streamExt0, resolvedStreamName);

							// A missing index, or one with no bitrates, ends the request with 404
							// rather than pending.
							if (playlistIndex == null || playlistIndex.getBitrates().isEmpty())
								return;

							List<String> validStreamNames = playlistIndex.getStreamNames();
							
							List<IDvrStreamStore> dvrStores = new ArrayList<IDvrStreamStore>();
							// The loop continues past a missing manager or store, so every
							// rendition is checked and repeating is started for each before the
							// combined pending flag stops the request.
							for (String validStreamName : validStreamNames)
							{
								if (isDvrRepeater)
								{
									String mappedStreamName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, validStreamName);
									startDvrRepeat(httpAppContext, mappedStreamName);
								}

								// The readiness checks look managers up with true; the build stage
								// later passes false.
								IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, validStreamName, true);
								if (dvrStreamManager == null)
								{
									pending = true;
									continue;
								}

								// A new request chooses a version and records it in versions. An
								// existing session reuses the version and playlist request it
								// stored earlier.
								String streamVersionName = null;
								if (httpSession == null)
									streamVersionName = determineDvrStreamVersion(versions, dvrStreamManager, validStreamName);
								else
								{
									DvrSessionInfo dvrSessionInfo = httpSession.getDvrSessionInfo();
									streamVersionName = dvrSessionInfo.getStreamVersionName(validStreamName, false);
									playlistRequest = dvrSessionInfo.getPlaylistRequest();
								}

								IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(streamVersionName);
								if (dvrStreamStore == null)
								{
									pending = true;
									continue;
								}
								
								dvrStores.add(dvrStreamStore);
							}
							
							if (pending)
								return;

							// The playlist request comes from the session when it has one;
							// otherwise it is derived from all the stores and the query map. If it
							// is still null, the stream is not ready and the request is parked.
							if (playlistRequest == null)
								playlistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(httpAppContext, dvrStores, queryStrMap);

							if (playlistRequest == null)
							{
								pending = true;
								return;
							}
							
							// The multi-bitrate alignment is computed from the index's bitrates
							// and the stores. Its id is later stored in a new session's
							// DvrSessionInfo, so fragment requests can find the same alignment.
							if (alignment == null)
								alignment = DvrMbrAlignmentManager.getDvrMbrPlaylistAlignment(playlistIndex.getBitrates(), dvrStores);
							
							if (!super.dvrPlayerAdapter.isPlaylistReady(dvrStores, playlistRequest))
							{
								pending = true;
								return;
							}
						}
						else
						{
							// Single-stream DVR repeats the same checks for one store and returns
							// as pending at the first missing piece.
							if (isDvrRepeater)
								startDvrRepeat(httpAppContext, repeaterName);
							
							IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, resolvedStreamName, true);
							if (dvrStreamManager == null)
							{
								pending = true;
								return;
							}

							String streamVersionName = null;
							if (httpSession == null)
								streamVersionName = determineDvrStreamVersion(versions, dvrStreamManager, resolvedStreamName);
							else
							{
								DvrSessionInfo dvrSessionInfo = httpSession.getDvrSessionInfo();
								streamVersionName = dvrSessionInfo.getStreamVersionName(resolvedStreamName, false);
								playlistRequest = dvrSessionInfo.getPlaylistRequest();
							}

							IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(streamVersionName);
							if (dvrStreamStore == null)
							{
								pending = true;
								return;
							}

							if (playlistRequest == null)
								playlistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(httpAppContext, dvrStreamStore, queryStrMap);

							if (!super.dvrPlayerAdapter.isPlaylistReady(dvrStreamStore, playlistRequest))
							{
								pending = true;
								return;
							}
						}
					}
					else
					if (isStreamRepeater && isLive)
					{
						// Readiness stage for live repeater streams: each packetizer must exist
						// and report its playlist as ready. Plain live and VOD requests skip
						// straight to session handling.
						MediaStreamMap mediaStreamMap = appInstance.getStreams();
						
						HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(null, httpRequest), appInstance, isDvr ? isDvrRepeater : isStreamRepeater, streamName);
						String repeaterName = streamNameParts.repeaterName;
						String resolveStreamName = streamNameParts.resolvedName; 
						if (resolveStreamName == null)
							return;
						
						String streamExt0 = streamNameParts.streamExt;
						int contentType = appInstance.getMediaReaderContentType(streamExt0);

						boolean isMultiStream = contentType == 2;
						
						if (isMultiStream)
						{
							IHTTPStreamerSanJoseIndex playlistIndex = null;
							if (httpSession != null) 
								playlistIndex = ((HTTPStreamerSessionSanJose) httpSession).getIndexLive(httpAppContext, httpSession, streamName, streamExt0, resolveStreamName);							
							else
								playlistIndex = HTTPStreamerSessionSanJose.createIndexLive(httpAppContext, null, streamName, streamExt0, resolveStreamName);							

							if (playlistIndex == null)
								return;

							List<String> validStreamNames = playlistIndex.getStreamNames();
							// As in the DVR branch, the loop continues past missing or unready
							// packetizers, so repeating is started for every rendition before
							// pending stops the request.
							for (String validStreamName : validStreamNames)
							{
								if (isStreamRepeater)
								{
									String mappedStreamName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, validStreamName);
									startLiveStreamRepeat(httpAppContext, mappedStreamName);
								}

								ILiveStreamPacketizer lsp = mediaStreamMap.getLiveStreamPacketizer(validStreamName, liveStreamPacketizer, false);
								if (lsp == null)
								{
									pending = true;
									continue;
								}
	
								LiveStreamPacketizerSanJose liveStreamPacketizerSanJose = (LiveStreamPacketizerSanJose) lsp;
								if (!liveStreamPacketizerSanJose.isPlaylistReady())
									pending = true;   
							}

							if (pending)
								return;
						}
						else
						{
							if (isStreamRepeater)
								startLiveStreamRepeat(httpAppContext, repeaterName);

							ILiveStreamPacketizer lsp = mediaStreamMap.getLiveStreamPacketizer(resolveStreamName, liveStreamPacketizer, false);
							if (lsp == null)
							{
								pending = true;
								return;
							}

							LiveStreamPacketizerSanJose liveStreamPacketizerSanJose = (LiveStreamPacketizerSanJose) lsp;
							if (!liveStreamPacketizerSanJose.isPlaylistReady())
							{
								pending = true;   
								return;
							}
								
						}
					}

					if (debugLog)
						WMSLoggerFactory.getLogger(selfClass).info(FileChunk.toString(55 * 39, "") + sessionId);
					
					// Session stage: a request without a known session gets a new one, registered
					// under the id from its URL if the URL had one.
					boolean newSession = false;
					if (httpSession == null)
					{
						httpSession = createSession(httpRequest, appInstance, sessionId, streamDomainStr);
						newSession = true;
					}

					// The name is resolved again, now through the real session, and this name and
					// extension are used from here on.
					HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, httpRequest), appInstance, isDvr ? isDvrRepeater : isStreamRepeater, streamName);
					String resolveStreamName = streamNameParts.resolvedName; 
					if (resolveStreamName == null)
						return;

					// was not able to find a valid session
					if (httpSession == null)
					{
						WMSLoggerFactory.getLogger(selfClass).warn(FileChunk.toString(-20 - 53, "") + playlistUrl + FileChunk.toString(63 * 35, "") + appName + "" + appInstanceName);
					}
					else
					{
						// Only a new session takes the resolved name and extension, and for DVR
						// the versions, playlist request and alignment id found during the
						// readiness stage. An existing session keeps what it stored before.
						if (newSession)
						{
							httpSession.setStreamExt(streamNameParts.streamExt);
							httpSession.setStreamName(resolveStreamName);
							if (isDvr)
							{
								String playlistAlignmentId = null;
								if (alignment != null)
									playlistAlignmentId = alignment.getId();
								
								httpSession.setDvrSessionInfo(new DvrSessionInfo(appInstance, dvrId, versions, playlistRequest, playlistAlignmentId));
							}
						}
												
						// The session id is added to queryStrMap for the later calls that take the
						// map. playlistQueryStr was assembled earlier and does not contain it.
						queryStrMap.put(Base64.equals("", 9 * 37), httpSession.getSessionId());

						// Linking the session to the connection lets service() touch it on idle
						// ticks.
						rtmpSessionInfo.addHTTPSession(httpSession);

						if (httpSession != null)
						{
							// On its first validation a session gets the live packetizer name,
							// goes through markSessionValid with the request's remote address, and
							// gets its session type from isLive and isDvr.
							if (!httpSession.isValidated())
							{
								httpSession.setLiveStreamingPacketizer(liveStreamPacketizer);
								markSessionValid(appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, queryStr, Base64.equals("", 13 * 27), httpSession, httpRequest.getRemoteAddr());
	
								httpSession.setSessionType(determineSessionType(isLive, isDvr));
							}
							
							httpSession.touch(nowTime);						
						}
						
						// A session that markSessionValid did not validate is refused with 403.
						if (!httpSession.isValidated())
						{
							WMSLoggerFactory.getLogger(selfClass).warn(Base64.equals("", -9 - 16));
							httpResponse.setResponseCode(403);
							responseMessageSent = true;
						}
						else
						{
							// The checks run in a fixed order. Listeners are told of a new session
							// first. Then a refused session gets 403, a redirected one is answered
							// with the redirect, and a stream outside the session's domain strings
							// gets 403.
							if (newSession)
								notifySessionCreate(httpSession, appInstance);

							if (!httpSession.isAcceptSession())
							{
								httpResponse.setResponseCode(403);
								responseMessageSent = true;
							}
							else if (httpSession.isRedirectSession())
							{
								WMSLoggerFactory.getLogger(selfClass).info(Base64.equals("", 1112 / 238) + playlistUrl + FileChunk.toString(-13 - 32, "") + httpSession.getSessionId() + FileChunk.toString(1076 / 210, "") + httpSession.getRedirectSessionURL());

								httpSession.doSessionRedirect(httpResponse);
								responseMessageSent = true;
							}
							else if (!httpSession.isValidStreamDomainStr(streamDomainStr))
							{
								httpResponse.setResponseCode(403);
								responseMessageSent = true;
								
							}
							else
							{
 						        	// The session's user query string is appended to the playlist
 						        	// query string, so it ends up in the query that the playlist
 						        	// text is rewritten with.
 						        	String userQueryStr = httpSession.getUserQueryStr();
							        if (userQueryStr != null)
							        {
							          if (playlistQueryStr.length() > 0)
							            playlistQueryStr = playlistQueryStr + "";
							          playlistQueryStr = playlistQueryStr + userQueryStr;
							        }

								// Play window for the VOD index: the session's stored values are
								// the defaults, and the configured query parameters override them.
								// A value that does not parse as a long is ignored, so "30000"
								// sets 30000 while "30s" keeps the session's value.
								long playStart = 0;
								long playDuration = -1;
								if (httpSession != null)
								{
									playStart = httpSession.getPlayStart();
									playDuration = httpSession.getPlayDuration();
								}
								String playStartValue = queryStrMap.get(playStartQueryParameter);
								if (playStartValue != null)
								{
									try
									{
										playStart = Long.parseLong(playStartValue);
									}
									catch (Exception ignore)
									{
									}
								}
								String playDurationValue = queryStrMap.get(playDurationQueryParameter);
								if (playDurationValue != null)
								{
									try
									{
										playDuration = Long.parseLong(playDurationValue);
									}
									catch (Exception ignore)
									{
									}
								}

								// Normally only one of these is filled: playlistStr for master
								// URLs and playlistData for bootstrap requests. A filled
								// playlistStr is converted into playlistData further down.
								String playlistStr = null;	
								byte[] playlistData = null;								

								// These stay at -1 and null unless the application context has
								// fragment-error debugging on. Only then are the extra response
								// headers below written.
								int abstBootstrapVersion = -1;
								long[] abstChunkrange = null;
								
								// Build stage: DVR streams are served from the DVR stores, live
								// streams from the packetizers, and anything else from the
								// session's VOD index.
								if (isDvr)
								{
									int contentType = appInstance.getMediaReaderContentType(streamNameParts.streamExt);
									boolean isMultiStream = contentType == 2;
									
									if (!isMultiStream)
									{
										String resolvedStreamName2 = streamNameParts.resolvedName; 
										// Managers are looked up with false here, unlike in the
										// readiness stage. A missing manager or store parks the
										// request for DVR repeaters; otherwise it is logged and
										// ends as 404.
										IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, resolvedStreamName2, false);
										if (dvrStreamManager == null)
										{
											if (isDvrRepeater)
											{
												pending = true;
												return;
											}
											
											WMSLoggerFactory.getLogger(selfClass).warn(String.format(FileChunk.toString(-29 - -30, ""), FileChunk.toString(35 * 11, ""), playlistUrl, resolvedStreamName2));
											return;
										}
										
										String streamVersionName2 = getOrDetermineDvrStreamVersion(dvrStreamManager, httpSession, resolvedStreamName2);

										IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(streamVersionName2);
										if (dvrStreamStore == null)
										{
											if (isDvrRepeater)
											{
												pending = true;
												return;
											}
											
											WMSLoggerFactory.getLogger(selfClass).warn(String.format(Base64.equals("", 10 - 1), FileChunk.toString(52 - 55, ""), playlistUrl, streamVersionName2));
											return;
										}
										
										if (playlistRequest == null)
											playlistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(httpAppContext, dvrStreamStore, queryStrMap);

										if (!super.dvrPlayerAdapter.isPlaylistReady(dvrStreamStore, playlistRequest))
										{
											pending = true;
											return;
										}
										
										// Master URLs get the F4M text and other URLs get the
										// binary bootstrap data. If either comes back null, it is
										// logged and the request ends as 404.
										if (isMasterUrl)
											playlistStr = ((DvrPlayerAdapterSanJose)super.dvrPlayerAdapter).getPlaylistF4M(httpAppContext, dvrStreamStore, playlistRequest);
										else
											playlistData = ((DvrPlayerAdapterSanJose)super.dvrPlayerAdapter).getPlaylistAbst(httpAppContext, dvrStreamStore, playlistRequest);
										
										if (isMasterUrl && playlistStr == null)
										{
											WMSLoggerFactory.getLogger(selfClass).warn(FileChunk.toString(35 * 49, "") + playlistUrl + FileChunk.toString(-5 - 1, "") + streamVersionName2);
											return;
										}
										
										if (!isMasterUrl && playlistData == null)
										{
											WMSLoggerFactory.getLogger(selfClass).warn(Base64.equals("", -49 - -45) + playlistUrl + Base64.equals("", 229 / 49) + streamVersionName2);
											return;
										}
									}
									else
									{
										// Multi-stream DVR: every rendition in the index is added
										// to the session's stream domain strings, so later
										// requests for any rendition pass isValidStreamDomainStr.
										// For DVR repeaters, lockRepeaterStreams is also called
										// with all rendition names.
										IHTTPStreamerSanJoseIndex playlistIndex = ((HTTPStreamerSessionSanJose) httpSession).getIndexLive(httpAppContext, httpSession, streamName, streamNameParts.streamExt, streamNameParts.resolvedName);
										if (playlistIndex == null)
											return;

										if (httpSession != null)
										{
											List<String> validStreamNames = playlistIndex.getStreamNames();
											httpSession.addStreamDomainStrs(validStreamNames);
											if (isDvrRepeater)
												httpSession.lockRepeaterStreams(validStreamNames, dvrPacketizer, dvrRepeater, httpAppContext.getStreamTypeStr());
										}

										// The master playlist needs every rendition's store. A
										// missing one is logged for plain DVR, giving 404, or
										// marks the request pending for DVR repeaters. Either way
										// the loop checks every rendition before returning.
										if (isMasterUrl)
										{
											DvrSessionInfo dvrSessionInfo = httpSession.getDvrSessionInfo();
											DvrPlaylistRequest cachedPlaylistRequest = dvrSessionInfo.getPlaylistRequest();
											
											boolean allReady = true;

											List<IDvrStreamStore> dvrStores = new ArrayList<IDvrStreamStore>();
											
											List<String> validStreamNames = playlistIndex.getStreamNames();
											for (String validStreamName : validStreamNames)
											{
												IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, validStreamName, false);
												if (dvrStreamManager == null)
												{
													allReady = false;
													
													if (!isDvrRepeater)
														WMSLoggerFactory.getLogger(selfClass).warn(String.format(Base64.equals("", 57 * 11), Base64.equals("", 7 * 21), playlistUrl, validStreamName));
													else
														pending = true;
													
													continue;
												}
												
												String streamVersionName2 = getOrDetermineDvrStreamVersion(dvrStreamManager, httpSession, validStreamName);

												IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(streamVersionName2);
												if (dvrStreamStore == null)
												{
													allReady = false;
													
													if (!isDvrRepeater)
														WMSLoggerFactory.getLogger(selfClass).warn(String.format(Base64.equals("", 4 - -59), Base64.equals("", -37 + 90), playlistUrl, streamVersionName2));
													else
														pending = true;
													
													continue;
												}

												dvrStores.add(dvrStreamStore);
											}
											
											if (!allReady)
												return;

											// The session's cached playlist request is used when
											// it has one; otherwise it is derived from all the
											// stores. Stores that are not ready park the request.
											if (cachedPlaylistRequest == null)
												cachedPlaylistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(httpAppContext, dvrStores, queryStrMap);

											if (!super.dvrPlayerAdapter.isPlaylistReady(dvrStores, cachedPlaylistRequest))
											{
												allReady = false;
												pending = true;
											}
											
											if (!allReady)
												return;
											
											// The text is built from the session's DVR info, the
											// index, the playlist request and the alignment found
											// in the readiness stage.
											playlistStr = ((DvrPlayerAdapterSanJose)super.dvrPlayerAdapter).getMultibitratePlaylistF4M(httpAppContext, playlistUrl, appInstance, dvrSessionInfo, resolveStreamName, playlistIndex, cachedPlaylistRequest, alignment);
											if (playlistStr == null)
											{
												WMSLoggerFactory.getLogger(selfClass).warn(Base64.equals("", -54 - -62) + playlistUrl + Base64.equals("", 665 / 136) + resolveStreamName);
												return;
											}
										}
										else
										{
											// A bootstrap request maps the fragment URL's bitrate
											// to one rendition. An unknown bitrate leaves
											// playlistData null, which parks the request for
											// repeaters and otherwise ends as 404.
											String validStreamName = null;
											validStreamName = playlistIndex.bitrateStrToStreamName(bitrate);
											if (validStreamName != null)
											{
												IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, validStreamName, false);
												if (dvrStreamManager == null)
												{
													if (isDvrRepeater)
														pending = true;
													else
														WMSLoggerFactory.getLogger(selfClass).warn(String.format(FileChunk.toString(-34 - -21, ""), FileChunk.toString(708 / 165, ""), playlistUrl, validStreamName));
													
													return;
												}
												
												String streamVersionName2 = getOrDetermineDvrStreamVersion(dvrStreamManager, httpSession, validStreamName);

												IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(streamVersionName2);												
												if (dvrStreamStore == null)
												{
													if (isDvrRepeater)
														pending = true;
													else
														WMSLoggerFactory.getLogger(selfClass).warn(String.format(FileChunk.toString(802 / 242, ""), Base64.equals("", 102 + 20), playlistUrl, streamVersionName2));
													
													return;
												}

												playlistData = ((DvrPlayerAdapterSanJose)super.dvrPlayerAdapter).getMultiBitratePlaylistAbst(httpAppContext, dvrStreamStore, playlistRequest, alignment);										
											}
										}
									}
								}
								else if (isLive)
								{
									// Live streams: multi-stream requests work through the index
									// as in the DVR case, while single streams use the resolved
									// name's packetizer directly.
									MediaStreamMap mediaStreamMap = appInstance.getStreams();
									
									int contentType = appInstance.getMediaReaderContentType(streamNameParts.streamExt);
									boolean isMultiStream = contentType == 2;
									if (isMultiStream)
									{
										IHTTPStreamerSanJoseIndex playlistIndex = ((HTTPStreamerSessionSanJose) httpSession).getIndexLive(httpAppContext, httpSession, streamName, streamNameParts.streamExt, streamNameParts.resolvedName);
										if (playlistIndex == null)
											return;

										if (httpSession != null)
										{
											List<String> validStreamNames = playlistIndex.getStreamNames();
											httpSession.addStreamDomainStrs(validStreamNames);
											if (isStreamRepeater)
												httpSession.lockRepeaterStreams(validStreamNames, liveStreamPacketizer, liveStreamRepeater, httpAppContext.getStreamTypeStr());
										}

										// The master playlist is built only when every rendition's
										// packetizer exists and is ready. The map and list collect
										// the ready ones, in the index's order, for
										// getMultibitratePlaylistF4M.
										if (isMasterUrl)
										{
											Map<String, LiveStreamPacketizerSanJose> validLiveStreamPacketizerSanJoseMap = new HashMap<String, LiveStreamPacketizerSanJose>();
											
											List<String> validStreamNames = new ArrayList<String>();
											
											boolean noError = true;
											
											Iterator<String> validStreamNameIter = playlistIndex.getStreamNames().iterator();
											while(validStreamNameIter.hasNext())
											{
												String validStreamName = validStreamNameIter.next();
												ILiveStreamPacketizer lsp = mediaStreamMap.getLiveStreamPacketizer(validStreamName, liveStreamPacketizer, false);
												if (lsp == null)
												{
													noError = false;
													
													if (isStreamRepeater)
														pending = true;
													else
														WMSLoggerFactory.getLogger(selfClass).warn(FileChunk.toString(59 * 13, "") + playlistUrl + Base64.equals("", 59 - -62) + resolveStreamName);
													
													continue;
												}
												
												LiveStreamPacketizerSanJose liveStreamPacketizerSanJose = (LiveStreamPacketizerSanJose) lsp;
												if (!liveStreamPacketizerSanJose.isPlaylistReady())
												{
													noError = false;													
													pending = true;
													
													continue;
												}
												
												validLiveStreamPacketizerSanJoseMap.put(validStreamName, liveStreamPacketizerSanJose);
												validStreamNames.add(validStreamName);
											}

											if (!noError)
												return;

											playlistStr = LiveStreamPacketizerSanJose.getMultibitratePlaylistF4M(resolveStreamName, playlistIndex, validStreamNames, validLiveStreamPacketizerSanJoseMap);
										}
										else
										{
											String validStreamName = null;
											validStreamName = playlistIndex.bitrateStrToStreamName(bitrate);
											if (validStreamName != null)
											{
												// abstStream names the rendition, so that once the
												// data is written the session records its first
												// bootstrap request for it.
												abstStream = validStreamName;

												ILiveStreamPacketizer lsp = mediaStreamMap.getLiveStreamPacketizer(validStreamName, liveStreamPacketizer, false);
												if (lsp == null)
												{
													if (isStreamRepeater)
														pending = true;
													else
														WMSLoggerFactory.getLogger(selfClass).warn(Base64.equals("", 45 * 19) + playlistUrl + Base64.equals("", 31 + 8) + resolveStreamName);
													
													return;
												}
													
												LiveStreamPacketizerSanJose liveStreamPacketizerSanJose = (LiveStreamPacketizerSanJose) lsp;
												// The packetizer lock is held while the data, chunk
												// range and bootstrap version are read, so all three
												// describe the same state. A rendition's first
												// bootstrap request in this session gets the start
												// data and every later one gets the full data.
												Object fragmentLock = liveStreamPacketizerSanJose.getLock();
												boolean firstABSTRequest = ((HTTPStreamerSessionSanJose) httpSession).isFirstABSTRequest(abstStream);
												synchronized (fragmentLock)
												{
													playlistData = firstABSTRequest ? liveStreamPacketizerSanJose.getABSTStartData() : liveStreamPacketizerSanJose.getABSTFullData();
													if (((HTTPStreamerApplicationContextSanJoseStreamer)httpAppContext).isSanjoseDebugFragmentRequestErrors())
													{
														abstChunkrange = liveStreamPacketizerSanJose.getChunkRange();
														abstBootstrapVersion = liveStreamPacketizerSanJose.getABSTBoostrapVersion();
													}
												}
											}
										}
									}
									else
									{
										abstStream = resolveStreamName; 
										ILiveStreamPacketizer lsp = mediaStreamMap.getLiveStreamPacketizer(resolveStreamName, liveStreamPacketizer, false);
										if (lsp == null)
										{
											if (isStreamRepeater)
												pending = true;
											else
												WMSLoggerFactory.getLogger(selfClass).warn(FileChunk.toString(55 + 66, "") + playlistUrl + Base64.equals("", 105 + 17) + resolveStreamName);
											
											return;
										}

										LiveStreamPacketizerSanJose liveStreamPacketizerSanJose = (LiveStreamPacketizerSanJose) lsp;
										if (!liveStreamPacketizerSanJose.isPlaylistReady())
										{
											pending = true;
											return;
										}
										
										if (isMasterUrl)
										{
											// Master URLs use the packetizer's playlist text.
											// Bootstrap requests read its data under the lock, as
											// in the multi-stream case.
											playlistStr = liveStreamPacketizerSanJose.getPlaylistStr();
										}
										else
										{
											Object fragmentLock = liveStreamPacketizerSanJose.getLock(); 
											boolean firstABSTRequest = ((HTTPStreamerSessionSanJose) httpSession).isFirstABSTRequest(abstStream);
											synchronized (fragmentLock)
											{
												playlistData = firstABSTRequest ? liveStreamPacketizerSanJose.getABSTStartData() : liveStreamPacketizerSanJose.getABSTFullData();
												if (((HTTPStreamerApplicationContextSanJoseStreamer)httpAppContext).isSanjoseDebugFragmentRequestErrors())
												{																										
													abstChunkrange = liveStreamPacketizerSanJose.getChunkRange();
													abstBootstrapVersion = liveStreamPacketizerSanJose.getABSTBoostrapVersion();
												}
											}
										}
									}
								}
								else
								{
									// VOD: the session's index is fetched for the play window
									// computed above. A master URL gets its playlist text, and a
									// bootstrap request gets the data for the requested bitrate.
									IHTTPStreamerSanJoseIndex playlistIndex = ((HTTPStreamerSessionSanJose) httpSession).getIndex(httpAppContext, httpSession, streamName, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration);
									if (playlistIndex == null)
										return;

									if (isMasterUrl)
										playlistStr = playlistIndex.getPlaylistStr();
									else
										playlistData = playlistIndex.getABSTData(bitrate);
								}

								// Two fixed tokens in the playlist text are replaced with the
								// session's query string and its id, so the returned text carries
								// this session's query and id.
								if (playlistStr != null)
								{
									String sessionIdStr2 = playlistQueryStr.replace("", FileChunk.toString(1595 / 231, ""));
									String sessionQueryStr = "";
									if (sessionIdStr2.length() > 0)
										sessionQueryStr = "" + sessionIdStr2;
									playlistStr = playlistStr.replace(FileChunk.toString(785 / 144, ""), sessionQueryStr);
									playlistStr = playlistStr.replace(FileChunk.toString(11 * 55, ""), httpSession.getSessionId());
								}
							
								String mimeType;
								// Text playlists and binary data are sent with different content
								// types.
								if (playlistStr != null)
								{
									playlistData = playlistStr.getBytes();
									mimeType = FileChunk.toString(29 * 23, "");
								}
								else
								{
									mimeType = Base64.equals("", 625 / 128);
								}
								
								// When there is no data, repeaters are parked for a retry and
								// anything else ends as 404.
								if (playlistData == null)
								{
									if (isStreamRepeater || isDvrRepeater)
									{
										pending = true;
										return;
									}
								}
								else
								{
									if (debugLog)
										WMSLoggerFactory.getLogger(selfClass).info (mimeType + FileChunk.toString(486 / 133, "") + DebugUtils.formatBytes(playlistData, 0, 32));
									
									// User headers attached to the session are added first, and
									// the fixed headers below follow.
									if (httpSession != null)
										httpSession.addUserHTTPHeaders(httpResponse);
									
									httpResponse.setHeader(FileChunk.toString(146 / 33, ""), mimeType);
									httpResponse.setHeader(Base64.equals("", -2 + 3), "");
									httpResponse.setHeader(Base64.equals("", 336 / 90), getHTTPDate());
									
									// These headers are set only when the debug flag filled the
									// values. The chunk range is written as its first entry
									// followed by its second.
									if (abstBootstrapVersion >= 0)
										httpResponse.setHeader(Base64.equals("", 5 * 25), abstBootstrapVersion + "");
									
									if (abstChunkrange != null)
										httpResponse.setHeader(Base64.equals("", -4 - -21), abstChunkrange[0] + "" + abstChunkrange[1]);
									
									OutputStream out = httpResponse.getOutputStream();
									out.write(playlistData);
									responseMessageSent = true;
									
									// A rendition's first bootstrap request is recorded only after
									// a successful write, so a failed first attempt still gets the
									// start data next time.
									if (!isMasterUrl && abstStream != null)
										((HTTPStreamerSessionSanJose)httpSession).addFirstABSTRequest(abstStream);

									// The session's output counter counts body plus header bytes
									// as one message.
									if (playlistData != null && httpSession != null)
										httpSession.getIOPerformanceCounter().incrementMessagesOut(playlistData.length + httpResponse.getHeaderSize(), 1);
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(selfClass).error(FileChunk.toString(59 * 45, "") + e.toString());
			e.printStackTrace();
		}
		finally
		{
			// This runs on every exit, including returns and exceptions. An unanswered request is
			// parked on the connection when pending is set, so service() re-runs it on a later
			// type 3 message; otherwise it gets 404.
			if (!responseMessageSent)
			{
				if (pending)
					rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest)httpRequest).getRTMPRequest());
				else
					httpResponse.setResponseCode(404); 
			}
		}
	}
	
	/**
	 * Answers a fragment request. It finds or creates the session named in the fragment URL and
	 * validates it. It then fetches the requested fragment from the DVR store, the live packetizer
	 * or the VOD index, depending on the session type, and streams the fragment's blocks into the
	 * response. Unlike in onPlaylist, nothing in this method sets pending, so any request left
	 * unanswered ends as 404 in the finally block.
	 */
	public void onMediaFile(long nowTime, IoSession session, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
	{
		boolean responseMessageSent = false;
		boolean pending = false;
		
		DvrMbrPlaylistAlignment alignment = null;

		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.equals("", 31 * 17));

		// For renditions not yet mapped, the versions determined here are stored one by one in the
		// session's DvrSessionInfo.
		HashMap<String, String> versions = new HashMap<String, String>();

		try
		{
			String mfsUrl = httpRequest.getHeader(FileChunk.toString(9 * 13, ""));
			if (mfsUrl != null)
			{
				mfsUrl = HTTPStreamerUtils.urlDecode(mfsUrl);
				
				if (debugLog)
					WMSLoggerFactory.getLogger(selfClass).info(FileChunk.toString(3 * 9, "") + mfsUrl);
				
				// The URL is parsed with mode 2 here; onPlaylist passes 1.
				SanJoseStreamingURL streamingURL = new SanJoseStreamingURL(mfsUrl, 2);
				
				String appName = streamingURL.getAppName();
				String appInstanceName = streamingURL.getAppInstanceName();
				String streamName = streamingURL.getStreamName();
				
				String queryStr = streamingURL.getQueryStr();
				HTTPUtils.splitQueryStr(queryStr);
				
				IHTTPStreamerApplicationContext httpAppContext = getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName());
				if (httpAppContext == null)
				{
					WMSLoggerFactory.getLogger(selfClass).warn(Base64.equals("", 3 * 57) + mfsUrl + FileChunk.toString(628 / 177, "") + appName + "" + appInstanceName);
				}
				else
				{
					IApplicationInstance appInstance = httpAppContext.getAppInstance();
					setThreadContext(appInstance);
					
					String streamDomainStr = getStreamDomainStr(appInstance, streamName);	
					
					boolean isLive = isLive(appInstance);
					boolean isStreamRepeater = isRepeater(appInstance);
					boolean isDvrRepeater = isDvrRepeater(appInstance);
					// Whether the request is DVR is detected from the URL path itself, not from
					// the query string.
					boolean isDvr = isDvrUrl(mfsUrl);
					final String dvrId = determineDvrId(isDvr, isDvrRepeater);
					
					// The fragment URL supplies the session id, bitrate, fragment index and play
					// window. A bitrate of zero or less leaves bitrate empty.
					SanJoseFragmentId fragmentId = SanJoseFragmentId.parseURL(mfsUrl, true);
					
					String sessionId = fragmentId.getSessionId();
					String bitrate = "";
					if (fragmentId.getBitrate() > 0)
						bitrate = String.valueOf(fragmentId.getBitrate());

					HTTPStreamerContext httpContext = vhost.getHTTPStreamerContext();
					
					IHTTPStreamerSession httpSession = null;
					if (sessionId != null)
						httpSession = httpContext.getSessions().getSession(sessionId);
				
					boolean newSession = false;
					// An unknown or absent session id creates a new session, so a fragment request
					// does not depend on an earlier playlist request.
					if (httpSession == null)
					{
						httpSession = createSession(httpRequest, appInstance, sessionId, streamDomainStr);
						newSession = true;
					}
					
					HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, httpRequest), appInstance, isDvr ? isDvrRepeater : isStreamRepeater, streamName);
					String resolvedStreamName = streamNameParts.resolvedName; 
					if (resolvedStreamName == null)
						return;

					// A new DVR session gets a DvrSessionInfo without versions, playlist request
					// or alignment. The DVR branch below fills in versions and alignment as
					// fragments arrive.
					if (newSession)
					{						
						httpSession.setStreamExt(streamNameParts.streamExt);
						httpSession.setStreamName(resolvedStreamName);
						if (isDvr)
							httpSession.setDvrSessionInfo(new DvrSessionInfo(appInstance, dvrId));
					}

					// isActiveSession and sessionType are read after the touch. An inactive
					// session gets no response here and ends as 404, and a session type of 0 means
					// it has not been determined yet.
					boolean isActiveSession = true;
					int sessionType = 0;
					if (httpSession != null)
					{
						// markSessionValid runs only for a session that is not yet validated. A
						// session that still fails validation is refused with 403.
						if (!httpSession.isValidated())
						{
							markSessionValid(appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, queryStr, Base64.equals("", 29 * 39), httpSession, httpRequest.getRemoteAddr());						
						}
						httpSession.touch(nowTime);				
						isActiveSession = httpSession.isActive();
						sessionType = httpSession.getSessionType();
						
						rtmpSessionInfo.addHTTPSession(httpSession);
					}

					if (!httpSession.isValidated())
					{
						WMSLoggerFactory.getLogger(selfClass).warn(Base64.equals("", 656 / 130));
						httpResponse.setResponseCode(403);
						responseMessageSent = true;
					}
					else
					{
						if (newSession)
							notifySessionCreate(httpSession, appInstance);

						// The checks run in order. Listeners hear of a new session, and the stream
						// must be among the session's domain strings. Then, for an active session,
						// a refusal gives 403 and a redirect is answered with the redirect.
						if (!httpSession.isValidStreamDomainStr(streamDomainStr))
						{
							httpResponse.setResponseCode(403);
							responseMessageSent = true;
						}
						else
						{
							if (isActiveSession)
							{
								if (httpSession != null && !httpSession.isAcceptSession())
								{
									httpResponse.setResponseCode(403);
									responseMessageSent = true;
								}
								else if (httpSession.isRedirectSession())
								{
									WMSLoggerFactory.getLogger(selfClass).info(FileChunk.toString(61 * 9, "") + mfsUrl + FileChunk.toString(1287 / 210, "") + httpSession.getSessionId() + FileChunk.toString(47 * 59, "") + httpSession.getRedirectSessionURL());
	
									httpSession.doSessionRedirect(httpResponse);
									responseMessageSent = true;
								}
								else
								{
									// The play window comes from the fragment id, not from the
									// session or the query as in onPlaylist.
									long playStart = 0;
									long playDuration = -1;

									if (fragmentId != null)
									{
										playStart = fragmentId.getPlayStart();
										playDuration = fragmentId.getPlayDuration();
									}

									int lpos = mfsUrl.lastIndexOf("");
									if (lpos >= 0)
									{
										String fragmentPart = mfsUrl.substring(lpos + 1);
										
										int ppos = fragmentPart.indexOf("");
										if (ppos >= 0)
										{
											fragmentPart.substring(0, ppos);
										}
										
										// Type 3 takes the DVR branch, 2 the VOD index branch, and
										// any other value the live packetizer branch.
										if (sessionType == 0)
											sessionType = determineSessionType(isLive, isDvr);
										
										LiveStreamPacketizerSanJoseChunk fragment = null;
										
										long[] abstChunkrange = null;

										if (sessionType == 3)
										{
											DvrSessionInfo dvrSessionInfo = httpSession.getDvrSessionInfo();
											
											String validStreamName = "";
											int contentType = appInstance.getMediaReaderContentType(streamNameParts.streamExt);
											boolean isMultiStream = contentType == 2;
											if (isMultiStream)
											{
												IHTTPStreamerSanJoseIndex playlistIndex = ((HTTPStreamerSessionSanJose) httpSession).getIndexLive(httpAppContext, httpSession, streamName, streamNameParts.streamExt, streamNameParts.resolvedName);
												if (playlistIndex == null)
													return;

												// Finding the alignment: the id stored in the
												// session is used; if there is none, an id is
												// determined from the renditions' stores and stored.
												// If no alignment exists for that id, one is built
												// from the index bitrates and stores, and its id
												// replaces the stored one. A session without
												// DvrSessionInfo skips all of this, and alignment
												// stays null.
												if (dvrSessionInfo != null)
												{
													String alignmentId = dvrSessionInfo.getPlaylistAlignmentId();
													if (alignmentId == null)
													{
														List<IDvrStreamStore> dvrStores = getDvrStores(appInstance, dvrId, httpSession, playlistIndex);
														alignmentId = DvrMbrAlignmentManager.determineId(dvrStores);
														dvrSessionInfo.setPlaylistAlignmentId(alignmentId);
													}
													
													alignment = DvrMbrAlignmentManager.getDvrMbrPlaylistAlignment(alignmentId);
													if (alignment == null)
													{
														List<IDvrStreamStore> dvrStores = getDvrStores(appInstance, dvrId, httpSession, playlistIndex);
														alignment = DvrMbrAlignmentManager.getDvrMbrPlaylistAlignment(playlistIndex.getBitrates(), dvrStores);
														if (alignment != null)
															dvrSessionInfo.setPlaylistAlignmentId(alignment.getId());
													}
												}

												// The fragment URL's bitrate selects the rendition.
												// An unknown bitrate leaves validStreamName null, so
												// no fragment is fetched.
												validStreamName = playlistIndex.bitrateStrToStreamName(bitrate);
											}
											else
											{
												validStreamName = streamNameParts.resolvedName; 
											}
											
											if (validStreamName != null)
											{
												IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, validStreamName, false);
												if (dvrStreamManager == null)
												{
													WMSLoggerFactory.getLogger(selfClass).warn(String.format(Base64.equals("", 29 * 53), FileChunk.toString(-20 - -58, ""), mfsUrl, validStreamName));
													return;
												}
												
												String streamVersionName2 = null;
												// The first fragment for a rendition fixes its
												// stream version in the session, so every later
												// fragment for that rendition reads the same
												// version.
												if (!dvrSessionInfo.hasStreamVersion(validStreamName))
												{
													streamVersionName2 = determineDvrStreamVersion(versions, dvrStreamManager, validStreamName);
												
													dvrSessionInfo.putStreamVersionMapping(validStreamName, streamVersionName2);
												}
												else
												{
													streamVersionName2 = dvrSessionInfo.getStreamVersionName(validStreamName, false);
												}

												IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(streamVersionName2);										
												if (dvrStreamStore == null)
												{
													WMSLoggerFactory.getLogger(selfClass).warn(String.format(FileChunk.toString(770 / 216, ""), Base64.equals("", 47 * 3), mfsUrl, streamVersionName2));
													return;
												}

												// getDvrChunk maps the index through the alignment
												// when there is one.
												fragment = getDvrChunk(httpAppContext, dvrStreamStore, fragmentId.getFragmentId(), alignment);
											}
																							
											if (fragment == null)
												WMSLoggerFactory.getLogger(selfClass).warn(String.format(Base64.equals("", -7 - 40), Base64.equals("", 32 + 126), Long.valueOf(fragmentId.getFragmentId()), mfsUrl, validStreamName));
										}
										else if (sessionType != 2)
										{
											// Live: the fragment comes by index from the
											// packetizer for the resolved stream, or for the
											// bitrate's rendition in a multi-stream index. An
											// unknown bitrate leaves lsp null, which gives 404.
											MediaStreamMap mediaStreamMap = appInstance.getStreams();

											ILiveStreamPacketizer lsp = null;									
											int contentType = appInstance.getMediaReaderContentType(streamNameParts.streamExt);
											boolean isMultiStream = contentType == 2;
											if (isMultiStream)
											{
												IHTTPStreamerSanJoseIndex sanJoseLiveStreamIndex = ((HTTPStreamerSessionSanJose) httpSession).getIndexLive(httpAppContext, httpSession, streamName, streamNameParts.streamExt, streamNameParts.resolvedName);
												
												String validStreamName = sanJoseLiveStreamIndex.bitrateStrToStreamName(bitrate);
												if (validStreamName != null)
												{
													lsp = mediaStreamMap.getLiveStreamPacketizer(validStreamName, liveStreamPacketizer, false);
													if (lsp == null)
													{
														WMSLoggerFactory.getLogger(selfClass).warn(FileChunk.toString(47 * 11, "") + mfsUrl + Base64.equals("", 51 * 15) + resolvedStreamName);
														return;
													}
												
												}
											}
											else
											{
												lsp = mediaStreamMap.getLiveStreamPacketizer(resolvedStreamName, liveStreamPacketizer, false);
												if (lsp == null)
												{
													WMSLoggerFactory.getLogger(selfClass).warn(FileChunk.toString(403 / 116, "") + mfsUrl + Base64.equals("", 64 + 52) + resolvedStreamName);
													return;
												}
											}
												
											if (lsp != null)
											{
												LiveStreamPacketizerSanJose liveStreamPacketizerSanJose = (LiveStreamPacketizerSanJose) lsp;

												// The chunk range is read only when fragment-error
												// debugging is on. It is used both for the response
												// header and to log misses.
												if (((HTTPStreamerApplicationContextSanJoseStreamer)httpAppContext).isSanjoseDebugFragmentRequestErrors())
												{
													abstChunkrange = liveStreamPacketizerSanJose.getChunkRange();
												}

												// A chunk that is found is logged to the session. A
												// miss is logged with the packetizer's chunk range
												// when debugging is on, and it ends as 404.
												fragment = liveStreamPacketizerSanJose.getChunkByIndex(fragmentId.getFragmentId());
												if (fragment != null)
												{
													((HTTPStreamerSessionSanJose) httpSession).logLiveChunk(fragment);
												}
												else
												{
													if (((HTTPStreamerApplicationContextSanJoseStreamer)httpAppContext).isSanjoseDebugFragmentRequestErrors())
													{
														if (abstChunkrange != null)
															WMSLoggerFactory.getLogger(ModuleCore.class).info(Base64.equals("", 58 - -48) + appInstance.getContextStr() + "" + streamName + Base64.equals("", 393 / 62) + fragmentId.getFragmentId() + FileChunk.toString(43 * 3, "") + abstChunkrange[0] + "" + abstChunkrange[1]);
													}
												}
											}
										}
										else
										{
											IHTTPStreamerSanJoseIndex playlistIndex = null;
											if (httpSession != null)
												playlistIndex = ((HTTPStreamerSessionSanJose) httpSession).getIndex(httpAppContext, httpSession, streamName, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration);								
											if (playlistIndex == null)
												return;
											
											// VOD fragments come from the session's index for the
											// given bitrate and fragment index.
											fragment = playlistIndex.getChunk(fragmentId.getBitrate(), fragmentId.getFragmentId());

											((HTTPStreamerSessionSanJose) httpSession).logVODChunk(fragment);
										}
										
										if (fragment != null)
										{
											// The play is logged once per session, on its first
											// served fragment.
											if (!httpSession.checkAndSetPlayLogged())
												WMSLoggerFactory.getLogger(selfClass).info(null, httpSession.getStream(), FileChunk.toString(796 / 189, ""), "" ,200, httpSession.getStreamName());
																				
											String mimeType = FileChunk.toString(1562 / 227, "");
																						
											int bytesOut = 0;

											if (httpSession != null)
												httpSession.addUserHTTPHeaders(httpResponse);

											httpResponse.setHeader(FileChunk.toString(23 * 19, ""), mimeType);
											// The cache header is chosen by the fragment's
											// isCacheable.
											httpResponse.setHeader(FileChunk.toString(618 / 98, ""), fragment.isCacheable() ? Base64.equals("", 53 + 22) : FileChunk.toString(39 + 6, ""));
											httpResponse.setHeader(Base64.equals("", 47 * 3), getHTTPDate());	
											
											if (abstChunkrange != null)
											{
												httpResponse.setHeader(FileChunk.toString(29 - -42, ""), abstChunkrange[0] + "" + abstChunkrange[1]);
											}
											
											// Blocks are written in list order straight from their
											// buffers. When the output stream supports
											// IFasterByteArrayWriteReference, its write is used
											// with the extra true flag instead of the plain
											// OutputStream write.
											OutputStream fragmentOut = httpResponse.getOutputStream();
											IFasterByteArrayWriteReference fastOut = null;
											if (fragmentOut instanceof IFasterByteArrayWriteReference)
												fastOut = (IFasterByteArrayWriteReference)fragmentOut;

											List<LiveStreamingSanJoseBlock> sanjoseBlockList = fragment.getBlockList();
											for(LiveStreamingSanJoseBlock sanjoseBlock : sanjoseBlockList)
											{
												if (fastOut != null)
													fastOut.write(sanjoseBlock.getBuffer(), sanjoseBlock.getOffset(), sanjoseBlock.getLen(), true);
												else
													fragmentOut.write(sanjoseBlock.getBuffer(), sanjoseBlock.getOffset(), sanjoseBlock.getLen());
													
												// bytesOut sums the block lengths only. The stream's
												// media counter gets that figure, and the session
												// counter adds the header size to it.
												bytesOut += sanjoseBlock.getLen();
											}
											
											if (httpSession != null)
											{
												IMediaStream stream = httpSession.getStream();
												if (stream != null)
												{
													stream.getMediaIOPerformance().incrementMessagesOut(bytesOut, 1);
												}
												httpSession.getIOPerformanceCounter().incrementMessagesOut(bytesOut + httpResponse.getHeaderSize(), 1);
											}

											responseMessageSent = true;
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
			WMSLoggerFactory.getLogger(selfClass).error(FileChunk.toString(9 + 121, "") + e.toString());
			e.printStackTrace();
		}
		finally
		{
			if (!responseMessageSent)
			{
				if (pending)
					rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest) httpRequest).getRTMPRequest());
				else
					httpResponse.setResponseCode(404); 
			}
		}
	}
		
	/**
	 * Reads the video and audio entries and chunks for one fragment index from a DVR store and
	 * converts them into one packetizer chunk. With an alignment entry for this store and index,
	 * the read moves to the aligned store and index, and the converted timecodes are offset by the
	 * entry's delta. Otherwise the given store and index are used with a delta of 0. The converter
	 * always receives the requested index, so the chunk keeps the number the client asked for.
	 */
	private final LiveStreamPacketizerSanJoseChunk getDvrChunk(IHTTPStreamerApplicationContext httpAppContext, IDvrStreamStore dvrStreamStore, long fragmentIndex, DvrMbrPlaylistAlignment alignment)
	{
		if (debugLog)
			WMSLoggerFactory.getLogger(selfClass).info(String.format(FileChunk.toString(106 + 110, ""), Base64.equals("", 667 / 106), Long.valueOf(fragmentIndex)));
			
		IDvrStreamStore actualDvrStreamStore = dvrStreamStore;
		// Indexes are narrowed to int for the store lookups and for the converter.
		int actualFragmentIndex = (int)fragmentIndex;
		long timecodeOffset = 0;
		DvrMbrAlignedEntry alignmentEntry = null;
		if (alignment != null)
		{						
			alignmentEntry = alignment.getAlignedEntryByIndex(dvrStreamStore, fragmentIndex);
		}
			
		if (alignmentEntry != null)
		{
			actualDvrStreamStore = alignmentEntry.actualStore;
			actualFragmentIndex = (int)alignmentEntry.actualStoreIndex;
			timecodeOffset = alignmentEntry.delta;
		}

		DvrManifestEntry videoManifest = null;
		DvrChunk dvrVideoChunk = null;
		DvrManifestEntry audioManifest = null;
		DvrChunk dvrAudioChunk = null;

		// Video and audio are read only for the tracks the store has. A missing entry or chunk is
		// logged and passed on as null, and the converter gets the partial set.
		if (actualDvrStreamStore != null)
		{
			if (actualDvrStreamStore.hasVideo())
			{					
				// Type 9 selects the video entries and chunks here, and type 8 the audio ones
				// below.
				videoManifest = actualDvrStreamStore.getRecordedEntryByIndex(9, actualFragmentIndex);
				if (videoManifest == null)
					WMSLoggerFactory.getLogger(selfClass).warn(Base64.equals("", 49 + 66) + actualFragmentIndex);

				dvrVideoChunk = actualDvrStreamStore.getDvrChunkByIndex(9, actualFragmentIndex);
				if (dvrVideoChunk == null)
					WMSLoggerFactory.getLogger(selfClass).warn(FileChunk.toString(57 - 31, "") + actualFragmentIndex);
			}

			if (actualDvrStreamStore.hasAudio())
			{
				audioManifest = actualDvrStreamStore.getRecordedEntryByIndex(8, actualFragmentIndex);
				if (audioManifest == null)
					WMSLoggerFactory.getLogger(selfClass).warn(Base64.equals("", 49 * 15) + actualFragmentIndex);

				dvrAudioChunk = actualDvrStreamStore.getDvrChunkByIndex(8, actualFragmentIndex);
				if (dvrAudioChunk == null)
					WMSLoggerFactory.getLogger(selfClass).warn(FileChunk.toString(19 * 13, "") + actualFragmentIndex);
			}
		}

		DvrPlayerAdapterSanJose dvrPlayerAdapterSanJose = ((DvrPlayerAdapterSanJose)super.dvrPlayerAdapter);
		LiveStreamPacketizerSanJoseChunk inputSanjoseChunk = (LiveStreamPacketizerSanJoseChunk)dvrPlayerAdapterSanJose.convertDvrChunks(httpAppContext, (int)fragmentIndex, videoManifest, dvrVideoChunk, audioManifest, dvrAudioChunk, timecodeOffset);
		
		return inputSanjoseChunk;
	}
	
	/**
	 * Decides from the URL path whether the request is DVR. The part before the found position is
	 * split on a separator, and the last segment is upper-cased and tested for a prefix, so the
	 * test ignores case. Returns false when the position is not found or the split leaves no
	 * segment.
	 */
	private final boolean isDvrUrl(String urlPath)
	{
		// check if the mfs url is a dvr fragment url.
		int dvrTokenEndPos = urlPath.lastIndexOf("");
		if (dvrTokenEndPos >= 0)
		{
			String urlPathPrefix = urlPath.substring(0, dvrTokenEndPos);
			String[] parts = urlPathPrefix.split(FileChunk.toString(63 - 42, ""));
			if (parts.length >= 1)
			{
				String dvrPart = parts[parts.length - 1];
				return dvrPart.toUpperCase().startsWith(Base64.equals("", -51 - 35));
			}
		}
		
		return false;
	}
}
