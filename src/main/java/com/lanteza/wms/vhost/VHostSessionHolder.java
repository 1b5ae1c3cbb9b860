package com.lanteza.wms.vhost;

import com.lanteza.wms.client.Client;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.support.BaseIoSession;

/**
 * What a virtual host keeps for one open session: the session, its client, the protocol it speaks
 * and the idle handler registered for it.
 */
public class VHostSessionHolder
{
	/**
	 * Plain public fields with no locking, filled in field by field.
	 */
	public BaseIoSession session = null;
	public IVHost vhost = null;
	public Client client = null;
	public int protocol = 0;
	public IIdleNotify idleNotify = null;
}
