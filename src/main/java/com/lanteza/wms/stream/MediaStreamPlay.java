/*
 * Base class for stream players. It stores the owning stream and the stream map given to init and
 * leaves every playback operation abstract. MediaStreamFactory creates the subclass by reflection,
 * calls init with the new stream and map, and then attaches it with setPlayer. setBufferTime and
 * initLiveStreamRepeating do nothing unless a subclass overrides them.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFObj;

import java.io.OutputStream;

public abstract class MediaStreamPlay implements IMediaStreamPlay
{
    // my parent/owning stream object
    protected IMediaStream parent = null;
    /**
     * The stream map passed to init, which subclasses can reach.
     */
    protected MediaStreamMap streams = null;
    
    public void init(IMediaStream parent, MediaStreamMap streams)
    {
        this.parent = parent;
        this.streams = streams;
    }

    public IMediaStream getParent()
    {
    	return parent;
    }
    
    public abstract void shutdown();
    public abstract void reset(boolean resetTimeCode);
    abstract public void resetNoLookup();
    abstract public int play(OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long totals[]);
    abstract public boolean play();
    abstract public void seek(int seekToMillis);
    abstract public void pause(int pause, long timecode);
    abstract public void pauseRaw(int pause, long timecode);
    /**
     * The default ignores the buffer time.
     */
    public void setBufferTime(int millis)
    {
    	
    }
    
    /**
     * setName, switchName and stopName take the same parameters: names, extension, query string,
     * start, length and reset flag.
     */
    abstract public void setName(String name, String alternateName, String ext, String queryStr, double start, double len, int reset);
	abstract public void switchName(String name, String alternateName, String ext, String queryStr, double start, double len, int reset);
	abstract public void stopName(String name, String alternateName, String ext, String queryStr, double start, double len, int reset);

    abstract public void close();
    abstract public void interruptPlay();
    abstract public void startPlay();
    abstract public void switchPlay();
    abstract public double length();
    abstract public long size();
    
    public void initLiveStreamRepeating(String liveStreamPacketizer, String liveStreamRepeater)
    {
    	// does nothing unless implemented
    }
}
