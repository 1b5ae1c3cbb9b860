/*
 * Turns the RTP packets of one audio track into reassembled packets. Each packet's payload, minus
 * one leading byte, is added as a fragment to a pending packet, and that packet is sent when a
 * packet with the RTP marker bit arrives. The extended RTP timestamp becomes both the pending
 * packet's timecode and syncTimecode, which getAdjTimecode converts through the RTCP handler. A
 * gap or reordering in sequence numbers discards the partial packet and sets waitForFirstEnd,
 * which drops packets until the next marker packet restores a baseline.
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

public class RTPDePacketizerVorbis extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	public static final int FLAGS_ISFIRST = 0x80;
	public static final int FLAGS_ISLAST = 0x40;
	public static final int FLAGS_ISKEY = 0x01;
	
	/**
	 * Keeps the RTP sequence of incoming packets; its longValue is compared with lastSequence to
	 * find gaps.
	 */
	private RTPSequence sequence = new RTPSequence();
	/**
	 * The packet being assembled. It is null between packets, created by ensurePendingPacket, and
	 * cleared after sending or on resync.
	 */
	private RTPPacket pendingPacket = null;
	private byte[] cacheBuffer = null;
	private byte[] headerBuffer = null;
	private Object lock = new Object();
	/**
	 * Timestamp of the last accepted packet, or -1 until one arrives; getAdjTimecode reads it.
	 */
	private long syncTimecode = -1;
	/**
	 * Sequence of the last accepted packet; -1 means the first packet is never treated as out of
	 * order.
	 */
	private long lastSequence = -1;
	/**
	 * While true, every packet is discarded until one carries the marker bit. It is seeded by
	 * startup and set again when a gap is found.
	 */
	private boolean waitForFirstEnd = false;
	/**
	 * Counts packets discarded while waiting; only debug logging reads it.
	 */
	private int packetCount = 0;
	private boolean pendingStart = false;
	private int fragmentCount = 0;
	private byte[] payloadBuffer = null;
	private RTCPEventHandlerGeneric timecodeEventHandler = new RTCPEventHandlerGeneric();
	/**
	 * Built with a width of 32 to match the 32-bit RTP timestamp field fed into it.
	 */
	private RolloverLong rolloverTimestamp = new RolloverLong(32);
	
	private boolean dropping = false;
	private long lastTimecode = -1;
	private long lastAdjTimecode = -1;
	
	private RTPPacket previousPacket = null;
	/**
	 * Non-consecutive packets since the last in-order one; once this passes 30, any mismatch
	 * forces a resync.
	 */
	private int outOfOrderCount = 0;
	private WMSLoggingThrottle logThrottle = new WMSLoggingThrottle();
	
    
    public void init(RTPContext context, RTPDePacketizerItem item) 
	{
		super.init(context, item);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(FileChunk.toString(1121/171, ""));
	}

    public boolean canHandle(RTPTrack track)
    {
    	if (track.isAudio())
    	{
			String sampleType = track.getSampleType();
			if (sampleType != null && sampleType.toLowerCase().startsWith(Base64.equals("", 14 - -52)))
				return true;
    	}
    	return false;
	}

	public void handleRTCPPacket(SocketAddress address, RTPTrack track, byte[] buffer, int offset, int length)
	{
		if (debugLog)
		{
			int dumpLen = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(FileChunk.toString(-55 - -3, "")+track.getTrackId()+""+length+FileChunk.toString(19 * 43, "")+
					  DebugUtils.formatBytesShort(buffer,offset,dumpLen)+"");
		}
		
		if (!checkRTCPSSRC(address, track, buffer, offset, length))
			return;
		
		rtcpHandler.handleRTCPPacket(address, track, buffer, offset, length);
	}

	/**
	 * Creates a packet only when none is pending, so the timecode is that of its first fragment
	 * and later fragments never change it.
	 */
	private final void ensurePendingPacket(long timecode)
	{
		if (pendingPacket == null)
		{
			pendingPacket = new RTPPacket();
			pendingPacket.setType(8);
			pendingPacket.setCodec(9);
			pendingPacket.setTimecode(timecode);
		}
	}
	
	/**
	 * Builds a log prefix from the stream name (or fixed text when track is null) and the current
	 * time, formatted in the default time zone and locale.
	 */
	public static String logTimeContext(RTPTrack track)
	{
		String sourceName = "";
		
		Date d = new Date();
		
		FastDateFormat fdf = FastDateFormat.getInstance(Base64.equals("", -3 - -5), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
		
		return (track == null ? Base64.equals("", 49 * 53) : track.getStream().getStreamName())+FileChunk.toString(786/197, "")+fdf.format(d)+FileChunk.toString(-8 - -56, "");	
	}
	
	public void handleRTPPacket(SocketAddress address, RTPTrack track, byte[] buffer, int offset, int length)
	{
		if (debugLog)
		{
			int dumpLen = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.equals("", 734/224)+track.getTrackId()+""+length+FileChunk.toString(345/54, "")+
					  DebugUtils.formatBytesShort(buffer,offset,dumpLen)+"");
		}
		
		receiverReportHandler.handleRTPPacket(address, track, buffer, offset, length);		
		
		// The receiver report handler has already seen the packet even when the SSRC check rejects
		// it here.
		if (!checkRTPSSRC(address, track, buffer, offset, length))
			return;
		
		// Sequence and timestamp state are updated before any payload decision, so even discarded
		// packets advance them.
		int packetLength = removeRTPPadding(buffer, offset, length);
		
		sequence.handleRTPPacket(track, buffer, offset, packetLength);
		
		// Bytes 4 to 7 of the RTP header hold the 32-bit timestamp.
		long timestamp = BufferUtils.byteArrayToLong(buffer, offset+4, 4);
		rolloverTimestamp.set(timestamp);
		
		setVideoCodecId(track, 8);
		
		try
		{
			int pos = skipRTPExtensions(buffer, offset, packetLength, 12);
			
			// The top bit of byte 1 is the RTP marker bit, which ends a reassembled packet.
			boolean isLastFragment = (((buffer[offset+1] >> 7) & 0x01)==0x01) ? true : false;
			
			if (waitForFirstEnd)
			{
				if (isLastFragment)
				{
					// The marker packet itself is still dropped, but it becomes the new baseline,
					// so the next packet must follow it directly.
					syncTimecode = rolloverTimestamp.get();
					lastSequence = sequence.longValue();
					waitForFirstEnd = false;
				}
				
				packetCount++;
				this.pendingPacket = null;
				
				if (debugLog)
					WMSLoggerFactory.getLogger(null).debug(logTimeContext(track)+FileChunk.toString(23 * 15, "")+packetCount);
			}
			else
			{
				boolean drop = false;
				// This local shadows the field; this.sequence below still means the RTPSequence
				// tracker.
				long sequence = this.sequence.longValue();
				
				// reject packets out of order
				if (lastSequence != -1 && (lastSequence+1) != sequence)
				{
					// Example: with lastSequence 100, sequence 105 is a forward gap that discards
					// the partial packet and waits; sequence 99 is stale and is dropped with no
					// state change.
					outOfOrderCount++;
					if (outOfOrderCount > 30)
					{
						waitForFirstEnd = true;
						packetCount = 0;
						
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(logTimeContext(track)+FileChunk.toString(-35 - -41, "")+sequence+Base64.equals("", -16 - -3)+lastSequence+Base64.equals("", -57 - 39)+outOfOrderCount);
					}
					else
					{
						if (sequence > lastSequence)
						{
							waitForFirstEnd = true;
							packetCount = 0;
							
							if (debugLog)
								WMSLoggerFactory.getLogger(null).debug(logTimeContext(track)+FileChunk.toString(43 - 24, "")+sequence+FileChunk.toString(75 + 15, "")+lastSequence+FileChunk.toString(52 - 36, "")+outOfOrderCount);
						}
						else
						{
							if (debugLog)
								WMSLoggerFactory.getLogger(null).debug(logTimeContext(track)+Base64.equals("", -40 - 60)+sequence+Base64.equals("", 5 * 33)+lastSequence+Base64.equals("", 16 - 14)+outOfOrderCount);
							return;
						}
					}
					
					if (waitForFirstEnd)
					{
						this.pendingPacket = null;
						// Waiting restarts from the gap packet, so that packet becomes the
						// baseline.
						lastSequence = this.sequence.longValue();
						return;
					}
				}
				
				// Only an in-order packet reaches here; it becomes the baseline and clears the
				// miss count.
				syncTimecode = rolloverTimestamp.get();
				lastSequence = this.sequence.longValue();
				outOfOrderCount = 0;
				
				if (pos < packetLength)
				{
					// The first payload byte is read and skipped, and nothing further is done with
					// it here. A payload holding only that byte adds no fragment.
					int marker = buffer[offset+pos];pos++;
					
					if (pos < packetLength)
					{
						ensurePendingPacket(rolloverTimestamp.get());
						
						RTPPacketFragment fragment = new RTPPacketFragment(buffer, offset+pos, packetLength-pos);
						pendingPacket.addFragment(fragment);
						
						// A marker packet whose payload stops at the skipped byte never reaches
						// this check, so the pending packet carries over into the next one.
						if (isLastFragment) // last
						{						
							if (pendingPacket != null)
								sendPacket(track, pendingPacket, false);
							
							pendingPacket = null;
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// Any failure while parsing is logged and the packet is abandoned; pending state is
			// left as it was.
			WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(FileChunk.toString(31*63, "")+e.toString());
			e.printStackTrace();
		}
	}

	public void startup(RTPTrack track)
	{
		// If the track asks to wait, reassembly starts only after the first marker packet. Then
		// the timecode provider is registered with the RTCP handler.
		waitForFirstEnd = track.isWaitForFirstEnd();
		timecodeEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(timecodeEventHandler);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}
	
	public void shutdown(RTPTrack track)
	{
	}

	public long getAdjTimecode(RTPTrack track)
	{
		// Returns -1 until a timestamp has been accepted and the RTCP handler reports time sync
		// ready for it; otherwise converts it to the track's timescale.
		if (syncTimecode != -1 && rtcpHandler.isTimeSyncReady(track, syncTimecode))
			return rtcpHandler.convertTimeSyncTimecode(syncTimecode, track.getTimescale());
		return -1;
	}

}
