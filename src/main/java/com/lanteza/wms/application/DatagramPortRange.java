/*
 * An inclusive range of ports. The constructor orders its bounds, so (9000, 8000) accepts 8000
 * through 9000; createAllPorts accepts 0 through 65535.
 */
package com.lanteza.wms.application;

public class DatagramPortRange
{
	private int start = 0;
	private int end = 0;

	public DatagramPortRange(int start, int end)
	{
		this.start = Math.min(start, end);
		this.end = Math.max(start, end);
	}

	public static DatagramPortRange createAllPorts()
	{
		return new DatagramPortRange(0, 65535);
	}

	public boolean isValid(int port)
	{
		return port >= start && port <= end;
	}
}
