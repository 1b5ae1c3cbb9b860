/*
 * Wraps one AMF packet, or a group of child holders, for DVR storage. It tracks timecodes, type,
 * codec, the key and codec-config flags, byte count, duration and encryption info. A single holder
 * takes its size and duration from its packet at construction. A group is filled through
 * addHolder: the first child supplies the group's packet, timecodes and metadata packet, and later
 * children extend the duration. getFirstPacket and getLastPacket walk down nested groups to a leaf
 * packet.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.model.IMediaCodecInfo;

import java.util.ArrayList;
import java.util.List;

public class DvrPacketHolder
{
	private AMFPacket packet = null;
	private AMFPacket metaDataPacket = null;
	
	/**
	 * This list is created only inside addHolder, just before the first add, so a non-null list
	 * always has at least one child, and isGroup tests only its presence.
	 */
	private List<DvrPacketHolder> holders = null;
	
	/**
	 * A value of -1 marks a timecode that has not been set.
	 */
	private long packetTimecode = -1;
	private long packetTimecode90 = -1;
	private long realTimecode = -1;
	
	private int duration = 0;
	private int codec = 0;
	private int type=0;
	private boolean codecConfig = false;
	private boolean key = false;
	private int packetCount=0;
	private int dataLen = 0;
	private IMediaCodecInfo codecInfo = null;

	private DvrEncryptionInfoHolder encryptions = new DvrEncryptionInfoHolder();
	
	public DvrPacketHolder()
	{
	}
	
	public DvrPacketHolder(AMFPacket packet,int type, int codec, boolean codecConfig, long packetTimecode, long packetTimecode90)
	{
		this.packet = packet;
		this.type = type;
		this.codec = codec;
		this.codecConfig = codecConfig;
		this.packetTimecode = packetTimecode;
		this.packetTimecode90 = packetTimecode90;
		if(packet != null)
		{
			// Codec-config packets add nothing to dataLen and leave duration at 0.
			if(codecConfig == false)
			{
				dataLen += packetDataSize(packet);
				// The duration is the packet's own timecode narrowed to int.
				duration = (int)packet.getTimecode();
			}
		}
	}
	
	private final int packetDataSize(AMFPacket packet)
	{
		// For packets of type 8 whose audio codec reads as 10, five bytes are added to the size,
		// so a 200-byte packet counts as 205.
		int l = packet.getSize();
		if(packet.getType() == 8)
		{
			int audioCodec = FLVUtils.getAudioCodec(packet);
			if(audioCodec == 10)
				l += 5;
		}
		return l;
	}
	
	public AMFPacket getPacket()
	{
		return packet;
	}

	public void setPacketTimecode(long packetTimecode)
	{
		this.packetTimecode = packetTimecode;
	}
	
	public long getPacketTimecode()
	{
		return packetTimecode;
	}
	
	public void setPacketTimecode90(long packetTimecode90)
	{
		this.packetTimecode90 = packetTimecode90;
	}
	
	public long getPacketTimecode90()
	{
		return packetTimecode90;
	}
	
	public void setRealTimecode(long packetTimecodeRealtime)
	{
		this.realTimecode = packetTimecodeRealtime;
	}
	
	public long getRealTimecode()
	{
		return realTimecode;
	}
	
	public void addHolder(DvrPacketHolder holder)
	{
		if(holders == null)
			holders = new ArrayList<DvrPacketHolder>();

		holders.add(holder);
		// packetCount and dataLen count only non-config children, but config children are still
		// stored in the list.
		if(!holder.isCodecConfig())
		{
			packetCount++;
			dataLen += packetDataSize(holder.getPacket());
		}
		
		// The first child sets the group's packet and start timecodes, and later children never
		// replace them.
		if(holders.size() == 1)
		{
			packet = holder.packet;
			packetTimecode = holder.packetTimecode;
			packetTimecode90 = holder.packetTimecode90;
			metaDataPacket = holder.metaDataPacket;
		}
		else if(holders.size() > 1)
		{
			// The duration runs from the first child's timecode to the end of the newest child.
			// For example, a first child at 1000 and a second at 1040 lasting 40 give 1040 - 1000
			// + 40 = 80. With one child, duration keeps its earlier value.
			duration = (int)(holder.packetTimecode - packetTimecode + holder.duration);
		}
	}
	
	public boolean isGroup()
	{
		return holders != null;
	}
	
	public List<DvrPacketHolder> getHolders()
	{
		return holders;
	}

	public int getPacketCount()
	{
		return packetCount;
	}
	
	public int getCodec()
	{
		return codec;
	}
	
	public void setCodec(int codec)
	{
		this.codec = codec;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public boolean isCodecConfig()
	{
		return codecConfig;
	}

	public void setCodecConfig(boolean codecConfig)
	{
		this.codecConfig = codecConfig;
	}

	public boolean isKey()
	{
		return key;
	}

	public void setKey(boolean key)
	{
		this.key = key;
	}

	public int getDuration()
	{
		return duration;
	}
	
	public int getDataLen()
	{
		return dataLen;
	}

	public void setDataLen(int dataLen)
	{
		this.dataLen = dataLen;
	}

	public IMediaCodecInfo getCodecInfo()
	{
		return codecInfo;
	}

	public void setCodecInfo(IMediaCodecInfo codecInfo)
	{
		this.codecInfo = codecInfo;
	}

	public AMFPacket getMetaDataPacket()
	{
		return metaDataPacket;
	}

	public void setMetaDataPacket(AMFPacket metaDataPacket)
	{
		this.metaDataPacket = metaDataPacket;
	}
	
	public static AMFPacket getLastPacket(DvrPacketHolder packetHolder)
	{
		// Recursion follows the last child until it reaches a holder that is not a group, and the
		// index is in range because a group always holds at least one child.
		if(packetHolder.isGroup())
		{
			List<DvrPacketHolder> g = packetHolder.getHolders();
			int l = g.size();
			packetHolder = g.get(l-1);
			return getLastPacket(packetHolder);
		}
		
		return packetHolder.getPacket();
	}

	public static AMFPacket getFirstPacket(DvrPacketHolder packetHolder)
	{
		if(packetHolder.isGroup())
		{
			List<DvrPacketHolder> g = packetHolder.getHolders();
			packetHolder = g.get(0);
			return getLastPacket(packetHolder);
		}
		
		return packetHolder.getPacket();
	}
	
	public void addEncryption(IDvrEncryptionInfo encInfo)
	{
		if(encryptions == null)
			encryptions = new DvrEncryptionInfoHolder();
		encryptions.addEncryption(encInfo);
	}
	
	public void addEncryptions(List<IDvrEncryptionInfo> encInfoList)
	{
		if(encryptions == null)
			encryptions = new DvrEncryptionInfoHolder();
		
		encryptions.addEncryptions(encInfoList);
	}
	
	public DvrEncryptionInfoHolder getEncryptions()
	{
		return encryptions;
	}
	
	public String toString()
	{
		// The key and codec-config flags each add a marker only when set.
		String frameKey = String.format(FileChunk.toString(251 / 48, ""),key?FileChunk.toString(714 / 131, ""):"", codecConfig ? Base64.equals("", 333 / 110):"");
		String streamId = "";
		if(type == 8)
			streamId = "";
		else if(type == 9)
			streamId = "";
		else
			streamId = "";

		String tmp =  String.format(FileChunk.toString(43 * 59, ""),streamId,realTimecode, packetTimecode, packetTimecode90, duration, frameKey, codec, packetCount, dataLen, encryptions.size(), packet);
		return tmp;
	}
}
