/*
 * Defines what an RTP packetizer does: it turns AMF media packets into RTP packets written to an
 * output stream, can flush any grouped data, and describes its track for SDP. It also keeps packet
 * and byte counters, an RTP-wrapped flag, a payload type id and the sequence state.
 * Implementations shown need init before handleAMFPacket, because init sets the RTCP sender that
 * handleAMFPacket uses.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;

public interface IRTPPacketizer
{
	/**
	 * RTP payload type numbers; 96 and 97 are in the dynamic range, so several codecs share 96,
	 * while 14 and 33 are static types.
	 */
	public static final int RTPTYPE_RFC3984H264 = 97;
	public static final int RTPTYPE_MPEG4AAC = 96;
	public static final int RTPTYPE_MPEG4LATM = 96;
	public static final int RTPTYPE_RFC2190H263 = 96;
	public static final int RTPTYPE_SPEEX = 96;
	public static final int RTPTYPE_MP3 = 14;
	public static final int RTPTYPE_MP2T = 33;
	public static final String CRLF_STR = "\r\n";
	
    /**
     * In the AAC implementation the return value is the number of RTP bytes sent, RTCP included,
     * and the last argument is a clock time in milliseconds.
     */
    public int handleAMFPacket(OutputStream rtpOutputStream, IMediaStream stream, RTPTrack track, AMFPacket packet, long clockTimeSinceRTPStartMS);
	public int flushPackets(OutputStream rtpOutputStream, IMediaStream stream, RTPTrack track);
	public long getPacketCount();	
	public long getByteCount();
	public long getRTCPOctetCount();
	public void extractStreamInfo(RTPTrack track, AMFPacket codecConfigPackett, AMFPacket codecPackett);
	public RTPDescribeInfo getDescribeInfo(RTPTrack track, IMediaStream stream, AMFPacket codecConfigPackett, AMFPacket codecPackett, int pos, int timecodeScale);
	public boolean isRTPWrapped();
	public void setRTPWrapped(boolean isRTPWrapped);
	public int getSDPTypeId();
	public void setSDPTypeId(int sdpTypeId);
	public void resetSequence();
	public int getNextSequence();
	public void init(IApplicationInstance appInstance, RTPSession rtpSession);
}
