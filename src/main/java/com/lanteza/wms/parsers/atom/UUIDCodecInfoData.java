package com.lanteza.wms.parsers.atom;

import com.lanteza.wms.media.model.IMediaCodecInfo;

/**
 * The codec info uuid box of a DVR chunk: the codec, the chunk duration and the serialized codec info.
 */
public class UUIDCodecInfoData
{
	/**
	 * Stays -1 unless the info type was 8 or 9 and codecInfo was set.
	 */
	public int type = -1;
	public int codec = -1;
	public long duration = 0;
	public IMediaCodecInfo codecInfo = null;
}
