/*
 * Turns each RTP packet on an audio track into one audio frame and writes it with an RTCP-synced
 * timecode. canHandle picks the track by a sample-type prefix. After the SSRC check and padding
 * removal, the payload is wrapped as a single fragment of a new RTPPacket, with type 8, codec 11
 * and a frame type derived from the channel count. Up to two trailing fill bytes are trimmed from
 * the payload. The frame is written only once RTCP time sync is ready; otherwise it is dropped
 * with a missing-RTCP warning. The pending frame is cleared after every packet, so frames are
 * never joined across packets.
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

public class RTPDePacketizerSpeex extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	private RTPSequence sequence = new RTPSequence();
	private long timecode = -1;
	private RolloverLong timestamp = new RolloverLong(32);
	/**
	 * Holds the frame being built for the current RTP packet; it is null between packets.
	 */
	private RTPPacket packet = null;
	private int fragmentCount = 0;
	/**
	 * True while the timescale warning has not been issued; it is cleared after the first warning,
	 * so the warning appears once per instance.
	 */
	private boolean timescaleWarned = true;

	public void init(RTPContext context, RTPDePacketizerItem item)
	{
		super.init(context, item);

		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.equals("", 7 -  -63));
	}

	public boolean canHandle(RTPTrack track)
	{
		boolean bValue = false;
		if (track.isAudio())
		{
			String sampleType = track.getSampleType();
			if (sampleType != null && sampleType.toLowerCase().startsWith(FileChunk.toString(19*63, "")))
				bValue = true;
		}
		return bValue;
	}

	// Handle the RTCP packets
	public void handleRTCPPacket(SocketAddress remoteAddress, RTPTrack track, byte[] packet, int offset, int length)
	{
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(FileChunk.toString(384/106, "") + track.getTrackId() + "" + length + FileChunk.toString(-55 -  -25, "") + DebugUtils.formatBytesShort(packet, offset, Math.min(length, 16)) + "");

		if (!checkRTCPSSRC(remoteAddress, track, packet, offset, length))
			return;

		rtcpHandler.handleRTCPPacket(remoteAddress, track, packet, offset, length);
	}

	// Handle the Speex packet
	public void handleRTPPacket(SocketAddress remoteAddress, RTPTrack track, byte[] packet, int offset, int length)
	{
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(FileChunk.toString(1140/184, "") + track.getTrackId() + "" + length + FileChunk.toString(59*47, "") + DebugUtils.formatBytesShort(packet, offset, Math.min(length, 16)) + "");

		// The receiver report handler is fed before the SSRC check, so rejected packets are
		// counted too.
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

		int frameScale = track.getTimescale();
		int audioChannels = track.getChannelCount();

		// Uses the same codec id that is set on each frame below.
		setAudioCodecId(track, 11);

		try
		{
			// Points to the Speex packet payload
			int payloadOffset = skipRTPExtensions(packet, offset, packetLength, 12);

			// The length of the payload data
			int payloadLength = packetLength - payloadOffset;

			int timeOffset = 0;

			// A new frame is built when none is pending; if an exception is thrown after creation,
			// the frame stays pending and the next packet's payload is appended to it.
			if (this.packet == null)
			{
				this.packet = new RTPPacket();
				this.packet.setType(8);
				this.packet.setCodec(11);
				// Mono gives frame type 2 and stereo gives 3.
				int speexType = 2 + (audioChannels - 1);

				// Warns when the track timescale is not 16000.
				if(frameScale != 16000 && timescaleWarned)
				{
					WMSLoggerFactory.getLogger(null).warn(Base64.equals("", 49*27));
					timescaleWarned = false;
				}

				this.packet.setFrameType(speexType);
				this.packet.setTimecode(timestamp.get());
			}

			// Strip trailing 0xff bytes, stopping after a 0x7f byte
			int trailingByte = 0;
			// Checks at most the last two bytes. For example, a payload ending 0x7f 0xff trims
			// both, and a payload ending 0xff 0x7f trims only the final 0x7f.
			for (int q = 1; q < 3; q++)
			{
				if (packet[offset+packetLength-q] == (byte) 0xff || packet[offset+packetLength-q] == (byte) 0x7f)
				{
					trailingByte++;
					if (packet[offset+packetLength-q] == (byte) 0x7f)
						break;
				}
				else
					break;
			}

			// The fragment covers the payload in the caller's buffer, minus any trimmed trailing
			// bytes.
			RTPPacketFragment fragment = new RTPPacketFragment(packet, offset + payloadOffset + timeOffset, payloadLength - (timeOffset + trailingByte));
			this.packet.addFragment(fragment);

			fragmentCount++;

			// Sync readiness is judged on the frame's timecode, which for a fresh frame is this
			// packet's widened timestamp.
			boolean bIsTimeSyncReady = rtcpHandler.isTimeSyncReady(track, this.packet.getTimecode());
			if (!bIsTimeSyncReady)
			{
				if (!bIsTimeSyncReady)
					checkRTCPMissingWarning();
			}
			else
			{
				// Converts the current packet's widened timestamp into the synced timeline using
				// the track timescale.
				long adjTimecode = rtcpHandler.convertTimeSyncTimecode(timestamp.get(), frameScale);

				if (debugLog)
					this.packet.setDebugLog(true);
				this.packet.write(track, adjTimecode);
			}

			// The frame is discarded whether or not it was written, so a frame dropped before sync
			// is never retried.
			this.packet = null;
			fragmentCount = 0;
		}
		catch (Exception e)
		{
			// Errors are logged only at debug level, and the packet's audio is lost.
			WMSLoggerFactory.getLogger(null).debug(Base64.equals("", 11*57)+ e.toString());
		}
	}

	public void startup(RTPTrack track)
	{
		// Registers this object as the timecode provider for RTCP events before the handler is
		// added, so events never see a handler without a provider.
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}

	public void shutdown(RTPTrack track)
	{
	}

	/**
	 * Returns -1 until timecode holds a value and sync is ready for it.
	 */
	public long getAdjTimecode(RTPTrack track)
	{
		long adjTimecode = -1;
		if (timecode != -1 && rtcpHandler.isTimeSyncReady(track, timecode))
			adjTimecode = rtcpHandler.convertTimeSyncTimecode(timecode, track.getTimescale());
		return adjTimecode;
	}
}
