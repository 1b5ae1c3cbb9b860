package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

import java.io.OutputStream;

public class NullLivePlayer implements ILivePlayer
{

	public void init(IMediaStream stream, MediaStreamMap streamMap)
	{
	}
	
	public int play(IMediaStream stream, OutputStream out, AMFObj clientObj, AMFObj playObj, AMFObj mediaObj, long[] offsetLen)
	{
		return 0;
	}
	
	public int play(OutputStream out, AMFObj clientObj, AMFObj playObj, AMFObj mediaObj, long[] offsetLen)
	{
		return 0;
	}

	public boolean play(IMediaStream stream)
	{
		return false;
	}

	public boolean play()
	{
		return false;
	}
	
	public void resetNoLookup()
	{
	}

	public void close()
	{
	}

	public void reset(boolean resetNoLookup)
	{
	}

	public void pause(int offset, long timeout)
	{
	}
	
	public void pauseRaw(int offset, long timeout)
	{
	}
	
	public void seek(int offset)
	{
	}

	public void setBufferTime(int timeout)
	{
	}

	public void shutdown()
	{
	}
	
	public void stopName(String appName, String appInstance, String path, String fileName, double offset, double end, int timeout)
	{
	}
	
	public void switchName(String appName, String appInstance, String path, String fileName, double offset, double end, int timeout)
	{
	}

	public void setName(String appName, String appInstance, String path, String fileName, double offset, double end, int timeout)
	{
	}

	public void interruptPlay()
	{
	}
	
	public void startPlay()
	{
	}
	
	public void switchPlay()
	{
	}

	public void updateLoggingValues()
	{
	}
	
	public double length()
	{
		return 0;
	}

	public long size()
	{
		return 0;
	}
	
    public long getLastTimecodeOffset()
    {
    	return 0;
    }
	
    public long getLastSentVideoTC()
    {
    	return 0;
    }

    public long getLastSentAudioTC()
    {
    	return 0;
    }

    public long getLastSentDataTC()
    {
    	return 0;
    }
    
    public int getLastVideoFilter()
    {
    	return 0;
    }
    
}
