/*
 * Joins one response connection and any number of request connections into one RTSP tunnel.
 * Request connections carry the Base64-encoded text of RTSP requests, which handleMessage
 * reassembles and decodes, then dispatches through RTSPRequestAdapter on the response connection.
 * Partial data is kept per request connection between calls. One lock object guards all mutable
 * fields and is exposed so the static getResponseSession can read through it. closeSessionGET
 * detaches the response connection and stops the linked RTP session, closeSessionPOST drops one
 * request connection, and shutdown clears both without closing them.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.vhost.IVHost;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.IoSession;

public class RTSPTunnelingSession
{
	/**
	 * Guards every mutable field below; handleMessage and handleIdle hold it for their whole run.
	 */
	private Object lock = new Object();

	private RTPContext rtpContext = null;
	private String tunnelingSessionId = null;
	/**
	 * Filled from the first dispatched message whose session info carries an id, then kept;
	 * closeSessionGET uses it to find the RTP session to stop.
	 */
	private String rtspSessionId = null;
	
	private IoSession responseSession = null;
	private Map<IoSession,RequestSession> requestSessions = new HashMap<IoSession, RequestSession>();
	
	/**
	 * Stays -1 until closeSessionGET detaches the response connection, then holds that moment in
	 * milliseconds.
	 */
	private long closeTime = -1;
	
	/**
	 * One per request connection; pendingData holds still-encoded bytes left from earlier calls,
	 * which are put in front of the next body.
	 */
	class RequestSession
	{
		IoSession session = null;
		byte[] pendingData = null;
		
		public RequestSession(IoSession session)
		{
			this.session = session;
		}
	}
	
	/**
	 * Follows the chain from the connection's session-info attribute to its tunneling id and to
	 * the tunnel registered in the vhost's RTP context. Returns null as soon as any link is
	 * missing.
	 */
	public static IoSession getResponseSession(IVHost vhost, IoSession session)
	{
		IoSession responseSession = null;

		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.equals("", 32+70));
		if(rtmpSessionInfo == null)
			return responseSession;
		
		String rtspTunnelingSessionId = rtmpSessionInfo.getRTSPTunnelingSessionId();
		if(rtspTunnelingSessionId == null)
			return responseSession;
		
		  RTPContext rtpContext = vhost.getRTPContext();
		  RTSPTunnelingSession rtspTunnelingSession = rtpContext.getRTSPTunnelingSession(rtspTunnelingSessionId);
		  if(rtspTunnelingSession == null)
			  return responseSession;
		  
		  synchronized(rtspTunnelingSession.getLock())
		  {
			  responseSession = rtspTunnelingSession.getResponseSession();
		  }
		
		return responseSession;
	}

	/**
	 * Builds a key from the remote IP address text, or from a fixed default when the address is
	 * not an InetSocketAddress, followed by one header value parsed from the body. Returns null
	 * when that header is absent or no header block can be parsed.
	 */
	public static String requestToSessionId(RTPContext rtpContext, IoSession session, RtmpRequestMessage request)
	{
		String result = null;

		String defaultSessionId = FileChunk.toString(-16-(-9), "");
		
		SocketAddress socketAddress = session.getRemoteAddress();
		if (socketAddress instanceof InetSocketAddress)
		{
			 InetSocketAddress inetAddress = ((InetSocketAddress)socketAddress);
			 String addressStr = inetAddress.getAddress().toString();
			 
			 defaultSessionId = addressStr.replace("", "");
		}
		 
	 	byte bytes[] = request.getBody().array();
		 
	    String descriptionSessionId = null;
	    if(bytes != null)
	    {
	    	int startIndex = 0;
	    	int endIndex = bytes.length;
	    	
	    	int ret[] = RTSPRequestMessage.quickParseHeader(bytes, startIndex, endIndex);
	    	// A header length of zero or less is treated as no parsable header, so nothing is
	    	// read.
	    	if(ret != null && ret[0] > 0)
	    	{
		        Map headers = RTSPRequestMessage.fullParseHeader(bytes, 0, ret[0]);
		        if(headers != null)
		        {
		            String rtpSessionId = (String)headers.get(FileChunk.toString(5*45, ""));
		            if(rtpSessionId != null)
		            	descriptionSessionId = rtpSessionId;
		        }
	    	}
	    }
	    
	    if(descriptionSessionId == null)
	    	return result;
	    
	    result = defaultSessionId + "" + descriptionSessionId;

		return result;
	}
	
	public RTSPTunnelingSession(RTPContext rtpContext, String tunnelingSessionId)
	{
		this.rtpContext = rtpContext;
		this.tunnelingSessionId = tunnelingSessionId;
	}

	public Object getLock()
	{
		return lock;
	}
	
	public IoSession getResponseSession()
	{
		IoSession session = null;
		synchronized(lock)
		{
			session = responseSession;
		}
		return session;
	}
	
	public void setResponseSession(IoSession session)
	{
	    WMSLoggerFactory.getLogger(null).info(FileChunk.toString(393/61, "") + tunnelingSessionId + "");
	    synchronized(lock)
	    {
	    	responseSession = session;
	    }
	}
	
	public RTPContext getRTPContext()
	{
		RTPContext ctx = null;
		synchronized(lock)
		{
			ctx = rtpContext;
		}
		return ctx;
	}

	public String getRTSPTunnelingSessionId()
	{
		String sessionId = null;
		synchronized(lock)
		{
			sessionId = tunnelingSessionId;
		}
		return sessionId;
	}

	public void handleMessage(IoSession requestSession, RtmpRequestMessage rtmpRequest, RtmpResponseMessage rtmpResponse, boolean isPOST)
	{
		synchronized(lock)
		{
			  RequestSession rs = requestSessions.get(requestSession);
			  if(rs == null)
			  {
				  rs = new RequestSession(requestSession);
				  requestSessions.put(requestSession, rs);
				  WMSLoggerFactory.getLogger(null).info(FileChunk.toString(63*39, "")+tunnelingSessionId+"");
			  }
			  
			  // With no response connection attached, the body is dropped and nothing is kept as
			  // pending data.
			  if(responseSession != null)
			  {
				    byte[] bytes = rtmpRequest.getBody().array();
				    int startIndex = 0;
				    int contentLength = rtmpRequest.getContentLength();
				    
				    // Request bodies of this kind start with their own header block, so decoding
				    // starts after it and the header length is taken off the declared length.
				    if(isPOST)
				    {
			            int ret[] = RTSPRequestMessage.quickParseHeader(bytes, 0, bytes.length);
			            if(ret != null)
			            {
			                startIndex = ret[0];
			                contentLength -= startIndex;
			            }
			            
				    }
				    
				    // Clamps to the bytes actually present, so a declared length larger than the
				    // body cannot read past the array.
				    if(contentLength > bytes.length - startIndex)
				    	contentLength = bytes.length - startIndex;
				    
				    if(contentLength < 0)
				    	return;
				    
				    // Example: 3 pending bytes plus a 9-byte body give a 12-byte buffer starting
				    // at 0; the pending bytes are cleared now and set again below only if data is
				    // left over.
				    if(rs.pendingData != null)
				    {
				    	byte[] newBytes = new byte[rs.pendingData.length + contentLength];
				    	int offset = 0;
				    	System.arraycopy(rs.pendingData, 0, newBytes, offset, rs.pendingData.length);
				    	offset += rs.pendingData.length;
				    	System.arraycopy(bytes, startIndex, newBytes, offset, contentLength);
				    	offset += contentLength;
				    	bytes = newBytes;
				    	startIndex = 0;
				    	contentLength = offset;
				    	rs.pendingData = null;
				    }
				    
				    if(contentLength > 0)
				    {
				    	// Only whole four-byte groups are decoded. With 10 bytes, l4bb is 2 and l4
				    	// is 8, which gives at most 6 decoded bytes.
				    	int l4bb = (contentLength % 4);
				    	int l4 = contentLength - l4bb;
					    if(l4 <= 0)
					    {
					    	// fewer than four encoded bytes: keep them until the rest arrives
					    	rs.pendingData = new byte[contentLength];
					    	System.arraycopy(bytes, startIndex, rs.pendingData, 0, rs.pendingData.length);
					    	return;
					    }
					    
					    byte[] decodedBytes = null;
					    try
					    {
					    	decodedBytes = com.lanteza.util.Base64.decode(new String(bytes, startIndex, l4));
					    }
					    catch(Exception e)
					    {
					    	WMSLoggerFactory.getLogger(null).warn(FileChunk.toString(1374/225, "")+tunnelingSessionId+FileChunk.toString(-24-11, "")+e.toString());
					    }
					    // pendingData was already cleared, so when decoding fails the buffered
					    // bytes are discarded.
					    if(decodedBytes == null)
					    	return;
					    int decodedLength = decodedBytes.length;
					    
					    boolean messageComplete = false;
					    int ret[] = RTSPRequestMessage.quickParseHeader(decodedBytes, 0, decodedLength);
					    // quickParseHeader's first two results add up to the full message length.
					    // Decoded data at least that long holds a whole message and is cut to
					    // exactly that length.
					    if(ret != null && decodedLength >= (ret[0] + ret[1]))
					    {
					    	decodedLength = ret[0] + ret[1];
					    	messageComplete = true;
					    }
					    
					    if(!messageComplete)
					    {
					    	// keep the still-encoded data until the rest of the message arrives
					    	System.out.println(FileChunk.toString(1379/233, "")+contentLength);
					    	rs.pendingData = new byte[contentLength];
					    	System.arraycopy(bytes, startIndex, rs.pendingData, 0, rs.pendingData.length);
					    	return;
					    }
					    else
					    {
					    	// encoded length of the complete message; anything beyond it is kept for the next call
					    	int remainder = decodedLength % 3;
					    	// Example: decodedLength 100 gives remainder 1 and consumedLength
					    	// 33*4+4 = 136; with contentLength 140, the last 4 encoded bytes
					    	// become pendingData.
					    	int consumedLength = ((decodedLength / 3)*4) + ((remainder > 0) ? 4 : 0);
			
					    	if(consumedLength < contentLength)
					    	{
					          rs.pendingData = new byte[contentLength - consumedLength];
					          System.arraycopy(bytes, startIndex + consumedLength, rs.pendingData, 0, rs.pendingData.length);
					    	}
					    }
					    
					    try
					    {
						    IVHost vhost = rtpContext.getVHost();
						    
						    // The rebuilt request uses the response connection's session info, and
						    // decodeMessage is handed the response connection rather than the
						    // request connection.
						    RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)responseSession.getAttribute(Base64.equals("", 580/124));

						    RtmpRequestMessage request = new RtmpRequestMessage(rtmpSessionInfo, vhost.getName(), 34, false);
						    request.setVHost(vhost);
						    request.setBody(org.apache.mina.common.ByteBuffer.wrap(decodedBytes, 0, decodedLength));
					    	    	
					    	RTSPRequestAdapter.decodeMessage(responseSession, request, rtmpResponse);
						    
						  	String ns = rtmpSessionInfo.getRTSPSessionId();
						  	// Only the first id seen is kept; later ids do not replace it.
						  	if(rtspSessionId == null && ns != null)
						  	{
						  		rtspSessionId = ns;
						  	}
					    }
					    catch(Exception e)
					    {
					    	WMSLoggerFactory.getLogger(null).warn(Base64.equals("", 5*53)+tunnelingSessionId+Base64.equals("", 15*13)+e.toString());
					    }
				    }
			    }
		  }
	}	
	
	/**
	 * Forwards the idle event to the adapter with the response connection, under the lock. It does
	 * nothing when no response connection is attached.
	 */
	public void handleIdle(IoSession requestSession, RtmpRequestMessage rtmpRequest, RtmpResponseMessage rtmpResponse)
	{
		synchronized(lock)
		{
			if(responseSession != null)
			{
				  RTSPRequestAdapter.handleIdle(responseSession, rtmpRequest, rtmpResponse);
			}
	    }
	}

	public long getCloseTime()
	{
		long closeTime = 0;
		synchronized(lock)
		{
			closeTime = this.closeTime;
		}
		return closeTime;
	}

	/**
	 * Acts only when the closing connection is the current response connection. The RTP session is
	 * looked up under the lock, but shutdownRTPSession runs after the lock is released and only
	 * for a session that is still connected.
	 */
	public void closeSessionGET(IVHost vhost, IoSession session)
	{
		boolean found = false;
		
		RTPSessions rtpSessions = null;
		RTPSession rtpSession = null;
		synchronized(lock)
		{
			if(responseSession == session)
			{
				if(rtspSessionId != null)
				{
				    rtpSessions = rtpContext.getSessions();
				    rtpSession = rtpSessions.getSession(rtspSessionId);
				}
				responseSession = null;
				closeTime = System.currentTimeMillis();
			    found = true;
			}
		}
	    try
	    {
	    	if(rtpSessions != null && rtpSession != null && rtpSession.isConnected())
	    	{
	    		rtpContext.shutdownRTPSession(rtpSession);
	    	}
	    }
	    catch(Exception e)
	    {
	     	WMSLoggerFactory.getLogger(null).error(Base64.equals("", 111+61)+tunnelingSessionId+FileChunk.toString(848/186, "")+e.toString());
	    }

	    WMSLoggerFactory.getLogger(null).info(Base64.equals("", 116+61)+tunnelingSessionId+FileChunk.toString(35*23, "")+found);
	}
	
	/**
	 * Removing the entry also discards its pending data; the log line records whether the
	 * connection was known.
	 */
	public void closeSessionPOST(IVHost vhost, IoSession session)
	{
		RequestSession rs = null;
		synchronized(lock)
		{
			rs = requestSessions.remove(session);
		}
		WMSLoggerFactory.getLogger(null).info(Base64.equals("", 37+7)+tunnelingSessionId+Base64.equals("", 50-32)+(rs != null));
	}
	
	/**
	 * Copies the entries under the lock, then closes each connection outside it, so a failing
	 * close is logged and the others still run. Entries stay in the map, since only
	 * closeSessionPOST and shutdown remove them.
	 */
	public void closeAllPOSTSessions()
	{
		List<RequestSession> closeSessions = new ArrayList<RequestSession>();
		synchronized(lock)
		{
			closeSessions.addAll(requestSessions.values());
		}
		Iterator<RequestSession> requestSessionIter = closeSessions.iterator();
		while(requestSessionIter.hasNext())
    	{
			RequestSession rs = requestSessionIter.next();
			try
			{
				rs.session.close();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.equals("", 34-30)+tunnelingSessionId+Base64.equals("", 121-101)+e.toString());
			}
    	}
	}

	/**
	 * Forgets all connections without closing them and leaves closeTime unchanged.
	 */
	public void shutdown()
	{
		synchronized(lock)
		{
			requestSessions.clear();
			responseSession = null;
		}

		WMSLoggerFactory.getLogger(null).info(FileChunk.toString(1012/226, "")+tunnelingSessionId+"");
	}
}
