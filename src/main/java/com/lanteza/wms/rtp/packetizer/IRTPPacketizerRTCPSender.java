package com.lanteza.wms.rtp.packetizer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;

// sends the RTCP reports of a packetizer's track as its packets go out; returns the bytes sent
public interface IRTPPacketizerRTCPSender
{
	public void init(IApplicationInstance appInstance, RTPSession rtpSession, IRTPPacketizer packetizer);
	/**
	 * clockTime is the packet's stream time in milliseconds, the clock the report interval is
	 * measured on.
	 */
	public int sendRTCP(OutputStream out, IRTPPacketizer packetizer, IMediaStream stream, RTPTrack track, AMFPacket packet, long clockTime);
}
