/*
 * Tallies one write pass: packets per track, total size, first and last timecode, and whether the
 * end was reached. PlaylistCursor.getWriteResults calls reset before handing it out.
 */
package com.lanteza.wms.stream.file;

public class PlaylistReaderWriteResults
{
	private int audioPackets = 0;
	private int videoPackets = 0;
	private int dataPackets = 0;
	private int totalSize = 0;
	private long lastTC = 0;
	private long firstTC = -1;
	private boolean hitEnd = false;

	public void reset()
	{
		audioPackets = 0;
		videoPackets = 0;
		dataPackets = 0;
		totalSize = 0;
		lastTC = 0;
		firstTC = -1;
		hitEnd = false;
	}
		
	public int getPackets()
	{
		// The sum of the three per-track counts; no separate total is kept.
		return audioPackets + videoPackets + dataPackets;
	}
		
	public int getAudioPackets()
	{
		return audioPackets;
	}
	
	public void incAudioPackets()
	{
		this.audioPackets++;
	}
	public void setAudioPackets(int audioPackets)
	{
		this.audioPackets = audioPackets;
	}
	public int getVideoPackets()
	{
		return videoPackets;
	}
	
	public void incVideoPackets()
	{
		this.videoPackets++;
	}

	public void setVideoPackets(int videoPackets)
	{
		this.videoPackets = videoPackets;
	}
	
	public int getDataPackets()
	{
		return dataPackets;
	}

	public void incDataPackets()
	{
		this.dataPackets++;
	}
	public void setDataPackets(int dataPackets)
	{
		this.dataPackets = dataPackets;
	}
	
	public boolean isHitEnd()
	{
		return hitEnd;
	}

	public void setHitEnd(boolean hitEnd)
	{
		this.hitEnd = hitEnd;
	}

	public long getLastTC()
	{
		return lastTC;
	}
	
	public long getFirstTC()
	{
		return firstTC;
	}
	
	public void setLastTC(long tc)
	{
		// The first timecode stored after reset also becomes firstTC: calls with 100 and then 140
		// leave firstTC at 100 and lastTC at 140. A tc of -1 leaves firstTC unset.
		if (this.firstTC == -1)
			this.firstTC = tc;
		this.lastTC = tc;
	}

	public int getTotalSize()
	{
		return totalSize;
	}

	public void setTotalSize(int totalSize)
	{
		// Replaces the total rather than adding to it.
		this.totalSize = totalSize;
	}

}
