/*
 * Test stream that counts the audio, video and data bytes of each incoming packet and records a
 * packet's timecode once all its bytes have arrived. After playback has started, each completed
 * packet compares the latest audio or video timecode with the wall-clock time elapsed since the
 * start, and a stream less than 500 ms ahead counts as behind. Behind streams are kept in a static
 * map keyed by src and shared by all instances, together with counts and total time spent behind.
 * resetTimecodes returns the per-instance state to its initial values.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.application.WMSProperties;

import java.util.HashMap;
import java.util.Map;

public class MediaStreamVODTest extends MediaStream implements IMediaStreamTimecodeControl
{
    /**
     * This value marks that no behind measurement exists yet; real measurements replace it or are
     * combined with Math.min.
     */
    public static final long MINBEHIND = -100000000000L;
    private boolean started = false;
    private long startTime = 0;
    
    private int audioBytes = 0;
    private int videoBytes = 0;
    private int dataBytes = 0;
    
    private long lastAudioTC = 0;
    private long lastVideoTC = 0;
    private long lastDataTC = 0;

    private boolean isBehind = false;
    private long behindTime = MINBEHIND;

    /**
     * The map is shared by all instances and guarded by synchronizing on it. The key is the
     * stream's src, so two streams with the same src overwrite each other's entry.
     */
    private static Map<Integer, BehindHolder> behindHolders = new HashMap<Integer, BehindHolder>();
    /**
     * Sums only the durations of behind periods that have ended through removeBehindList; periods
     * still open are not included.
     */
    private static long totalBehindTime = 0;
    /**
     * Counts every registration and is never decremented, while getBehindCurrCount gives the
     * number of entries now present.
     */
    private static int totalBehindCount = 0;
    
    public static void addBehindList(int src, IMediaStream mediaStream)
    {
        synchronized(behindHolders)
        {
            // Putting an existing src replaces its holder and its start time, yet the count still
            // goes up.
            behindHolders.put(new Integer(src), new BehindHolder(mediaStream));
            totalBehindCount++;
        }
    }
    
    public static void removeBehindList(int src, IMediaStream mediaStream)
    {
        synchronized(behindHolders)
        {
            // A src with no entry adds nothing to the total time.
            BehindHolder holder = behindHolders.remove(new Integer(src));
            if (holder != null)
                    totalBehindTime += holder.getTime();
        }
    }
    
    public static int getBehindTotalCount()
    {
        int count = 0;
        synchronized(behindHolders)
        {
            count = totalBehindCount;
        }
        
        return count;
    }
    
    public static int getBehindCurrCount()
    {
        int count = 0;
        synchronized(behindHolders)
        {
            count = behindHolders.size();
        }
        
        return count;
    }
    
    public static long getBehindTime()
    {
        long time = 0;
        synchronized(behindHolders)
        {
            time = totalBehindTime;
        }
        
        return time;
    }
    
    @Override
    public void init(MediaStreamMap map, int id, WMSProperties props) {
        super.init(map, id, props);
    }

    @Override
    public void publish()
    {
        
    }
    
    @Override
    public void trim()
    {
        
    }
    
    @Override
    public int getAudioMissing()
    {
        // Expected size of the current packet minus the bytes received so far for it.
        return getAudioSize() - audioBytes;
    }
    
    @Override
    public int getVideoMissing()
    {
        return getVideoSize() - videoBytes;
    }
    
    @Override
    public int getDataMissing()
    {
        return getDataSize() - dataBytes;
    }
    
    @Override
    public void addVideoData(byte [] videoData, int videoOffset, int videoLength)
    {
        videoBytes += videoLength;
        // Only exact equality completes a packet; the counter then restarts and the packet's
        // timecode is kept.
        if (videoBytes == getVideoSize())
        {
            videoBytes = 0;
            lastVideoTC = getVideoTC();
        }
    }
    
    @Override
    public void addDataData(byte [] dataData, int dataOffset, int dataLength)
    {
        dataBytes += dataLength;
        if (dataBytes == getDataSize())
        {
            dataBytes = 0;
            lastDataTC = getDataTC();
        }
    }
    
    @Override
    public void addAudioData(byte [] audioData, int audioOffset, int audioLength)
    {
        audioBytes += audioLength;
        if (audioBytes == getAudioSize())
        {
            audioBytes = 0;
            lastAudioTC = getAudioTC();
        }
    }
    
    @Override
    public void packetComplete()
    {
        if (started)
        {
            // For example, 10000 ms elapsed and a latest timecode of 10300 give 300, which is
            // behind; a timecode of 11000 gives 1000, which is not.
            long currTime = (System.currentTimeMillis() - startTime);
            long lastTC = Math.max(lastAudioTC, lastVideoTC);
            long behind = lastTC - currTime;
            
            if (behind < 500)
            {
                // behind
                if (!isBehind)
                    addBehindList(getSrc(), this);
                
                if (behindTime == MINBEHIND)
                    behindTime = behind;
                else
                    behindTime = Math.min(behindTime, behind);
                isBehind = true;
            }
            else
            {
                // not behind
                if (isBehind)
                    removeBehindList(getSrc(), this);
                
                isBehind = false;
                behindTime = MINBEHIND;
            }
        }
        else
        {
            // The clock starts only once the audio timecode passes 2500, so the timecode is
            // already well ahead. For example, starting at 2600 and then 1000 ms later at 3600
            // gives a margin of 2600, which is not behind.
            if (lastAudioTC > 2500)
            {
                startTime = System.currentTimeMillis();
                started = true;
            }
        }
        
    }
    
    /**
     * Clears isBehind without calling removeBehindList, so an entry registered for this src stays
     * in the shared map.
     */
    public void resetTimecodes()
    {
        started = false;
        startTime = 0;
        
        audioBytes = 0;
        videoBytes = 0;
        dataBytes = 0;
        
        lastAudioTC = 0;
        lastVideoTC = 0;
        lastDataTC = 0;

        isBehind = false;
        behindTime = MINBEHIND;
    }
    
    /**
     * Records when a stream entered the behind state; getTime returns the milliseconds elapsed
     * since then.
     */
    static class BehindHolder
    {
        public IMediaStream stream = null;;
        public long startTime = 0;

        public BehindHolder(IMediaStream stream)
        {
            this.stream = stream;
            startTime = System.currentTimeMillis();
        }
        
        public long getTime()
        {
            return System.currentTimeMillis() - startTime;
        }
    }
}
