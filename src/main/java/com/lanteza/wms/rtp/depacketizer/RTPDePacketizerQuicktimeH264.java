/*
 * Rebuilds video frames from RTP packets that carry a four-byte payload header, and pulls codec
 * configuration out of an in-band payload description. handleRTPPacket parses each packet's header
 * flags and gathers description blocks from consecutive packets into pendingData. When the end
 * flag arrives, parsePayloadDescription walks the collected boxes and stores the config on the
 * track via setCodecConfig. Media bytes after the header blocks become fragments of currentPacket,
 * which is sent when the marker bit is seen; sequence gaps either flush the partial frame or reset
 * to waiting for the next marker. startup registers this object as the RTCP timecode provider, and
 * getAdjTimecode converts the last accepted RTP timestamp through RTCP time sync.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.RolloverLong;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;

public class RTPDePacketizerQuicktimeH264 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	/**
	 * Extends the 16-bit RTP sequence number; its longValue is compared against lastSequenceNumber
	 * and pendingTimecode.
	 */
	private RTPSequence sequence = new RTPSequence();
	/**
	 * Frame being assembled from fragments; null between frames and after every reset.
	 */
	private RTPPacket currentPacket = null;
	private byte[] pendingData = null;
	/**
	 * Holds the extended sequence number of the last packet appended to pendingData, not a media
	 * time, or -1 when none; appending continues only on the very next number.
	 */
	private long pendingTimecode = -1;
	private Object lock = new Object();
	
	/**
	 * While true, packets are discarded until one with the marker bit, so assembly begins on a
	 * frame boundary.
	 */
	private boolean waitForFirstEnd = true;
		
	/**
	 * Rollover-extended RTP timestamp of the most recently accepted packet, -1 before any;
	 * getAdjTimecode converts it.
	 */
	private long startTimecode = -1;
	private long lastSequenceNumber = -1;
	/**
	 * Counts packets discarded while waiting for a marker; reset to 0 whenever a gap forces
	 * waiting again.
	 */
	private int frameCount = 0;
	private RTCPEventHandlerGeneric timecodeEventHandler = new RTCPEventHandlerGeneric();
	/**
	 * Extends the 32-bit RTP timestamp so values keep increasing across wraparound.
	 */
	private RolloverLong rolloverTimestamp = new RolloverLong(32);
	/**
	 * Latches true once config is known, which stops description collection in handleRTPPacket.
	 */
	private boolean codecConfigFound = false;


    @Override
    public void init(RTPContext context, RTPDePacketizerItem depacketizerItem)
    {
    	super.init(context, depacketizerItem);
		if (debugLog)
	    	WMSLoggerFactory.getLogger(null).debug(FileChunk.toString(33 * 41, ""));
    }
	
	/**
	 * Accepts only video tracks whose lower-cased sample type starts with a fixed prefix; a null
	 * sample type is rejected.
	 */
	public boolean canHandle(RTPTrack track)
	{
		if (track.isVideo())
		{
			String sampleType = track.getSampleType();
			if (sampleType != null && sampleType.toLowerCase().startsWith(Base64.equals("", 3 - -36)))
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
	    	WMSLoggerFactory.getLogger(null).debug(Base64.equals("", 1033 / 241)+track.getTrackId()+""+len+Base64.equals("", 5 - -4)+DebugUtils.formatBytesShort(buffer, offset, outlen)+"");
		}

		// RTCP from an unexpected SSRC is dropped before it can affect time sync.
		if(!checkRTCPSSRC(fromSocketAddress, track, buffer, offset, len))
			return;
		
		rtcpHandler.handleRTCPPacket(fromSocketAddress, track, buffer, offset, len);
	}

	
	/**
	 * Copies len bytes starting at offset so the track holds its own array rather than a view of
	 * the caller's buffer; synchronized on lock.
	 */
	public void setCodecConfig(RTPTrack track, byte[] buffer, int offset, int len)
	{
		synchronized(lock)
		{
			byte[] codecConfig = new byte[len];
			System.arraycopy(buffer, offset, codecConfig, 0, len);
			track.setCodecConfig(codecConfig);
			codecConfigFound = true;
		}
	}
	
	@Override
	protected boolean isCodecConfig(RTPTrack track)
	{
		// Once true it is never re-read from the track.
		if (!codecConfigFound)
		{
			codecConfigFound = track.isCodecConfig();
		}
		return codecConfigFound; 
		
	}
	
	@Override
	protected byte[] getCodecConfig(RTPTrack track)
	{
		return track.getCodecConfig();
	}
	
	
	public static String logTimeContext(RTPTrack track)
	{
		String log = "";
		
		Date dt = new Date();
		FastDateFormat sdf = FastDateFormat.getInstance(Base64.equals("", 44 + 108), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
		log += track==null?FileChunk.toString(53 + 88, ""):track.getStream().getStreamName();
		log += FileChunk.toString(17 * 55, "");
		log += sdf.format(dt)+Base64.equals("", 5 * 5);
		return log;
	}
	
	public void parsePayloadDescription(RTPTrack track, byte[] data)
	{

		String pfin = "";
		
		if(data.length >= 4)
			pfin = BufferUtils.byteArrayToString(data, 0, 4);

		if(!pfin.equals(Base64.equals("", 89 + 68)))
			return;
		
		int totalCount = 8;
				
		// Entries follow an 8-byte header, each being a 2-byte length, a 2-byte type and then len
		// body bytes, so the next entry starts len+4 further on; for example an entry at 8 with
		// len 20 is followed by one at 32.
		while (totalCount < data.length)
		{
			int len = BufferUtils.byteArrayToInt(data, totalCount, 2);
			
			String boxType = BufferUtils.byteArrayToString(data, totalCount+2, 2);
			
			try {

				if (boxType.equals(FileChunk.toString(-13 - 7, "")))
				{
					// The matching entry holds a box whose 4-byte size counts from boxOffset, so
					// boxlen is an absolute end position in data.
					int boxOffset = totalCount + 4;

					int boxlen = BufferUtils.byteArrayToInt(data, boxOffset, 4) + boxOffset;

					boxType = BufferUtils.byteArrayToString(data, boxOffset + 4, 4);
					
					if (boxType.equals(FileChunk.toString(44 - -50, "")))
					{
						int descOffset = boxOffset + 8;
	
						// fixed-size fields in front of the length-prefixed name
						int itemLen = 8;
						itemLen+=4;
						itemLen+=4;
						itemLen+=4;
						itemLen+=4;
						
						itemLen+=2;
						itemLen+=2;
						
						itemLen+=4;
						itemLen+=4;
						itemLen+=4;

						itemLen+=2;
						
						// The fixed fields add up to 42 bytes, so the name length byte is at
						// descOffset+42; the name itself is read and discarded, then 30 more fixed
						// bytes are skipped, giving for a 10-byte name itemLen 42+11+30 = 83.
						int namelen = BufferUtils.byteArrayToInt(data, descOffset+itemLen, 1);

						BufferUtils.byteArrayToString(data, descOffset+itemLen+1,  namelen);

						itemLen+=namelen+1;
						
						itemLen+=30;
						
						// walk the nested boxes until the codec config box is found
						while (true)
						{
							// Each nested box's size includes its 8-byte header; a size under 8
							// stops the walk so a zero size cannot loop forever, and a matching
							// type passes the mp4len-8 body bytes to setCodecConfig.
							int mp4len = BufferUtils.byteArrayToInt(data, descOffset+itemLen, 4);
							if (mp4len < 8)
								break;
							
							String mp4desc = BufferUtils.byteArrayToString(data, descOffset+itemLen+4, 4);
							
							if (mp4desc.equals(FileChunk.toString(-53 - 44, "")))
								setCodecConfig(track, data, descOffset+itemLen+8, mp4len-8);
							
							itemLen += mp4len;
							
							if (descOffset+itemLen >= boxlen)
								break;
						}
					}
				}
				
			}catch (Exception ex)
			{
				// Any exception while parsing one entry is logged and the walk still advances to
				// the next entry.
				WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).warn(FileChunk.toString(19 * 43, "")+ex.toString());
				ex.printStackTrace();
			}
	
			totalCount += len+4;
			
			// Stops once fewer than five bytes remain from the next entry's start.
			if (totalCount+4 >= data.length)
				break;
		}
	}
	
	
	/**
	 * The receiver report handler sees every packet, even ones later dropped by the SSRC check;
	 * sequence and timestamp state are updated before the payload header is parsed.
	 */
	public void handleRTPPacket(SocketAddress fromSocketAddress, RTPTrack track, byte[] rtpPacket, int rtpOffset, int rtpLength)
	{
		if (debugLog)
	    {
			int outlen = Math.min(rtpLength, 16);
			
	    	WMSLoggerFactory.getLogger(null).debug(Base64.equals("", 1068 / 189)+track.getTrackId()+""+rtpLength+FileChunk.toString(-6 + 98, "")+DebugUtils.formatBytesShort(rtpPacket, rtpOffset, outlen)+"");
	    }

		receiverReportHandler.handleRTPPacket(fromSocketAddress, track, rtpPacket, rtpOffset, rtpLength);
		
	    if(!checkRTPSSRC(fromSocketAddress, track, rtpPacket, rtpOffset, rtpLength))
	    	return;
		
    	int payloadLen = removeRTPPadding(rtpPacket, rtpOffset, rtpLength);
    	
		sequence.handleRTPPacket(track, rtpPacket, rtpOffset, payloadLen);
	    // RTP timestamp is bytes 4 to 7 of the fixed header.
	    long rtpTs = BufferUtils.byteArrayToLong(rtpPacket, rtpOffset+4, 4);
		rolloverTimestamp.set(rtpTs);
		
    	setVideoCodecId(track, 7);

		try
		{

	    	// Marker is the high bit of the second RTP header byte and ends a frame.
	    	boolean rtpMarker = ((rtpPacket[rtpOffset+1] >>7)&0x01) == 1;
	    	
	    	// index is relative to rtpOffset and starts past the 12-byte fixed RTP header.
	    	int index = skipRTPExtensions(rtpPacket, rtpOffset, payloadLen, 12);
	    	
	    	// payload header flags
	    	int fragmentType = (rtpPacket[rtpOffset+index+0] >>2)&0x03;
	    	boolean configFrame = ((rtpPacket[rtpOffset+index+0] >>1)&0x01) == 1;
	    	boolean payloadDescriptionPresent = (rtpPacket[rtpOffset+index+0] &0x01) == 1;
	    	boolean fragmentList = ((rtpPacket[rtpOffset+index+1] >>7)&0x01) == 1;
	    	boolean thirdByteFlag = ((rtpPacket[rtpOffset+index+2] >>7)&0x01) == 1;
	    		    	
	    	// Skips the four-byte payload header; auxLen then counts optional blocks after it.
	    	index+=4;
	    	
	    	int auxLen = 0;
	    	
	    	if (payloadDescriptionPresent)
	    	{
		    	boolean flags2a = ((rtpPacket[rtpOffset+index+0] >>7)&0x01) == 1;
		    	boolean flags2b = ((rtpPacket[rtpOffset+index+0] >>6)&0x01) == 1;
		    	boolean flags2c = ((rtpPacket[rtpOffset+index+0] >>5)&0x01) == 1;
		    	boolean flags2d = ((rtpPacket[rtpOffset+index+0] >>4)&0x01) == 1;
		    			    			    	
	    		// Description block length is 16-bit big-endian at bytes 2 to 3, rounded up to a
	    		// multiple of 4: 13 becomes 16, 16 stays 16; it includes the 4-byte block header,
	    		// so payloadlen-4 data bytes follow index+4.
	    		int headerlen = ((rtpPacket[rtpOffset+index+2] &0xFF) <<8)+(rtpPacket[rtpOffset+index+3] &0xFF);
		    	int headerpad = 4 - headerlen%4;
		    	if (headerpad == 4)
		    		headerpad = 0;
		    	    			
		    	int payloadlen = headerlen + headerpad;
		    	
		    	// A block shorter than its own header or running past the payload drops the whole
		    	// packet.
		    	if (payloadlen < 4 || index+payloadlen > payloadLen)
		    		return;
					    			    	
	    	    if (!isCodecConfig(track))
	    	    {
					    	    		
	    	    	// flags2c starts a fresh accumulation, replacing any earlier bytes; otherwise
	    	    	// data is appended only when this packet directly follows the last appended
	    	    	// one, and is ignored on a gap.
	    	    	if (flags2c)
	    	    	{	
						pendingData = new byte[payloadlen-4];
						System.arraycopy(rtpPacket, rtpOffset+index+4, pendingData, 0, pendingData.length);
			    		pendingTimecode = sequence.longValue();
	    	    	} 
	    	    	else 
					if (pendingData != null)
	    	    	{
	    	    		if (pendingTimecode != -1)
	    	    		{
		    	    		if (sequence.longValue() == pendingTimecode+1)
		    	    		{
				    	    	byte[] newPendingData = new byte[pendingData.length+payloadlen-4];
				    	    	System.arraycopy(pendingData, 0, newPendingData, 0, pendingData.length);
								System.arraycopy(rtpPacket, rtpOffset+index+4, newPendingData, pendingData.length, payloadlen-4);
								pendingData = newPendingData;
		    				    pendingTimecode = sequence.longValue();
		    	    		}
	    	    		}
	    			}
	    	    	
	    	    	// flags2d ends the description: collected bytes are parsed and cleared, and
	    	    	// the sequence link is reset even when nothing was collected.
	    	    	if (flags2d)
	    	    	{
    	    			if (pendingData != null)
    	    			{
    	    	    		parsePayloadDescription(track, pendingData);
						    pendingData = null;
    	    			}
						pendingTimecode = -1;
					}
				}
	    			    	
		    	auxLen += payloadlen;
	    	}
   	    
		    	
	    	if (fragmentList)
	    	{
				// Fragment list length is read from bytes 2 to 3 of its block and padded up to a
				// multiple of 4 before being skipped.
				int listlen = ((rtpPacket[rtpOffset+index+auxLen+2] &0xFF) <<8)+(rtpPacket[rtpOffset+index+auxLen+3] &0xFF);
		    	int listpad = 4 - listlen%4;
		    	if (listpad == 4)
		    		listpad = 0;
		    	
		    	auxLen+=listlen + listpad;
	    	}
	   
	    	
	    	// The marker packet itself is still discarded; it only sets the baselines so the
	    	// following packet opens a new frame.
	    	if (waitForFirstEnd)
	    	{
	    		if (rtpMarker)
	    		{
	    			startTimecode = rolloverTimestamp.get();
	    			lastSequenceNumber = sequence.longValue();
	    			waitForFirstEnd = false;
	    		}
	    		
	    		frameCount++;
	    		currentPacket=null;
	    		
	    		if (debugLog)
	    		{
					WMSLoggerFactory.getLogger(null).debug(logTimeContext(track)+FileChunk.toString(52 + 15, "")+frameCount);
	    		}
	    		return;
	    	}
	    	
	    	long sequenceNumber = sequence.longValue();
	    	
	    	// Expected number is lastSequenceNumber+1; older or duplicate packets are dropped, a
	    	// single lost packet may keep going, and larger gaps reset to waiting for a marker.
	    	if (lastSequenceNumber != -1 && (lastSequenceNumber+1) != sequenceNumber)
	    	{
	    		boolean clearCurrentPacket = false;
	    		
    			if (sequenceNumber <= lastSequenceNumber)
    			{
    				if (debugLog)
    	    		{
    					WMSLoggerFactory.getLogger(null).debug(logTimeContext(track)+Base64.equals("", 45 * 25)+sequenceNumber+Base64.equals("", -42 - 40)+lastSequenceNumber);
    	    		}
    				return;
    			}
    			else if ((lastSequenceNumber+2) == sequenceNumber)
    			{
    				clearCurrentPacket = true;
    				
    				if (debugLog)
    	    		{
    					WMSLoggerFactory.getLogger(null).debug(logTimeContext(track)+Base64.equals("", -7 + 17)+sequenceNumber+FileChunk.toString(68 + 43, "")+lastSequenceNumber);
    	    		}
    				
    				// With one lost packet, if a frame is in progress and this packet's timestamp
    				// differs from the previous one, the partial frame is flushed and this packet
    				// starts the next frame; for example last 100 at ts 9000, now 102 at ts 12000.
    				// Otherwise assembly waits for the next marker.
    				if (startTimecode != -1 && currentPacket != null && startTimecode != rolloverTimestamp.get())
    				{
    	    		}
    	    		else
    	    		{
    	    			waitForFirstEnd = true;
						frameCount = 0;
    	    		}
    			}
    			else
    			{
					waitForFirstEnd = true;
					frameCount = 0;
    				clearCurrentPacket = true;
    				
    				if (debugLog)
    	    		{
    					WMSLoggerFactory.getLogger(null).debug(logTimeContext(track)+FileChunk.toString(856 / 191, "")+sequenceNumber+FileChunk.toString(-50 - -19, "")+lastSequenceNumber);
    	    		}
    			}
    			
    			if (clearCurrentPacket)
    			{
    				if (currentPacket != null)
					{
    	    			if (debugLog)
    	    			{
    						WMSLoggerFactory.getLogger(null).debug(logTimeContext(track)+Base64.equals("", 43 * 5));
    	    			}
	
    	    			sendPacket(track, currentPacket, true);
	                } 
	                currentPacket = null;
	                
					if (waitForFirstEnd)
					{
						currentPacket = null;
						return;
					}
	    		}
	    	}

	    	// Only accepted packets advance the baselines used by the gap check and
	    	// getAdjTimecode.
	    	startTimecode = rolloverTimestamp.get();
	    	lastSequenceNumber = sequence.longValue();

	    	if (debugLog)
	    	{
				WMSLoggerFactory.getLogger(null).debug(Base64.equals("", -61 - 63)+(payloadLen-(index+auxLen))+FileChunk.toString(699 / 213, "")+rolloverTimestamp+Base64.equals("", 155 / 31)+rtpMarker+Base64.equals("", 930 / 164)+sequence.longValue());
	    	}
	    	
	    	// A packet holding only header blocks adds no fragment; frame type and timecode come
	    	// from the packet that opens the frame.
	    	if (index+auxLen < payloadLen)
	    	{
	    		int frameType = 2;
	    		
	    		if (configFrame)
	    			frameType = 1;
	    		
	    		if (currentPacket == null)
	    		{
	    			currentPacket = new RTPPacket();
	    			currentPacket.setType(9);
	    			currentPacket.setCodec(7);
	    			currentPacket.setFrameType(frameType);
	    			currentPacket.setTimecode(rolloverTimestamp.get());
	    		}

	    		RTPPacketFragment fragment = new RTPPacketFragment(rtpPacket, rtpOffset+index+auxLen, payloadLen-(index+auxLen));
	    		currentPacket.addFragment(fragment);
	    	}
			
	    	// The marker completes the frame, which is sent with its last argument false, unlike
	    	// the gap flush.
	    	if (rtpMarker && currentPacket != null)
	    	{
    			sendPacket(track, currentPacket, false);
   				currentPacket = null;
	    	}
					
		}
		catch (Exception e)
		{
			// Errors drop the rest of this packet; state already changed above stays in place.
			WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(Base64.equals("", -15 + 62)+e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Must run before packets arrive so RTCP events reach timecodeEventHandler with this object as
	 * provider.
	 */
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
	 * Returns -1 until a packet has been accepted and RTCP time sync is ready for its timestamp;
	 * otherwise converts it using the track timescale.
	 */
	public long getAdjTimecode(RTPTrack track)
	{
		long tc = -1;
		
		if (startTimecode != -1)
		{
			if (rtcpHandler.isTimeSyncReady(track, startTimecode))
			{
				tc = rtcpHandler.convertTimeSyncTimecode(startTimecode, track.getTimescale());
			}
		}
		
		return tc;
	}
}
