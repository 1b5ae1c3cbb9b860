/*
 * Contract for naming chunk groups by timecode, with a settable group duration.
 */
package com.lanteza.wms.dvr;

public interface IDvrChunker
{
	public String determineChunkGroupIdentifier(long timecode);
	public int getChunkGroupDuration();
	public void setChunkGroupDuration(int chunkGroupDuration);
}
