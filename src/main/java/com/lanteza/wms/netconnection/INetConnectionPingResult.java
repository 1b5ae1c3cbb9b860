/*
 * Callback with the outcome of a ping sent on an outgoing connection.
 */
package com.lanteza.wms.netconnection;

public interface INetConnectionPingResult
{
	public void onResult(INetConnection conn, long time, int pingId, boolean success);
}
