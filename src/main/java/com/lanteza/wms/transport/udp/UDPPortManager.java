package com.lanteza.wms.transport.udp;

import java.net.SocketAddress;
import java.util.HashSet;
import java.util.Set;

// Server wide bookkeeping of the UDP ports RTP uses: hands out even/odd port pairs (RTP, RTCP)
// from the auto-assign range and keeps the socket addresses in use.
public class UDPPortManager
{
	private int portRangeStart = 6970;
	private int portRangeEnd = 9999;
	/**
	 * Next even port to try. It advances by two on each try and wraps to the start.
	 */
	private int nextPort = 6970;
	private Set<Integer> usedPorts = new HashSet<Integer>();
	private Set<Integer> autoAssigned = new HashSet<Integer>();
	private Set<SocketAddress> usedAddresses = new HashSet<SocketAddress>();
	private Object lock = new Object();

	public Object getLock()
	{
		return lock;
	}

	// the next free pair in the range (its even port), or -1 when the range is used up
	public int acquireUDPPortPair()
	{
		synchronized (lock)
		{
			// 6970..9999 gives 1515 pairs, the last being 9998/9999. One full lap tries each pair
			// once.
			int pairCount = (portRangeEnd - portRangeStart + 1) / 2;
			for (int i = 0; i < pairCount; i++)
			{
				int port = nextPort;
				nextPort += 2;
				// Wraps once a pair would pass the end: after 9998, 10000 goes back to 6970.
				if (nextPort + 1 > portRangeEnd)
					nextPort = portRangeStart;
				if (!usedPorts.contains(port) && !usedPorts.contains(port + 1))
				{
					usedPorts.add(port);
					usedPorts.add(port + 1);
					autoAssigned.add(port);
					autoAssigned.add(port + 1);
					return port;
				}
			}
			return -1;
		}
	}

	// the pair starting at the given port if both ports are free, else -1
	public int acquireUDPPortPair(int port)
	{
		synchronized (lock)
		{
			if (port < 0 || usedPorts.contains(port) || usedPorts.contains(port + 1))
				return -1;
			// Pairs asked for by port are not marked auto-assigned, and the port need not be even.
			usedPorts.add(port);
			usedPorts.add(port + 1);
			return port;
		}
	}

	public int[] expandToPortPair(int port)
	{
		// Maps either port of a pair to both: 7001 gives {7000, 7001}.
		int base = port - (port % 2);
		return new int[] {base, base + 1};
	}

	// releases a pair when given its even port, else the single port
	public void releaseUDPPortPair(int port)
	{
		synchronized (lock)
		{
			// The odd port is released too only when it was taken with the even one, judged by
			// matching auto-assigned marks.
			if (port % 2 == 0 && usedPorts.contains(port + 1) && autoAssigned.contains(port) == autoAssigned.contains(port + 1))
			{
				usedPorts.remove(port + 1);
				autoAssigned.remove(port + 1);
			}
			usedPorts.remove(port);
			autoAssigned.remove(port);
		}
	}

	public boolean isPortAutoAssigned(int port)
	{
		synchronized (lock)
		{
			return autoAssigned.contains(port);
		}
	}

	public boolean acquireSocketAddress(SocketAddress socketAddr)
	{
		synchronized (lock)
		{
			// Returns false when the address is already held.
			return usedAddresses.add(socketAddr);
		}
	}

	public boolean releaseSocketAddress(SocketAddress socketAddr)
	{
		synchronized (lock)
		{
			return usedAddresses.remove(socketAddr);
		}
	}
}
