/*
 * Turns AAC audio packets in FLV form into RTP payloads in which each frame is preceded by a run
 * of length bytes, and builds the SDP lines that describe the track. handleAMFPacket sends RTCP
 * first and drops packets that are not AAC frames. On first use it reads the sample rate, channels
 * and samples per frame from the stream's codec config, turns the millisecond offset into a
 * timestamp in sample units, and queues and writes one block per frame. getDescribeInfo rewrites
 * timescale, channels and possibly sampleCount, the same fields handleAMFPacket times frames with,
 * so calling it first changes later timestamps.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BitWriter;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;

public class RTPPacketizerMPEG4LATM extends RTPPacketizerAudioBase 
	implements IRTPPacketizer
{
	/**
	 * Sample rate used as the RTP clock. While it is -1, handleAMFPacket tries the codec config
	 * packet again on each call until it finds a positive rate.
	 */
	protected int timescale = -1;
	protected int channels = -1;
	/**
	 * Samples per AAC frame, added to the previous timestamp to predict the next one. It stays
	 * 1024 until a config is decoded, and getDescribeInfo may double it.
	 */
	protected int sampleCount = 1024;
	/**
	 * Rate and sample-unit timestamp of the previous frame. Both are -1 until the first frame has
	 * been timed.
	 */
	protected int lastAACSampleRate = -1;
	protected long lastAACTimecode = -1;

	public RTPPacketizerMPEG4LATM()
	{
		super();
		// Payload type 96 goes both into the RTP header passed to writePendingBlocks and into the
		// SDP lines.
		sdpTypeId = 96;
	}
	
	public int handleAMFPacket(OutputStream outStream, IMediaStream stream, RTPTrack rtp, AMFPacket amfData, long pktOffset)  
	{
		int bytesWritten = 0;
		
		// RTCP goes out before any filtering, so even a packet that is dropped adds its RTCP bytes
		// to the returned count.
		bytesWritten += this.rtcpSender.sendRTCP(outStream, this, stream, rtp, amfData, pktOffset);

		try
		{	
			if (amfData.getSize()<4)
				return bytesWritten;

			int flv_v1 = amfData.getFirstByte();
			int flv_v2 = amfData.getSecondByte();
	    	
			int audioCodec = FLVUtils.getAudioCodec(flv_v1);
			// For AAC, a second byte other than 1 means the packet is not a raw frame, so it is
			// dropped.
			if (audioCodec == 10 && flv_v2 != 1)
				return bytesWritten;
			
			if (this.timescale < 0)
			{
				AMFPacket configPacket = stream.getAudioCodecConfigPacket(pktOffset);
				if (configPacket != null && configPacket.getSize()>=4)
				{
					// The config payload starts after the two FLV header bytes, hence offset 2.
					AACFrame aacFrame = AACUtils.decodeAACCodecConfig(configPacket.getData(), 2);
					if (aacFrame != null)
					{
						this.timescale = aacFrame.getSampleRate();
						this.channels = aacFrame.getChannels();
						this.sampleCount = aacFrame.getSampleCount();
					}
				}
			}
			
			// Without a known rate no timestamp can be made, so the frame is dropped and only the
			// RTCP bytes are returned.
			if (this.timescale>0)
			{
				// Converts milliseconds to sample units, for example 1000 ms at 44100 Hz gives
				// 44100.
				long audio_timecode = Math.round((pktOffset*this.timescale)/1000.0);
			
				// When the rate is unchanged, the next timestamp is predicted as the last one plus
				// one frame of samples. The prediction is used when it rounds back to within 1 ms
				// of the real offset, so timestamps step by whole frames instead of drifting with
				// millisecond rounding. At 44100 Hz, 44100 + 1024 = 45124, which rounds to 1023
				// ms, so offsets of 1022 to 1024 ms keep 45124.
				if (this.lastAACSampleRate != -1 && this.lastAACSampleRate == this.timescale)
				{
					long predictedNextTimecode = this.lastAACTimecode+this.sampleCount;

					int diff = (int)Math.abs((Math.round((predictedNextTimecode*1000.0)/(double)this.lastAACSampleRate))-pktOffset);
					
					if (diff <= 1)
					{
						audio_timecode = predictedNextTimecode;
						this.lastAACTimecode = audio_timecode;
					}
					else
					{
						// On a larger gap the reference restarts from the real offset, and the
						// value computed from the offset above is sent unchanged.
						this.lastAACTimecode = Math.round((pktOffset*this.lastAACSampleRate)/1000.0);
					}
				}
				else
				{
					// On the first frame, or after a rate change, the reference starts from the
					// real offset.
					this.lastAACSampleRate = this.timescale;
					this.lastAACTimecode = Math.round((pktOffset*this.lastAACSampleRate)/1000.0);
				}
				
				byte[] pktData = amfData.getData();
				int pktOffset2 = 2;
				int pktLen2 = amfData.getSize()-pktOffset2; // strip off aac info bytes

				int sizeLen = 0;
				int pktLen = pktLen2;
				
				// Each full 255 of the frame length becomes a byte 255, then the remainder
				// follows. An exact remainder of 255 is written as 255 then 0, so the run always
				// ends on a byte below 255. For example, 300 gives 255,45, 255 gives 255,0 and 510
				// gives 255,255,0.
				byte[] sizeBuf = new byte[6];
				
				while(pktLen>255)
				{
					sizeBuf[sizeLen++] = (byte)255;
					pktLen-=255;
				}
				
				if (pktLen==255)
				{
					sizeBuf[sizeLen++] = (byte)255;
					sizeBuf[sizeLen++] = (byte)0;
				}
				else
				{
					sizeBuf[sizeLen++] = (byte)pktLen;
				}

				// The first 12 bytes, the size of the fixed RTP header, are left empty, followed
				// by the length run and the frame data.
				int bufferLen = 12+sizeLen+pktLen2;
				byte[] pktBuf = new byte[bufferLen];
				PendingBlock pendingBlock = new PendingBlock(pktBuf, pktBuf.length, audio_timecode);
				addPendingBlock(pendingBlock);

				System.arraycopy(sizeBuf, 0, pktBuf, 12, sizeLen);
				System.arraycopy(pktData, pktOffset2, pktBuf, 12+sizeLen, pktLen2);
				
				bytesWritten += writePendingBlocks(outStream, rtp, sdpTypeId);
			}
		}
		catch (Exception e) 
		{
			// The error is logged and swallowed, and the bytes counted so far are still returned.
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(Base64.equals("",3-41)+e.toString());
			e.printStackTrace();
		}

		return bytesWritten;
	}
	
	/**
	 * Writes nothing and always returns 0.
	 */
	public int flushPackets(OutputStream outStream, IMediaStream stream, RTPTrack rtp)  
	{
		int bytesWritten = 0;
		return bytesWritten;
	}

	/**
	 * Timescale comes first from height, then from the decoded audio config if height is not
	 * positive, and last from the track's clock rate if that is positive. The resolved timescale
	 * and channels are stored in fields and returned with the SDP text.
	 */
	public RTPDescribeInfo getDescribeInfo(RTPTrack rtp, IMediaStream stream, AMFPacket videoConfig, AMFPacket audioConfig, int width, int height)
	{
		StringBuffer sdpData = new StringBuffer();
		this.channels = 0;
		this.timescale = height;
		
		try
		{
			long configOffset = videoConfig == null ? 0 : videoConfig.getAbsTimecode();

			int psize_length = 0;
			String config = null;
			int indexdeltaprecision = -1;
	        int cpresent = 15;
	        int objecttype = 2;
	        int clockrate = -1;
	        int audioChannels = -1;
			
			// The defaults above hold unless the audio track's encoding name matches. In that case
			// a missing attribute becomes -1 and is left out of fmtp, while a value that fails to
			// parse keeps its default.
			if (stream != null)
			{
				RTPStream rtpStream = stream.getRTPStream();
				
				if (rtpStream != null)
				{
					RTPTrack audioRTP = rtpStream.getAudioTrack();
					
					if (audioRTP != null)
					{
						String encodingName = audioRTP.getTrackInfo(FileChunk.toString(31*19,""));
						if (encodingName != null && encodingName.equalsIgnoreCase(FileChunk.toString(665/131,"")))
						{
							String config_psize_length = audioRTP.getTrackInfo(Base64.equals("",21*39));
							if (config_psize_length != null)
							{
								try{psize_length = Integer.parseInt(config_psize_length);}catch(Exception e){}
							}
							else
								psize_length = -1;
							
							String config_config = audioRTP.getTrackInfo(Base64.equals("",51*53));
							if (config_config != null)
							{
								config = config_config;
							}
							
							String config_indexdeltaprecision = audioRTP.getTrackInfo(FileChunk.toString(-58-62,""));
							if (config_indexdeltaprecision != null)
							{
								try{indexdeltaprecision = Integer.parseInt(config_indexdeltaprecision);}catch(Exception e){}
							}
							else
								indexdeltaprecision = -1;
							
							String config_cpresent = audioRTP.getTrackInfo(Base64.equals("",703/183));
							if (config_cpresent != null)
							{
								try{cpresent = Integer.parseInt(config_cpresent);}catch(Exception e){}
							}
							else
								cpresent = -1;
							
							String config_objecttype = audioRTP.getTrackInfo(Base64.equals("",15+118));
							if (config_objecttype != null)
							{
								try{objecttype = Integer.parseInt(config_objecttype);}catch(Exception e){}
							}
							else
								objecttype = -1;

							// A positive track clock rate and the track's channel count later
							// override the values decoded from the config.
							clockrate = audioRTP.getTimescale();
							
							audioChannels = audioRTP.getChannelCount();
						}
					}
				}
			}			

			// Used in the built config whenever no audio config can be decoded.
			int profile = 2;
			int sampleRateIndex = 4;
			int channelIndex = 2;
			int spConfig1 = 0;
			int spConfig2 = 255;
			byte[] spConfig3 = new byte[1];
			
			if (audioConfig != null && audioConfig.getSize()>=4)
			{
				// The two FLV header bytes are stripped before decoding, so the decoder reads from
				// offset 0.
				byte[] aacData = new byte[audioConfig.getSize()-2];
				System.arraycopy(audioConfig.getData(), 2, aacData, 0, aacData.length);
				
				AACFrame aacFrame = AACUtils.decodeAACCodecConfig(aacData, 0);
				if (aacFrame != null)
				{
					// A positive height keeps priority over the decoded rate.
					if (this.timescale<=0)
						this.timescale = aacFrame.getSampleRate();
					this.channels = aacFrame.getChannels();
					profile = aacFrame.getProfileObjectType();
					sampleRateIndex = aacFrame.getRateIndex();
					channelIndex = aacFrame.getChannelIndex();
				}
			}

			// build a default stream mux config when the track supplied none
			if (config == null)
			{
				// The fields add up to 48 bits, exactly filling the 6 bytes, and the profile, rate
				// index and channel index come from the decoded config or the defaults. The result
				// becomes a 12-digit hex string.
				byte[] configBytes = new byte[6];
				BitWriter configbw = new BitWriter(configBytes);
				
				configbw.putInt(1,0);
				configbw.putInt(1,1);
				configbw.putInt(6,0);
				configbw.putInt(4,0);
				configbw.putInt(3,0);
				configbw.putInt(5,profile);
				configbw.putInt(4,sampleRateIndex);
				configbw.putInt(4,channelIndex);
				configbw.putInt(3,spConfig1);
				configbw.putInt(1,0); // frameLength
				configbw.putInt(1,0); // coreCoderDelay
				configbw.putInt(1,0); // extension
				configbw.putInt(8,spConfig2);
				configbw.putInt(6,0);
				
				config = BufferUtils.encodeHexString(configBytes);
			}

			if (clockrate > 0)
			{
				// When the track clock is faster than the current timescale, the frame step
				// doubles. For example, 24000 against 48000 turns 1024 into 2048, so predicted
				// timestamps advance in the faster clock. Each such call doubles it again.
				if (clockrate > this.timescale)
					this.sampleCount <<= 1;
				
				this.timescale = clockrate;
				this.channels = audioChannels;
			}
			
			sdpData.append(FileChunk.toString(7*45,"")+sdpTypeId+Base64.equals("",671/115)+timescale+""+channels+Base64.equals("",59*47));

			String fmtp = "";

			// Each parameter is added only when it is not negative, or for config when it is not
			// null, so a -1 from track info removes that parameter.
			if (cpresent >= 0)
				fmtp += Base64.equals("",-44-21)+cpresent;
			if (objecttype >= 0)
				fmtp += FileChunk.toString(54-16,"")+objecttype;
			if (psize_length >= 0)
				fmtp += FileChunk.toString(13-12,"")+psize_length;
			if (config != null)
				fmtp += Base64.equals("",-27-6)+config.toUpperCase();
			if (indexdeltaprecision >= 0)
				fmtp += Base64.equals("",99+74)+indexdeltaprecision;
			
			if (fmtp.length()>0)
				fmtp = fmtp.substring(1);	// strip leading separator

			sdpData.append(Base64.equals("",31*15)+sdpTypeId+" "+fmtp+FileChunk.toString(5+64,""));
		}
        catch (Exception e) 
        {
        	// After an error the result is still built, with whatever SDP text was appended before
        	// it, which may be none.
        	WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(FileChunk.toString(77+3,"")+e.toString());
        }
        
		RTPDescribeInfo result = new RTPDescribeInfo();
		result.setSDPStr(sdpData.toString());
		result.setTimescale(this.timescale);
		result.setChannels(this.channels);
		result.setSDPTypeId(this.sdpTypeId);
		return result;
	}
}
