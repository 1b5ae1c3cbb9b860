package com.lanteza.wms.dvr;

/**
 * Maps packet timecodes onto the DVR time line: a packet at the mapped packet time lands at the mapped DVR time.
 */
public class DvrTimeMapper
{
	private long dvrTime = 0;
	/**
	 * -1 means no mapping yet. getDvrTime(long) returns -1 until setMapping is called.
	 */
	private long packetTime = -1;

	public DvrTimeMapper(long nextDvrTime)
	{
		this.dvrTime = nextDvrTime;
	}

	public synchronized void setMapping(long dvrTime, long packetTime)
	{
		this.dvrTime = dvrTime;
		this.packetTime = packetTime;
	}

	/**
	 * Drops the current mapping; the next mapping starts the DVR time line at the given time.
	 */
	public synchronized void resetNextDvrTime(long dvrTime)
	{
		this.dvrTime = dvrTime;
		this.packetTime = -1;
	}

	public synchronized long getDvrTime()
	{
		return dvrTime;
	}

	public synchronized long getPacketTime()
	{
		return packetTime;
	}

	/**
	 * @return the DVR time of the given packet time, -1 when there is no mapping
	 */
	public synchronized long getDvrTime(long packetTimecode)
	{
		if (packetTime < 0)
			return -1;
		// Offsets by the elapsed packet time. Example: the mapping (5000, 2000) puts packet time
		// 2500 at DVR time 5500.
		return dvrTime + (packetTimecode - packetTime);
	}

	@Override
	public String toString()
	{
		return "DvrTimeMapper{dvrTime:" + dvrTime + " packetTime:" + packetTime + "}";
	}
}
