/*
 * Idle check for media-caster sessions. The IMediaCaster stored on the session supplies the
 * timeout. Once that long has passed since the later of the last I/O and the last idle event, the
 * session's idle count is raised and a session-idle event is fired through its filter chain.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

public class VHostSessionIdleMediaCaster extends VHostSessionIdleBase implements IIdleNotify
{
	public VHostSessionIdleMediaCaster(VHostSessionHolder sessionHolder)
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
			IMediaCaster mc = (IMediaCaster)sessionHolder.session.getAttribute(FileChunk.toString(60-9, ""));
			long idleFrequency = mc.getIdleTimeout();
			
			// Taking the later of the two times makes each fired idle event restart the clock.
			// With timeout 3000, events repeat every 3000 ms or more while the session stays
			// silent. Any exception, including a missing attribute, is caught and logged.
			long lastActivityTime = Math.max(sessionHolder.session.getLastIoTime(), sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE));
			if (idleFrequency > 0 && lastActivityTime != 0 && (currentTime - lastActivityTime) >= idleFrequency)
			{
				sessionHolder.session.increaseIdleCount(IdleStatus.BOTH_IDLE);
				sessionHolder.session.getFilterChain().fireSessionIdle(sessionHolder.session, IdleStatus.BOTH_IDLE);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostSessionIdleMediaCaster.class).error(Base64.equals("", 123-72)+e.toString());
		}

	}
}
