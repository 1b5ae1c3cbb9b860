package com.lanteza.wms.drm.module.verimatrix;

/**
 * A stream's Verimatrix resource: the stream, how many key positions it rotates through, the key rotation
 * interval in ms (a, hiding the resource ID of the superclass) and how many live (b) and VOD (c) chunks
 * each key covers.
 */
public class VerimatrixResourceToStream extends VerimatrixResource
{
	public String streamName = null;
	public long positionCount = -1;
	public int a = -1;
	public int b = 0;
	public int c = 0;
}
