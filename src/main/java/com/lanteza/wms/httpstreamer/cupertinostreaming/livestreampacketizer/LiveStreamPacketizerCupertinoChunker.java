/*
 * Turns a list of FLV-style AMF packets into the bytes of one streaming chunk. There are three
 * output forms: an MPEG-2 transport stream carrying H.264 video, AAC or MP3 audio and ID3
 * metadata, or raw MP3 bytes, or raw ADTS-framed AAC bytes for audio-only streams. fillChunk
 * chooses the form from the codec ids. In the transport-stream case it writes PAT/PMT, passes each
 * packet to handleAMFPacket and ends with finishChunk. Every TS writer fills the shared
 * packetBuffer at writeOffset after calling startNextPacket, which groups 188-byte packets into
 * 8-packet blocks added to the chunk. The raw forms share id3Buffer instead. Continuity counters,
 * codec configs, the last base timecode and pending audio live in fields, so they carry over to
 * the next chunk when the same instance is reused.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndexItem;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.media.ts.TransportStreamUtils;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;
import com.lanteza.wms.rtp.packetizer.RTPMPEGTSFill;

import java.util.ArrayList;
import java.util.List;

public class LiveStreamPacketizerCupertinoChunker
{
	public static final int PATINTERVAL = (450/5);
	public static final int PCRINTERVAL = (720/20);

	/**
	 * Every TS writer lays out exactly this many bytes per packet: 4 header bytes, then adaptation
	 * field, PES header and payload filling the rest.
	 */
	public static final int TS_PACKETLEN = 188;
	/**
	 * Reserved at the front of each block only when useRtpHeader is true; flushBlock counts it in
	 * the block length.
	 */
	public static final int TS_RTPHEADER = 12;
	public static final int TS_SYNCBYTE = 0x47;
	/**
	 * A full block is 8 * 188 = 1504 bytes and is the unit passed to chunk.addBlock; only the
	 * block flushed by finishChunk can be shorter.
	 */
	public static final int TS_PACKETPERBLOCK = 8;

	/**
	 * Size of each accumulation buffer in the audio-only raw forms; output reaches the chunk in
	 * pieces of this size, except the last.
	 */
	public static final int MP3BLOCKSIZE = 4096;

	/**
	 * When true, startNextPacket starts writeOffset at 12 in each new block and flushBlock adds 12
	 * to the block length.
	 */
	private boolean useRtpHeader = false;

	private long previousAudioTimecode = -1;
	private long previousVideoTimecode = -1;
	private long previousTimecode = -1;

	/**
	 * Current block being filled; writeOffset marks the start of the current 188-byte packet
	 * inside it, and packetsInBlock counts packets begun in it.
	 */
	private byte packetBuffer[] = null;
	private int packetsInBlock = 0;
	private int writeOffset = 0;

	/**
	 * These PIDs are written into the PMT by writeTables and into every TS header for the matching
	 * stream, so both always agree.
	 */
	private int id3Pid=0x0101;
	private int videoPid=0x0102;
	private int audioPid=0x0103;

	/**
	 * MPEG PES stream ids for the first video and first audio stream.
	 */
	private byte videoStreamId = (byte) 0xE0;
	private byte audioStreamId = (byte) 0xC0;

	/**
	 * -1 means no packet yet, so the first packet gets 1. Only the low 4 bits reach the header, so
	 * 15 is followed by 0 on the wire. Counters are not reset between chunks.
	 */
	private long videoContinuityCounter = -1;
	private long audioContinuityCounter = -1;
	private long id3ContinuityCounter = -1;
	/**
	 * Shared by the PAT and PMT packets and incremented once per writeTables call.
	 */
	private long tableContinuity = 0;

	/**
	 * Decoded from the AAC config packet and reused for every later AAC frame, with its size
	 * rewritten each time. While it is null, AAC frames are dropped.
	 */
	private AACFrame aacFrame = null;
	/**
	 * SPS and PPS parsed from the AVC sequence header; used to prepend parameter sets to key
	 * frames that lack them.
	 */
	private H264CodecConfigParts h264ConfigParts = null;

	/**
	 * Latest audio and video timecodes feed calculateBaseTimecode. lastBaseTimecode holds its
	 * previous result so the PCR does not move backward.
	 */
	private long audioTimecode = -1;
	private long videoTimecode = -1;
	private long lastBaseTimecode = -1;

	/**
	 * When true, the next PCR-bearing packet of that stream gets 0x80 in its adaptation flags; the
	 * audio flag is cleared after the first packet writeAudio emits, the video flag after the
	 * first PES.
	 */
	private boolean audioWritePtsDts = true;
	private boolean videoWritePtsDts = false;

	/**
	 * Audio packets collected by handleAMFPacket until the group threshold is reached; finishChunk
	 * writes whatever is left at chunk end.
	 */
	private WaitingAudio waitingAudio = new WaitingAudio();
	
	private int audioPacketCount = 0;

	private boolean sendAudio = true;
	
	/**
	 * Used by fillChunk as the divisor for audio grouping in the transport-stream form; zero would
	 * make that division fail.
	 */
	private int audioGroupCount = 3;
	
	private boolean forceH264BaselineProfile = false;
	
	private int forceAACProfile = -1;

	/**
	 * Accumulator for the raw audio-only forms; it is null outside those branches of fillChunk.
	 */
	private byte[] id3Buffer = null;
	private int id3BufferLength = 0;

	/**
	 * Pending audio for one PES. fragments are written in list order, totalLength is their summed
	 * byte count, and firstTimecode becomes the PES PTS.
	 */
	class WaitingAudio
	{
		long firstTimecode = -1;
		long lastTimecode = -1;
		int packetCount = 0;
		int totalLength = 0;
		int codec = 0;
		List<RTPPacketFragment> fragments = new ArrayList<RTPPacketFragment>();

		/**
		 * Called after each writeAudio so the next group takes a fresh firstTimecode and starts
		 * counting packets from zero.
		 */
		public void clear()
		{
			firstTimecode = -1;
			lastTimecode = -1;
			packetCount = 0;
			totalLength = 0;
			fragments.clear();
		}

		/**
		 * Tests the byte count, not packetCount, so a group whose packets added no bytes counts as
		 * empty.
		 */
		public boolean isEmpty()
		{
			return totalLength == 0;
		}

		public int size()
		{
			return totalLength;
		}
	}

	/**
	 * Must be called before writing each TS packet. It either advances writeOffset by 188 inside
	 * the current block, or flushes the full block and allocates a new one. With 8 packets already
	 * in the block, the 9th call flushes 1504 bytes and restarts at packet 1.
	 */
	private final void startNextPacket(LiveStreamPacketizerCupertinoChunk chunk)
	{
		if (packetBuffer == null || packetsInBlock >= TS_PACKETPERBLOCK)
		{
			if (packetBuffer != null)
				flushBlock(chunk, false);
			// A fresh array per block means a block already passed to addBlock is not written
			// again.
			packetBuffer = new byte[(useRtpHeader ? TS_RTPHEADER : 0) + TS_PACKETPERBLOCK * TS_PACKETLEN];
			packetsInBlock = 1;
			writeOffset = (useRtpHeader ? TS_RTPHEADER : 0);
		}
		else
		{
			packetsInBlock++;
			writeOffset += TS_PACKETLEN;
		}
	}

	/**
	 * Length comes from packetsInBlock, so a partial final block includes only packets begun. For
	 * example, 3 packets give 564 bytes, plus 12 when useRtpHeader is set.
	 */
	private final void flushBlock(LiveStreamPacketizerCupertinoChunk chunk, boolean isSync)
	{
		if (packetBuffer != null)
		{
			if (useRtpHeader)
			{
				// the RTP header bytes are left unset
			}
			int blockLen = (useRtpHeader ? TS_RTPHEADER : 0) + packetsInBlock * TS_PACKETLEN;
			if (blockLen > 0)
				chunk.addBlock(packetBuffer, 0, blockLen);
		}
	}

	/**
	 * Without this, the next chunk's first startNextPacket would keep adding to the block already
	 * flushed here, and that block would be emitted again in the next chunk.
	 */
	private final void resetBlock()
	{
		packetBuffer = null;
		packetsInBlock = 0;
	}

	/**
	 * Writes the PAT in one TS packet and the PMT in the next, both with the same tableContinuity.
	 * The PMT lists video, audio and ID3 PIDs with stream types mapped from the codec ids.
	 * fillChunk calls it once per transport-stream chunk, before any PES.
	 */
	private final void writeTables(LiveStreamPacketizerCupertinoChunk chunk, int videoCodecId, int audioCodecId)
	{
		startNextPacket(chunk);

		int videoStreamType = TransportStreamUtils.videoCodecToStreamType(videoCodecId);
		int audioStreamType = TransportStreamUtils.audioCodecToStreamType(audioCodecId);

		TransportStreamUtils.fillPAT(packetBuffer, writeOffset, tableContinuity);

		startNextPacket(chunk);

		TransportStreamUtils.fillPMT(packetBuffer, writeOffset, tableContinuity, videoPid, audioPid, id3Pid, videoStreamType, audioStreamType);

		tableContinuity++;
	}

	/**
	 * Picks the earlier of the audio and video timecodes, ignoring a stream with no timecode yet.
	 * The result is clamped to be non-decreasing and non-negative. Example: audio 9000 and video
	 * 12000 give 9000; a later call with audio 9000 and video 8000 gives min 8000, which is below
	 * 9000, so 9000 is kept.
	 */
	private final long calculateBaseTimecode()
	{
		long baseTimecode = -1;

		if (audioTimecode >= 0 && videoTimecode >= 0)
			baseTimecode = Math.min(audioTimecode, videoTimecode);
		else if (audioTimecode >= 0)
			baseTimecode = audioTimecode;
		else if (videoTimecode >= 0)
			baseTimecode = videoTimecode;

		if (lastBaseTimecode != -1 && baseTimecode < lastBaseTimecode)
			baseTimecode = lastBaseTimecode;
		
		if (baseTimecode < 0)
			baseTimecode = 0;
		
		lastBaseTimecode = baseTimecode;
		
		return baseTimecode;
	}
	
	/**
	 * Writes all pending audio fragments as one PES (PTS only) across as many TS packets as
	 * needed. The first packet carries the start indicator and 14-byte PES header, and the last
	 * one is padded with adaptation-field stuffing. Example with 600 payload bytes: 170 bytes in
	 * the first packet (188-4-14), 184 in the second and third, then 62 in a fourth with 122 bytes
	 * of stuffing.
	 */
	private final void writeAudio(LiveStreamPacketizerCupertinoChunk chunk, WaitingAudio waitingAudio, long timecode90, boolean forceBaseTimecode)
	{
		int bytesSent = 0;

		int bytesToSend = waitingAudio.totalLength;
		// Requires at least one fragment; remove(0) on an empty list throws. Both callers only
		// reach this with bytes pending.
		RTPPacketFragment packetFragment = waitingAudio.fragments.remove(0);
		int packetFragmentSent = 0;
		int packetFragmentOffset = packetFragment.getOffset();
		int packetFragmentLength = packetFragment.getLen();
		byte[] packetFragmentBuffer = packetFragment.getBuffer();

		int pesLength = 0;
		int adaptiveLength = 0;
		boolean writeHeader = true;
		// Both calls in this class pass false, so audio packets carry a PCR only if a caller asks
		// for it.
		boolean writePcr = forceBaseTimecode;
		// audio PES headers carry a PTS only
		boolean writeDTS = false;
		int pos = 0;
		int fieldLen = 0;
		int packetLen = 0;
		int break2 = 0;
		int sendLen = 0;
		long timecode = waitingAudio.firstTimecode;

		do
		{
			packetLen = TS_PACKETLEN;
			pos = 0;

			startNextPacket(chunk);

			packetBuffer[writeOffset + pos++] = (byte) TS_SYNCBYTE;
			// 0x40 is the payload_unit_start_indicator, set only on the packet that begins the
			// PES; the low 5 bits hold the top of the 13-bit PID.
			packetBuffer[writeOffset + pos++] = (byte) ((writeHeader ? 0x40 : 0x00) + (0x1f & (audioPid >> 8)));
			packetBuffer[writeOffset + pos++] = (byte) (0xff & (audioPid));

			if (audioContinuityCounter == -1)
				audioContinuityCounter = 1;
			else
				audioContinuityCounter++;

			// 0x10 marks payload present; the 0x20 adaptation-field bit is ORed in later only when
			// stuffing or a PCR is written.
			packetBuffer[writeOffset + pos++] = (byte) (0x10 | (audioContinuityCounter & 0xF));

			adaptiveLength = 0;
			if (writeHeader)
			{
				// 9 bytes of start code, stream id, length and three flag bytes, plus 5 for the
				// PTS, or 10 when a DTS follows.
				adaptiveLength = 9 + (writeDTS ? 10 : 5);
			}

			// Write adaptation field
			sendLen = TS_PACKETLEN - pos - adaptiveLength;
			// Caps the payload at the bytes still pending so the last packet is not overrun.
			if (sendLen > bytesToSend - bytesSent)
				sendLen = bytesToSend - bytesSent;

			if (writePcr)
			{
				packetBuffer[writeOffset + 3] |= 0x20;

				fieldLen = 8;
				sendLen = TS_PACKETLEN - pos - adaptiveLength - fieldLen;
				if (sendLen > bytesToSend - bytesSent)
					sendLen = bytesToSend - bytesSent;
				break2 = TS_PACKETLEN - (pos + sendLen + adaptiveLength + fieldLen);
				if (break2 < 0)
					break2 = 0;

				// Adaptation field length excludes its own length byte: 7 for flags plus the 6 PCR
				// bytes, plus any stuffing.
				packetBuffer[writeOffset + pos++] = (byte) ((fieldLen - 1 + break2) & 0xFF);
				// 0x10 is the PCR flag; 0x80 is added only while audioWritePtsDts is still set.
				packetBuffer[writeOffset + pos++] = (byte) (0x10 | (audioWritePtsDts ? 0x80 : 0x00));
				// Shifting the 90 kHz value left by 7 places the 33-bit PCR base in the low 40
				// bits, taken from bytes 3 to 7. Its lowest bit joins 0x7E in the fifth byte,
				// which holds the six reserved one-bits and a zero extension bit.
				byte[] tc = BufferUtils.longToByteArray(timecode90 << 7);
				packetBuffer[writeOffset + pos + 4] = (byte) (0x7E + (tc[7] & 0x80));
				packetBuffer[writeOffset + pos + 3] = (byte) (tc[6] & 0xFF);
				packetBuffer[writeOffset + pos + 2] = (byte) (tc[5] & 0xFF);
				packetBuffer[writeOffset + pos + 1] = (byte) (tc[4] & 0xFF);
				packetBuffer[writeOffset + pos + 0] = (byte) (tc[3] & 0xFF);
				// Six PCR bytes are reserved but only five are written; the sixth, the low
				// extension byte, stays zero from the freshly allocated block.
				pos += 6;

				if (break2 > 0)
				{
					System.arraycopy(RTPMPEGTSFill.FILL, 0, packetBuffer, writeOffset + pos, break2);
					pos += break2;
				}

				sendLen = TS_PACKETLEN - pos - adaptiveLength;
				if (sendLen > bytesToSend - bytesSent)
					sendLen = bytesToSend - bytesSent;

			}
			else if ((pos + sendLen + adaptiveLength) < TS_PACKETLEN)
			{
				// The payload would not fill the packet, so the gap is filled with an adaptation
				// field of stuffing. Example: 4 header bytes and 62 payload bytes leave break2 =
				// 122, written as length 121, a zero flags byte and 120 fill bytes.
				break2 = TS_PACKETLEN - (pos + sendLen + adaptiveLength);

				packetBuffer[writeOffset + 3] |= 0x20;

				// A gap of exactly one byte is filled by a zero-length adaptation field, which is
				// a single 0x00 length byte.
				if (break2 > 1)
				{
					packetBuffer[writeOffset + pos++] = (byte) ((break2 - 1) & 0xFF);
					packetBuffer[writeOffset + pos++] = 0x00;
					if (break2 > 2)
						System.arraycopy(RTPMPEGTSFill.FILL, 0, packetBuffer, writeOffset + pos, break2 - 2);
					pos += break2 - 2;
				}
				else
				{
					packetBuffer[writeOffset + pos++] = 0x00;
				}
			}

			if (writeHeader)
			{
				// First 3 bytes are the packet_start_code_prefix (always 0x00, 0x00, 0x01)
				packetBuffer[writeOffset + pos++] = (byte) 0x00;
				packetBuffer[writeOffset + pos++] = (byte) 0x00;
				packetBuffer[writeOffset + pos++] = (byte) 0x01;

				int headerLen = (writeDTS ? 10 : 5);

				// for stream ids xC0-xDF.
				// 16 bit pes length
				packetBuffer[writeOffset + pos++] = audioStreamId;
				// PES_packet_length counts everything after the length field: 3 flag bytes, the
				// 5-byte PTS and the payload. For example, 600 bytes give 608.
				pesLength = bytesToSend + headerLen + 3;
				BufferUtils.intToByteArray(pesLength, packetBuffer, writeOffset + pos, 2);
				pos += 2;

				// Start of Marker bits
				packetBuffer[writeOffset + pos++] = (byte) 0x80;
				// End of Marker bits

				// Write if we need dts or not
				packetBuffer[writeOffset + pos++] = (byte) (writeDTS ? 0xC0 : 0x80);

				packetBuffer[writeOffset + pos++] = (byte) (headerLen);

				// write PTS

				byte type = (byte) (writeDTS ? 0x30 : 0x20);
				long ts = timecode;
				// The 33-bit timestamp is split 3/15/15 with marker bits, the type nibble added in
				// the first byte. Example: 90000 becomes 21 00 05 BF 21 with the PTS-only prefix.
				packetBuffer[writeOffset + pos + 4] = (byte) (((ts & 0x7F) << 1) + 1);
				ts >>= 7;
				packetBuffer[writeOffset + pos + 3] = (byte) (ts & 0xFF);
				ts >>= 8;
				packetBuffer[writeOffset + pos + 2] = (byte) (((ts & 0x7F) << 1) + 1);
				ts >>= 7;
				packetBuffer[writeOffset + pos + 1] = (byte) (ts & 0xFF);
				ts >>= 8;
				packetBuffer[writeOffset + pos + 0] = (byte) (((ts & 0x07) << 1) + 1 + type);
				pos += 5;

				if (writeDTS)
				{
					// write DTS

					// DTS uses the PTS value
					ts = timecode;
					packetBuffer[writeOffset + pos + 4] = (byte) (((ts & 0x7F) << 1) + 1);
					ts >>= 7;
					packetBuffer[writeOffset + pos + 3] = (byte) (ts & 0xFF);
					ts >>= 8;
					packetBuffer[writeOffset + pos + 2] = (byte) (((ts & 0x7F) << 1) + 1);
					ts >>= 7;
					packetBuffer[writeOffset + pos + 1] = (byte) (ts & 0xFF);
					ts >>= 8;
					packetBuffer[writeOffset + pos + 0] = (byte) (((ts & 0x07) << 1) + 1 + 0x20);
					pos += 5;
				}
			}

			// copy the fragment data into the ts packet
			do
			{
				// Copies from the current fragment until the packet is full or all bytes are sent,
				// crossing to the next fragment when one runs out. A 7-byte ADTS header and its
				// frame can therefore share one TS packet.
				int toSendThisPacket = sendLen;
				if (toSendThisPacket > packetFragmentLength - packetFragmentSent)
					toSendThisPacket = packetFragmentLength - packetFragmentSent;

				chunk.incDataSize(toSendThisPacket);
				System.arraycopy(packetFragmentBuffer, packetFragmentOffset + packetFragmentSent, packetBuffer, writeOffset + pos, toSendThisPacket);

				packetFragmentSent += toSendThisPacket;

				pos += toSendThisPacket;
				bytesSent += toSendThisPacket;
				sendLen -= toSendThisPacket;

				if (packetFragmentSent >= packetFragmentLength)
				{
					packetFragmentSent = 0;

					if (waitingAudio.fragments.size() > 0)
					{
						packetFragment = waitingAudio.fragments.remove(0);
						packetFragmentOffset = packetFragment.getOffset();
						packetFragmentLength = packetFragment.getLen();
						packetFragmentBuffer = packetFragment.getBuffer();
					}
				}
			}
			while (pos < packetLen && bytesSent < bytesToSend);

			// Later packets of the same PES have no start indicator or PES header, so their
			// payload space is 184 bytes.
			writeHeader = false;

			audioWritePtsDts = false;

		} while (bytesSent < bytesToSend);
	}

	/**
	 * Returns a private copy of an SPS NAL with its profile byte set to 66, and its level byte
	 * capped at 30 when larger. The source packet or stored config is left unchanged.
	 */
	private final LiveStreamingCupertinoBlock createBlock(byte[] buffer, int offset, int len)
	{
		byte[] newBuffer = new byte[len];
		System.arraycopy(buffer, offset, newBuffer, 0, len);
		
		if (newBuffer.length > 1)
			newBuffer[1] = (byte)66;
		if (newBuffer.length > 3 && newBuffer[3] > 30)
			newBuffer[3] = (byte)30;
		
		return new LiveStreamingCupertinoBlock(newBuffer, 0, len);
	}
	
	/**
	 * Routes one packet by type. Data messages (0x12, 0x0F) become ID3 PES through the VOD
	 * listener. Audio (0x08) is grouped into PES by writeAudio. Video (0x09) is rewritten from
	 * length-prefixed NALs to start-code NALs and packed into PES with PCR, PTS and DTS. It relies
	 * on writeTables having run first in the chunk, as fillChunk arranges.
	 */
	public int handleAMFPacket(HTTPStreamerApplicationContextCupertinoStreamer appContext, IHTTPStreamerCupertinoIndex currentIndex, IHTTPStreamerCupertinoIndexItem currentIndexItem, boolean vodTracking, LiveStreamPacketizerCupertinoChunk chunk, AMFPacket packet, long timecode90, int videoCodecId, int audioCodecId, int audioPacketGroupCount)
	{
		int remainPacketCount = 0;

		// Packets shorter than 2 bytes are skipped, since the second byte selects the config or
		// frame case below.
		if (packet.getSize() < 2)
			return remainPacketCount;

		int packetType = packet.getType();

		int byte0 = packet.getFirstByte();
		int byte1 = packet.getSecondByte();

		// The listener fills the ID3Frames; only a non-empty result is written, at this packet's
		// timecode.
		if (packetType == 0x12 || packetType == 0x0F)
		{
			ID3Frames frames = new ID3Frames();
			appContext.notifyVODListenerOnFillChunkDataPacket(currentIndex, currentIndexItem, chunk, vodTracking, packet, frames);
			if (frames.getSize() > 0)
			{
				this.writeId3(chunk, timecode90, frames);
			}
		}

		if (packetType == 0x08)
		{
			// With sendAudio off, audio is dropped before grouping, so waitingAudio stays empty
			// and finishChunk writes no audio.
			if (!sendAudio)
				return remainPacketCount;
			
			// Audio Packet

			// First byte of data holds the audio codec id in its upper four bits

			byte[] packetData = packet.getData();
			int packetDataLen = packet.getSize();

			// FLV audio codec ids: 10 = AAC, 2 = MP3
			int audioCodec = FLVUtils.getAudioCodec(byte0);
			// An AAC packet whose second byte is not 1 is not a raw frame. When that byte is 0 it
			// carries the AudioSpecificConfig, which is decoded into aacFrame and produces no
			// output.
			if (audioCodec == 10 && byte1 != 1)
			{
				if (byte1 == 0)
					aacFrame = AACUtils.decodeAACCodecConfig(packetData, 2);
				return remainPacketCount;
			}
			else if (!(audioCodec == 10 || audioCodec == 2))
				return remainPacketCount;
			else if (audioCodec == 10 && aacFrame == null)
				return remainPacketCount;

			if (audioCodec == 10)
			{
				// Prefix the AAC frame with a 7-byte header
				aacFrame.setSize((packetDataLen - 2) + 7);
				// The size given to the header includes the header itself. For example, a 302-byte
				// packet has a 300-byte frame and a size of 307.
				byte[] headerData = new byte[7];
				AACUtils.frameToDTSBuffer(aacFrame, headerData, 0);
				waitingAudio.fragments.add(new RTPPacketFragment(headerData, 0, headerData.length));
				waitingAudio.totalLength += headerData.length;
				waitingAudio.fragments.add(new RTPPacketFragment(packetData, 2, packetDataLen - 2));
				waitingAudio.totalLength += packetDataLen - 2;
				waitingAudio.codec = audioCodec;
			}
			else if (audioCodec == 2)
			{
				// Send MP3 data
				waitingAudio.fragments.add(new RTPPacketFragment(packetData, 1, packetDataLen - 1));
				// MP3 payload starts after the single FLV audio tag byte.
				waitingAudio.totalLength += packetDataLen - 1;
				waitingAudio.codec = audioCodec;
			}
			// waitingAudio.packetCount counts only packets that added bytes; config and
			// unsupported packets returned earlier.
			waitingAudio.packetCount++;

			if (waitingAudio.firstTimecode == -1)
				waitingAudio.firstTimecode = timecode90;
			waitingAudio.lastTimecode = timecode90;

			// audioPacketGroupCount is computed per packet by fillChunk, so the threshold can grow
			// for the last group of a chunk.
			if (waitingAudio.packetCount < audioPacketGroupCount)
				return remainPacketCount;

			// The group's earliest timecode is both its PTS and the audio input to
			// calculateBaseTimecode.
			audioTimecode = waitingAudio.firstTimecode;

			writeAudio(chunk, waitingAudio, timecode90, false);

			waitingAudio.clear();
		}

		if (packetType == 0x09)
		{
			// Set before the codec checks, so sequence headers and non-H.264 video still advance
			// the video side of the base timecode.
			videoTimecode = timecode90;

			// Video Packet
			int videoCodec = FLVUtils.getVideoCodec(byte0);
			// H264 data (FLV video codec id 7)

			byte[] packetData = packet.getData();
			int packetDataLen = packet.getSize();

			// For H.264, a second byte of 0 is the AVC sequence header; it is parsed into SPS and
			// PPS for later key frames, and nothing is written for it.
			if (videoCodec == 7 && byte1 != 1)
			{
				if (byte1 == 0)
				{
					// The 5 skipped bytes are the FLV video tag header: frame/codec byte, AVC
					// packet type and the 3-byte composition offset.
					int byteOffset = 5;
					h264ConfigParts = H264Utils.breakApartAVCC(packetData, byteOffset, packetDataLen - byteOffset);
					H264Utils.decodeAVCC(packetData, byteOffset);
				}

				return remainPacketCount;
			}

			if (videoCodec != 7)
				return remainPacketCount;

			int videoTimecodeOffset = FLVUtils.getVideoTimecodeOffset(packetData);
			// The composition offset is in milliseconds and is scaled to 90 kHz. For example, an
			// offset of 40 at DTS 900000 gives PTS 903600.
			long ptsTimecode90 = videoTimecodeOffset == 0 ? timecode90 : timecode90 + 90 * videoTimecodeOffset;

			// H.264 PES headers carry both PTS and DTS
			boolean writeDTS = true;

			List<RTPPacketFragment> nals = new ArrayList<RTPPacketFragment>();
			byte[] nalHeader = new byte[4];
			nalHeader[3] = 0x01;
			int nalsLen = 0;
			int nalCount = 0;

			// Start in the packet after the 0, 1, 2, 3, and 4 bytes
			int lastOffset = 5;
			int nalLen, nalType;
			boolean hasSps = false, hasPps = false, hasAUD = false;
			int frameType = FLVUtils.getFrameType(byte0);

			// Walks 4-byte big-endian NAL lengths. Parsing stops at a non-positive length, a NAL
			// overrunning the packet, or the end of data, so trailing garbage is dropped rather
			// than copied.
			while (lastOffset + 4 <= packetDataLen)
			{
				nalLen = BufferUtils.byteArrayToInt(packetData, lastOffset, 4);
				lastOffset += 4;

				if (nalLen <= 0 || lastOffset + nalLen > packetDataLen)
					break;

				// The low 5 bits of the NAL header byte give the type: 7 SPS, 8 PPS, 9 access unit
				// delimiter.
				nalType = packetData[lastOffset] & 0x0000001F;

				if (nalType == 7)
					hasSps = true;
				else if (nalType == 8)
					hasPps = true;
				else if (nalType == 9)
					hasAUD = true;

				// Each NAL gets a 4-byte 00 00 00 01 start code; the same array is shared by every
				// entry, since it is never modified after this point.
				nals.add(new RTPPacketFragment(nalHeader, 0, nalHeader.length));
				{
					byte[] b = packetData;
					int o = lastOffset;
					int l = nalLen;
					// With forceH264BaselineProfile set, an SPS found in the packet is replaced by
					// a patched copy from createBlock.
					if (nalType == 7 && forceH264BaselineProfile)
					{
						LiveStreamingCupertinoBlock clonedBlock = createBlock(b, o, l);
						b = clonedBlock.data;
						o = clonedBlock.offset;
						l = clonedBlock.len;
					}
					nals.add(new RTPPacketFragment(b, o, l));
				}
				nalsLen += nalLen + nalHeader.length;
				nalCount++;

				lastOffset += nalLen;
				if(lastOffset >= packetDataLen)
					break;
			}

			// audNalOffset is where SPS and PPS entries are inserted, so they follow the
			// delimiter. It is 1 after inserting a new delimiter and 2 when the packet already had
			// one.
			int audNalOffset = 0;
			if (!hasAUD)
			{
				if (!hasAUD)
				{
					// A 6-byte delimiter: start code, NAL type 9, and one payload byte chosen from
					// the FLV frame type.
					byte[] audNal = new byte[6];
					audNal[3] = 0x01;
					audNal[4] = 9 & 0xff;
					// FLV frame types: 1 = key frame, 3 = disposable inter frame
					if (frameType == 1)
						audNal[5] = (byte) (0x01 << 4);
					else if (frameType == 3)
						audNal[5] = (byte) (0x05 << 4);
					else
						audNal[5] = (byte) (0x03 << 4);
					nals.add(audNalOffset, new RTPPacketFragment(audNal, 0, audNal.length));
					audNalOffset++;
					nalsLen += audNal.length;
					nalCount++;
				}
			}
			else
			{
				// Insert after the first NAL (start code and payload)
				audNalOffset = 2;
			}

			// FLV frame type 1 marks a key frame; this also sets the random-access bit in the PCR
			// adaptation flags below.
			boolean flagKey = frameType == 1;

			// Add SPS and PPS to key frames that lack them
			if (flagKey && (!hasPps || !hasSps))
			{
				// -----------------------------------------------
				// add sps nal since the video is keyframe but lacks
				// sps
				if (flagKey && !hasSps && h264ConfigParts != null && h264ConfigParts.sps != null)
				{
					byte[] spsHeader = new byte[4];
					spsHeader[3] = 0x01;
					// The start code and SPS are inserted as two list entries at audNalOffset,
					// moving later NALs back; nalsLen grows by the same bytes so the PES length
					// stays correct.
					nals.add(audNalOffset, new RTPPacketFragment(spsHeader, 0, spsHeader.length));
					audNalOffset++;

					byte[] sps = h264ConfigParts.sps;
					int spsOffset = 0;
					int spsLength = h264ConfigParts.sps.length;

					if (forceH264BaselineProfile)
					{
						LiveStreamingCupertinoBlock clonedBlock = createBlock(sps, spsOffset, spsLength);
						sps = clonedBlock.data;
						spsOffset = clonedBlock.offset;
						spsLength = clonedBlock.len;
					}

					nals.add(audNalOffset, new RTPPacketFragment(sps, spsOffset, spsLength));
					audNalOffset++;

					nalsLen += h264ConfigParts.sps.length + spsHeader.length;
					nalCount++;
					hasSps = true;
				}

				// add pps nals since the video is keyframe but lacks pps
				if (flagKey && !hasPps && h264ConfigParts != null && h264ConfigParts.ppss != null)
				{
					// Each stored PPS is added with its own start code, in list order, after the
					// SPS.
					for (byte[] pps : (List<byte[]>) (List) h264ConfigParts.ppss)
					{
						byte[] ppsHeader = new byte[4];
						ppsHeader[3] = 0x01;
						nals.add(audNalOffset, new RTPPacketFragment(ppsHeader, 0, ppsHeader.length));
						audNalOffset++;
						nals.add(audNalOffset, new RTPPacketFragment(pps, 0, pps.length));
						audNalOffset++;
						nalsLen += pps.length + ppsHeader.length;
						nalCount++;
						hasPps = true;
					}
				}
			}

			// Packets with no parsable NAL produce no PES.
			if (nalCount <= 0)
				return remainPacketCount;

			int nalSent = 0;

			RTPPacketFragment nal = nals.remove(0);
			int nalFragmentSent = 0;
			int nalOffset = nal.getOffset();
			int nalLength = nal.getLen();
			byte[] nalBuffer = nal.getBuffer();

			int dataSent = 0;
			int adaptiveLength = 0;
			boolean writePcr = false;
			int pos = 0;
			int fieldLen = 0;
			boolean writeHeader = false;
			int packetLen = 0;
			int break2 = 0;
			int pesLength = 0;
			int sendLen = 0;
			// Caps each PES payload so PES_packet_length fits 16 bits. For example, 40000 NAL
			// bytes become one PES of 32725 bytes and one of 7275.
			int maxPesLength = 0x7FD5;
			int pesCount = 0;

			// Computed once per video packet, so every PES from this packet carries the same PCR.
			long baseTimecode = calculateBaseTimecode();
			long timecode = ptsTimecode90;

			do
			{
				// Each pass of the outer loop emits one PES covering the next slice of the NAL
				// stream, at most maxPesLength bytes.
				pesLength = nalsLen - nalSent;
				if (pesLength > maxPesLength)
					pesLength = maxPesLength;
				pesCount++;

				writeHeader = true;
				// Every PES starts with a packet that carries both the PES header and a PCR.
				writePcr = true;
				dataSent = 0;

				do
				{
					packetLen = TS_PACKETLEN;
					pos = 0;

					startNextPacket(chunk);

					packetBuffer[writeOffset + pos++] = (byte) TS_SYNCBYTE;
					packetBuffer[writeOffset + pos++] = (byte) ((writeHeader ? 0x40 : 0x00) + (0x1f & (videoPid >> 8)));
					packetBuffer[writeOffset + pos++] = (byte) (0xff & (videoPid));

					if (videoContinuityCounter == -1)
						videoContinuityCounter = 1;
					else
						videoContinuityCounter++;

					packetBuffer[writeOffset + pos++] = (byte) (0x10 | (videoContinuityCounter & 0xF));

					adaptiveLength = 0;
					if (writeHeader)
					{
						adaptiveLength = 9 + (writeDTS ? 10 : 5);
					}

					// Write adaptation field
					sendLen = TS_PACKETLEN - pos - adaptiveLength;
					if (sendLen > pesLength - dataSent)
						sendLen = pesLength - dataSent;

					if (writePcr)
					{
						packetBuffer[writeOffset + 3] |= 0x20;

						fieldLen = 8;
						sendLen = TS_PACKETLEN - pos - adaptiveLength - fieldLen;
						if (sendLen > pesLength - dataSent)
							sendLen = pesLength - dataSent;
						break2 = 0;
						// The PCR field is written together with the stuffing, so a short
						// single-packet PES still fills exactly 188 bytes.
						if ((pos + sendLen + adaptiveLength + fieldLen) < TS_PACKETLEN)
						{
							break2 = TS_PACKETLEN - (pos + sendLen + adaptiveLength + fieldLen);
						}
						packetBuffer[writeOffset + pos++] = (byte) ((fieldLen - 1 + break2) & 0xFF);

						// 0x40 is random_access_indicator, set on key frames; 0x10 is the PCR
						// flag.
						packetBuffer[writeOffset + pos++] = (byte) (0x10 | (videoWritePtsDts ? 0x80 : 0x00) | (flagKey ? 0x40 : 0x00));

						byte[] tc = BufferUtils.longToByteArray(baseTimecode << 7);
						packetBuffer[writeOffset + pos + 4] = (byte) (0x7E + (tc[7] & 0x80));
						packetBuffer[writeOffset + pos + 3] = (byte) (tc[6] & 0xFF);
						packetBuffer[writeOffset + pos + 2] = (byte) (tc[5] & 0xFF);
						packetBuffer[writeOffset + pos + 1] = (byte) (tc[4] & 0xFF);
						packetBuffer[writeOffset + pos + 0] = (byte) (tc[3] & 0xFF);
						pos += 6;

						if (break2 > 0)
						{
							System.arraycopy(RTPMPEGTSFill.FILL, 0, packetBuffer, writeOffset + pos, break2);
							pos += break2;
						}

						writePcr = false;

						// Payload space is recomputed after the PCR and stuffing so the PES header
						// and data fit the remaining bytes.
						sendLen = TS_PACKETLEN - pos - adaptiveLength;
						if (sendLen > pesLength - dataSent)
							sendLen = pesLength - dataSent;

					}
					else if ((pos + sendLen + adaptiveLength) < TS_PACKETLEN)
					{
						break2 = TS_PACKETLEN - (pos + sendLen + adaptiveLength);

						packetBuffer[writeOffset + 3] |= 0x20;

						if (break2 > 1)
						{
							packetBuffer[writeOffset + pos++] = (byte) ((break2 - 1) & 0xFF);

							packetBuffer[writeOffset + pos++] = 0x00;
							if (break2 > 2)
								System.arraycopy(RTPMPEGTSFill.FILL, 0, packetBuffer, writeOffset + pos, break2 - 2);
							pos += break2 - 2;
						}
						else
						{
							packetBuffer[writeOffset + pos++] = 0x00;
						}
					}

					if (writeHeader)
					{
						// First 3 bytes are the packet_start_code_prefix (always 0x00, 0x00, 0x01)
						packetBuffer[writeOffset + pos++] = (byte) 0x00;
						packetBuffer[writeOffset + pos++] = (byte) 0x00;
						packetBuffer[writeOffset + pos++] = (byte) 0x01;

						packetBuffer[writeOffset + pos++] = videoStreamId;

						fieldLen = (writeDTS ? 10 : 5);

						// 16 bit pes length
						int pesPacketLength = 3 + fieldLen + pesLength;
						// Cannot be reached while maxPesLength caps pesLength, since 3 + 10 +
						// 32725 is well under 65536.
						if (pesPacketLength >= 65536)
						{
							System.out.println(FileChunk.toString(907 / 217, "") + pesPacketLength);
						}
						BufferUtils.intToByteArray(pesPacketLength, packetBuffer, writeOffset + pos, 2);

						pos += 2;

						// Start of Marker bits
						packetBuffer[writeOffset + pos++] = (byte) (0x80 | (pesCount > 1 ? 0x00 : 0x04));
						// End of Marker bits

						// Write if we need dts or not
						packetBuffer[writeOffset + pos++] = (byte) (writeDTS ? 0xC0 : 0x80);

						packetBuffer[writeOffset + pos++] = (byte) (fieldLen);

						// write PTS

						byte type = (byte) (writeDTS ? 0x30 : 0x20);
						// PTS takes the composition-adjusted time, while the DTS below takes the
						// packet's own timecode90.
						long ts = timecode;
						packetBuffer[writeOffset + pos + 4] = (byte) (((ts & 0x7F) << 1) + 1);
						ts >>= 7;
						packetBuffer[writeOffset + pos + 3] = (byte) (ts & 0xFF);
						ts >>= 8;
						packetBuffer[writeOffset + pos + 2] = (byte) (((ts & 0x7F) << 1) + 1);
						ts >>= 7;
						packetBuffer[writeOffset + pos + 1] = (byte) (ts & 0xFF);
						ts >>= 8;
						packetBuffer[writeOffset + pos + 0] = (byte) (((ts & 0x07) << 1) + 1 + type);
						pos += 5;

						if (writeDTS)
						{
							// Write DTS

							byte type2 = (byte) (writeDTS ? 0x10 : 0x20);
							ts = timecode90;
							packetBuffer[writeOffset + pos + 4] = (byte) (((ts & 0x7F) << 1) + 1);
							ts >>= 7;
							packetBuffer[writeOffset + pos + 3] = (byte) (ts & 0xFF);
							ts >>= 8;
							packetBuffer[writeOffset + pos + 2] = (byte) (((ts & 0x7F) << 1) + 1);
							ts >>= 7;
							packetBuffer[writeOffset + pos + 1] = (byte) (ts & 0xFF);
							ts >>= 8;
							packetBuffer[writeOffset + pos + 0] = (byte) (((ts & 0x07) << 1) + 1 + type2);
							pos += 5;

						}
						// Only the first TS packet of each PES carries the header; the PCR flag
						// was already cleared above.
						writeHeader = false;
					}

					// copy NAL data into the ts packet
					do
					{
						// Copies across NAL entries until the packet is full, the PES slice is
						// complete, or all NAL bytes are sent. The next PES then resumes mid-NAL
						// if a slice ended inside one.
						int toSendThisPacket = sendLen;
						if (toSendThisPacket > nalLength - nalFragmentSent)
							toSendThisPacket = nalLength - nalFragmentSent;

						chunk.incDataSize(toSendThisPacket);
						System.arraycopy(nalBuffer, nalOffset + nalFragmentSent, packetBuffer, writeOffset + pos, toSendThisPacket);

						nalFragmentSent += toSendThisPacket;

						pos += toSendThisPacket;
						nalSent += toSendThisPacket;
						sendLen -= toSendThisPacket;
						dataSent += toSendThisPacket;

						if (nalFragmentSent >= nalLength)
						{
							nalFragmentSent = 0;

							if (nals.size() > 0)
							{
								nal = nals.remove(0);
								nalOffset = nal.getOffset();
								nalLength = nal.getLen();
								nalBuffer = nal.getBuffer();
							}
						}
					}
					while (pos < packetLen && dataSent < pesLength && nalSent < nalsLen);

				}
				while (dataSent < pesLength && nalSent < nalsLen);

				// Only the first PES ever emitted by this instance can carry this flag.
				videoWritePtsDts = false;

			}
			while (nalSent < nalsLen);

		}
		return remainPacketCount;
	}

	private final void startMixedChunk(LiveStreamPacketizerCupertinoChunk chunk)
	{
	}

	/**
	 * Flushes audio still grouped, writing it with its first timecode as PTS and logging its size.
	 * It then writes the trailing ID3 frames, but only when the chunk had a packet. Last, it
	 * flushes the partial block and resets so the next chunk starts a new block.
	 */
	private final void finishChunk(LiveStreamPacketizerCupertinoChunk chunk, int videoCodecId, int audioCodecId, long timecode, ID3Frames frames)
	{
		if(!waitingAudio.isEmpty())
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(FileChunk.toString(37 * 23, "") + waitingAudio.size());
			audioTimecode = waitingAudio.firstTimecode;
			writeAudio(chunk,waitingAudio,waitingAudio.lastTimecode,false);
			waitingAudio.clear();
		}	
		
		// timecode is -1 when the packet list was empty, which skips the trailing ID3.
		if (timecode >= 0)
		{
			if (!frames.isEmpty())
				writeId3(chunk, timecode, frames);
		}
		flushBlock(chunk, true);
		resetBlock();
	}

	/**
	 * Counts audio packets except codec config, matching the count fillChunk increments per
	 * packet, so the group split lines up.
	 */
	private final int countAudioPackets(List<CupertinoPacketHolder> packets)
	{
		int audioPacketCount = 0;
		AMFPacket packet;
		int packetCount = packets.size();
		CupertinoPacketHolder packetHolder;
		for (int i = 0; i < packetCount; i++)
		{
			packetHolder = packets.get(i);
			packet = packetHolder.getPacket();
			if (packet.getType() == 8 && !FLVUtils.isAudioCodecConfig(packet))
				audioPacketCount++;
		}
		return audioPacketCount;
	}

	/**
	 * Builds the audio-only tag header from a fixed template and writes the timestamp, masked to
	 * 33 bits, into its last 8 bytes.
	 */
	public byte[] getAudioID3TagHeader(long tagTimecode90)
	{
		byte[] tag = BufferUtils.decodeHexString(FileChunk.toString(1442/246,""));
		BufferUtils.longToByteArray(tagTimecode90 & 0x01FFFFFFFFL, tag, tag.length - 8, 8);
		return tag;
	}

	/**
	 * The entry point. MP3 with no video produces raw MP3 bytes, and AAC with no video produces
	 * raw ADTS AAC bytes. Both have leading ID3, a timestamp tag header and trailing ID3. Any
	 * other mix produces a transport stream.
	 */
	public void fillChunk(HTTPStreamerApplicationContextCupertinoStreamer appContext, IHTTPStreamerCupertinoIndex currentIndex, IHTTPStreamerCupertinoIndexItem currentIndexItem, boolean vodTracking, LiveStreamPacketizerCupertinoChunk chunk, List<CupertinoPacketHolder> packets, int videoCodecId, int audioCodecId, ID3Frames leadingID3, ID3Frames trailingID3)
	{
		if (audioCodecId == 2 && videoCodecId == -1)
		{
			// MP3 only chunk
			startId3Buffer(chunk);
			boolean needID3Header = true;
			int packetCount = 0;
			for (CupertinoPacketHolder packetHolder : packets)
			{
				// The leading ID3 and tag header are emitted once, before the first packet, using
				// that packet's timecode.
				if (needID3Header)
				{
					if (!leadingID3.isEmpty())
					{
						byte[] buffer = leadingID3.serialize(true, true, 0);
						chunk.addBlock(buffer, 0, buffer.length);
					}

					byte[] head = getAudioID3TagHeader(packetHolder.getTimecode90());
					chunk.addBlock(head, 0, head.length);
					needID3Header = false;
				}
				writePacketPayload(appContext, currentIndex, currentIndexItem, vodTracking, chunk, packetHolder.getPacket(), packetHolder.getTimecode90());

				packetCount++;
			}

			// Sends the last partly filled buffer; leading header blocks were added directly, so
			// they come before all payload.
			flushId3Buffer(chunk);

			if (!trailingID3.isEmpty())
			{
				byte[] buffer = trailingID3.serialize(true, true, 0);
				chunk.addBlock(buffer, 0, buffer.length);
			}
		}
		else if (audioCodecId == 10 && videoCodecId == -1)
		{
			// AAC only chunk
			startId3BufferRaw(chunk);
			boolean needID3Header = true;
			int packetCount = 0;
			for (CupertinoPacketHolder packetHolder : packets)
			{
				if (needID3Header)
				{
					if (!leadingID3.isEmpty())
					{
						byte[] buffer = leadingID3.serialize(true, true, 0);
						chunk.addBlock(buffer, 0, buffer.length);
					}

					byte[] head = getAudioID3TagHeader(packetHolder.getTimecode90());
					chunk.addBlock(head, 0, head.length);
					needID3Header = false;
				}
				writeRawPacket(appContext, currentIndex, currentIndexItem, vodTracking, chunk, packetHolder.getPacket(), packetHolder.getTimecode90());

				packetCount++;
			}

			flushId3BufferRaw(chunk);

			if (!trailingID3.isEmpty())
			{
				byte[] buffer = trailingID3.serialize(true, true, 0);
				chunk.addBlock(buffer, 0, buffer.length);
			}
		}
		else
		{
			// Transport-stream path. Audio groups are normally audioGroupCount packets, and the
			// last group absorbs the remainder. Example: 20 audio packets with a group count of 3
			// give a quotient of 6 and a remainder of 2, so five groups of 3 are followed by one
			// group of 5.
			startMixedChunk(chunk);

			int totalAudioPackets = countAudioPackets(packets);
			int audioPacketCountPerGroup = totalAudioPackets / this.audioGroupCount;
			int audioGroupPacktLastStop = totalAudioPackets % this.audioGroupCount;
			int audioPacketCount = 0;
			
			int packetCount = 0;
			AMFPacket packet;
			boolean needId3Tables = true;
			int packetListCount = packets.size();
			CupertinoPacketHolder packetHolder;
			long lastTimecode = -1;
			for (int i = 0; i < packetListCount; i++)
			{
				packetHolder = packets.get(i); 
				packet = packetHolder.getPacket();
				int packetType = packet.getType();
				
				// the last group also takes the leftover packets
				int audioGroupPacketCount = this.audioGroupCount + (audioPacketCount / audioGroupCount + 1 >= audioPacketCountPerGroup ? audioGroupPacktLastStop : 0);
				// With fewer audio packets than audioGroupCount, the whole chunk's audio forms one
				// group. For example, 2 packets give a threshold of 2.
				if (audioPacketCountPerGroup <= 0)
					audioGroupPacketCount = audioGroupPacktLastStop;
				
				// PAT/PMT and leading ID3 are written once, at the first packet, before any PES,
				// so the tables lead the chunk.
				if (needId3Tables)
				{
					writeTables(chunk, videoCodecId, audioCodecId);

					if (!leadingID3.isEmpty())
						writeId3(chunk, packetHolder.getTimecode90(), leadingID3);

					needId3Tables = false;
				}

				// Kept for finishChunk, which writes the trailing ID3 at the last packet's
				// timecode.
				lastTimecode = packetHolder.getTimecode90();
				handleAMFPacket(appContext, currentIndex, currentIndexItem, vodTracking, chunk, packetHolder.getPacket(), packetHolder.getTimecode90(), videoCodecId, audioCodecId, audioGroupPacketCount);

				packetCount++;
				
				// Counted after handleAMFPacket, so the threshold for a packet depends on the
				// audio packets before it.
				if(packetType == 8 && !FLVUtils.isAudioCodecConfig(packet))
				{	
					audioPacketCount++;
				}
			}

			finishChunk(chunk, videoCodecId, audioCodecId, lastTimecode, trailingID3);
		}
	}

	/**
	 * Writes serialized ID3 frames as PES packets on id3Pid, with a PTS only and no PCR. The data
	 * is split into PES of at most maxPesLength bytes. Only the first PES has the data-alignment
	 * bit set.
	 */
	private final void writeId3(LiveStreamPacketizerCupertinoChunk chunk, long timecode90, ID3Frames frames)
	{
		byte[] packetData = frames.serialize(true, false, 0);
		// Serialization can return null, in which case nothing is written.
		if (packetData == null)
			return;

		int packetDataLen = packetData.length;

		int pesLength = 0;
		int adaptiveLength = 0;
		boolean writeHeader = true;
		int pos = 0;
		int packetLen = 0;
		int break2 = 0;
		int dataSent = 0;
		int pesDataSent = 0;
		int sendLen = 0;
		int maxPesLength = 0x7FD5;
		int pesCount = 0;
		boolean writeDTS = false;
		long timecode = timecode90;
		int pid = id3Pid;
		// private_stream_1 stream id
		int id3StreamId = 189;

		do
		{
			pesLength = packetDataLen - dataSent;
			if (pesLength > maxPesLength)
				pesLength = maxPesLength;
			pesCount++;

			writeHeader = true;
			pesDataSent = 0;

			do
			{
				startNextPacket(chunk);
				packetLen = TS_PACKETLEN;
				pos = 0;

				packetBuffer[writeOffset + pos++] = (byte) TS_SYNCBYTE;
				packetBuffer[writeOffset + pos++] = (byte) ((writeHeader ? 0x40 : 0x00) + (0x1f & (pid >> 8)));
				packetBuffer[writeOffset + pos++] = (byte) (0xff & (pid));

				if (id3ContinuityCounter == -1)
					id3ContinuityCounter = 1;
				else
					id3ContinuityCounter++;

				packetBuffer[writeOffset + pos++] = (byte) (0x10 | (id3ContinuityCounter & 0xF));

				adaptiveLength = 0;
				if (writeHeader)
				{
					adaptiveLength = 9 + (writeDTS ? 10 : 5);
				}

				// Write adaptation field
				sendLen = TS_PACKETLEN - pos - adaptiveLength;
				if (sendLen > pesLength - pesDataSent)
					sendLen = pesLength - pesDataSent;

				// With no PCR here, stuffing is only added when the payload is too short to fill
				// the packet.
				if ((pos + sendLen + adaptiveLength) < TS_PACKETLEN)
				{
					break2 = TS_PACKETLEN - (pos + sendLen + adaptiveLength);

					packetBuffer[writeOffset + 3] |= 0x20;

					if (break2 > 1)
					{
						packetBuffer[writeOffset + pos++] = (byte) ((break2 - 1) & 0xFF);

						packetBuffer[writeOffset + pos++] = 0x00;
						if (break2 > 2)
							System.arraycopy(RTPMPEGTSFill.FILL, 0, packetBuffer, writeOffset + pos, break2 - 2);
						pos += break2 - 2;
					}
					else
					{
						packetBuffer[writeOffset + pos++] = 0x00;
					}
				}

				if (writeHeader)
				{
					// First 3 bytes are the packet_start_code_prefix (always 0x00, 0x00, 0x01)
					packetBuffer[writeOffset + pos++] = (byte) 0x00;
					packetBuffer[writeOffset + pos++] = (byte) 0x00;
					packetBuffer[writeOffset + pos++] = (byte) 0x01;

					packetBuffer[writeOffset + pos++] = (byte) id3StreamId;

					int headerLen = (writeDTS ? 10 : 5);

					// 16 bit pes length
					int pesPacketLength = pesLength + headerLen + 3;
					// Cannot be reached while pesLength is capped at maxPesLength.
					if (pesPacketLength >= 65536)
					{
						System.out.println(FileChunk.toString(398 / 97, "") + pesPacketLength);
					}
					BufferUtils.intToByteArray(pesPacketLength, packetBuffer, writeOffset + pos, 2);
					pos += 2;

					// Start of Marker bits
					packetBuffer[writeOffset + pos++] = (byte) (0x80 | (pesCount > 1 ? 0x00 : 0x04));
					// End of Marker bits

					// Write if we need dts or not
					packetBuffer[writeOffset + pos++] = (byte) (writeDTS ? 0xC0 : 0x80);

					packetBuffer[writeOffset + pos++] = (byte) (headerLen);

					// write PTS

					byte type = (byte) (writeDTS ? 0x30 : 0x20);
					long ts = timecode;
					packetBuffer[writeOffset + pos + 4] = (byte) (((ts & 0x7F) << 1) + 1);
					ts >>= 7;
					packetBuffer[writeOffset + pos + 3] = (byte) (ts & 0xFF);
					ts >>= 8;
					packetBuffer[writeOffset + pos + 2] = (byte) (((ts & 0x7F) << 1) + 1);
					ts >>= 7;
					packetBuffer[writeOffset + pos + 1] = (byte) (ts & 0xFF);
					ts >>= 8;
					packetBuffer[writeOffset + pos + 0] = (byte) (((ts & 0x07) << 1) + 1 + type);
					pos += 5;
				}

				do
				{
					// sendLen was already capped by the PES remainder and packet room, so a single
					// pass fills the packet.
					int toSendThisPacket = sendLen;
					if (toSendThisPacket > packetDataLen - dataSent)
						toSendThisPacket = packetDataLen - dataSent;

					chunk.incDataSize(toSendThisPacket);
					System.arraycopy(packetData, dataSent, packetBuffer, writeOffset + pos, toSendThisPacket);

					pos += toSendThisPacket;
					dataSent += toSendThisPacket;
					sendLen -= toSendThisPacket;
					pesDataSent += toSendThisPacket;
				}
				while (pos < packetLen && pesDataSent < pesLength && dataSent < packetDataLen);

				writeHeader = false;
			}
			while (pesDataSent < pesLength && dataSent < packetDataLen);

		}
		while (dataSent < packetDataLen);
	}

	/**
	 * Must be called before addId3Bytes, which writes into id3Buffer without a null check.
	 */
	private final void startId3Buffer(LiveStreamPacketizerCupertinoChunk chunk)
	{
		id3Buffer = new byte[MP3BLOCKSIZE];
		id3BufferLength = 0;
	}

	/**
	 * Must be called once at the end of the MP3-only branch, or up to 4095 buffered bytes are
	 * lost; it also releases the buffer.
	 */
	private final void flushId3Buffer(LiveStreamPacketizerCupertinoChunk chunk)
	{
		if (id3BufferLength > 0)
			chunk.addBlock(id3Buffer, 0, this.id3BufferLength);
		id3Buffer = null;
		id3BufferLength = 0;
	}

	/**
	 * Appends bytes and emits each full 4096-byte buffer. Example: with 4000 bytes held, adding
	 * 300 copies 96, emits the full buffer, then copies 204 into a new one.
	 */
	private final void addId3Bytes(LiveStreamPacketizerCupertinoChunk chunk, byte[] buffer, int offset, int len)
	{
		int pos = 0;
		int toCopy = 0;

		do
		{
			toCopy = len - pos;
			if (toCopy > id3Buffer.length - id3BufferLength)
				toCopy = id3Buffer.length - id3BufferLength;

			System.arraycopy(buffer, offset + pos, id3Buffer, id3BufferLength, toCopy);
			id3BufferLength += toCopy;

			pos += toCopy;
			
			if (id3BufferLength >= id3Buffer.length)
			{
				chunk.addBlock(id3Buffer, 0, id3BufferLength);
				// A new array after each emit keeps the block just passed to the chunk from being
				// overwritten.
				id3Buffer = new byte[MP3BLOCKSIZE];
				id3BufferLength = 0;
			}
		}
		while (pos < len);
	}

	/**
	 * MP3-only path. Each audio packet contributes everything after its first FLV tag byte;
	 * non-audio packets and packets under 2 bytes add nothing.
	 */
	private final void writePacketPayload(HTTPStreamerApplicationContextCupertinoStreamer appContext, IHTTPStreamerCupertinoIndex currentIndex, IHTTPStreamerCupertinoIndexItem currentIndexItem, boolean vodTracking, LiveStreamPacketizerCupertinoChunk chunk, AMFPacket packet, long timecode90)
	{
		if (packet.getSize() < 2 || packet.getType() != 0x08)
			return;

		// skip the FLV audio tag header byte
		int mp3Offset = 1;
		addId3Bytes(chunk, packet.getData(), mp3Offset, packet.getSize() - mp3Offset);
	}
	
	/**
	 * Same setup as startId3Buffer, used by the AAC-only branch with addRawBytes.
	 */
	private final void startId3BufferRaw(LiveStreamPacketizerCupertinoChunk chunk)
	{
		id3Buffer = new byte[MP3BLOCKSIZE];
		id3BufferLength = 0;
	}

	private final void flushId3BufferRaw(LiveStreamPacketizerCupertinoChunk chunk)
	{
		if (id3BufferLength > 0)
			chunk.addBlock(id3Buffer, 0, this.id3BufferLength);
		id3Buffer = null;
		id3BufferLength = 0;
	}

	/**
	 * Same accumulation as addId3Bytes; the AAC-only branch writes through this one.
	 */
	private final void addRawBytes(LiveStreamPacketizerCupertinoChunk chunk, byte[] buffer, int offset, int len)
	{
		int pos = 0;
		int toCopy = 0;

		do
		{
			toCopy = len - pos;
			if (toCopy > id3Buffer.length - id3BufferLength)
				toCopy = id3Buffer.length - id3BufferLength;

			System.arraycopy(buffer, offset + pos, id3Buffer, id3BufferLength, toCopy);
			id3BufferLength += toCopy;

			pos += toCopy;
			
			if (id3BufferLength >= id3Buffer.length)
			{
				chunk.addBlock(id3Buffer, 0, id3BufferLength);
				id3Buffer = new byte[MP3BLOCKSIZE];
				id3BufferLength = 0;
			}
		}
		while (pos < len);
	}
	
	/**
	 * AAC-only path. Data packets become serialized ID3 frames inline in the raw stream. AAC
	 * frames get a 7-byte header, as in handleAMFPacket, and are appended directly without
	 * grouping or PES wrapping.
	 */
	private final void writeRawPacket(HTTPStreamerApplicationContextCupertinoStreamer appContext, IHTTPStreamerCupertinoIndex currentIndex, IHTTPStreamerCupertinoIndexItem currentIndexItem, boolean vodTracking, LiveStreamPacketizerCupertinoChunk chunk, AMFPacket packet, long timecode90)
	{
		if (packet.getSize() < 2)
			return;

		int packetType = packet.getType();

		int byte0 = packet.getFirstByte();
		int byte1 = packet.getSecondByte();

		// The listener fills the frames; they are added as raw bytes only when non-empty and
		// serialization returns data.
		if (packetType == 0x12 || packetType == 0x0F)
		{
			ID3Frames frames = new ID3Frames();
			appContext.notifyVODListenerOnFillChunkDataPacket(currentIndex, currentIndexItem, chunk, vodTracking, packet, frames);
			if (frames.getSize() > 0)
			{
				byte[] packetData = frames.serialize(true, false, 0);
				if (packetData != null)
				{
					addRawBytes(chunk, packetData, 0, packetData.length);
				}
				
			}
		}

		if (packetType == 0x08)
		{
			// Audio Packet

			// First byte of data holds the audio codec id in its upper four bits

			byte[] packetData = packet.getData();
			int packetDataLen = packet.getSize();

			// FLV audio codec ids: 10 = AAC, 2 = MP3
			int audioCodec = FLVUtils.getAudioCodec(byte0);
			// Config packets refresh aacFrame and emit nothing, so frames before the first config
			// are dropped.
			if (audioCodec == 10 && byte1 != 1)
			{
				if (byte1 == 0)
				{
					// decode from asc buffer
					aacFrame = AACUtils.decodeAACCodecConfig(packetData, 2);
				}
				return;
			}
			else if (!(audioCodec == 10 || audioCodec == 2))
				return;
			else if (audioCodec == 10 && aacFrame == null)
				return;

			if (audioCodec == 10)
			{
				// Prefix the AAC frame with a 7-byte header
				aacFrame.setSize((packetDataLen - 2) + 7);
				byte[] headerData = new byte[7];
				AACUtils.frameToDTSBuffer(aacFrame, headerData, 0);

				addRawBytes(chunk, headerData, 0, headerData.length);
				addRawBytes(chunk, packetData, 2, packetDataLen - 2);
			}
		}
	}

	public boolean isSendAudio()
	{
		return sendAudio;
	}

	/**
	 * Only the transport-stream path checks this flag; the raw audio-only forms ignore it.
	 */
	public void setSendAudio(boolean sendAudio)
	{
		this.sendAudio = sendAudio;
	}

	public int getAudioGroupCount()
	{
		return audioGroupCount;
	}

	/**
	 * Takes effect at the next fillChunk call; it is the divisor for audio grouping there.
	 */
	public void setAudioGroupCount(int audioGroupCount)
	{
		this.audioGroupCount = audioGroupCount;
	}

	public boolean isForceH264BaselineProfile()
	{
		return forceH264BaselineProfile;
	}

	/**
	 * When set, SPS NALs from packets and from the stored config are replaced by copies patched by
	 * createBlock.
	 */
	public void setForceH264BaselineProfile(boolean forceH264BaselineProfile)
	{
		this.forceH264BaselineProfile = forceH264BaselineProfile;
	}

	public int getForceAACProfile()
	{
		return forceAACProfile;
	}

	public void setForceAACProfile(int forceAACProfile)
	{
		this.forceAACProfile = forceAACProfile;
	}

}
