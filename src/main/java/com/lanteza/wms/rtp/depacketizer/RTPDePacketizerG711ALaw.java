/*
 * Turns RTP audio packets for two sample-type families into written packets with codec id 7 or 8,
 * chosen from the track's sample type. Each accepted RTP packet is filtered by SSRC and host,
 * stripped of padding and extensions, stamped with a timecode extended across 32-bit timestamp
 * wraps, and written as one packet only once RTCP time sync is ready; otherwise it is dropped and
 * the missing-RTCP warning is checked. RTCP packets go through the same filtering to rtcpHandler,
 * and startup registers this object as the timecode provider for the RTCP event listeners.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;

public class RTPDePacketizerG711ALaw extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
    private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();

    private RTPSequence sequence = new RTPSequence();

    /**
     * Latest extended RTP timestamp, or -1 before any packet, which getAdjTimecode treats as no
     * timecode yet.
     */
    private long timecode = -1;
    private RolloverLong timecodeRollover = new RolloverLong(32);
    
    //fragment data
    private com.lanteza.wms.rtp.depacketizer.RTPPacket currentPacket = null;
    private int fragmentCount = 0;
	private boolean codecIdSet = true;
	private int codecId = 0;

    public RTPDePacketizerG711ALaw()
	{
	}

	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem)
    {
    	super.init(rtpContext, rtpDePacketizerItem);
    	if(debugLog)
    	{
	        WMSLogger logger = WMSLoggerFactory.getLogger(null);
	        logger.debug(FileChunk.toString(323,""));
    	}
    }
    
    /**
     * Accepts only audio tracks with a sample type; as a side effect it records codecId 7 or 8
     * depending on which prefix the lower-cased sample type matches.
     */
    public boolean canHandle(RTPTrack rtpTrack)
    {
    	if(!rtpTrack.isAudio())
    		return false;
    	
    	String sampleType = rtpTrack.getSampleType();
    	if(sampleType == null)
    		return false;
    	
    	boolean reply = false;
		if(sampleType.toLowerCase().startsWith(Base64.equals("",1519)))
		{
			codecId = 7;
			reply = true;
		}
		else if(sampleType.toLowerCase().startsWith(Base64.equals("",-65)))
		{
			codecId = 8;
			reply = true;
		}
    	
		return reply;
    }
	
	public void handleRTCPPacket(SocketAddress sourceSocket, RTPTrack rtpTrack, byte[] buf, int globalOffset, int length)
	{
		if(debugLog)
		{
			int hexLength = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.equals("",107)+rtpTrack.getTrackId()+""+length+FileChunk.toString(3477,"")+DebugUtils.formatBytesShort(buf, globalOffset, hexLength)+"");
		}

		if(!checkRTCPSSRC(sourceSocket, rtpTrack, buf, globalOffset, length))
			return;
		
		rtcpHandler.handleRTCPPacket(sourceSocket, rtpTrack, buf, globalOffset, length);
	}

	public void handleRTPPacket(SocketAddress sourceSocket, RTPTrack rtpTrack, byte[] buf, int globalOffset, int length)
	{
		if(debugLog)
		{
			int hexLength = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.equals("",74)+rtpTrack.getTrackId()+""+length+Base64.equals("",89)+DebugUtils.formatBytesShort(buf, globalOffset, hexLength)+"");	
		}
		
		if(length < 12)
			return;
		
		// Receiver-report accounting sees every packet of at least 12 bytes, before the source and
		// SSRC filtering.
		receiverReportHandler.handleRTPPacket(sourceSocket, rtpTrack, buf, globalOffset, length);
		
		if(!checkRTPSSRC(sourceSocket, rtpTrack, buf, globalOffset, length))
			return;
		
		length = removeRTPPadding(buf, globalOffset, length);
		if(length < 12)
			return;

		sequence.handleRTPPacket(rtpTrack, buf, globalOffset, length);

        long rtpTimestamp = BufferUtils.byteArrayToLong(buf, globalOffset + 4, 4);
        // The 32-bit RTP timestamp is extended through timecodeRollover so that wraps do not make
        // timecodes run backwards.
        timecodeRollover.set(rtpTimestamp);
        timecode = timecodeRollover.get();
        
        int audioScale = rtpTrack.getTimescale();
        int channelCount = rtpTrack.getChannelCount();
        
        setAudioCodecId(rtpTrack, codecId);
		
		try
		{
			int payloadStart = 12;
			payloadStart = skipRTPExtensions(buf, globalOffset, length, payloadStart);
		
			int pesHeaderSize = 0;
	
			// Falls back to the sample type when canHandle did not set a codec id.
			if(codecId <= 0)
			{
		    	String sampleType = rtpTrack.getSampleType();
		    	if(sampleType != null)
		    	{
					if(sampleType.toLowerCase().startsWith(Base64.equals("",2183)))
						codecId = 7;
					else if(sampleType.toLowerCase().startsWith(FileChunk.toString(-5,"")))
						codecId = 8;
		    	}
			}

            if(currentPacket == null)
            {
            	currentPacket = new com.lanteza.wms.rtp.depacketizer.RTPPacket();
    			currentPacket.setType(8);
    			
    			currentPacket.setCodec(codecId);
    			
    			//flags: sample size and channel bits, then sample rate bits
    			int flags = 2 + (channelCount-1);
    			if(audioScale > 22050)
    				flags = (byte)(flags | 0x0c);
    			else if(audioScale > 11025)
    				flags = (byte)(flags | 0x08);
    			else if(audioScale > 8000)
    				flags = (byte)(flags | 0x04);
    				
    			currentPacket.setFrameType(flags);
    			currentPacket.setTimecode(timecodeRollover.get());
            }

            // The fragment is the whole payload after the header and extensions, up to the
            // padding-stripped length.
            RTPPacketFragment fragment = new RTPPacketFragment(buf, globalOffset+payloadStart+pesHeaderSize, length-(payloadStart+pesHeaderSize));
            currentPacket.addFragment(fragment);
            
            fragmentCount++;

    		// Until RTCP time sync is ready the packet is not written, and it is still discarded
    		// below.
    		if(rtcpHandler.isTimeSyncReady(rtpTrack, currentPacket.getTimecode()))
    		{
    			long adjTimecode = rtcpHandler.convertTimeSyncTimecode(timecodeRollover.get(), audioScale);

    			if(debugLog)
    				currentPacket.setDebugLog(true);
    			
    			currentPacket.write(rtpTrack, adjTimecode);
    		}        
    		else
    		{
				checkRTCPMissingWarning();
    		}
		
			// Every RTP packet builds and releases its own packet, so no state carries across
			// packets when no exception is thrown.
			currentPacket = null;
			fragmentCount = 0;
		}
		catch(Exception e)
		{
	        // Errors are logged at debug level only, and the packet is lost.
	        WMSLoggerFactory.getLogger(null).debug(FileChunk.toString(1665,"")+e.toString());
		}
	}
	
	/**
	 * Registers the generic RTCP handler and any application-configured handler, both using this
	 * object's getAdjTimecode.
	 */
	public void startup(RTPTrack rtpTrack)
	{
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);
    	setupAppInstanceRTCPEventHandler(this, rtcpHandler, rtpTrack);
	}

	public void shutdown(RTPTrack rtpTrack)
	{
	}

	/**
	 * Returns -1 until a packet has set timecode and RTCP sync is ready, then the latest timecode
	 * converted with the track timescale.
	 */
	public long getAdjTimecode(RTPTrack rtpTrack)
	{
		long adjTimecode = -1;
		if(timecode != -1 && rtcpHandler.isTimeSyncReady(rtpTrack, timecode))
			adjTimecode = rtcpHandler.convertTimeSyncTimecode(timecode, rtpTrack.getTimescale());

		return adjTimecode;
	}
}
