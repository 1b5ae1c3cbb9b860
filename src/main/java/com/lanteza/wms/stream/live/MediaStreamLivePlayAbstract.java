package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamPlay;

import java.io.OutputStream;

public abstract class MediaStreamLivePlayAbstract extends MediaStreamPlay
{

	protected ILivePlayer player = null;
	
	public void init(IMediaStream stream, MediaStreamMap streamMap)
	{
		super.init(stream, streamMap);
		player.init(stream, streamMap);
	}
	
	protected int play(IMediaStream stream, OutputStream out, AMFObj clientObj, AMFObj playObj, AMFObj mediaObj, long[] offsetLen)
	{
		return player.play(stream, out, clientObj, playObj, mediaObj, offsetLen);
	}
	
	public int play(OutputStream out, AMFObj clientObj, AMFObj playObj, AMFObj mediaObj, long[] offsetLen)
	{
		return player.play(out, clientObj, playObj, mediaObj, offsetLen);
	}

	protected boolean play(IMediaStream stream)
	{
		return player.play(stream);
	}

	public boolean play()
	{
		return player.play();
	}
	
	public void resetNoLookup()
	{
		player.resetNoLookup();
	}

	public void close()
	{
		player.close();
	}

	public void reset(boolean resetNoLookup)
	{
		player.reset(resetNoLookup);
	}

	public void pause(int offset, long timeout)
	{
		player.pause(offset, timeout);
	}
	
	public void pauseRaw(int offset, long timeout)
	{
		player.pauseRaw(offset, timeout);
	}
	
	public void seek(int offset)
	{
		player.seek(offset);
	}

	public void setBufferTime(int timeout)
	{
		super.setBufferTime(timeout);
		player.setBufferTime(timeout);
	}

	public void shutdown()
	{
		player.shutdown();
	}
	
	public void stopName(String appName, String appInstance, String path, String fileName, double offset, double end, int timeout)
	{
		player.stopName(appName, appInstance, path, fileName, offset, end, timeout);
	}
	
	public void switchName(String appName, String appInstance, String path, String fileName, double offset, double end, int timeout)
	{
		player.switchName(appName, appInstance, path, fileName, offset, end, timeout);
	}

	public void setName(String appName, String appInstance, String path, String fileName, double offset, double end, int timeout)
	{
		player.setName(appName, appInstance, path, fileName, offset, end, timeout);
	}

	public void interruptPlay()
	{
		player.interruptPlay();
	}
	
	public void startPlay()
	{
		player.startPlay();
	}
	
	public void switchPlay()
	{
		player.switchPlay();
	}

	public void updateLoggingValues()
	{
		player.updateLoggingValues();
	}
	
	public double length()
	{
		return player.length();
	}

	public long size()
	{
		return player.size();
	}
	
    public long getLastTimecodeOffset()
    {
    	return player.getLastTimecodeOffset();
    }
	
    public long getLastSentVideoTC()
    {
    	return player.getLastSentVideoTC();
    }

    public long getLastSentAudioTC()
    {
    	return player.getLastSentAudioTC();
    }

    public long getLastSentDataTC()
    {
    	return player.getLastSentDataTC();
    }
    
    public int getLastVideoFilter()
    {
    	return player.getLastVideoFilter();
    }
}
