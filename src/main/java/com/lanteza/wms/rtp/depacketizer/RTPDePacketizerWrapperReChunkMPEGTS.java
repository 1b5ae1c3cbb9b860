/*
 * Regroups MPEG-TS data carried in RTP payloads so the wrapped depacketizer receives only whole
 * 188-byte TS packets (0xBC), each starting with the 0x47 sync byte. Bytes left over from one call
 * are kept in pendingBytes and put in front of the next payload. It then looks for the first
 * offset where 0x47 repeats every 188 bytes for each whole packet left, forwards that aligned run,
 * and keeps any trailing partial packet for next time. pendingBytes is one buffer per wrapper,
 * shared by every track it handles; the other methods only forward.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;

public class RTPDePacketizerWrapperReChunkMPEGTS implements IRTPDePacketizerWrapper
{
	private IRTPDePacketizer dePacketizer = null;
	private byte[] pendingBytes = null;
	
	public WMSProperties getProperties()
	{
		return dePacketizer.getProperties();
	}

	public void setDePacketizer(IRTPDePacketizer dePacketizer)
	{
		this.dePacketizer = dePacketizer;
	}

	public boolean canHandle(RTPTrack rtpTrack)
	{
		return dePacketizer.canHandle(rtpTrack);
	}

	public void handleRTCPPacket(SocketAddress socketAddr, RTPTrack rtpTrack, byte[] bytes, int offset, int len)
	{
		dePacketizer.handleRTCPPacket(socketAddr, rtpTrack, bytes, offset, len);
	}

	public void handleRTPPacket(SocketAddress socketAddr, RTPTrack rtpTrack, byte[] bytes, int offset, int len)
	{
		boolean tryAgainLater = false;
		
		// Leftover bytes go in front of the new payload, e.g. 36 pending plus 1316 new gives one
		// 1352-byte buffer from offset 0.
		if(pendingBytes != null)
		{
			byte[] newBytes = new byte[pendingBytes.length + len];
			System.arraycopy(pendingBytes, 0, newBytes, 0, pendingBytes.length);
			System.arraycopy(bytes, offset, newBytes, pendingBytes.length, len);
			bytes = newBytes;
			offset = 0;
			len = newBytes.length;
			pendingBytes = null;
			tryAgainLater = true;
		}
		tryAgainLater = false;
		
		for(int i=0; i<len; i++)
		{
			if(bytes[offset+i] == 0x47)
			{
				// Whole TS packets that fit from candidate offset i.
				int loopCnt = (len-i)/0xBC;
				// When the buffer is not a plain multiple of 188 from its start, fewer than three
				// whole packets are too few to trust; e.g. len 400, i 50 gives loopCnt 1, so the
				// 350 bytes from i are kept and nothing is forwarded now.
				if(i!=0 || len % 0xBC != 0)
				{
					if(loopCnt<0x03)
					{
						pendingBytes = new byte[len-i];
						System.arraycopy(bytes, offset+i, pendingBytes, 0, pendingBytes.length);
						len = 0;
						tryAgainLater = true;
						break;
					}
				}
				
				//test for enough sync bytes in this buffer
				int allSync = 1;
				int offset2 = 0;
				for(int j=0; j<loopCnt; j++)
				{
					if(bytes[offset+i+offset2] != 0x47)
					{
						allSync = 0;
						break;
					}
					offset2 += 0xBC;
				}
				// A 0x47 at every 188-byte step confirms i as the start; bytes before it are
				// skipped.
				if(allSync == 1)
				{
					offset += i;
					len -= i;
					tryAgainLater = true;
					break;
				}
			}
		}
		//did not find sync byte, no position in this buffer can start a packet
		if(!tryAgainLater)
		{
			// No offset passed the check, so this payload and any leftover are dropped.
			pendingBytes = null;
			len = 0;
		}

		if(len >= 0xBC)
		{
			// E.g. len 600 leaves 36 extra bytes that are kept, and 564 bytes (three packets) are
			// forwarded.
			int extra = len % 0xBC;
			if(extra > 0)
			{
				pendingBytes = new byte[extra];
				System.arraycopy(bytes, offset+(len-pendingBytes.length), pendingBytes, 0, pendingBytes.length);
				len -= pendingBytes.length;
			}
			dePacketizer.handleRTPPacket(socketAddr, rtpTrack, bytes, offset, len);			
		}
		else if(len > 0)
		{
			// Less than one whole packet remains, so all of it waits for the next payload.
			pendingBytes = new byte[len];
			System.arraycopy(bytes, offset, pendingBytes, 0, pendingBytes.length);
		}
	}

	public void init(RTPContext rtpContext, RTPDePacketizerItem dePacketizerItem)
	{
		dePacketizer.init(rtpContext, dePacketizerItem);
	}

	public void setProperties(WMSProperties properties)
	{
		dePacketizer.setProperties(properties);
	}

	public void shutdown(RTPTrack rtpTrack)
	{
		dePacketizer.shutdown(rtpTrack);
	}

	public void startup(RTPTrack rtpTrack)
	{
		dePacketizer.startup(rtpTrack);
	}

	public RTPReceiverReportHandler getReceiverReportHandler()
	{
		return dePacketizer.getReceiverReportHandler();
	}
}
