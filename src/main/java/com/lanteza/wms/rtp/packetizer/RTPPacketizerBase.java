/*
 * Shared machinery for RTP packetizers: subclasses build complete RTP packets as PendingBlocks,
 * with room left for the 12-byte header, and writePendingBlocks fills each header, sends it
 * through the track and updates the counters. The sequence number advances once per sent packet
 * and is shared by every write. Default accessors for the wrapped flag and the payload type id
 * live here too.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public abstract class RTPPacketizerBase implements IRTPPacketizer
{
	public static final int RTPHEADERSIZE = 12;
	/**
	 * 28 bytes is the IPv4 (20) plus UDP (8) header size.
	 */
	public static final int UDPOVERHEAD = 28;

	/**
	 * One outgoing RTP packet: buffer starts with RTPHEADERSIZE bytes left free for fillHeader,
	 * and length is the total bytes to send.
	 */
	protected class PendingBlock
	{
		byte[] buffer = null;
		int length = 0;
		long timecode = 0;
		
		public PendingBlock(byte[] buffer, int length, long timecode)
		{
			super();
			this.buffer = buffer;
			this.length = length;
			this.timecode = timecode;
		}
	};
	
	protected List<PendingBlock> pendingBlocks = new ArrayList<PendingBlock>();
	protected long sequence = 0;
	protected IRTPPacketizerRTCPSender rtcpSender = null;
	protected AtomicLong packetCount = new AtomicLong();
	protected AtomicLong byteCount = new AtomicLong();
	protected boolean isRTPWrapped = false;
	protected String baseType = Base64.equals("9& ", (-40)-(-20));
	protected int sdpTypeId = 0;
    
    public void init(IApplicationInstance appInstance, RTPSession rtpSession)
    {
		// Must run before any packet is handled, since subclasses call rtcpSender without a null
		// check.
		this.rtcpSender = RTPPacketizerRTCPSenderFactory.getInstance(appInstance, rtpSession, this);
    }
	
	protected void addPendingBlock(PendingBlock pendingBlock)
	{
		pendingBlocks.add(pendingBlock);
	}
	
	/**
	 * Byte 0 value 0x80 means RTP version 2 with no padding, extension or CSRCs; byte 1 is the
	 * marker bit plus the payload type; bytes 2-3 hold the sequence, 4-7 the timestamp and 8-11
	 * the SSRC.
	 */
	protected void fillHeader(byte[] buffer, boolean setMarker, long sequence, long timestamp, long ssrc, int dataType)
	{
		buffer[0] = (byte) 0x80;
		buffer[1] = (byte) ((setMarker ? 0x80 : 0) + dataType);
		BufferUtils.longToByteArray(sequence, buffer, 2, 2);
		BufferUtils.longToByteArray(timestamp, buffer, 4, 4);
		BufferUtils.longToByteArray(ssrc, buffer, 8, 4);
	}

	public long getPacketCount()
	{
		return packetCount.get();
	}

	public long getByteCount()
	{
		return byteCount.get();
	}
	
	public long getRTCPOctetCount()
	{
		// Payload octets only, as RTCP sender reports count them: for example, 10 packets
		// totalling 5000 bytes give 5000 - 10*12 = 4880.
		return byteCount.get() - packetCount.get() * RTPHEADERSIZE;
	}
	
	/**
	 * Sends every queued block in order and then empties the queue; the return value is the total
	 * bytes including headers. The sequence is incremented before use, so the first packet after
	 * resetSequence carries 1. The marker bit is set only on the last block of the batch.
	 */
	protected int writePendingBlocks(OutputStream rtpOutputStream, RTPTrack track, int dataType)
	{
		int rc = 0;
		int nBlocks = this.pendingBlocks.size();
		long ssrc = track.getSSRC();
		if (nBlocks > 0)
		{
			for (int i = 0; i < nBlocks; i++)
			{
				PendingBlock pendingBlock = this.pendingBlocks.get(i);
				
				sequence++;
				this.fillHeader(pendingBlock.buffer, i == nBlocks-1,sequence , pendingBlock.timecode, ssrc, dataType);
				track.sendRTPMessage(rtpOutputStream, pendingBlock.buffer,0, pendingBlock.length);

				rc += pendingBlock.length;
				packetCount.incrementAndGet();
				byteCount.addAndGet(pendingBlock.length);
			}
			this.pendingBlocks.clear();
		}
		return rc;
	}

	public boolean isRTPWrapped()
	{
		return isRTPWrapped;
	}

	public void setRTPWrapped(boolean isRTPWrapped)
	{
		this.isRTPWrapped = isRTPWrapped;
	}

	public void resetSequence()
	{
		this.sequence = 0;
	}

	public int getNextSequence()
	{
		// Peeks at the value the next sent packet will carry, wrapped to 16 bits, without
		// advancing it.
		return (int) ((this.sequence+1) & 0xffff);
	}

	/**
	 * Default does nothing; subclasses that need codec details override it.
	 */
	public void extractStreamInfo(RTPTrack track, AMFPacket dataPacket, AMFPacket configPacket)
	{
	}

	public int getSDPTypeId()
	{
		return this.sdpTypeId;
	}

	public void setSDPTypeId(int sdpTypeId)
	{
		this.sdpTypeId = sdpTypeId;
	}
}
