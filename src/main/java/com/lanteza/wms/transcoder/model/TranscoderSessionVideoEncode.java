/*
 * Holds the settings and progress of one named video encode output: frame size, frame rate, skip
 * count, a key-frames-only flag, the number of frames skipped, codec info and a setup flag. The
 * name is fixed by the constructor and read without locking. Every other field is read and written
 * under lock, which starts as a private object and can be replaced through setLock so that this
 * object shares a lock with another.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.media.model.MediaCodecInfoVideo;

public class TranscoderSessionVideoEncode
{
	private String name = null;

	// session
	
	private int encoderWidth  = 0;
	private int encoderHeight = 0;
	private double encoderFrameRate = 0.0;

	// synchronization
	private Object lock  = new Object();	

	// encoder params
	
	private int skipFrameCount = 0;
	
	private boolean keyFramesOnly = false;
	private int framesSkipped = 0;
	
	private MediaCodecInfoVideo codecInfo = null;
	
	/**
	 * Starts false and changes only through setSetup.
	 */
	private boolean setup = false;
	
	public TranscoderSessionVideoEncode(String sessionDataName)
	{
		this.name = sessionDataName;
	}
	
	/**
	 * Calls to setLock should be finished before other threads use this object, because a thread
	 * holding the old lock and one holding the new lock do not block each other.
	 */
	public void setLock(Object lock)
	{
		this.lock = lock;
	}
	
	public Object getLock()
	{
		return lock;
	}
	
	public String getName()
	{
		return name;
	}

	public int getEncoderWidth()
	{
		synchronized(lock)
		{
			return encoderWidth;
		}
	}

	public void setEncoderWidth(int encoderWidth)
	{
		synchronized(lock)
		{
			this.encoderWidth = encoderWidth;
		}
	}

	public int getEncoderHeight()
	{
		synchronized(lock)
		{
			return encoderHeight;
		}
	}

	public void setEncoderHeight(int encoderHeight)
	{
		synchronized(lock)
		{
			this.encoderHeight = encoderHeight;
		}
	}
	
	public double getEncoderFrameRate()
	{
		synchronized(lock)
		{
			return encoderFrameRate;
		}
	}

	public void setEncoderFrameRate(double encoderFrameRate)
	{
		synchronized(lock)
		{
			this.encoderFrameRate = encoderFrameRate;
		}
	}
	
	
	
	public int getSkipFrameCount()
	{
		synchronized(lock)
		{
			return skipFrameCount;
		}
	}

	public void setSkipFrameCount(int skipFrameCount)
	{
		synchronized(lock)
		{
			this.skipFrameCount = skipFrameCount;
		}
	}

	public boolean isKeyFramesOnly()
	{
		synchronized(lock)
		{
			return keyFramesOnly;
		}
	}

	public void setKeyFramesOnly(boolean keyFramesOnly)
	{
		synchronized(lock)
		{
			this.keyFramesOnly = keyFramesOnly;
		}
	}

	public int getFramesSkipped()
	{
		synchronized(lock)
		{
			return framesSkipped;
		}
	}

	public void setFramesSkipped(int framesSkipped)
	{
		synchronized(lock)
		{
			this.framesSkipped = framesSkipped;
		}
	}

	public MediaCodecInfoVideo getCodecInfo()
	{
		synchronized(lock)
		{
			return codecInfo;
		}
	}

	public void setCodecInfo(MediaCodecInfoVideo codecInfo)
	{
		synchronized(lock)
		{
			this.codecInfo = codecInfo;
		}
	}
	
	public boolean isSetup()
	{
		synchronized(lock)
		{
			return setup;
		}
	}

	public void setSetup(boolean setup)
	{
		synchronized(lock)
		{
			this.setup = setup;
		}
	}
}
