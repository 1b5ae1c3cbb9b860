/*
 * Rejects every request: both authenticate methods always return false, RTSP calls add a 403 reply
 * and HTTP calls set status 403. The init methods only store the item, which nothing here reads.
 */
package com.lanteza.wms.authentication;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.rtsp.RTSPResponseMessage;
import com.lanteza.wms.rtsp.RTSPResponseMessages;
import com.lanteza.wms.rtsp.RTSPStatics;
import com.lanteza.wms.vhost.IVHost;

public class AuthenticateBlock implements IAuthenticate, IAuthenticateRTSP, IAuthenticateHTTPProvider
{
	AuthenticationItem item = null;
	
	public void init(IApplicationInstance appInstance, AuthenticationItem item)
	{
		this.item = item;
	}
	
	public void init(IVHost vhost, AuthenticationItem item)
	{
		this.item = item;
	}

	/**
	 * Builds the 403 reply with the request's CSeq and the session id so it lines up with the
	 * request; unlike a 401, it sends no challenge header.
	 */
	public boolean authenticateRTSP(RTPSession rtpSession, RTSPRequestMessage rtspRequest, RTSPResponseMessages rtspResponse)
    {
		RTPRequestStatus rtpRequestStatus = new RTPRequestStatus();
		
		RTSPStatics.setStatus(rtpRequestStatus, 403);
		
		RTSPResponseMessage rtspResponseMessage = new RTSPResponseMessage();
		rtspResponseMessage.setResponseCode(rtpRequestStatus.getResponseCode());
		rtspResponseMessage.setResponseMessage(rtpRequestStatus.getResponseMessage());
		
		rtspResponseMessage.setCSeq(rtspRequest.getCSeq());
		rtspResponseMessage.setSession(rtpSession.getSessionId());
		rtspResponse.addMessage(rtspResponseMessage);
    	
    	return false;
    }
	
	/** HTTP **/
	
    /** http authentication */
    public boolean authenticateHTTPProvider(IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
    {
    	// Only the status code is set; no header is written here.
    	httpResponse.setResponseCode(403);
    	return false;
    }    
}
