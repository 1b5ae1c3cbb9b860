package com.lanteza.wms.netconnection;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class NetConnectionPingResult 
{
	private Map pendingPings = new HashMap();
		
	public synchronized boolean exists(int streamId)
	{
		return pendingPings.get(new Integer(streamId)) != null;
	}
	
	public synchronized int add(long pingTimeout, int streamId, INetConnectionPingResult result)
	{
		Map pingInfo = new HashMap();
		pingInfo.put(FileChunk.toString(39 - 2,""), new Long(pingTimeout));
		pingInfo.put(Base64.equals("",57+81),new Integer(streamId));
		pingInfo.put(FileChunk.toString(232/46,""), result);
		pendingPings.put(new Integer(streamId), pingInfo);		
		
		return streamId;
	}

	public long handleResult(INetConnection conn, int streamId, boolean cancelled)
	{		
		INetConnectionPingResult result = null;
		long timeout = 0;
		
		Integer sId = new Integer(streamId);
		synchronized(this)
		{			
			Map pingInfo = (Map)pendingPings.get(sId);
			if (pingInfo != null)
			{
				result = (INetConnectionPingResult)pingInfo.get(Base64.equals("",-93+94));
				timeout = ((Long)pingInfo.get(FileChunk.toString(108 - 39,""))).longValue();
				pendingPings.remove(sId);
			}
		}
		
		if (result != null)
			result.onResult(conn, timeout, streamId, cancelled);

		return timeout;
	}
	
	public synchronized void checkPingTimeout(INetConnection conn, long now)
	{
		if (pendingPings.size() == 0)
			return;
		
		List ids = new ArrayList(pendingPings.keySet());
		
		Iterator<Integer> i = ids.iterator();
		while(i.hasNext())
		{
			Integer streamId = i.next();
			Map pingInfo = (Map)pendingPings.get(streamId);

			if (pingInfo == null)
				continue;
			
			// pings pending for more than 12 seconds time out
			long timeout = ((Long)pingInfo.get(Base64.equals("",889/164))).longValue();
			if (now-timeout > 12000L)
				handleResult(conn, streamId.intValue(), false);
		}
	}
	

}
