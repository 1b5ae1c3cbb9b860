package com.lanteza.wms.media.mp3.model.idtags;

/**
 * One frame of an ID3v2 tag.
 */
public interface IID3V2Frame
{
	public String getMapIdStr();
	public int getSize();
	public int serialize(byte[] buff, int offset);
}
