/*
 * A play handler whose playback operations all do nothing. The play methods return 0 or false,
 * length and size return zero, and the last-sent timecode and filter getters return -1. Only init
 * and setBufferTime do any work, and both just pass the call to the MediaStreamPlay base. Close,
 * reset, seek, pause and the name and play-control calls leave all state untouched, so calls may
 * come in any order.
 */
package com.lanteza.wms.stream.httpstreamer;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamPlay;

import java.io.OutputStream;

public class MediaStreamHTTPStreamerPlay extends MediaStreamPlay
{
	@Override
	public void init(IMediaStream parent, MediaStreamMap streams)
	{
		super.init(parent, streams);
	}
	
	/**
	 * The overloads that take an explicit stream match the plain ones: 0 for the stream-writing
	 * form and false for the boolean form, whatever the arguments.
	 */
	protected int play(IMediaStream stream, OutputStream outStream, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] totals)
	{
		return 0;
	}

	@Override
	public int play(OutputStream outStream, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] totals)
	{
		return 0;
	}

	@Override
	public void close()
	{
	}

	@Override
	public void reset(boolean onSeek)
	{
	}

	@Override
	public void resetNoLookup()
	{
	}

	protected boolean play(IMediaStream stream)
	{
		return false;
	}

	@Override
	public boolean play()
	{
		return false;
	}

	@Override
	public void pause(int pause, long timecode)
	{
	}
	
	@Override
	public void pauseRaw(int pause, long timecode)
	{
	}

	@Override
	public void seek(int offsetTimecode)
	{
	}

	@Override
	public void setBufferTime(int bufferTime)
	{
		super.setBufferTime(bufferTime);
	}

	@Override
	public void stopName(String name, String alternateName, String ext, String queryStr, double start, double len, int reset)
	{
	}

	@Override
	public void switchName(String name, String alternateName, String ext, String queryStr, double start, double len, int reset)
	{
	}

	@Override
	public void shutdown()
	{
	}

	@Override
	public void startPlay()
	{
	}

	@Override
	public void switchPlay()
	{
	}

	@Override
	public void setName(String name, String alternateName, String ext, String queryStr, double start, double len, int reset)
	{
	}

	@Override
	public void interruptPlay()
	{
	}

	@Override
	public double length()
	{
		return 0.0;
	}

	@Override
	public long size()
	{
		return 0;
	}

	/**
	 * These getters are not overrides. Each returns -1 unconditionally, so the reported timecodes
	 * and filter never change.
	 */
	public long getLastSentAudioTC()
	{
		return -1;
	}

	public long getLastSentDataTC()
	{
		return -1;
	}

	public long getLastSentVideoTC()
	{
		return -1;
	}

	public long getLastTimecodeOffset()
	{
		return -1;
	}

	public void updateLoggingValues()
	{
	}

	public int getLastVideoFilter()
	{
		return -1;
	}

}
