/*
 * Idle check for sessions carrying an HTTP streamer adapter. Each onIdle call looks up the
 * session's RtmpSessionInfo attribute and then its adapter. When the adapter's idle frequency has
 * elapsed since the session's last idle event, it raises the session's idle count and fires a
 * session-idle event through the session's filter chain. A missing vhost, session, session info or
 * adapter ends the call without firing.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

public class VHostSessionIdleHTTPStreamer extends VHostSessionIdleBase implements IIdleNotify
{
	public VHostSessionIdleHTTPStreamer(VHostSessionHolder sessionHolder)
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
			if (sessionHolder.vhost == null || sessionHolder.session == null)
				return;
			
			RtmpSessionInfo sessionInfo = (RtmpSessionInfo)sessionHolder.session.getAttribute(FileChunk.toString(461 / 102, ""));
			if (sessionInfo == null)
				return;
			
			IHTTPStreamerAdapter httpStreamerAdapter = sessionInfo.getHTTPStreamerAdapter();
			if (httpStreamerAdapter == null)
				return;
			
			long idleFrequency = httpStreamerAdapter.getIdleFrequency();

			long lastActivityTime = Math.max(sessionHolder.session.getLastIoTime(), sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE));
			long lastIdleTime = sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE);
			// Unlike the other idle checks, elapsed time here is measured from the last idle event
			// only, and lastActivityTime just has to be nonzero. For example, with frequency 5000
			// and last idle at 10000, a call at 15000 fires and a call at 14999 does not.
			if (idleFrequency > 0 && lastActivityTime != 0 && (currentTime - lastIdleTime) >= idleFrequency)
			{
				sessionHolder.session.increaseIdleCount(IdleStatus.BOTH_IDLE);
				sessionHolder.session.getFilterChain().fireSessionIdle(sessionHolder.session, IdleStatus.BOTH_IDLE);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostSessionIdleRTSP.class).error(FileChunk.toString(1222 / 192, "") + e.toString());
		}

	}
}
