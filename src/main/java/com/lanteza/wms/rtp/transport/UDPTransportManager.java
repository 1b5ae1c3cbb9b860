/*
 * Keeps the per-virtual-host processor counts for unicast and multicast, incoming and outgoing,
 * all defaulting to the number of available processors, and owns the UnicastIncoming instance.
 * doIdle does nothing until init has run. Only the unicast incoming count is read, in init, so it
 * must be set before init to have any effect.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.transport.udp.UnicastIncoming;
import com.lanteza.wms.vhost.VHost;

// the UDP processor counts of a virtual host and its unicast incoming ports
public class UDPTransportManager
{
	private VHost vhost = null;
	private int unicastIncomingProcessorCount = Runtime.getRuntime().availableProcessors();
	private int unicastOutgoingProcessorCount = Runtime.getRuntime().availableProcessors();
	private int multicastIncomingProcessorCount = Runtime.getRuntime().availableProcessors();
	private int multicastOutgoingProcessorCount = Runtime.getRuntime().availableProcessors();
	private UnicastIncoming unicastIncoming = null;
	private long lastConnectionCount = 0;

	public void init(VHost vhost)
	{
		this.vhost = vhost;
		unicastIncoming = new UnicastIncoming();
		// A count of 0 or less is raised to 1.
		unicastIncoming.init(Math.max(1, unicastIncomingProcessorCount), vhost);
	}

	// logs when the number of bound unicast incoming ports changed since the last idle pass
	public void doIdle()
	{
		// Before init there is nothing to check.
		if (unicastIncoming == null)
			return;
		long count = unicastIncoming.getConnectionCount();
		// Logs the previous and new counts only when they differ; for example, 3 then 5 logs both
		// and then remembers 5, so an unchanged count logs nothing.
		if (count != lastConnectionCount)
		{
			WMSLoggerFactory.getLogger(UDPTransportManager.class).debug(vhost.getName() + " " + lastConnectionCount + " " + count);
			lastConnectionCount = count;
		}
	}

	public int getUnicastIncomingProcessorCount()
	{
		return unicastIncomingProcessorCount;
	}

	public void setUnicastIncomingProcessorCount(int count)
	{
		this.unicastIncomingProcessorCount = count;
	}

	public int getUnicastOutgoingProcessorCount()
	{
		return unicastOutgoingProcessorCount;
	}

	public void setUnicastOutgoingProcessorCount(int count)
	{
		this.unicastOutgoingProcessorCount = count;
	}

	public int getMulticastIncomingProcessorCount()
	{
		return multicastIncomingProcessorCount;
	}

	public void setMulticastIncomingProcessorCount(int count)
	{
		this.multicastIncomingProcessorCount = count;
	}

	public int getMulticastOutgoingProcessorCount()
	{
		return multicastOutgoingProcessorCount;
	}

	public void setMulticastOutgoingProcessorCount(int count)
	{
		this.multicastOutgoingProcessorCount = count;
	}
}
