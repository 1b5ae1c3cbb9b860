package com.lanteza.wms.stream;

/**
 * Fast play (fast forward or rewind) of a file: the speed multiplier, the direction (positive is
 * forward) and the timecode the fast play starts from.
 */
public class FastPlaySettings
{
	private double multiplier = 1.0;
	private int direction = 1;
	private long startTC = 0;
	private long startTCOffset = 0;

	/**
	 * Only the speed and direction are given here; startTC and its offset stay 0 until they are
	 * set.
	 */
	public FastPlaySettings(double multiplier, int direction)
	{
		this.multiplier = multiplier;
		this.direction = direction;
	}

	public double getMultiplier()
	{
		return multiplier;
	}

	public int getDirection()
	{
		return direction;
	}

	public long getStartTC()
	{
		return startTC;
	}

	public void setStartTC(long startTC)
	{
		this.startTC = startTC;
	}

	public void setStartTCOffset(long startTCOffset)
	{
		this.startTCOffset = startTCOffset;
	}
}
