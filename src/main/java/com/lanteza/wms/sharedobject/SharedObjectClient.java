package com.lanteza.wms.sharedobject;

import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;

/**
 * A client connected to a shared object, with the shared object version it has last been sent.
 */
public class SharedObjectClient
{
	private Client client = null;
	/**
	 * -1 means no version has been set yet.
	 */
	private int version = -1;

	public SharedObjectClient(IClient client)
	{
		// The cast requires a Client: any other IClient implementation throws ClassCastException
		// here, while null is stored as is.
		this.client = (Client)client;
	}

	public Client getClient()
	{
		return client;
	}

	public int getVersion()
	{
		return version;
	}

	public void setVersion(int version)
	{
		this.version = version;
	}
}
