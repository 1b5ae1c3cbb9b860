/*
 * Audio variant of the source base class; its init only defers to the base, which does nothing.
 */
package com.lanteza.wms.transcoder.model;

public class TranscoderStreamSourceAudio extends TranscoderStreamSourceBase
{
	public void init(TranscoderStream transStream)
	{
		super.init(transStream);
	}

}
