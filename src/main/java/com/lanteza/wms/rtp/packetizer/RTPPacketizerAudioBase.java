/*
 * Base for audio packetizers; its constructor replaces the inherited base type string.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.io.FileChunk;

public abstract class RTPPacketizerAudioBase extends RTPPacketizerBase
{
	public RTPPacketizerAudioBase()
	{
		this.baseType = FileChunk.toString(2365, "");
	}
}
