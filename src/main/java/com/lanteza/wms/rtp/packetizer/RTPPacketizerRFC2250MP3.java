/*
 * Splits MP3 audio packets into RTP payloads, each carrying a four-byte header that holds the
 * fragment's byte offset, and writes an SDP line with the sample rate and channel count.
 * handleAMFPacket drops packets whose FLV audio codec is not 2, then queues fragments of at most
 * maxPacketSize minus 4 data bytes that share one timestamp. getDescribeInfo takes the timescale
 * from height, or else from an MP3 frame header parsed from the packet passed as videoConfig.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class RTPPacketizerRFC2250MP3 extends RTPPacketizerAudioBase 
	implements IRTPPacketizer
{
	/**
	 * Limit in bytes for the four-byte payload header plus data, not counting the 12-byte RTP
	 * header.
	 */
	protected int maxPacketSize = 1360;
	protected List<RTPPacketFragment>	pendingFragments = new ArrayList<RTPPacketFragment>();
	/**
	 * Set only by getDescribeInfo. handleAMFPacket times packets with the track's timescale
	 * instead.
	 */
	protected int timescale = -1;
	protected int channels = -1;

	public RTPPacketizerRFC2250MP3()
	{
		super();
		// Payload type 14 is a fixed value rather than one from the dynamic range.
		sdpTypeId = 14;
	}
	
	public int handleAMFPacket(OutputStream outStream, IMediaStream stream, RTPTrack rtp, AMFPacket amfData, long pktOffset)  
	{
		int bytesWritten = 0;
		
		bytesWritten += this.rtcpSender.sendRTCP(outStream, this, stream, rtp, amfData, pktOffset);
		
		try
		{	
			if (amfData.getSize()<2)
				return bytesWritten;

			int flv_v1 = amfData.getFirstByte();
	    	
			int audioCodec = FLVUtils.getAudioCodec(flv_v1);
			if (audioCodec != 2)
				return bytesWritten;

			int spos = 1;
			byte[] sparkBuf = amfData.getData();
			int ssize = amfData.getSize()-spos;

			int clockrate = rtp.getTimescale();
	
			int bufferLen = 0;
			byte[] pktBuf = null;
			
			int count = 0;
			// With 3000 data bytes and a limit of 1360, the fragments hold 1356, 1356 and 288
			// bytes at offsets 0, 1356 and 2712.
			do
			{
				int len = this.maxPacketSize - 4;
				if (len > ssize - count)
				{
					len = ssize - count;
				}
				// After the 12-byte RTP area come 4 header bytes. The first two stay zero and the
				// last two hold the fragment's offset into the frame data.
				bufferLen = 12+4+len;
				pktBuf = new byte[bufferLen];
				// Every fragment of the packet gets the same timestamp, milliseconds scaled by the
				// track clock.
				PendingBlock pendingBlock = new PendingBlock(pktBuf, pktBuf.length, pktOffset * clockrate / 1000);
				addPendingBlock(pendingBlock);
				BufferUtils.intToByteArray(count, pktBuf, 12+2, 2);
				
				System.arraycopy(sparkBuf, spos+count, pktBuf, 12+4, len);
				count += len;

			} while (count < ssize);

			bytesWritten += writePendingBlocks(outStream, rtp, sdpTypeId);
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(FileChunk.toString(31*9,"")+e.toString());
			e.printStackTrace();
		}
		
		return bytesWritten;
	}

	public int flushPackets(OutputStream outStream, IMediaStream stream, RTPTrack rtp)
	{
		int bytesWritten = 0;
		
		return bytesWritten;
	}
	
	public RTPDescribeInfo getDescribeInfo(RTPTrack rtp, IMediaStream stream, AMFPacket videoConfig, AMFPacket audioConfig, int width, int height)
	{
		StringBuffer sdpData = new StringBuffer();
		this.channels = 0;
		this.timescale = height;
		
		try
		{
			if (videoConfig != null)
			{
				// The header is read from the four bytes after the FLV byte, so a packet shorter
				// than 5 bytes throws. The error is caught and logged, and the result then has no
				// SDP text.
				byte[] mp3data = videoConfig.getData();
				int pos = 1;
				int size = videoConfig.getSize()-pos;
			
				int ctrl = 0x00;
				byte[] mp3buf = new byte[4];
				
				System.arraycopy(mp3data, pos, mp3buf, 0, mp3buf.length);
				
				MP3HeaderData header = new MP3HeaderData();
				
				// The header is decoded and used only when the sync returns non-zero. Otherwise
				// timescale stays at height and channels stays at 0.
				if ((ctrl=MP3BufferedDecoder.syncHeader((byte)ctrl,mp3buf,header))!=0)
				{
					MP3BufferedDecoder.decodeHeader(ctrl,0,header);
					
					// A positive height keeps priority over the frequency decoded from the header.
					if (this.timescale<=0)
						this.timescale = MP3BufferedDecoder.frequency(header);
					
					// mode 3 is mono, all others carry two channels
					this.channels = 0;
					// A mode outside 0 to 3 leaves channels at 0.
					switch(header.h_mode)
					{
						case 0:
							this.channels = 2;
							break;
						case 1:
							this.channels = 2;
							break;
						case 2:
							this.channels = 2;
							break;
						case 3:
							this.channels = 1;
							break;
					}
				}
			}
			
			// The rtpmap line carries the payload type, timescale and channel count resolved
			// above.
			sdpData.append(FileChunk.toString(613/197,"")+sdpTypeId+FileChunk.toString(-21-41,"")+this.timescale+""+this.channels+Base64.equals("",61*31));
		}
		catch (Exception e) 
        {
        	// The error is logged and a result is still returned with the fields as they stand.
        	WMSLoggerFactory.getLogger(RTPPacketizerRFC2250MP3.class).error(FileChunk.toString(56,"")+e.toString());
        }

		RTPDescribeInfo result = new RTPDescribeInfo();
		result.setSDPStr(sdpData.toString());
		result.setTimescale(this.timescale);
		result.setChannels(this.channels);
		result.setSDPTypeId(this.sdpTypeId);
		return result;
	}
}
