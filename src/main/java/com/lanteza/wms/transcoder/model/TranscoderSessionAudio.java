/*
 * Tracks the audio side of one transcoding session: a FIFO queue of incoming packets for the
 * decoder, the decoded stream's codec and format, named per-output encode sessions, and counters
 * that limit how many decoded frames may be outstanding with encoders. A decoder loop can check
 * getDecoderNextFrame or isDecoderWorkWaiting, pop a packet and call incDecoderSentFrames.
 * Encoders report completion through markEncoderFrameDone or markEncoderAllFramesDone, which
 * advance decoderCurrentFrame and reopen the window. The methods read and write fields under one
 * lock, which getLock exposes so callers can group several calls.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class TranscoderSessionAudio
{

    public static final int AUDIO_SEND_ALL = 0;
    public static final int AUDIO_SEND_NONE = 255;

    // lock object
    private Object lock = new Object();

    // decoder
    private int encoderCount = 0;
    private int passThroughCount = 0;
    private MediaCodecInfoAudio codecInfo = null;
    private int decoderChannels = 0;
    private int decoderSampleRate = 0;
    /**
     * Packets wait here in arrival order: addPacket appends to the tail, and popPacket and
     * peekPacket work on the head.
     */
    private List<TranscoderAMFPacketHolder> packets = new LinkedList<TranscoderAMFPacketHolder>();
    private long decoderCurrentFrame = 0;
    private long decoderSentFrames = 0;
    /**
     * Window size: the sent count may run at most this many frames ahead of decoderCurrentFrame,
     * so the default of 1 allows a single frame in flight.
     */
    private long decoderTotalFrames = 1;
    private int decoderCodec = -1;
    private int decoderFilter = 0;

    /**
     * Keyed by frame id; each holder counts the encoders that still have to finish that frame.
     */
    private Map<Long, EncoderFrameHolder> encoderFrameCounters = new HashMap<Long, EncoderFrameHolder>();

    private Map<String, TranscoderSessionAudioEncode> encodeSessions = new HashMap<String, TranscoderSessionAudioEncode>();

    public TranscoderSessionAudio()
    {
    }

    /**
     * Storing under an existing name replaces the earlier session in the map. The new session
     * keeps its own lock object unless a caller passes one to setLock.
     */
    public TranscoderSessionAudioEncode addEncodeSession(String encodeName)
    {
        TranscoderSessionAudioEncode result = new TranscoderSessionAudioEncode(encodeName);
        synchronized (lock)
        {
            encodeSessions.put(encodeName, result);
        }
        return result;
    }

    public TranscoderSessionAudioEncode getEncode(String encodeName)
    {
        TranscoderSessionAudioEncode result;
        synchronized (lock)
        {
            result = encodeSessions.get(encodeName);
        }
        return result;
    }

    /**
     * Returns a new list filled under the lock, so callers can iterate it while other threads add
     * sessions.
     */
    public List<TranscoderSessionAudioEncode> getEncodes()
    {
        List<TranscoderSessionAudioEncode> result = new ArrayList<TranscoderSessionAudioEncode>();
        synchronized (lock)
        {
            result.addAll(encodeSessions.values());
        }
        return result;
    }

    public Object getLock()
    {
        return lock;
    }

    /**
     * Returns null when the queue is empty.
     */
    public TranscoderAMFPacketHolder popPacket()
    {
        synchronized (lock)
        {
            if (packets.size() > 0)
                return packets.remove(0);
        }

        return null;
    }

    public void addPacket(TranscoderAMFPacketHolder packet)
    {
        synchronized (lock)
        {
            packets.add(packet);
        }
    }

    /**
     * Returns the head without removing it, or null on an empty queue.
     */
    public TranscoderAMFPacketHolder peekPacket()
    {
        TranscoderAMFPacketHolder ret = null;
        synchronized (lock)
        {
            if (packets.size() > 0)
                ret = packets.get(0);
        }
        return ret;
    }

    public int getPacketCount()
    {
        synchronized (lock)
        {
            return packets.size();
        }
    }

    public long getDecoderTotalFrames()
    {
        synchronized (lock)
        {
            return decoderTotalFrames;
        }
    }

    /**
     * Returns the sent count as the next frame index, or -1 when the window is full. Example with
     * decoderTotalFrames 1: sent 0 and current 0 give 0; after incDecoderSentFrames, sent is 1,
     * the difference 1 reaches the limit and -1 comes back until an encoder completion moves
     * current to 1.
     */
    public long getDecoderNextFrame()
    {
        long currentFrame;
        synchronized (lock)
        {
            if ((decoderSentFrames - decoderCurrentFrame) >= decoderTotalFrames)
                return -1;
            currentFrame = decoderSentFrames;
        }
        return currentFrame;
    }

    public boolean isDecoderWorkWaiting()
    {
        synchronized (lock)
        {
            // True only when a packet is queued and the window has room, by the same test as
            // getDecoderNextFrame.
            return packets.size() > 0 && (decoderSentFrames - decoderCurrentFrame) < decoderTotalFrames;
        }
    }

    public long getDecoderCurrentFrame()
    {
        synchronized (lock)
        {
            return decoderCurrentFrame;
        }
    }

    public void setDecoderCurrentFrame(long frame)
    {
        synchronized (lock)
        {
            decoderCurrentFrame = frame;
        }
    }

    public long incDecoderCurrentFrame()
    {
        synchronized (lock)
        {
            return ++decoderCurrentFrame;
        }
    }

    /**
     * Advances the completed-frame count by one without consulting any per-frame counter.
     */
    public void markEncoderAllFramesDone()
    {
        synchronized (lock)
        {
            decoderCurrentFrame++;
        }
    }

    /**
     * Frame ids with no registered counter are ignored. Example: after addEncoderFrameCounter(7,
     * 3), the first two calls lower the count to 2 and then 1; the third reaches 0, advances
     * decoderCurrentFrame and removes the entry, so later calls for 7 do nothing.
     */
    public void markEncoderFrameDone(long frameId)
    {
        Long encodeFrameId = new Long(frameId);
        synchronized (lock)
        {
            EncoderFrameHolder holder = encoderFrameCounters.get(encodeFrameId);
            if (holder != null)
            {
                holder.count--;
                if (holder.count <= 0)
                {
                    decoderCurrentFrame++;
                    encoderFrameCounters.remove(encodeFrameId);
                }
            }
        }
    }

    public int getDecoderCodec()
    {
        synchronized (lock)
        {
            return decoderCodec;
        }
    }

    public void setDecoderCodec(int codec)
    {
        synchronized (lock)
        {
            decoderCodec = codec;
        }
    }

    public MediaCodecInfoAudio getCodecInfo()
    {
        synchronized (lock)
        {
            return codecInfo;
        }
    }

    public void setCodecInfo(MediaCodecInfoAudio info)
    {
        synchronized (lock)
        {
            codecInfo = info;
        }
    }

    public void setDecoderTotalFrames(long frames)
    {
        synchronized (lock)
        {
            decoderTotalFrames = frames;
        }
    }

    public void setEncoderCount(int count)
    {
        synchronized (lock)
        {
            encoderCount = count;
        }
    }

    public int getEncoderCount()
    {
        synchronized (lock)
        {
            return encoderCount;
        }
    }

    public void setDecoderAudioInfo(int channels, int sampleRate)
    {
        synchronized (lock)
        {
            decoderChannels = channels;
            decoderSampleRate = sampleRate;
        }
    }

    public int getDecoderChannels()
    {
        synchronized (lock)
        {
            return decoderChannels;
        }
    }

    public int getDecoderSampleRate()
    {
        synchronized (lock)
        {
            return decoderSampleRate;
        }
    }

    public long incDecoderSentFrames()
    {
        synchronized (lock)
        {
            return ++decoderSentFrames;
        }
    }

    /**
     * Must be called before encoders report on the frame, since markEncoderFrameDone skips unknown
     * ids; registering the same id again replaces its remaining count. A count of 0 or less is
     * cleared by the first report.
     */
    public void addEncoderFrameCounter(long frameId, int count)
    {
        synchronized (lock)
        {
            EncoderFrameHolder holder = new EncoderFrameHolder();
            holder.frame = frameId;
            holder.count = count;
            encoderFrameCounters.put(new Long(frameId), holder);
        }
    }

    public int getPassThroughCount()
    {
        synchronized (lock)
        {
            return passThroughCount;
        }
    }

    public void setPassThroughCount(int passThroughCount)
    {
        synchronized (lock)
        {
            this.passThroughCount = passThroughCount;
        }
    }

    public int getDecoderFilter()
    {
        synchronized (lock)
        {
            return decoderFilter;
        }
    }

    public void setDecoderFilter(int decoderFilter)
    {
        synchronized (lock)
        {
            this.decoderFilter = decoderFilter;
        }
    }

    /**
     * One entry per frame in encoderFrameCounters; count is only changed while the outer lock is
     * held.
     */
    class EncoderFrameHolder
    {
        long frame = 0;
        int count = 0;
    }
}
