/*
 * Rebuilds H.264 access units from RTP payloads. Single NAL packets, aggregation packets (type 24)
 * and fragmentation units (type 28) become RTPPacket objects in which each NAL unit carries a
 * 4-byte big-endian length. With start-code conversion on, payloads are kept raw and converted at
 * send time instead. handleRTPPacket groups payloads by RTP timestamp and sends the packet built
 * so far when the timestamp changes. Sequence gaps put the instance into a waiting state that
 * drops packets until the next timestamp change. sendPacket holds each finished packet back by one
 * to retime it against its successor, and getAdjTimecode gives the RTCP timecode handler
 * registered in startup the current frame start.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.RolloverLong;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.logging.WMSLoggingThrottle;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;

public class RTPDePacketizerRFC3984H264 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	/**
	 * Tracks incoming RTP sequence numbers; its longValue is compared with lastSequenceNumber to
	 * detect gaps and reordering.
	 */
	private RTPSequence 				sequence = new RTPSequence();
	/**
	 * Packet being assembled for the current RTP timestamp; it is null between frames and after
	 * any drop, and startPacket creates it lazily.
	 */
	private RTPPacket 					currentPacket = null;
	private byte[]						pendingBuffer = null;
	private byte[] 						fragmentBuffer = null;
    private Object						lock = new Object();
    /**
     * RTP timestamp of the last accepted packet, read by getAdjTimecode; -1 until the first packet
     * is accepted.
     */
    private long						frameStartTimecode = -1;
	/**
	 * Sequence number of the last accepted or resync packet; -1 skips the gap check for the first
	 * packet.
	 */
	private long 						lastSequenceNumber = -1;
    /**
     * While true, packets are discarded until one arrives with a new timestamp.
     */
    private boolean 					waitForFrameStart = false;
    private int							droppedPacketCount = 0;
    private boolean 					pendingFlag = false;
    /**
     * Byte count of the FU-A NAL unit being reassembled, including its rebuilt one-byte header;
     * flushFuaBuffer writes it into fuaHeaderBuffer.
     */
    private int 						fragmentSizeAccumulator = 0;
    /**
     * Five-byte length-plus-header prefix of the open FU-A NAL unit, already added to
     * currentPacket; null when no fragmented unit is open.
     */
    private byte[] 						fuaHeaderBuffer = null;
    
    private RTCPEventHandlerGeneric		timecodeEventHandler = new RTCPEventHandlerGeneric();
    /**
     * Receives the 32-bit timestamp field of every RTP packet; get() supplies the value used for
     * grouping and timecodes.
     */
    private RolloverLong 				timestamp = new RolloverLong(32);
    private boolean 					codecConfigLoaded = false;
    /**
     * Timecode of the last packet passed to the superclass sendPacket; -1 until one has been sent,
     * and used to pick a retimed timecode.
     */
    private long						previousTimecode = -1;
	/**
	 * Timestamp of the previous packet, used to spot the start of a new frame; -1 before the first
	 * packet.
	 */
	private long						lastTimestamp = -1;
	/**
	 * Finished packet that sendPacket holds back until the next one arrives.
	 */
	private RTPPacket					previousPacket = null;
	/**
	 * Number of consecutive packets whose sequence number broke the expected order; each in-order
	 * packet resets it.
	 */
	private int							sequenceGapCount = 0;
	private WMSLoggingThrottle			logThrottle = new WMSLoggingThrottle();
	
	/**
	 * When true, payloads are appended verbatim and sendPacket converts start codes to lengths,
	 * instead of the NAL units being parsed here.
	 */
	private boolean convertStartCodes = false;
    
	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem item)
	{
		super.init(rtpContext, item);
		// Reads the conversion switch from the depacketizer properties; the default is the field's
		// current value, false.
		convertStartCodes = properties.getPropertyBoolean(Base64.equals("", 59 - -61), convertStartCodes);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.equals("", 27 * 41));
	}

	public boolean canHandle(RTPTrack track)
	{
		return track.isVideo();
	}

	public void handleRTCPPacket(SocketAddress fromSocket, RTPTrack track, byte[] buffer, int offset, int size)
	{
		if (debugLog)
		{
			int debugBytes = Math.min(size, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.equals("", 17 * 37) + track.getTrackId() + "" + size + FileChunk.toString(663 / 104, "") + DebugUtils.formatBytesShort(buffer, offset, debugBytes) + "");
		}

		if (!checkRTCPSSRC(fromSocket, track, buffer, offset, size))
			return;

		rtcpHandler.handleRTCPPacket(fromSocket, track, buffer, offset, size);
	}
	
	@Override
	protected boolean isCodecConfig(RTPTrack track)
	{
		// Latches true once the track reports codec config, after which the track is not asked
		// again.
		if (!codecConfigLoaded)
			codecConfigLoaded = track.isCodecConfig();
		return codecConfigLoaded;
	}

	@Override
	protected byte[] getCodecConfig(RTPTrack track)
	{
		return track.getCodecConfig();
	}
	
	/**
	 * Closes the open FU-A unit by writing fragmentSizeAccumulator big-endian into the first four
	 * bytes of its header array, which was added to currentPacket before the size was known. It is
	 * called before each new NAL unit and before a packet is sent, so every length prefix is
	 * final. Example: fragments carrying 998 and 500 data bytes give 998+500+1 = 1499, written as
	 * 00 00 05 DB.
	 */
	private final void flushFuaBuffer()
    {
    	if (fuaHeaderBuffer != null)
    	{
    		fuaHeaderBuffer[0] = (byte)((fragmentSizeAccumulator >> 24) & 0xff);
    		fuaHeaderBuffer[1] = (byte)((fragmentSizeAccumulator >> 16) & 0xff);
    		fuaHeaderBuffer[2] = (byte)((fragmentSizeAccumulator >> 8) & 0xff);
    		fuaHeaderBuffer[3] = (byte)(fragmentSizeAccumulator & 0xff);
    	}
		fuaHeaderBuffer = null;
    	fragmentSizeAccumulator = 0;
    }
	
	/**
	 * Creates currentPacket only if none is open, so all payloads of one timestamp share one
	 * packet and its first timecode; the frame type is always 1.
	 */
	private final void startPacket(long timecode)
	{
        if (currentPacket == null)
        {
        	int frameType = 1;
        	currentPacket = new RTPPacket();
            currentPacket.setType(9);
            currentPacket.setCodec(7);
            currentPacket.setFrameType(frameType);
            currentPacket.setTimecode(timecode);
        }
	}
	
	/**
	 * Builds a debug prefix from the track's stream name, or a fixed fallback when track is null,
	 * plus the current time formatted in the system default zone and locale.
	 */
	public static String logTimeContext(RTPTrack track)
	{
    	String logStr = "";
    	Date now = new Date();
        FastDateFormat fdf = FastDateFormat.getInstance(Base64.equals("", 53 * 19), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
        String sn = FileChunk.toString(-38 - 5, "");
        if (track != null)
        	sn = track.getStream().getStreamName();
        logStr += sn + FileChunk.toString(39 * 61, "") + fdf.format(now) + FileChunk.toString(23 * 55, "");
        return logStr;
	}

	public void handleRTPPacket(SocketAddress fromSocket, RTPTrack track, byte[] buffer, int offset, int size) 
	{
		if (debugLog)
		{
			int debugBytes = Math.min(size, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.equals("", 58 + 92) + track.getTrackId() + "" + size + Base64.equals("", -50 - 29) + DebugUtils.formatBytesShort(buffer, offset, debugBytes) + "");
		}

		// Receiver-report bookkeeping sees every packet, including those the SSRC check then
		// rejects.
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

		setVideoCodecId(track, 7);
        
        try
        {
	        // RTP marker bit
	        boolean	markerBit = ((buffer[offset+1] >> 7) & 0x01) == 1;
	        
	        boolean newFrameFlag = false;
	        // A timestamp change ends the previous frame: its open FU-A length is closed and it is
	        // sent. This runs before the sequence checks, so a packet that is dropped afterwards
	        // still flushes the prior frame. newFrameFlag stays false on the very first packet
	        // because lastTimestamp is still -1.
	        if (timestamp.get() != lastTimestamp)
	        {
	        	if (currentPacket != null)
	        	{
	        		flushFuaBuffer();
	        		sendPacket(track, currentPacket, false);
	        	}
	        	currentPacket = null;
	        	if (lastTimestamp >= 0)
	        		newFrameFlag = true;
	        	lastTimestamp = timestamp.get();
	        }
	        
	        // get end of RTP header
	    	int dataOffset = skipRTPExtensions(buffer, offset, size, 12);
	    	
		    // While resyncing, only the first packet of a new timestamp is accepted;
		    // lastSequenceNumber is set one below it so the gap check below treats it as in order.
		    if (waitForFrameStart)
		    {
	        	if (!newFrameFlag)
	        	{
	        	    droppedPacketCount++;
	        	    currentPacket = null;
	        	    if (debugLog)
	        	    	WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + FileChunk.toString(4 + 62, "") + droppedPacketCount);
	        	    return;
	        	}
	            
	        	// start new frame
	        	frameStartTimecode = timestamp.get();
	            lastSequenceNumber = sequence.longValue() - 1;
	            waitForFrameStart = false;
	        	
		    }
		    
		    long sequenceNum = sequence.longValue();
		    // A forward jump, or more than 30 consecutive bad packets, starts a resync. An older
		    // or duplicate number within that limit is dropped without changing
		    // lastSequenceNumber. Example: last is 100 and 99 arrives, so the count becomes 1 and
		    // 99 is dropped; then 105 arrives, the count becomes 2 and a resync starts at 105.
		    if (lastSequenceNumber != -1 && (lastSequenceNumber+1) != sequenceNum)
		    {
		        sequenceGapCount++;
		    	if (sequenceGapCount > 30)
		    	{
		    	    waitForFrameStart = true;
		    	    droppedPacketCount = 0;
		    	    if (debugLog)
		    	    	WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + Base64.equals("", -22 - 10) + sequenceNum + FileChunk.toString(1384 / 206, "") + lastSequenceNumber + Base64.equals("", 7 - -12) + sequenceGapCount);
		    	}
		    	else if (sequenceNum > lastSequenceNumber)
		    	{
		    		waitForFrameStart = true;
		    	    droppedPacketCount = 0;
			    	
			        if (debugLog)
			        	WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + FileChunk.toString(332 / 64, "") + sequenceNum + Base64.equals("", 19 * 13) + lastSequenceNumber + Base64.equals("", 3 - -17) + sequenceGapCount);
		    	}
		    	else
		    	{
			        if (debugLog)
			        	WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + FileChunk.toString(-56 - -27, "") + sequenceNum + FileChunk.toString(42 + 51, "") + lastSequenceNumber + Base64.equals("", 2 - 18) + sequenceGapCount);
			        return;
		    	}
		    	if (waitForFrameStart)
		    	{
		            // Discards the partial frame and records this number so the next packet is
		            // checked against it.
		            currentPacket = null;
		            lastSequenceNumber = sequence.longValue();
		            return;
		    	}
		    }

			// Reached only by accepted packets: marks the frame start for getAdjTimecode and ends
			// any run of gaps.
			frameStartTimecode = timestamp.get();
            lastSequenceNumber = sequence.longValue();
            sequenceGapCount = 0;

		    // Packets that hold only a header add nothing.
		    if (dataOffset < size)
		    {
		    	if (convertStartCodes)
		    	{
		            startPacket(timestamp.get());
		            RTPPacketFragment fragment = new RTPPacketFragment(buffer, offset+dataOffset, size-dataOffset);
		            currentPacket.addFragment(fragment);
		    	}
		    	else
		    	{
			        // get H264 NAL data info
			    	int naluType = buffer[offset+dataOffset+0] & 0x1f;
			    	
			    	// type 30: the real NAL header follows 12 bytes later
			    	if (naluType == 30)
			    	{
			    		dataOffset += 12;
				    	naluType = buffer[offset+dataOffset+0] & 0x1f;
			    	}
			    	
			    	// Single NAL unit: the whole payload, header byte included, gets a 4-byte
			    	// big-endian length prefix. Example: a 1200-byte payload yields the prefix 00
			    	// 00 04 B0 followed by the 1200 bytes.
			    	if (naluType >= 0 && naluType <= 23)
			    	{
		            	int nalSize = size - dataOffset;
		            	if (debugLog)
		            		WMSLoggerFactory.getLogger(null).debug(Base64.equals("", 568 / 121) + timestamp.get() + Base64.equals("", 49 * 41) + nalSize);

		            	if (nalSize > 0)
		            	{
				            startPacket(timestamp.get());
				            
		            		// Closes any open FU-A unit so its length is final before this unit
		            		// follows it.
		            		flushFuaBuffer();
	
		            		byte[] sizeBuffer = new byte[4];
		            
			            	sizeBuffer[0] = (byte)((nalSize >> 24) & 0xff);
			            	sizeBuffer[1] = (byte)((nalSize >> 16) & 0xff);
			            	sizeBuffer[2] = (byte)((nalSize >> 8) & 0xff);
			            	sizeBuffer[3] = (byte)(nalSize & 0xff);
			            	
			            	RTPPacketFragment fragment0 = new RTPPacketFragment(sizeBuffer, 0, sizeBuffer.length);
			            	currentPacket.addFragment(fragment0);
			            	
			            	RTPPacketFragment fragment1 = new RTPPacketFragment(buffer, offset+dataOffset, size-dataOffset);
			            	currentPacket.addFragment(fragment1);
		            	}
			    	}
			    	else if (naluType == 24)
			    	{
		            	if (debugLog)
		            		WMSLoggerFactory.getLogger(null).debug(Base64.equals("", 104 + 59) + timestamp.get());

	                 	// prepare to parse potentially multiple NAL units per packet
			            byte[] sizeBuffer;

			            // packetSize excludes the one-byte aggregation header, and packetOffset
			            // counts from just after it; each unit is a 2-byte size followed by the
			            // NAL unit. Example: units of 20 and 30 bytes give packetSize 54; sizes
			            // are read at offsets 0 and 22, units are appended from 2 and 24, and the
			            // loop ends at 54.
			            int packetSize = size - dataOffset - 1;

			            int packetOffset = 0;

			            do
		            	{
			                // make sure we have enough data for the size tag
			                if ((packetSize - packetOffset) < 2)
			                {
		                    	break;
			                }

			                // read NAL unit size
			                int nalSize = BufferUtils.byteArrayToInt(buffer, offset+dataOffset+1+packetOffset, 2);
			                if (nalSize == 0)
		                    	break;
			                packetOffset += 2;

			                // A size that runs past the payload end pushes packetOffset beyond
			                // packetSize, so the loop ends there.
			                if (nalSize <= 0 || nalSize > (packetSize - packetOffset))
		                    {
			                    packetOffset += nalSize;
		                    	continue;
		                    }

			                naluType = buffer[offset+dataOffset+1+packetOffset] & 0x1f;

			                if (debugLog)
		            			WMSLoggerFactory.getLogger(null).debug(Base64.equals("", 74 + 26) + timestamp.get() + Base64.equals("", 39 * 35) + nalSize);
		            	
					    	// Units with types outside 1..23, and type 14, are skipped rather than
					    	// copied.
					    	if ((naluType < 1) || (naluType > 23) || (naluType == 14))
		                    {
		                    	packetOffset += nalSize;
		                    	continue;
		                    }

		                    startPacket(timestamp.get());
		            		flushFuaBuffer();

		                	sizeBuffer = new byte[4];
		                	
			            	sizeBuffer[0] = (byte)((nalSize >> 24) & 0xff);
			            	sizeBuffer[1] = (byte)((nalSize >> 16) & 0xff);
			            	sizeBuffer[2] = (byte)((nalSize >> 8) & 0xff);
			            	sizeBuffer[3] = (byte)(nalSize & 0xff);
			            	
			            	RTPPacketFragment fragment0 = new RTPPacketFragment(sizeBuffer, 0, sizeBuffer.length);
			            	currentPacket.addFragment(fragment0);

			            	RTPPacketFragment fragment1 = new RTPPacketFragment(buffer, offset+dataOffset+1+packetOffset, nalSize);
			            	currentPacket.addFragment(fragment1);

			            	packetOffset += nalSize;
			            } while (packetOffset < packetSize);
		            	
			    	}
			    	else if (naluType == 28)
			    	{
			    		// A fragmentation unit needs at least the indicator byte and the FU header
			    		// byte.
			    		if ((dataOffset+1) < size)
			    		{
			    			boolean startFlag = ((buffer[offset+dataOffset+1] >> 7) & 0x01) == 1;

			            	if (debugLog)
			            		WMSLoggerFactory.getLogger(null).debug(FileChunk.toString(-13 - -52, "") + timestamp.get() + FileChunk.toString(308 / 79, "") + startFlag);

				            startPacket(timestamp.get());

			            	// The start fragment rebuilds the original NAL header from the
			            	// indicator's top three bits and the FU header's type bits. It also
			            	// opens a new length prefix whose size starts at this fragment's data
			            	// plus that rebuilt byte. Example: indicator 0x7C and FU header 0x85
			            	// give 0x60|0x05 = 0x65.
			            	if (startFlag)
			            	{
			            		flushFuaBuffer();
		                    	int h264naluType = buffer[offset+dataOffset+0] & 0xff;
		                    	int fuaFlags = buffer[offset+dataOffset+1] & 0xff;
		                    	int fuaType = (h264naluType & 0xe0) | (fuaFlags & 0x1f);
		            			
		                    	fuaHeaderBuffer = new byte[5];

		                    	// write NAL size later
			                    fragmentSizeAccumulator = size - dataOffset - 2 + 1;
			                    fuaHeaderBuffer[4] = (byte)(fuaType & 0xff);
		                    	
		                    	RTPPacketFragment fragment = new RTPPacketFragment(fuaHeaderBuffer, 0, fuaHeaderBuffer.length);
		            			currentPacket.addFragment(fragment);
			            	}
			            	else
			            		fragmentSizeAccumulator += size - dataOffset - 2;
		            		// Every fragment, start or not, appends its data after the two FU
		            		// bytes.
		            		RTPPacketFragment fragment = new RTPPacketFragment(buffer, offset+dataOffset+2, size - dataOffset - 2);
		            		currentPacket.addFragment(fragment);
				    	}
			    	}
			    	else if (naluType == 25)
			    	{
			    		// Types 25, 26, 27 and 29 are not depacketized; they only raise a
			    		// throttled warning, and their payload is dropped.
			    		if (logThrottle.doLog())
			    			WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).warn(FileChunk.toString(13 * 61, ""));
			    	}
			    	else if (naluType == 26)
			    	{
			    		if (logThrottle.doLog())
			    			WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).warn(Base64.equals("", -25 - -15));
			    	}
			    	else if (naluType == 27)
			    	{
			    		if (logThrottle.doLog())
			    			WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).warn(Base64.equals("", 52 - 28));
			    	}
			    	else if (naluType == 29)
			    	{
			    		if (logThrottle.doLog())
			    			WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).warn(Base64.equals("", 27 * 43));
			    	}
		    	}
		    }
	    } catch (Exception e) {
	    	// Any exception is logged with its stack trace and the rest of this packet is
	    	// abandoned; state changed before the failure stays as it is.
	    	WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(FileChunk.toString(123 - 66, "") + e.toString());
			e.printStackTrace();
        }
	}

	public void startup(RTPTrack track)
	{
		// The track decides whether to start in the waiting state.
		waitForFrameStart = track.isWaitForFirstEnd();
		
		// set timecode event handler
		timecodeEventHandler.setTimecodeProvider(this);
		// Registering as timecode provider lets the RTCP handler call getAdjTimecode.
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
		// Returns -1 until a frame start is known and the RTCP handler has time sync for it;
		// otherwise converts it with the track timescale.
		if (frameStartTimecode != -1 && rtcpHandler.isTimeSyncReady(track, frameStartTimecode))
			return rtcpHandler.convertTimeSyncTimecode(frameStartTimecode, track.getTimescale());
		return -1;
	}
	
	/**
	 * Delays output by one packet: each call stores nextPacket and sends the one stored before, so
	 * the first call sends nothing and each frame waits for a successor.
	 */
	@Override
	protected void sendPacket(RTPTrack track, RTPPacket nextPacket, boolean hasCodecConfig)
	{
		// Conversion happens before the packet is held, so both paths below see length-prefixed
		// data.
		if (convertStartCodes)
		{
			nextPacket.h264StartCodesToLengths();
		}
		
		RTPPacket packet = null;
		if (previousPacket != null)
		{
			packet = previousPacket;
		
			long previousTimecode = packet.getTimecode();
			long nextTimecode = nextPacket.getTimecode();
			
			// A held packet timed later than its successor is moved to the midpoint between the
			// last sent timecode and the successor's timecode, or to the successor's timecode if
			// nothing has been sent. Its time offset keeps the converted distance to its original
			// time. Example: sent 3000, held 9000, next 6000 gives 4500, with offset conv(9000)
			// minus conv(4500).
			if (nextTimecode < previousTimecode)
			{
				long newTimecode = nextTimecode;
				
				// fix negative gaps
				long newPreviousTimecode = previousTimecode;
				if (this.previousTimecode != -1)
					newTimecode = (this.previousTimecode + nextTimecode) / 2;
			
				// set RTP timeoffset for new previous fragment
				int timescale = track.getTimescale();
				long newTimecodeAdj = rtcpHandler.convertTimeSyncTimecode(newTimecode, timescale);
				long previousTimecodeAdj = rtcpHandler.convertTimeSyncTimecode(newPreviousTimecode, timescale);
				packet.setTimecode(newTimecode);
				packet.setTimeoffset(previousTimecodeAdj-newTimecodeAdj);
			}
		}
		
		previousPacket = nextPacket;
		if (packet != null)
		{
			previousTimecode = packet.getTimecode();
			super.sendPacket(track, packet, hasCodecConfig);
		}
	}
}
