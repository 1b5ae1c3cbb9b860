package com.lanteza.wms.client;

/**
 * Ties a client to its counting state: grabbed marks it counted once, and accepted records how.
 */
public class ConnectionHolder
{
	protected IClient client = null;
	protected int connectionType = 0;
	protected boolean grabbed = false;
	protected boolean accepted = false;

	public ConnectionHolder(IClient client)
	{
		this.client = client;
	}

	public IClient getClient()
	{
		return client;
	}

	public int getConnectionType()
	{
		return connectionType;
	}

	public void setConnectionType(int connectionType)
	{
		this.connectionType = connectionType;
	}

	/**
	 * Marks the connection as counted (accepted or rejected). Returns false if it was counted already.
	 */
	public synchronized boolean grabConnection(boolean accept)
	{
		if (grabbed)
			return false;
		grabbed = true;
		accepted = accept;
		return true;
	}

	/**
	 * Releases a counted connection: [0] whether it was counted, [1] whether it had been accepted.
	 */
	public synchronized boolean[] releaseConnection()
	{
		// Resets to uncounted, so a second release returns [false, false] and a counter does not
		// decrement twice.
		boolean[] result = new boolean[] {grabbed, accepted};
		grabbed = false;
		accepted = false;
		return result;
	}
}
