/*
 * Value object for a gap, ordered by start time and then end time.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.wms.dvr.IDvrConstants.DvrTimeScale;

/**
 * A stretch of time (in one time scale) a store has no chunks for.
 */
public class DvrSpanGap implements Comparable<DvrSpanGap>
{
	public DvrTimeScale timeScale;
	public long startTime;
	public long endTime;

	public DvrSpanGap(DvrTimeScale timeScale, long startTime, long endTime)
	{
		this.timeScale = timeScale;
		this.startTime = startTime;
		this.endTime = endTime;
	}

	public long getDuration()
	{
		return endTime - startTime;
	}

	/**
	 * The time scale is not compared, so equals treats gaps with the same times in different
	 * scales as equal.
	 */
	public int compareTo(DvrSpanGap other)
	{
		if (startTime != other.startTime)
			return startTime < other.startTime ? -1 : 1;
		if (endTime != other.endTime)
			return endTime < other.endTime ? -1 : 1;
		return 0;
	}

	@Override
	public boolean equals(Object obj)
	{
		return obj instanceof DvrSpanGap && compareTo((DvrSpanGap)obj) == 0;
	}

	@Override
	public int hashCode()
	{
		// Uses only the fields equals compares, so equal gaps get equal hashes.
		return (int)(startTime * 31 + endTime);
	}

	@Override
	public String toString()
	{
		return "DvrSpanGap{" + timeScale + " " + startTime + "-" + endTime + "}";
	}
}
