/*
 * Contract for turning a track's incoming RTP and RTCP packets into stream media: canHandle
 * decides whether it fits a track, setProperties and init configure it with the context and its
 * list entry, startup and shutdown bracket each track, and packets arrive as buffer slices with
 * the sender's address.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;

public interface IRTPDePacketizer
{
	public boolean canHandle(RTPTrack rtpTrack);
	public void setProperties(WMSProperties properties);
	public WMSProperties getProperties();
	public void init(RTPContext rtpContext, RTPDePacketizerItem dePacketizerItem);
	public void startup(RTPTrack rtpTrack);
	public void shutdown(RTPTrack rtpTrack);
	public void handleRTCPPacket(SocketAddress socketAddr, RTPTrack rtpTrack, byte[] bytes, int offset, int len);
	public void handleRTPPacket(SocketAddress socketAddr, RTPTrack rtpTrack, byte[] bytes, int offset, int len);
	public RTPReceiverReportHandler getReceiverReportHandler();
}
