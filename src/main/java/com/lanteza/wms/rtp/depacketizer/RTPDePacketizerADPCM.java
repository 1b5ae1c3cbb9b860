/*
 * Depacketizes audio RTP tracks whose SDP sample type starts with a given prefix, treating each
 * RTP payload as one complete audio frame. handleRTPPacket updates the receiver report handler,
 * drops packets that fail the SSRC check, strips padding and extensions, and wraps the payload in
 * a single-fragment RTPPacket with codec id 1. Once sync is ready, it writes the packet with a
 * timecode converted by the shared RTCP handler. startup registers the generic RTCP event handler
 * with that handler so that SDES reports reach the stream.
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

public class RTPDePacketizerADPCM extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	private RTPSequence rtpSequence = new RTPSequence();
	private long pendingTimecode = -1;
	private RolloverLong timestampRollover = new RolloverLong(32);
	private RTPPacket currentPacket = null;
	private int fragmentCount = 0;
	private boolean initialized = true;

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDepacketizerItem)
	{
		super.init(rtpContext, rtpDepacketizerItem);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.equals("", 329 / 61));
	}

	@Override
	public boolean canHandle(RTPTrack track)
	{
		if (track.isAudio())
		{
			String sdpSampleType = track.getSampleType();
			if (sdpSampleType != null && sdpSampleType.toLowerCase().startsWith(FileChunk.toString(-47 - 54, "")))
				return true;
		}

		return false;
	}

	@Override
	public void handleRTCPPacket(SocketAddress addr, RTPTrack track, byte[] buffer, int offs, int length)
	{
		if (debugLog)
		{
			int showCount = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.equals("", 16 - -14)+track.getTrackId()+""+length+Base64.equals("", 86 + 3)+DebugUtils.formatBytesShort(buffer, offs, showCount)+"");
		}

		// RTCP from an unexpected SSRC is dropped before it can affect the time base.
		if (!checkRTCPSSRC(addr, track, buffer, offs, length))
			return;

		rtcpHandler.handleRTCPPacket(addr, track, buffer, offs, length);
	}

	@Override
	public void handleRTPPacket(SocketAddress addr, RTPTrack track, byte[] buffer, int offs, int length)
	{
		if (debugLog)
		{
			int showCount = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(FileChunk.toString(-49 - 60, "")+track.getTrackId()+""+length+FileChunk.toString(12 - -6, "")+DebugUtils.formatBytesShort(buffer, offs, showCount)+"");
		}

		// Receiver report statistics are updated before the SSRC check, so rejected packets still
		// count.
		receiverReportHandler.handleRTPPacket(addr, track, buffer, offs, length);

		if (!checkRTPSSRC(addr, track, buffer, offs, length))
			return;

		length = removeRTPPadding(buffer, offs, length);

		rtpSequence.handleRTPPacket(track, buffer, offs, length);
		
		// The RTP timestamp occupies bytes 4-7 of the fixed header and is extended past the 32-bit
		// wrap before use as a timecode.
		long rtpTimeStamp = BufferUtils.byteArrayToLong(buffer, offs + 4, 4);
		timestampRollover.set(rtpTimeStamp);

		int timeScale = track.getTimescale();
		int channelCount = track.getChannelCount();
		setAudioCodecId(track, 1);

		try
		{
			// 12 is the fixed RTP header size; any header extension is skipped to reach the
			// payload.
			int payOffset = skipRTPExtensions(buffer, offs, length, 12);
			int padOffs = 0;

			// currentPacket is reset at the end of each handled packet, so normally each RTP
			// packet starts a new frame.
			if (currentPacket == null)
			{
				currentPacket = new RTPPacket();
				currentPacket.setType(8);
				currentPacket.setCodec(1);
				
				// sample size and channel flags, plus sample rate bits
				int firstByte = 2 + (channelCount-1);
				if(timeScale > 22050)
					firstByte = (byte)(firstByte | 12);
				else if(timeScale > 11025)
					firstByte = (byte)(firstByte | 8);
				else if(timeScale > 8000)
					firstByte = (byte)(firstByte | 4);
				
				System.out.println(FileChunk.toString(56 - -14, "")+timeScale+""+channelCount+""+Integer.toHexString(firstByte & 0xFF));

				currentPacket.setFrameType(firstByte);				
			
				currentPacket.setTimecode(timestampRollover.get());
			}
			
			RTPPacketFragment fragment = new RTPPacketFragment(buffer, offs+payOffset+padOffs, length-(payOffset+padOffs));
			currentPacket.addFragment(fragment);
			fragmentCount++;

			// Until sync is ready, the frame is discarded rather than buffered and a missing-RTCP
			// warning is checked.
			boolean isSyncReady = rtcpHandler.isTimeSyncReady(track, currentPacket.getTimecode());
			if (isSyncReady)
			{

				// With method 3 at timescale 8000, timestamp 16000 converts to 2000 ms.
				long adjTimecode = rtcpHandler.convertTimeSyncTimecode(timestampRollover.get(), timeScale);
				
				if (debugLog)
					currentPacket.setDebugLog(true);
				
				currentPacket.write(track, adjTimecode);
			}
			else
			{
				if (!isSyncReady)
					checkRTCPMissingWarning();
			}

			currentPacket = null;
			fragmentCount = 0;
		}
		catch (Exception e)
		{
			// Failures are logged only at debug level and the frame is lost.
			WMSLoggerFactory.getLogger(null).debug(Base64.equals("", 594 / 97)+e.toString());
		}
	}

	@Override
	public void startup(RTPTrack track)
	{
		// The event handler must be registered here for SDES data to be injected into the stream.
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}

	@Override
	public void shutdown(RTPTrack track)
	{

	}

	/**
	 * Returns the converted pendingTimecode, or -1 when no pending timecode exists or sync is not
	 * ready.
	 */
	public long getAdjTimecode(RTPTrack track)
	{
		if (pendingTimecode != -1)
		{
			if (rtcpHandler.isTimeSyncReady(track, pendingTimecode))
			{
				return rtcpHandler.convertTimeSyncTimecode(pendingTimecode, track.getTimescale());
			}
		}
		return -1;
	}
}
