/*
 * An ILivePlayer that does nothing: every void method has an empty body, both int play variants
 * return 0, both boolean play variants return false, and every length, size, timecode and filter
 * query returns 0. It keeps no state, so its methods may be called in any order. It can also be
 * assigned to the player field of MediaStreamLivePlayAbstract.
 */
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
	
	/**
	 * Returns zero whatever the arguments; the totals array is left untouched.
	 */
	public int play(IMediaStream stream, OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] totals)
	{
		return 0;
	}
	
	public int play(OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] totals)
	{
		return 0;
	}

	/**
	 * Both boolean play methods report false for any input.
	 */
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

	public void reset(boolean flushStream)
	{
	}

	public void pause(int pause, long timecode)
	{
	}
	
	public void pauseRaw(int pause, long timecode)
	{
	}
	
	public void seek(int seekTime)
	{
	}

	public void setBufferTime(int bufferTime)
	{
	}

	public void shutdown()
	{
	}
	
	public void stopName(String name, String alternateName, String ext, String queryStr, double start, double len, int reset)
	{
	}
	
	public void switchName(String name, String alternateName, String ext, String queryStr, double start, double len, int reset)
	{
	}

	public void setName(String name, String alternateName, String ext, String queryStr, double start, double len, int reset)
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
	
	/**
	 * Length and size report 0 no matter what name was set, since setName is ignored.
	 */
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
