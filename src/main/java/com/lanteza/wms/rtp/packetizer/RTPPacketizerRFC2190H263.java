/*
 * Converts video packets with FLV codec id 2 into an H.263 bitstream, slices it into RTP payloads
 * with a two-byte payload header, and produces the SDP line for the track. handleAMFPacket
 * rewrites the picture header through H263Utils and copies the remaining bits as they are. It then
 * cuts the result into pending blocks that share one timestamp and writes them. getDescribeInfo
 * takes its clock rate from the height argument and falls back to 90000.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BitWriter;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h263.H263Utils;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class RTPPacketizerRFC2190H263 extends RTPPacketizerVideoBase
	implements IRTPPacketizer
{
	/**
	 * Payload size limit in bytes, counting the two-byte payload header but not the 12-byte RTP
	 * header.
	 */
	protected int maxPacketSize = 1438;
	protected List<RTPPacketFragment> pendingFragments = new ArrayList<RTPPacketFragment>();
	protected boolean isBalanced = true;
	
	public RTPPacketizerRFC2190H263()
	{
		super();
		sdpTypeId = 96;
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
			int flv_v2 = amfData.getSecondByte();

			int videoCodec = FLVUtils.getVideoCodec(flv_v1);
			// Only codec id 2 is handled, and frames of type 3 are dropped.
			if (videoCodec != 2 ||
				FLVUtils.getFrameType(flv_v1) == 3)
				return bytesWritten;
			
			int spos = 1;
			byte[] sparkBuf = amfData.getData();
			int ssize = amfData.getSize()-spos;
			
			// extra room for the re-encoded H.263 header
			byte[] h263Buf = new byte[ssize+20];
			
			// The reader stops at the end of the packet data, and skip(8) passes over the FLV
			// header byte.
			BitReader sparkbr = new BitReader(sparkBuf, spos+ssize);
			BitWriter h263bw = new BitWriter(h263Buf);
			
			sparkbr.skip(8);
			H263Utils.encodeH263Header(h263bw, H263Utils.decodeSorensonSparkHeader(sparkbr));

			// Copies at most 32 bits per step, with a shorter last step, so a body of any bit
			// length is carried over exactly.
			while (sparkbr.remaining() > 0)
			{
				int copysize = 32;
				if (copysize > sparkbr.remaining())
					copysize = sparkbr.remaining();
				h263bw.putInt(copysize, sparkbr.getInt(copysize));
			}
			
			int clockrate = rtp.getTimescale();
	
			int rtp_spos = 0;
			int rtp_bpos = 2; // leave room for the 2 header bytes
			int rtp_plen = 0;
			// Rounds the written bit count up to whole bytes, for example 8001 bits gives 1001
			// bytes.
			int rtp_tsize = h263bw.count()/8 + (h263bw.count()%8>0?1:0);
			
			// The do-while emits at least one packet. With a size of 3000 and a limit of 1438,
			// each packet carries up to 1436 bytes, so the packets hold 1436, 1436 and 128.
			do
			{
				rtp_plen = this.maxPacketSize - rtp_bpos;
				if (rtp_plen > rtp_tsize - rtp_spos)
					rtp_plen = rtp_tsize - rtp_spos;
				
				int bufferLen = 12+rtp_bpos+rtp_plen;
				byte[] pktBuf = new byte[bufferLen];
				// Every fragment of the frame gets the same timestamp, milliseconds scaled by the
				// track clock, so 40 ms at 90000 gives 3600.
				PendingBlock pendingBlock = new PendingBlock(pktBuf, pktBuf.length, pktOffset * clockrate / 1000);
				addPendingBlock(pendingBlock);
				
				// Only the first fragment gets 0x04 in the first header byte, and the second
				// header byte stays zero.
				pktBuf[12+0] = (byte)(rtp_spos == 0 ? 0x04 : 0x00);

				System.out.println(FileChunk.toString(103+32,"")+rtp_spos+""+rtp_plen+""+rtp_tsize+""+h263Buf.length);
				System.arraycopy(h263Buf, rtp_spos, pktBuf, 12+rtp_bpos, rtp_plen);

				rtp_spos += rtp_plen;

			} while (rtp_spos < rtp_tsize);
			
			bytesWritten += writePendingBlocks(outStream, rtp, sdpTypeId);
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(RTPPacketizerRFC2190H263.class).error(Base64.equals("",23*33)+e.toString());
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
	
	public RTPDescribeInfo getDescribeInfo(RTPTrack rtp, IMediaStream stream, AMFPacket videoConfig, AMFPacket audioConfig, int width, int height)
	{
		StringBuffer sdpData = new StringBuffer();
		
		// Height is used as the clock rate, and a value of zero or below selects 90000.
		int clockrate = height;
		if (clockrate <= 0)
			clockrate = 90000;
		
		try
		{
			int fmt = this.sdpTypeId;
			
			sdpData.append(FileChunk.toString(53-49,"")+fmt+FileChunk.toString(-18-59,"")+clockrate+FileChunk.toString(39-(-21),""));
		}
        catch (Exception e) 
        {
        	WMSLoggerFactory.getLogger(RTPPacketizerRFC2190H263.class).error(Base64.equals("",-54-63)+e.toString());
        }

		RTPDescribeInfo result = new RTPDescribeInfo();
		result.setSDPStr(sdpData.toString());
		result.setTimescale(clockrate);
		result.setSDPTypeId(this.sdpTypeId);
		return result;
	}
}
