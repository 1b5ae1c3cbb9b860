/*
 * Gives reader subclasses their shared state: init stores the application instance, stream and
 * three name parts, and seek stores a byte position that getFilePointer reports. Opening, closing,
 * reading and the file queries are left to the subclass.
 */
package com.lanteza.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

/**
 * Keeps the names and the read position that every reader has; a subclass does the reading.
 */
public abstract class RandomAccessReaderBase implements IRandomAccessReader
{
	protected IApplicationInstance appInstance = null;
	protected IMediaStream stream = null;
	protected String basePath = "";
	protected String mediaName = "";
	protected String mediaExtension = "";
	protected long pos = 0;
	/**
	 * Starts at DIRECTION_FORWARD (1); setDirecton stores any value unchecked.
	 */
	protected int direction = DIRECTION_FORWARD;

	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName, String mediaExtension)
	{
		this.appInstance = appInstance;
		this.stream = stream;
		this.basePath = basePath;
		this.mediaName = mediaName;
		this.mediaExtension = mediaExtension;
	}

	public long getFilePointer()
	{
		return pos;
	}

	public void seek(long pos)
	{
		// A negative position is clamped, so seek(-5) leaves pos at 0.
		this.pos = pos < 0 ? 0 : pos;
	}

	public int getDirecton()
	{
		return direction;
	}

	public void setDirecton(int direction)
	{
		this.direction = direction;
	}

	public String getBasePath()
	{
		return basePath;
	}

	public String getMediaName()
	{
		return mediaName;
	}

	public String getMediaExtension()
	{
		return mediaExtension;
	}

	public String getPath()
	{
		// The extension is not added: basePath "content" and mediaName "a.mp4" give
		// "content/a.mp4".
		return basePath + "/" + mediaName;
	}
}
