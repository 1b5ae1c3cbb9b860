/*
 * Defines the contract for a live stream packetizer. It is initialised once per stream and
 * packetizer name, fed media through startStream, resetStream and handlePacket, kept alive by
 * touch, and torn down with shutdown. Flags choose which of audio, video and data get packetized.
 * The repeater members let it act as a repeater edge and report a last sequence number.
 */
package com.lanteza.wms.stream.livepacketizer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStream;

public interface ILiveStreamPacketizer
{
	public void init(String streamName, String liveStreamPacketizerName, IApplicationInstance appInstance, LiveStreamPacketizerItem liveStreamPacketizerItem);
	public void shutdown();
	public boolean isActive();
	public WMSProperties getProperties();
	public long getRepeaterLastSeqence();
	
	public int getLiveStreamPacketizerId();
	public void setLiveStreamPacketizerId(int id);
		
	public void handlePacket(IMediaStream stream, AMFPacket packet);
	public void startStream(IMediaStream stream);
	public void resetStream(IMediaStream stream);
	public void touch(long timecode);
	
	public boolean isRepeaterEdge();
	public void setRepeaterEdge(boolean isRepeaterEdge);
	
	public boolean isPacketizeAudio();
	public void setPacketizeAudio(boolean packetizeAudio);

	public boolean isPacketizeVideo();
	public void setPacketizeVideo(boolean packetizeVideo);
	
	public boolean isPacketizeData();
	public void setPacketizeData(boolean packetizeData);
	
	public IMediaStream getStartStream();
	
	public IApplicationInstance getApplicationInstance();
}
