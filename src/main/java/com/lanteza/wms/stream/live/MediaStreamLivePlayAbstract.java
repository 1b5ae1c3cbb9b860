/*
 * Turns a play stream into a thin shell around an ILivePlayer: playback, pausing, seeking, naming,
 * timing and size queries are all answered by the player field. Only init and setBufferTime also
 * call the superclass, and it runs first in both. The player starts null, so a subclass must
 * assign it before init, as MediaStreamLivePlay does in its constructor.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamPlay;

import java.io.OutputStream;

public abstract class MediaStreamLivePlayAbstract extends MediaStreamPlay
{

	/**
	 * Null until a subclass sets it; NullLivePlayer also implements ILivePlayer and fits here.
	 */
	protected ILivePlayer player = null;
	
	public void init(IMediaStream stream, MediaStreamMap streamMap)
	{
		super.init(stream, streamMap);
		// The player gets the same stream and map the superclass was given, after the superclass
		// has set itself up.
		player.init(stream, streamMap);
	}
	
	/**
	 * The player's result is returned unchanged; NullLivePlayer returns 0 here.
	 */
	protected int play(IMediaStream stream, OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] totals)
	{
		return player.play(stream, out, audioObj, videoObj, dataObj, totals);
	}
	
	public int play(OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] totals)
	{
		return player.play(out, audioObj, videoObj, dataObj, totals);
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

	/**
	 * close, shutdown and updateLoggingValues go to the player alone; the superclass versions are
	 * not invoked.
	 */
	public void close()
	{
		player.close();
	}

	public void reset(boolean flushStream)
	{
		player.reset(flushStream);
	}

	public void pause(int pause, long timecode)
	{
		player.pause(pause, timecode);
	}
	
	public void pauseRaw(int pause, long timecode)
	{
		player.pauseRaw(pause, timecode);
	}
	
	public void seek(int seekTime)
	{
		player.seek(seekTime);
	}

	public void setBufferTime(int bufferTime)
	{
		super.setBufferTime(bufferTime);
		// The superclass is given the buffer time first, then the player receives the same value.
		player.setBufferTime(bufferTime);
	}

	public void shutdown()
	{
		player.shutdown();
	}
	
	public void stopName(String name, String alternateName, String ext, String queryStr, double start, double len, int reset)
	{
		player.stopName(name, alternateName, ext, queryStr, start, len, reset);
	}
	
	public void switchName(String name, String alternateName, String ext, String queryStr, double start, double len, int reset)
	{
		player.switchName(name, alternateName, ext, queryStr, start, len, reset);
	}

	public void setName(String name, String alternateName, String ext, String queryStr, double start, double len, int reset)
	{
		player.setName(name, alternateName, ext, queryStr, start, len, reset);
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
