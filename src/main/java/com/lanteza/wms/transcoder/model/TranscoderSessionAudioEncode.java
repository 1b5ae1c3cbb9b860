/*
 * Holds one audio output's encoder settings: channel count, sample rate, codec info, codec private
 * data and a setup flag. Each getter and setter synchronizes on a lock object that setLock can
 * replace, for example with the parent session's lock, so callers can group several reads by
 * holding getLock.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;

public class TranscoderSessionAudioEncode
{
    // session config
    private String name = null;

    // encoder configuration
    private byte[] audioPrivateData = null;
    private int encoderChannels = 0;
    private int encoderSampleRate = 0;
    private Object lock = new Object();
    private MediaCodecInfoAudio codecInfo = null;
    private boolean setup = false;

    public TranscoderSessionAudioEncode(String name)
    {
        this.name = name;
    }

    /**
     * Not synchronized itself, so the swap should happen before other threads use this object.
     */
    public void setLock(Object lock)
    {
        this.lock = lock;
    }

    public Object getLock()
    {
        return this.lock;
    }

    public String getName()
    {
        return name;
    }

    /**
     * Sets both values in one locked step; the separate getters lock one at a time, so a caller
     * needing a matching pair should hold getLock while reading both.
     */
    public void setEncoderAudioInfo(int channels, int sampleRate)
    {
        synchronized (lock)
        {
            encoderChannels = channels;
            encoderSampleRate = sampleRate;
        }
    }

    /**
     * Returns the stored array reference itself; setAudioPrivateData likewise keeps the caller's
     * array.
     */
    public byte[] getAudioPrivateData()
    {
        synchronized (lock)
        {
            return audioPrivateData;
        }
    }

    public void setAudioPrivateData(byte[] data)
    {
        synchronized (lock)
        {
            audioPrivateData = data;
        }
    }

    public int getEncoderChannels()
    {
        synchronized (lock)
        {
            return encoderChannels;
        }
    }

    public void setEncoderChannels(int encoderChannels)
    {
        synchronized (lock)
        {
            this.encoderChannels = encoderChannels;
        }
    }

    public int getEncoderSampleRate()
    {
        synchronized (lock)
        {
            return encoderSampleRate;
        }
    }

    public void setEncoderSampleRate(int encoderSampleRate)
    {
        synchronized (lock)
        {
            this.encoderSampleRate = encoderSampleRate;
        }
    }

    public MediaCodecInfoAudio getCodecInfo()
    {
        synchronized (lock)
        {
            return codecInfo;
        }
    }

    public void setCodecInfo(MediaCodecInfoAudio codecInfo)
    {
        synchronized (lock)
        {
            this.codecInfo = codecInfo;
        }
    }

    public boolean isSetup()
    {
        synchronized (lock)
        {
            return setup;
        }
    }

    public void setSetup(boolean setup)
    {
        synchronized (lock)
        {
            this.setup = setup;
        }
    }
}
