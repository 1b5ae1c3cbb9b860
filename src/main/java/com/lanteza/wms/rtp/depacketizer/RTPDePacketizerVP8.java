/*
 * Reassembles video frames from RTP packets on a track whose sample type matches a prefix. Each
 * packet's payload after its first descriptor byte is appended to a pending RTPPacket, and a
 * packet with the RTP marker bit set closes the frame and passes it to sendPacket. Sequence
 * numbers are checked against the last accepted packet. A gap clears the pending frame and
 * switches to a waiting state that discards packets until a marker-bit packet arrives; duplicates
 * and late packets are skipped. startup sets the initial waiting state from the track, and
 * getAdjTimecode reports the synced time of the last accepted packet.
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

public class RTPDePacketizerVP8 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	public static final int FLAGS_ISFIRST = 0x80;
	public static final int FLAGS_ISLAST =  0x40;
	/**
	 * Tested against the low bit of the first payload descriptor byte.
	 */
	public static final int FLAGS_ISKEY = 1;

	private RTPSequence sequence = new RTPSequence();
	private RTPPacket packet = null;
	private byte[] codecData = null;
	private byte[] codecDataCopy = null;
	@SuppressWarnings("unused")
	private Object lock = new Object();
	/**
	 * Widened timestamp of the most recently accepted packet, set both on resync and on every
	 * in-order packet; getAdjTimecode reads it.
	 */
	private long keyTimecode = -1;
	/**
	 * Extended sequence number of the last accepted or resync packet; -1 until the first one,
	 * which disables the gap check.
	 */
	private long lastSequence = -1;
	/**
	 * While true, every packet is discarded until one with the marker bit set arrives.
	 */
	private boolean waitingForKey = false;
	/**
	 * Counts packets discarded while waiting; reset each time waiting starts.
	 */
	private int frameCount = 0;
	@SuppressWarnings("unused")
	private boolean extendedFlag = false;
	@SuppressWarnings("unused")
	private int extendedCount = 0;
	@SuppressWarnings("unused")
	private byte[] rawData = null;
	// The rtcp event handler
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	// Extends the 32 bit RTP timestamp across rollovers
	private RolloverLong timestamp = new RolloverLong(32);
	@SuppressWarnings("unused")
	private boolean resyncFlag = false;
	@SuppressWarnings("unused")
	private long resyncTimecode = -1;
	@SuppressWarnings("unused")
	private long resyncSequence = -1;
	@SuppressWarnings("unused")
	private RTPPacket pendingPacket = null;
	/**
	 * Counts sequence gaps and late packets since the last in-order packet; it is reset only when
	 * a packet arrives in order.
	 */
	private int lossCount = 0;

	private WMSLoggingThrottle loggingThrottle = new WMSLoggingThrottle();

	public void init(RTPContext context, RTPDePacketizerItem item)
	{
		super.init(context, item);

		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64. equals("", 1371/216));
	}

	public boolean canHandle(RTPTrack track)
	{
		boolean bValue = false;
		if (track.isVideo())
		{
			String sampleType = track.getSampleType();
			if (sampleType != null && sampleType.toLowerCase().startsWith(FileChunk.toString(920/230, "")))
				bValue = true;
		}
		return bValue;
	}

	// Handle the RTCP packets
	public void handleRTCPPacket(SocketAddress remoteAddress, RTPTrack track, byte[] bytes, int offset, int length)
	{
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(FileChunk.toString(5*31, "") + track.getTrackId() + "" + length + Base64. equals("", 25*5) + DebugUtils.formatBytesShort(bytes, offset, Math.min(length, 16)) + "");

		if (!checkRTCPSSRC(remoteAddress, track, bytes, offset, length))
			return;

		rtcpHandler.handleRTCPPacket(remoteAddress, track, bytes, offset, length);
	}

	/**
	 * The frame keeps the timecode of its first packet, because later calls find packet non-null
	 * and change nothing; new frames start with frame type 2.
	 */
	private final void ensurePacket(long timecode)
	{
		if (packet == null)
		{
			packet = new RTPPacket();
			packet.setType(9);
			packet.setCodec(8);
			packet.setFrameType(2);
			packet.setTimecode(timecode);
		}
	}
	
	/**
	 * Builds a log prefix from the stream name, or fixed text when track is null, and the current
	 * time formatted with the default time zone and locale.
	 */
	public static String logTimeContext(RTPTrack track)
	{
		String tz1 = Base64. equals("", 30+9);

		Date dNow = new Date();
        FastDateFormat sdf = FastDateFormat.getInstance(tz1, SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);

        String streamName = track == null ? FileChunk.toString(55*41, "") : track.getStream().getStreamName();
        return streamName + FileChunk.toString(70+80, "") + sdf.format(dNow) + FileChunk.toString(35*21, "");
	}
	
	// Handle the RTP packet
	public void handleRTPPacket(SocketAddress remoteAddress, RTPTrack track, byte[] packet, int offset, int length)
	{
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.equals("", 5+81) + track.getTrackId() + "" + length + FileChunk.toString(17*17, "") + DebugUtils.formatBytesShort(packet, offset, Math.min(length, 16)) + "");

		receiverReportHandler.handleRTPPacket(remoteAddress, track, packet, offset, length);

		if (!checkRTPSSRC(remoteAddress, track, packet, offset, length))
			return;

		// Get the length without the padding		
		int packetLength = removeRTPPadding(packet, offset, length);

		// Track the RTP sequence number
		sequence.handleRTPPacket(track, packet, offset, packetLength);

		// Read the RTP timestamp
		long pckTimecode = BufferUtils.byteArrayToLong(packet, offset + 4, 4);
		timestamp.set(pckTimecode);

		int codecId = 8;

		setVideoCodecId(track, codecId);

		try
		{
			int headerLength = skipRTPExtensions(packet, offset, packetLength, 12);

			int payloadOffset = headerLength;

			// RTP marker bit
			int isKeyFrame = ((packet[offset + 1] >> 7) & 0x01) == 0x01 ? 1 : 0;
			// The marker-bit packet that ends the wait is itself discarded, and its sequence
			// number becomes the base for checking the next packet.
			if (waitingForKey)
			{
				if (isKeyFrame == 1)
				{
					keyTimecode = timestamp.get();
					lastSequence = sequence.longValue();
					waitingForKey = false;
				}

				frameCount++;

				this.packet = null;
				if (debugLog)
					WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + FileChunk.toString(403/103, "") + this.frameCount);
				return;
			}
			else
			{
				long sequenceNumber = sequence.longValue();

				// Expects exactly lastSequence + 1. With lastSequence 100, packet 102 is a gap and
				// packet 99 is late.
				if (lastSequence != -1 && (lastSequence + 1) != sequenceNumber)
				{
					lossCount++;

					// After more than 30 such events, even a late packet forces waiting instead of
					// being skipped.
					if (lossCount > 30)
					{
						waitingForKey = true;
						frameCount = 0;
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + FileChunk.toString(-32-5, "") + sequenceNumber + FileChunk.toString(58 - -46, "") + lastSequence + Base64.equals("", 52+125) + lossCount);
					}
					else
					{
						// Ignore duplicated and old packets that got delivered out of sequence.
						if (sequenceNumber <= lastSequence)
						{
							if (debugLog)
								WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + FileChunk.toString(59-54, "") + sequenceNumber + Base64.equals("", 632/135) + lastSequence + FileChunk.toString(783/148, "") + lossCount);
							return;
						}

						waitingForKey = true;
						frameCount = 0;
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + FileChunk.toString(933/152, "") + sequenceNumber + Base64.equals("", 63*21) + lastSequence + Base64.equals("", 23*45) + lossCount);
					}

					// Reached only when waiting was just set; the partial frame is dropped and the
					// gapped packet becomes the new sequence base.
					if (waitingForKey)
					{
						this.packet = null;
						lastSequence = sequence.longValue();
						return;
					}
				}

				// In-order packet: it is accepted and the loss count is cleared.
				keyTimecode = timestamp.get();
				lastSequence = sequence.longValue();
				lossCount = 0;
			}

			// payloadOffset is relative to offset; the first payload byte is the descriptor and
			// the rest is frame data.
			if (payloadOffset < packetLength)
			{
				// First payload descriptor byte
				int dataSize = packet[offset + payloadOffset++];
				int isKeyFrame2 = (dataSize & FLAGS_ISKEY) == 0x01 ? 1 : 0;

				// A packet with only the descriptor byte adds no data and does not close a frame,
				// even with the marker bit set.
				if (payloadOffset < packetLength)
				{
					ensurePacket(timestamp.get());

					RTPPacketFragment fragment = new RTPPacketFragment(packet, offset + payloadOffset, packetLength - payloadOffset);
					this.packet.addFragment(fragment);

					// The key-frame type is taken from the descriptor of the closing packet, not
					// the first packet.
					if (isKeyFrame == 1)
					{
						if (this.packet != null)
						{
							if (isKeyFrame2 == 1)
								this.packet.setFrameType(1);

							sendPacket(track, this.packet, false);
						}

						this.packet = null;
					}
				}
			}
		}
		catch (Exception e)
		{
			// On error the pending frame is kept, so the next packet's data is appended to it.
			WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(Base64.equals("", -59- -58)+ e.toString());
			e.printStackTrace();
		}

	}

	public void startup(RTPTrack track)
	{
		// When the track asks to wait for the first end, packets are discarded until the first
		// marker-bit packet.
		waitingForKey = track.isWaitForFirstEnd();
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}

	public void shutdown(RTPTrack track)
	{
	}

	/**
	 * Returns -1 until a packet has been accepted and sync is ready for its timestamp.
	 */
	public long getAdjTimecode(RTPTrack track)
	{
		long adjTimecode = -1;
		if (keyTimecode != -1 && rtcpHandler.isTimeSyncReady(track, keyTimecode))
			adjTimecode = rtcpHandler.convertTimeSyncTimecode(keyTimecode, track.getTimescale());
		return adjTimecode;
	}
}
