/*
 * Records a published stream by passing each incoming audio, video and data chunk to a
 * RecordReceiver, together with the parent's current size and timecode for that track. init sets
 * two boolean stream properties on the receiver before calling its init. Publishing, packet
 * boundaries and codec ids go straight through to the receiver. length and size come from the
 * parent while the stream is playing and from the receiver otherwise.
 */
package com.lanteza.wms.stream.record;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

public class MediaStreamRecord extends MediaStream
{

    /**
     * Created once in the constructor and kept for the stream's whole life; every recording method
     * delegates to it.
     */
    private RecordReceiver receiver = null;

    public MediaStreamRecord()
    {
        receiver = new RecordReceiver(this);
    }

    @Override
    public void init(MediaStreamMap streamMap, int src, WMSProperties connProps)
    {
        super.init(streamMap, src, connProps);
        // Both flags default to false when the property is absent, and both are set before
        // receiver.init runs.
        boolean versionFile = getProperties().getPropertyBoolean(Base64.equals("", 35 * 51), false);
        boolean waitKeyFrame = getProperties().getPropertyBoolean(Base64.equals("", 231 / 37), false);
        receiver.setVersionFile(versionFile);
        receiver.setWaitForVideoKeyFrame(waitKeyFrame);
        receiver.init();
    }

    public void resetRecord()
    {
        receiver.resetRecord();
    }

    public void addVideoData(byte bytes[], int offset, int size)
    {
        // Passes the parent's videoSize and videoTC as they stand at this call, so they must
        // already describe the chunk being added; the audio and data methods work the same way.
        receiver.addVideoData(bytes, offset, size, super.videoSize, super.videoTC);
    }

    public void addDataData(byte bytes[], int offset, int size)
    {
        receiver.addDataData(bytes, offset, size, super.dataSize, super.dataTC);
    }

    public void addAudioData(byte bytes[], int offset, int size)
    {
        receiver.addAudioData(bytes, offset, size, super.audioSize, super.audioTC);
    }

    public int getAudioMissing()
    {
        // The receiver derives the missing count from the parent's current track size.
        return receiver.getAudioMissing(super.audioSize);
    }

    public int getVideoMissing()
    {
        return receiver.getVideoMissing(super.videoSize);
    }

    public int getDataMissing()
    {
        return receiver.getDataMissing(super.dataSize);
    }

    public void publish()
    {
        receiver.publish();
        // Calls the parent's reset directly, because this class's own reset is empty and would
        // skip it.
        super.reset();
    }

    public void trim()
    {
    }

    public boolean play()
    {
        return false;
    }

    public void resetNoLookup()
    {
    }

    @Override
    public void reset()
    {
    }

    @Override
    public void updateLoggingValues()
    {
        super.updateLoggingValues();
        if (!isPlay())
            receiver.updateLoggingValues();
    }

    @Override
    public double length()
    {
        // Playing streams report the parent's figures and recording streams report the receiver's;
        // size below chooses the same way.
        double length = 0L;
        if (isPlay())
            length = super.length();
        else
            length = receiver.length();
        return length;
    }

    @Override
    public long size()
    {
        long size = 0L;
        if (isPlay())
            size = super.size();
        else
            size = receiver.size();
        return size;
    }

	public void startPublishing()
	{
		receiver.startPublishing();
	}

	public void stopPublishing()
	{
		receiver.stopPublishing();
	}

	public void setVersionFile(boolean versionFile)
	{
		receiver.setVersionFile(versionFile);
	}

	public void startAudioPacket()
	{
		receiver.startAudioPacket();
	}

	public void startVideoPacket()
	{
		receiver.startVideoPacket();
	}

	public void startDataPacket() 
	{
		receiver.startDataPacket();
	}

	public int getPublishVideoCodecId()
	{
		return receiver.getVideoCodecId();
	}
	
	public int getPublishAudioCodecId()
	{
		return receiver.getAudioCodecId();
	}
	
	public void setPublishVideoCodecId(int codecId)
	{
		receiver.setVideoCodecId(codecId);
	}
	
	public void setPublishAudioCodecId(int codecId)
	{
		receiver.setAudioCodecId(codecId);
	}

}
