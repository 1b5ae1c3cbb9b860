/*
 * Groups the audio, video and data source settings of a transcoder stream with a property set and
 * a logStop flag. init forwards the stream to the three parts in the order audio, video, data.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.application.WMSProperties;

public class TranscoderStreamSource
{
	private TranscoderStreamSourceAudio audio = new TranscoderStreamSourceAudio();
	private TranscoderStreamSourceVideo video = new TranscoderStreamSourceVideo();
	private TranscoderStreamSourceData data = new TranscoderStreamSourceData();
	private WMSProperties properties = new WMSProperties();
	/**
	 * Separate from the logStop flags that each audio, video and data part holds in its base
	 * class.
	 */
	private boolean logStop = false;
	
	public void init(TranscoderStream transStream)
	{
		audio.init(transStream);
		video.init(transStream);
		data.init(transStream);
	}

	public WMSProperties getProperties()
	{
		return properties;
	}
	
	@Override
	public String toString()
	{
		// Returns a fixed string and includes none of the object's state.
		return FileChunk.toString(237/42, "");
	}

	public TranscoderStreamSourceAudio getAudio()
	{
		return audio;
	}

	public TranscoderStreamSourceVideo getVideo()
	{
		return video;
	}

	public TranscoderStreamSourceData getData()
	{
		return data;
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
