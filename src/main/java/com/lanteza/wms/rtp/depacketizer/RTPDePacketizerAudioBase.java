/*
 * Base for audio depacketizers that adds sendPacket, which converts a packet's RTP timecode to
 * milliseconds through the inherited RTCP handler and writes the packet to the track.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

public abstract class RTPDePacketizerAudioBase extends RTPDePacketizerBase
{
	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDepacketizerItem)
	{
		super.init(rtpContext, rtpDepacketizerItem);
	}
	
	/**
	 * No sync readiness check is made here, so callers must call isTimeSyncReady first, or the
	 * conversion uses the -1 initial sync values. Write errors are logged and swallowed.
	 */
	protected void sendPacket(RTPTrack track, RTPPacket packet, boolean discardOffset)
	{
        try
        {
			int timeScale = track.getTimescale();
			long adjTimecode = rtcpHandler.convertTimeSyncTimecode(packet.getTimecode(), timeScale);
			
			if (debugLog)
				packet.setDebugLog(true);
			
        	packet.write(track, adjTimecode, discardOffset);
        }
        catch(Exception e)
        {
        	WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(FileChunk.toString(25 * 61, "")+e.toString());
        	e.printStackTrace();
        }
        
	}
	
}
