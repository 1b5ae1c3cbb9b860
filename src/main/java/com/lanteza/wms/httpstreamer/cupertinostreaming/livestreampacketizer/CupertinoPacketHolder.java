/*
 * Carries one AMF packet, or a group of child holders, with the timecodes, codec, flags and a
 * running byte length that the Cupertino packetizer uses. addHolder turns a holder into a group:
 * the first child's packet and timecodes become the group's own, duration runs from the first
 * child's timecode to the latest one, and packetCount and dataLen count only children that are not
 * codec config.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.model.IMediaCodecInfo;

import java.util.ArrayList;
import java.util.List;

public class CupertinoPacketHolder
{
	private AMFPacket packet = null;
	private List<CupertinoPacketHolder> holders = null;
	private long timecode90 = 0;
	private long timecode = 0;
	private int duration = 0;

	private int codec = 0;
	private int type = 0;

	private boolean codecConfig = false;
	private boolean key = false;

	private int packetCount = 0;

	private boolean forceFlush = false;
	/**
	 * An estimated payload size. It counts each AAC audio packet 5 bytes larger than getSize.
	 */
	private int dataLen = 0;

	private IMediaCodecInfo codecInfo = null;

	public CupertinoPacketHolder()
	{
	}

	public CupertinoPacketHolder(AMFPacket packet, long timecode90)
	{
		this.packet = packet;
		this.timecode90 = timecode90;
		
		// A null packet leaves dataLen at 0.
		if (packet != null)
			dataLen += computePacketSize(packet);
	}

	public CupertinoPacketHolder(AMFPacket packet, int type, int codec, boolean codecConfiguration, long timecode, long timecode90)
	{
		this.packet = packet;
		this.type = type;
		this.codec = codec;
		this.codecConfig = codecConfiguration;
		this.timecode = timecode;
		this.timecode90 = timecode90;

		// Codec configuration packets are kept but add nothing to dataLen.
		if (packet != null && !codecConfiguration)
			dataLen += computePacketSize(packet);		
	}
	
	/**
	 * For example, an AAC audio packet with getSize 200 counts as 205, while any other packet
	 * counts as its getSize.
	 */
	final private int computePacketSize(AMFPacket packet)
	{
		int packetSize = packet.getSize();
		// audio packet (type 8) carrying AAC (codec 10)
		if (packet.getType() == 8 && FLVUtils.getAudioCodec(packet) == 10)
			packetSize += 5;		
		return packetSize;
	}

	public AMFPacket getPacket()
	{
		return packet;
	}
	
	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public void setTimecode90(long timecode90)
	{
		this.timecode90 = timecode90;
	}
	
	public long getTimecode()
	{
		return timecode;
	}

	public long getTimecode90()
	{
		return timecode90;
	}

	public void addHolder(CupertinoPacketHolder holder)
	{
		if (holders == null)
			holders = new ArrayList<CupertinoPacketHolder>();

		holders.add(holder);

		// Config children are stored in holders but are left out of packetCount and dataLen.
		if (!holder.isCodecConfig())
		{
			packetCount++;
			dataLen += computePacketSize(holder.getPacket());
		}

		// Only the first child sets packet and the timecodes. Any dataLen the group held before
		// its first child is kept.
		if (holders.size() == 1)
		{
			this.packet = holder.packet;
			this.timecode = holder.timecode;
			this.timecode90 = holder.timecode90;
		}
		else if (holders.size() > 1)
		{
			// A first child at timecode 1000 and a latest child at 1400 give a duration of 400,
			// narrowed to int.
			this.duration = (int) (holder.timecode - this.timecode);
		}
	}

	/**
	 * This becomes true after any addHolder call, even when the only child is a config holder.
	 */
	public boolean isGroup()
	{
		return holders != null;
	}

	public int getDuration()
	{
		return duration;
	}

	public List<CupertinoPacketHolder> getHolders()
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

	public boolean isForceFlush()
	{
		return forceFlush;
	}

	public void setForceFlush(boolean forceFlush)
	{
		this.forceFlush = forceFlush;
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
	
	@Override
	public String toString()
	{
	    // The arguments are passed in a fixed order that the format string's placeholders must
	    // follow.
	    return String.format(FileChunk.toString(67 + 53, ""), 
	    		type, codec, codecConfig, key, timecode, timecode90, duration, packetCount, forceFlush, dataLen);
	}

}
