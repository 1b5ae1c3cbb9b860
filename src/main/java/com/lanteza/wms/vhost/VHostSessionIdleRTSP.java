/*
 * Idle check for RTSP and RTP sessions. The RTP session's own idle frequency is looked up and
 * cached on the first success; otherwise the vhost-wide RTP idle frequency applies. Once that
 * interval passes since the later of the last I/O and the last idle event, an idle event is fired
 * through the session's filter chain.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

public class VHostSessionIdleRTSP extends VHostSessionIdleBase implements IIdleNotify
{
	public long lastIdleTime = -1;
	/**
	 * Cached per-session timeout. The value -1 means none has been found yet, so the lookup is
	 * retried on each call until a nonnegative value is stored.
	 */
	public long sessionIdleTimeout = -1;

	public VHostSessionIdleRTSP(VHostSessionHolder sessionHolder)
	{
		super(sessionHolder);
	}

	/**
	 * Session idle callback
	 * @see com.lanteza.wms.util.IIdleNotify
	 */
	public void onIdle(long currentTime)
	{
		try
		{
			if (sessionHolder.vhost == null)
				return;
			
			// The loop runs at most once and serves as a block that can be left with break. Any
			// null or negative step leaves the cache at -1, so the lookup is tried again on the
			// next call.
			while (sessionIdleTimeout < 0)
			{
				RtmpSessionInfo sessionInfo = (RtmpSessionInfo)sessionHolder.session.getAttribute(FileChunk.toString(19 * 57, ""));
				if (sessionInfo == null)
					break;
				String sessionId = sessionInfo.getRTSPSessionId();
				if (sessionId == null)
					break;
				
				RTPSession session = sessionHolder.vhost.getRTPContext().getSessions().getSession(sessionId);
				if (session == null)
					break;
				
				int timeout = session.getIdleFrequency();
				if (timeout < 0)
					break;
				sessionIdleTimeout = timeout;
				break;
			}
			
			long idleFrequency = sessionHolder.vhost.getRTPIdleFrequency();
			// A cached zero keeps the vhost-wide frequency but stops further lookups, because the
			// loop only runs while the cache is negative.
			if (sessionIdleTimeout > 0)
				idleFrequency = sessionIdleTimeout;

			long lastActivityTime = Math.max(sessionHolder.session.getLastIoTime(), sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE));
			if (idleFrequency > 0 && lastActivityTime != 0 && (currentTime - lastActivityTime) >= idleFrequency)
			{
				sessionHolder.session.increaseIdleCount(IdleStatus.BOTH_IDLE);
				sessionHolder.session.getFilterChain().fireSessionIdle(sessionHolder.session, IdleStatus.BOTH_IDLE);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostSessionIdleRTSP.class).error(Base64.equals("", 90+4) + e.toString());
		}

	}
}
