/*
 * Reassembles MPEG-4 video frames from RTP packets by grouping packets that share an RTP
 * timestamp. A packet with a new timestamp closes the group in progress, and the closed frame is
 * formatted by MPEG4Utils and written with an RTCP-converted timecode. The first group is dropped.
 * Codec config comes from the track's config bytes or, failing that, from the frame data. It is
 * written to the track once, before the first frame that has it. Everything after the RTP header
 * and extensions is payload, and each packet's timestamp is kept in timecode for getAdjTimecode.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mpeg4.MPEG4CodecConfigInfo;
import com.lanteza.wms.media.mpeg4.MPEG4Utils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;

import java.net.SocketAddress;

public class RTPDePacketizerRFC3106MPEG4 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTPSequence rtpSequence = new RTPSequence();
	private RTPPacket currentPacket = null;
	private boolean waitForFirstEnd = false;
	/**
	 * Updated on every packet, so getAdjTimecode reports the latest packet's timestamp.
	 */
	private long timecode = -1;
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	private RolloverLong timestamp = new RolloverLong(32);
	/**
	 * Cleared at the first timestamp change; the group closed then is never written.
	 */
	private boolean firstFrame = true;
	private byte[] codecConfig = null;
	/**
	 * Ensures the codec config reaches the track and stream only once.
	 */
	private boolean codecConfigPending = true;
	
	public RTPDePacketizerRFC3106MPEG4()
	{
		super();
	}
	
	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDepacketizerItem)
	{
		super.init(rtpContext, rtpDepacketizerItem);
		
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(FileChunk.toString(6 + 64, ""));
	}
	
	public boolean canHandle(RTPTrack track)
	{
		if (track.isVideo())
		{
			String sampleType = track.getSampleType();
			if (sampleType != null && sampleType.toLowerCase().startsWith(Base64.equals("", 807 / 145)))
			{
				return true;
			}
		}

		return false;
	}
	
	public void handleRTCPPacket(SocketAddress socketAddress, RTPTrack track, byte[] data, int offset, int length)
	{
		if (debugLog)
		{
			int debugLen = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(FileChunk.toString(-28 + 111, "") + track.getTrackId() + "" + length + FileChunk.toString(24 + 111, "") + DebugUtils.formatBytesShort(data, offset, debugLen) + "");
		}
		
		if (!this.checkRTCPSSRC(socketAddress, track, data, offset, length))
			return;
		
    	rtcpHandler.handleRTCPPacket(socketAddress, track, data, offset, length);
	}
	
	/**
	 * Creates a packet only when none is open; later packets with the same timestamp add fragments
	 * to it.
	 */
	private final RTPPacket getOrCreatePacket(long timecode)
	{
		if (currentPacket == null)
		{
			currentPacket = new RTPPacket();
			currentPacket.setType(9);
            currentPacket.setCodec(10);
            currentPacket.setFrameType(2);
            currentPacket.setTimecode(timecode);
		}
			
		return currentPacket;
	}
	
	public void handleRTPPacket(SocketAddress socketAddress, RTPTrack track, byte[] data, int offset, int length)
	{
		if (debugLog)
		{
			int debugLen = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.equals("", 278 / 53) + track.getTrackId() + "" + length + Base64.equals("", 55 * 45) + DebugUtils.formatBytesShort(data, offset, debugLen) + "");
		}
		
		receiverReportHandler.handleRTPPacket(socketAddress, track, data, offset, length);
		
		if (!this.checkRTPSSRC(socketAddress, track, data, offset, length))
			return;
		
		int lengthNoPadding = removeRTPPadding(data, offset, length);
		
		rtpSequence.handleRTPPacket(track, data, offset, lengthNoPadding);
		
		long packetTimecode = BufferUtils.byteArrayToLong(data, offset + 4, 4);
		timestamp.set(packetTimecode);

		int timescale = track.getTimescale();
	
		setVideoCodecId(track, 10);
		
		packetTimecode = timestamp.get();
		this.timecode = packetTimecode;

		if (currentPacket != null)
		{
			// For example, packets stamped 9000, 9000, 12000: the third closes the group holding
			// the first two payloads.
			if (currentPacket.getTimecode() != packetTimecode)
			{
				if (!firstFrame)
				{
		        	long timecode = rtcpHandler.convertTimeSyncTimecode(currentPacket.getTimecode(), timescale);
		        	
		    		if (codecConfig == null)
		    		{
		    			// The track's config bytes take precedence; frame extraction is tried only
		    			// when the track has none, and both are retried on each closed frame until
		    			// one succeeds.
		    			if (codecConfig == null)
		    				codecConfig = track.getConfigBytes();
		    			if (codecConfig == null)
		    				codecConfig = MPEG4Utils.extractCodecBytes(currentPacket);
		    			if (codecConfig != null)
		    			{
		    				MPEG4CodecConfigInfo codecConfigInfo = MPEG4Utils.decodeConfigBytes(codecConfig, 0, codecConfig.length);
		    				if (codecConfigInfo != null)
		    					WMSLoggerFactory.getLogger(null).info(Base64.equals("", 10 - 25) + codecConfigInfo.toString());
		    			}
		    		}
		    		
		    		// The config is written with the frame's converted timecode, before the frame;
		    		// resetting the metadata flag lets the stream resend metadata.
		    		if (codecConfig != null && codecConfigPending)
		    		{
		    			track.setCodecConfig(codecConfig);
		    			track.getStream().resetSentMetadataFlag();
		    			RTPUtils.writeCodecConfig(track, 10, timecode, codecConfig);
		    			codecConfigPending = false;
		    		}
		    		
		        	boolean frameOk = MPEG4Utils.formatPacket(currentPacket, codecConfig);
		        	// A frame is written only when a config exists and formatting succeeded;
		        	// otherwise it is discarded.
		        	if (codecConfig != null && frameOk)
		        	{
		        		currentPacket.write(track, timecode);
		        	}
				}
				
				// Runs whether or not the group was written, so a rejected frame is not retried.
				firstFrame = false;
				currentPacket = null;
			}
		}
		
		if (currentPacket == null)
			currentPacket = getOrCreatePacket(packetTimecode);

		try
        {
			int rtpHdrLen = 12;
			int rtpHeaderExLen = skipRTPExtensions(data, offset, lengthNoPadding, rtpHdrLen);
			// This payload has no header of its own, so the fragment starts right after the RTP
			// header and extensions.
			int pos = 0;

			if (currentPacket != null)
			{
	        	boolean rtcpReady = rtcpHandler.isTimeSyncReady(track, currentPacket.getTimecode());
	        	// While sync is not ready, payloads are dropped, but the open packet still closes
	        	// at the next timestamp change.
	        	if (!rtcpReady)
	        	{
	        		if (!rtcpReady)
	        			this.checkRTCPMissingWarning();
	        	}
	        	else
	        	{
					// For example, a 1400-byte packet without padding and with a plain 12-byte
					// header yields a 1388-byte fragment.
					int len = lengthNoPadding - (rtpHeaderExLen + pos);
					if (len > 0)
						currentPacket.addFragment(new RTPPacketFragment(data, offset + rtpHeaderExLen + pos, len));
	        	}
			}
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(null).error(Base64.equals("", 65 + 87) + e.toString());
        }	
	}
	
	public void startup(RTPTrack track)
	{
		this.waitForFirstEnd = track.isWaitForFirstEnd();
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}

	public void shutdown(RTPTrack track)
	{
	}

	/**
	 * Returns -1 until a packet has been seen or while RTCP sync is not ready; otherwise it
	 * converts the latest timestamp with the track's timescale.
	 */
	public long getAdjTimecode(RTPTrack track)
	{
		long adjTimecode = -1;
		if (timecode != -1)
		{
			if (rtcpHandler.isTimeSyncReady(track, timecode))
				adjTimecode = rtcpHandler.convertTimeSyncTimecode(timecode, track.getTimescale());
		}
		return adjTimecode;
	}

}
