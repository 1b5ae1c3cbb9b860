package com.lanteza.wms.stream;

/**
 * A stream that stands in no stream map: it only carries a name, extension and query (and a client)
 * to the readers that look a file up. Media handed to it has no receiver and is counted only.
 */
public class MediaStreamDisconnected extends MediaStream
{

	/**
	 * There is no stream map or receiver here, so publishing and trimming only reset the stream's
	 * own state.
	 */
	public void publish()
	{
		reset();
	}

	public void trim()
	{
		reset();
	}

	/**
	 * Only the byte count is kept; the data is dropped, so in-bytes statistics still add up.
	 */
	public void addAudioData(byte[] data, int offset, int size)
	{
		mediaIOPerformance.incrementBytesIn(size);
	}

	public void addVideoData(byte[] data, int offset, int size)
	{
		mediaIOPerformance.incrementBytesIn(size);
	}

	public void addDataData(byte[] data, int offset, int size)
	{
		mediaIOPerformance.incrementBytesIn(size);
	}

	public int getAudioMissing()
	{
		return 0;
	}

	public int getVideoMissing()
	{
		return 0;
	}

	public int getDataMissing()
	{
		return 0;
	}
}
