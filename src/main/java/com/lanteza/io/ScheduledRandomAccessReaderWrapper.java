/*
 * Puts a byte buffer between callers and an inner random access reader. buffer holds file bytes
 * from bufferFilePos on, bufferPos marks the next byte to hand out and bufferLen how many are
 * held. open and seek reset or move that window, read drains it, and readAhead refills it from the
 * inner reader, which is sought to the end of the held bytes before each fill.
 */
package com.lanteza.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;

/**
 * Reads a random access reader through a read-ahead buffer: once fewer than
 * readAheadTrigger bytes are left the buffer is topped up to readAheadSize bytes.
 */
public class ScheduledRandomAccessReaderWrapper implements IRandomAccessReader
{
	private IMediaStream stream = null;
	private IRandomAccessReader reader = null;
	private byte[] buffer;
	private int readAheadTrigger;
	private int bufferPos = 0;
	private int bufferLen = 0;
	private long bufferFilePos = 0;

	public ScheduledRandomAccessReaderWrapper(IMediaStream stream, IRandomAccessReader reader, int readAheadSize, int readAheadTrigger)
	{
		this.stream = stream;
		this.reader = reader;
		this.buffer = new byte[readAheadSize < 1 ? 1 : readAheadSize];
		this.readAheadTrigger = readAheadTrigger;
	}

	public IMediaStream getStream()
	{
		return stream;
	}

	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName, String mediaExtension)
	{
		this.stream = stream;
		reader.init(appInstance, stream, basePath, mediaName, mediaExtension);
	}

	public boolean isOpen()
	{
		return reader.isOpen();
	}

	public int getDirecton()
	{
		return reader.getDirecton();
	}

	public void setDirecton(int direction)
	{
		reader.setDirecton(direction);
	}

	public String getBasePath()
	{
		return reader.getBasePath();
	}

	public String getMediaName()
	{
		return reader.getMediaName();
	}

	public String getMediaExtension()
	{
		return reader.getMediaExtension();
	}

	public String getPath()
	{
		return reader.getPath();
	}

	public boolean exists()
	{
		return reader.exists();
	}

	public long lastModified()
	{
		return reader.lastModified();
	}

	public long length()
	{
		return reader.length();
	}

	public void open() throws IOException
	{
		if (!reader.isOpen())
			reader.open();
		bufferFilePos = reader.getFilePointer();
		bufferPos = 0;
		bufferLen = 0;
	}

	public void close() throws IOException
	{
		reader.close();
		bufferPos = 0;
		bufferLen = 0;
	}

	public long getFilePointer()
	{
		return bufferFilePos + bufferPos;
	}

	public void seek(long pos)
	{
		// A target inside the held bytes, the end included, only moves bufferPos and keeps the
		// buffer; any other target empties it and seeks the inner reader.
		if (pos >= bufferFilePos && pos <= bufferFilePos + bufferLen)
		{
			bufferPos = (int)(pos - bufferFilePos);
			return;
		}
		reader.seek(pos);
		bufferFilePos = pos;
		bufferPos = 0;
		bufferLen = 0;
	}

	private void readAhead()
	{
		int left = bufferLen - bufferPos;
		// Refills when fewer than readAheadTrigger bytes are left, and whenever none are. With
		// readAheadSize 65536, trigger 16384, bufferLen 65536 and bufferPos 60000, left is 5536:
		// those bytes move to the front, bufferFilePos grows by 60000 and up to 60000 more bytes
		// are read.
		if (left >= readAheadTrigger && left > 0)
			return;
		System.arraycopy(buffer, bufferPos, buffer, 0, left);
		bufferFilePos += bufferPos;
		bufferPos = 0;
		bufferLen = left;
		reader.seek(bufferFilePos + bufferLen);
		int count = reader.read(buffer, bufferLen, buffer.length - bufferLen);
		if (count > 0)
			bufferLen += count;
	}

	public int read(byte[] data, int offset, int len)
	{
		int total = 0;
		while (total < len)
		{
			readAhead();
			int count = Math.min(len - total, bufferLen - bufferPos);
			// Nothing held after a refill means the inner reader gave no data, so the bytes copied
			// so far are returned, possibly fewer than len or 0.
			if (count <= 0)
				break;
			System.arraycopy(buffer, bufferPos, data, offset + total, count);
			bufferPos += count;
			total += count;
		}
		return total;
	}
}
