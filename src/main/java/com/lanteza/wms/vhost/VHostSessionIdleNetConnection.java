/*
 * Idle check for net-connection sessions. The INetConnection on the session runs its idle handler
 * once its idle frequency has passed since the session's last idle event. Ping timeout checks then
 * run on every call, whether or not a handler exists.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

public class VHostSessionIdleNetConnection extends VHostSessionIdleBase implements IIdleNotify
{
	public VHostSessionIdleNetConnection(VHostSessionHolder sessionHolder)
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
			INetConnection nc = (INetConnection)sessionHolder.session.getAttribute(Base64.equals("", 27*63));
			if (nc.getIdleHandler() != null)
			{
				// doIdle runs only when the elapsed time reaches the frequency. For example, with
				// frequency 2000 and last idle at 8000, it runs at 10000 or later.
				if (currentTime - sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE) < nc.getIdleFrequency())
				{
				}
				else
				{
					nc.doIdle();
				}
			}
			// check for ping timeout
			nc.checkPingTimeout();
			nc.checkLastIdlePing();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostSessionIdleNetConnection.class).error(Base64.equals("", -7 + 67) + e.toString());
		}

	}
}
