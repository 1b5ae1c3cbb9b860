/*
 * Callbacks for shared-object lifecycle: an object being created or destroyed, and a client
 * connecting to or disconnecting from one.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.wms.client.IClient;

public interface ISharedObjectNotify
{
	public void onSharedObjectCreate(ISharedObject so);
	public void onSharedObjectDestroy(ISharedObject so);
	public void onSharedObjectConnect(ISharedObject so, IClient client);
	public void onSharedObjectDisconnect(ISharedObject so, IClient client);
}
