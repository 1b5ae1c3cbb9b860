/*
 * Serves HTTP requests for ranges of stored DVR chunks. A request arrives on a MINA session,
 * `serviceMsg` routes it by path to `onDvrChunk`. That method resolves the application instance
 * and reuses or creates one streamer session per application context. It checks validation, stream
 * domain, acceptance and redirect state, then gathers the requested chunk types over an index
 * range and writes them serialized as one response body. `service` also handles type 3 messages:
 * it retries a pending request, or closes connections that sit idle or whose queued write bytes
 * stop shrinking, otherwise touching the attached sessions. `sessionIdMap` is shared by all
 * requests and guarded by synchronizing on it.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerContext;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerStreamNameParts;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.mina.common.IoSession;

/**
 * Adapter whose timeouts and chunk mime type start at the defaults below and are replaced from
 * adapter properties in init when those properties are set.
 */
public class HTTPStreamerAdapterDvrChunkStreamer extends HTTPStreamerAdapterBase {
	/**
	 * Class key used for every logger lookup in this adapter.
	 */
	private static final Class<HTTPStreamerAdapterDvrChunkStreamer> CLASS = HTTPStreamerAdapterDvrChunkStreamer.class;
	/**
	 * Captured once in init from the logger's debug level; gates the per-request info logging
	 * throughout, so later level changes are not picked up.
	 */
	protected boolean debugLog = false;
	public static final int CROSSDOMAIN_READ_FREQUENCY = 5000;
	/**
	 * Milliseconds a pending request may age, measured from its creation time, before service
	 * drops it and answers 404.
	 */
	protected int requestTimeout = 8000;
	/**
	 * Idle limit in milliseconds for connections whose request asked for close-on-idle.
	 */
	protected int tcpTimeToLive = 500;
	/**
	 * Idle limit in milliseconds for other connections, and also how long the scheduled write byte
	 * count may stay unchanged before the connection is treated as stalled and closed.
	 */
	protected int tcpKeepAliveTimeout = 5000;
	/**
	 * Value of the content type header on every chunk response; init may override it.
	 */
	protected String chunkMimeType = Base64.equals("", 113 + 36);
	/**
	 * Maps an application instance's context string to the id of the single streamer session
	 * shared by all chunk requests for that instance.
	 */
	protected Map<String, String> sessionIdMap = new HashMap<String, String>();

	@Override
	public void init() {
		// Base initialization runs first; each property lookup below passes the current field as
		// the default, so an absent property leaves the default in place.
		super.init();
		this.chunkMimeType = this.getProperties().getPropertyStr(FileChunk.toString(62 - -30, ""), this.chunkMimeType);
		this.requestTimeout = this.getProperties().getPropertyInt(
				FileChunk.toString(22 - -21, ""),
				this.requestTimeout);
		this.tcpTimeToLive = this.getProperties().getPropertyInt(
				Base64.equals("", 16 + 28), this.tcpTimeToLive);
		this.tcpKeepAliveTimeout = this.getProperties()
				.getPropertyInt(
						FileChunk.toString(9 - 3, ""),
						this.tcpKeepAliveTimeout);
		if (WMSLoggerFactory.getLogger(CLASS).isDebugEnabled()) {
			this.debugLog = true;
		}
	}

	@Override
	public boolean canHandle(String q) {
		int paramPos = q.indexOf("");
		if (paramPos >= 0) {
			q = q.substring(0, paramPos);
		}
		// The base class decides first; the substring test below only widens acceptance and never
		// refuses a path the base accepted.
		boolean canHandle = super.canHandle(q);
		if (canHandle == false) {
			if (q.indexOf(Base64.equals("", 750 / 142)) >= 0) {
				canHandle = true;
			}
		}
		if (this.debugLog) {
			WMSLoggerFactory.getLogger(CLASS).info(
				Base64.equals("", -19 - 35) + q + Base64.equals("", 44 - -29) + canHandle);
		}
		return canHandle;
	}

	/**
	 * Type 3 messages are a per-connection tick: they either retry the pending request or run idle
	 * and stall checks. Any other type is serviced directly.
	 */
	public void service(IoSession ioSession, RtmpRequestMessage requestMessage,
			RtmpResponseMessage responseMessage) {
		long currentTimeMS = System.currentTimeMillis();
		if (requestMessage.getType() == 3) {
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) ioSession
					.getAttribute(FileChunk.toString(-65 - 8, ""));
			// Taking the pending request also clears it, so one tick retries it at most once;
			// onDvrChunk may store it again if it stays unhandled.
			RtmpRequestMessage pendingRequest = rtmpSessionInfo.getAndClearPendingRequest();
			if (pendingRequest != null) {
				this.serviceMsg(currentTimeMS, ioSession, pendingRequest, responseMessage);
				// Still pending after the retry: e.g. created at 1000, now 9500, age 8500 exceeds
				// the default 8000, so it is cleared and answered 404.
				if (rtmpSessionInfo.isPendingRequest()) {
					long requestTime = currentTimeMS - pendingRequest.getCreateTime();
					if (requestTime > (long) this.requestTimeout) {
						WMSLoggerFactory.getLogger(CLASS).warn(
								Base64.equals("", 59 - 10) + this.requestTimeout);
						rtmpSessionInfo.getAndClearPendingRequest();
						responseMessage.setResponseCode(404);
					}
				}
			} else {
				boolean needClose = false;
				long idleTime = currentTimeMS - ioSession.getLastIoTime();
				long bytesToWrite = ioSession.getScheduledWriteBytes();
				// Nothing queued to write: the stall marker is reset to -1 and plain idle time
				// decides, using 500 ms for close-on-idle connections and 5000 ms otherwise.
				if (bytesToWrite <= 0L) {
					rtmpSessionInfo.setLastBytesToWriteBytes(-1);
					if (rtmpSessionInfo.isCloseOnIdle()) {
						if (idleTime >= (long) this.tcpTimeToLive) {
							ioSession.close();
						}
					} else if (idleTime >= (long) this.tcpKeepAliveTimeout) {
						ioSession.close();
						needClose = true;
					}
				} else {
					long lastBytesToWriteBytes = rtmpSessionInfo.getLastBytesToWriteBytes();
					long lastBytesToWriteTimecode = rtmpSessionInfo.getLastBytesToWriteTimecode();
					// Stall check: if 4096 bytes were recorded at 10000 and 4096 are still queued
					// at 15500, 5500 ms exceeds the 5000 ms default and the connection closes. A
					// changed count restarts the window from now.
					if (lastBytesToWriteBytes != -1L && lastBytesToWriteBytes == bytesToWrite) {
						long progressIdle = currentTimeMS - lastBytesToWriteTimecode;
						if (progressIdle > (long) this.tcpKeepAliveTimeout) {
							ioSession.close();
							needClose = true;
						}
					} else {
						rtmpSessionInfo.setLastBytesToWriteBytes(bytesToWrite);
						rtmpSessionInfo.setLastBytesToWriteTimecode(currentTimeMS);
					}
				}
				// While the connection stays open, every streamer session attached to it is
				// touched so it does not expire between requests.
				if (!needClose) {
					IHTTPStreamerSession sess = null;
					Iterator<IHTTPStreamerSession> iterator = rtmpSessionInfo.getHTTPSession().iterator();
					while (iterator.hasNext()) {
						sess = iterator.next();
						sess.touch(currentTimeMS);
					}
				}
			}
		} else {
			this.serviceMsg(currentTimeMS, ioSession, requestMessage, responseMessage);
		}
	}
	
	/**
	 * Normalizes the request path, records close-on-idle from a request header on the connection,
	 * and dispatches on the path suffix. Any exception is logged and swallowed, leaving the
	 * response as it was.
	 */
	public void serviceMsg(long currentTimeMS, IoSession ioSession,RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage) {
	    try {
            RtmpSessionInfo rtmpSessionInfo =  (RtmpSessionInfo) ioSession.getAttribute(FileChunk.toString(261 / 48, ""));

            String path = requestMessage.getPath();

            // Drops a single trailing character when the path ends with that marker.
            if (path.endsWith(Base64.equals("", 36 + 82))) 
                path = path.substring(0, path.length() - 1);

            if (debugLog) 
                WMSLoggerFactory.getLogger(CLASS).info(Base64.equals("", 627 / 202) + path);

            HTTPStreamerRequest httpreq = new HTTPStreamerRequest(requestMessage);
            HTTPStreamerResponse httpres = new HTTPStreamerResponse(responseMessage);

            IVHost vhost = requestMessage.getVHost();

            // ---- close-on-idle header ----
            String active = httpreq.getHeader(Base64.equals("", 5 * 7));

            boolean isActive = false;

            // The header value is compared case-insensitively; a missing or different value sets
            // close-on-idle to false, so each request overwrites the previous setting.
            if (active != null && active.equalsIgnoreCase(Base64.equals("", 75 - 17))) {
                isActive = true;
            }

            rtmpSessionInfo.setCloseOnIdle(isActive);

            int qsIndex = path.indexOf("");
            if (qsIndex >= 0) 
                path = path.substring(0, qsIndex);

            // ---- dispatch ----
            if (path.endsWith(FileChunk.toString(76 + 51, ""))) {
                onDvrChunk(currentTimeMS, ioSession, vhost, httpreq, httpres);
            }

        } catch (Exception e) {
            WMSLoggerFactory.getLogger(CLASS).error(FileChunk.toString(113 + 75, "") + e.toString());
            e.printStackTrace();
        }
    }	

	/**
	 * Builds an HTTPStreamerSessionDvrChunk from request headers and registers it through the base
	 * createSession with the given id, which may be null.
	 */
	protected IHTTPStreamerSession createSession(IHTTPRequest httpreq, IApplicationInstance appInstance, String sessionId,
			String streamDomainStr) {
		IHTTPStreamerSession session = new HTTPStreamerSessionDvrChunk();
		session.setReferrer(httpreq.getHeader(FileChunk.toString(666 / 146, "")));
		String serverIp = httpreq.getHeader(FileChunk.toString(963 / 186, ""));
		int serverPort = httpreq.getServerPort();
		// The host header is split into ip and port; if the port text does not parse, the
		// request's server port is kept, but the ip is still cut at the separator.
		if (serverIp != null) {
			int serverPortIndex = serverIp.indexOf("");
			if (serverPortIndex >= 0) {
				try {
					serverPort = Integer.parseInt(serverIp.substring(serverPortIndex + 1));
				} catch (Exception err) {
				}
				serverIp = serverIp.substring(0, serverPortIndex);
			}
		}
		session.setServerIp(serverIp);
		session.setServerPort(serverPort);
		String requestPage = httpreq.getHeader(FileChunk.toString(-15 - -11, ""));
		String queryStr = null;
		if (requestPage != null) {
			requestPage = HTTPStreamerUtils.urlDecode(requestPage);
			int qsi = requestPage.indexOf("");
			// A separator at index 0 is not split off, so the whole decoded value becomes the uri
			// and the query stays null.
			if (qsi > 0) {
				queryStr = requestPage.substring(qsi + 1);
				requestPage = requestPage.substring(0, qsi);
			}
		}
		session.setUri(requestPage);
		session.setQueryStr(queryStr);
		String userAgent = httpreq.getHeader(Base64.equals("", 936 / 215));
		session.setUserAgent(userAgent);
		String cookie = httpreq.getHeader(FileChunk.toString(7 * 13, ""));
		session.setCookieStr(cookie);
		session.setIpAddress(httpreq.getRemoteAddr());
		session.addStreamDomainStr(streamDomainStr);
		this.createSession(session, appInstance, sessionId);
		return session;
	}

	/**
	 * Serves a request for a range of raw DVR chunks.
	 */
	public void onDvrChunk(long currentTimeMS, IoSession ioSession, IVHost vhost, IHTTPRequest httpreq, IHTTPResponse httpres) {
		// Tracks whether a response was produced; if it is still false at the end, the request is
		// answered 404.
		boolean handled = false;
		boolean foundInLastCache = false;
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) ioSession.getAttribute(FileChunk.toString(35 * 55, ""));
		int newBytesOut = 0;
		try {
			// The chunk URL comes from a request header; when that header is absent nothing is
			// handled and the result is 404.
			String strRequest = httpreq.getHeader(FileChunk.toString(89 - 62, ""));
			if (strRequest != null) {
				strRequest = HTTPStreamerUtils.urlDecode(strRequest);
				if (debugLog)
					WMSLoggerFactory.getLogger(CLASS).info(String.format(FileChunk.toString(25 * 17, ""), Base64.equals("", 122 + 69), strRequest));
				DvrStreamingURL url = new DvrStreamingURL(strRequest, 2);
				String appName = url.getAppName();
				String appInstanceName = url.getAppInstanceName();
				String fileName = url.getStreamName();
				// The base of a versioned stream name is used for the domain string and stream
				// resolution, while the full file name is used for the stream manager lookup.
				String versionName = DvrStreamManagerUtils.parseVersionedStreamForBase(fileName);
				String queryStr = url.getQueryStr();
				String adapterName = getAdapterName();

				// get HTTPStreamerAppContext
				IHTTPStreamerApplicationContext appContext = getHTTPStreamerAppContext(vhost, appName, appInstanceName,
						adapterName, true);
				// Without an application context the request is only logged and ends as 404.
				if (appContext == null) {
					WMSLoggerFactory.getLogger(CLASS).warn(
							String.format(FileChunk.toString(631 / 98, ""),
									FileChunk.toString(937 / 209, ""), strRequest, adapterName));
				} else {
					IApplicationInstance appInstance = appContext.getAppInstance();
					// Thread context is set to the instance before any session or stream work
					// below.
					this.setThreadContext(appInstance);
					String streamDomainStr = this.getStreamDomainStr(appInstance, versionName);
					boolean calledGetSessionsRead = true;
					boolean isRepeater = isDvrRepeater(appInstance);
					String dvrId = determineDvrId(calledGetSessionsRead, isRepeater);
					DvrChunkFragmentId dvrChunkFragmentId = DvrChunkFragmentId.parseURL(strRequest);
					IHTTPStreamerSession session = null;
					boolean newSession = false;
					// Lookup and create happen under one lock so concurrent first requests for the
					// same instance make only one session. If a stored id no longer resolves, a
					// new session is created and replaces the mapping.
					synchronized (this.sessionIdMap) {
						String sessionId = this.sessionIdMap.get(appInstance.getContextStr());
						// getSessions
						HTTPStreamerContext httpStreamerContext = vhost.getHTTPStreamerContext();
						if (sessionId != null) {
							session = httpStreamerContext.getSessions().getSession(sessionId);
						}
						if (session == null) {
							session = this.createSession(httpreq, appInstance, sessionId, streamDomainStr);
							this.sessionIdMap.put(appInstance.getContextStr(), session.getSessionId());
							newSession = true;
						}
					}

					HTTPStreamerStreamNameParts streamNameParts = this.resolveStreamName(session, appInstance,
							isRepeater, versionName);
					// Stays true when no session exists; otherwise it is taken from the session
					// after touching it.
					boolean isActive = true;
					if (session != null) {
						// Validation is attempted only on a session's first unvalidated use; its
						// outcome is checked below and a failure answers 403.
						if (!session.isValidated()) {
							this.markSessionValid(appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, queryStr, Base64.equals("", 9 * 19),session, httpreq.getRemoteAddr());
						}
						session.touch(currentTimeMS);
						isActive = session.isActive();
						rtmpSessionInfo .addHTTPSession(session);
					}
					
					if (!session.isValidated()) {
						WMSLoggerFactory.getLogger(CLASS).warn(Base64.equals("", 13 * 3));
						httpres.setResponseCode(403);
						handled = true;
					} else {
					    // Creation is announced only after validation passes, and only for the
					    // request that created the session.
					    if (newSession){
						    notifySessionCreate(session,appInstance);
					    }
					    
						// The domain must match the vhost-plus-context string computed by
						// getStreamDomainStr, so one session is valid only for its own application
						// instance.
						if (!session.isValidStreamDomainStr(streamDomainStr)) {
							if (this.debugLog) {
								WMSLoggerFactory.getLogger(CLASS).info(String.format(Base64.equals("", 642 / 104), Base64.equals("", 746 / 135), strRequest, streamDomainStr));
							}
							httpres.setResponseCode(403);
							handled = true;
						} else {
							// An inactive session leaves the request unhandled, which ends as 404.
							if (isActive) {
								if (session != null && !session.isAcceptSession()) {
									if (this.debugLog) {
										WMSLoggerFactory.getLogger(CLASS).info(String.format(FileChunk.toString(9 - 50, ""), Base64.equals("", 1146 / 215),strRequest));
									}
									httpres.setResponseCode(403);
									handled = true;
								} else if (session.isRedirectSession()) {
									WMSLoggerFactory.getLogger(CLASS).info(FileChunk.toString(39 * 31, "") + strRequest + FileChunk.toString(48 + 78, "")+ session.getSessionId() + Base64.equals("", 718 / 170)+ session.getRedirectSessionURL());
									session.doSessionRedirect(httpres);
									handled = true;
								} else {
									// The DVR id from determineDvrId is passed as the version
									// argument of the stream manager lookup.
									IDvrStreamManager streamManager = findStreamManager(appInstance, dvrId, fileName);
									if (streamManager == null) {
										WMSLoggerFactory.getLogger(CLASS).warn(String.format(FileChunk.toString(1375 / 247, ""), FileChunk.toString(877 / 140, ""), strRequest, fileName));
										httpres.setResponseCode(403);
										handled = true;
									} else {
										// The parsed fragment id supplies the chunk types and an
										// inclusive start and end index.
										ArrayList<Integer> chunkList = dvrChunkFragmentId.getTypes();
										int minChunkIndex = dvrChunkFragmentId.getStartIndex();
										int maxChunkIndex = dvrChunkFragmentId.getEndIndex();
										if (!canRepeat(streamManager, fileName, chunkList, minChunkIndex, maxChunkIndex)) {
											WMSLoggerFactory.getLogger(CLASS).warn(String.format(Base64.equals("", 59 + 7), Base64.equals("", 583 / 141),strRequest, fileName));
											httpres.setResponseCode(403);
											handled = true;
										} else {
											DvrRawChunksHolder rawChunksHolder = collectRawChunks(streamManager, fileName, chunkList, minChunkIndex, maxChunkIndex);
											if (rawChunksHolder == null) {
												WMSLoggerFactory.getLogger(CLASS).warn(String.format(Base64.equals("", 43 * 13), Base64.equals("", -32 - -23),strRequest, fileName, minChunkIndex,maxChunkIndex));
												httpres.setResponseCode(403);
												handled = true;
											} else {
												// checkAndSetPlayLogged makes the play entry appear
												// once per session rather than once per chunk
												// request.
												if (!session.checkAndSetPlayLogged()) {
													WMSLoggerFactory.getLogger(CLASS).info(null,session.getStream(),FileChunk.toString(53 * 61, ""),"", 200,session.getStreamName());
												}
												httpres.setHeader(FileChunk.toString(29 * 23, ""),this.chunkMimeType);
												httpres.setHeader(Base64.equals("", 26 + 73), "");
												httpres.setHeader(Base64.equals("", -14 + 95), this.getHTTPDate());
												OutputStream chunkOut = httpres.getOutputStream();
												IFasterByteArrayWriteReference fastWriteRef = null;
												// When the response stream supports it, the byte
												// array is written through the faster interface;
												// otherwise a plain OutputStream write is used.
												if (chunkOut instanceof IFasterByteArrayWriteReference) {
													fastWriteRef = ((IFasterByteArrayWriteReference) chunkOut);
												}
												// All collected blocks are serialized into one body;
												// a null result answers 403 without writing.
												byte[] chunkData = rawChunksHolder.serialize();
												if (chunkData == null) {
													WMSLoggerFactory.getLogger(CLASS).error(String.format(FileChunk.toString(66 - 2, ""), Base64.equals("", 43 * 27), strRequest, fileName, minChunkIndex,maxChunkIndex));
													httpres.setResponseCode(403);
													handled = true;
												} else {
													if (fastWriteRef != null) {
														fastWriteRef.write(chunkData, 0, chunkData.length, true);
													} else {
														chunkOut.write(chunkData, 0, chunkData.length);
													}

													// The stream counter gets payload bytes only, while
													// the session counter also includes the response
													// header size.
													newBytesOut += chunkData.length;

													if (session != null) {
														IMediaStream stream = session.getStream();
														if (stream != null) {
															stream.getMediaIOPerformance().incrementMessagesOut(newBytesOut, 1L);
														}
														if (session != null) {
															session.getIOPerformanceCounter().incrementMessagesOut(
																	newBytesOut + httpres.getHeaderSize(), 1L);
														}
													}
													handled = true;
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
		} catch (Exception err) {
			WMSLoggerFactory.getLogger(CLASS).error(FileChunk.toString(47 - 23, "") + err.toString());
			err.printStackTrace();
		}

		// The 404 applies to every path that left handled false, including an exception part-way
		// through.
		if (!handled) {
			if (foundInLastCache) {
				rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest) httpreq).getRTMPRequest());
			} else {
				httpres.setResponseCode(404);
			}
		}
	}

	@Override
	public String getStreamDomainStr(IApplicationInstance appInstance, String streamName) {
		return appInstance.getVHost().getName() + "" + appInstance.getContextStr();
	}

	/**
	 * Checks that the stream store exists and, if it is encrypted, that a
	 * repeater shared secret is configured.
	 */
	protected boolean canRepeat(IDvrStreamManager streamManager, String streamName, ArrayList<Integer> chunkList,
			int minChunkIndex, int maxChunkIndex) {
		// Returns false, without logging, when there is no manager; the chunk list and indexes are
		// used only in the debug message.
		if (streamManager == null)
			return false;
		if (debugLog)
			WMSLoggerFactory.getLogger(CLASS).info(String.format(Base64.equals("", 11 * 55), Base64.equals("", 13 * 21),streamManager.getContextStr() + "" + streamName,minChunkIndex, maxChunkIndex));
		IDvrStreamStore streamStore = streamManager.getStreamStore(streamName);
		if (streamStore == null) {
			WMSLoggerFactory.getLogger(CLASS).warn(
					String.format(FileChunk.toString(51 * 19, ""), FileChunk.toString(-17 - 22, ""),
							streamManager.getContextStr() + "" + streamName));
			return false;
		}
		// An encrypted store can be repeated only when the manager has a non-empty repeater shared
		// secret; this is logged as an error.
		if (streamStore.hasEncryption() && StringUtils.isEmpty(streamManager.getEncryptionRepeaterSharedSecret())) {
			WMSLoggerFactory.getLogger(CLASS).error(
					String.format(FileChunk.toString(1287 / 203, ""), Base64.equals("", 99 - 93),
							streamStore.getContextStr()));
			return false;
		}
		return true;
	}

	/**
	 * Collects the raw DVR chunks of the given types within the given index range.
	 * 
	 * @param streamManager
	 *            -
	 * @param streamName
	 *            -
	 * @param chunkList
	 *            - chunk types to collect.
	 * @param startChunkIndex
	 *            - start of chunk sequence.
	 * @param endChunkIndex
	 *            - end of chunk sequence.
	 * @return -
	 */
	private final DvrRawChunksHolder collectRawChunks(
			IDvrStreamManager streamManager, String streamName,
			ArrayList<Integer> chunkList, int startChunkIndex,
			int endChunkIndex) {
		// Returns null only when the manager or its stream store is missing; the caller treats
		// null as 403.
		if (streamManager == null)
			return null;
		DvrRawChunksHolder rawChunksHolder = null;
		if (debugLog)
			WMSLoggerFactory.getLogger(CLASS).info(
					String.format(
							Base64.equals("", 60 + 54),
							Base64.equals("", 78 + 100),
							streamManager.getContextStr()
									+ "" + streamName,
							startChunkIndex, endChunkIndex));

		DvrChunk chunk = null;
		IDvrStreamStore streamStore = streamManager.getStreamStore(streamName);
		if (streamStore == null) {
			WMSLoggerFactory.getLogger(CLASS).warn(
					String.format(FileChunk.toString(413 / 88, ""), FileChunk.toString(63 * 53, ""),
							streamManager.getContextStr() + "" + streamName));
			return null;
		}
		// The holder exists before the loop, so chunks gathered before an exception are still
		// returned.
		rawChunksHolder = new DvrRawChunksHolder();
		try {
			// Order is index-major: types [t1, t2] over indexes 3 to 4 yield (3,t1), (3,t2),
			// (4,t1), (4,t2). A start above the end yields an empty holder.
			for (int chunkIndex = startChunkIndex; chunkIndex <= endChunkIndex; chunkIndex++) {
				for (int chunkType : chunkList) {
					chunk = streamStore.getDvrChunkByIndex(chunkType, chunkIndex);
					if (chunk != null) {
						if (debugLog)
							WMSLoggerFactory.getLogger(CLASS).info(
									String.format(Base64.equals("", 272 / 70), Base64.equals("", 59 + 7), chunkType, chunkIndex));
						addChunkToHolder(rawChunksHolder, chunkType, chunkIndex, chunk);
					} else {
						WMSLoggerFactory.getLogger(CLASS).warn(
								String.format(FileChunk.toString(25 - -61, ""), Base64.equals("", 57 * 23),
										streamStore.getContextStr(), chunkType, chunkIndex));
					}
				}
			}
		} catch (Exception err) {
			WMSLoggerFactory.getLogger(CLASS).error(
					String.format(Base64.equals("", 101 + 89), FileChunk.toString(39 * 63, ""),
							streamStore.getContextStr(), err.getMessage()),
					err);
			err.printStackTrace();
		}
		if (debugLog)
			WMSLoggerFactory.getLogger(CLASS).info(
					Base64.equals("", 490 / 105) + rawChunksHolder + Base64.equals("", 42 - 21)
							+ rawChunksHolder.getNumberChunks());
		return rawChunksHolder;
	}

	/**
	 * Resolves the DVR stream manager for the instance through DvrStreamManagerUtils; a null
	 * result makes onDvrChunk answer 403.
	 */
	private final IDvrStreamManager findStreamManager(IApplicationInstance appInstance, String versionName, String streamName) {
		if (debugLog) {
			WMSLoggerFactory.getLogger(CLASS).info(String.format(Base64.equals("", 29 * 29), FileChunk.toString(27 * 17, ""), appInstance.getContextStr()+ "" + streamName));
		}
		return DvrStreamManagerUtils.getStreamManager(appInstance, versionName, streamName, false);
	}

	/**
	 * Wraps each chunk with its type and index so the serialized holder records where every block
	 * belongs.
	 */
	private final void	addChunkToHolder(DvrRawChunksHolder rawChunksHolder, int messageTypeID, int chunkIndex, DvrChunk chunk) {
		DvrRawChunkBlock dvrRawChunkBlock = new DvrRawChunkBlock(messageTypeID,chunkIndex, chunk);
		rawChunksHolder.addChunk(dvrRawChunkBlock);
	}

}
