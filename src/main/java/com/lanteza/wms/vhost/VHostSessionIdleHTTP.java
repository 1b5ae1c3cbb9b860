/*
 * Checks the HTTP session in a VHostSessionHolder for keep-alive expiry whenever onIdle is called.
 * When the session has been quiet for at least the host's keep-alive timeout, it raises a MINA
 * both-idle event through the session's filter chain.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

public class VHostSessionIdleHTTP extends VHostSessionIdleBase implements IIdleNotify
{
	public VHostSessionIdleHTTP(VHostSessionHolder sessionHolder)
	{
		super(sessionHolder);
	}
	
	public void onIdle(long currentTime)
    {
		try
		{
			long keepAliveTimeout = this.sessionHolder.vhost.getKeepAliveTimeout();
		    // Using the later of the last I/O time and the last both-idle time measures the
		    // timeout from whichever came most recently. For a timeout of 30000 and last I/O at
		    // 1000 with no idle time recorded, the event fires once currentTime reaches 31000.
		    long lastIoTime = Math.max(this.sessionHolder.session.getLastIoTime(),this.sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE));
		    // A timeout of 0 or less turns the check off. A last time of 0 means nothing has been
		    // recorded yet, so the session is skipped.
		    if (keepAliveTimeout > 0 && lastIoTime != 0 && (currentTime - lastIoTime) >= keepAliveTimeout)
		    {
		    	// The idle count is raised before the event fires, so filters handling the event
		    	// see the updated count.
		    	this.sessionHolder.session.increaseIdleCount(IdleStatus.BOTH_IDLE);
		    	this.sessionHolder.session.getFilterChain().fireSessionIdle(this.sessionHolder.session,IdleStatus.BOTH_IDLE);
		    }
		}
		catch(Exception ex)
		{
			// Any exception is logged here and not rethrown, so it never reaches the caller of
			// onIdle.
			WMSLoggerFactory.getLogger(VHostSessionIdleHTTP.class).error(Base64.equals("", 37 - 24)+ex.toString());
		}
    }
}
