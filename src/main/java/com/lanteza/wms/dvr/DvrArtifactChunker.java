package com.lanteza.wms.dvr;

/**
 * Groups the chunk artifacts of a store into containers that each hold a fixed span (seconds) of DVR time.
 */
public class DvrArtifactChunker implements IDvrChunker
{
	protected IDvrStreamStore streamStore = null;
	protected int chunkGroupDuration = 600;

	public DvrArtifactChunker(IDvrStreamStore streamStore, int chunkGroupDuration)
	{
		this.streamStore = streamStore;
		setChunkGroupDuration(chunkGroupDuration);
	}

	public String determineChunkGroupIdentifier(long timecode)
	{
		// Negative timecodes fall in group 0. For example, a 600 second span and timecode
		// 1,234,567 ms give group 2 and identifier "0000001200".
		long group = Math.max(0, timecode) / (chunkGroupDuration * 1000L);
		return String.format("%010d", group * chunkGroupDuration);
	}

	public int getChunkGroupDuration()
	{
		return chunkGroupDuration;
	}

	public void setChunkGroupDuration(int chunkGroupDuration)
	{
		// Zero or negative spans fall back to 600 seconds, which keeps the division above from
		// dividing by zero.
		this.chunkGroupDuration = chunkGroupDuration > 0 ? chunkGroupDuration : 600;
	}
}
