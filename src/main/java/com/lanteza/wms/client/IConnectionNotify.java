/*
 * Listener for accept, reject and disconnect of a counted connection. Each call gets the counter,
 * the holder, a Date and a long stamp.
 */
package com.lanteza.wms.client;

import java.util.Date;

public interface IConnectionNotify
{
	public void onAcceptConnection(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, Date time, long stamp);
	public void onRejectConnection(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, int rejectReason, Date time, long stamp);
	public void onDisconnect(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, boolean wasAccepted, Date time, long stamp);
}
