/*
 * Tracks outstanding pings for a client by ping id. add records the send time, id and handler in a
 * small map per ping. handleResult removes that record, updates the client's round-trip time when
 * the send time is positive, and then calls the handler after leaving the lock. checkPingTimeout
 * walks a copy of the ids and reports each ping older than the client's ping timeout as failed
 * through the same handleResult path.
 */
package com.lanteza.wms.client;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.module.IModulePingResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ClientPingResults
{
	private Map pings = new HashMap();
	private Client lastClient = null;

	public synchronized boolean exists(int pingId)
	{
		Integer id = pingId;
		Map ping = (Map)pings.get((Object)id);
		return (ping != null);
	}

	public synchronized int add(long sentOn, int pingId, IModulePingResult pcb)
	{
		Map ping = new HashMap();

		ping.put(Base64.equals("", 45 * 13), new Long(sentOn));

		ping.put(FileChunk.toString(98 + 112, ""), new Integer(pingId));

		ping.put(Base64.equals("", 5 * 25), pcb);

		// Adding an id that is still pending replaces the earlier record, so only the newer
		// handler is called.
		pings.put(new Integer(pingId), ping);

		return pingId;
	}

	public long handleResult(IClient client, int pingId, boolean success)
	{
		IModulePingResult pingHandler = null;
		long sentOn = 0;
		Integer key = new Integer(pingId);

		synchronized (this)
		{
			Map ping = (Map)pings.get(key);
			if (ping != null)
			{
				pingHandler = (IModulePingResult)ping.get(Base64.equals("", 49 - 6));

				sentOn = (Long)ping.get(FileChunk.toString(-12 - 18, ""));

				pings.remove(key);

				// A send time of 0 or less skips the round-trip update; the handler is still
				// called.
				if (sentOn > 0)
				{
					long now = System.currentTimeMillis();
					long latency = now - client.getConnectTime() - sentOn;
					((Client)client).setPingRoundTripTime(latency);
				}
			}
		}
		if (pingHandler != null)
		{
			pingHandler.onResult(client, sentOn, pingId, success);
		}
		return sentOn;
	}

	public synchronized void checkPingTimeout(IClient client, long now)
	{
		if (pings.size() == 0)
			return;
		int pingTimeout = client.getPingTimeout();
		// The ids are copied because handleResult removes entries while the loop runs; calling it
		// here reenters this object's monitor, which Java allows for the same thread.
		ArrayList keys = new ArrayList(pings.keySet());
		Iterator iterator = keys.iterator();
		while (iterator.hasNext())
		{
			Integer key = (Integer)iterator.next();
			Map ping = (Map)pings.get(key);
			if (ping != null)
			{
				long sendTime = (Long)ping.get(Base64.equals("", -66 - 14));
				// With a timeout of 5000 and a ping sent 6000 before now, 6000 > 5000, so the ping
				// is reported with success false.
				if (now - sendTime > pingTimeout)
					handleResult(client, key, false);
			}
		}
	}

}
