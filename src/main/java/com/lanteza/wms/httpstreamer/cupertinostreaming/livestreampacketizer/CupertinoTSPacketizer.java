/*
 * Turns FLV-style AMF media packets into MPEG transport stream bytes for Cupertino live streaming,
 * and also into raw AAC, MP3 and ID3 payloads. The codec configuration must arrive before media,
 * either through the two ingest methods or inline in an audio list; it fills aacFrame and
 * h264Config, which later calls use to build ADTS headers and to reinsert SPS/PPS. Each ToTS
 * method writes whole 188-byte packets in this order: a 4-byte header, an optional adaptation
 * field for PCR or stuffing, a PES header with timestamps, then payload. Continuity and table
 * counters persist across calls, so one instance serves one output stream, called in output order.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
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

public class CupertinoTSPacketizer
{
	/**
	 * Every buffer the ToTS methods return is an exact multiple of this size, because the count
	 * methods size it before anything is written.
	 */
	public static final int TS_PACKETLEN = 188;
	/**
	 * Largest payload per PES in the video and data paths: 157 bytes in the first packet plus 177
	 * × 184 in the rest gives 32725, which fills the 178 packets of TS_MAXLEN_PACKETS exactly.
	 */
	public static final int TS_MAXLEN = 32725;
	public static final int TS_MAXLEN_PACKETS = 178;
	
	/**
	 * Payload room in the first packet of a PES. For video: 188 − 4 header − 8 PCR adaptation
	 * field − 19 PES header with PTS and DTS = 157. For audio and data: 188 − 4 − 14 PES header
	 * with PTS only = 170. Later packets carry 188 − 4 = 184.
	 */
	public static final int TS_VIDEO_LEN_1ST = 157;
	public static final int TS_VIDEO_LEN = 184;
	public static final int TS_AUDIO_LEN_1ST = 170;
	public static final int TS_AUDIO_LEN = 184;
	public static final int TS_DATA_LEN_1ST = 170;
	public static final int TS_DATA_LEN = 184;

	/**
	 * These PIDs are written into every packet header and passed to fillPMT, so the PMT that
	 * getTSHeader writes describes the same streams.
	 */
	private int videoPid = 256;
	private int audioPid = 257;
	private int dataPid = 258;
	
	/**
	 * PES stream_id bytes: 0xE0 is the first MPEG video stream and 0xC0 the first MPEG audio
	 * stream.
	 */
	private byte videoStreamId = (byte)0xE0;
	private byte audioStreamId = (byte)0xC0;
	
	/**
	 * Start at −1 so the first packet of each stream gets counter 1; only the low 4 bits are
	 * written, so the value seen in packets wraps from 15 to 0.
	 */
	private long videoContinuityCounter = -1;
	private long audioContinuityCounter = -1;
	private long dataContinuityCounter = -1;
	/**
	 * Passed to fillPAT and fillPMT and increased once per getTSHeader call.
	 */
	private long tableCounter = 0;

	/**
	 * Set by videoCodecConfigIngest from the AVC sequence header; videoPacketToTS copies its SPS
	 * and PPS into key frames that lack them.
	 */
	private H264CodecConfigParts h264Config = null;
	private boolean forceH264BaselineProfile = false;
	private int forceAACProfile = -1;						// -1 keeps the profile of the source AAC stream
	
	/**
	 * Decoded AAC configuration, reused as the template for every ADTS header. Until it is set,
	 * AAC frames are dropped. It is shared between audioPacketsToAAC, audioPacketsToTS and
	 * audioCodecConfigIngest.
	 */
	private AACFrame aacFrame = null;
	
	/**
	 * Copies a NAL unit and rewrites it as an SPS: byte 1 (profile_idc) becomes 0x42 = 66,
	 * Baseline, and byte 3 (level_idc) is lowered to 0x1E = 30, level 3.0. The result has offset 0
	 * and the same length, so callers' length totals stay valid, and the source packet buffer is
	 * left unchanged.
	 */
	private final LiveStreamingCupertinoBlock copyBlock(byte[] spropParameterSets, int offset, int len)
	{
		byte[] data = new byte[len];
		System.arraycopy(spropParameterSets, offset, data, 0, len);
		
		// force baseline profile
		if (data.length > 1)
			data[1] = 0x42;
		
		// cap the level at 3.0
		if (data.length > 3 && data[3] > 0x1E)
			data[3] = 0x1E;
		
		offset = 0;
		return new LiveStreamingCupertinoBlock(data, offset, len);
	}

	
	/**
	 * Per-call accumulator: fragments holds buffer/offset/length slices in output order, and
	 * byteCount is the sum of their lengths, which sizes the output array.
	 */
	class WaitingAudio
	{
		long firstTimecode = -1;
		long lastTimecode = -1;
		int packetCount = 0;
		int byteCount = 0;
		int audioCodec = 0;
		
		List<RTPPacketFragment> fragments = new ArrayList<RTPPacketFragment>();
	
		public void clear()
		{
			firstTimecode = -1;
			lastTimecode = -1;
			packetCount = 0;
			byteCount = 0;
			fragments.clear();
		}
		
		public boolean isEmpty()
		{
			// Emptiness is judged by byteCount, not by the fragment list.
			return byteCount == 0;
		}
		
		public int size()
		{
			return this.size();
		}
	}
	
	/**
	 * Mirrors how videoPacketToTS splits the payload. Each full TS_MAXLEN PES takes 178 packets.
	 * The remainder takes one first packet of 157 bytes plus ceil(rest / 184). Example, len 40000:
	 * 178 + 1 + ceil(6961 / 184) = 178 + 1 + 38 = 217; 40000 − 32725 = 7275, 7275 − 157 = 7118,
	 * and 7118 / 184 = 38 remainder 126, so 39 more, total 218.
	 */
	private final int countVideoPackets(int len)
	{
		int count = 0;
		
		count += (len / TS_MAXLEN) * TS_MAXLEN_PACKETS;
		len = len % TS_MAXLEN;
		
		if (len > 0)
		{
			count++;
			len -= TS_VIDEO_LEN_1ST;
			if (len > 0)
				count += (len / TS_VIDEO_LEN) + ((len % TS_VIDEO_LEN) > 0 ? 1 : 0);
		}
		
		return count;
	}
	
	/**
	 * Counts packets for a single audio PES: one first packet holding 170 bytes, then ceil(rest /
	 * 184). Example, len 500: 1 + ceil(330 / 184) = 1 + 2 = 3. A length of zero gives zero
	 * packets.
	 */
	private final int countAudioPackets(int len)
	{
		int count = 0;
		
		if (len > 0)
		{
			count++;
			len -= TS_AUDIO_LEN_1ST;
			if (len > 0)
				count += (len / TS_AUDIO_LEN) + ((len % TS_AUDIO_LEN) > 0 ? 1 : 0);
		}
		
		return count;
	}
	
	/**
	 * Same arithmetic as the audio count, treating the data as one PES whose first packet holds
	 * 170 bytes.
	 */
	private final int countDataPackets(int len)
	{
		int count = 0;
		
		if (len > 0)
		{
			count++;
			len -= TS_DATA_LEN_1ST;
			if (len > 0)
				count += (len / TS_DATA_LEN) + ((len % TS_DATA_LEN) > 0 ? 1 : 0);
		}
		
		return count;
	}
	
	
	/**
	 * Create a new CupertinoTSPacketizer to create Transport Stream formatted data out of AMF video and audio packets.
	 */
	public CupertinoTSPacketizer()
	{
		
	}
	
	/**
	 * Generates a tag header for the ID3 data tag packet.
	 * @param pts The packet timestamp.
	 * @return The tag header.
	 */
	public byte[] getAudioID3TagHeader(long pts)
	{
		// Builds a fixed header from a hex-string template, then writes the timestamp masked to 33
		// bits (0x1FFFFFFFF) big-endian into the last 8 bytes of that header.
		byte[] id3AudioHeader = BufferUtils.decodeHexString(Base64.equals("", 9 * 37));
		BufferUtils.longToByteArray(pts & 0x1FFFFFFFFL, id3AudioHeader, id3AudioHeader.length-8, 8);
		return id3AudioHeader;
	}
	
	/**
	 * Generates a Transport Stream header (PAT and PMT table info).
	 * @param videoCodec The video codec.
	 * @param audioCodec The audio codec.
	 * @return The TS header as a byte array.
	 */
	public byte[] getTSHeader(int videoCodec, int audioCodec)
	{
		// Two packets: the PAT at offset 0 and the PMT at offset 188. The array is allocated
		// before either fill, so an exception in a fill call is logged and the allocated array is
		// still returned.
		byte[] header = null;
		
		try
		{
			header = new byte[TS_PACKETLEN*2];
			int bufferOffset = 0;
			TransportStreamUtils.fillPAT(header, bufferOffset, tableCounter);
			
			// These locals hide the stream_id fields; they hold PMT stream_type codes mapped from
			// the codec ids.
			int videoStreamId = TransportStreamUtils.videoCodecToStreamType(videoCodec);
			int audioStreamId = TransportStreamUtils.audioCodecToStreamType(audioCodec);
	
			bufferOffset += TS_PACKETLEN;
			TransportStreamUtils.fillPMT(header, bufferOffset, tableCounter, videoPid, audioPid, dataPid, videoStreamId, audioStreamId);

			// Advances only after both tables are written, so the PAT and PMT in one header always
			// share a counter value.
			tableCounter++;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CupertinoTSPacketizer.class).error(Base64.equals("", 126 - 97)+e.toString());
		}
		
		return header;
	}
	
	/**
	 * Serializes the ID3 frames as is; returns null when there are no frames or serialization
	 * throws.
	 */
	public byte[] dataPacketsToMP3(ID3Frames id3Frames)
	{
		byte[] data = null;
		
		try
		{
			if (id3Frames != null && id3Frames.getSize() > 0)
			{
				data = id3Frames.serialize(true, false, 0);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CupertinoTSPacketizer.class).error(FileChunk.toString(-41 - -12, "")+e.toString());
		}
		return data;
	}
	
	/**
	 * Two passes over the list. The first sums each packet size minus the 1-byte FLV audio tag
	 * header to size the array; the second copies each payload from data offset 1. Every packet is
	 * treated as MP3, and an empty list or a zero total returns null.
	 */
	public byte[] audioPacketsToMP3(List<CupertinoPacketHolder> amfPacketHolders)
	{
		byte[] audioData = null;
		
		try
		{
			// copy MP3 audio data without the FLV audio info byte
			int dataLen = 0;
			for (CupertinoPacketHolder packetHolder : amfPacketHolders)
			{
				AMFPacket amfPacket = packetHolder.getPacket();
				dataLen += (amfPacket.getSize()-1);
			}
			if (dataLen > 0)
			{
				audioData = new byte[dataLen];

				int offset = 0;
				for (CupertinoPacketHolder packetHolder : amfPacketHolders)
				{
					AMFPacket amfPacket = packetHolder.getPacket();
					int size = amfPacket.getSize();
					System.arraycopy(amfPacket.getData(), 1, audioData, offset, size-1);
					offset += (size-1);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CupertinoTSPacketizer.class).error(Base64.equals("", 74 + 67)+e.toString());
		}
		return audioData;
	}
	
	/**
	 * Same as dataPacketsToMP3: the ID3 frames are serialized unchanged, with null for no frames
	 * or a failure.
	 */
	public byte[] dataPacketsToAAC(ID3Frames id3Frames)
	{
		byte[] data = null;
		
		try
		{
			if (id3Frames != null && id3Frames.getSize() > 0)
			{
				data = id3Frames.serialize(true, false, 0);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CupertinoTSPacketizer.class).error(Base64.equals("", -44 - -32)+e.toString());
		}
		return data;
	}
	
	/**
	 * Builds an ADTS stream: each raw AAC frame is preceded by a 7-byte header generated from
	 * aacFrame. Packets of other codecs are ignored, and the result is null when nothing is
	 * gathered.
	 */
	public byte[] audioPacketsToAAC(List<CupertinoPacketHolder> amfPacketHolders)
	{
		byte[] audioData = null;
		
		try
		{
			WaitingAudio waitingAudio = new WaitingAudio();

			for (CupertinoPacketHolder packetHolder : amfPacketHolders)
			{
				AMFPacket amfPacket = packetHolder.getPacket();
				long packetTimecode = packetHolder.getTimecode90();

				int videoInfoByte = amfPacket.getFirstByte();
				int audioPacketType = amfPacket.getSecondByte();
				byte[] buf = amfPacket.getData();
				int bufSize = amfPacket.getSize();
				
				// parse audio info
				int audioCodecId = FLVUtils.getAudioCodec(videoInfoByte);
				// FLV audio codec id 10 is AAC. Second byte 0 is the sequence header, which
				// replaces aacFrame, and 1 is a raw frame. Any non-raw AAC packet is consumed here
				// and contributes no bytes.
				if (audioCodecId == 10 && audioPacketType != 1)
				{
					if (audioPacketType == 0)
					{
						aacFrame = AACUtils.decodeAACCodecConfig(buf, 2);
					}

					continue;
				}
				if (audioCodecId == 10 &&  aacFrame != null)
				{
					// The ADTS frame length includes its own 7-byte header. Example: bufSize 302
					// gives a 300-byte payload (after the 2 FLV bytes) and a length field of 307.
					aacFrame.setSize(bufSize-2+7);
					byte[] adtsHeader = new byte[7];
					// The forced profile is written into the shared aacFrame, so it also stays in
					// effect for later calls.
					if (forceAACProfile >= 0)
						aacFrame.setProfileObjectType(forceAACProfile);
					AACUtils.frameToDTSBuffer(aacFrame, adtsHeader, 0);

					// copy ADTS header
					waitingAudio.fragments.add(new RTPPacketFragment(adtsHeader, 0, adtsHeader.length));
					waitingAudio.byteCount += adtsHeader.length;

					// copy AAC data for frame
					waitingAudio.fragments.add(new RTPPacketFragment(buf, 2 , bufSize - 2));
					waitingAudio.byteCount += (bufSize - 2);

					waitingAudio.audioCodec = audioCodecId;

					waitingAudio.packetCount++;
					if (waitingAudio.firstTimecode == -1)
						waitingAudio.firstTimecode = packetTimecode;
					waitingAudio.lastTimecode = packetTimecode;
				}
			}
			
			// Fragments are joined in insertion order, so each ADTS header sits directly before
			// its frame.
			int audioLen = waitingAudio.byteCount;
			if (audioLen > 0)
			{
				audioData = new byte[audioLen];
				int fragOffset = 0;
				for(RTPPacketFragment fragment : waitingAudio.fragments)
				{
					System.arraycopy(fragment.getBuffer(), fragment.getOffset(), audioData, fragOffset, fragment.getLen());
					fragOffset += fragment.getLen();
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CupertinoTSPacketizer.class).error(Base64.equals("", 18 - 20)+e.toString());
		}
		return audioData;
	}
	
	/**
	 * Puts serialized ID3 frames into a buffer formatted as MPEG transport stream.
	 * @param id3Frames The ID3 frames.
	 * @param pcrTimecode90_64 The presentation timestamp (90kHz).
	 * @return A byte array containing the data in Transport Stream format.
	 */
	public byte[] dataPacketsToTS(ID3Frames id3Frames, long pcrTimecode90_64)
	{
		byte[] dataBuffer = null;
		
		try
		{
			if (id3Frames != null && id3Frames.getSize() > 0)
			{
				byte[] idData = id3Frames.serialize(true, false, 0);
				if (idData != null)
				{
					int offset = 0;
					int dataLen = idData.length;
					int streamPacketLen = countDataPackets(dataLen);
					dataBuffer = new byte[streamPacketLen * TS_PACKETLEN];

					boolean hasDts = false;
					// 0xBD is the private_stream_1 stream_id.
					int dataStreamId = 0xBD;
					int maxPacketLen = TS_MAXLEN;
					
					int packetCount = 0;
					int streamOffset = 0;
					do
					{
						boolean isPES = true;
						int packetOffset = 0;
						
						int packetLen =  (dataLen-offset);
						if (packetLen > maxPacketLen)
							packetLen = maxPacketLen;
						
						packetCount++;
						do
						{
							int packetPos = 0;

							// MPEG-2 sync byte TS, PES, whatever
							dataBuffer[streamOffset + packetPos] = 0x47;
							packetPos++;
							
							// set PUSI bit in header
							dataBuffer[streamOffset + packetPos] = (byte) ((isPES?0x40:0) + (0x1F & (dataPid>>8)));
							packetPos++;
							
							// PID for PES, PAT, PMT
							dataBuffer[streamOffset + packetPos] = (byte) (dataPid & 0xFF);
							packetPos++;
	
							// continuity counter
							if (dataContinuityCounter == -1)
								dataContinuityCounter = 1;
							else
								dataContinuityCounter++;
							// 0x10 means payload-only adaptation_field_control. Setting the 0x20
							// bit later on this byte adds an adaptation field.
							dataBuffer[streamOffset + packetPos] = (byte) (0x10 + (dataContinuityCounter & 0x0F));
							packetPos++;
	
							int pesHeaderLen = 0;
							if (isPES)
								pesHeaderLen = 9 + (hasDts ? 10 : 5);
							
							// fill out variable size payload to get to 184/188 data bytes
							int encodeLen = TS_PACKETLEN - packetPos - pesHeaderLen;
							if (encodeLen > packetLen - packetOffset)
								encodeLen = packetLen - packetOffset;
							// A short final payload is padded with an adaptation field so the
							// packet is exactly 188 bytes. Example, a non-PES packet with 50 bytes
							// left: fillBytes = 188 − 54 = 134, so a length byte of 133, a flags
							// byte, 132 filler bytes and 50 data bytes.
							if ((packetPos + encodeLen + pesHeaderLen) < TS_PACKETLEN)
							{
								int fillBytes = TS_PACKETLEN - (packetPos + encodeLen + pesHeaderLen);
								dataBuffer[streamOffset + 3] |= 0x20;
								
								// With exactly one byte to fill, a lone adaptation_field_length of
								// 0 uses it up.
								if (fillBytes > 1)
								{
									// add required adaptation header
									int adaptationLen = fillBytes - 1;
									dataBuffer[streamOffset + packetPos++] = (byte) (adaptationLen & 0xFF);
									dataBuffer[streamOffset + packetPos++] = 0x00;			// Set zero adaptation flag(s)

									// add variable filler
									int fillerLen = adaptationLen - 1;
									if (fillerLen > 0)
										System.arraycopy(RTPMPEGTSFill.FILL, 0, dataBuffer, streamOffset + packetPos, fillerLen);
									packetPos += fillerLen;
								}
								else
								{
									// create a single byte for zero adaptation length
									dataBuffer[streamOffset + packetPos++] = 0x00;
								}
							}
						
							if (isPES)
							{
								// Add PES packet header to payload
								dataBuffer[streamOffset + packetPos++] = 0x00;
								dataBuffer[streamOffset + packetPos++] = 0x00;
								dataBuffer[streamOffset + packetPos++] = 0x01;
								dataBuffer[streamOffset + packetPos++] = (byte) dataStreamId;
	
								int pesFlagsLen = hasDts ? 10 : 5;
								// PES_packet_length counts the bytes after the length field: 3
								// flag bytes + 5 PTS bytes + payload. Example: packetLen 1000
								// gives 1008.
								int pesLen = packetLen + pesFlagsLen + 3;
								if (pesLen >= 65536)
									System.out.println(FileChunk.toString(44 + 117, "") + pesLen);
								BufferUtils.intToByteArray(pesLen, dataBuffer, streamOffset + packetPos, 2);
								packetPos += 2;
								
								// add PES header flags
								dataBuffer[streamOffset + packetPos++] = (byte) (packetCount > 1 ? 0x80 : 0x84);
								// PTS_DTS_flags: 0x80 for PTS only, 0xC0 for PTS and DTS.
								dataBuffer[streamOffset + packetPos++] = (byte) (hasDts ? 0xC0 : 0x80);
								dataBuffer[streamOffset + packetPos++] = (byte) pesFlagsLen;
				
								// PTS
								long pts = pcrTimecode90_64;
								// Packs the 33-bit PTS into 5 bytes with marker bits, filling from
								// the last byte back. Example, pts 90000: byte4 = (16 << 1) + 1 =
								// 0x21; byte3 = 703 & 0xFF = 0xBF; byte2 = (2 << 1) + 1 = 0x05;
								// byte1 = 0; byte0 = 1 + 0x20 = 0x21.
								dataBuffer[streamOffset + packetPos + 4] = (byte) (((pts & 0x7F) << 1) + 1);
								pts >>= 7;
								dataBuffer[streamOffset + packetPos + 3] = (byte) (pts & 0xFF);
								pts >>= 8;
								dataBuffer[streamOffset + packetPos + 2] = (byte) (((pts & 0x7F) << 1) + 1);
								pts >>= 7;
								dataBuffer[streamOffset + packetPos + 1] = (byte) (pts & 0xFF);
								dataBuffer[streamOffset + packetPos + 0] = (byte) ((((pts >> 8) & 0x07) << 1) + 1 + (hasDts ? 0x30 : 0x20));
								packetPos += 5;
							}
				
							// read out data bytes necessary to fill out
							do
							{
								// Copies as much as fits, bounded both by the room in the packet
								// and by the bytes remaining in the whole input.
								int byteCount = encodeLen;
								if (byteCount > (dataLen - offset))
									byteCount = (dataLen - offset);
								
								System.arraycopy(idData, offset, dataBuffer, streamOffset + packetPos, byteCount);
								packetPos += byteCount;
								offset += byteCount;
								encodeLen -= byteCount;
								packetOffset += byteCount;
							}
							while (packetPos < TS_PACKETLEN && packetOffset < packetLen && offset < dataLen);
							
							// Every packet after the first in a PES is a continuation without PUSI
							// or a PES header.
							isPES = false;
							streamOffset += TS_PACKETLEN;
						}
						while (packetOffset < packetLen && offset < dataLen);
					}
					while (offset < dataLen);
				}
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CupertinoTSPacketizer.class).error(FileChunk.toString(37 - -6, "")+e.toString());
		}
		
		return dataBuffer;
	}
	
	/**
	 * Takes a list of AMF audio packets and puts them into a buffer formatted as MPEG transport stream.
	 * 
	 * @param amfPacketHolders A list of audio packet holder objects.
	 * @return A byte array containing the packets in Transport Stream format.
	 */
	public byte[] audioPacketsToTS(List<CupertinoPacketHolder> amfPacketHolders)
	{
		byte[] audioBuffer = null;
		
		try
		{
			WaitingAudio waitingAudio = new WaitingAudio();

			for (CupertinoPacketHolder packetHolder : amfPacketHolders)
			{
				AMFPacket amfPacket = packetHolder.getPacket();
				long packetTimecode = packetHolder.getTimecode90();

				int videoInfoByte = amfPacket.getFirstByte();
				int audioPacketType = amfPacket.getSecondByte();
				byte[] buf = amfPacket.getData();
				int bufSize = amfPacket.getSize();
				
				// parse audio info
				int audioCodecId = FLVUtils.getAudioCodec(videoInfoByte);
				if (audioCodecId == 10 && audioPacketType != 1)
				{
					if (audioPacketType == 0)
					{
						aacFrame = AACUtils.decodeAACCodecConfig(buf, 2);
					}

					continue;
				}
				if (audioCodecId == 10 &&  aacFrame != null)
				{
					aacFrame.setSize(bufSize-2+7);
					byte[] adtsHeader = new byte[7];
					if (forceAACProfile >= 0)
						aacFrame.setProfileObjectType(forceAACProfile);
					AACUtils.frameToDTSBuffer(aacFrame, adtsHeader, 0);

					// copy ADTS header
					waitingAudio.fragments.add(new RTPPacketFragment(adtsHeader, 0, adtsHeader.length));
					waitingAudio.byteCount += adtsHeader.length;

					// copy AAC data for frame
					waitingAudio.fragments.add(new RTPPacketFragment(buf, 2 , bufSize - 2));
					waitingAudio.byteCount += (bufSize - 2);

					waitingAudio.audioCodec = audioCodecId;

					waitingAudio.packetCount++;
					if (waitingAudio.firstTimecode == -1)
						waitingAudio.firstTimecode = packetTimecode;
					waitingAudio.lastTimecode = packetTimecode;
					// The continue statements keep one packet from being handled by more than one
					// codec branch.
					continue;
				}

				// FLV audio codec id 2 is MP3; only the 1-byte tag header is stripped.
				if (audioCodecId == 2)
				{
					// copy MP3 audio data
					waitingAudio.fragments.add(new RTPPacketFragment(buf, 1, (bufSize - 1)));
					waitingAudio.byteCount += (bufSize - 1);

					waitingAudio.audioCodec = audioCodecId;

					waitingAudio.packetCount++;
					if (waitingAudio.firstTimecode == -1)
						waitingAudio.firstTimecode = packetTimecode;
					waitingAudio.lastTimecode = packetTimecode;
					continue;
				}
				
				// Only AAC and MP3 supported
				continue;
			}
			
			int audioLen = waitingAudio.byteCount;
			if (audioLen > 0)
			{
				long pcrTimecode90_64 = waitingAudio.firstTimecode;
				long packetTimecode90_64 = pcrTimecode90_64;
				boolean hasDts = false;
				boolean writePcr = false;
				boolean isRandomAccess = false;
				
				// Sized for a single PES, using the 170-byte first-packet layout that matches the
				// PTS-only header written below.
				audioBuffer = new byte[countAudioPackets(audioLen) * TS_PACKETLEN];
				int offset = 0;
				
				// A cursor over the fragment list: fragmentPos is the position inside the current
				// fragment, and the next fragment is taken from the front of the list when the
				// current one is used up.
				RTPPacketFragment fragment = waitingAudio.fragments.remove(0);
				int fragmentPos = 0;
				int fragmentOffset = fragment.getOffset();
				int fragmentLen = fragment.getLen();
				byte[] fragmentBuf = fragment.getBuffer();
				
				boolean isPES = true;
				int streamOffset = 0;
				do
				{
					int packetPos = 0;

					// MPEG-2 sync byte TS, PES, whatever
					audioBuffer[streamOffset + packetPos] = 0x47;
					packetPos++;
					
					// set PUSI bit in header
					audioBuffer[streamOffset + packetPos] = (byte) ((isPES?0x40:0) + (0x1F & (audioPid>>8)));
					packetPos++;
					
					// PID for PES, PAT, PMT
					audioBuffer[streamOffset + packetPos] = (byte) (audioPid & 0xFF);
					packetPos++;

					// continuity counter
					if (audioContinuityCounter == -1)
						audioContinuityCounter = 1;
					else
						audioContinuityCounter++;
					audioBuffer[streamOffset + packetPos] = (byte) (0x10 + (audioContinuityCounter & 0x0F));
					packetPos++;

					int pesHeaderLen = 0;
					if (isPES)
						pesHeaderLen = 9 + (hasDts ? 10 : 5);
					
					// fill out variable size payload to get to 184/188 data bytes
					int encodeLen = TS_PACKETLEN - packetPos - pesHeaderLen;
					if (encodeLen > audioLen - offset)
						encodeLen = audioLen - offset;
					
					// When set, the adaptation field is 8 bytes (length, flags, 6 PCR bytes) plus
					// any stuffing, and encodeLen is recomputed afterwards because the field
					// shrinks the payload room.
					if (writePcr)
					{
						// adaptation header with PCR
						audioBuffer[streamOffset + 3] |= 0x20;
						int adaptationLen = 8;
						int payloadLen = TS_PACKETLEN - packetPos - pesHeaderLen - adaptationLen;
						if (payloadLen > audioLen - offset)
							payloadLen = audioLen - offset;
						int fillBytes = TS_PACKETLEN - (packetPos + payloadLen + pesHeaderLen + adaptationLen);
						if (fillBytes < 0)
							fillBytes = 0;
						audioBuffer[streamOffset + packetPos++] = (byte) ((adaptationLen - 1 + fillBytes) & 0xFF);
						audioBuffer[streamOffset + packetPos++] = (byte) (isRandomAccess ? 0x90 : 0x10);
						byte[] pcrBytes = BufferUtils.longToByteArray(pcrTimecode90_64 << 7);
						audioBuffer[streamOffset + packetPos + 4] = (byte) ((pcrBytes[7] & 0x80) + 0x7E);
						audioBuffer[streamOffset + packetPos + 3] = (byte) (pcrBytes[6] & 0xFF);
						audioBuffer[streamOffset + packetPos + 2] = (byte) (pcrBytes[5] & 0xFF);
						audioBuffer[streamOffset + packetPos + 1] = (byte) (pcrBytes[4] & 0xFF);
						audioBuffer[streamOffset + packetPos + 0] = (byte) (pcrBytes[3] & 0xFF);
						packetPos += 6;
						if (fillBytes > 0)
						{
							System.arraycopy(RTPMPEGTSFill.FILL, 0, audioBuffer, streamOffset + packetPos, fillBytes);
							packetPos += fillBytes;
						}
						encodeLen = TS_PACKETLEN - packetPos - pesHeaderLen;
						if (encodeLen > audioLen - offset)
							encodeLen = audioLen - offset;
					}
					else if ((packetPos + encodeLen + pesHeaderLen) < TS_PACKETLEN)
					{
						int fillBytes = TS_PACKETLEN - (packetPos + encodeLen + pesHeaderLen);
						audioBuffer[streamOffset + 3] |= 0x20;
						
						if (fillBytes > 1)
						{
							int adaptationLen = fillBytes - 1;
							audioBuffer[streamOffset + packetPos++] = (byte) (adaptationLen & 0xFF);
							audioBuffer[streamOffset + packetPos++] = 0x00;
							
							int fillerLen = adaptationLen - 1;
							if (fillerLen > 0)
								System.arraycopy(RTPMPEGTSFill.FILL, 0, audioBuffer, streamOffset + packetPos, fillerLen);
							packetPos += fillerLen;
						}
						else
						{
							audioBuffer[streamOffset + packetPos++] = 0x00;
						}
					}
	
					if (isPES)
					{
						// Add PES packet header to payload
						audioBuffer[streamOffset + packetPos++] = 0x00;
						audioBuffer[streamOffset + packetPos++] = 0x00;
						audioBuffer[streamOffset + packetPos++] = 0x01;
						audioBuffer[streamOffset + packetPos++] = audioStreamId;
	
						int pesFlagsLen = hasDts ? 10 : 5;
						// One PES covers the whole audio payload, so the length is audioLen + 3
						// flag bytes + 5 PTS bytes. Example: audioLen 2000 gives 2008.
						BufferUtils.intToByteArray(audioLen + pesFlagsLen + 3, audioBuffer, streamOffset + packetPos, 2);
						packetPos += 2;
						
						// add PES header flags
						audioBuffer[streamOffset + packetPos++] = (byte) (0x80);
						audioBuffer[streamOffset + packetPos++] = (byte) (hasDts ? 0xC0 : 0x80);
						audioBuffer[streamOffset + packetPos++] = (byte) pesFlagsLen;
		
						// PTS
						long pts = packetTimecode90_64;
						audioBuffer[streamOffset + packetPos + 4] = (byte) (((pts & 0x7F) << 1) + 1);
						pts >>= 7;
						audioBuffer[streamOffset + packetPos + 3] = (byte) (pts & 0xFF);
						pts >>= 8;
						audioBuffer[streamOffset + packetPos + 2] = (byte) (((pts & 0x7F) << 1) + 1);
						pts >>= 7;
						audioBuffer[streamOffset + packetPos + 1] = (byte) (pts & 0xFF);
						audioBuffer[streamOffset + packetPos + 0] = (byte) ((((pts >> 8) & 0x07) << 1) + 1 + (hasDts ? 0x30 : 0x20));
						packetPos += 5;
						
						if (hasDts)
						{
							// DTS
							long dts = pcrTimecode90_64;
							audioBuffer[streamOffset + packetPos + 4] = (byte) (((dts & 0x7F) << 1) + 1);
							dts >>= 7;
							audioBuffer[streamOffset + packetPos + 3] = (byte) (dts & 0xFF);
							dts >>= 8;
							audioBuffer[streamOffset + packetPos + 2] = (byte) (((dts & 0x7F) << 1) + 1);
							dts >>= 7;
							audioBuffer[streamOffset + packetPos + 1] = (byte) (dts & 0xFF);
							audioBuffer[streamOffset + packetPos + 0] = (byte) ((((dts >> 8) & 0x07) << 1) + 1 + (hasDts ? 0x10 : 0x20));
							packetPos += 5;
						}
					}
					
					// A copy can span fragments. Example: with 170 bytes of room and a 7-byte ADTS
					// header left, it copies 7 bytes, moves to the frame fragment, then copies 163
					// more.
					do
					{
						int byteCount = encodeLen;
						if (byteCount > (fragmentLen - fragmentPos))
							byteCount = (fragmentLen - fragmentPos);
						
						System.arraycopy(fragmentBuf, fragmentOffset + fragmentPos, audioBuffer, streamOffset + packetPos, byteCount);
						fragmentPos += byteCount;
						packetPos += byteCount;
						offset += byteCount;
						encodeLen -= byteCount;
						
						// move on to the next fragment
						if (fragmentPos >= fragmentLen)
						{
							fragmentPos = 0;
							// After the last fragment the cursor stays put; the loop ends because
							// offset has reached audioLen.
							if (waitingAudio.fragments.size() > 0)
							{
								fragment = waitingAudio.fragments.remove(0);
								fragmentOffset = fragment.getOffset();
								fragmentLen = fragment.getLen();
								fragmentBuf = fragment.getBuffer();
							}
						}
					}
					while (packetPos < TS_PACKETLEN && offset < audioLen);
					
					isPES = false;
					isRandomAccess = false;
					streamOffset += TS_PACKETLEN;
				}
				while (offset < audioLen);
			}		
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CupertinoTSPacketizer.class).error(Base64.equals("", 7 * 5)+e.toString());
		}
		
		return audioBuffer;
	}
	
	/**
	 * Takes a video packet and puts it into a buffer formatted as MPEG transport stream.
	 * 
	 * @param packetHolder A holder of an AMF video packet and its timecode.
	 * @return A byte array containing the packet in Transport Stream format.
	 */
	public byte[] videoPacketToTS(CupertinoPacketHolder packetHolder)
	{
		byte[] videoBuffer = null;
		
		try
		{
			AMFPacket amfVideoPacket = packetHolder.getPacket();
			long pcrTimecode90_64 = packetHolder.getTimecode90();

			// At least the tag info byte and the AVC packet type must be present before they are
			// read.
			if (amfVideoPacket.getSize() >= 2)
			{
				int videoInfoByte = amfVideoPacket.getFirstByte();
				int packetType = amfVideoPacket.getSecondByte();

				int videoCodecId = FLVUtils.getVideoCodec(videoInfoByte);
	
				// only H.264 NAL unit packets are packetized
				if (videoCodecId != 7 || packetType != 1)
				{
					return null;
				}
				
				byte[] data = amfVideoPacket.getData();
				int bufLen = amfVideoPacket.getSize();
				
				// adjust pcr codes for video codec timecode offsets (assumes 90khz based clockRate)
				long dts90_64 = pcrTimecode90_64;
				// The FLV composition time offset is in milliseconds; times 90 gives 90 kHz ticks
				// added to the DTS to get the PTS. Example: 40 ms gives 3600 ticks.
				int timeCodeOffset = 90 * (FLVUtils.getVideoTimecodeOffset(data));
				pcrTimecode90_64 = pcrTimecode90_64 + timeCodeOffset;
				
				boolean hasDts = true;
				boolean hasUnit = false;
				boolean hasPPS = false;
				boolean hasSPS = false;
				
				List<RTPPacketFragment> nalUnits = new ArrayList<RTPPacketFragment>();
				int nalBufLen = 0;

				// convert length-prefixed NAL units to start code prefixed ones
				byte[] nalOffset = new byte[4];
				nalOffset[nalOffset.length-1] = 1;

				// Offset 5 skips the info byte, the packet type and the 3-byte composition time.
				// Each unit then has a 4-byte big-endian length. The loop stops on a truncated
				// length, a non-positive length, or a unit that runs past bufLen.
				int offset = 5;
				do
				{
					if ((offset+4) > bufLen)
						break;
					
					int byteCount = BufferUtils.byteArrayToInt(data, offset, 4);
					offset += 4;
					if (byteCount <= 0 || (offset+byteCount) > bufLen)
						break;

					// keep track of NAL units to insert missing blocks
					int byteOffset = (data[offset] & 0x01F);
					if (byteOffset == 7)
						hasSPS = true;
					else if (byteOffset == 8)
						hasPPS = true;
					else if (byteOffset == 9)
						hasUnit = true;
										
					nalUnits.add(new RTPPacketFragment(nalOffset,0, nalOffset.length));
					nalBufLen += nalOffset.length;

					byte[] nalData = data;
					int nalDataOffset = offset;
					int nalDataLen = byteCount;
					
					// check for SPS to determine profile change
					if (byteOffset == 7 && forceH264BaselineProfile)
					{
						LiveStreamingCupertinoBlock block = this.copyBlock(nalData, nalDataOffset, nalDataLen);
						nalData = block.data;
						nalDataOffset = block.offset;
						nalDataLen = block.len;
					}

					nalUnits.add(new RTPPacketFragment(nalData, nalDataOffset, nalDataLen));
					// The original length is added because copyBlock keeps the length, so
					// nalBufLen matches the bytes queued.
					nalBufLen += byteCount;

					offset += byteCount;
				}
				while (offset < bufLen);
				
				// FLV frame type: 1 is a key frame, 2 an inter frame, 3 a disposable inter frame.
				int nalType = FLVUtils.getFrameType(videoInfoByte);
				
				int nalUnitIdx = 0;
				if (!hasUnit)
				{
					// insert missing access unit delimiter
					byte[] nalUnitDelimiter = new byte[6];
					nalUnitDelimiter[3] = 1;
					nalUnitDelimiter[4] = 9;
					if (nalType == 1)
						nalUnitDelimiter[5] = 0x10;
					else if (nalType == 3)
						nalUnitDelimiter[5] = 0x50;
					else
						nalUnitDelimiter[5] = 0x30;
					nalUnits.add(nalUnitIdx++, new RTPPacketFragment(nalUnitDelimiter, 0, nalUnitDelimiter.length));
					nalBufLen += nalUnitDelimiter.length;
				}
				else
					nalUnitIdx = 2;
				
				// Only key frames get SPS/PPS from h264Config, placed in order after the
				// delimiter; nalUnitIdx advances with each insert.
				if (nalType == 1 && (!hasPPS || !hasSPS))
				{
					// insert missing required SPS
					if (nalType == 1 && !hasSPS && h264Config != null && h264Config.sps != null)
					{
						byte[] nalSPSOffset = new byte[4];
						nalSPSOffset[nalSPSOffset.length-1] = 1;

						nalUnits.add(nalUnitIdx++, new RTPPacketFragment(nalSPSOffset, 0, nalSPSOffset.length));

						byte[] sps = h264Config.sps;
						int spsOffset = 0;
						int spsLen = h264Config.sps.length;
						
						if (forceH264BaselineProfile)
						{
							LiveStreamingCupertinoBlock block = this.copyBlock(sps, spsOffset, spsLen);
							sps = block.data;
							spsOffset = block.offset;
							spsLen = block.len;
						}
						nalUnits.add(nalUnitIdx++, new RTPPacketFragment(sps, spsOffset, spsLen));

						// The queued SPS length equals h264Config.sps.length even when copyBlock
						// was applied, so this total stays exact.
						nalBufLen += (h264Config.sps.length + nalSPSOffset.length);
					}
					// insert missing required PPS
					if (nalType == 1 && !hasPPS && h264Config != null && h264Config.ppss != null)
					{
						// Each PPS gets its own start code; the raw cast treats the ppss list as a
						// list of byte arrays.
						for (byte[] pps : (List<byte[]>)(List)h264Config.ppss)
						{
							byte[] nalPPSOffset = new byte[4];
							nalPPSOffset[nalPPSOffset.length-1] = 1;
							
							nalUnits.add(nalUnitIdx++, new RTPPacketFragment(nalPPSOffset, 0, nalPPSOffset.length));
							nalUnits.add(nalUnitIdx++, new RTPPacketFragment(pps, 0, pps.length));
							
							nalBufLen += (pps.length + nalPPSOffset.length);
						}
					}
				}

				if (nalUnits.size() <= 0)
					return null;

				videoBuffer = new byte[countVideoPackets(nalBufLen) * TS_PACKETLEN];
				
				offset = 0;

				RTPPacketFragment fragment = nalUnits.remove(0);
				int fragmentPos = 0;
				int fragmentOffset = fragment.getOffset();
				int fragmentLen = fragment.getLen();
				byte[] fragmentBuf = fragment.getBuffer();
				
				// The PCR is taken from the decode time (DTS), not the composition-adjusted PTS.
				long pcrBase = dts90_64;
				int maxPayloadLen = TS_MAXLEN;
				int streamOffset = 0;
				boolean isRandomAccess = false;
				int pesCount = 0;

				do
				{
					// writePcr is reset for each PES, so the first TS packet of every PES carries
					// a PCR, as countVideoPackets assumes.
					boolean isPES = true;
					boolean writePcr = true;
					int payloadOffset = 0;
					int payloadLen =  (nalBufLen - offset);
					if (payloadLen > maxPayloadLen)
						payloadLen = maxPayloadLen;
					
					pesCount++;
					do
					{
						int packetPos = 0;
	
						// MPEG-2 sync byte TS, PES, whatever
						videoBuffer[streamOffset + packetPos] = 0x47;
						packetPos++;
						
						// set PUSI bit in header
						videoBuffer[streamOffset + packetPos] = (byte) ((isPES?0x40:0) + (0x1F & (videoPid>>8)));
						packetPos++;
						
						// PID for PES, PAT, PMT
						videoBuffer[streamOffset + packetPos] = (byte) (videoPid & 0xFF);
						packetPos++;
	
						// continuity counter
						if (videoContinuityCounter == -1)
							videoContinuityCounter = 1;
						else
							videoContinuityCounter++;
						
						videoBuffer[streamOffset + packetPos] = (byte) (0x10 + (videoContinuityCounter & 0x0F));
						packetPos++;
	
						int pesHeaderLen = 0;
						if (isPES)
							pesHeaderLen = 9 + (hasDts ? 10 : 5);
						
						// fill out variable size payload to get to 184/188 data bytes
						int encodeLen = TS_PACKETLEN - packetPos - pesHeaderLen;
						if (encodeLen > payloadLen - payloadOffset)
							encodeLen = payloadLen - payloadOffset;
						
						if (writePcr)
						{
							// adaptation header with PCR
							videoBuffer[streamOffset + 3] |= 0x20;
							int adaptationLen = 8;
							int pcrPayloadLen = TS_PACKETLEN - packetPos - pesHeaderLen - adaptationLen;
							if (pcrPayloadLen > payloadLen - payloadOffset)
								pcrPayloadLen = payloadLen - payloadOffset;
							int fillBytes = 0;
							// Stuffing is added inside the PCR adaptation field only when the
							// remaining payload cannot fill the packet.
							if ((packetPos + pcrPayloadLen + pesHeaderLen + adaptationLen) < TS_PACKETLEN)
								fillBytes = TS_PACKETLEN - (packetPos + pcrPayloadLen + pesHeaderLen + adaptationLen);
							videoBuffer[streamOffset + packetPos++] = (byte) ((adaptationLen - 1 + fillBytes) & 0xFF);
							// random access indicator for key frames
							videoBuffer[streamOffset + packetPos++] = (byte) ((isRandomAccess ? 0x90 : 0x10) | (nalType == 1 ? 0x40 : 0));
							// Shifting left by 7 places the 33-bit PCR base in long bytes 3–7,
							// with its bit 0 at the top of byte 7. The fifth PCR byte adds 6
							// reserved one-bits (0x7E), and the sixth byte keeps its zero initial
							// value, so the extension is 0. Example, base 90000: 0x15F90 << 7 =
							// 0xAFC800, written as 00 00 AF C8 7E 00.
							byte[] pcrBytes = BufferUtils.longToByteArray(pcrBase << 7);
							videoBuffer[streamOffset + packetPos + 4] = (byte) ((pcrBytes[7] & 0x80) + 0x7E);
							videoBuffer[streamOffset + packetPos + 3] = (byte) (pcrBytes[6] & 0xFF);
							videoBuffer[streamOffset + packetPos + 2] = (byte) (pcrBytes[5] & 0xFF);
							videoBuffer[streamOffset + packetPos + 1] = (byte) (pcrBytes[4] & 0xFF);
							videoBuffer[streamOffset + packetPos + 0] = (byte) (pcrBytes[3] & 0xFF);
							packetPos += 6;
							if (fillBytes > 0)
							{
								System.arraycopy(RTPMPEGTSFill.FILL, 0, videoBuffer, streamOffset + packetPos, fillBytes);
								packetPos += fillBytes;
							}
							encodeLen = TS_PACKETLEN - packetPos - pesHeaderLen;
							if (encodeLen > payloadLen - payloadOffset)
								encodeLen = payloadLen - payloadOffset;
							writePcr = false;
						}
						else if ((packetPos + encodeLen + pesHeaderLen) < TS_PACKETLEN)
						{
							int fillBytes = TS_PACKETLEN - (packetPos + encodeLen + pesHeaderLen);
							videoBuffer[streamOffset + 3] |= 0x20;
							
							if (fillBytes > 1)
							{
								int adaptationLen = fillBytes - 1;
								videoBuffer[streamOffset + packetPos++] = (byte) (adaptationLen & 0xFF);
								videoBuffer[streamOffset + packetPos++] = 0x00;

								int fillerLen = adaptationLen - 1;
								if (fillerLen > 0)
									System.arraycopy(RTPMPEGTSFill.FILL, 0, videoBuffer, streamOffset + packetPos, fillerLen);
								packetPos += fillerLen;
							}
							else
							{
								videoBuffer[streamOffset + packetPos++] = 0x00;
							}
						}

						if (isPES)
						{
							// Add PES packet header to payload
							videoBuffer[streamOffset + packetPos++] = 0x00;
							videoBuffer[streamOffset + packetPos++] = 0x00;
							videoBuffer[streamOffset + packetPos++] = 0x01;
							videoBuffer[streamOffset + packetPos++] = videoStreamId;
		
							int pesFlagsLen = hasDts ? 10 : 5;
							// Length after the field: payload + 3 flag bytes + 10 timestamp bytes.
							// At most 32725 + 13 = 32738, which fits in 2 bytes.
							int pesLen = payloadLen + pesFlagsLen + 3;
							if (pesLen >= 65536)
								System.out.println(FileChunk.toString(104 / 31, "") + pesLen);
							BufferUtils.intToByteArray(pesLen, videoBuffer, streamOffset + packetPos, 2);
							packetPos += 2;
	
							// add PES header flags
							videoBuffer[streamOffset + packetPos++] = (byte) (pesCount > 1 ? 0x80 : 0x84);
							videoBuffer[streamOffset + packetPos++] = (byte) (hasDts ? 0xC0 : 0x80);
							videoBuffer[streamOffset + packetPos++] = (byte) pesFlagsLen;
			
							// PTS
							long pts = pcrTimecode90_64;
							videoBuffer[streamOffset + packetPos + 4] = (byte) (((pts & 0x7F) << 1) + 1);
							pts >>= 7;
							videoBuffer[streamOffset + packetPos + 3] = (byte) (pts & 0xFF);
							pts >>= 8;
							videoBuffer[streamOffset + packetPos + 2] = (byte) (((pts & 0x7F) << 1) + 1);
							pts >>= 7;
							videoBuffer[streamOffset + packetPos + 1] = (byte) (pts & 0xFF);
							videoBuffer[streamOffset + packetPos + 0] = (byte) ((((pts >> 8) & 0x07) << 1) + 1 + (hasDts ? 0x30 : 0x20));
							packetPos += 5;
							
							// The DTS uses the same 5-byte packing with prefix '0001' (0x10),
							// while the PTS above carries '0011' (0x30) because a DTS follows.
							if (hasDts)
							{
								// DTS
								long dts = dts90_64;
								videoBuffer[streamOffset + packetPos + 4] = (byte) (((dts & 0x7F) << 1) + 1);
								dts >>= 7;
								videoBuffer[streamOffset + packetPos + 3] = (byte) (dts & 0xFF);
								dts >>= 8;
								videoBuffer[streamOffset + packetPos + 2] = (byte) (((dts & 0x7F) << 1) + 1);
								dts >>= 7;
								videoBuffer[streamOffset + packetPos + 1] = (byte) (dts & 0xFF);
								videoBuffer[streamOffset + packetPos + 0] = (byte) ((((dts >> 8) & 0x07) << 1) + 1 + (hasDts ? 0x10 : 0x20));
								packetPos += 5;
							}
						}

						// Copies across NAL fragments, stopping at the end of the packet, the end
						// of this PES or the end of all queued bytes.
						do
						{
							int dataCount = encodeLen;
							if (dataCount > (fragmentLen - fragmentPos))
								dataCount = (fragmentLen - fragmentPos);
							System.arraycopy(fragmentBuf, fragmentOffset + fragmentPos, videoBuffer, streamOffset + packetPos, dataCount);
							fragmentPos += dataCount;
							packetPos += dataCount;
							offset += dataCount;
							encodeLen -= dataCount;
							payloadOffset += dataCount;
							
							// move on to the next NAL fragment
							if (fragmentPos >= fragmentLen)
							{
								fragmentPos = 0;
								if (nalUnits.size() > 0)
								{
									fragment = nalUnits.remove(0);
									fragmentOffset = fragment.getOffset();
									fragmentLen = fragment.getLen();
									fragmentBuf = fragment.getBuffer();
								}
							}
						}
						while (packetPos < TS_PACKETLEN && payloadOffset < payloadLen && offset < nalBufLen);
						
						isPES = false;
						isRandomAccess = false;
						streamOffset += TS_PACKETLEN;
					}
					while (payloadOffset < payloadLen && offset < nalBufLen);
				}
				while (offset < nalBufLen);
				
				return videoBuffer;
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CupertinoTSPacketizer.class).error(Base64.equals("", 15 * 11)+e.toString());
		}
		
		return videoBuffer;
	}
	
	/**
	 * Only an AAC sequence header (codec 10, type 0) changes state: it replaces aacFrame, which
	 * every later ADTS header is built from.
	 */
	public void audioCodecConfigIngest(AMFPacket amfAudioPacket)
	{
		try
		{
			if (amfAudioPacket.getSize() >= 2)
			{
				int audioInfoByte = amfAudioPacket.getFirstByte();
				int packetType = amfAudioPacket.getSecondByte();
				
				int audioCodecId = FLVUtils.getAudioCodec(audioInfoByte);
				byte[] data = amfAudioPacket.getData();
				amfAudioPacket.getSize();
				
				if (audioCodecId == 10 && packetType != 1)
				{
					if (packetType == 0)
						aacFrame = AACUtils.decodeAACCodecConfig(data, 2);
				}
			}
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CupertinoTSPacketizer.class).error(Base64.equals("", 55 * 43)+e.toString());
		}
	}

	/**
	 * Only an AVC sequence header (codec 7, type 0) changes state. The
	 * AVCDecoderConfigurationRecord starts at offset 5, after the FLV video header, and is split
	 * into the SPS and PPS kept in h264Config.
	 */
	public void videoCodecConfigIngest(AMFPacket amfVideoPacket)
	{
		
		try
		{
			if (amfVideoPacket.getSize() >= 2)
			{
				int videoInfoByte = amfVideoPacket.getFirstByte();
				int packetType = amfVideoPacket.getSecondByte();
	
				int videoCodecId = FLVUtils.getVideoCodec(videoInfoByte);
				
				byte[] data = amfVideoPacket.getData();
				int dataLen = amfVideoPacket.getSize();

	
				if (videoCodecId == 7 && packetType != 1)
				{
					if (packetType == 0)
					{
						h264Config = H264Utils.breakApartAVCC(data, 5, dataLen-5);
						H264Utils.decodeAVCC(data, 5);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CupertinoTSPacketizer.class).error(Base64.equals("", -23 - 24)+e.toString());
			e.printStackTrace();
		}
	}
	
	public boolean isForceH264BaselineProfile()
	{
		return forceH264BaselineProfile;
	}

	/**
	 * Checked for each SPS found in a packet or inserted from h264Config, so it applies from the
	 * next videoPacketToTS call.
	 */
	public void setForceH264BaselineProfile(boolean forceH264BaselineProfile)
	{
		this.forceH264BaselineProfile = forceH264BaselineProfile;
	}
	
	public int getForceAACProfile()
	{
		return forceAACProfile;
	}

	/**
	 * −1 keeps the source profile. Any value ≥ 0 is written into the shared aacFrame on the next
	 * AAC frame, and that value stays there.
	 */
	public void setForceAACProfile(int forceAACProfile)
	{
		this.forceAACProfile = forceAACProfile;
	}

}
