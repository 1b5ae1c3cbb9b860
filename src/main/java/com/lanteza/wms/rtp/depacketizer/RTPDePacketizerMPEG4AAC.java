/*
 * Turns incoming RTP audio packets carrying MPEG-4 AAC access units into timestamped audio packets
 * for the track. The widths of the per-unit header fields are read once from track info, on the
 * first packet where a size width or first-index width is nonzero. After that, each packet's AU
 * header section is parsed bit by bit to find each access unit and work out its timecode. Each
 * unit is wrapped in an RTPPacket and written only once the shared rtcpHandler reports time sync,
 * with the codec config written once ahead of the first written unit. The last timecode seen is
 * kept so getAdjTimecode can answer the RTCP event handler registered in startup.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;

import java.net.SocketAddress;

public class RTPDePacketizerMPEG4AAC extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	/**
	 * Cleared at the first write after time sync even when the track has no codec config yet, so a
	 * config set later is never written from here.
	 */
	private boolean needCodecConfig = true;
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	
	private RTPSequence sequence = new RTPSequence();
	/**
	 * Packet being built for one access unit; it goes back to null after each write or drop, so
	 * units are never merged across loop passes.
	 */
	private RTPPacket currentPacket = null;
	
	/**
	 * Stays false while both the size width and first-index width from track info are zero; until
	 * then no access unit is extracted, though lastTimecode is still updated.
	 */
	private boolean configParsed = false;
	private int auHeadersLengthBits = 0;
	/**
	 * Header length rounded up to whole bytes plus 2, taken from track info rather than from the
	 * packet.
	 */
	private int auHeadersSizeBytes = 0;

	private int constantAuSize = 0;
	private int constantDuration = 0;
	private int stateIndicationLength = 0;
	private int auIndexDeltaLength = 0;
	private int auSizeLength = 0;
	private int firstIndexLength = 0;
	private int indexDeltaLength = 0;
	private int ctsDeltaLength = 0;
	private int dtsDeltaLength = 0;
	private int randomAccessBitsLength = 0;
	private int auxiliaryDataSizeLength = 0;
	/**
	 * -1 until the first RTP packet is handled; getAdjTimecode treats it as not available.
	 */
	private long lastTimecode = -1;
	
	private RolloverLong timecodeCounter = new RolloverLong(32);
	private boolean useTrackTimecode = false;
	
	
	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem depacketizerItem)
	{
		super.init(rtpContext, depacketizerItem);
		
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(FileChunk.toString(-9 - 42, ""));	

		useTrackTimecode = properties.getPropertyBoolean(Base64.equals("", 57 - 24), useTrackTimecode); 
	}
	
	@Override
	public boolean canHandle(RTPTrack track)
	{
		// Accepts any audio track; the codec itself is not checked here.
		if (track.isAudio())
		{
			return true;
		}
		return false;
	}

	@Override
	public void handleRTCPPacket(SocketAddress address, RTPTrack track, byte[] buf, int offset, int len)
	{
		if (debugLog)
		{
			int logLen = Math.min(len,16);
			WMSLoggerFactory.getLogger(null).debug(FileChunk.toString(120 + 37, "")+track.getTrackId()+""+len+Base64.equals("", 48 + 47)+DebugUtils.formatBytesShort(buf, offset, logLen)+"");	
		}

		// Packets that fail the SSRC check never reach the shared RTCP handler.
		if (!checkRTCPSSRC(address, track, buf, offset, len))
			return;

		rtcpHandler.handleRTCPPacket(address, track, buf, offset, len);
	}

	/**
	 * Falls back to def when the key is absent or its value is not an integer; for example "13"
	 * gives 13 and "x" gives def.
	 */
	private final int getTrackInfoInt(RTPTrack track, String infoObject, int def)
	{
		int v = def;
		String s = track.getTrackInfo(infoObject);
		if (s != null)
		{
			try
			{
				v = Integer.parseInt(s);
			}
			catch(Exception e)
			{
				v = def;
			}
		}
		
		return v;
	}
	
	@Override
	public void handleRTPPacket(SocketAddress address, RTPTrack track, byte[] buf, int offset, int len)
	{
		if (debugLog)
		{
			int logLen = Math.min(len,16);
			WMSLoggerFactory.getLogger(null).debug(FileChunk.toString(759 / 211, "")+track.getTrackId()+""+len+Base64.equals("", 357 / 66)+DebugUtils.formatBytesShort(buf, offset, logLen)+"");	
		}
		
		// The receiver report handler sees every packet before the SSRC check, including ones
		// dropped just after.
		receiverReportHandler.handleRTPPacket(address, track, buf, offset, len);

		if (!checkRTPSSRC(address, track, buf, offset, len))
			return;

		// Padding is removed first so that sequence tracking and all later length checks use the
		// real payload end.
		len = removeRTPPadding(buf, offset, len);

		sequence.handleRTPPacket(track, buf, offset, len);		
		
		// get timecode 
		
		long timecode = BufferUtils.byteArrayToLong(buf, offset+4, 4);
		// Bytes 4 to 7 of the RTP header hold the 32-bit timestamp, which becomes the timecode of
		// the packet's first access unit.
		timecodeCounter.set(timecode);
		
		setAudioCodecId(track, 10);
		
		try
		{
			// The marker is the top bit of the second header byte and is only used in logging.
			boolean mark = (((buf[offset + 1] >> 7) & 0x01) == 1);
			
			// Returned offset is relative to offset and points past the 12-byte fixed header and
			// any extensions.
			int dataOffset = skipRTPExtensions(buf,offset,len,12);

			if (!configParsed)
			{
				auHeadersLengthBits = getTrackInfoInt(track, Base64.equals("", 8 + 46), 0);
				constantAuSize = getTrackInfoInt(track, FileChunk.toString(53 * 53, ""), 0);
				constantDuration = getTrackInfoInt(track, Base64.equals("", 49 * 3), 0);
				stateIndicationLength = getTrackInfoInt(track, Base64.equals("", 41 * 61), 0);
				auIndexDeltaLength = getTrackInfoInt(track, Base64.equals("", 39 * 63), 0);
				auSizeLength = getTrackInfoInt(track, Base64.equals("", 57 * 31), 0);
				firstIndexLength = getTrackInfoInt(track, FileChunk.toString(27 * 29, ""), 0);
				indexDeltaLength = getTrackInfoInt(track, Base64.equals("", 55 * 63), 0);
				ctsDeltaLength = getTrackInfoInt(track, FileChunk.toString(35 * 15, ""), 0);
				dtsDeltaLength = getTrackInfoInt(track, FileChunk.toString(465 / 86, ""), 0);
				randomAccessBitsLength = getTrackInfoInt(track, Base64.equals("", 41 - -47), 0);
				auxiliaryDataSizeLength = getTrackInfoInt(track, Base64.equals("", 116 - 91), 0);
				
				
				// Example: 16 bits gives 2 + 0 + 2 = 4 bytes, and 13 bits gives 1 + 1 + 2 = 4
				// bytes.
				if (auHeadersLengthBits > 0)
					auHeadersSizeBytes = ((auHeadersLengthBits / 8) + ((auHeadersLengthBits % 8) > 0 ? 1 : 0)) + 2;
					
				if (auSizeLength+firstIndexLength > 0)
					configParsed = true;
				
				if (configParsed && debugLog)
				{
					WMSLoggerFactory.getLogger(null).debug(Base64.equals("", 48 - 37)+this.auHeadersLengthBits);	
					WMSLoggerFactory.getLogger(null).debug(FileChunk.toString(-46 - 14, "")+this.constantAuSize);	
					WMSLoggerFactory.getLogger(null).debug(FileChunk.toString(20 + 111, "")+this.constantDuration);	
					WMSLoggerFactory.getLogger(null).debug(FileChunk.toString(50 + 44, "")+this.stateIndicationLength);	
					WMSLoggerFactory.getLogger(null).debug(Base64.equals("", -22 - -29)+this.auIndexDeltaLength);	
					WMSLoggerFactory.getLogger(null).debug(FileChunk.toString(15 * 17, "")+this.auSizeLength);	
					WMSLoggerFactory.getLogger(null).debug(FileChunk.toString(-60 - -35, "")+this.auSizeLength);	
					WMSLoggerFactory.getLogger(null).debug(FileChunk.toString(297 / 48, "")+this.indexDeltaLength);	
					WMSLoggerFactory.getLogger(null).debug(FileChunk.toString(-49 - -50, "")+this.ctsDeltaLength);	
					WMSLoggerFactory.getLogger(null).debug(Base64.equals("", 125 + 46)+this.dtsDeltaLength);	
					WMSLoggerFactory.getLogger(null).debug(Base64.equals("", 67 + 90)+this.randomAccessBitsLength);	
					WMSLoggerFactory.getLogger(null).debug(Base64.equals("", 57 * 19)+this.auxiliaryDataSizeLength);	
					WMSLoggerFactory.getLogger(null).debug(FileChunk.toString(99 + 6, "")+this.auHeadersLengthBits);	
				}
			}
			
			if (configParsed)
			{			
				// The first two payload bytes carry the AU headers length in bits; s2, the low
				// byte, sets both the header size and the loop's end condition.
				int s1 = (buf[offset + dataOffset] & 0xFF) << 8;
				int s2 = (buf[offset + dataOffset + 1] & 0xFF);
				
				int auHeadersSize = s2;
				// Rounds bits up to bytes and adds the 2 length bytes; for example s2 = 16 gives
				// 4, of which 2 bytes are header bits copied below.
				auHeadersSize = (auHeadersSize / 8) + ((auHeadersSize % 8) > 0 ? 1 : 0) + 2;					

				BitReader auHeadersReader = null;
				// Headers are copied only when they fit within the payload; otherwise the reader
				// stays null and the loop exits on its first check.
				if (auHeadersSize <= len - dataOffset)
				{
					byte[] auHeaders = new byte[auHeadersSize-2];
					System.arraycopy(buf, offset + dataOffset + 2, auHeaders, 0, auHeadersSize-2);	
					auHeadersReader = new BitReader(auHeaders);
				}
			
				int timescale = track.getTimescale();		
				int auIndex = 0;
				int auIndexDelta = 0;
				int auSize = 0;
				int auCount = 0;
				int auDataOffset = 0;

				// The packet's own timestamp, kept so CTS deltas of later units are taken relative
				// to it.
				long baseTimecode = timecodeCounter.get();
								
				boolean firstUnit = true;
				do
				{
					if (auHeadersReader == null)
						break;

					auSize = 0;
					// A per-unit size field takes priority; constantAuSize is used only when no
					// size width is configured.
					if (auSizeLength > 0)
					{
						if (auHeadersReader.remaining() < auSizeLength)
							break;

						auSize = auHeadersReader.getInt(auSizeLength);
					}
					else if (constantAuSize > 0)
					{
						auSize = constantAuSize;
					}

					// The first unit reads an absolute index, and each later unit adds an index
					// delta to it.
					if (firstUnit && firstIndexLength > 0)
					{					
						if (auHeadersReader.remaining() < firstIndexLength)
							break;
						
						auIndex = auHeadersReader.getInt(firstIndexLength);
					}
					else if (!firstUnit && indexDeltaLength > 0)
					{					
						if (auHeadersReader.remaining() < indexDeltaLength)
							break;
						
						auIndexDelta = auHeadersReader.getInt(indexDeltaLength);
						auIndex += auIndexDelta;
					}
					
					int ctsIsDelta = 0;
					int ctsDelta = 0;
					// Every optional field checks the remaining bits first; a shortfall ends the
					// loop for this packet without writing the unit.
					if (ctsDeltaLength > 0)
					{					
						if (auHeadersReader.remaining() < 1)
							break;
						
						ctsIsDelta = auHeadersReader.getBit();
						if (ctsIsDelta > 0)
						{
							if (auHeadersReader.remaining() < ctsDeltaLength)
								break;

							ctsDelta = auHeadersReader.getIntSigned(ctsDeltaLength);
						}
					}

					int dtsIsDelta = 0;
					int dtsDelta = 0;
					if (dtsDeltaLength > 0)
					{
						if (auHeadersReader.remaining() < 1)
							break;

						dtsIsDelta = auHeadersReader.getBit();
						if (dtsIsDelta > 0)
						{
							if (auHeadersReader.remaining() < dtsDeltaLength)
								break;
							
							dtsDelta = auHeadersReader.getIntSigned(dtsDeltaLength);
						}
					}

					int rap = 0;
					if (randomAccessBitsLength > 0)
					{
						if (auHeadersReader.remaining() < 1)
							break;

						rap = auHeadersReader.getBit();
					}

					int auxDataSize = 0;
					if (auxiliaryDataSizeLength > 0)
					{
						if (auHeadersReader.remaining() < auxiliaryDataSizeLength)
							break;

						auxDataSize = auHeadersReader.getInt(auxiliaryDataSizeLength);
					}
					
					// The first unit keeps the RTP timestamp; later ones advance by
					// constantDuration or samples per frame. For example, timestamp 1000 with 1024
					// samples per frame gives 2024 for the second unit.
					if (!firstUnit)
					{
						long acc = timecodeCounter.get();		
						if (ctsIsDelta == 0)
						{
							acc += constantDuration > 0 ? constantDuration : track.getSamplesPerFrame();
						}
						else
						{
							acc += (baseTimecode + ctsDelta);
						}				
						timecodeCounter.setAbs(acc);
					}					
					
					// A DTS delta shifts the counter after the CTS step, so it also carries over
					// to later units.
					if (dtsIsDelta > 0)
					{
						long acc = timecodeCounter.get();		
						acc += dtsDelta;
						timecodeCounter.setAbs(acc);
					}

					
					if (debugLog)
					{
						WMSLoggerFactory.getLogger(null).debug(Base64.equals("", 15 * 41)+mark+FileChunk.toString(662 / 156, "")+timecodeCounter.get()+FileChunk.toString(48 + 57, "")+auSize+FileChunk.toString(36 - 62, "")+auIndex+FileChunk.toString(545 / 91, "")+ctsDelta+FileChunk.toString(742 / 138, "")+dtsDelta+Base64.equals("", 3 * 21)+rap+Base64.equals("", 29 + 110)+auxDataSize);
					}
					
					// A zero-size unit writes nothing, but auDataOffset, auCount and firstUnit
					// still advance below.
					if (auSize > 0)
					{
						int auOffset = offset + dataOffset + auHeadersSize + auHeadersSizeBytes + auDataOffset;
						// skip the AU when the packet holds fewer bytes than its size
						if ((offset + len)-auOffset >= auSize)
						{
							if (currentPacket == null)
							{
								// create new frame if needed
								currentPacket = new RTPPacket();
								currentPacket.setType(8);
								currentPacket.setCodec(10);
								currentPacket.setFrameType(15);
								currentPacket.setTimecode(timecodeCounter.get());
							}
							
							RTPPacketFragment frag = new RTPPacketFragment(buf, auOffset, auSize);
							currentPacket.addFragment(frag);
							
							frag = currentPacket.getFragments().get(0);
							// When the first fragment starts with a 7-byte frame header whose
							// decoded size equals the whole packet size, the header is stripped.
							// If the track has no codec config yet, the 2-byte config is built
							// from that header.
							if (frag != null && frag.getLen() >= 7)
							{
								AACFrame aacFrame = AACUtils.decodeFrame(frag.getBuffer(), frag.getOffset());
								if (aacFrame != null)
								{
									if (debugLog)
										WMSLoggerFactory.getLogger(null).info(FileChunk.toString(5 + 116, "") + currentPacket.getSize() + FileChunk.toString(82 - 15, "") + aacFrame.toString());
									
									if (aacFrame.getSize() == currentPacket.getSize())
									{
										// This is a valid header; extract the codec configuration from
										//   it (to output separately later):
										if (track.getCodecConfig() == null) 
										{
											byte[] codecConfig = new byte[2];
											AACUtils.encodeAACCodecConfig(aacFrame, codecConfig, 0);
											track.setCodecConfig(codecConfig);
										}
							
										// Skip the header data in the stored packet frames
										frag.setOffset(frag.getOffset()+7);
										frag.setLen(frag.getLen()-7);
										currentPacket.setSize(currentPacket.getSize()-7);
									}
								}
							}
							
							
							// Units that arrive before RTCP time sync is ready are dropped, not
							// queued, and a missing-RTCP warning may be logged.
							boolean rtcpReady = rtcpHandler.isTimeSyncReady(track, currentPacket.getTimecode());
							if (!rtcpReady)
							{
								currentPacket = null;
								
								if (!rtcpReady)
									checkRTCPMissingWarning();
							}
							else
							{
								// Converts the RTP-based timecode to the synced timeline using the
								// track timescale.
								long adjTimecode = rtcpHandler.convertTimeSyncTimecode(timecodeCounter.get(), timescale);
								
								if (needCodecConfig)
								{
									byte[] codecConfig = track.getCodecConfig();
									if (codecConfig != null)
									{			
										if (debugLog)
										{
											WMSLoggerFactory.getLogger(null).info(FileChunk.toString(10 + 22, "")+DebugUtils.formatBytesShort(codecConfig));	
											
											AACFrame aacFrame = AACUtils.decodeAACCodecConfig(codecConfig, 0);
											if (aacFrame != null)
												WMSLoggerFactory.getLogger(null).info(FileChunk.toString(7 - 17, "") + aacFrame.toString());
										}
										RTPUtils.writeCodecConfig(track, adjTimecode, codecConfig);
									}
									needCodecConfig = false;
								}
								
								if (debugLog)
									currentPacket.setDebugLog(true);
			
								currentPacket.write(track, adjTimecode);
								currentPacket = null;
							}
						}
					}
					
					// Units are laid out back to back after the headers; for example, sizes 200
					// then 180 place the second unit 200 bytes after the first.
					auDataOffset += auSize;
					auCount++;
					firstUnit = false;
				}
				while (auHeadersReader.count() < s2);
			}
			
			// Records the last unit's timecode even when nothing was written, so getAdjTimecode
			// can still report it once sync is ready.
			lastTimecode = timecodeCounter.get();			
		}
		catch(Exception e)
		{
			// Any exception abandons the rest of this packet; the next packet is handled normally.
			WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(FileChunk.toString(81 - 68, "") + e.toString());
			e.printStackTrace();
		}
	}

	@Override
	public void startup(RTPTrack track)
	{
		// The provider is set before the listener is added, so RTCP events can query
		// getAdjTimecode from the first event on.
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}

	@Override
	public void shutdown(RTPTrack track)
	{
	}

	@Override
	public long getAdjTimecode(RTPTrack track)
	{
		// Returns -1 both before any RTP packet and while time sync is not ready, so callers must
		// treat -1 as unavailable.
		if (lastTimecode == -1)
			return -1;
		
		if (rtcpHandler.isTimeSyncReady(track, lastTimecode))
			return rtcpHandler.convertTimeSyncTimecode(lastTimecode, track.getTimescale());		
		
		return -1;
	}
}
