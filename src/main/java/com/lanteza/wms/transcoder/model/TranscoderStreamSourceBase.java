/*
 * Common base for the audio, video and data sources, holding a logStop flag. Its init does
 * nothing, and subclasses call it before their own setup.
 */
package com.lanteza.wms.transcoder.model;

public class TranscoderStreamSourceBase
{
	private boolean logStop = false;
	
	public TranscoderStreamSourceBase()
	{
	}
	
	public void init(TranscoderStream transStream)
	{
	}

	public boolean isLogStop()
	{
		return logStop;
	}

	public void setLogStop(boolean logStop)
	{
		this.logStop = logStop;
	}

}
