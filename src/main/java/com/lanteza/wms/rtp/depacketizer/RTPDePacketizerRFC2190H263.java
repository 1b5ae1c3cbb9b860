/*
 * Rebuilds video frames from RTP packets with a short per-packet payload header, grouping packets
 * by RTP timestamp rather than by the marker bit. handleRTPPacket closes and writes the previous
 * frame when the timestamp changes, dropping the first frame it closes. It then strips the
 * extensions and the payload header and, once RTCP time sync is ready for the frame's timestamp,
 * appends the remaining bytes to currentPacket. A fixed header fragment is added first when the
 * packet's flag calls for it. getAdjTimecode reports the latest packet timestamp converted through
 * RTCP time sync.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BitWriter;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h263.H263Frame;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;

public class RTPDePacketizerRFC2190H263 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTPSequence sequence = new RTPSequence();
	private RTPPacket currentPacket = null;
	private byte[] bitstream = null;
	private BitWriter bitWriter = null;
    private long lastSentTS = -1;
	private int topFieldRepeat = 0;
	private int topFieldFirst = 0;

	private H263Frame frame = null;
	private byte[] frameData = null;
	
	private byte[] payloadBuffer = null;
	
	private Object lock = new Object();
	
	/**
	 * Rollover-extended timestamp of the most recent packet, read by getAdjTimecode; -1 before
	 * any.
	 */
	private long timecode = -1;
	private long lastSequence = -1;
	private boolean waitForFirstEnd = false;
	
	private int index = 0;

	private boolean flag = false;
	private int lastIndex = 0;
	private byte[] data = null;

	private RTCPEventHandlerGeneric timecodeEventHandler = new RTCPEventHandlerGeneric();
	private RolloverLong rolloverTimestamp = new RolloverLong(32);
	private boolean ready = false;
	private long lastFrameTimecode = -1;
	private RTPPacket packet = null;
	/**
	 * Cleared after the first timestamp change; the frame closed at that point is dropped rather
	 * than written.
	 */
	private boolean firstPacket = true;
	/**
	 * Created in init, so init must run before handleRTPPacket; added as a leading fragment when
	 * the packet's vbit is set.
	 */
	private byte[] header = null;
	
	
    @Override
    public void init(RTPContext context, RTPDePacketizerItem depacketizerItem)
    {
    	super.init(context, depacketizerItem);

    	if (debugLog)
    		WMSLoggerFactory.getLogger(null).debug(Base64.equals("", 199 / 36));

        
		header = new byte[2];
    }
	
	public boolean canHandle(RTPTrack track)
	{
		if (track.isVideo())
		{
			String sampleType = track.getSampleType();
			if (sampleType != null && sampleType.toLowerCase().startsWith(FileChunk.toString(43 * 17, "")))
			{
				return true;
			}
		}
		return false;
	}
	
	public void handleRTCPPacket(SocketAddress fromSocketAddress, RTPTrack track, byte[] buffer, int offset, int len)
	{    	
		if (debugLog)
		{
			int outlen = Math.min(len, 16);
	    	WMSLoggerFactory.getLogger(null).debug(FileChunk.toString(596 / 100, "")+track.getTrackId()+""+len+FileChunk.toString(51 * 55, "")+DebugUtils.formatBytesShort(buffer, offset, outlen)+"");
		}

		if(!checkRTCPSSRC(fromSocketAddress, track, buffer, offset, len))
			return;
		
		rtcpHandler.handleRTCPPacket(fromSocketAddress, track, buffer, offset, len);
	}

	/**
	 * Lazily creates the frame with frame type 2 and the given timecode, and otherwise returns the
	 * existing one unchanged.
	 */
	private final RTPPacket getOrCreatePacket(long timecode)
	{
		if (currentPacket == null)
		{
			currentPacket = new RTPPacket();
            currentPacket.setType(9);
    	    currentPacket.setCodec(9);
	    	currentPacket.setFrameType(2);
	    	currentPacket.setTimecode(timecode);
		}
		return currentPacket;
	}

	
	public void handleRTPPacket(SocketAddress fromSocketAddress, RTPTrack track, byte[] rtpPacket, int offset, int len)
	{
		if (debugLog)
	    {
			int outlen = Math.min(len, 16);
			
	    	WMSLoggerFactory.getLogger(null).debug(Base64.equals("", 39 * 15)+track.getTrackId()+""+len+Base64.equals("", 115 + 1)+DebugUtils.formatBytesShort(rtpPacket, offset, outlen)+"");
	    }

		receiverReportHandler.handleRTPPacket(fromSocketAddress, track, rtpPacket, offset, len);
		
	    if(!checkRTPSSRC(fromSocketAddress, track, rtpPacket, offset, len))
	    	return;
		
    	int payloadLen = removeRTPPadding(rtpPacket, offset, len);
    	
		sequence.handleRTPPacket(track, rtpPacket, offset, payloadLen);    	
	
	    long rtpTs = BufferUtils.byteArrayToLong(rtpPacket, offset+4, 4);
		rolloverTimestamp.set(rtpTs);
		
		int timeScale = track.getTimescale();

		setVideoCodecId(track, 9);
		
		long packetTS = rolloverTimestamp.get();
		timecode = packetTS;
		int index = 0;
		
		// A new timestamp closes the frame: for packets at 3000, 3000, 6000 the third one writes
		// the 3000 frame, with its time converted through RTCP, and opens a 6000 frame.
		if (currentPacket != null && currentPacket.getTimecode() != packetTS)
		{
			if (!firstPacket)
			{
		        currentPacket.write(track, rtcpHandler.convertTimeSyncTimecode(currentPacket.getTimecode(), timeScale));
			}
			
			firstPacket = false;
			currentPacket = null;
		}
		
		if (currentPacket == null)
			currentPacket = getOrCreatePacket(packetTS);
				
		try {
	    	index = skipRTPExtensions(rtpPacket, offset, payloadLen, 12);
	    	
	        // Byte 0 holds the start flag (bit 1), vbit (bit 2) and the top bit of a 6-bit skip
	        // count whose low five bits are the top of byte 1; for bit0 1 and len0 3 the count is
	        // 35.
	        boolean isStartPacket = (rtpPacket[offset+index+0]>>1&1)==1;	    	
	        boolean vbit = (rtpPacket[offset+index+0]>>2&1)==1;
	    	int evbits = rtpPacket[offset+index+0]&1;
	    	evbits<<=5;
	    	
	    	int len0 = (rtpPacket[offset+index+1]>>3)&0x1F;
	    	
	    	evbits+=len0;
	    	int psize = rtpPacket[offset+index+1]&7;
	    	// The header is two bytes, plus one more on start packets.
	    	index++;

	    	index++;
	    	if (isStartPacket)
	    		index++;

	        if (currentPacket != null)
	        {
	        	// Until RTCP time sync covers the frame's timestamp, packet data is dropped and
	        	// only the missing-RTCP warning check runs.
	        	boolean timeSyncReady = rtcpHandler.isTimeSyncReady(track, currentPacket.getTimecode());
	        	if (!timeSyncReady)
				{
					checkRTCPMissingWarning();
				}
				else
				{
					if (evbits > 0)
						index+=evbits;
			    	
			    	if (vbit)
			    		currentPacket.addFragment(new RTPPacketFragment(header));

			    	// An exactly consumed payload still adds an empty fragment; a negative length
			    	// adds nothing.
			    	int buflen = payloadLen-index;
			    	if (buflen >= 0)
			    		currentPacket.addFragment(new RTPPacketFragment(rtpPacket, offset+index, buflen));
				}
	        }
		}
		catch (Exception e)
		{
			// Errors are logged and the packet's data is dropped; the frame it opened remains
			// current.
			WMSLoggerFactory.getLogger(null).error(FileChunk.toString(29 * 53, "")+e.toString());
		}
	}	


	public void startup(RTPTrack track)
	{
		waitForFirstEnd = track.isWaitForFirstEnd();
		timecodeEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(timecodeEventHandler);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}
	
	public void shutdown(RTPTrack track)
	{
	}
	
	/**
	 * Returns -1 before the first packet or until time sync is ready for the latest timestamp.
	 */
	public long getAdjTimecode(RTPTrack track)
	{
		long tc = -1;
		
		if (timecode != -1)
		{
			if (rtcpHandler.isTimeSyncReady(track, timecode))
			{
				tc = rtcpHandler.convertTimeSyncTimecode(timecode, track.getTimescale());
			}
		}
		
		return tc;
	}
}
