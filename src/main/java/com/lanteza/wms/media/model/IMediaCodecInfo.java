package com.lanteza.wms.media.model;

/**
 * The codec of an audio or video track and its configuration, as it is stored with DVR chunks.
 */
public interface IMediaCodecInfo
{
	public int getType();
	public void setType(int type);
	public boolean isAudio();
	public boolean isVideo();
	public int getCodecId();
	public void setCodecId(int codecId);
	public byte[] getCodecConfig();
	public void setCodecConfig(byte[] codecConfig);
	/**
	 * The number of bytes serialize writes; the destination must have that much room from start.
	 */
	public int getSerializeSize();
	public int serialize(byte[] dest, int start);
	public int deserialize(byte[] src, int start, int len);
	public String toCodecsStr();
}
