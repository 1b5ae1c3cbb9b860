/*
 * Settings shared by the audio, video and data parts of a destination: codec, implementation,
 * bitrate in numeric and string form, sample rate, GPU id and the owning destination. The log-stop
 * flag is the only synchronized state. After init it is guarded by the destination's shared lock
 * instead of a private one.
 */
package com.lanteza.wms.transcoder.model;

public class TranscoderStreamDestinationBase
{
	/**
	 * Starts at pass-through, so isPassThrough is true until setCodec changes it.
	 */
	protected int codec = TranscoderStream.TRANSCODING_PASSTHROUGH;
	protected int implementation = TranscoderStream.ENCODING_IMPLEMENTATION_DEFAULT;
	protected int bitrate = 0;
	/**
	 * Stored separately from bitrate; setting one does not change the other.
	 */
	protected String bitrateStr = null;
	protected int sampleRate = 0;
	protected TranscoderStreamDestination destination = null;
	/**
	 * -1 is the default until setGPUID is called.
	 */
	protected int gpuid = -1;
	private boolean logStop = false;
	private Object lock = new Object();
	

	/**
	 * Replaces the private lock with the destination's lock, so every part initialised against the
	 * same destination guards its log-stop flag with one shared monitor.
	 */
	public void init(TranscoderStreamDestination _destination)
	{
		lock = _destination.getLock();
	}

	public boolean isPassThrough()
	{
		return codec == TranscoderStream.TRANSCODING_PASSTHROUGH;
	}

	public boolean isDisable()
	{
		return codec == TranscoderStream.TRANSCODING_DISABLE;
	}

	public int getCodec()
	{
		return codec;
	}

	public void setCodec(int codec)
	{
		this.codec = codec;
	}

	public int getImplementation()
	{
		return implementation;
	}

	public void setImplementation(int implementation)
	{
		this.implementation = implementation;
	}

	public int getBitrate()
	{
		return bitrate;
	}

	public void setBitrate(int bitrate)
	{
		this.bitrate = bitrate;
	}

	public TranscoderStreamDestination getDestination()
	{
		return destination;
	}

	public int getSampleRate()
	{
		return sampleRate;
	}

	public void setSampleRate(int sampleRate)
	{
		this.sampleRate = sampleRate;
	}
	
	public String getBitrateStr()
	{
		return bitrateStr;
	}

	public void setBitrateStr(String bitrateStr)
	{
		this.bitrateStr = bitrateStr;
	}
	
	public int getGPUID()
	{
		return gpuid;
	}

	public void setGPUID(int gpuid)
	{
		this.gpuid = gpuid;
	}

	public boolean isLogStop()
	{
		synchronized(lock)
		{
			return logStop;
		}
	}
	
	/**
	 * Test-and-set under the lock: returns the previous value and leaves the flag true. Among
	 * concurrent callers only the first sees false, and any later call returns true.
	 */
	public boolean getAndSetLogStop()
	{
		synchronized(lock)
		{
			boolean ret = logStop;
			logStop = true;
			return ret;
		}
	}
	
	public void setLogStop(boolean logStop)
	{
		synchronized(lock)
		{
			this.logStop = logStop;
		}
	}
}
