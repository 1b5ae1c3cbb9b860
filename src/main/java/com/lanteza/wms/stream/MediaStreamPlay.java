package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFObj;

import java.io.OutputStream;

public abstract class MediaStreamPlay implements IMediaStreamPlay
{
    // my parent/owning stream object
    protected IMediaStream parent = null;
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
    abstract public int play(OutputStream out, AMFObj request, AMFObj response, AMFObj status, long start[]);
    abstract public boolean play();
    abstract public void seek(int seekToMillis);
    abstract public void pause(int pauseToMillis, long pauseTimeStamp);
    abstract public void pauseRaw(int pauseToMillis, long pauseTimeStamp);
    public void setBufferTime(int millis)
    {
    	
    }
    
    abstract public void setName(String fmsChunkStreamName, String streamFileName, String mediaType, String newName, double start, double stop, int isReset);
	abstract public void switchName(String fmsChunkStreamName, String streamFileName, String mediaType, String newName, double start, double stop, int isReset);
	abstract public void stopName(String fmsChunkStreamName, String streamFileName, String mediaType, String newName, double start, double stop, int isReset);

    abstract public void close();
    abstract public void interruptPlay();
    abstract public void startPlay();
    abstract public void switchPlay();
    abstract public double length();
    abstract public long size();
    
    public void initLiveStreamRepeating(String repeat, String repeatFilelist)
    {
    	// does nothing unless implemented
    }
}
