/*
 * Turns RTP packets on a video track into per-packet parsing state for one video codec. canHandle
 * accepts a video track whose lower-cased sample type starts with a fixed prefix. handleRTPPacket
 * counts every packet for receiver reports, then checks the SSRC and removes padding. It then
 * updates the sequence tracker and the rollover timestamp, sets codec id 2 on the track, and reads
 * the first flag bits of the payload. startup must run before packets arrive, so that RTCP events
 * reach the handler that uses this object as its timecode provider.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;

public class RTPDePacketizerSorensonVideo3 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	/**
	 * Records the RTP sequence number of every packet that passes the SSRC check.
	 */
	private RTPSequence sequence = new RTPSequence();
	private long timecode = -1;
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	/**
	 * Widens the 32-bit RTP timestamp so that values keep growing after the counter wraps.
	 */
	private RolloverLong timestamp = new RolloverLong(32);
	@SuppressWarnings("unused")
	private boolean waitForFirstEnd = false;

	public void init(RTPContext context, RTPDePacketizerItem item)
	{
		super.init(context, item);

		// The debug line is built and logged only when debug logging is on for this depacketizer.
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(FileChunk.toString(778/187, ""));

	}

	/**
	 * Returns true only for video tracks with a non-null sample type that matches the prefix; a
	 * null sample type returns false.
	 */
	public boolean canHandle(RTPTrack track)
	{
		boolean bValue = false;
		if (track.isVideo())
		{
			String sampleType = track.getSampleType();
			if (sampleType != null && sampleType.toLowerCase().startsWith(FileChunk.toString(126-19, "")))
				bValue = true;
		}
		return bValue;
	}

	// Handle the RTCP packets
	public void handleRTCPPacket(SocketAddress remoteAddress, RTPTrack track, byte[] packet, int offset, int length)
	{
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.equals("", 3*43) + track.getTrackId() + "" + length + Base64.equals("", 3*23) + DebugUtils.formatBytesShort(packet, offset, Math.min(length, 16)) + "");

		// RTCP packets whose SSRC check fails are dropped before the shared RTCP handler sees
		// them.
		if (!checkRTCPSSRC(remoteAddress, track, packet, offset, length))
			return;

		rtcpHandler.handleRTCPPacket(remoteAddress, track, packet, offset, length);
	}

	public void handleRTPPacket(SocketAddress remoteAddress, RTPTrack track, byte[] packet, int offset, int length)
	{
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(FileChunk.toString(59-28, "") + track.getTrackId() + "" + length + Base64.equals("", 95+39) + DebugUtils.formatBytesShort(packet, offset, Math.min(length, 16)) + "");

		// The receiver report handler is fed before the SSRC check, so it counts packets that are
		// rejected below as well.
		receiverReportHandler.handleRTPPacket(remoteAddress, track, packet, offset, length);

		if (!checkRTPSSRC(remoteAddress, track, packet, offset, length))
			return;

		// Get the length without the padding
		int packetLength = removeRTPPadding(packet, offset, length);

		// Track the RTP sequence number
		sequence.handleRTPPacket(track, packet, offset, packetLength);

		// Read the RTP timestamp
		long pckTimecode = BufferUtils.byteArrayToLong(packet, offset + 4, 4);
		// Bytes 4 to 7 of the RTP header hold the timestamp; they are read big-endian into a long
		// before being widened.
		timestamp.set(pckTimecode);

		int frameScale = track.getTimescale();

		int codecId = 2;

		setVideoCodecId(track, codecId);

		try
		{
			// Dumps up to the first 128 bytes of the packet, then the widened timestamp, the
			// length and the sequence value, to standard output.
			System.out.println(DebugUtils.formatBytes(packet, offset, Math.min(packetLength, 128)));
			
			System.out.println(FileChunk.toString(33 + 104, "") + timestamp.get() + FileChunk.toString(-13 -  -38, "") + packetLength+ Base64.equals("", 85-19) + sequence.longValue());
			
			// Starts from the 12-byte fixed RTP header and returns the header length relative to
			// offset, including any extensions.
			int headerLength = skipRTPExtensions(packet, offset, packetLength, 12);

			int payloadOffset = offset + headerLength ;

			int bitOffset = 0;
			// Converts the payload byte position to a bit position; with offset 0 and a 12-byte
			// header this gives bit 96.
			int bitStart = (payloadOffset+ bitOffset) << 3;

			// The reader is bounded at offset + packetLength, so padding bytes removed above are
			// never read.
			BitReader reader = new BitReader(packet, offset + packetLength);
			reader.skip(bitStart);
			// Skips the first payload bit, then reads the next three bits as single-bit flags.
			reader.skip(1);
			int nFS = reader.getInt(1);

			int nFD = reader.getInt(1);
			int encryptedMask = reader.getInt(1);


		}
		catch(Exception e)
		{
			// Any parse error is logged as an error and the packet is dropped.
			WMSLoggerFactory.getLogger(null).error(Base64.equals("", 59 -  -56)+ e.toString());
		}

	}

	public void startup(RTPTrack track)
	{
		// Stores the track's wait-for-first-end setting.
		waitForFirstEnd = track.isWaitForFirstEnd();
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}

	public void shutdown(RTPTrack track)
	{
	}

	/**
	 * Returns -1 until timecode holds a value and RTCP time sync is ready for it; otherwise
	 * returns the synced timecode in the track's timescale.
	 */
	public long getAdjTimecode(RTPTrack track)
	{
		long adjTimecode = -1;
		if (timecode != -1 && rtcpHandler.isTimeSyncReady(track, timecode))
			adjTimecode = rtcpHandler.convertTimeSyncTimecode(timecode, track.getTimescale());
		return adjTimecode;
	}
}
