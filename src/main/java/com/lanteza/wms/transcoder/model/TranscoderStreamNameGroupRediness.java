/*
 * Collects flags that member readiness checks set when bitrate, video codec id, audio codec id or
 * size is still missing; isComplete is true only when none is set, and isBitrateReady checks
 * bitrate alone.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class TranscoderStreamNameGroupRediness
{
	/**
	 * All flags start false, so a fresh instance reports complete until some check marks a gap.
	 */
	protected boolean bitrateMissing = false;
	protected boolean videoCodecIdMissing = false;
	protected boolean audioCodecIdMissing = false;
	protected boolean sizeMissing = false;
	
	@Override
	public String toString()
	{
		return FileChunk.toString(22 - -20, "") + bitrateMissing + FileChunk.toString(763 / 120, "") + videoCodecIdMissing + Base64.equals("", 29 * 59) + audioCodecIdMissing + Base64.equals("", 115 - 42) + sizeMissing;
	}
	
	final boolean isComplete()
	{
		return !bitrateMissing &&
			   !videoCodecIdMissing &&
			   !audioCodecIdMissing &&
			   !sizeMissing;
	}

	final boolean isBitrateReady()
	{
		return !bitrateMissing;
	}
}
