package com.lanteza.wms.httpstreamer.smoothstreaming.file;

/**
 * Where a fragment of a file's track starts: its time (100 ns units), its first sample, and its end time (-1 if open).
 */
public abstract class SmoothStreamerIndexBaseFrag
{
	public long timecode = 0;
	public long sample = 0;
	public long endTimecode = -1;

	/**
	 * No end time is taken here, so endTimecode stays -1 until a caller sets it.
	 */
	protected SmoothStreamerIndexBaseFrag(long timecode, long sample)
	{
		this.timecode = timecode;
		this.sample = sample;
	}
}
