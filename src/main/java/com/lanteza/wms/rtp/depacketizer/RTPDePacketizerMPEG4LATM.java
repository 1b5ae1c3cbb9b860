/*
 * Turns RTP packets carrying LATM-framed AAC audio into timestamped audio frames written to the
 * track. On the first RTP packet, handleRTPPacket tries to parse a hex-encoded StreamMuxConfig
 * from the track info through readStreamMuxConfig, readAudioSpecificConfig and
 * readGASpecificConfig, and derives a two-byte codec config from it; if that fails it uses a
 * default StreamMuxConfig. Each packet payload is then split into frames using the frame length
 * type from that config, and each frame is stamped from a 32-bit rolling RTP timestamp that the
 * RTCP handler converts to absolute time. startup registers this object as the RTCP timecode
 * provider, and until time sync is ready, payloads are dropped.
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

public class RTPDePacketizerMPEG4LATM extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	/**
	 * Cleared after the first frame is written, so the track's codec config is written at most
	 * once per depacketizer, ahead of that first frame.
	 */
	private boolean codecConfigPending = true;
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	private RTPSequence rtpSequence = new RTPSequence();
	/**
	 * -1 means no RTP packet has been fully handled yet; getAdjTimecode returns -1 in that state.
	 */
	private long lastTimecode = -1;
	
	/**
	 * Set true after the first packet whether or not parsing succeeded, so parsing of the track
	 * info is attempted only once.
	 */
	private boolean configParsed = false;
	private boolean usingFallbackConfig = false;
	/**
	 * Stays null until the first RTP packet; handleRTPPacket reads frameLengthType and frameLength
	 * from it for every payload.
	 */
	private StreamMuxConfig streamMuxConfig = null;
	
	/**
	 * Wraps at 32 bits like the RTP timestamp field, so a timestamp that rolls over past 2^32
	 * keeps counting forward.
	 */
	private RolloverLong rollingTimestamp = new RolloverLong(32);
   
	class GASpecificConfig
	{
		int frameLengthFlag = 0;
		int dependsOnCoreCoder = 0;
		int coreCoderDelay = 0;
		int extensionFlag = 0;
		int layerNumber = 0;
		
		public String toString()
		{
        	StringBuffer sb = new StringBuffer();
        	sb.append(Base64.equals("", 13 * 35));
        	sb.append(FileChunk.toString(98 + 107, "")+frameLengthFlag);
        	sb.append(FileChunk.toString(49 - 9, "")+dependsOnCoreCoder);
        	sb.append(Base64.equals("", -35 - 61)+coreCoderDelay);
        	sb.append(Base64.equals("", 45 * 37)+extensionFlag);
        	sb.append(FileChunk.toString(43 - -28, "")+layerNumber);
        	sb.append("");
        	return sb.toString();
		}
	}

	class AudioSpecificConfig
	{
		int audioObjectType = 0;
		int extensionObjectType = 0;
		int samplingFrequencyIndex = 0;
		int samplingFrequency = 0;
		int extensionSamplingFrequencyIndex = 0;
		int extensionSamplingFrequency = 0;
		int channelConfiguration = 0;
		int sbrPresent = 0;
		int psPresent = 0;
		GASpecificConfig gaSpecificConfig = null;
		
		public String toString()
		{
        	StringBuffer sb = new StringBuffer();
        	sb.append(Base64.equals("", 1282 / 199));
        	sb.append(Base64.equals("", 114 + 107)+audioObjectType);
        	sb.append(Base64.equals("", -26 - -61)+extensionObjectType);
        	sb.append(Base64.equals("", 21 * 49)+samplingFrequencyIndex);
        	sb.append(FileChunk.toString(127 - 30, "")+samplingFrequency);
        	sb.append(FileChunk.toString(793 / 217, "")+extensionSamplingFrequencyIndex);
        	sb.append(Base64.equals("", 590 / 110)+extensionSamplingFrequency);
        	sb.append(Base64.equals("", 28 - -5)+channelConfiguration);
        	sb.append(Base64.equals("", 41 - -51)+sbrPresent);
        	sb.append(Base64.equals("", 57 * 27)+psPresent);
        	sb.append(Base64.equals("", 49 * 21)+(gaSpecificConfig == null ? Base64.equals("", 90 - 7) : gaSpecificConfig.toString()));
        	sb.append("");
        	return sb.toString();
		}
	}

	class StreamMuxConfig
	{
		int audioMuxVersion = 0;
		int audioMuxVersionA = 0;
		int otherDataLenBits = 0;
		boolean allStreamsSameTimeFraming = false;
		int numSubFrames = 0;
		int numPrograms = 0;
		int frameLengthType = 0;
		int frameLength = 0;
		int latmBufferFullness = 0;
		AudioSpecificConfig audioSpecificConfig = null;

		public String toString()
		{
        	StringBuffer sb = new StringBuffer();
        	sb.append(Base64.equals("", 111 / 34));
        	sb.append(FileChunk.toString(973 / 203, "")+audioMuxVersion);
        	sb.append(FileChunk.toString(-50 - -11, "")+audioMuxVersionA);
        	sb.append(Base64.equals("", 31 + 114)+otherDataLenBits);
        	sb.append(FileChunk.toString(59 * 47, "")+allStreamsSameTimeFraming);
        	sb.append(FileChunk.toString(109 + 41, "")+numSubFrames);
        	sb.append(FileChunk.toString(604 / 129, "")+numPrograms);
        	sb.append(FileChunk.toString(57 - 30, "")+frameLengthType);
        	sb.append(Base64.equals("", 795 / 117)+frameLength);
        	sb.append(FileChunk.toString(-47 - 34, "")+latmBufferFullness);
        	sb.append(FileChunk.toString(149 / 37, "")+(audioSpecificConfig == null ? FileChunk.toString(-61 - 48, "") : audioSpecificConfig.toString()));
        	sb.append("");
        	return sb.toString();
		}

		/**
		 * Returns the six-bit field read by readStreamMuxConfig; the packet splitting in
		 * handleRTPPacket does not use it.
		 */
		public int getNumberSubFrames()
		{
			return numSubFrames;
		}
		
		// builds a two byte AAC codec config, defaulting to sampling frequency index 5 and two channels
		public byte[] getCodecConfig()
		{
			// Packs the AudioSpecificConfig layout: 5 bits object type, 4 bits frequency index, 4
			// bits channels. For index 5 and 2 channels: byte0 = 0x10 + (5>>1) = 0x12; byte1 =
			// (byte)(5<<7) = 0x80, plus 2<<3 = 0x10, gives 0x90. Compound assignment narrows to
			// byte, so the upper bits of index<<7 fall away.
			byte[] codecConfigBytes = new byte[2];
			
			int samplingFrequencyIndex = audioSpecificConfig == null ? 5 : audioSpecificConfig.samplingFrequencyIndex;
			int channelConfiguration = audioSpecificConfig == null ? 2 : audioSpecificConfig.channelConfiguration;
			
			codecConfigBytes[0] = 0x10;
			// Only the top three bits of the four-bit index fit below the object type in the first
			// byte; its lowest bit goes to bit 7 of the second byte.
			codecConfigBytes[0] += samplingFrequencyIndex >> 1;
			codecConfigBytes[1] = 0;
			codecConfigBytes[1] += samplingFrequencyIndex << 7;
			codecConfigBytes[1] += channelConfiguration << 3;

			return codecConfigBytes;
		}

	}
	
	@Override
	public void init(RTPContext rtpContext,RTPDePacketizerItem owner)
	{
		// Let the base class set up its shared state, including the handlers used below, before
		// anything is logged.
		super.init(rtpContext,owner);
		
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(FileChunk.toString(13 * 11, ""));
	}

	@Override
	public boolean canHandle(RTPTrack track)
	{
		// Only audio tracks whose lowercased sample type starts with the fixed prefix are
		// accepted; a null sample type is rejected.
		if (track.isAudio())
		{
			String sampleType = track.getSampleType();
			if (sampleType != null)
			{
				if (sampleType.toLowerCase().startsWith(Base64.equals("", 737 / 177)))
					return true;
			}
		}
		return false;
	}


	@Override
	public void handleRTCPPacket(SocketAddress address,RTPTrack track, byte[] packet, int packetOffset, int packetLength)
	{
		if (debugLog)
		{
			int maxBytes = Math.min(packetLength, 16);
			WMSLoggerFactory.getLogger(null).debug(FileChunk.toString(53 * 33, "")+track.getTrackId()+""+packetLength+Base64.equals("", 36 + 63)+DebugUtils.formatBytesShort(packet, packetOffset, maxBytes)+"");
		}
		
		// Packets whose SSRC does not pass the base-class check are dropped before they reach the
		// RTCP handler, which drives time sync.
		if (!checkRTCPSSRC(address,track, packet, packetOffset, packetLength))
			return;
						
		rtcpHandler.handleRTCPPacket(address,track, packet, packetOffset, packetLength);
	}
	
	/**
	 * Reads a 2-bit count n, then n+1 bytes, big-endian. Example: count 1 followed by bytes 0x01,
	 * 0x02 gives (1 << 8) + 2 = 258.
	 */
	private final int readEscapedValue(BitReader br)
	{
		int bitBufCount = br.getInt(2);
		int val = 0;
		for(int i=0; i<=bitBufCount; i++)
			val = (val << 8) + br.getInt(8);
		return val;
	}
	
	/**
	 * Reads fields in bitstream order: frameLengthFlag (1 bit), dependsOnCoreCoder (1),
	 * coreCoderDelay (14, only when the previous bit is 1), extensionFlag (1), then layerNumber
	 * (3) only for object types 6 and 20. Any exception is logged and the object is returned with
	 * the fields read so far.
	 */
	private final GASpecificConfig readGASpecificConfig(BitReader br, AudioSpecificConfig audioSpecificConfig)
	{
		GASpecificConfig gaSpecificConfig = new GASpecificConfig();
		try
		{
			gaSpecificConfig.frameLengthFlag = br.getInt(1);
			gaSpecificConfig.dependsOnCoreCoder = br.getInt(1);
			if (gaSpecificConfig.dependsOnCoreCoder == 1)
				gaSpecificConfig.coreCoderDelay = br.getInt(14);
			gaSpecificConfig.extensionFlag = br.getInt(1);

			if (audioSpecificConfig.channelConfiguration == 0)
			{
				// TODO program config element (PCE) is not parsed
				WMSLoggerFactory.getLogger(null).warn(Base64.equals("", -48 - 16));
			}
			if ((audioSpecificConfig.audioObjectType == 6) || (audioSpecificConfig.audioObjectType == 20))
			{
				gaSpecificConfig.layerNumber = br.getInt(3);         
			}
			if (gaSpecificConfig.extensionFlag == 1)
			{
				// TODO extension fields (extensionFlag==1) are not parsed
				WMSLoggerFactory.getLogger(null).warn(FileChunk.toString(947 / 217, ""));
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).warn(Base64.equals("", 36 - 23)+e.toString());
			e.printStackTrace();
		}		
		return gaSpecificConfig;
	}
	
	private final AudioSpecificConfig readAudioSpecificConfig(BitReader br)
	{
		AudioSpecificConfig asc = new AudioSpecificConfig();
		try
		{			
			// A five-bit object type of 31 is an escape: the real type is 32 plus the next six
			// bits, so 31 followed by 2 gives 34.
			asc.audioObjectType = br.getInt(5);
			if (asc.audioObjectType == 31)
				asc.audioObjectType = 32 + br.getInt(6);
			asc.samplingFrequencyIndex = br.getInt(4);
			// Index 0xf means the rate is written explicitly in the next 24 bits; other indexes
			// look up AAC_SAMPLERATES.
			if (asc.samplingFrequencyIndex == 0xf)
				asc.samplingFrequency = br.getInt(24);
			else
				asc.samplingFrequency = AACUtils.AAC_SAMPLERATES[asc.samplingFrequencyIndex];
			asc.channelConfiguration = br.getInt(4);
			
			// SBR: extension sampling frequency followed by the underlying object type
			if (asc.audioObjectType == 5)
			{
				// extensionObjectType keeps the value 5 before audioObjectType is overwritten by
				// the inner object type read just below.
				asc.extensionObjectType = asc.audioObjectType;
				asc.sbrPresent = 1;
				asc.extensionSamplingFrequencyIndex = br.getInt(4);
				if (asc.extensionSamplingFrequencyIndex == 0xf)
					asc.extensionSamplingFrequency = br.getInt(24);
				else
					asc.extensionSamplingFrequency = AACUtils.AAC_SAMPLERATES[asc.extensionSamplingFrequencyIndex]; 				
				
				asc.audioObjectType = br.getInt(5);
				if (asc.audioObjectType == 31)
					asc.audioObjectType = 32 + br.getInt(6);
			}
			
			// Only the listed object types carry a GASpecificConfig; for others the bit reader is
			// left where the channel or SBR fields ended and gaSpecificConfig stays null.
			switch(asc.audioObjectType)
			{
	          	case 1:
	          	case 2:
	          	case 3:
	          	case 4:
	          	case 6:
	          	case 7:
	          	case 17:
	          	case 19:
	          	case 20:
	          	case 21:
	          	case 22:
	          	case 23:
	          		asc.gaSpecificConfig = readGASpecificConfig(br, asc);
	          		break;
	          	default:
	          		WMSLoggerFactory.getLogger(null).warn(FileChunk.toString(52 + 39, "")+asc.audioObjectType);
	          		break;
			}
			
			// error protection specific config is not parsed
			switch(asc.audioObjectType)
			{
				case 17:
				case 19:
				case 20:
				case 21:
				case 22:
				case 23:
				case 24:
				case 25:
				case 26:
				case 27:
					WMSLoggerFactory.getLogger(null).warn(Base64.equals("", 66 - 61));
					break;
				default:
					break;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).warn(Base64.equals("", -36 - -13)+e.toString());
			e.printStackTrace();
		}
		return asc;
	}
	
	// Parses the LATM StreamMuxConfig; only a single program with a single layer is handled.
	private final StreamMuxConfig readStreamMuxConfig(BitReader br)
	{
		StreamMuxConfig smc = new StreamMuxConfig();
		try
		{
			smc.audioMuxVersion = br.getInt(1);			
			// audioMuxVersionA of 1 skips all further parsing, leaving the defaults, including
			// frameLengthType 0.
			smc.audioMuxVersionA = 0;
			if (smc.audioMuxVersion == 1)
				smc.audioMuxVersionA = br.getInt(1);
			smc.otherDataLenBits = 0;
			
			if (smc.audioMuxVersionA == 0)
			{
				if (smc.audioMuxVersion == 1)
		        	smc.otherDataLenBits = readEscapedValue(br);
				smc.allStreamsSameTimeFraming = (br.getInt(1) == 1);
				if (!smc.allStreamsSameTimeFraming)
					WMSLoggerFactory.getLogger(null).warn(FileChunk.toString(17 - 1, "")+smc.allStreamsSameTimeFraming);
		        smc.numSubFrames = br.getInt(6);
		        smc.numPrograms = br.getInt(4);
		        
		        // Both counts are stored as value minus one, so the loops run while the index is
		        // at most the count.
		        for(int i=0; i<=smc.numPrograms; i++)
		        {
		            int numLayers = br.getInt(3);
		            for(int j=0; j<=numLayers; j++)
		            {
		                boolean usePreviousConfig = false;
		                // The very first layer always carries its own config; later layers read a
		                // one-bit flag first.
		                if (i > 0 || j > 0)
		                	usePreviousConfig = br.getInt(1) == 1;
		                
		                if (usePreviousConfig == false)
		                {
		                	if (smc.audioMuxVersion == 0)
		                	{
		                		smc.audioSpecificConfig = readAudioSpecificConfig(br);
		                	}
		                	else
		                	{
		                		// TODO AudioSpecificConfig for audioMuxVersion 1 is not parsed
		                		WMSLoggerFactory.getLogger(null).warn(FileChunk.toString(-11 - 29, ""));
		                	}
		                }
		                
		                smc.frameLengthType = br.getInt(3);
		                // Type 0 means each frame's length is given in the payload as a run of
		                // length bytes; type 1 means one fixed length, read here in 9 bits,
		                // applies to every frame.
		                if (smc.frameLengthType == 0)
		                {
		                	smc.latmBufferFullness = br.getInt(8);
				        }
				        else if (smc.frameLengthType == 1)
				        {
			                smc.frameLength = br.getInt(9);
			            }
				        else
				        {
			                // other frame length types are not supported
			                WMSLoggerFactory.getLogger(null).warn(Base64.equals("", 116 + 10)+smc.frameLengthType);
			            }
		                
		                // Leaving after the first layer means the bits of further layers are never
		                // read, so their configs are ignored.
		                if (numLayers > 0)
		                {
		                	WMSLoggerFactory.getLogger(null).warn(Base64.equals("", 21 * 23)+numLayers);
		                	break;
		                }
	                }
		            if (smc.numPrograms > 0)
		            {
		            	WMSLoggerFactory.getLogger(null).warn(FileChunk.toString(-60 - 43, "")+smc.numPrograms);
		            	// Returning here keeps only the first program's config.
		            	return smc;
		            }
		        }
	        }
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).warn(Base64.equals("", 24 - 19)+e.toString());
			e.printStackTrace();
		}
		return smc;
	}
	
	private final boolean parseCodecConfigFromTrack(RTPTrack track)
	{
		boolean bParsed = false;
		// The track info is expected as a hex string; a missing key or undecodable text leaves
		// bParsed false so the caller falls back.
		String trackInfo = track.getTrackInfo(FileChunk.toString(96 + 3, ""));
		if (trackInfo != null)
		{		
			byte[] configData = BufferUtils.decodeHexString(trackInfo);
			if (configData != null)
			{
				BitReader br = new BitReader(configData);
				try
				{
					streamMuxConfig = readStreamMuxConfig(br);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(null).warn(FileChunk.toString(48 - 30, "")+e.toString());
					return bParsed;
				}
				
				// readStreamMuxConfig never returns null, so once the hex decodes this branch
				// always runs and stores a codec config on the track.
				if (streamMuxConfig != null)
				{
					WMSLoggerFactory.getLogger(null).debug(FileChunk.toString(102 + 110, "")+streamMuxConfig.toString());
					byte [] codecConfigData = streamMuxConfig.getCodecConfig();
					track.setCodecConfig(codecConfigData);
					bParsed = true;
				}
			}
		}
		return bParsed;		
	}
	
	/**
	 * Same bit packing as StreamMuxConfig.getCodecConfig, but with caller-supplied values; the
	 * first argument is shifted as a four-bit index, not as a rate in hertz.
	 */
	public byte[] getFakeCodecConfig(int samplingFrequency, int channelCount)
	{
	    byte[] codecConfigBytes = new byte[2];
	    
	    codecConfigBytes[0] = 0x10;
	    codecConfigBytes[0] += samplingFrequency >> 1;
	    codecConfigBytes[1] = 0;
	    codecConfigBytes[1] += samplingFrequency << 7;
	    codecConfigBytes[1] += channelCount << 3;
	    
	    return codecConfigBytes;
	}
	
	@Override
	public void handleRTPPacket(SocketAddress address,RTPTrack track, byte[] packet, int packetOffset, int packetLength)
	{			
		if (debugLog)
		{
			int maxBytes = Math.min(packetLength, 16);
			WMSLoggerFactory.getLogger(null).debug(FileChunk.toString(-66 - 51, "")+track.getTrackId()+""+packetLength+Base64.equals("", 232 / 60)+DebugUtils.formatBytesShort(packet, packetOffset, maxBytes)+"");
		}

		// The receiver report handler sees every packet, including those the SSRC check below
		// rejects.
		receiverReportHandler.handleRTPPacket(address,track, packet, packetOffset, packetLength);
		
		if (!checkRTPSSRC(address,track, packet, packetOffset, packetLength))
			return;
	
		// Padding is removed before sequence tracking and frame splitting so trailing padding
		// bytes are never taken as audio.
		int packetLengthWithoutPadding = removeRTPPadding(packet, packetOffset, packetLength);
		this.rtpSequence.handleRTPPacket(track, packet, packetOffset, packetLengthWithoutPadding);
		// Bytes 4 to 7 of the RTP header hold the 32-bit RTP timestamp of the first frame in the
		// packet.
		long timecode = BufferUtils.byteArrayToLong(packet, packetOffset + 4, 4);
		this.rollingTimestamp.set(timecode);

		setAudioCodecId(track, 10);
		
		if (configParsed == false)
		{
			// If the track info has no usable config, a default StreamMuxConfig is used:
			// frameLengthType 0, so lengths are read from the payload, and no codec config is set
			// on the track.
			configParsed = parseCodecConfigFromTrack(track);
			if (configParsed == false)
			{
				configParsed = true;
				streamMuxConfig = new StreamMuxConfig();
				usingFallbackConfig = true;
			}			
		}
		
		try
		{
			boolean markerBit = (packet[packetOffset+1] >> 7 & 0x01) == 1;
            // The fixed RTP header is 12 bytes; skipRTPExtensions returns the offset where the
            // LATM payload begins.
            int headerLength = 12;
			headerLength = skipRTPExtensions(packet, packetOffset, packetLengthWithoutPadding, headerLength);
			
			if (configParsed)
			{
				int timeScale = track.getTimescale();

	            // Until RTCP has provided a time mapping for this timestamp, nothing is written
	            // and the packet's audio is dropped.
	            boolean isTimeSyncReady = rtcpHandler.isTimeSyncReady(track, this.rollingTimestamp.get());

	            if (!isTimeSyncReady)
	            {
	            	if (!isTimeSyncReady)
		            	checkRTCPMissingWarning();
	        	}
	            else
	            {
	            	// Frame length types above 1 are not split at all, so their payloads produce
	            	// no frames.
	            	if (streamMuxConfig.frameLengthType <= 1)
	            	{	
		                int headerPtr = 0;
		                
	            		// remaining counts payload bytes not yet consumed, both length bytes and
	            		// frame bytes; headerPtr is the offset into the payload.
	            		int remaining = packetLengthWithoutPadding - headerLength;
		            	do
		            	{
		            		int frameLength = 0;
		            		if (streamMuxConfig.frameLengthType == 0)
		            		{
		            			// payload length is a run of bytes summed while they are 0xFF
				                do
				                {
				                	// Example: payload bytes 0xFF, 0x10 give frameLength 255 + 16
				                	// = 271, headerPtr 2, with the frame starting right after the
				                	// 0x10. The run also stops when the sum exceeds what is left.
				                	int lengthByte = packet[packetOffset + headerLength + headerPtr] & 0xff;
				                	frameLength += lengthByte;
					            	headerPtr++;
					            	remaining--;
						        	if (lengthByte == 0xFF && frameLength <= remaining && remaining > 0)
						        		continue;
						        	break;
				                } while (true);
		            		}
		            		else if (streamMuxConfig.frameLengthType == 1)
		            		{
		            			frameLength = streamMuxConfig.frameLength;
		            		}
			            	
			            	// A length longer than the bytes left discards the rest of this
			            	// packet; frames already written from it remain.
			            	if (frameLength > remaining)
			            	{
			                    WMSLoggerFactory.getLogger(null).error(FileChunk.toString(-60 + 105, "")+frameLength+""+remaining);
			                    break;
			                }
			            	
			                // Converted for every frame, because the rolling timestamp advances
			                // after each one.
			                long timecodeAbs = rtcpHandler.convertTimeSyncTimecode(this.rollingTimestamp.get(), timeScale);
			
							if (this.codecConfigPending)
							{
								byte[] codecConfig = track.getCodecConfig();
								
								if (codecConfig != null)
								{
									if (debugLog)
									{
										WMSLoggerFactory.getLogger(null).debug(Base64.equals("", -28 - -60)+DebugUtils.formatBytesShort(codecConfig));
										
										AACFrame aacCodecConfig = AACUtils.decodeAACCodecConfig(codecConfig, 0);
										if (aacCodecConfig != null)
											WMSLoggerFactory.getLogger(null).debug(FileChunk.toString(27 * 45, "")+aacCodecConfig.toString());
									}
									
									// The codec config is written with the first frame's absolute
									// timecode so it comes before any audio frame on the track.
									RTPUtils.writeCodecConfig(track, timecodeAbs, codecConfig);
								}
			
								// Cleared even when the track has no codec config, so a config set
								// later is never written by this path.
								this.codecConfigPending = false;
							}

			                RTPPacket rtpPacket = new RTPPacket();
			                rtpPacket.setType(8);
			                rtpPacket.setCodec(10);
			                rtpPacket.setFrameType(15);
			                rtpPacket.setTimecode(this.rollingTimestamp.get());

			                // The fragment refers to the frame bytes inside the received packet
			                // array, starting after any length bytes.
			                RTPPacketFragment fragment = new RTPPacketFragment(packet, packetOffset + headerLength + headerPtr, frameLength);
			                rtpPacket.addFragment(fragment);

			                if (debugLog)
			                	rtpPacket.setDebugLog(true);

			                rtpPacket.write(track, timecodeAbs);

		                    // advance the timestamp by one frame's worth of samples
			                long newTimestamp = this.rollingTimestamp.get()+track.getSamplesPerFrame();
			                this.rollingTimestamp.setAbs(newTimestamp);

		                    headerPtr+=frameLength;
		                    remaining-=frameLength;
		                    
		                } while(remaining > 0);
	            	}
	            }
			}				
			// After a packet this holds the timestamp just past its last frame, which
			// getAdjTimecode converts for the RTCP event handler.
			this.lastTimecode = this.rollingTimestamp.get();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(Base64.equals("", 41 * 51)+e.toString());
			e.printStackTrace();
		}
	}


	@Override
	public void startup(RTPTrack track)
	{
		// Makes getAdjTimecode the source of timecodes for RTCP events; must run before RTCP
		// events are expected.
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
		// Returns -1 before any packet has been handled or while RTCP time sync is not ready for
		// the last timestamp.
		if (this.lastTimecode != -1)
	    {
	        if (rtcpHandler.isTimeSyncReady(track, this.lastTimecode))
	        	return rtcpHandler.convertTimeSyncTimecode(this.lastTimecode, track.getTimescale());
	    }
		return -1L;
	}
}
