package com.lanteza.wms.drm.module.verimatrix;

/**
 * A stream's Verimatrix resource: the stream, how many key positions it rotates through, the key rotation
 * interval in ms and how many live and VOD chunks each key covers.
 */
public class VerimatrixResourceToStream extends VerimatrixResource
{
	public String streamName = null;
	/**
	 * -1 until set, as is keyRotateInterval.
	 */
	public long positionCount = -1;
	public int keyRotateInterval = -1;
	public int liveChunksPerKey = 0;
	public int vodChunksPerKey = 0;
}
