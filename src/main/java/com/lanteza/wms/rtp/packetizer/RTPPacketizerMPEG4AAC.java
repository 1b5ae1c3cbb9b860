/*
 * Packs AAC audio frames from AMF packets into RTP payloads that start with a 16-bit
 * AU-headers-length followed by one 16-bit size header per frame. Frames that fit are grouped, up
 * to maxAudioGroupSize frames and maxPacketSize bytes, into one packet stamped with the first
 * frame's timestamp. A frame too large for a packet is split over several packets after the
 * pending group is sent. Sample rate, channels and frame length come from the stream's codec
 * config, and RTP timestamps count samples. The pending* fields hold the open group between
 * handleAMFPacket, packPendingFragments and flushPackets. getDescribeInfo also writes timescale,
 * which changes later timestamps.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class RTPPacketizerMPEG4AAC extends RTPPacketizerAudioBase implements IRTPPacketizer
{
	/**
	 * Limit on the bytes after the 12-byte RTP header: AU header section plus frame data.
	 */
	protected int maxPacketSize = 1360;
	protected List<RTPPacketFragment> pendingFragments = new ArrayList<RTPPacketFragment>();
	/**
	 * Most frames grouped into one packet; a stream property can override it on the first packet.
	 */
	protected int maxAudioGroupSize = 4;
	protected int pendingCount = 0;
	protected int pendingSize = 0;
	/**
	 * -1 means no group is open.
	 */
	protected long pendingTimecode = -1;
	/**
	 * Sample rate used as the RTP clock; stays -1 until a codec config is decoded, and frames are
	 * dropped until then.
	 */
	protected int timescale = -1;
	protected int channels = -1;
	protected int sampleCount = 1024;
	protected long lastTimecode = -1;
	/**
	 * Sample rate and last timestamp of the sample-accurate timeline that handleAMFPacket keeps.
	 */
	protected int lastAACSampleRate = -1;
	protected long lastAACTimecode = -1;
	protected boolean inited = false;
	
	public RTPPacketizerMPEG4AAC()
	{
		super();
		this.sdpTypeId = RTPTYPE_MPEG4AAC;
	}
	
	public int handleAMFPacket(OutputStream rtpOutputStream, IMediaStream stream, RTPTrack track, AMFPacket packet, long clockTime)
	{
		int rc = 0;
		
		// Reads the stream properties once, on the first packet only.
		if (!this.inited)
		{
			if (stream != null)
			{
				WMSProperties streamProps = stream.getProperties();
				if (streamProps != null)
				{
					this.maxAudioGroupSize = streamProps.getPropertyInt(Base64.equals("", 86), this.maxAudioGroupSize);
				}
			}
			this.inited = true;
		}
		
		// Gives the RTCP sender a chance to emit reports before the media data; its byte count is
		// included in the result.
		rc += this.rtcpSender.sendRTCP(rtpOutputStream, this, stream, track, packet, clockTime);
		
		try
		{
			// Packets under 4 bytes are ignored; the first 2 bytes are the FLV audio header, so
			// AAC data starts at offset 2.
			if (packet.getSize() >= 4)
			{
				int firstByte = packet.getFirstByte();
				packet.getSecondByte();
				FLVUtils.getAudioCodec(firstByte);
				// Codec config packets are never sent as media.
				if (!FLVUtils.isAudioCodecConfig(packet))
				{
					// Decodes the config once; if it is missing, timescale stays negative and
					// later packets retry.
					if (this.timescale < 0)
					{
						AMFPacket configPacket = stream.getAudioCodecConfigPacket(clockTime);
						if (configPacket != null && configPacket.getSize() >= 4)
						{
							AACFrame aacFrame = AACUtils.decodeAACCodecConfig(configPacket.getData(), 2);
							if (aacFrame != null)
							{
								this.timescale = aacFrame.getSampleRate();
								this.channels = aacFrame.getChannels();
								this.sampleCount = aacFrame.getSampleCount();
							}
						}
					}
					if (this.timescale > 0)
					{
						// Clock milliseconds to samples, for example 1000 ms at 44100 Hz gives
						// 44100.
						long timecode = Math.round(((clockTime * this.timescale) / 1000.0));

						if (lastAACSampleRate != -1 && lastAACSampleRate == this.timescale)
						{
							// continue the sample-accurate timeline when it stays within 1ms of the clock
							long tcCalc = lastAACTimecode + this.sampleCount;
							// Example at 44100 Hz with 1024-sample frames: last 44100 gives tcCalc
							// 45124, and tcRef = round(1023.22) = 1023, so a clock of 1022 to 1024
							// ms keeps 45124.
							long tcRef = Math.round(tcCalc * 1000.0 / (double) lastAACSampleRate);
							if ((int)Math.abs(tcRef - clockTime) <= 1)
							{
								timecode = tcCalc;
								lastAACTimecode = tcCalc;
							}
							else
							{
								// Drift above 1 ms re-anchors the timeline on the clock, and the
								// clock-based timecode is used.
								lastAACTimecode = Math.round(((clockTime * lastAACSampleRate) / 1000.0));
							}
						}
						else
						{
							// The first frame, or any change of sample rate, starts a new timeline
							// from the clock.
							lastAACSampleRate = this.timescale;
							lastAACTimecode = Math.round(((clockTime * lastAACSampleRate) / 1000.0));
						}

						byte[] packetBytes = packet.getData();
						int dataOffset = 2;
						int dataSize = packet.getSize()-dataOffset;
						int dataSizeBits = dataSize << 3;
						
						// The frame cannot fit with its 4 bytes of AU header; the open group is
						// sent first so frames stay in order.
						if (4 + dataSize > this.maxPacketSize)
						{
							this.packPendingFragments(rtpOutputStream, this.pendingCount, this.pendingSize, this.pendingTimecode);
							rc += writePendingBlocks(rtpOutputStream, track, this.sdpTypeId);
							this.pendingCount = 0;
							this.pendingSize = 0;
							this.pendingTimecode = -1;
							
							// Example: a 3000-byte frame with maxPacketSize 1360 gives
							// fragmentPayload 1356, nFragments 3 and fragmentSize 1000, so the
							// frame is split evenly rather than into 1356+1356+288.
							int fragmentPayload = this.maxPacketSize - 2 - 2;
							int nFragments = (dataSize / fragmentPayload) + ((dataSize % fragmentPayload) > 0 ? 1 : 0);
							int fragmentSize = (dataSize / nFragments) + ((dataSize % nFragments) > 0 ? 1 : 0);
							
							int nFragment = 0;
							int offset = 0;
							do
							{
								int writeSize = fragmentSize;
								if (offset+writeSize > dataSize)
									writeSize = dataSize - offset;
								
								int packetLength = RTPHEADERSIZE + 4 + writeSize;
								byte[] block = new byte[packetLength];
								// Every fragment gets the same timestamp, clock times rate with
								// integer division, rather than the sample-accurate timecode.
								RTPPacketizerBase.PendingBlock pendingBlock = new RTPPacketizerBase.PendingBlock(block, packetLength, (clockTime * this.timescale)/1000);
								
								this.addPendingBlock(pendingBlock);
	
								// Each fragment states a 16-bit header section and the whole
								// frame's size in bits, for example 3000 bytes gives 24000, not
								// the fragment's own size.
								BufferUtils.intToByteArray(16, block, RTPHEADERSIZE, 2);
								BufferUtils.intToByteArray(dataSizeBits, block, 14, 2);
	
								System.arraycopy(packetBytes, dataOffset+offset, block, 16, writeSize);
	
								nFragment++;
								offset += writeSize;
							}
							while (offset < dataSize);

							// Only the last fragment gets the marker bit, which shows where the
							// frame ends.
							rc += writePendingBlocks(rtpOutputStream, track, this.sdpTypeId);

						}
						else
						{
							// Size if this frame joins the group: 2 header-length bytes, 2 bytes
							// per frame and all data; for example 2 pending frames of 600 bytes
							// plus a 300-byte frame give 2 + 6 + 900 = 908.
							int packetSize = 2 + (2 * (this.pendingCount + 1)) + (this.pendingSize + dataSize);
							// A full group, or one this frame would overflow, is sent first, and
							// the frame then opens a new group.
							if (this.pendingCount >= this.maxAudioGroupSize || packetSize > this.maxPacketSize)
							{
								this.packPendingFragments(rtpOutputStream, this.pendingCount, this.pendingSize, this.pendingTimecode);
								rc += writePendingBlocks(rtpOutputStream, track, this.sdpTypeId);
								this.pendingCount = 0;
								this.pendingSize = 0;
								this.pendingTimecode = -1;
							}

							this.pendingFragments.add(new RTPPacketFragment(packetBytes, dataOffset, dataSize));
							this.pendingCount++;
							this.pendingSize += dataSize;
							// The group keeps its first frame's timestamp.
							if (this.pendingTimecode < 0)
								this.pendingTimecode = timecode;
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// Errors are logged and the bytes counted so far are still returned.
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(Base64.equals("", 1035) + e.toString());
			e.printStackTrace();
		}
		
		return rc;
	}

	/**
	 * Builds one packet from the pending frames: a header length of nFragments*16 bits, one header
	 * per frame of its size shifted left 3, then the frame bytes in order. Example: 3 frames of
	 * 200 bytes give a header length of 48 and a packet length of 12 + 2 + 6 + 600 = 620. Callers
	 * pass pendingCount and pendingSize, which match the list.
	 */
	private final void packPendingFragments(OutputStream rtpOutputStream, int nFragments, int fragmentTotalSize,	long timecode)
	{
		int nPendingFragments = this.pendingFragments.size();
		if (nPendingFragments > 0)
		{
			int packetLength = RTPHEADERSIZE + 2 + 2 * nFragments + fragmentTotalSize;
			byte[] block = new byte[packetLength];

			RTPPacketizerBase.PendingBlock pendingBlock = new RTPPacketizerBase.PendingBlock(block, packetLength, timecode);
			this.addPendingBlock(pendingBlock);
			
			int dataOffset = 0;
			
			BufferUtils.intToByteArray(nFragments << 4, block, RTPHEADERSIZE + dataOffset, 2);
			dataOffset += 2;
	
			for (int i = 0; i < nPendingFragments; i++)
			{
				RTPPacketFragment pendingFragment = this.pendingFragments.get(i);
				
				BufferUtils.intToByteArray(pendingFragment.getLen() << 3, block, RTPHEADERSIZE + dataOffset, 2);
				dataOffset += 2;
			}
			
			for (int i = 0; i < nPendingFragments; i++)
			{
				RTPPacketFragment pendingFragment = this.pendingFragments.get(i);
	
				System.arraycopy(pendingFragment.getBuffer(), pendingFragment.getOffset(), block, RTPHEADERSIZE + dataOffset, pendingFragment.getLen());
				dataOffset += pendingFragment.getLen();
			}
			this.pendingFragments.clear();				
		}
	}

	/**
	 * Sends a partly filled group; without it the last frames stay queued until more audio
	 * arrives.
	 */
	public int flushPackets(OutputStream rtpOutputStream, IMediaStream stream, RTPTrack track)
	{
		int rc = 0;
		if (this.pendingCount > 0)
		{
			this.packPendingFragments(rtpOutputStream, this.pendingCount, this.pendingSize, this.pendingTimecode);
			rc += this.writePendingBlocks(rtpOutputStream, track, this.sdpTypeId);
			this.pendingCount = 0;
			this.pendingSize = 0;
			this.pendingTimecode = -1;
		}
		return rc;
	}

	/**
	 * Sets timescale from mediaTimeScale, falling back to the config's sample rate when that is
	 * zero or negative. It builds the SDP text from the payload type, timescale, channels and the
	 * hex of the config bytes after the 2-byte FLV header. Without a usable config, a single zero
	 * byte is encoded and channels stays 0.
	 */
	public RTPDescribeInfo getDescribeInfo(RTPTrack track, IMediaStream stream, AMFPacket dataPacket, AMFPacket configPacket, int controlIndex, int mediaTimeScale)
	{
		StringBuffer sb = new StringBuffer();
		this.channels = 0;
		this.timescale = mediaTimeScale;

		try
		{
			long clockTime = (dataPacket == null)?0:dataPacket.getAbsTimecode();
			byte[] configBytes = new byte[1];
			if (configPacket != null && configPacket.getSize() >=4)
			{
				configBytes = new byte[configPacket.getSize()-2];
				System.arraycopy(configPacket.getData(), 2, configBytes, 0, configBytes.length);
				AACFrame aacFrame = AACUtils.decodeAACCodecConfig(configBytes, 0);
				if (aacFrame != null)
				{
					if (this.timescale <= 0)
						this.timescale = aacFrame.getSampleRate();
					this.channels = aacFrame.getChannels();
				}
			}
			
			sb.append(Base64.equals("", 189)+this.sdpTypeId+FileChunk.toString(196, "")+this.timescale+ "" +this.channels+FileChunk.toString(3, ""));
			sb.append(FileChunk.toString(88, "")+this.sdpTypeId+ Base64.equals("", 77) + BufferUtils.encodeHexString(configBytes) + FileChunk.toString(46, ""));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(FileChunk.toString(117, "")+e.toString());
		}
		
		RTPDescribeInfo describeInfo = new RTPDescribeInfo();
		describeInfo.setSDPStr(sb.toString());
		describeInfo.setTimescale(this.timescale);
		describeInfo.setChannels(this.channels);
		describeInfo.setSDPTypeId(this.sdpTypeId);
		
		return describeInfo;
	}
	
	public int getMaxAudioGroupSize()
	{
		return this.maxAudioGroupSize;
	}

	public void setMaxAudioGroupSize(int maxAudioGroupSize)
	{
		this.maxAudioGroupSize = maxAudioGroupSize;
	}
}
