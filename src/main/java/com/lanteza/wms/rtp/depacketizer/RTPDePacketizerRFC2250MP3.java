/*
 * Reassembles MP3 audio frames from RTP packets that carry the 4-byte RFC 2250 audio header. A
 * packet whose fragment offset is zero starts a new frame. Its MP3 header gives the expected frame
 * size. Packets with a nonzero offset are appended only when their sequence number directly
 * follows the previous packet's. The frame is written to the track once the accumulated bytes
 * reach that size and RTCP time sync is ready. currentPacket, frameSize, needSync and
 * lastSequenceNumber carry the assembly state from one handleRTPPacket call to the next, and
 * startup links this object to the RTCP handler as its timecode provider.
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

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class RTPDePacketizerRFC2250MP3 extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	private RTPSequence rtpSequence = new RTPSequence();

	/**
	 * Starts at -1, which getAdjTimecode treats as "no timecode", so it then returns -1.
	 */
	private long timecode = -1;
	/**
	 * Receives each packet's 32-bit RTP timestamp; get() supplies the value used as the frame
	 * timecode.
	 */
	private RolloverLong timestamp = new RolloverLong(32);

	private RTPPacket currentPacket = null;
	
	/**
	 * Sequence value of the last handled packet; a continuation fragment is accepted only if its
	 * sequence is exactly one more.
	 */
	private long lastSequenceNumber = -1;
	/**
	 * While true, continuation fragments are dropped; it clears on a frame-start packet and is set
	 * again by a sequence gap.
	 */
	private boolean needSync = true;
	
	/**
	 * Expected byte count of the frame being assembled; -1 means no frame is in progress or the
	 * header could not be parsed.
	 */
	private int frameSize = -1;
	
	public RTPDePacketizerRFC2250MP3()
	{
		super();
	}
	
	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDepacketizerItem)
	{
		super.init(rtpContext, rtpDepacketizerItem);
		
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(FileChunk.toString(3 - 38, ""));
	}
	
	public boolean canHandle(RTPTrack track)
	{
		if (track.isAudio())
		{
			String sampleType = track.getSampleType();
			if (sampleType != null && sampleType.toLowerCase().startsWith(Base64.equals("", 11 + 92)))
			{
				if (track.getRTPMapType() == 14)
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
			WMSLoggerFactory.getLogger(null).debug(FileChunk.toString(31 + 113, "") + track.getTrackId() + "" + length + FileChunk.toString(87 + 55, "") + DebugUtils.formatBytesShort(data, offset, debugLen) + "");
		}
		
		if (!this.checkRTCPSSRC(socketAddress, track, data, offset, length))
			return;
		
    	rtcpHandler.handleRTCPPacket(socketAddress, track, data, offset, length);
	}
	
	/**
	 * Creates a packet only when none is in progress, so later fragments join the same frame and
	 * keep the first fragment's timecode.
	 */
	private final RTPPacket getOrCreatePacket(long timecode)
	{
		if (currentPacket == null)
		{
			currentPacket = new RTPPacket();
            currentPacket.setType(8);
            currentPacket.setCodec(2);
            currentPacket.setFrameType(15);
            currentPacket.setTimecode(timecode);
		}

		return currentPacket;
	}
	
	public void handleRTPPacket(SocketAddress socketAddress, RTPTrack track, byte[] data, int offset, int length)
	{
		if (debugLog)
		{
			int debugLen = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).info(Base64.equals("", 517 / 132) + track.getTrackId() + "" + length + Base64.equals("", 22 + 85) + DebugUtils.formatBytesShort(data, offset, debugLen) + "");
		}
		
		receiverReportHandler.handleRTPPacket(socketAddress, track, data, offset, length);
		
		if (!this.checkRTPSSRC(socketAddress, track, data, offset, length))
			return;
		
		int lengthNoPadding = removeRTPPadding(data, offset, length);
		
		rtpSequence.handleRTPPacket(track, data, offset, lengthNoPadding);
		
		// Bytes 4–7 of the fixed RTP header hold the RTP timestamp.
		long packetTimecode = BufferUtils.byteArrayToLong(data, offset + 4, 4);
		timestamp.set(packetTimecode);

		int timescale = track.getTimescale();
	
		setAudioCodecId(track, 2);
		
		try
        {
			int rtpHdrLen = 12;
			int rtpHeaderExLen = skipRTPExtensions(data, offset, lengthNoPadding, rtpHdrLen);
			int pos = 0;
			
			pos += 2;
			// The first two bytes of the audio header are skipped, and the next two give the
			// fragment offset.
			int fragmentOffset = BufferUtils.byteArrayToInt(data, offset + rtpHeaderExLen + pos, 2);
			
			pos+=2;

			RTPPacket rtpPacket = null;
			RTPPacketFragment fragment;

			if (fragmentOffset > 0)		// offset into current fragment
			{
				if (!needSync)
				{
					// For example, after sequence 100 a packet numbered 102 sets needSync and is
					// dropped; the partly built frame stays until the next frame start discards
					// it.
					if (rtpSequence.longValue() != lastSequenceNumber+1)
						needSync = true;
					else
					{
						rtpPacket = getOrCreatePacket(timestamp.get());
						fragment = new RTPPacketFragment(data, offset + rtpHeaderExLen + pos, lengthNoPadding - (rtpHeaderExLen + pos));
						rtpPacket.addFragment(fragment);
					}
				}
			}
			else
			{
				// A frame-start packet abandons any unfinished frame before parsing the new MP3
				// header.
				needSync = false;
				
				frameSize = -1;
				this.currentPacket = null;
				
				byte[] headerBytes = new byte[4];
				System.arraycopy(data, offset + rtpHeaderExLen + pos, headerBytes, 0, headerBytes.length);

				MP3HeaderData mp3HeaderData = new MP3HeaderData();
				int mp3HeaderInt = MP3BufferedDecoder.syncHeader((byte)0, headerBytes, mp3HeaderData);
				// A zero result means no valid MP3 header was found; frameSize stays -1 and
				// nothing is written until the next valid frame start.
				if (mp3HeaderInt != 0)
				{
					MP3BufferedDecoder.decodeHeader(mp3HeaderInt, 0, mp3HeaderData);
					frameSize = MP3BufferedDecoder.calculateFrameSize(mp3HeaderData) + 4; //4 extra bytes

					rtpPacket = getOrCreatePacket(timestamp.get());
					fragment = new RTPPacketFragment(data, offset + rtpHeaderExLen + pos, lengthNoPadding - (rtpHeaderExLen + pos));
					rtpPacket.addFragment(fragment);
				}
			}

			// An incomplete frame is dropped outright while time sync is not ready, rather than
			// held until it becomes ready.
			if (rtpPacket != null && frameSize != -1)
			{
				boolean rtcpReady = rtcpHandler.isTimeSyncReady(track, currentPacket.getTimecode());
				if (!rtcpReady)
				{
					currentPacket = null;
					frameSize = -1;
					
					if (!rtcpReady)
						this.checkRTCPMissingWarning();
				}
				else if (rtpPacket.getSize() >= frameSize)
				{
					// Uses the timestamp of the packet that completed the frame, not the timecode
					// stored on the packet.
					long timecode = rtcpHandler.convertTimeSyncTimecode(timestamp.get(), timescale);
					
					if (debugLog)
						rtpPacket.setDebugLog(true);
					rtpPacket.write(track, timecode);
					currentPacket = null;
					frameSize = -1;
				}
			}
			
			// Recorded even when the packet was dropped, so the next gap check compares against
			// this packet.
			lastSequenceNumber = rtpSequence.longValue();
        }
        catch (Exception e)
        {
            // Any exception, such as a payload shorter than the header, drops this packet; the
            // state changes made before it remain.
            WMSLoggerFactory.getLogger(null).error(Base64.equals("", 45 * 57) + e.toString());
        }	
	}
	
	public void startup(RTPTrack track)
	{
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}

	public void shutdown(RTPTrack track)
	{
	}

	/**
	 * Returns -1 unless a timecode is set and RTCP sync is ready for it; otherwise it converts the
	 * timecode with the track's timescale.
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
