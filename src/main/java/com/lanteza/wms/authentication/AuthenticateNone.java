/*
 * Authenticator that accepts every RTSP and HTTP provider request and writes no challenge or
 * response; the init methods only store the configuration item.
 */
package com.lanteza.wms.authentication;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.rtsp.RTSPResponseMessages;
import com.lanteza.wms.vhost.IVHost;

public class AuthenticateNone implements IAuthenticate, IAuthenticateRTSP, IAuthenticateHTTPProvider
{
	AuthenticationItem authenticationItem = null;
	
	public AuthenticateNone()
	{
	}
	
	@Override
	public void init(IApplicationInstance appInstance, AuthenticationItem auth)
	{
		this.authenticationItem = auth;
	}
	
	@Override
	public void init(IVHost vhost, AuthenticationItem auth)
	{
		this.authenticationItem = auth;
	}

	@Override
	public boolean authenticateRTSP(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages responses)
	{
		return true;		
	}

	@Override
	public boolean authenticateHTTPProvider(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		return true;
	}
}
