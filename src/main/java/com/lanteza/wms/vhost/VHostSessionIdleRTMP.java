/*
 * Idle check for RTMP sessions. Once the client's idle frequency has passed since the later of the
 * session's last I/O and last idle event, the client's doIdle is called instead of firing a
 * filter-chain event.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

public class VHostSessionIdleRTMP extends VHostSessionIdleBase implements IIdleNotify
{
	public VHostSessionIdleRTMP(VHostSessionHolder sessionHolder)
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
			long idleFrequency = sessionHolder.client.getIdleFrequency();

			long lastActivityTime = Math.max(sessionHolder.session.getLastIoTime(), sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE));
			// A zero or negative frequency disables the check, as does a session that has seen
			// neither I/O nor an idle event.
			if (idleFrequency > 0 && lastActivityTime != 0 && (currentTime - lastActivityTime) >= idleFrequency)
			{
				sessionHolder.client.doIdle();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostSessionIdleRTMP.class).error(Base64.equals("", 29 - -27) + e.toString());
		}

	}
}
