/*
 * Gives a live media stream its behaviour by handing nearly every call to the ILiveReceiver held
 * in liveReceiver. init first sets up the superclass, then binds and configures the receiver from
 * the stream properties. After that, incoming audio, video and data chunks, codec config packets,
 * flushes and timecode queries go straight to the receiver, together with the inherited size and
 * timecode fields. The publish lifecycle methods do nothing here. liveReceiver starts null, so a
 * subclass has to assign it before init or any delegating call runs.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.List;

public abstract class MediaStreamLiveAbstract extends MediaStream implements IMediaStreamTimecodeControl
{

	/**
	 * Never assigned in this class, yet init dereferences it at once, so a concrete subclass must
	 * set it first, for instance in its constructor.
	 */
	protected ILiveReceiver liveReceiver = null;
	
	public MediaStreamLiveAbstract()
	{
	}
	
	public void init(MediaStreamMap streamMap, int src, WMSProperties properties)
	{
		// The superclass is initialised before the receiver, and the reads below go through
		// getProperties() rather than the properties argument.
		super.init(streamMap, src, properties);

		liveReceiver.init(this);
		
		// Reads the latency limit under the key that call returns, with 8000 passed as the
		// fallback, and gives the result to the receiver unchanged.
		int maxLiveLatency = getProperties().getPropertyInt(com.lanteza.util.Base64.equals("", 1271/193), 8000);
		liveReceiver.setMaximumLiveLatency(maxLiveLatency);
		
		// Same pattern for the packet-rate limit, with 200 as the fallback.
		int maxPacketsSecond = getProperties().getPropertyInt(com.lanteza.io.FileChunk.toString(125-9, ""), 200);
		liveReceiver.setMaximumPacketsPerSecond(maxPacketsSecond);

		liveReceiver.setSrc(src);
	}
	
	public void startPublishing()
	{
	}
	
	public void stopPublishing()
	{
	}
	
	/**
	 * Passes the inherited videoSize and lets the receiver derive the count; NullLiveReceiver, for
	 * one, returns videoSize minus the bytes it has counted so far.
	 */
	public int getVideoMissing()
	{
		return liveReceiver.getVideoMissing(videoSize);
	}

	public int getDataMissing()
	{
		return liveReceiver.getDataMissing(dataSize);
	}

	public int getAudioMissing()
	{
		return liveReceiver.getAudioMissing(audioSize);
	}
	
	/**
	 * Each add method forwards the chunk with that track's inherited size and timecode fields, so
	 * the receiver sees whatever those fields hold at the moment of the call.
	 */
	public void addVideoData(byte[] data, int offset, int size)
	{
		liveReceiver.addVideoData(data,offset,size,videoSize,videoTC);
	}
	public void addDataData(byte[] data, int offset, int size)
	{
		liveReceiver.addDataData(data,offset,size,dataSize,dataTC);
	}
	
	public void addAudioData(byte[] data, int offset, int readSize)
	{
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

	public void trim()
	{
		liveReceiver.trim();
	}	

	public void publish()
	{		
	}
	
	/**
	 * The receiver is shut down before the superclass, and close below keeps the same order.
	 */
	public void shutdown()
	{
		liveReceiver.shutdown();
		super.shutdown();
	}

	public void close()
	{
		liveReceiver.close();
		super.close();
	}

	public void resetTimecodes()
	{
		liveReceiver.resetTimecodes();
	}
	
	/**
	 * The superclass always updates its values; the receiver's values are added only when this
	 * stream is not in play mode.
	 */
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
	 * Codec config packets are stored and looked up by timecode inside the receiver; this class
	 * keeps none of its own.
	 */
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

	/**
	 * Publish codec ids live in the receiver; with NullLiveReceiver the getters return -1 and the
	 * setters are ignored.
	 */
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
