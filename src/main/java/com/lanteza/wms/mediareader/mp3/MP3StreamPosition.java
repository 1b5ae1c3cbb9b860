/*
 * Pairs a file offset with a sample number; both start at -1, meaning unset.
 */
package com.lanteza.wms.mediareader.mp3;

import com.lanteza.wms.stream.IMediaReaderStreamPosition;

public class MP3StreamPosition implements IMediaReaderStreamPosition
{
	long filePos = -1;
	long sample = -1;
	
	public MP3StreamPosition(long filePos, long sample)
	{
		this.filePos = filePos;
		this.sample = sample;
	}
	
	/**
	 * Leaves both at -1, so isValid is false until setFilePos gets a value of zero or more.
	 */
	public MP3StreamPosition()
	{
	}
	
	public boolean isValid()
	{
		return (filePos >= 0);
	}

	public long getFilePos()
	{
		return filePos;
	}

	public void setFilePos(long filePos)
	{
		this.filePos = filePos;
	}

	public long getSample()
	{
		return sample;
	}

	public void setSample(long sample)
	{
		this.sample = sample;
	}
}
