/*
 * Holds a playlist's time range together with the time scale its two bounds are measured in. A
 * default request is in DVR time, starts at 0 and has end -1, which makes hasSpecifiedEnd false
 * and isLiveRequest true.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.dvr.IDvrConstants.DvrTimeScale;

/**
 * The time range a DVR playlist is built for, in one of the DVR time scales. Without an end the request is live.
 */
public class DvrPlaylistRequest
{
	private DvrTimeScale timeScale = DvrTimeScale.DVR_TIME;
	private long playlistStart = 0;
	/**
	 * -1 marks "no end", but hasSpecifiedEnd treats every negative value the same way. An end of 0
	 * is a bounded request, not a live one.
	 */
	private long playlistEnd = -1;

	public DvrPlaylistRequest()
	{
	}

	public DvrPlaylistRequest(DvrTimeScale timeScale)
	{
		this.timeScale = timeScale;
	}

	public DvrPlaylistRequest(DvrTimeScale timeScale, long playlistStart, long playlistEnd)
	{
		this.timeScale = timeScale;
		this.playlistStart = playlistStart;
		this.playlistEnd = playlistEnd;
	}

	public DvrTimeScale getTimeScale()
	{
		return timeScale;
	}

	public void setTimeScale(DvrTimeScale timeScale)
	{
		this.timeScale = timeScale;
	}

	public long getPlaylistStart()
	{
		return playlistStart;
	}

	public void setPlaylistStart(long playlistStart)
	{
		this.playlistStart = playlistStart;
	}

	public long getPlaylistEnd()
	{
		return playlistEnd;
	}

	public void setPlaylistEnd(long playlistEnd)
	{
		this.playlistEnd = playlistEnd;
	}

	public boolean hasSpecifiedEnd()
	{
		return playlistEnd >= 0;
	}

	public boolean isLiveRequest()
	{
		return !hasSpecifiedEnd();
	}

	@Override
	public String toString()
	{
		return "DvrPlaylistRequest{timeScale:" + timeScale + " start:" + playlistStart + " end:" + playlistEnd + "}";
	}
}
