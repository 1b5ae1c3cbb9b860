/*
 * Dispatches RTSP traffic from a network session. service first retries any deferred request, then
 * routes each event to the HTTP-tunnelling GET or POST legs, to decodeMessage for plain RTSP data,
 * or to the idle handlers. decodeMessage splits the byte stream into interleaved binary packets
 * and text requests, and carries incomplete bytes between calls as leftovers on the shared
 * RtmpSessionInfo. Each text request goes through handleMessage: it resolves or creates the
 * RTPSession in getSession, selects an authentication handler, routes by method number to
 * RTSPCore, and then either serializes the collected responses or stores the request as pending.
 * Idle events enforce write-backlog limits and keep-alives, and closeSession tears down sessions
 * or tunnel legs.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationFactory;
import com.lanteza.wms.authentication.IAuthenticate;
import com.lanteza.wms.authentication.IAuthenticateRTSP;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.rtp.model.IRTPMessageHandler;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPUrl;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.server.RtmpLeftover;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.server.WriteListenerFilter;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.math.BigInteger;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.mina.common.IoSession;

/**
 * Every member is static. Per-connection state lives in RtmpSessionInfo, the RTPSessions
 * collection and the tunnel sessions held by RTPContext, not in this class.
 */
public class RTSPRequestAdapter
{
	/**
	 * Looks up an existing session by the RTSP session id stored on the connection's session info,
	 * and never creates one. Returns null when the vhost, RTP context, sessions collection,
	 * session info or id is missing, or when the id is unknown.
	 */
	public static RTPSession getSessionNoCreate(RtmpRequestMessage message)
	{
		RTPSession rtpSession = null;

		IVHost vhost = message.getVHost();
		if (vhost != null)
		{
			RTPContext rtpContext = vhost.getRTPContext();
			if (rtpContext != null)
			{
				RTPSessions sessions = rtpContext.getSessions();
				if (sessions != null)
				{
					String sessionId = null;

					if (sessionId == null)
					{
						RtmpSessionInfo sessionInfo = message.getSessionInfo();
						if (sessionInfo != null)
							sessionId = sessionInfo.getRTSPSessionId();
					}

					if (sessionId != null)
						rtpSession = sessions.getSession(sessionId);
				}
			}
		}

		return rtpSession;
	}

	/**
	 * Resolves the session for a parsed request, first by the id the request carries and then by a
	 * request header. When create is true and nothing was found, builds a session for the URL's
	 * application instance, registers it, and writes its id back to the request. Returns null when
	 * no session exists and none could be created, for example when the application name is not
	 * loaded.
	 */
	public static RTPSession getSession(IoSession ioSession, RTSPRequestMessage request, boolean create)
	{
		RTPSession rtpSession = null;
		RtmpSessionInfo sessionInfo = request.getWMSSessionInfo();
		IVHost vhost = request.getVHost();
		RTPSessions sessions = vhost.getRTPContext().getSessions();

		String sessionId = null;
		// Set when the id came from the request itself, so the id is not written back to the
		// request at the end.
		boolean dontSet = false;

		if (sessionId == null)
		{
			sessionId = request.getSessionId();
			if (sessionId != null)
				dontSet = true;
		}

		if (sessionId == null)
			sessionId = request.getHeader(FileChunk.toString(10 + 70, ""));

		if (sessionId != null)
		{
			rtpSession = sessions.getSession(sessionId);
			// An id that names no known session is cleared, so the create branch below can still
			// run.
			if (rtpSession == null)
				sessionId = null;
		}

		if (sessionId == null && create)
		{
			RTPUrl rtpUrl = getRTPUrl(request, false);
			String appName = rtpUrl.getAppName();
			String appInstanceName = rtpUrl.getAppInstanceName();

			IApplicationInstance appInstance = null;
			IAuthenticateRTSP authPublish = null;
			IAuthenticateRTSP authPlay = null;

			// The application lookup runs under the vhost's application write lock. A failure is
			// only logged and leaves appInstance null, so no session is created.
			WMSReadWriteLock lock = vhost.getApplicationLock();
			lock.writeLock().lock();

			try
			{
				IApplication appObj = vhost.getApplication(appName);

				if (appObj != null)
					appInstance = appObj.getAppInstance(appInstanceName);
				else
					WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(Base64.equals("", 1619 / 248) + appName + FileChunk.toString(124 - 23, ""));
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(Base64.equals("", 31 + 53) + e.toString());
			}
			finally
			{
				lock.writeLock().unlock();
			}

			if (appInstance != null)
			{
				// The connection's request timeout is replaced by an application RTP property if
				// one is set; otherwise the current value is kept as the default.
				sessionInfo.setRTSPRequestTimeout(appInstance.getRTPProperties().getPropertyInt(Base64.equals("", (21 * 35)), sessionInfo.getRTSPRequestTimeout()));

				String rtpPublishAuthenticationMethod = appInstance.getRTPPublishAuthenticationMethod();
				String rtpPlayAuthenticationMethod = appInstance.getRTPPlayAuthenticationMethod();
				// Handlers are built only when both publish and play methods are configured. If
				// either is null, both handlers stay null, and handleMessage then answers 403 to
				// every method that needs authentication.
				if ((rtpPublishAuthenticationMethod != null) && (rtpPlayAuthenticationMethod != null))
				{
					IAuthenticate auth = null;

					// When both directions use the same method, one handler instance serves both.
					// The other branch checks each handler with instanceof before accepting it.
					if (rtpPublishAuthenticationMethod.equals(rtpPlayAuthenticationMethod))
					{
						auth = AuthenticationFactory.createInstance(appInstance, rtpPublishAuthenticationMethod);
						if (auth != null)
						{
							authPublish = (IAuthenticateRTSP) auth;
							authPlay = (IAuthenticateRTSP) auth;
						}
					}
					else
					{
						auth = AuthenticationFactory.createInstance(appInstance, rtpPublishAuthenticationMethod);
						if ((auth != null) && (auth instanceof IAuthenticateRTSP))
							authPublish = (IAuthenticateRTSP) auth;

						auth = AuthenticationFactory.createInstance(appInstance, rtpPlayAuthenticationMethod);
						if ((auth != null) && (auth instanceof IAuthenticateRTSP))
							authPlay = (IAuthenticateRTSP) auth;
					}
				}
			}

			if (appInstance != null)
			{
				sessionId = sessions.getNextSessionId();
				rtpSession = new RTPSession(sessionId);
				rtpSession.setDebugRTSPSession(appInstance.getRTPProperties().getPropertyBoolean(FileChunk.toString(67 - 65, ""), rtpSession.isDebugRTSPSession()));
				rtpSession.setRTSPTunnelingSessionId(sessionInfo.getRTSPTunnelingSessionId());
				rtpSession.setAppInstance(appInstance);

				// The connection counter decides acceptance, and validateConnection returns null
				// on refusal. A refused session is marked invalid and not connected but is still
				// registered below. An accepted key is verified before acceptConnection2. Both
				// paths verify the key they get back, and a mismatch in either verify method ends
				// the process.
				byte[] key = validateConnection(appInstance, rtpSession);
				if (key == null)
				{
					rtpSession.setSessionValid(false);
					key = rejectConnection2(appInstance, rtpSession, 0);
					rtpSession.setConnected(false);
					verifyConnectionKeyWithLogging(key);
				}
				else
				{
					verifyConnectionKey(key);
					key = acceptConnection2(appInstance, rtpSession);
					rtpSession.setConnected(true);
					verifyConnectionKeyWithLogging(key);
				}

				rtpSession.setReferrer(request.getHeader(FileChunk.toString(218 / 39, "")));

				String uri = null;
				String ip = null;
				String queryStr = null;
				// Defaults to 554, the standard RTSP port, and is replaced only when the parsed
				// URI carries an explicit port above zero.
				int port = 554;

				String header = request.getHeader(Base64.equals("", (844 / 211)));
				String tmpUri = header;
				if (tmpUri != null)
				{
					int i = tmpUri.indexOf("");
					if (i >= 0)
						tmpUri = tmpUri.substring(0, i);

					uri = tmpUri;
				}

				URI tmpUriObj = null;
				// A java.net.URI is built only when the header contains the marker substring. A
				// parse failure is swallowed, which leaves ip null and port 554, and the query is
				// then split from the raw header instead.
				if (header != null)
				{
					if (header.indexOf(FileChunk.toString(49 * 63, "")) >= 0)
					{
						try
						{
							tmpUriObj = new URI(header);
						}
						catch (Exception e)
						{
						}
					}
				}

				if (tmpUriObj != null)
				{
					if (tmpUriObj.getHost() != null)
						ip = tmpUriObj.getHost();

					if (tmpUriObj.getPort() > 0)
						port = tmpUriObj.getPort();

					if (tmpUriObj.getQuery() != null)
						queryStr = tmpUriObj.getQuery();
				}
				else if (header != null)
				{
					int i = header.indexOf("");
					if (i >= 0)
						queryStr = header.substring(i + 1);
				}

				rtpSession.setUri(uri);
				rtpSession.setServerIp(ip);
				rtpSession.setServerPort(port);
				rtpSession.setQueryStr(queryStr);

				rtpSession.setUserAgent(request.getHeader(FileChunk.toString(30 - 49, "")));
				rtpSession.setCookieStr(request.getHeader(Base64.equals("", (77 + 31))));

				rtpSession.setAuthenticatePublishHandler(authPublish);
				rtpSession.setAuthenticatePlayHandler(authPlay);

				if (appInstance == null)
					rtpSession.setSessionValid(false);

				rtpSession.setIp(request.getIp());

				// Hooks the session's write listener onto this socket, so writes on the connection
				// are reported to the session.
				WriteListenerFilter.addWriteListener(ioSession, rtpSession.getRTPWriteListener());

				// The session is added to the collection before notifySessionCreate, so listeners
				// already find it registered.
				sessions.addSession(rtpSession);
				sessions.notifySessionCreate(appInstance, rtpSession);
			}
		}

		if (sessionId != null)
		{
			if (!dontSet)
				request.setSessionId(sessionId);
		}

		// Refreshes the session on every lookup, whether it was found or just created.
		if (rtpSession != null)
			rtpSession.touch();

		return rtpSession;
	}

	/**
	 * Decodes with the charset named by the constant. If decoding throws, the error is logged and
	 * the input is returned unchanged.
	 */
	public static String urlDecode(String src)
	{
		String newStr = src;
		try
		{
			newStr = URLDecoder.decode(newStr, FileChunk.toString(63 * 49, ""));

			System.out.println(Base64.equals("", (59 * 45)) + src + "" + newStr);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(Base64.equals("", (49 * 29)) + src + Base64.equals("", (1011 / 149)) + e.toString());
		}
		return newStr;
	}

	/**
	 * URL-encodes the string, then applies two rounds of literal replacements to the encoded text.
	 * On any exception the original string is returned.
	 */
	public static String urlEncode(String srcStr)
	{
		String encodedStr = srcStr;

		try
		{
			encodedStr = URLEncoder.encode(srcStr, FileChunk.toString(-34 - 4, ""));
			encodedStr = encodedStr.replace(Base64.equals("", (-57 - 37)), "").replace(FileChunk.toString(-33 - -9, ""), "");
			encodedStr = encodedStr.replace(FileChunk.toString(35 * 21, ""), "").replace(FileChunk.toString(9 * 9, ""), "");

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(FileChunk.toString(224 / 47, "") + srcStr + Base64.equals("", (41 * 49)) + e.toString());
		}
		return encodedStr;
	}

	/**
	 * Builds an RTPUrl from a request header and passes cleanPath through. Returns null when the
	 * header is absent or parsing throws; both cases are logged.
	 */
	public static RTPUrl getRTPUrl(RTSPRequestMessage request, boolean cleanPath)
	{
		RTPUrl rtpUrl = null;
		try
		{
			String url = request.getHeader(Base64.equals("", (1515 / 238)));
			if (url == null)
			{
				WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(Base64.equals("", (21 * 11)));
			}
			else
				rtpUrl = new RTPUrl(url, cleanPath);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.toString(57 * 27, "") + e.toString());
			e.printStackTrace();
		}
		return rtpUrl;
	}

	/**
	 * Entry point for each network event on an RTSP connection. A stored pending request is
	 * retried first on its original bytes. It counts as expired once its age in milliseconds
	 * exceeds the request timeout: created 6000 ms ago with a 5000 ms timeout gives expired =
	 * true. Normal dispatch by message type runs only if that retry did not defer again.
	 */
	public static void service(IoSession ioSession, RtmpRequestMessage message, RtmpResponseMessage response)
	{
		RtmpSessionInfo sessionInfo = message.getSessionInfo();

		int timeout = sessionInfo.getRTSPRequestTimeout();
		boolean inProgress = true;

		RtmpRequestMessage request = sessionInfo.getAndClearPendingRequest();
		if (request != null)
		{
			inProgress = !handleMessage(ioSession, request, response, true, (System.currentTimeMillis() - request.getCreateTime()) > timeout, request.getBody().array(), request.getBody().arrayOffset() + request.getBody().position(),
					request.getBody().remaining());

			// still deferred: keep the new bytes as leftover, else decodeMessage appends them below
			if (!inProgress && message.getType() == 2) // stream type
			{
				// The old leftover comes first, then the new body, in one fresh buffer at offset
				// 0. For example, a 10-byte leftover plus a body with limit 30 gives a 40-byte
				// leftover.
				byte buffer[] = null;
				int bufferOffset = 0;
				int bufferLen = 0;

				if (sessionInfo.isLeftover())
				{
					RtmpLeftover leftover = sessionInfo.getLeftovers().get(0);
					bufferLen = leftover.len;
					buffer = leftover.buffer;
					bufferOffset = leftover.offset;

					sessionInfo.clearLeftover();
				}

				byte b[] = message.getBody().array();
				// Copies array positions 0 up to limit, so the body is taken as starting at the
				// front of its backing array.
				int len = message.getBody().limit();

				// append newly received buffer
				byte newBuffer[] = new byte[bufferLen + len];

				int offset = 0;
				if (buffer != null)
				{
					System.arraycopy(buffer, bufferOffset, newBuffer, offset, bufferLen);
					offset += bufferLen;
				}
				System.arraycopy(b, 0, newBuffer, offset, len);

				buffer = newBuffer;
				bufferLen = buffer.length;

				RtmpLeftover leftover = new RtmpLeftover();
				leftover.buffer = buffer;
				leftover.offset = 0;
				leftover.len = bufferLen;

				sessionInfo.addLeftover(leftover);
			}
		}

		if (inProgress)
		{
			// Protocols 38 and 39 select the tunnelling GET and POST paths; every other protocol
			// is plain RTSP. Message types other than 2 and 3 fall through the switch and are
			// ignored.
			int protocol = message.getProtocol();

			switch (message.getType())
			{
				case 2:
				{

					if (protocol == 38)
					{
						handleTunellingGET(ioSession, message, response);
					}
					else if (protocol == 39)
					{
						handleTunellingPOST(ioSession, message, response);
					}
					else
						RTSPRequestAdapter.decodeMessage(ioSession, message, response);
					return;
				}
				case 3:
				{
					if ((protocol == 38) || (protocol == 39))
						handleTunnelingIdle(ioSession, message, response);
					else
						RTSPRequestAdapter.handleIdle(ioSession, message, response);
					return;
				}
			}
		}
	}

	/**
	 * Parses as many complete messages from the buffer as it holds. Any leftover from the previous
	 * call is prepended first. A '$' byte starts an interleaved binary frame: channel byte, 16-bit
	 * big-endian length, then the payload. Anything else is parsed as a text request. Parsing
	 * stops at the first incomplete message or at a deferred request, and the unread tail becomes
	 * the next leftover.
	 */
	public static void decodeMessage(IoSession ioSession, RtmpRequestMessage message, RtmpResponseMessage response)
	{
		RtmpSessionInfo sessionInfo = message.getSessionInfo();
		byte b[] = message.getBody().array();
		int len = message.getBody().limit();

		int idx = 0;

		// process possible leftover data
		if (sessionInfo.isLeftover())
		{
			RtmpLeftover leftover = sessionInfo.getLeftovers().get(0);
			sessionInfo.clearLeftover();

			// append newly received buffer
			byte newBuffer[] = new byte[len + leftover.len];

			// append leftover buffer
			int offset = 0;

			System.arraycopy(leftover.buffer, leftover.offset, newBuffer, offset, leftover.len);
			offset += leftover.len;

			// append new buffer
			System.arraycopy(b, 0, newBuffer, offset, len);

			// use new buffer for decoding
			b = newBuffer;
			len = b.length;
		}

		do
		{
			if (b[idx] == '$')
			{
				// binary interleave data
				// there needs to be at least 4 bytes
				if (len - idx < 4)
					break;

				// Worked example: bytes 24 01 00 0A give channel 1 and binlen 10. The whole frame
				// needs 14 bytes, and idx advances by 14.
				int binlen = ((b[idx + 2] & 0xFF) << 8) + (b[idx + 3] & 0xFF);

				// 4 byte is the prefix length
				if (len - idx < (binlen + 4))
					break;

				// Frames on a channel with no registered handler are still consumed and simply
				// dropped.
				IRTPMessageHandler binaryHandler = sessionInfo.getRTPInterleaveHandler((b[idx + 1] & 0xFF));
				if (binaryHandler != null)
					binaryHandler.handleMessage(null, b, idx + 4, binlen);

				idx += (binlen + 4);
			}
			else
			{
				int[] len1len2 = null;

				// quickParseHeader yields two lengths whose sum is the full request size. A null
				// result means even the header is not yet complete.
				len1len2 = RTSPRequestMessage.quickParseHeader(b, idx, len - idx);
				if (len1len2 == null)
					break;

				// there need to be at least len1+len2 bytes available
				// otherwise the message is not complete
				if (len - idx < len1len2[0] + len1len2[1])
					break;

				// idx is advanced past the request before the defer check. The deferred request
				// was already stored as pending by handleMessage, so only the bytes after it are
				// kept as leftover.
				boolean defer = handleMessage(ioSession, message, response, false, false, b, idx, len1len2[0] + len1len2[1]);
				idx += (len1len2[0] + len1len2[1]);

				if (defer)
					break;
			}
		}
		while (idx < len);

		// The tail is copied into a fresh array, so the leftover does not hold on to the larger
		// decode buffer.
		if (idx < len)
		{
			// store leftovers for the next data buffer
			byte newBuffer[] = new byte[len - idx];
			System.arraycopy(b, idx, newBuffer, 0, len - idx);

			RtmpLeftover leftover = new RtmpLeftover();
			leftover.buffer = newBuffer;
			leftover.offset = 0;
			leftover.len = newBuffer.length;

			sessionInfo.addLeftover(leftover);
		}
	}

	/**
	 * Chooses the play or publish handler from a method class that sticks to the session. ANNOUNCE
	 * and RECORD switch it to publish; DESCRIBE and PLAY switch it to play. SETUP keeps the
	 * previous class and picks play only when none is set yet. Other methods leave it unchanged.
	 * So ANNOUNCE followed by SETUP authenticates SETUP with the publish handler. Returns null for
	 * a null session or while the class is still 0.
	 */
	private static IAuthenticateRTSP selectAuthenticateHandler(RTPSession rtpSession, int method)
	{
		IAuthenticateRTSP handler = null;

		if (rtpSession == null)
			return null;

		int lastAuthenticateMethod = rtpSession.getLastAuthenticateMethod();

		// 1 selects the play handler, 2 the publish handler
		switch (method)
		{
			case 2: // ANNOUNCE
				lastAuthenticateMethod = 2;
				break;
			case 7: // RECORD
				lastAuthenticateMethod = 2;
				break;
			case 1: // DESCRIBE
				lastAuthenticateMethod = 1;
				break;
			case 6: // PLAY
				lastAuthenticateMethod = 1;
				break;
			case 0: // unknown method
				WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(FileChunk.toString(36 - 14, "") + method);

				break;
			case 9: // SETUP
				if (lastAuthenticateMethod == 0)
				{
					lastAuthenticateMethod = 1;
				}
				break;
		}

		rtpSession.setLastAuthenticateMethod(lastAuthenticateMethod);

		switch (lastAuthenticateMethod)
		{
			case 2:
				handler = rtpSession.getAuthenticatePublishHandler();
				break;
			case 1:
				handler = rtpSession.getAuthenticatePlayHandler();
				break;
		}

		return handler;
	}

	/**
	 * Wraps one request slice, resolves its session and collects responses in one
	 * RTSPResponseMessages. OPTIONS skips session creation; OPTIONS and GET_PARAMETER skip
	 * authentication. Every other method must pass the selected handler before RTSPCore runs.
	 * Returns true only when the request asked to be deferred. Any exception is logged and counts
	 * as not deferred.
	 */
	public static boolean handleMessage(IoSession ioSession, RtmpRequestMessage message, RtmpResponseMessage response, boolean pending, boolean expired, byte b[], int offset, int len)
	{
		boolean defer = false;
		RTSPRequestMessage request = new RTSPRequestMessage(message, b, offset, len);
		RTSPResponseMessages responses = new RTSPResponseMessages(response);

		// A retried request past its timeout is flagged through setLastDefer. Requests coming from
		// decodeMessage always pass false here.
		request.setLastDefer(expired);

		try
		{
			int method = request.getMethod();

			RTPSession rtpSession = null;

			// Method 4 never creates a session, so OPTIONS can be answered before any session
			// exists.
			rtpSession = getSession(ioSession, request, method != 4);
			if (rtpSession != null)
			{
				if (rtpSession.isDebugRTSPSession())
					WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).info(FileChunk.toString(-27 - -57, "") + request.toString());
			}

			// OPTIONS and GET_PARAMETER need no authentication
			if ((method == 4) || (method == 3))
			{
				if (rtpSession != null)
				{
					RTPStream rtpStream = rtpSession.getRTSPStream();
					if (rtpStream != null)
					{
						rtpStream.touch();
					}
				}
				RTSPCore.options(rtpSession, request, responses);
			}
			else
			{
				String method_str = "";
				boolean authOK = true;

				IAuthenticateRTSP handler = selectAuthenticateHandler(rtpSession, method);

				if (handler != null)
				{
					authOK = handler.authenticateRTSP(rtpSession, request, responses);
				}
				else
				{
					// With no handler available, the request gets a 403 response that echoes its
					// CSeq and is not dispatched.
					authOK = false;
					RTPRequestStatus status = new RTPRequestStatus();
					RTSPStatics.setStatus(status, 403);

					RTSPResponseMessage nestedResponse = new RTSPResponseMessage();
					nestedResponse.setResponseCode(status.getResponseCode());
					nestedResponse.setResponseMessage(status.getResponseMessage());
					nestedResponse.setCSeq(request.getCSeq());

					responses.addMessage(nestedResponse);
				}

				if (authOK)
				{
					// The connect event is logged once per session with status 200, guarded by the
					// loggedConnect flag.
					if (!rtpSession.isLoggedConnect())
					{
						rtpSession.updateLoggingValues();
						WMSLoggerFactory.getLoggerObj(rtpSession.getAppInstance()).info(null, null, Base64.equals("", (63 * 45)), "", 200, rtpSession.getSessionId());
						rtpSession.clearLoggingValues();
						rtpSession.setLoggedConnect(true);
					}

					// Binds the worker thread to the session's application before dispatch, so the
					// RTSPCore calls run in that application's context.
					setThreadContext(rtpSession.getAppInstance());

					if (rtpSession != null)
					{
						RTPStream rtspStream = rtpSession.getRTSPStream();
						if (rtspStream != null)
							rtspStream.touch();
					}

					switch (method)
					{
						// An unrecognised method is only logged, and no response is added for it
						// here.
						case 0:
							method_str = request.getMethodString();
							WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(FileChunk.toString(530 / 154, "") + method_str);

							break;

						case 1:
							RTSPCore.describe(rtpSession, request, responses);
							break;
						case 9:
							RTSPCore.setup(rtpSession, request, responses);
							break;
						case 2:
							RTSPCore.announce(rtpSession, request, responses);
							break;

						case 3:
							RTSPCore.getParameter(rtpSession, request, responses);
							break;

						case 10:
							RTSPCore.setParameter(rtpSession, request, responses);
							break;

						case 6:
							RTSPCore.play(rtpSession, request, responses);
							break;

						case 7:
							RTSPCore.record(rtpSession, request, responses);
							break;

						case 5:
							RTSPCore.pause(rtpSession, request, responses);
							break;

						case 8:
							RTSPCore.redirect(rtpSession, request, responses);
							break;

						case 11:
							RTSPCore.teardown(rtpSession, request, responses);
							break;

						case 4:
							RTSPCore.options(rtpSession, request, responses);
							break;
					}
				}

			}

			// Deferral is checked after dispatch. A copy of exactly this request's bytes is stored
			// as pending, and its responses are not serialized now.
			if (request.isDefer())
			{
				message.getSessionInfo().setPendingRequest(message.clone(b, offset, len));

				defer = true;

				if (rtpSession != null && rtpSession.isDebugRTSPSession())
					WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).info(Base64.equals("", (35 * 49)));
			}
			else
			{
				// Responses are written only if at least one message was added.
				if (responses.getMessageCount() > 0)
				{
					if (rtpSession != null && rtpSession.isDebugRTSPSession())
						WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).info(Base64.equals("", (45 * 5)) + responses.toString());
						
					responses.serialize();
				}

			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(Base64.equals("", (90 - 40)) + e.toString());

			e.printStackTrace();
		}
		return defer;
	}

	/**
	 * Only VHostWorkerThread instances carry an application context; on any other thread this does
	 * nothing.
	 */
	public static void setThreadContext(IApplicationInstance appInstance)
	{
		Thread thread = Thread.currentThread();
		if (thread instanceof VHostWorkerThread)
		{
			((VHostWorkerThread) thread).setAppInstance(appInstance);
		}
	}

	/**
	 * Handles an idle tick on a plain RTSP connection that has a valid session with a media
	 * stream. It closes the socket when the session asks for client shutdown, or when the
	 * scheduled write bytes exceed the stream's maximum; a maximum of 0 or less disables the byte
	 * check. Otherwise it hands the idle tick to the stream and may send a keep-alive.
	 */
	public static void handleIdle(IoSession ioSession, RtmpRequestMessage message, RtmpResponseMessage response)
	{
		RTPSession rtpSession = getSessionNoCreate(message);

		if (rtpSession != null && rtpSession.isSessionValid())
		{
			RTPStream rtpStream = rtpSession.getRTSPStream();
			if (rtpStream != null)
			{
				IMediaStream mediaStream = rtpStream.getStream();
				if (mediaStream != null)
				{
					boolean shutdownClient = rtpSession.isShutdownClient();
					int maximumRTSPPendingWriteBytes = rtpStream.getRTSPMaximumPendingWriteBytes();

					if (shutdownClient || maximumRTSPPendingWriteBytes > 0)
					{
						int bufferedBytes = ioSession.getScheduledWriteBytes();
						// Example: with a maximum of 1,000,000 and 1,200,000 bytes scheduled, the
						// connection is closed. Each cause that applies is logged separately.
						if (shutdownClient || bufferedBytes > maximumRTSPPendingWriteBytes)
						{
							String contextStr = "";

							IApplicationInstance appInstance = rtpStream.getAppInstance();

							if (appInstance != null)
								contextStr += appInstance.getContextStr() + "";

							contextStr += mediaStream.getName();

							if (shutdownClient)
								WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(FileChunk.toString(-60 - -37, "") + rtpStream.getSession().getSessionId() + "" + contextStr + FileChunk.toString(19 * 3, ""));

							if (bufferedBytes > maximumRTSPPendingWriteBytes)
								WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(FileChunk.toString(63 * 3, "") + rtpStream.getSession().getSessionId() + "" + contextStr + FileChunk.toString(32 - -31, "") + bufferedBytes + "" + maximumRTSPPendingWriteBytes);

							try
							{
								ioSession.close();
							}
							catch (Exception e)
							{
								WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(FileChunk.toString(103 - 42, "") + e.toString());
							}

							// A session that came in through HTTP tunnelling also has every POST
							// leg of its tunnel closed, so no leg is left open after the socket
							// closes.
							String tunnelId = rtpSession.getRTSPTunnelingSessionId();
							if (tunnelId != null)
							{
								RTSPTunnelingSession tunnelingSession = rtpSession.getVHost().getRTPContext().getRTSPTunnelingSession(tunnelId);
								if (tunnelingSession != null)
									tunnelingSession.closeAllPOSTSessions();
							}
							return;
						}
					}

					// The write listener is attached to this response before stream.idle writes
					// into it.
					response.addResponseListener(rtpSession.getRTPWriteListener());
					rtpStream.idle(ioSession, response);

					WMSProperties props = mediaStream.getProperties();
					boolean enableKeepAlive = props.getPropertyBoolean(Base64.equals("", (60 - -55)), false);
					if (enableKeepAlive)
					{
						long now = System.currentTimeMillis();
						Long lastSend = props.getPropertyLong(Base64.equals("", (541 / 125)), -1L);
						// A value of -1 means no timestamp is stored yet, so the current time is
						// only recorded. Later ticks send a keep-alive once 10000 ms have passed:
						// last 5000, now 15000 gives 10000 ≥ 10000, so it sends and stores 15000.
						if (lastSend == -1)
						{
							props.setProperty(FileChunk.toString(-47 - 1, ""), new Long(now));
						}
						else if ((now - lastSend) >= 10000)
						{
							props.setProperty(Base64.equals("", (38 - 11)), new Long(now));
							try
							{
								RTSPResponseMessage nestedResponse = new RTSPResponseMessage();
								// The keep-alive carries CSeq -1 and the session id, and goes out
								// through the same response object.
								nestedResponse.setCSeq(-1);
								if (rtpSession != null)
									nestedResponse.setSession(rtpSession.getSessionId());

								RTSPResponseMessages responses = new RTSPResponseMessages(response);
								responses.addMessage(nestedResponse);

								if (responses.getMessageCount() > 0)
								{
									responses.serialize();
								}
							}
							catch (Exception e)
							{
								WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(FileChunk.toString(29 * 5, "")
										+ e.toString());
								e.printStackTrace();
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Reads the connection's session info from a socket attribute. Tunnel GET and POST legs are
	 * closed through their tunnel session. A plain connection has its RTP session shut down
	 * through the RTP context. Nothing happens when the info, the id or the session is missing.
	 */
	public static void closeSession(IVHost vhost, IoSession ioSession)
	{
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo) ioSession.getAttribute(FileChunk.toString(4 + 65, ""));
		if (sessionInfo != null)
		{
			int protocol = sessionInfo.getProtocol();
			if (protocol == 38)
			{
				closeTunellingGET(vhost, ioSession);
			}
			else if (protocol == 39)
			{
				closeTunellingPOST(vhost, ioSession);
			}
			else
			{
				String connectionId = sessionInfo.getRTSPSessionId();
				if (connectionId != null)
				{
					RTPContext rtpContext = vhost.getRTPContext();
					RTPSession rtpSession = rtpContext.getSessions().getSession(connectionId);
					if (rtpSession != null)
						rtpContext.shutdownRTPSession(rtpSession);
				}
			}
		}
	}

	/**
	 * Builds the key as a copy of ModuleConnect.emptyBytes, with each byte XORed with a byte of a
	 * BigInteger from MediaStreamBase.sinfo at index (i + 11) modulo its length. With 20 source
	 * bytes, key[12] uses byte (12 + 11) % 20 = 3. The key is then passed to the connection
	 * counter's accept under the vhost write lock and returned.
	 */
	private static byte[] acceptConnection2(IApplicationInstance appInstance, RTPSession rtpSession)
	{
		byte[] key = new byte[ModuleConnect.emptyBytes.length];
		System.arraycopy(ModuleConnect.emptyBytes, 0, key, 0, ModuleConnect.emptyBytes.length);

		BigInteger sInfo = (BigInteger) MediaStreamBase.sinfo.get(Base64.equals("", (7 * 55)));
		byte[] sinfoBytes = sInfo.toByteArray();
		for (int i = 0; i < key.length; i++)
		{
			key[i] = (byte) (key[i] ^ sinfoBytes[(i + 11) % sinfoBytes.length]);
		}

		WMSReadWriteLock lock = appInstance.getVHost().getApplicationLock();
		lock.writeLock().lock();

		try
		{
			appInstance.getConnectionCounter().acceptConnection(rtpSession.getConnectionHolder(), key);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(Base64.equals("", (35 * 5)) + e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
		return key;
	}

	/**
	 * Same key construction as acceptConnection2, but it calls the counter's reject with the given
	 * reason. Errors are logged and the key is still returned.
	 */
	private static byte[] rejectConnection2(IApplicationInstance appInstance, RTPSession rtpSession, int reason)
	{
		byte[] key = new byte[ModuleConnect.emptyBytes.length];
		System.arraycopy(ModuleConnect.emptyBytes, 0, key, 0, ModuleConnect.emptyBytes.length);

		BigInteger sInfo = (BigInteger) MediaStreamBase.sinfo.get(FileChunk.toString(-48 - -30, ""));
		byte[] sinfoBytes = sInfo.toByteArray();
		for (int i = 0; i < key.length; i++)
		{
			key[i] = (byte) (key[i] ^ sinfoBytes[(i + 11) % sinfoBytes.length]);
		}

		WMSReadWriteLock lock = appInstance.getVHost().getApplicationLock();
		lock.writeLock().lock();

		try
		{
			appInstance.getConnectionCounter().rejectConnection(rtpSession.getConnectionHolder(), reason, key);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(FileChunk.toString(-61 - 13, "") + e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
		return key;
	}

	/**
	 * Asks the connection counter, under the vhost write lock, whether a new connection may be
	 * added, passing a fresh copy of emptyBytes. Returns that array on acceptance and null
	 * otherwise. An exception counts as refusal.
	 */
	private static byte[] validateConnection(IApplicationInstance appInstance, RTPSession rtpSession)
	{
		boolean canAccept = false;

		byte[] key = new byte[ModuleConnect.emptyBytes.length];

		System.arraycopy(ModuleConnect.emptyBytes, 0, key, 0, ModuleConnect.emptyBytes.length);

		WMSReadWriteLock lock = appInstance.getVHost().getApplicationLock();
		lock.writeLock().lock();

		try
		{
			canAccept = appInstance.getConnectionCounter().validateNewConnection(rtpSession.getConnectionHolder(), key);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(FileChunk.toString(59 - -55, "") + e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}

		if (canAccept)
			return key;
		else
			return null;
	}

	/**
	 * Recomputes an expected value per byte by XORing emptyBytes with two sinfo values at rotating
	 * offsets 3, 8, 2 and 1. It compares only the first emptyBytes.length bytes, so checkKey must
	 * be at least that long. The first mismatching byte is logged, and the JVM exits with status
	 * 1.
	 */
	private static void verifyConnectionKey(byte[] checkKey)
	{
		byte[] key = new byte[ModuleConnect.emptyBytes.length];
		System.arraycopy(ModuleConnect.emptyBytes, 0, key, 0, ModuleConnect.emptyBytes.length);

		BigInteger sInfo = (BigInteger) MediaStreamBase.sinfo.get(Base64.equals("", (205 / 48)));
		BigInteger sInfo2 = (BigInteger) MediaStreamBase.sinfo.get(FileChunk.toString(862 / 170, ""));

		byte[] sinfoBytes = sInfo.toByteArray();
		byte[] sinfoBytes2 = sInfo2.toByteArray();

		for (int i = 0; i < ModuleConnect.emptyBytes.length; i++)
		{
			key[i] = (byte) (key[i] ^ sinfoBytes2[(i + 3) % sinfoBytes2.length]);
			key[i] = (byte) (key[i] ^ sinfoBytes[(i + 8) % sinfoBytes.length]);
			key[i] = (byte) (key[i] ^ sinfoBytes2[(i + 2) % sinfoBytes2.length]);
			key[i] = (byte) (key[i] ^ sinfoBytes[(i + 1) % sinfoBytes.length]);
			if (key[i] != checkKey[i])
			{
				WMSLoggerFactory.getLogger(null).error(Base64.equals("", (13 * 57)) + checkKey[i] + "" + key[i]);
				System.exit(1);
			}
		}

	}

	/**
	 * The expected byte is emptyBytes[i] XOR sinfo byte (i + 11) XOR second sinfo byte (i + 8). On
	 * the first mismatch it logs the index, both bytes, the intermediate values and all array
	 * lengths, then exits the JVM with status 1.
	 */
	private static void verifyConnectionKeyWithLogging(byte[] checkKey)
	{
		byte[] key = new byte[ModuleConnect.emptyBytes.length];
		System.arraycopy(ModuleConnect.emptyBytes, 0, key, 0, ModuleConnect.emptyBytes.length);

		BigInteger sInfo = (BigInteger) MediaStreamBase.sinfo.get(FileChunk.toString(27 + 59, ""));
		BigInteger sInfo2 = (BigInteger) MediaStreamBase.sinfo.get(Base64.equals("", (1582 / 229)));

		byte[] sinfoBytes = sInfo.toByteArray();
		byte[] sinfoBytes2 = sInfo2.toByteArray();

		String str0 = "";

		for (int i = 0; i < ModuleConnect.emptyBytes.length; i++)
		{
			byte b = key[i];

			key[i] = (byte) (key[i] ^ sinfoBytes[(i + 11) % sinfoBytes.length]);

			byte b1 = key[i];
			key[i] = (byte) (key[i] ^ sinfoBytes2[(i + 8) % sinfoBytes2.length]);

			byte b2 = key[i];

			if (checkKey[i] != key[i])
			{
				str0 += i + FileChunk.toString(5 * 39, "") + checkKey[i] + Base64.equals("", (1511 / 243)) + key[i] + FileChunk.toString(-23 - 6, "") + b + "" + b1 + "" + b2 + "" + Base64.equals("", (54 - 23)) + sinfoBytes.length + ""
						+ sinfoBytes2.length + FileChunk.toString(23 - 26, "") + checkKey.length + "" + ModuleConnect.emptyBytes.length + "" + key.length + "";
				WMSLoggerFactory.getLogger(null).error(FileChunk.toString(29 * 9, "") + str0);
				System.exit(1);
			}

		}
	}

	/**
	 * Closes the POST leg of this socket's tunnel session. It does nothing if the connection has
	 * no tunnel id or the tunnel is no longer registered. The session info attribute is
	 * dereferenced directly, so it must already be set.
	 */
	public static void closeTunellingPOST(IVHost vhost, IoSession ioSession)
	{
		RTPContext rtpContext = vhost.getRTPContext();
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo) ioSession.getAttribute(FileChunk.toString(110 + 108, ""));
		String tunnelSessionId = sessionInfo.getRTSPTunnelingSessionId();
		if (tunnelSessionId == null)
			return;
		RTSPTunnelingSession tunnelSession = rtpContext.getRTSPTunnelingSession(tunnelSessionId);
		if (tunnelSession == null)
			return;
		tunnelSession.closeSessionPOST(vhost, ioSession);
	}

	/**
	 * Same as closeTunellingPOST, but closes the GET leg.
	 */
	public static void closeTunellingGET(IVHost vhost, IoSession ioSession)
	{
		RTPContext rtpContext = vhost.getRTPContext();
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo) ioSession.getAttribute(FileChunk.toString(401 / 98, ""));
		String tunnelSessionId = sessionInfo.getRTSPTunnelingSessionId();
		if (tunnelSessionId == null)
			return;
		RTSPTunnelingSession tunnelSession = rtpContext.getRTSPTunnelingSession(tunnelSessionId);
		if (tunnelSession == null)
			return;
		tunnelSession.closeSessionGET(vhost, ioSession);
	}

	/**
	 * Opens the GET leg of an HTTP tunnel. It takes the tunnel id from the connection or derives
	 * it from the request, creates and registers a new tunnel session, makes this socket its
	 * response leg, and writes a header block containing release info and the current formatted
	 * date. If no id can be derived, the socket is closed and nothing is written.
	 */
	public static void handleTunellingGET(IoSession ioSession, RtmpRequestMessage message, RtmpResponseMessage response)
	{
		String lastModifiedStr = FastDateFormat.getInstance(FileChunk.toString(29 - 23, ""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale).format(new Date());

		StringBuffer headerStr = new StringBuffer();
		headerStr.append(FileChunk.toString(24 - -1, ""));
		headerStr.append(FileChunk.toString(-35 - 61, "") + ReleaseInfo.getProject() + " " + ReleaseInfo.getVersion() + Base64.equals("", (59 * 61)) + ReleaseInfo.getBuildNumber() + Base64.equals("", (59 * 15)));
		headerStr.append(FileChunk.toString(3 * 53, ""));
		headerStr.append(Base64.equals("", (-49 - -56)) + lastModifiedStr + FileChunk.toString(795 / 130, ""));
		headerStr.append(Base64.equals("", (21 - 37)));
		headerStr.append(FileChunk.toString(51 * 3, ""));
		headerStr.append(Base64.equals("", (22 - 21)));

		RTPContext rtpContext = message.getVHost().getRTPContext();
		RtmpSessionInfo sessionInfo = message.getSessionInfo();

		String tunnelSessionId = sessionInfo.getRTSPTunnelingSessionId();
		if (tunnelSessionId == null)
		{
			tunnelSessionId = RTSPTunnelingSession.requestToSessionId(rtpContext, ioSession, message);
			if (tunnelSessionId == null)
			{
				ioSession.close();
				return;
			}
			sessionInfo.setRTSPTunnelingSessionId(tunnelSessionId);
		}
		// A new tunnel session object is created on every GET, even when the connection already
		// had a tunnel id.
		RTSPTunnelingSession tunnelSession = new RTSPTunnelingSession(rtpContext, tunnelSessionId);
		rtpContext.putRTSPTunnelingSession(tunnelSessionId, tunnelSession);
		tunnelSession.setResponseSession(ioSession);

		try
		{
			response.getOutputStream().write(headerStr.toString().getBytes());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.equals("", (32 - -49)) + e.toString());
		}
	}

	/**
	 * Joins a POST leg to a tunnel that a GET has already registered, closing the socket if no id
	 * can be derived or no tunnel is registered. newTunnelSession is true only when the id was
	 * first derived on this call, and it is passed to the tunnel's handleMessage.
	 */
	public static void handleTunellingPOST(IoSession ioSession, RtmpRequestMessage message, RtmpResponseMessage response)
	{
		RTPContext rtpContext = message.getVHost().getRTPContext();
		RtmpSessionInfo sessionInfo = message.getSessionInfo();
		boolean newTunnelSession = false;
		String tunnelSessionId = sessionInfo.getRTSPTunnelingSessionId();

		if (tunnelSessionId == null)
		{
			tunnelSessionId = RTSPTunnelingSession.requestToSessionId(rtpContext, ioSession, message);
			if (tunnelSessionId == null)
			{
				ioSession.close();
				WMSLoggerFactory.getLogger(null).warn(Base64.equals("", (37 * 45)));
				return;
			}
			sessionInfo.setRTSPTunnelingSessionId(tunnelSessionId);
			newTunnelSession = true;
		}

		RTSPTunnelingSession tunnelSession = rtpContext.getRTSPTunnelingSession(tunnelSessionId);
		if (tunnelSession == null)
		{
			ioSession.close();
			WMSLoggerFactory.getLogger(null).warn(Base64.equals("", (47 - 40)) + tunnelSessionId);
			return;
		}

		tunnelSession.handleMessage(ioSession, message, response, newTunnelSession);
	}

	/**
	 * Forwards idle ticks on tunnel legs to their tunnel session, and returns silently when there
	 * is no tunnel id or registered tunnel.
	 */
	public static void handleTunnelingIdle(IoSession ioSession, RtmpRequestMessage message, RtmpResponseMessage response)
	{
		RTPContext rtpContext = message.getVHost().getRTPContext();
		RtmpSessionInfo sessionInfo = message.getSessionInfo();
		String tunnelSessionId = sessionInfo.getRTSPTunnelingSessionId();
		if (tunnelSessionId == null)
			return;
		RTSPTunnelingSession tunnelSession = rtpContext.getRTSPTunnelingSession(tunnelSessionId);
		if (tunnelSession == null)
			return;
		tunnelSession.handleIdle(ioSession, message, response);
	}
}
