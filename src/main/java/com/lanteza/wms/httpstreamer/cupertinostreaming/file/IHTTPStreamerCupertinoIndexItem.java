package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;

/**
 * One chunk of a file as indexed: its number, its time range and the key it is encrypted with.
 */
public interface IHTTPStreamerCupertinoIndexItem
{
	public int getIndex();

	public void setIndex(int index);

	public long getStartTimecode();

	public void setStartTimecode(long startTimecode);

	public long getStopTimecode();

	public void setStopTimecode(long stopTimecode);

	/**
	 * In the H.264 item this is null until set.
	 */
	public CupertinoEncInfo getEncInfo();

	public void setEncInfo(CupertinoEncInfo encInfo);
}
