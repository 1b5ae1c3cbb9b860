package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

/**
 * One fragment of a file as indexed: its number and time range.
 */
public interface IHTTPStreamerSanJoseIndexItem
{
	/**
	 * Setters let a reader fill the item while it indexes a file.
	 */
	public int getIndex();

	public void setIndex(int index);

	public long getStartTimecode();

	public void setStartTimecode(long startTimecode);

	public long getStopTimecode();

	public void setStopTimecode(long stopTimecode);
}
