/*
 * Handles RTSP requests by turning each method into changes on an RTPSession and its RTPStream,
 * then into a reply added to the outgoing RTSPResponseMessages. Each handler first calls the
 * session's matching on-method hook and, in most handlers, stops the normal work when the hook
 * leaves the session invalid. Streams are made by createRTSPStream: describe makes them in mode 1,
 * announce in mode 2 from the request body, and setup in mode 0. Setup, play, pause, record and
 * teardown later find the stream again through session.getRTSPStream. When the request status is
 * not good in describe, announce or setup, the session is invalidated and shut down, and the
 * response is flagged to close.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPStreamPlayResult;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtp.model.RTPUrl;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.util.RTPUtils;

import java.util.ArrayList;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;

public class RTSPCore
{
	public static final String HEADER_SESSION  = "" ;
	public static final String HEADER_CONTEXT = "";
    public static final String HEADER_PUBLIC  = ""; 
    public static final String HEADER_USERAGENT = "";
    public static final String HEADER_TRANSPORT = "";
    
    /**
     * Builds the RTPStream for the request URL and binds it to the session. The mode is stored on
     * the stream, and setup later plays the track when it is 1 and records it otherwise. A
     * non-null announceSdp makes the stream decode its description from that text instead of
     * starting empty. If the alias lookup fails, the stream is left unnamed, the status becomes
     * 404 and the session is invalidated. On an exception, whatever was assigned so far is
     * returned, which may be null.
     */
    private static RTPStream createRTSPStream(RTPRequestStatus requestStatus, RTPSession session, RTSPRequestMessage message, RTSPResponseMessages response, int mode, String announceSdp)
    {
    	RTPStream stream = null;
    	
		try
		{
			RTPUrl rtpUrl = RTSPRequestAdapter.getRTPUrl(message, false);
			String rtpUrlId = rtpUrl.getUrlId();
			
			RTPContext rtpContext = message.getVHost().getRTPContext();
			// With no announced description the stream starts empty. With one, RTPUtils builds the
			// stream from that text for the same context and URL id.
			if (announceSdp == null)
				stream = new RTPStream(rtpContext, rtpUrlId);
			else
				stream = RTPUtils.decodeStreamInfo(rtpContext, rtpUrlId, announceSdp);
			
			// The client's IP address from the WMS session info becomes the stream's out host.
			String ipAddress=message.getWMSSessionInfo().getIpAddress();
			
			stream.setRTSP(true);
			stream.setMode(mode);
			stream.setOutHost(ipAddress);
			
			// The stream is bound before alias resolution, so the session holds it even when the
			// lookup below rejects the request.
			session.addRTSPStream(stream);
			
			// Keeps a host already set on the stream and falls back to the URL's host only when
			// none is set.
			if (stream.getHost() == null)
				stream.setHost(rtpUrl.getHost());
	
			stream.setAppName(rtpUrl.getAppName());
			stream.setAppInstanceName(rtpUrl.getAppInstanceName());
			String qstr=rtpUrl.getQueryStr();
	
			String streamName=rtpUrl.getStreamName();
			
			String secureTokenTag=Base64.equals("", 17 * 35); 
			
			//check is stream name alias is configured
			String aliasName=((ApplicationInstance)session.getAppInstance()).internalResolvePlayAlias(streamName,session); 
	
			if (aliasName == null)
			{
				RTSPStatics.setStatus(requestStatus, 404);
				session.setSessionValid(false);
			}
			else
			{
				// Index 0 of the split alias becomes both the stream name and its logging name,
				// and index 1 becomes the stream extension.
				String streamNameAliasSplit[]=ModuleUtils.decodeStreamExtension(aliasName,secureTokenTag);
				String aliasStreamName=streamNameAliasSplit[0];
				String aliasStreamExt=streamNameAliasSplit[1];

				stream.setStreamName(aliasStreamName);
				stream.setStreamNameLogging(aliasStreamName);
				stream.setStreamExt(aliasStreamExt);
				stream.setStreamQueryStr(qstr);
				// createStream writes into the caller's status object, so a failure here reaches
				// the caller's isGood check.
				stream.createStream(requestStatus);
			}
	
		}
		catch (Exception e)
		{
			// The exception is logged and printed, and the method still returns the stream
			// reference it holds, possibly null.
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.equals("", 114 / 38)+e.toString()); //$NON-NLS-1$
			e.printStackTrace();
		}

		return stream;
    }
    
	/**
	 * Handles DESCRIBE. It reuses the stream already bound to the session or creates one in mode
	 * 1. It then either sends a redirect, defers the request, or replies with the stream's SDP as
	 * the body.
	 */
	public static void describe(RTPSession session, RTSPRequestMessage message, RTSPResponseMessages response)
	{
		try
		{
			RTPRequestStatus requestStatus = new RTPRequestStatus();
			String sdp = null;
			ArrayList<String> lockedLiveStreams = null;
			RTPStream stream = null;
			boolean isDefer = false;
			IApplicationInstance appInstance = null;
			// This header value is kept for the redirect log line and for deriving the content
			// base further down.
			String contextPath = message.getHeader(FileChunk.toString(676 / 157, ""));		
			stream = session.getRTSPStream();
			if (stream == null)
				stream = createRTSPStream(requestStatus, session, message, response, 1, null);
			
			if (session != null)
			{
				// The hook runs after the stream exists, and the validity and redirect checks
				// below read what it left on the session.
				session.onDescribe(message,response);
				
				if (!session.isSessionValid())
				{
					RTSPStatics.setStatus(requestStatus, 403);
				}
				else if (session.isRedirectSession())
				{
					// The redirect status code, optional message and optional URL all come from
					// the session. isDefer stays false on this path, so the describe reply below
					// is added after this one with the same status code.
					RTSPStatics.setStatus(requestStatus, session.getRedirectSessionCode());

					RTSPResponseMessage redirectResponse = new RTSPResponseMessage();

					redirectResponse.setResponseCode(requestStatus.getResponseCode());
					String responseStr = session.getRedirectSessionMessage();
					if (responseStr != null)
						redirectResponse.setResponseMessage(responseStr);
					redirectResponse.setCSeq(message.getCSeq());
					redirectResponse.setHeader(Base64.equals("", 284 / 59),""); //$NON-NLS-1$
					String redirectURL = session.getRedirectSessionURL();
					if (redirectURL != null)
					{
						redirectResponse.setHeader(FileChunk.toString(1286 / 202, ""),redirectURL);
					}
					if (session != null)
						redirectResponse.setSession(session.getSessionId());
					response.addMessage(redirectResponse);
					
					WMSLoggerFactory.getLogger(RTSPCore.class).info(Base64.equals("", 58 - 42)+contextPath+FileChunk.toString(-28 - -64, "")+responseStr+""+session.getRedirectSessionCode()+Base64.equals("", 1016 / 223)+redirectURL); //$NON-NLS-1$
					
				}
				else
				{
					// The list holds only this stream's name. It is passed to lockRepeaterStreams
					// before the application instance is checked.
					lockedLiveStreams=new ArrayList<String>();
	
					lockedLiveStreams.add(stream.getStreamName());
					stream.lockRepeaterStreams(lockedLiveStreams);
									
					appInstance=stream.getAppInstance();
	
					// A stream whose application instance cannot be found gets status 403 and
					// invalidates the session.
					if (appInstance == null)
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).warn(FileChunk.toString(23 * 15, "")+stream.getAppName()+FileChunk.toString(713 / 208, "")); //$NON-NLS-1$
						RTSPStatics.setStatus(requestStatus, 403);
						session.setSessionValid(false);
					}
					else
					{	
						if (session != null)
							session.setDescribe(true);
						// SDP is produced only when the publish stream is ready or this is the
						// last deferred pass. For example, on a first pass with the stream not
						// ready and isLastDefer false, isDefer becomes true and no reply is built.
						// A pass with isLastDefer true describes whatever the stream has.
						if (message.isLastDefer() || stream.isPublishStreamReady())
						{
							sdp=stream.describe(session, requestStatus);
							if (sdp != null && session.isDebugRTSPSession())
								WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).info(Base64.equals("", 31 * 53)+sdp); //$NON-NLS-1$
						}
						else
						{
							isDefer=true;
						}
					}
				}
			}
			
			// Any failure status drops the SDP so no body is sent, shuts the session down and
			// flags the response to close the connection. The describe reply is still added with
			// the failure code.
			if (!requestStatus.isGood())
			{
				session.setSessionValid(false);
				session.shutdown(requestStatus);
				response.setIsDidClose(true);
				sdp = null;
			}

			// A deferred request only gets the flag on the message. No reply is added on this
			// pass.
			if (isDefer)
			{
				message.setDefer(true);
			}
			else
			{			
				RTSPResponseMessage describeResponse = null;
	
				describeResponse = new RTSPResponseMessage();
																	
				describeResponse.setResponseCode(requestStatus.getResponseCode());
				describeResponse.setResponseMessage(requestStatus.getResponseMessage());
				describeResponse.setCSeq(message.getCSeq());
				describeResponse.setHeader(FileChunk.toString(118 + 126, ""),""); //$NON-NLS-1$
	
	  			Date curdate=new Date();

				// The time is formatted with the system default time zone and locale, and the same
				// string is written into two headers.
				String dateStr = FastDateFormat.getInstance(Base64.equals("", -56 - -41), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale).format(curdate);

				describeResponse.setHeader(Base64.equals("", -54 - -38), dateStr); 
				describeResponse.setHeader(FileChunk.toString(35 * 63, ""),dateStr);
				describeResponse.setHeader(Base64.equals("", 23 + 87),""); //$NON-NLS-1$
				
				String contentBaseURIStr = null;
				// A content base is derived only when the header value contains the searched text.
				// The value is trimmed, cut at the found index when that index is not negative,
				// and given the suffix when it does not already end with it.
				if (contextPath != null && contextPath.indexOf(FileChunk.toString(902 / 225, "")) >= 0) //$NON-NLS-1$
				{
					contentBaseURIStr = contextPath.trim();
					int queryStart = contentBaseURIStr.indexOf(""); //$NON-NLS-1$
					if (queryStart >= 0)
						contentBaseURIStr = contentBaseURIStr.substring(0, queryStart);
					
					if (!contentBaseURIStr.endsWith("")) //$NON-NLS-1$
						contentBaseURIStr = contentBaseURIStr + ""; //$NON-NLS-1$
				}
				
				if (contentBaseURIStr != null)
					describeResponse.setHeader(Base64.equals("", 934 / 196), contentBaseURIStr);

				if (session != null)
					describeResponse.setSession(session.getSessionId());

				// The SDP text is written as the reply body using the platform default charset. A
				// write failure is only logged, and the reply is still added.
				if (sdp != null)
				{
					try
					{								
						describeResponse.getOutputStream().write(sdp.getBytes());
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.toString(-45 - -60, "")+e.toString()); //$NON-NLS-1$
					}
				}
							
				response.addMessage(describeResponse);
	
				// Logging values are set on the session just before this log entry and cleared
				// right after. The announce, pause, play and record handlers use the same pattern.
				if (session.isSessionValid())
				{
					session.updateLoggingValues();
					WMSLoggerFactory.getLoggerObj(appInstance).info(null, null,Base64.equals("", 1328 / 212), "",200,session.getSessionId()); //$NON-NLS-1$ //$NON-NLS-2$
					session.clearLoggingValues();
				}		
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.equals("", 47 * 13)+e.toString()); //$NON-NLS-1$
			e.printStackTrace();
		}
	}	
	
	/**
	 * Handles ANNOUNCE, in which the client describes a stream it will send. The request body is
	 * used as the stream description, and the stream is created in mode 2, so a later setup
	 * records its tracks rather than playing them.
	 */
	public static void announce(RTPSession session, RTSPRequestMessage message, RTSPResponseMessages response)
	{
		try
		{
	
			IApplicationInstance appInstance=null;
			RTPStream stream=null;
			RTPRequestStatus requestStatus = new RTPRequestStatus();
			boolean sessionRejected = false;
	
			if (session != null)
			{
				session.onAnnounce(message,response);
				
				if (!session.isSessionValid())
				{
					RTSPStatics.setStatus(requestStatus, 403);
					sessionRejected = true;
				}
			}
			
			if (!sessionRejected)
			{
				RTPContext rtpContext = message.getVHost().getRTPContext();

				// A missing body gives null here, and createRTSPStream then starts an empty stream
				// instead of decoding one.
				String announceSdp = message.getBodyAsString();

				if (announceSdp != null && session.isDebugRTSPSession())
					WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).info(Base64.equals("", 15 * 29)+announceSdp); //$NON-NLS-1$

				stream = createRTSPStream(requestStatus, session, message, response, 2, announceSdp);

				// With no session, the stream is parked in the RTP context, where setup can take
				// it back with uncacheRTPStream. With a session, it is added again;
				// createRTSPStream has already added it once.
				if (session == null)
					rtpContext.cacheRTPStream(stream);
				else
					session.addRTSPStream(stream);

				appInstance=stream.getAppInstance();

				// A stream with no resolvable application instance gets status 403 and invalidates
				// the session.
				if (appInstance == null)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).warn(Base64.equals("", 958 / 147)+stream.getAppName()+Base64.equals("", 784 / 157)); //$NON-NLS-1$
					RTSPStatics.setStatus(requestStatus, 403);
					session.setSessionValid(false);
				}
				else
				{			
					if (session != null)
						session.setAnnounce(true);
	
					// The stream's announce step writes its outcome into requestStatus, which the
					// failure check below reads.
					stream.announce(requestStatus);
					if (session.isSessionValid())
					{
						session.updateLoggingValues();
						WMSLoggerFactory.getLoggerObj(appInstance).info(null, null,Base64.equals("", -58 - 28), "",200,session.getSessionId()); //$NON-NLS-1$ //$NON-NLS-2$
						session.clearLoggingValues();
					}						
				}
			}
			
			if (!requestStatus.isGood())
			{
				session.setSessionValid(false);
				session.shutdown(requestStatus);
				response.setIsDidClose(true);
			}
			
			// The reply is added even after a failure and carries whatever code and message the
			// status holds.
			RTSPResponseMessage announceResponse=new RTSPResponseMessage();
			
			announceResponse.setResponseCode(requestStatus.getResponseCode());
			announceResponse.setResponseMessage(requestStatus.getResponseMessage());
			announceResponse.setCSeq(message.getCSeq());
			announceResponse.setHeader(Base64.equals("", 27 - -64),""); //$NON-NLS-1$
			if (session != null)
				announceResponse.setSession(session.getSessionId());
			response.addMessage(announceResponse);		
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.toString(582 / 153, "")+e.toString()); //$NON-NLS-1$
			e.printStackTrace();
		}
	}
	
	/**
	 * Handles GET_PARAMETER by running only the session hook. While the session stays valid, it
	 * replies with the CSeq, one fixed header and the session id. When the hook invalidates the
	 * session, the method returns without adding a reply.
	 */
	public static void getParameter(RTPSession session, RTSPRequestMessage message, RTSPResponseMessages response)
	{
		try
		{
			RTPRequestStatus requestStatus = new RTPRequestStatus();
	
			if (session != null)
			{
				session.onGetParameter(message,response);
				
				if (!session.isSessionValid())
				{
					RTSPStatics.setStatus(requestStatus, 403);
					return;
				}
			}
	
			RTSPResponseMessage getParameterResponse=new RTSPResponseMessage();
			getParameterResponse.setCSeq(message.getCSeq());
			getParameterResponse.setHeader(Base64.equals("", 38 - -35),""); //$NON-NLS-1$
			if (session != null)
				getParameterResponse.setSession(session.getSessionId());
			response.addMessage(getParameterResponse);		
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.equals("", -16 - -48)+e.toString()); //$NON-NLS-1$
			e.printStackTrace();
		}
	}		
	
	/**
	 * Handles SET_PARAMETER the same way as getParameter: it runs the hook, replies while the
	 * session is valid, and returns without a reply otherwise.
	 */
	public static void setParameter(RTPSession session, RTSPRequestMessage message, RTSPResponseMessages response)
	{
		try
		{
			RTPRequestStatus requestStatus = new RTPRequestStatus();
	
			if (session != null)
			{
				session.onSetParameter(message,response);
				
				if (!session.isSessionValid())
				{
					RTSPStatics.setStatus(requestStatus, 403);
					return;
				}
			}
	
			RTSPResponseMessage setParameterResponse=new RTSPResponseMessage();
			setParameterResponse.setCSeq(message.getCSeq());
			setParameterResponse.setHeader(Base64.equals("", 5 * 37),""); //$NON-NLS-1$
			if (session != null)
				setParameterResponse.setSession(session.getSessionId());
			response.addMessage(setParameterResponse);		
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.equals("", 73 - 28)+e.toString()); //$NON-NLS-1$
			e.printStackTrace();
		}
	}	
	
	/**
	 * Handles OPTIONS by running the hook and replying with the CSeq, the session id and three
	 * fixed headers. It adds no reply when the hook invalidates the session.
	 */
	public static void options(RTPSession session, RTSPRequestMessage message, RTSPResponseMessages response)
	{
		try
		{
			RTPRequestStatus requestStatus = new RTPRequestStatus();
	
			if (session != null)
			{
				session.onOptions(message,response);
				
				if (!session.isSessionValid())
				{
					RTSPStatics.setStatus(requestStatus, 403);
					return;
				}
			}
	
			RTSPResponseMessage optionsResponse=new RTSPResponseMessage();
			optionsResponse.setCSeq(message.getCSeq());
			optionsResponse.setHeader(FileChunk.toString(81 - 30, ""),""); //$NON-NLS-1$
			if (session != null)
				optionsResponse.setSession(session.getSessionId());
	
			optionsResponse.setHeader(FileChunk.toString(-91 + 113, ""),""); //$NON-NLS-1$
	
			
			optionsResponse.setHeader(Base64.equals("", 102 + 13),""); //$NON-NLS-1$
	
			
			response.addMessage(optionsResponse);		
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.toString(13 + 36, "")+e.toString()); //$NON-NLS-1$
			e.printStackTrace();
		}
	}		

	/**
	 * Handles PAUSE on the stream bound to the session. The reply carries the status that
	 * stream.pause set, or the default or 403 status when no pause ran.
	 */
	public static void pause(RTPSession session, RTSPRequestMessage message, RTSPResponseMessages response)
	{
		try
		{
			message.getTrackId();
			RTPStream stream = null;
			IApplicationInstance appInstance=null;
			RTPRequestStatus requestStatus = new RTPRequestStatus();
			boolean sessionRejected = false;
	
			if (session != null)
			{
				session.onPause(message,response);
				
				if (!session.isSessionValid())
				{
					RTSPStatics.setStatus(requestStatus, 403);
					sessionRejected = true;
				}
			}
			
			if (!sessionRejected)
			{
				// Without a bound stream, only a warning carrying the header value is logged, and
				// the reply below still goes out with the default status.
				stream = session.getRTSPStream();
				if (stream == null)
				{
					String contextPath = message.getHeader(FileChunk.toString(356 / 62, ""));
					WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.toString(441 / 119, "")+contextPath); //$NON-NLS-1$
				}
				else
				{
					appInstance=stream.getAppInstance();
					stream.pause(requestStatus);
				}
			}
	
			RTSPResponseMessage pauseResponse=new RTSPResponseMessage();
			pauseResponse.setResponseCode(requestStatus.getResponseCode());
			pauseResponse.setResponseMessage(requestStatus.getResponseMessage());
			pauseResponse.setCSeq(message.getCSeq());
			pauseResponse.setHeader(Base64.equals("", 316 / 68),""); //$NON-NLS-1$
			pauseResponse.setSession(session.getSessionId());
			response.addMessage(pauseResponse);	
			if (session.isSessionValid())
			{
				session.updateLoggingValues();
				WMSLoggerFactory.getLoggerObj(appInstance).info(null, null,FileChunk.toString(65 + 10, ""), "",200,session.getSessionId()); //$NON-NLS-1$ //$NON-NLS-2$
				session.clearLoggingValues();
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.equals("", 92 + 107)+e.toString()); //$NON-NLS-1$
			e.printStackTrace();
		}
	}	

	/**
	 * Handles PLAY. It reads the requested range, lets the stream play it, attaches the stream to
	 * the WMS session, and reports back the range the stream actually used.
	 */
	public static void play(RTPSession session, RTSPRequestMessage message, RTSPResponseMessages response)
	{
		try
		{			
			message.getTrackId();
			RTPStream stream = null;
			IApplicationInstance appInstance = null;
			RTPRequestStatus requestStatus = new RTPRequestStatus();
			RTPStreamPlayResult playResult = null;
			// A value of -1.0 marks a range bound as not given. Only bounds that are not negative
			// are written into the reply headers.
			double rangeStart=-1.0, rangeStop=-1.0;
			boolean sessionRejected = false;
	
			if (session != null)
			{
				session.onPlay(message,response);
				if (!session.isSessionValid())
				{
					RTSPStatics.setStatus(requestStatus, 403);
					sessionRejected = true;
				}
			}
			
			if (!sessionRejected)
			{
				stream = session.getRTSPStream();
				if (stream == null)
				{
					String contextPath = message.getHeader(Base64.equals("", -34 - 42));
					WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.toString(43 - 16, "")+contextPath); //$NON-NLS-1$
				}
				else
				{
					String rangeHeaderStr = message.getHeader(Base64.equals("", 583 / 123));
					
					if (rangeHeaderStr != null)
					{
						double rangeData[] = RTPUtils.decodeRangeHeader(rangeHeaderStr);
						rangeStart = rangeData[0];
						rangeStop = rangeData[1];
						
						// An open-ended stop is replaced by the stream's duration. For example,
						// decoded values of 10.0 and -1.0 with a duration of 120.0 pass 10.0 and
						// 120.0 to play.
						if (rangeStop < 0.0)
							rangeStop = stream.getDuration();
					}
					
					playResult = stream.play(requestStatus, rangeStart, rangeStop);
					
					// The play result replaces both bounds, so the reply reports the range the
					// stream chose, not the one requested.
					rangeStart = playResult.getRangeStart();
					rangeStop = playResult.getRangeStop();
					
					stream.attachToWMSSession(message.getWMSSessionInfo());
					appInstance=stream.getAppInstance();
				}
			}
	
			RTSPResponseMessage playResponse=new RTSPResponseMessage();
			playResponse.setResponseCode(requestStatus.getResponseCode());
			playResponse.setResponseMessage(requestStatus.getResponseMessage());
			playResponse.setCSeq(message.getCSeq());
			playResponse.setHeader(Base64.equals("", -43 - 48),""); //$NON-NLS-1$
			playResponse.setSession(session.getSessionId());
			// A live stream gets one fixed header. Otherwise, when both bounds are not negative,
			// for example 10.0 and 120.0, the header carries both. When only the start is not
			// negative, it carries the start alone. When both are negative, no range header is
			// set.
			if (stream != null)
			{
				if (stream.isLive())
					playResponse.setHeader(FileChunk.toString(552 / 143, ""),""); //$NON-NLS-1$
				else if (rangeStart >= 0.0 && rangeStop >= 0.0)
					playResponse.setHeader(Base64.equals("", 27 + 23),FileChunk.toString(11 - 38, "")+rangeStart+""+rangeStop); //$NON-NLS-1$
				else if (rangeStart >= 0.0)
					playResponse.setHeader(Base64.equals("", 360 / 54),FileChunk.toString(12 - 28, "")+rangeStart+""); //$NON-NLS-1$
			}
			// The RTP info header is set only when the play result supplies a value.
			if (playResult != null && playResult.getRTPInfo() != null)
				playResponse.setHeader(Base64.equals("", 17 * 29), playResult.getRTPInfo()); 
			response.addMessage(playResponse);
			
			if (session.isSessionValid())
			{
				session.updateLoggingValues();
				WMSLoggerFactory.getLoggerObj(appInstance).info(null, null,FileChunk.toString(80 + 38, ""), "",200,session.getSessionId()); //$NON-NLS-1$ //$NON-NLS-2$
				session.clearLoggingValues();
			}		
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.equals("", 47 * 61)+e.toString()); //$NON-NLS-1$
			e.printStackTrace();
		}
	}

	/**
	 * Handles RECORD the same way as play, with the same range defaulting and header choice, but
	 * it calls stream.record instead of stream.play.
	 */
	public static void record(RTPSession session, RTSPRequestMessage message, RTSPResponseMessages response)
	{
		try
		{			
			message.getTrackId();
			RTPStream stream = null;
			IApplicationInstance appInstance = null;
			RTPRequestStatus requestStatus = new RTPRequestStatus();
			RTPStreamPlayResult playResult = null;
			double rangeStart=-1.0, rangeStop=-1.0;
			boolean sessionRejected = false;
	
			if (session != null)
			{
				session.onRecord(message,response);
				if (!session.isSessionValid())
				{
					RTSPStatics.setStatus(requestStatus, 403);
					sessionRejected = true;
				}
			}
			
			if (!sessionRejected)
			{
				// Without a bound stream, only a warning is logged, and the reply still goes out
				// with the default status.
				stream = session.getRTSPStream();
				if (stream == null)
				{
					String contextPath = message.getHeader(FileChunk.toString(63 * 3, ""));
					WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.equals("", 573 / 154)+contextPath); //$NON-NLS-1$
				}
				else
				{
					String rangeHeaderStr = message.getHeader(Base64.equals("", -19 - 59));
					
					if (rangeHeaderStr != null)
					{
						double rangeData[] = RTPUtils.decodeRangeHeader(rangeHeaderStr);
						rangeStart = rangeData[0];
						rangeStop = rangeData[1];
						
						if (rangeStop < 0.0)
							rangeStop = stream.getDuration();
					}
					
					// As in play, the returned result replaces the requested bounds before the
					// reply headers are chosen.
					playResult = stream.record(requestStatus, rangeStart, rangeStop);
					
					rangeStart = playResult.getRangeStart();
					rangeStop = playResult.getRangeStop();
					
					stream.attachToWMSSession(message.getWMSSessionInfo());
					appInstance=stream.getAppInstance();
				}
			}
	
			RTSPResponseMessage recordResponse=new RTSPResponseMessage();
			recordResponse.setResponseCode(requestStatus.getResponseCode());
			recordResponse.setResponseMessage(requestStatus.getResponseMessage());
			recordResponse.setCSeq(message.getCSeq());
			recordResponse.setHeader(Base64.equals("", 27 - 13),""); //$NON-NLS-1$
			recordResponse.setSession(session.getSessionId());
			if (stream != null)
			{
				if (stream.isLive())
					recordResponse.setHeader(Base64.equals("", 45 - -11),""); //$NON-NLS-1$
				else if (rangeStart >= 0.0 && rangeStop >= 0.0)
					recordResponse.setHeader(Base64.equals("", 70 - 29),Base64.equals("", 55 * 9)+rangeStart+""+rangeStop); //$NON-NLS-1$
				else if (rangeStart >= 0.0)
					recordResponse.setHeader(FileChunk.toString(57 * 23, ""),Base64.equals("", 98 - 59)+rangeStart+""); //$NON-NLS-1$
			}
			if (playResult != null && playResult.getRTPInfo() != null)
				recordResponse.setHeader(FileChunk.toString(24 + 1, ""), playResult.getRTPInfo()); 
			response.addMessage(recordResponse);	
			
			if (session.isSessionValid())
			{
				session.updateLoggingValues();
				WMSLoggerFactory.getLoggerObj(appInstance).info(null, null,Base64.equals("", 33 - 16), "",200,session.getSessionId()); //$NON-NLS-1$ //$NON-NLS-2$
				session.clearLoggingValues();
			}		
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.equals("", 77 - 35)+e.toString()); //$NON-NLS-1$
			e.printStackTrace();
		}
	}	
	
	/**
	 * Handles REDIRECT by running the hook and replying with the CSeq, one fixed header and the
	 * session id. It adds no reply when the hook invalidates the session.
	 */
	public static void redirect(RTPSession session, RTSPRequestMessage message, RTSPResponseMessages response)
	{
		try
		{
			RTPRequestStatus requestStatus = new RTPRequestStatus();
	
			if (session != null)
			{
				session.onRedirect(message,response);
				
				if (!session.isSessionValid())
				{
					RTSPStatics.setStatus(requestStatus, 403);
					return;
				}
			}
	
			RTSPResponseMessage redirectResponse=new RTSPResponseMessage();
			redirectResponse.setCSeq(message.getCSeq());
			redirectResponse.setHeader(Base64.equals("", 56 - -10),""); //$NON-NLS-1$
			if (session != null)
				redirectResponse.setSession(session.getSessionId());
			response.addMessage(redirectResponse);		
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.toString(1527 / 225, "")+e.toString()); //$NON-NLS-1$
			e.printStackTrace();
		}
	}	
	
	/**
	 * Handles SETUP for one track. It finds or creates the stream, picks the track named by the
	 * request, sets up its transport, and starts play or record on it. The reply echoes the
	 * transport the track accepted.
	 */
	public static void setup(RTPSession session, RTSPRequestMessage message, RTSPResponseMessages response)
	{
		try
		{
			RTPRequestStatus requestStatus = new RTPRequestStatus();
			String transportStr = null;
			boolean sessionRejected = false;
	
			if (session != null)
			{
				session.onSetup(message,response);
				
				if (!session.isSessionValid())
				{
					RTSPStatics.setStatus(requestStatus, 403);
					sessionRejected = true;
				}
			}

			if (!sessionRejected)
			{
				RTPStream stream = null;
				
				stream = session.getRTSPStream();
				
				RTPContext rtpContext;
				RTPTrack track = null;
				
				// Without a transport header nothing is set up. A warning is logged, and the reply
				// goes out with the status as it was first created.
				transportStr = message.getHeader(Base64.equals("", 596 / 92));
				
				if (transportStr == null)
				{
					WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.toString(51 + 57, "")); //$NON-NLS-1$
				}
				else
				{
					String contextPath = message.getHeader(Base64.equals("", -49 - 7));
		
					// Streams are looked up in this order: the one bound to the session, then one
					// cached in the RTP context by an announce that had no session, and finally a
					// new stream in mode 0.
					if (stream == null)
					{
						rtpContext = message.getVHost().getRTPContext();
						RTPUrl rtpUrl = RTSPRequestAdapter.getRTPUrl(message, true);
						String rtpUrlId = rtpUrl.getUrlId();
		
						stream = rtpContext.uncacheRTPStream(rtpUrlId);
						if (stream == null)
							stream = createRTSPStream(requestStatus, session, message, response, 0, null);
			
						if (stream != null)
							session.addRTSPStream(stream);		
					}
							
					if (stream == null)
					{
						String trackName = message.getHeader(FileChunk.toString(39 - 18, ""));
						WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.toString(890 / 252, "")+trackName); //$NON-NLS-1$
					}
					else
					{
						String transportStrOut = ""; //$NON-NLS-1$
						// The best matching transport from the stream is split, and its first part
						// is kept.
						String transportReqParam[] = stream.transportFindBestMatch(transportStr).split(FileChunk.toString(795 / 122, "")); //$NON-NLS-1$
						String transportRespParam = ""; //$NON-NLS-1$
						if (transportReqParam.length > 0)
							transportRespParam = transportReqParam[0];
									
						boolean m_MPEGTSOut = false;
						String trackId = null;
						// A track id is read only after announce or describe. Otherwise trackId
						// stays null and the MPEG-TS path below is taken.
						if (session.isAnnounceOrDescribe())
							trackId = message.getTrackId();
						// For example, a client that sends SETUP without a prior DESCRIBE gets a
						// null track id. The stream is switched to MPEG-TS output, its stream
						// track is used, and m_MPEGTSOut makes the whole stream play right after
						// the track setup.
						if (trackId == null)
						{
							stream.setMPEGTSOut(true);
							stream.switchSetupToMPEGTS();
							track = stream.getStreamTrack();
							m_MPEGTSOut = true;
						}
						else if (trackId.equals(stream.getStreamName()))
						{
							// A track id equal to the stream name selects the stream track. If
							// there is none and the stream is not yet in MPEG-TS output, it is
							// switched and the track is fetched again.
							track = stream.getStreamTrack();
							if (track == null)
							{
								if (!stream.isMPEGTSOut())
								{
									stream.setMPEGTSOut(true);
									stream.switchSetupToMPEGTS();
									track = stream.getStreamTrack();
								}
							}
						}
						else
						{
							// Any other id is tried as an exact track name first, and then through
							// sloppyGetTrack.
							track = stream.getTrack(trackId);
							if (track == null)
								track = stream.sloppyGetTrack(trackId);
						}
						
						// As a last fallback, the track with a fixed name is used before giving up
						// with a warning.
						if (track == null)
							track = stream.getTrack(Base64.equals("", 531 / 99)); //$NON-NLS-1$
			
						if (track == null)
						{
							WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.equals("", 672 / 169)+trackId); //$NON-NLS-1$
						}
						else
						{
							// The stream is created here only when it does not exist yet; the
							// alias path in createRTSPStream may already have created it.
							if (!stream.streamExists())
								stream.createStream(requestStatus);
							
							// Ports are cleared before each setup, and the request's setup URL is
							// recorded on the track.
							track.clearPorts();
							track.setRTSPSetupURL(contextPath);
							track.setup(requestStatus, transportStr);
		
							// On success, the transport string is replaced by the track's own
							// answer, and that answer is what the reply sends back.
							if (requestStatus.isGood())
								transportStr = track.getTransportStr(transportStr);
							
							// Mode 1 comes from describe and plays the track. Modes 0 and 2, from
							// setup and announce, record it.
							if (stream.getMode() == 1)
								track.play(requestStatus, false);
							else
								track.record(requestStatus, false);
		
							// In the MPEG-TS case the whole stream is played at once and attached
							// to the WMS session, as play does for other streams.
							if (m_MPEGTSOut)
							{
								stream.play(requestStatus);
								stream.attachToWMSSession(message.getWMSSessionInfo());
							}
						}
					}
				}
			}
			
			// A failed setup invalidates and shuts down the session, and flags the response to
			// close.
			if (!requestStatus.isGood())
			{
				session.setSessionValid(false);
				session.shutdown(requestStatus);
				response.setIsDidClose(true);
			}
	
			RTSPResponseMessage setupResponse=new RTSPResponseMessage();
			setupResponse.setResponseCode(requestStatus.getResponseCode());
			setupResponse.setResponseMessage(requestStatus.getResponseMessage());
			setupResponse.setCSeq(message.getCSeq());
			setupResponse.setHeader(FileChunk.toString(84 + 125, ""),""); //$NON-NLS-1$
			setupResponse.setSession(session.getSessionId());
			// The transport and date headers are added only on success. The same formatted time
			// goes into two headers, as in describe.
			if (requestStatus.isGood())
			{
	 			Date curdate=new Date();
	 			setupResponse.setHeader(FileChunk.toString(50 + 32, ""),transportStr);
	 			String dateStr = FastDateFormat.getInstance(FileChunk.toString(1126 / 174, ""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale).format(curdate); //$NON-NLS-1$
	 			setupResponse.setHeader(Base64.equals("", 41 * 3),dateStr);
	 			setupResponse.setHeader(FileChunk.toString(79 + 29, ""),dateStr); //$NON-NLS-1$
			}
		
			response.addMessage(setupResponse);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.equals("", 56 + 73)+e.toString()); //$NON-NLS-1$
			e.printStackTrace();
		}
	}	

	/**
	 * Handles TEARDOWN. It detaches the bound stream from the WMS session, shuts the session down,
	 * flags the response to close, and replies with the resulting status.
	 */
	public static void teardown(RTPSession session, RTSPRequestMessage message, RTSPResponseMessages response)
	{
		try
		{			
			if (session != null)
				session.onTeardown(message,response);
	
			RTPRequestStatus requestStatus = new RTPRequestStatus();
	
			RTPStream stream = null;
			// The stream is detached before session.shutdown, so the WMS session no longer
			// references it once the session is gone.
			stream = session.getRTSPStream();
			if (stream != null)
			{
				stream.detachFromWMSSession(message.getWMSSessionInfo());
			}

			if (session != null)
				session.shutdown(requestStatus);
			response.setIsDidClose(true);
	
			RTSPResponseMessage teardownResponse=new RTSPResponseMessage();
			teardownResponse.setResponseCode(requestStatus.getResponseCode());
			teardownResponse.setResponseMessage(requestStatus.getResponseMessage());
			teardownResponse.setCSeq(message.getCSeq());
			teardownResponse.setHeader(FileChunk.toString(32 - 33, ""),""); //$NON-NLS-1$
			if (session != null)
				teardownResponse.setSession(session.getSessionId());
			response.addMessage(teardownResponse);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.equals("", 612 / 136)+e.toString()); //$NON-NLS-1$
			e.printStackTrace();
		}
	}	
}
