/*
 * Exposes a caster's NetConnection along with its last validate and idle ping times as long
 * values.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.wms.netconnection.NetConnection;

public interface IMediaCasterNetConnection
{
	public NetConnection getNetConnection();
	public long getNetConnectionLastValidateTime();
	public long getNetConnectionLastIdlePingTime();
}
