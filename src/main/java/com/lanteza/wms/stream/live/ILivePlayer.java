/*
 * Declares the operations a live stream player exposes: init binds it to a stream and stream map,
 * and play writes media to an OutputStream with separate audio, video and data AMF objects and a
 * totals array. Pause, seek, buffer time and name changes steer it, and it reports the last
 * timecodes it sent.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

import java.io.OutputStream;

public interface ILivePlayer
{
	public void init(IMediaStream stream, MediaStreamMap streamMap);
	public int play(IMediaStream stream, OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] totals);
	public int play(OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] totals);
	public boolean play(IMediaStream stream);
	public boolean play();
	public void resetNoLookup();
	public void close();
	public void reset(boolean flushStream);
	public void pause(int pause, long timecode);
	public void pauseRaw(int pause, long timecode);
	public void seek(int seekTime);
	public void setBufferTime(int bufferTime);
	public void shutdown();
	/**
	 * The stop, switch and set name calls share one parameter list: name, alternate name,
	 * extension, query string, start, length and a reset value.
	 */
	public void stopName(String name, String alternateName, String ext, String queryStr, double start, double len, int reset);
	public void switchName(String name, String alternateName, String ext, String queryStr, double start, double len, int reset);
	public void setName(String name, String alternateName, String ext, String queryStr, double start, double len, int reset);
	public void interruptPlay();
	public void startPlay();
	public void switchPlay();
	public void updateLoggingValues();
	public double length();
	public long size();
	public long getLastTimecodeOffset();
	public long getLastSentVideoTC();
	public long getLastSentAudioTC();
	public long getLastSentDataTC();
	public int getLastVideoFilter();
}
