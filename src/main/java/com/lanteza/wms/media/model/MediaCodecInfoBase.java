/*
 * Holds the fields every codec description shares (type, codec id and raw config bytes) and
 * defines the binary record subclasses extend. That record is a version byte, a 4-byte type, a
 * 4-byte codec id, a 3-byte config length and then the config bytes. Subclasses call these methods
 * first and continue from the returned position.
 */
package com.lanteza.wms.media.model;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;

import java.util.Arrays;

public abstract class MediaCodecInfoBase implements IMediaCodecInfo
{
	/**
	 * Only deserialize sets this, from the first record byte; serialize always writes 2, whatever
	 * the field holds.
	 */
	protected int version = 0xFFFFFFFF;
	protected int type = -1;
	protected int codecId = -1;
	protected byte[] codecConfig = null;

	/**
	 * version is not copied, and the config array is duplicated rather than shared.
	 */
	public void deepCopy(MediaCodecInfoBase src)
	{
		this.type = src.type;
		this.codecId = src.codecId;
		
		codecConfig = null;
		if (src.codecConfig != null)
		{
			codecConfig = new byte[src.codecConfig.length];
			System.arraycopy(src.codecConfig, 0, codecConfig, 0, codecConfig.length);
		}
	}


	/**
	 * Config bytes are compared by content, and Arrays.equals treats two null arrays as equal.
	 */
	public boolean equals(MediaCodecInfoBase obj)
	{
		boolean isEqual = false;
		if (obj != null)
		{
			isEqual 	= this.type == obj.type &&
						  this.codecId == obj.codecId &&
						  Arrays.equals(this.codecConfig,obj.codecConfig);
		}
		return isEqual;
	}

	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 17;
		result = prime * result + this.type;
		result = prime * result + this.codecId;
		result = prime * result + Arrays.hashCode(codecConfig);
		return result;
	}
	
	public void setType(int type)
	{
		this.type = type;
	}
	
	public int getType()
	{
		return this.type;
	}

	public boolean isAudio()
	{
		return type == 8;
	}

	public boolean isVideo()
	{
		return type == 9;
	}
	
	public int getCodecId()
	{
		return codecId;
	}
	
	public void setCodecId(int codecId)
	{
		this.codecId = codecId;
	}
	
	public byte[] getCodecConfig()
	{
		return codecConfig;
	}
	
	/**
	 * Stores the caller's array reference directly, so later changes to that array show through.
	 */
	public void setCodecConfig(byte[] codecConfig)
	{
		this.codecConfig = codecConfig;
	}
	
	public int getSerializeSize()
	{
		// 1 + 4 + 4 + 3 = 12 fixed bytes plus the config; for example, a 5-byte config gives 17.
		return (1 + 4 + 4 + (3 + (codecConfig != null ? codecConfig.length : 0)));
	}

	public int serialize(byte[] dest, int start)
	{
		int position = start;
		
		//version
		dest[position] = (byte)0x02;
		position += 1;
		
		BufferUtils.intToByteArray(type, dest, position, 4);
		position += 4;
		BufferUtils.intToByteArray(codecId, dest, position, 4);
		position += 4;
		if (codecConfig != null)
		{
			// The length is written in 3 bytes, matching the 3-byte read in deserialize.
			BufferUtils.intToByteArray(codecConfig.length, dest, position, 3);
			position += 3;
			System.arraycopy(codecConfig, 0, dest, position, codecConfig.length);
			position += codecConfig.length;
		}
		else
		{
			BufferUtils.intToByteArray(0, dest, position, 3);
			position += 3;		
		}
		return position;
	}

	public int deserialize(byte[] src, int start, int len)
	{
		int position = start;
		
		//version
		version = src[position];
		// The version byte is kept as read and is not checked before the remaining fields are
		// parsed.
		position += 1;

		type = BufferUtils.byteArrayToInt(src, position, 4);
		position += 4;
		codecId = BufferUtils.byteArrayToInt(src, position, 4);
		position += 4;
		int configLen = BufferUtils.byteArrayToInt(src, position, 3);
		position += 3;
		// A zero length leaves any codecConfig already held by this object in place.
		if (configLen > 0)
		{
			codecConfig = new byte[configLen];
			System.arraycopy(src, position, codecConfig, 0, codecConfig.length);
			position += codecConfig.length;
		}

		return position;		
	}
	
	/**
	 * Default codecs string for subclasses that do not override this method.
	 */
	public String toCodecsStr()
	{
		return Base64.equals("",28 - -23);	
	}

}
