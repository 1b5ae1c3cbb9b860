/*
 * Carries a seek's outcome from a reader to its caller: it is built with the searched timecode,
 * then filled by setResults with the found position, and separately by the video setters with the
 * key frame position and timecode.
 */
package com.lanteza.wms.stream;

/**
 * What a reader's seek found: the position to continue reading from and its timecode, and for
 * media with video the position and timecode of the key frame before it.
 */
public class PlaylistSeekResult
{
	private long searchTimecode = 0;
	private long resultTimecode = 0;
	/**
	 * Stays -1 until setResultVideoTimecode is called, so a caller sees -1 when no video timecode
	 * was set.
	 */
	private long resultVideoTimecode = -1;
	private IMediaReaderStreamPosition streamPos = null;
	private IMediaReaderStreamPosition videoStreamPos = null;
	private int seekFlags = 0;
	private int videoTrackCount = 0;

	public PlaylistSeekResult(long searchTimecode)
	{
		this.searchTimecode = searchTimecode;
		// The result starts equal to the search time, so a seek that never calls setResults
		// reports the timecode it asked for.
		this.resultTimecode = searchTimecode;
	}

	/**
	 * Leaves the video position and video timecode untouched; those change only through their own
	 * setters.
	 */
	public void setResults(IMediaReaderStreamPosition streamPos, long resultTimecode, int seekFlags, int videoTrackCount)
	{
		this.streamPos = streamPos;
		this.resultTimecode = resultTimecode;
		this.seekFlags = seekFlags;
		this.videoTrackCount = videoTrackCount;
	}

	public void setSearchTimecode(long searchTimecode)
	{
		this.searchTimecode = searchTimecode;
	}

	public long getResultTimecode()
	{
		return resultTimecode;
	}

	public void setResultTimecode(long resultTimecode)
	{
		this.resultTimecode = resultTimecode;
	}

	public long getResultVideoTimecode()
	{
		return resultVideoTimecode;
	}

	public void setResultVideoTimecode(long resultVideoTimecode)
	{
		this.resultVideoTimecode = resultVideoTimecode;
	}

	public IMediaReaderStreamPosition getStreamPos()
	{
		return streamPos;
	}

	public IMediaReaderStreamPosition getVideoStreamPos()
	{
		return videoStreamPos;
	}

	public void setVideoStreamPos(IMediaReaderStreamPosition videoStreamPos)
	{
		this.videoStreamPos = videoStreamPos;
	}
}
