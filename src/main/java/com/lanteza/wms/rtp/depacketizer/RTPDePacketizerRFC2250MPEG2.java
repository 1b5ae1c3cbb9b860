/*
 * Reassembles MPEG video frames from RTP packets by grouping consecutive packets that share an RTP
 * timestamp. A packet with a new timestamp closes the group in progress. The closed group's frame
 * is then formatted by MPEG2Utils and written with an RTCP-converted timecode. Before that, codec
 * config is taken from the frame data if it is still unknown and written to the track once. The
 * first closed group is never written, and a group stays open until a packet with another
 * timestamp arrives. For each packet, the RFC 2250 video header and its optional extension bytes
 * are skipped, the frame type is set, and the rest is appended as a fragment when RTCP sync is
 * ready.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mpeg2.MPEG2CodecConfigInfo;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.SocketAddress;

public class RTPDePacketizerRFC2250MPEG2 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTPSequence rtpSequence = new RTPSequence();

	private RTPPacket currentPacket = null;
	private boolean waitForFirstEnd = false;
	private long timecode = -1;
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	
	private RolloverLong timestamp = new RolloverLong(32);
	
	/**
	 * Cleared at the first timestamp change; that first group is discarded without being written.
	 */
	private boolean firstFrame = true;
	/**
	 * Once found, it is kept for the rest of the session; while null, extraction is retried on
	 * every closed frame.
	 */
	private byte[] codecConfig = null;
	/**
	 * Makes the codec config go to the track and stream exactly once, on the first frame where it
	 * is known.
	 */
	private boolean codecConfigPending = true;
	
	private String dumpPath = FileChunk.toString(115 + 6, "");
	/**
	 * When set, init deletes any existing dump file and each written frame's fragments are
	 * appended to it.
	 */
	private boolean dumpEnabled = false;

	public RTPDePacketizerRFC2250MPEG2()
	{
		super();
	}
	
	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDepacketizerItem)
	{
		super.init(rtpContext, rtpDepacketizerItem);
		
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(FileChunk.toString(-19 - 29, ""));

		if (dumpEnabled)
		{
			try
			{
				File f = new File(dumpPath);
				if (f.exists())
					f.delete();				
			}
			catch(Exception e) {}
		}
	}
	
	public boolean canHandle(RTPTrack track)
	{
		if (track.isVideo())
		{
			String sampleType = track.getSampleType();
			if (sampleType != null && sampleType.toLowerCase().startsWith(FileChunk.toString(649 / 178, "")))
				return true;
		}
		return false;
	}
	
	public void handleRTCPPacket(SocketAddress socketAddress, RTPTrack track, byte[] data, int offset, int length)
	{
		if (debugLog)
		{
			int debugLen = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.equals("", 1049 / 227) + track.getTrackId() + "" + length + FileChunk.toString(92 + 59, "") + DebugUtils.formatBytesShort(data, offset, debugLen) + "");
		}
		
		if (!this.checkRTCPSSRC(socketAddress, track, data, offset, length))
			return;
		
    	rtcpHandler.handleRTCPPacket(socketAddress, track, data, offset, length);
	}
	
	/**
	 * Creates a packet only when none is open; the frame type given here is a default that later
	 * packets overwrite.
	 */
	private final RTPPacket getOrCreatePacket(long timecode)
	{
		if (currentPacket == null)
		{
			currentPacket = new RTPPacket();
            currentPacket.setType(9);
            currentPacket.setCodec(11);
            currentPacket.setFrameType(2);
            currentPacket.setTimecode(timecode);
		}

		return currentPacket;
	}
	
	public void handleRTPPacket(SocketAddress socketAddress, RTPTrack track, byte[] data, int offset, int length)
	{
		if (debugLog)
		{
			int debugLen = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(FileChunk.toString(18 - -63, "") + track.getTrackId() + "" + length + Base64.equals("", 3 * 15) + DebugUtils.formatBytesShort(data, offset, debugLen) + "");
		}
		
		receiverReportHandler.handleRTPPacket(socketAddress, track, data, offset, length);
		
		if (!this.checkRTPSSRC(socketAddress, track, data, offset, length))
			return;
		
		int lengthNoPadding = removeRTPPadding(data, offset, length);
		
		rtpSequence.handleRTPPacket(track, data, offset, lengthNoPadding);
		
		long packetTimecode = BufferUtils.byteArrayToLong(data, offset + 4, 4);
		timestamp.set(packetTimecode);

		int timescale = track.getTimescale();

		setVideoCodecId(track, 11);
		
		// The comparison below uses the value from the RolloverLong, which is also the timecode
		// stored on new packets, so both sides are on the same scale.
		packetTimecode = timestamp.get();

		if (currentPacket != null)
		{
			// For example, packets with timestamps 3000, 3000, 6000: the third closes the group
			// holding the first two payloads and then starts its own packet.
			if (currentPacket.getTimecode() != packetTimecode)
			{
				if (!firstFrame)
				{
		        	// Converts the closed group's own timecode, not the new packet's.
		        	long timecode = rtcpHandler.convertTimeSyncTimecode(currentPacket.getTimecode(), timescale);
		        	
		    		if (codecConfig == null)
		    		{
		    			codecConfig = MPEG2Utils.extractCodecBytes(currentPacket);
		    			if (codecConfig != null)
		    			{
		    				MPEG2CodecConfigInfo codecConfigInfo = MPEG2Utils.decodeConfigBytes(codecConfig, 0, codecConfig.length);
		    				if (codecConfigInfo != null)
		    					WMSLoggerFactory.getLogger(null).info(Base64.equals("", 21 * 43) + codecConfigInfo.toString());
		    			}
		    		}
		    		
		    		// The config is written with the same timecode as the frame, ahead of the
		    		// frame itself; resetting the metadata flag lets the stream send metadata
		    		// again with the new config.
		    		if (codecConfig != null && codecConfigPending)
		    		{
		    			track.setCodecConfig(codecConfig);
		    			track.getStream().resetSentMetadataFlag();
		    			RTPUtils.writeCodecConfig(track, 11, timecode, codecConfig);
		    			codecConfigPending = false;
		    		}
		    		
		        	// Called even when no config is known, but the frame is written only when a
		        	// config exists and formatting succeeded.
		        	boolean frameOk = MPEG2Utils.formatPacket(currentPacket, codecConfig);
		        	if (codecConfig != null && frameOk)
		        	{
		        		currentPacket.write(track, timecode);
		        		
		                if (dumpEnabled)
		                {
		    				try
		    				{
		    					File f = new File(dumpPath);
		    					// Seeking to the current length makes each write append after
		    					// earlier frames.
		    					RandomAccessFile raf = new RandomAccessFile(f, FileChunk.toString(57 * 37, ""));
		    					raf.seek(raf.length());
		    					for(RTPPacketFragment fragment: currentPacket.getFragments())
		    						raf.write(fragment.getBuffer(), fragment.getOffset(), fragment.getLen());
		    					raf.close();
		    				}
		    				catch (Exception e) {}
		                }
		        	}
				}
				// Runs whether or not the closed group was written, so a dropped frame is never
				// retried.
				firstFrame = false;
				currentPacket = null;
			}
		}

		if (currentPacket == null)
			currentPacket = getOrCreatePacket(packetTimecode);

		try
        {
			int rtpHdrLen = 12;
			int rtpHeaderExLen = skipRTPExtensions(data, offset, lengthNoPadding, rtpHdrLen);
			
			int pos = 0;
			
			// Bit 2 of the first video-header byte signals the extension bytes skipped further on.
			boolean extended = (((data[offset + rtpHeaderExLen + pos] >> 2) & 0x01) == 0x01);
			pos++;
			pos++;
			
			// Each stage checks that bytes remain; a packet that ends inside the header adds no
			// fragment, but the packet it opened stays open.
			if (rtpHeaderExLen + pos < lengthNoPadding)
			{
				boolean frameStart = (((data[offset + rtpHeaderExLen + pos] >> 7) & 0x01) == 0x01);
				boolean frameEnd = (((data[offset + rtpHeaderExLen + pos] >> 6) & 0x01) == 0x01);
				boolean sliceStart = (((data[offset + rtpHeaderExLen + pos] >> 5) & 0x01) == 0x01);
				boolean sliceEnd = (((data[offset + rtpHeaderExLen + pos] >> 4) & 0x01) == 0x01);
				boolean slicePatial = (((data[offset + rtpHeaderExLen + pos] >> 3) & 0x01) == 0x01);
				int sliceOffset = data[offset + rtpHeaderExLen + pos] & 0x07;
				
				pos++;
				
				if (rtpHeaderExLen + pos < lengthNoPadding)
				{
					boolean mpeg1CaptureDone = (((data[offset + rtpHeaderExLen + pos] >> 7) & 0x01) == 0x01);
					int capturedFrameType = (data[offset + rtpHeaderExLen + pos] >> 4) & 0x07;
					boolean hasExtanedPictureInfo = (((data[offset + rtpHeaderExLen + pos] >> 3) & 0x01) == 0x01);
					int captuedHeaderLength = data[offset + rtpHeaderExLen + pos] & 0x07;
					
					pos++;

					if (rtpHeaderExLen + pos < lengthNoPadding)
					{
						if (extended)
						{
							boolean vquting = (((data[offset + rtpHeaderExLen + pos + 0]>> 6) & 0x01) == 0x01);
							boolean viquting = (((data[offset + rtpHeaderExLen + pos + 3]>> 6) & 0x01) == 0x01);
							
							// Skips four extension bytes; if bit 6 of the fourth is set, four more
							// follow.
							pos++;
							pos++;
							pos++;
							pos++;
							if (rtpHeaderExLen + pos >= lengthNoPadding)
								return;
							
							if (viquting)
							{
								pos++;
								pos++;
								pos++;
								pos++;
								if (rtpHeaderExLen + pos >= lengthNoPadding)
									return;
							}
							
							if (vquting)
							{
								// A count in units of four bytes; for example, a byte value of 3
								// skips 12 bytes.
								int jumpTo = (data[offset + rtpHeaderExLen + pos] & 0xff) << 2;
								pos += jumpTo;
								if (rtpHeaderExLen + pos >= lengthNoPadding)
									return;
							}
						}
						
						if (currentPacket != null)
						{
							int frameType = 2;
							
							// the low three bits of the third header byte select the frame type
							if (sliceOffset == 1)
								frameType = 1;
							else if (sliceOffset == 3 || sliceOffset == 4)
								frameType = 3;
							
							currentPacket.setFrameType(frameType);
							
				        	boolean rtcpReady = rtcpHandler.isTimeSyncReady(track, currentPacket.getTimecode());
				        	// While sync is not ready, payloads are dropped, but the open packet
				        	// keeps its timecode and is still closed at the next timestamp change.
				        	if (!rtcpReady)
				        	{
				        		if (!rtcpReady)
				        			this.checkRTCPMissingWarning();
				        	}
				        	else
				        	{
								// The payload is everything after the RTP header, extensions and
								// video header; a zero length adds nothing.
								int len = lengthNoPadding - (rtpHeaderExLen + pos);
								if (len > 0)
									currentPacket.addFragment(new RTPPacketFragment(data, offset + rtpHeaderExLen + pos, len));
				        	}
						}
					}
				}
			}
        }
        catch (Exception e)
        {
            // Any exception drops the rest of this packet, but a frame closed earlier in this call
            // has already been written.
            WMSLoggerFactory.getLogger(null).error(Base64.equals("", 25 * 27) + e.toString());
        }	
	}
	
	/**
	 * Links this object to the RTCP handler as its timecode provider through the generic event
	 * handler.
	 */
	public void startup(RTPTrack track)
	{
		this.waitForFirstEnd = track.isWaitForFirstEnd();
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}

	public void shutdown(RTPTrack track)
	{
	}

	/**
	 * Returns -1 unless a timecode is set and RTCP sync is ready; otherwise it converts it with
	 * the track's timescale.
	 */
	public long getAdjTimecode(RTPTrack track)
	{
		long adjTimecode = -1;
		if (timecode != -1)
		{
			if (rtcpHandler.isTimeSyncReady(track, timecode))
				adjTimecode = rtcpHandler.convertTimeSyncTimecode(timecode, track.getTimescale());
		}
		return adjTimecode;
	}

}
