/*
 * Combines recording with live delivery: each incoming audio, video or data chunk goes first to
 * the recording superclass and then to a LiveReceiver. The receiver also answers packet, timecode,
 * codec-config and readiness queries. init configures the receiver from the stream properties and
 * then makes it the metadata provider. Data chunks are recorded only when recordDataPackets is
 * set, yet the receiver always gets them. Unlike MediaStreamLiveAbstract, the receiver is created
 * here, so no subclass setup is needed before init.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.record.MediaStreamRecord;

import java.util.List;

public class MediaStreamLiveRecord extends MediaStreamRecord implements IMediaStreamTimecodeControl
{
	
	/**
	 * Created with the object, so init can use it right away; the field's type is the concrete
	 * LiveReceiver.
	 */
	protected LiveReceiver liveReceiver = new LiveReceiver();
	/**
	 * True at construction; init replaces it with a stream property, passing the current value as
	 * the fallback.
	 */
	protected boolean recordDataPackets = true;
	
	public MediaStreamLiveRecord()
	{
	}
	
	public void init(MediaStreamMap streamMap, int src, WMSProperties properties)
	{
		super.init(streamMap, src, properties);


		// Bound to this stream only after the superclass has initialised.
		liveReceiver.init(this);
	
		// The latency and packet-rate limits are read with 8000 and 200 as fallbacks and passed
		// straight to the receiver.
		int maxLiveLatency = getProperties().getPropertyInt(com.lanteza.util.Base64.equals("", 7-15), 8000);
		liveReceiver.setMaximumLiveLatency(maxLiveLatency);
		
		int maxPacketsSecond = getProperties().getPropertyInt(com.lanteza.io.FileChunk.toString(21*51, ""), 200);
		liveReceiver.setMaximumPacketsPerSecond(maxPacketsSecond);

		liveReceiver.setSrc(src);
		// The receiver becomes the metadata provider only after it has been configured.
		setMetaDataProvider(liveReceiver);
		
		// Because the current field value is the fallback argument, a value set by a subclass
		// constructor is what gets passed here.
		recordDataPackets = getProperties().getPropertyBoolean(com.lanteza.util.Base64.equals("", 7*45), recordDataPackets);
	}
	
	public void addVideoData(byte[] data, int offset, int size)
	{
		// Recording happens before live delivery, and both read the same inherited size and
		// timecode fields.
		super.addVideoData(data,offset,size);
		liveReceiver.addVideoData(data,offset,size,videoSize,videoTC);
	}
	
	public void addDataData(byte[] data, int offset, int size)
	{
		// Skipping the recorder does not skip the receiver: data chunks still reach it when
		// recordDataPackets is false.
		if(recordDataPackets)
			super.addDataData(data,offset,size);
		
		liveReceiver.addDataData(data,offset,size,dataSize,dataTC);
	}
	
	public void addAudioData(byte[] data, int offset, int readSize)
	{
		super.addAudioData(data,offset,readSize);
		liveReceiver.addAudioData(data,offset,readSize,audioSize,audioTC);
	}
	
	public long getMaxTimecode()
	{
		return liveReceiver.getMaxTimecode();
	}
	
	public int getPacketCount()
	{
		return liveReceiver.getPacketCount();
	}

	public AMFPacket getLastPacket()
	{
		return liveReceiver.getLastPacket();
	}	

	public AMFPacket getLastKeyFrame()
	{
		return liveReceiver.getLastKeyFrame();
	}

	public List<AMFPacket> getPlayPackets()
	{
		return liveReceiver.getPlayPackets();
	}


	/**
	 * Shutdown stops the receiver before the superclass, while close below does the reverse and
	 * closes the receiver last.
	 */
	public void shutdown()
	{
		liveReceiver.shutdown();
		
		super.shutdown();
	}

	public void close()
	{
		super.close();
		
		liveReceiver.close();
	}

	/**
	 * Trims both the recording side and the receiver, with the superclass first.
	 */
	public void trim()
	{
		super.trim();
		
		liveReceiver.trim();
	}	
	
	public void updateLoggingValues()
	{
		super.updateLoggingValues();
		
		if(!isPlay())
		{
			liveReceiver.updateLoggingValues();
		}
	}
	
	public long getTimecodeOffset() 
	{
		return liveReceiver.getTimecodeOffset();
	}
	
	public long getLastReceivedAudioTC() 
	{
		return liveReceiver.getLastReceivedAudioTC();
	}

	public long getLastReceivedVideoTC() 
	{
		return liveReceiver.getLastReceivedVideoTC();
	}

	public long getLastReceivedDataTC() 
	{
		return liveReceiver.getLastReceivedDataTC();
	}

	public long getLastSentAudioTC()
	{
		return liveReceiver.getLastSentAudioTC();
	}

	public long getLastSentVideoTC()
	{
		return liveReceiver.getLastSentVideoTC();
	}

	public long getLastSentDataTC() 
	{
		return liveReceiver.getLastSentDataTC();
	}

	public long getLastFlushAudioTC()
	{
		return liveReceiver.getLastFlushAudioTC();
	}

	public long getLastFlushVideoTC()
	{
		return liveReceiver.getLastFlushVideoTC();
	}

	public long getLastFlushDataTC()
	{
		return liveReceiver.getLastFlushDataTC();
	}

	public long getLastFlushTimecode()
	{
		return liveReceiver.getLastFlushTimecode();
	}

	public long getLastFlushRTTimecode()
	{
		return liveReceiver.getLastFlushRTTimecode();
	}

	public long getLastFlushTime()
	{
		return liveReceiver.getLastFlushTime();
	}

	public long getLastPacketTC()
	{
		return liveReceiver.getLastPacketTC();
	}

	public long getFirstPacketTC()
	{
		return liveReceiver.getFirstPacketTC();
	}

	/**
	 * Also resets the recording through resetRecord, before the receiver's timecodes are reset.
	 */
	public void resetTimecodes()
	{
		super.resetRecord();
		
		liveReceiver.resetTimecodes();
	}
	
	public AMFPacket getAudioCodecConfigPacket(long tc)
	{
		return liveReceiver.getAudioCodecConfigPacket(tc);
	}

	public AMFPacket getVideoCodecConfigPacket(long tc)
	{
		return liveReceiver.getVideoCodecConfigPacket(tc);
	}

	public void addAudioCodecConfigPacket(long tc, AMFPacket packet)
	{
		liveReceiver.addAudioCodecConfigPacket(tc,packet);
	}

	public void addVideoCodecConfigPacket(long tc, AMFPacket packet)
	{
		liveReceiver.addVideoCodecConfigPacket(tc,packet);
	}
	
	/**
	 * Flush reaches the receiver only; the recording superclass is not flushed here.
	 */
	public void flush()
	{
		liveReceiver.flush();
	}
	
	public void startAudioPacket()
	{
		liveReceiver.startAudioPacket();
	}

	public void startVideoPacket()
	{
		liveReceiver.startVideoPacket();
	}

	public void startDataPacket()
	{
		liveReceiver.startDataPacket();
	}
	
	public ILiveStreamPacketizer getLiveStreamPacketizer(String packetizerName)
	{
		return liveReceiver.getLiveStreamPacketizer(packetizerName);
	}
	
	public int getPublishVideoCodecId()
	{
		return liveReceiver.getVideoCodecId();
	}	

	public int getPublishAudioCodecId()
	{
		return liveReceiver.getAudioCodecId();
	}
	
	public void setPublishVideoCodecId(int videoCodecId)
	{
		liveReceiver.setVideoCodecId(videoCodecId);
	}

	public void setPublishAudioCodecId(int audioCodecId)
	{
		liveReceiver.setAudioCodecId(audioCodecId);
	}
	
	public boolean isPublishStreamReady(boolean checkAudio,boolean checkVideo)
	{
		return liveReceiver.isPublishStreamReady(checkAudio, checkVideo);
	}
	
}
