/*
 * Player attached to a stream. init binds it to its parent stream and the stream map. play writes
 * to an OutputStream with audio, video and data channel objects and a totals array, and the
 * no-argument play returns a boolean. MediaStream forwards these calls to it: name changes
 * (setName, switchName, stopName), buffer time, live repeating setup, close, shutdown, length,
 * size and logging values. The player also handles seek, pause, reset, and starting, interrupting
 * and switching play.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFObj;

import java.io.OutputStream;

public interface IMediaStreamPlay
{
	public void init(IMediaStream parent, MediaStreamMap streams);
	public IMediaStream getParent();
	public void shutdown();
	public void reset(boolean resetTimeCode);
	public void resetNoLookup();
	public int play(OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] totals);
	public boolean play();
	public void seek(int seekToMillis);
	public void pause(int pause, long timecode);
	public void pauseRaw(int pause, long timecode);
	public void setBufferTime(int millis);
	public void setName(String name, String alternateName, String ext, String queryStr, double start, double len, int reset);
	public void switchName(String name, String alternateName, String ext, String queryStr, double start, double len, int reset);
	public void stopName(String name, String alternateName, String ext, String queryStr, double start, double len, int reset);
	public void close();
	public void interruptPlay();
	public void startPlay();
	public void switchPlay();
	public double length();
	public long size();
	public void initLiveStreamRepeating(String liveStreamPacketizer, String liveStreamRepeater);
	public void updateLoggingValues();
}
