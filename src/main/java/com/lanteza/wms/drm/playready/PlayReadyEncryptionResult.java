/*
 * Collects per-sample encryption metadata: an optional IV, a growing table of clear/encrypted
 * byte-length pairs, and a fragment list. Callers add segments, size a buffer with getSize, then
 * serialize into it with getBytes.
 */
package com.lanteza.wms.drm.playready;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragmentList;

import java.util.Arrays;

public class PlayReadyEncryptionResult
{
	private int subSamples[][] = null;
	private int subSampleCount = 0;
	private byte[] iv = null;
	private RTPPacketFragmentList fragments = new RTPPacketFragmentList();
	
	public boolean isSubSampleInfo()
	{
		return subSampleCount>0;
	}
	
	public int getSize()
	{
		// The size is the IV length, then a 2-byte count and 6 bytes per pair. For example, an
		// 8-byte IV with 3 pairs gives 8+2+18 = 28, exactly what getBytes writes.
		return (iv==null?0:iv.length)+(subSampleCount>0?(2+subSampleCount*6):0);
	}
	
	public void getBytes(byte[] buf, int bufOffset)
	{
		int p = 0;
		if (iv != null)
		{
			System.arraycopy(iv, 0, buf, bufOffset+p, iv.length);
			p += iv.length;
		}

		if (subSampleCount > 0)
		{
			BufferUtils.intToByteArray(subSampleCount, buf, bufOffset+p, 2);
			p += 2;

			for(int i = 0; i < subSampleCount; i++)
			{
				BufferUtils.intToByteArray(subSamples[i][0], buf, bufOffset+p, 2);
				p += 2;
				BufferUtils.intToByteArray(subSamples[i][1], buf, bufOffset+p, 4);
				p += 4;
			}
		}
	}

	public void addSegment(int clearOffset, int encryptLength)
	{ 
		if (subSamples == null)
			subSamples = new int[12][];
		boolean addNewSample = true;

		// A last pair with no encrypted bytes absorbs the new one, so (10,0) plus (5,100) becomes
		// (15,100).
		if (subSampleCount > 0 && subSamples[subSampleCount-1][1] == 0)
		{
			subSamples[subSampleCount-1][0] += clearOffset;
			subSamples[subSampleCount-1][1] += encryptLength;
			addNewSample = false;
		}

		if (addNewSample)
		{
			// Capacity starts at 12 pairs and doubles when full.
			if (subSampleCount >= subSamples.length)
				subSamples = Arrays.copyOf(subSamples, subSamples.length*2);
			subSamples[subSampleCount] = new int[2];
			subSamples[subSampleCount][0] = clearOffset;
			subSamples[subSampleCount][1] = encryptLength;
			subSampleCount++;
		}
	}
	
	public int getSegmentTotal()
	{
		int total = 0;
		for(int i = 0; i < subSampleCount; i++)
		{
			total += subSamples[i][0];
			total += subSamples[i][1];
		}
		return total;
	}
	
	public RTPPacketFragmentList getFragments()
	{
		return fragments;
	}

	public byte [] getIv()
	{
		return iv;
	}

	public void setIv(byte iv[])
	{
		this.iv = iv;
	}
}
