/*
 * An ILiveReceiver that stores no packets and keeps only a byte counter for each of the three
 * tracks. Each add call grows the track's counter by the chunk length and zeroes it once it
 * reaches the size passed in. The missing queries return that size minus the counter, so the two
 * agree only if callers pass the same size to both. Other queries return 0, null, the shared play
 * list, -1 for codec ids or true for readiness, and setters and lifecycle calls are ignored.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.ArrayList;
import java.util.List;

public class NullLiveReceiver implements ILiveReceiver
{

    /**
     * Bytes counted so far for the current packet on each track; they are reset to zero, never to
     * a remainder.
     */
    protected int videoLevel = 0;
    protected int audioLevel = 0;
    protected int dataLevel = 0;   
    /**
     * A raw list created once and never filled here; getPlayPackets hands out this same instance
     * on every call.
     */
    protected List playPackets = new ArrayList();

	public NullLiveReceiver()
	{
	}
	
	public void init(IMediaStream stream)
	{
	}
	
	public int getAudioMissing(int audioSize)
    {
        return audioSize - audioLevel;
    }

    public int getDataMissing(int dataSize)
    {
        return dataSize - dataLevel;
    }

    public int getVideoMissing(int videoSize)
    {
        return videoSize - videoLevel;
    }
    
    /**
     * Example with audioSize 100: a 60-byte chunk leaves the level at 60, so 40 are missing. A
     * following 50-byte chunk makes it 110, which is at least 100, so the level drops to 0 and the
     * extra 10 bytes are not carried over.
     */
    public void addAudioData(byte[] buf, int offset, int length, int audioSize, long audioTC)
    {
        audioLevel = audioLevel + length;
        // With a size of 0 or below this test is always true, so the counter stays at 0 even for
        // zero-length chunks.
        if (audioLevel >= audioSize) 
        {
            audioLevel = 0;
        }
    }
    public void addDataData(byte[] buf, int offset, int length, int dataSize, long dataTC)
    {
        dataLevel = dataLevel + length;
        if (dataLevel >= dataSize) 
        {
            dataLevel = 0;
        }
    }
    public void addVideoData(byte[] buf, int offset, int length, int videoSize, long videoTC)
    {
        videoLevel = videoLevel + length;
        if (videoLevel >= videoSize) 
        {
            videoLevel = 0;
        }
    }
    
    public int getMaximumLiveLatency() 
    {
    	return 0;
    }

    public void setMaximumLiveLatency(int maximumLiveLatency) 
    {
    }
    
    public long getTimecodeOffset() 
    {
        return 0;
    }
    
	public void onStreamStart(List packets,long timecode) 
	{
	}

	public void setMaximumPacketsPerSecond(int maximumPacketsPerSecond)
	{
	}

	public long getMaxTimecode()
	{
		return 0;
	}
	
	public int getPacketCount()
	{
		return 0;
	}

	public long getFirstPacketTC()
	{
		return 0;
	}

	public AMFPacket getLastPacket()
	{
		return null;
	}
	
	public AMFPacket getLastKeyFrame()
	{
		return null;
	}

	public List<AMFPacket> getPlayPackets()
	{
		return playPackets;
	}
	
	public void trim(List<AMFPacket> packets)
	{
	}
	
	public void trim()
	{
	}
	
	public void close()
	{
	}
	
	public void shutdown()
	{
	}
	
	public void setSrc(int src)
	{
	}

	public int getSrc()
	{
		return 0;
	}
	
	public long getLastFlushVideoTC()
	{
		return 0;
	}

	public long getLastFlushAudioTC()
	{
		return 0;
	}

	public long getLastFlushDataTC()
	{
		return 0;
	}

	public long getLastFlushTimecode()
	{
		return 0;
	}

	public long getLastFlushRTTimecode()
	{
		return 0;
	}

	public long getLastFlushTime()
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

	public long getLastPacketTC()
	{
		return 0;
	}

	public long getLastReceivedVideoTC()
	{
		return 0;
	}
	
	public long getLastReceivedAudioTC()
	{
		return 0;
	}
	
	public long getLastReceivedDataTC()
	{
		return 0;
	}

	public void resetTimecodes()
	{
	}
	
	public void updateLoggingValues()
	{
	}

	public AMFPacket getAudioCodecConfigPacket(long tc)
	{
		return null;
	}

	public AMFPacket getVideoCodecConfigPacket(long tc)
	{
		return null;
	}

	public void addAudioCodecConfigPacket(long tc, AMFPacket packet)
	{
	}

	public void addVideoCodecConfigPacket(long tc, AMFPacket packet)
	{
	}

	public void flush()
	{
	}

	public void startVideoPacket()
	{
	}

	public void startAudioPacket()
	{
	}
	
	public void startDataPacket()
	{
	}
	
	public ILiveStreamPacketizer getLiveStreamPacketizer(String packetizerName)
	{
		return null;
	}
	
	/**
	 * Both codec ids read -1, and setVideoCodecId and setAudioCodecId do not change that.
	 */
	public int getVideoCodecId()
	{
		return -1;
	}

	public int getAudioCodecId()
	{
		return -1;
	}
	
	public void setVideoCodecId(int videoCodecId)
	{
	}

	public void setAudioCodecId(int audioCodecId)
	{
	}
	
	/**
	 * Always reports ready, whichever tracks are asked about.
	 */
	public boolean isPublishStreamReady(boolean checkAudio,boolean checkVideo)
	{
		return true;
	}
	
}
