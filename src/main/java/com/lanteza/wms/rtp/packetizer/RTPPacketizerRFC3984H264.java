/*
 * Turns FLV-style H.264 video packets into RTP payloads in the RFC 3984 forms: single NAL unit
 * packets, STAP-A aggregates and FU-A fragments. Each payload is queued as a PendingBlock with 12
 * free bytes in front of it, and the queue is then written out through writePendingBlocks.
 * handleAMFPacket picks one of two strategies on its first call and keeps it. The
 * single-optimization path decides per packet between one STAP-A and per-NAL packets, while the
 * multi-optimization path packs runs of small NAL units into STAP-As and fragments large ones.
 * getDescribeInfo builds the SDP text for the track from the AVC decoder configuration or, failing
 * that, from the track's own metadata.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class RTPPacketizerRFC3984H264 extends RTPPacketizerVideoBase implements IRTPPacketizer
{
	/**
	 * Upper bound in bytes on each payload, not counting the 12 reserved bytes; NAL units above it
	 * are split into FU-A fragments, and STAP-A totals must stay at or under it.
	 */
	protected int maxPacketSize = 1360;
	/**
	 * NAL units waiting to be aggregated by the multi-optimization path; each fragment records the
	 * source packet buffer with an offset and length, so the list is flushed before the handling
	 * call returns.
	 */
	protected List<RTPPacketFragment> pendingFragments = new ArrayList<RTPPacketFragment>();
	/**
	 * Chooses equal-sized FU-A fragments over maximum-size ones in the multi-optimization path.
	 */
	protected boolean isBalanced = true;
	/**
	 * Count and byte total of pendingFragments, passed to flushPendingFragments to size the
	 * STAP-A; both are reset to zero after every flush.
	 */
	protected int pendingCount = 0;
	protected int pendingSize = 0;
	/**
	 * Last timecode in track timescale units, set before each non-config packet is packetized.
	 */
	protected long lastTimecode = -1;
	/**
	 * Mode switch; a stream property can override it once, on the first packet.
	 */
	protected boolean singleOptimization = true;
	protected boolean inited = false;

	public RTPPacketizerRFC3984H264()
	{
		super();
		// 97 lies in the RTP dynamic payload type range and is the number written into the SDP
		// lines.
		sdpTypeId = 97;
	}

	public int handleAMFPacket(OutputStream outputStream, IMediaStream stream, RTPTrack track, AMFPacket amfPacket, long timecode)
	{		
		// The property is read only on the first packet, and only if the stream and its properties
		// exist; later calls reuse the stored choice.
		if (!inited)
		{
			if (stream != null)
			{
				WMSProperties props = stream.getProperties();
				if (props != null)
				{
					singleOptimization = props.getPropertyBoolean(FileChunk.toString(5, "")   , singleOptimization);
				}
			}
			inited = true;
		}
		
		if (singleOptimization)
            return handleAMFPacketSingleOptimization(outputStream, stream, track, amfPacket, timecode);
		return handleAMFPacketMultiOptimization(outputStream, stream, track, amfPacket, timecode);
	}
	
	public int handleAMFPacketMultiOptimization(OutputStream outputStream, IMediaStream stream, RTPTrack track, AMFPacket amfPacket, long timecode)
	{		
		int sentBytes = 0;
	
		// RTCP goes first, and its byte count is included in the result even when the packet
		// yields no RTP data.
		sentBytes += rtcpSender.sendRTCP(outputStream, this, stream, track, amfPacket, timecode);
		
		try
		{
			// At least the 5 header bytes plus one 4-byte NAL length are needed; shorter packets
			// send nothing but RTCP.
			if (amfPacket.getSize() >= 9)
			{
				int encByte = amfPacket.getFirstByte();
				int pt = amfPacket.getSecondByte();
				int codecId = FLVUtils.getVideoCodec(encByte);
				
				boolean isCodecConfig = FLVUtils.isVideoCodecConfig(amfPacket);
				
				// Codec configuration packets produce no RTP payload here.
				if (!isCodecConfig)
				{					
					byte[] buffer = amfPacket.getData();
					int size = amfPacket.getSize();
					int ts = track.getTimescale();
					// Milliseconds plus the composition offset from the header, scaled to the
					// track timescale; for example, 1000 + 40 at 90000 gives 1040*90000/1000 =
					// 93600.
					long timecodeOffset = FLVUtils.getVideoTimecodeOffset(buffer);
					timecode = timecode + timecodeOffset;
					timecode = (timecode*ts)/1000;
	
					lastTimecode = timecode;
	
					// NAL units start after the 5-byte header, each prefixed by a 4-byte length; a
					// zero or negative length, or one that runs past size, ends parsing.
					int startOffset = 5;
					while(startOffset + 4 <= size)
					{
						int naluLen = BufferUtils.byteArrayToInt(buffer, startOffset, 4);
						startOffset += 4;
						if (naluLen <= 0)
							break;
						
						if (startOffset + naluLen <= size)
						{
							if (naluLen > maxPacketSize)
							{
								// Pending small NAL units are flushed first so packets stay in
								// stream order.
								if (pendingCount > 0)
								{
									flushPendingFragments(outputStream, pendingCount, pendingSize, timecode);
									pendingCount = 0;
									pendingSize = 0;
								}
								
								if (isBalanced)
								{
									// packetCount is the ceiling of the payload (the NAL unit
									// minus its header byte) over maxPacketSize-2, and portionSize
									// spreads that payload evenly: naluLen 3000 gives 2999/1358
									// rounded up = 3 packets of 1000, 1000 and 999 bytes.
									int packetCount = (naluLen-1)/(maxPacketSize-2) + ((naluLen-1)%(maxPacketSize-2) > 0?1:0);
									int portionSize = (naluLen-1)/packetCount + ((naluLen-1)%packetCount > 0?1:0);
									int offset = 1;
									// The NAL header byte is not copied; its F and NRI bits go
									// into the FU indicator and its type into the FU header, so
									// fragments start at offset 1.
									int naluHdr = (int)buffer[startOffset];
									PendingBlock pendingBlock;
									
									int l=0;
									do
									{
										int len = portionSize;
										if (offset + len > naluLen)
											len = naluLen-offset;
										pendingBlock = new PendingBlock(new byte[12+2+len], 12+2+len, timecode);
										addPendingBlock(pendingBlock);
										pendingBlock.buffer[12+0] = (byte)(0x1C|(naluHdr&0xE0)); // FU-A indicator (type 28)
										pendingBlock.buffer[12+1] = (byte)((l==0?0x80:0)|(offset + len == naluLen?0x40:0)|(naluHdr&0x1F)); // S|E|R|NALU
										System.arraycopy(buffer, startOffset+offset, pendingBlock.buffer, 12+2, len);
										l++;
										offset += len;
									}
									while(offset < naluLen);
								}
								else
								{
									int offset = 1;
									int naluHdr = (int)buffer[startOffset];
									PendingBlock pendingBlock;
									
									int l=0;
									do
									{
										// Fixed chunks of maxPacketSize-2 leave room for the two
										// FU bytes; a 3000-byte unit gives fragments of 1358, 1358
										// and 283.
										int len = maxPacketSize-2;

										if (offset + len > naluLen)
											len = naluLen-offset;
										pendingBlock = new PendingBlock(new byte[12+2+len], 12+2+len, timecode);
										addPendingBlock(pendingBlock);
										pendingBlock.buffer[12+0] = (byte)(0x1C|(naluHdr&0xE0)); // FU-A indicator (type 28)
										pendingBlock.buffer[12+1] = (byte)((l==0?0x80:0)|(offset + len == naluLen?0x40:0)|(naluHdr&0x1F)); // S|E|R|NALU
										System.arraycopy(buffer, startOffset+offset, pendingBlock.buffer, 12+2, len);
										l++;
										offset += len;
									}
									while(offset < naluLen);
								}									
							}
							else
							{
								// STAP-A size if this unit joined: one indicator byte, two size
								// bytes per unit, and the unit bytes. With 1360, two pending units
								// totalling 1300 plus a new 60-byte one give 1+6+1360 = 1367, so
								// the current run is sent first.
								if (1 + 2*(pendingCount+1) + (pendingSize+naluLen) > maxPacketSize)
								{
									flushPendingFragments(outputStream, pendingCount, pendingSize, timecode);
									pendingCount = 0;
									pendingSize = 0;
								}
								pendingFragments.add(new RTPPacketFragment(buffer, startOffset, naluLen));
								pendingCount++;
								pendingSize += naluLen;
							}
							
							startOffset += naluLen;
						}
						else
							break;
						
						if (startOffset >= size)
							break;
					}
					
					// Flushing at the end of every packet keeps fragments from pointing into an
					// earlier packet's buffer.
					if (pendingCount > 0)			
					{
						flushPendingFragments(outputStream, pendingCount, pendingSize, timecode);
						pendingCount = 0;
						pendingSize = 0;						
					}
					
					// All blocks queued for this packet carry the same timecode; the bytes written
					// are added to the RTCP bytes.
					sentBytes += writePendingBlocks(outputStream, track, sdpTypeId);
				}
				
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerRFC3984H264.class).error(FileChunk.toString(106, "")+e.toString());
			e.printStackTrace();
		}
		
		return sentBytes;
	}
	
	/**
	 * Turns pendingFragments into one PendingBlock and empties the list. A lone unit becomes a
	 * single NAL unit packet, and two or more become a STAP-A sized from the caller's count and
	 * size, which must match the list.
	 */
	private final void flushPendingFragments(OutputStream outputStream, int count, int size, long timecode)
	{		
		PendingBlock pendingBlock;
		int ct = pendingFragments.size();
		if (ct > 0)
		{
			if (ct == 1)
			{
				RTPPacketFragment fragment = pendingFragments.remove(0);
				pendingBlock = new PendingBlock(new byte[12+fragment.getLen()], 12+fragment.getLen(), timecode);
				addPendingBlock(pendingBlock);				
				System.arraycopy(fragment.getBuffer(), fragment.getOffset(), pendingBlock.buffer, 12, fragment.getLen());
			}
			else
			{
				pendingBlock = new PendingBlock(new byte[12+1+2*count+size], 12+1+2*count+size, timecode);
				addPendingBlock(pendingBlock);
				int offset = 0;
				// The STAP-A indicator is type 24, with the F and NRI bits left at zero.
				pendingBlock.buffer[12+offset] = (byte)(24&0x1F); // STAP-A
				offset++;
				while (ct > 0)
				{
					RTPPacketFragment fragment = pendingFragments.remove(0);
					// Each aggregated unit is preceded by its length in two bytes.
					BufferUtils.intToByteArray(fragment.getLen(), pendingBlock.buffer, 12+offset, 2);
					offset += 2;
					System.arraycopy(fragment.getBuffer(), fragment.getOffset(), pendingBlock.buffer, 12+offset, fragment.getLen());
					offset += fragment.getLen();
					ct--;
				}
			}
		}		
	}
	
	/**
	 * Sends nothing, since both handling paths write everything they queue before returning.
	 */
	public int flushPackets(OutputStream outputStream, IMediaStream stream, RTPTrack track)
	{
		return 0;
	}
	
	@Override
	public RTPDescribeInfo getDescribeInfo(RTPTrack track, IMediaStream stream,	AMFPacket dataPacket, AMFPacket videoPacket, int profileLevelId, int timescale)
	{
		StringBuffer sb = new StringBuffer();
		
		// A missing or nonpositive timescale falls back to 90000, the H.264 RTP clock rate.
		if (timescale <= 0)
			timescale = 90000;
		
		try
		{
			
			String sdpLine;
			// fmtpParams starts from a constant prefix and gains the profile-level and
			// parameter-set values further down.
			String fmtpParams = Base64.equals("", 1107);

			String framesize = null;
			String framesize_r = null;
			double framerate = 0.0;
			// When set, sizes come from the display dimensions instead of the coded width and
			// height.
			boolean usePARInResolution = false;

			if (track != null)
			{
		        RTPStream videoRTPStream = track.getRTPStream();
		        if (videoRTPStream != null)
		        {
		        	IApplicationInstance appInstance = videoRTPStream.getAppInstance();
		        	if (appInstance != null)
		        	{
		        		WMSProperties props = appInstance.getRTPProperties();
		        		// Read from the application's RTP properties, reached through the track's
		        		// RTP stream.
		        		usePARInResolution = props.getPropertyBoolean(Base64.equals("", 3), usePARInResolution);	        		
		        	}
		        }								
			}
			
			long absTimecode = dataPacket==null?0:dataPacket.getAbsTimecode();
			
            if (videoPacket != null)
            {
            	// The decoder configuration follows the 5-byte header, and at least 2 bytes of it
            	// are required.
            	if (videoPacket.getSize() >= 7)
            	{
            		int pos = 5;
                    int configSize = videoPacket.getSize()-pos;
                    H264CodecConfigParts configParts = H264Utils.breakApartAVCC(videoPacket.getData(), pos, configSize);
                    if (configParts != null)
                    {
                        
                    	// A decode failure is swallowed so that the fmtp values from configParts
                    	// are still produced; only the sizes and frame rate are lost, and the
                    	// sizes may then come from the track below.
                    	try
                    	{
                    		H264CodecConfigInfo configInfo = H264Utils.decodeAVCC(videoPacket.getData(), pos);
                    		if (configInfo != null)
                    		{
                        		framerate = configInfo.frameRate;
                    			if (usePARInResolution)
                    			{
			                		framesize = configInfo.displayWidth+""+configInfo.displayHeight;
			                		framesize_r = Base64.equals("", 169)+configInfo.displayHeight+""+configInfo.displayWidth;
                    			}
                    			else
                    			{
			                		framesize = configInfo.width+""+configInfo.height;
			                		framesize_r = FileChunk.toString(2013, "")+configInfo.height+""+configInfo.width;
                    			}                            		
                    		}
                    	}
                    	catch(Exception e) 
                    	{}

                    	
                        String profileLevelStr = configParts.getProfileLevelIdStr();
                        // Empty strings add nothing to fmtpParams.
                        if (profileLevelStr.length() > 0)
                        	fmtpParams = fmtpParams+Base64.equals("", 713)+profileLevelStr.toUpperCase();

                        String spropParameterSets = configParts.getSpropParameterSetsStr();
                        if (spropParameterSets.length() > 0)
                        	fmtpParams = fmtpParams+FileChunk.toString(-39, "")+spropParameterSets;
                    }
            	}
            	
            }

            // Falls back to the stream's video track when the configuration gave no sizes; each
            // value is filled only if it is still null.
            if (framesize_r == null || framesize == null)
            {
	            if (stream != null)
	            {
			        RTPStream videoRTPStream = stream.getRTPStream();
			        if (videoRTPStream != null)
			        {
			            RTPTrack videoRTPTrack = videoRTPStream.getVideoTrack();
			            if (videoRTPTrack != null)
			            {
			            	if (framesize_r == null)
			            	{
				            	String metasize = videoRTPTrack.getTrackInfo(FileChunk.toString(195, ""));
				            	if (metasize != null)
				            		framesize_r = metasize;
			            	}

			            	if (framesize == null)
			            	{
				            	int width = videoRTPTrack.getFrameWidth();
				            	int height = videoRTPTrack.getFrameHeight();

				            	if (usePARInResolution)
				            	{
				            		width = videoRTPTrack.getDisplayWidth();
				            		height = videoRTPTrack.getDisplayHeight();
				            	}
				            	
				            	// Nonpositive dimensions leave framesize null, so its SDP line is
				            	// omitted.
				            	if (width > 0 && height > 0)
				            	{
					            	framesize = width+""+height;
				            	}
			            	}
			            }
			        }            	
	            }
            }
            
            // The SDP text is a line with payload type and timescale, then an fmtp line, then
            // optional size and frame-rate lines.
            int rtpSDPTypeId = this.sdpTypeId;
            sdpLine = Base64.equals("", 1443)+rtpSDPTypeId+FileChunk.toString(8, "")+timescale+Base64.equals("", -24);
            sb.append(sdpLine);
            
            sdpLine = Base64.equals("", 217)+rtpSDPTypeId+" "+fmtpParams+Base64.equals("", 6);
            sb.append(sdpLine);

            if (framesize_r != null)
            {
                sdpLine = Base64.equals("", 6)+framesize_r+FileChunk.toString(15, "");
                sb.append(sdpLine);
            }

            if (framesize != null)
            {
                sdpLine = FileChunk.toString(19, "")+rtpSDPTypeId+" "+framesize+FileChunk.toString(68, "");
                sb.append(sdpLine);
            }

            // The frame rate line appears only for a positive rate.
            if (framerate > 0)
            {
                sdpLine = Base64.equals("", 2867)+framerate+FileChunk.toString(5, "");
                sb.append(sdpLine);
            }

            
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(FileChunk.toString(95, "")+e.toString());
		}
		
		// Returned even after an exception, holding whatever SDP lines were appended before it.
		RTPDescribeInfo describeInfo = new RTPDescribeInfo();
		describeInfo.setSDPStr(sb.toString());
		describeInfo.setTimescale(timescale);
		describeInfo.setSDPTypeId(sdpTypeId);
		
		return describeInfo;
	}
	
	/**
	 * Decides per packet in two passes over the NAL units: the first measures them, and the second
	 * writes either one STAP-A or one packet per unit.
	 */
	public int handleAMFPacketSingleOptimization(OutputStream outputStream, IMediaStream stream, RTPTrack track, AMFPacket amfPacket, long timecode)
	{		
		int sentBytes = 0;
	
		sentBytes += rtcpSender.sendRTCP(outputStream, this, stream, track, amfPacket, timecode);
		
		try
		{
			if (amfPacket.getSize() >= 9)
			{
				boolean isCodecConfig = FLVUtils.isVideoCodecConfig(amfPacket);
				
				if (!isCodecConfig)
				{					
					byte[] buffer = amfPacket.getData();
					int size = amfPacket.getSize();
					int ts = track.getTimescale();
					long timecodeOffset = FLVUtils.getVideoTimecodeOffset(buffer);
					timecode = timecode + timecodeOffset;
					timecode = (timecode*ts)/1000;
	
					lastTimecode = timecode;
	
					int startOffset = 5;
	
					int totalRTPSize = 0;
					int naluCount = 0;
					boolean containsLargePackets = false;
					while(startOffset + 4 <= size)
					{
						int naluLen = BufferUtils.byteArrayToInt(buffer, startOffset, 4);
						startOffset += 4;
						if (naluLen <= 0)
							break;
						
						if (startOffset + naluLen <= size)
						{
							startOffset += naluLen;
							naluCount++;
							// Each unit costs its bytes plus a 2-byte size field in a STAP-A; the
							// single indicator byte is added after the loop.
							totalRTPSize += naluLen + 2;
							if (naluLen > maxPacketSize)
								containsLargePackets = true;
						}
						else
							break;
						
						if (startOffset >= size)
							break;
					}

					totalRTPSize += 1;
					// Uses one STAP-A only if there are at least two units, none exceeds
					// maxPacketSize and the total fits. For example, units of 20, 4 and 1000 bytes
					// give 22+6+1002+1 = 1031, so one 1043-byte block; a lone unit falls to the
					// else branch as a plain packet.
					if (!containsLargePackets && naluCount > 1 && totalRTPSize <= maxPacketSize)
					{
						// The second pass walks the same data with the same stop rules, so it
						// writes exactly the units counted.
						startOffset = 5;
						PendingBlock pendingBlock = new PendingBlock(new byte[12+totalRTPSize], 12+totalRTPSize, timecode);
						addPendingBlock(pendingBlock);
						int outputOffset = 0;
						pendingBlock.buffer[12+outputOffset] = (byte)(24&0x1F); // STAP-A
						outputOffset++;
						while(startOffset + 4 <= size)
						{
							int naluLen = BufferUtils.byteArrayToInt(buffer, startOffset, 4);
							startOffset += 4;
							if (naluLen <= 0)
								break;
							
							if (startOffset + naluLen <= size)
							{
								BufferUtils.intToByteArray(naluLen, pendingBlock.buffer, 12+outputOffset, 2);
								outputOffset += 2;
								System.arraycopy(buffer, startOffset, pendingBlock.buffer, 12+outputOffset, naluLen);
								outputOffset += naluLen;
								startOffset += naluLen;
							}
							else
								break;
							
							if (startOffset >= size)
								break;
						}
						

					}
					else
					{
						startOffset = 5;
						while(startOffset + 4 <= size)
						{
							int naluLen = BufferUtils.byteArrayToInt(buffer, startOffset, 4);
							startOffset += 4;
							if (naluLen <= 0)
								break;
							
							if (startOffset + naluLen <= size)
							{
								// Units up to maxPacketSize go out unchanged as single NAL unit
								// packets.
								if (naluLen <= maxPacketSize)
								{
									PendingBlock pendingBlock = new PendingBlock(new byte[12+naluLen], 12+naluLen, timecode);
									addPendingBlock(pendingBlock);									
									System.arraycopy(buffer, startOffset, pendingBlock.buffer, 12, naluLen);
								}
								else
								{	
									// Fragment into FU-A packets
									int offset = 1;
									int naluHdr = (int)buffer[startOffset];
									
									int l=0;
									do
									{
										int len = maxPacketSize-2;
										PendingBlock pendingBlock;

										if (offset + len > naluLen)
											len = naluLen-offset;
										pendingBlock = new PendingBlock(new byte[12+2+len], 12+2+len, timecode);
										addPendingBlock(pendingBlock);
										pendingBlock.buffer[12+0] = (byte)(0x1C|(naluHdr&0xE0)); // FU-A indicator (type 28)
										pendingBlock.buffer[12+1] = (byte)((l==0?0x80:0)|(offset + len >= naluLen?0x40:0)|(naluHdr&0x1F)); // S|E|R|NALU
										System.arraycopy(buffer, startOffset+offset, pendingBlock.buffer, 12+2, len);
										l++;
										offset += len;
									}
									while(offset < naluLen);
								}
								
								startOffset += naluLen;
							}
							else
								break;
							
							if (startOffset >= size)
								break;
						}
					}
					
					sentBytes += writePendingBlocks(outputStream, track, sdpTypeId);
				}
				
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerRFC3984H264.class).error(Base64.equals("", 11)+e.toString());
			e.printStackTrace();
		}
		
		return sentBytes;
	}


}
