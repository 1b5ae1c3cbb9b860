package com.lanteza.wms.authentication;

import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.vhost.IVHost;

/**
 * Base of the username/password providers: keeps the context (virtual host or RTP session) of the
 * request being authenticated; a user exists when the provider knows a password for it.
 */
public abstract class AuthenticateUsernamePasswordProviderBase implements IAuthenticateUsernamePasswordProvider
{
	/**
	 * Both stay null until setVHost or setRTPSession is called.
	 */
	protected IVHost vhost = null;
	protected RTPSession rtpSession = null;

	public abstract String getPassword(String username);

	public boolean userExists(String username)
	{
		// A null password from getPassword is the only way a provider reports an unknown user.
		return getPassword(username) != null;
	}

	public void setVHost(IVHost vhost)
	{
		this.vhost = vhost;
	}

	public void setRTPSession(RTPSession rtpSession)
	{
		this.rtpSession = rtpSession;
	}
}
