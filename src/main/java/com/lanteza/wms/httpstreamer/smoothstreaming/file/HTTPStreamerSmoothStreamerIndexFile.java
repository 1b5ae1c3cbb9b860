package com.lanteza.wms.httpstreamer.smoothstreaming.file;

/**
 * The Smooth Streaming index of one file: one video and one audio quality level, read from the same file.
 */
public class HTTPStreamerSmoothStreamerIndexFile extends HTTPStreamerSmoothStreamerIndexBase
{
	@Override
	public void open()
	{
		super.open();
		addVideoEntry(SINGLEBITRATE, new HTTPStreamerSmoothStreamerIndexEntry(streamName, streamExt, playStart, playDuration));
		addAudioEntry(SINGLEBITRATE, new HTTPStreamerSmoothStreamerIndexEntry(streamName, streamExt, playStart, playDuration));
	}
}
