/*
 * Rebuilds screen-video frames from RTP payloads whose first byte carries start and end flags, a
 * frame type and a codec version; two header bytes are stripped from each fragment. Fragments are
 * appended to one packet from a start fragment until an end fragment. Any sequence break drops
 * data until the next start fragment. At the end fragment the frame is written directly if RTCP
 * time sync is ready, and discarded otherwise. RTCP packets go to the shared handler, which reads
 * the latest timestamp through getAdjTimecode.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;

public class RTPDePacketizerScreenCodec extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTPSequence sequence = new RTPSequence();
	/**
	 * Timestamp of the latest packet, set before any checks and read by getAdjTimecode; -1 until
	 * the first packet.
	 */
	private long frameTimecode = -1;
	private RTCPEventHandlerGeneric timecodeEventHandler = new RTCPEventHandlerGeneric();
    private RolloverLong timestamp = new RolloverLong(32);
    private boolean waitForFirstEnd = false;
    private RTPPacket currentPacket = null;
	private long lastSequenceNumber = -1;
    /**
     * Starts true so nothing is assembled before the first start fragment.
     */
    private boolean waitForFrameStart = true;
    
	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem item)
	{
		super.init(rtpContext, item);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.equals("", 707 / 220));
	}

	public boolean canHandle(RTPTrack track)
	{
		// Accepts only video tracks whose sample type, lowercased, starts with a fixed prefix; a
		// null sample type is rejected.
		if (track.isVideo())
		{
			String sampleType = track.getSampleType();
			if (sampleType != null && sampleType.toLowerCase().startsWith(Base64.equals("", 541 / 168)))
				return true;
		}
		return false;
	}

	public void handleRTCPPacket(SocketAddress fromSocket, RTPTrack track, byte[] buffer, int offset, int size)
	{
		if (debugLog)
		{
			int debugBytes = Math.min(size, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.equals("", 165 / 37) + track.getTrackId() + "" + size + Base64.equals("", 65 + 18) + DebugUtils.formatBytesShort(buffer, offset, debugBytes) + "");
		}

		if (!checkRTCPSSRC(fromSocket, track, buffer, offset, size))
			return;

		rtcpHandler.handleRTCPPacket(fromSocket, track, buffer, offset, size);
	}
	
	private final void clearPacket()
    {
		currentPacket = null;
    }
	
	/**
	 * Creates the packet on the first fragment of a frame, so its timecode, codec and frame type
	 * come from that fragment and later fragments reuse it. Codec version 0 maps to codec 3, and
	 * any other version to 6.
	 */
	private final RTPPacket getOrCreatePacket(long timecode, int codecVersion, int frameType)
	{
        if (currentPacket == null)
        {
        	currentPacket = new RTPPacket();
            currentPacket.setType(9);
            currentPacket.setCodec(codecVersion == 0 ? 3 : 6);
            currentPacket.setFrameType(frameType);
            currentPacket.setTimecode(timecode);
        }
        
		return currentPacket;
	}

	public void handleRTPPacket(SocketAddress fromSocket, RTPTrack track, byte[] buffer, int offset, int size)
	{
		if (debugLog)
		{
			int debugBytes = Math.min(size, 16);
			WMSLoggerFactory.getLogger(null).debug(FileChunk.toString(67 - 52, "") + track.getTrackId() + "" + size + FileChunk.toString(57 - -18, "") + DebugUtils.formatBytesShort(buffer, offset, debugBytes) + "");
		}

		receiverReportHandler.handleRTPPacket(fromSocket, track, buffer, offset, size);

		if (!checkRTPSSRC(fromSocket, track, buffer, offset, size))
			return;
		
		// check padding in packet header
		size = removeRTPPadding(buffer, offset, size);

		// update sequence tracking
		sequence.handleRTPPacket(track, buffer, offset, size);

		// get RTP timestamp
        long timestamp0 = BufferUtils.byteArrayToLong(buffer, offset + 4, 4);	
        timestamp.set(timestamp0);
		long timecode = timestamp.get();
		frameTimecode = timecode;
        
		int timescale = track.getTimescale();
        
        try 
        {
	    	// get end of RTP header
	    	int dataOffset = skipRTPExtensions(buffer, offset, size, 12);

	    	// In the first payload byte, 0x40 marks a start fragment, 0x20 an end fragment, bits
	    	// 3-4 hold the frame type and bits 1-2 the codec version. Example: 0x6A is both start
	    	// and end, with frame type 1 and codec version 1.
	    	boolean startFrag = (buffer[offset+dataOffset+0] & 0x40) == 0x40; 
	    	boolean endFrag = (buffer[offset+dataOffset+0] & 0x20) == 0x20; 
	    	int frameType = (buffer[offset+dataOffset+0] >> 3) & 0x03;
	    	int codecVersion = (buffer[offset+dataOffset+0] >> 1) & 0x03;
	    	dataOffset += 2;

	    	setVideoCodecId(track, codecVersion == 0 ? 3 : 6);

	    	RTPPacket packet = null; 
	    
	        // Any sequence break, including the very first packet, forces a wait. A start fragment
	        // ends the wait and drops any partial frame, so a frame that begins right after a loss
	        // is kept.
	        if (lastSequenceNumber == -1 || (lastSequenceNumber+1) != sequence.longValue())
	        	waitForFrameStart = true;
	        
	        // if packets were lost wait for the start of a frame
	        if (waitForFrameStart)
	        {
	        	if (startFrag)
	        	{
	        		waitForFrameStart = false;
	        		clearPacket();
	        	}
	        }
	        
	        // While waiting, non-start fragments are discarded along with any partial frame.
	        if (waitForFrameStart)
	        {
	            clearPacket();     
	        }
	        else
	        {
	        	packet = getOrCreatePacket(timestamp.get(), codecVersion, frameType);
	            RTPPacketFragment fragment = new RTPPacketFragment(buffer, offset+dataOffset, size-dataOffset);
	            packet.addFragment(fragment);
	        }

		    // The sync check uses the frame's first timecode, but the written timecode is
		    // converted from this end packet's timestamp.
		    if (packet != null && endFrag)
		    {
		        // check if sync info ready
		        boolean timeSyncReady = rtcpHandler.isTimeSyncReady(track, packet.getTimecode());
		        if (!timeSyncReady)
		        {
		        	clearPacket();     
			        if (!timeSyncReady)
						checkRTCPMissingWarning();
		        }
		        else
		        {
		        	timecode = rtcpHandler.convertTimeSyncTimecode(timestamp.get(), timescale);
		          
		        	if (debugLog)
		        		packet.setDebugLog(true);
		        	packet.write(track, timecode);
		        	clearPacket();
		        }
		    }
		    
            // Updated only when no exception occurred, so after a failed packet the next one looks
            // like a gap and waits for a start fragment.
            lastSequenceNumber = sequence.longValue();
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(null).error(Base64.equals("", 27 * 19) + e.toString());
		}
	}
	
	public void startup(RTPTrack track)
	{
		waitForFirstEnd = track.isWaitForFirstEnd();
		
		// set timecode event handler
		timecodeEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(timecodeEventHandler);
		
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}
	
	public void shutdown(RTPTrack track)
	{
	}
	
	/**
	 * Called by RTCPEventHandlerGeneric to get the current adjusted timecode.
	 * 
	 */
	public long getAdjTimecode(RTPTrack track)
	{
		if (frameTimecode != -1 && rtcpHandler.isTimeSyncReady(track, frameTimecode))
			return rtcpHandler.convertTimeSyncTimecode(frameTimecode, track.getTimescale());
		return -1;
	}
}
