package com.lanteza.wms.stream.livetranscoder;

import com.lanteza.wms.stream.IMediaStream;

/**
 * Decides whether a published stream is handed to the named transcoder.
 */
public interface ILiveStreamTranscoderControl
{
	public boolean isLiveStreamTranscode(String transcoderName, IMediaStream stream);
}
