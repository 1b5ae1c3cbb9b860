/*
 * Holds the fields every transport shares: the RTP context whose virtual host supplies thread
 * pools, the multicast TTL and interface, and the prefix for log lines. copyContext lets one
 * transport take all four from another.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.wms.rtp.model.RTPContext;

import java.net.InetAddress;

// the context every UDP transport carries
public abstract class UDPTransportBase implements IUDPTransport
{
	protected RTPContext rtpContext = null;
	/**
	 * Default multicast TTL of 63 hops; the multicast transport applies it to every socket it
	 * binds.
	 */
	protected int timeToLive = 63;
	protected InetAddress multicastInterfaceAddress = null;
	/**
	 * Starts empty, so log lines begin with a space until a prefix is set.
	 */
	protected String loggingContextStr = "";

	public void copyContext(IUDPTransport transport)
	{
		this.rtpContext = transport.getRTPContext();
		this.timeToLive = transport.getTimeToLive();
		this.multicastInterfaceAddress = transport.getMulticastInterfaceAddress();
		this.loggingContextStr = transport.getLoggingContextStr();
	}

	public RTPContext getRTPContext()
	{
		return rtpContext;
	}

	public void setRTPContext(RTPContext rtpContext)
	{
		this.rtpContext = rtpContext;
	}

	public int getTimeToLive()
	{
		return timeToLive;
	}

	public void setTimeToLive(int ttl)
	{
		this.timeToLive = ttl;
	}

	public InetAddress getMulticastInterfaceAddress()
	{
		return multicastInterfaceAddress;
	}

	public void setMulticastInterfaceAddress(InetAddress address)
	{
		this.multicastInterfaceAddress = address;
	}

	public String getLoggingContextStr()
	{
		return loggingContextStr;
	}

	public void setLoggingContextStr(String loggingContextStr)
	{
		this.loggingContextStr = loggingContextStr;
	}
}
