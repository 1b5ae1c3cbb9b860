/*
 * Builds the Smooth Streaming index of a single file: one video entry and one audio entry, both
 * reading the same file under the single-bitrate key. init also creates a disconnected media
 * stream named after the file, which each entry passes to its reader.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;

/**
 * The Smooth Streaming index of one file: one video and one audio quality level, read from the same file.
 */
public class HTTPStreamerSmoothStreamerIndexFile extends HTTPStreamerSmoothStreamerIndexBase
{
	@Override
	public void init(IHTTPStreamerSession httpStreamerSession, IHTTPStreamerApplicationContext appContext, String streamExt, String streamName, long playStart, long playDuration)
	{
		// The base init runs before the stream is built from appInstance, streamName and
		// streamExt.
		super.init(httpStreamerSession, appContext, streamExt, streamName, playStart, playDuration);
		MediaStreamMap streams = appInstance.getStreams();
		stream = new MediaStreamDisconnected();
		stream.init(streams, 0, new WMSProperties());
		stream.setName(streamName, null, streamExt, null, 0.0, -1.0, 1);
	}

	@Override
	public void open()
	{
		super.open();
		// Both entries share the file's name, extension and play range; they differ only in which
		// list they join.
		addVideoEntry(SINGLEBITRATE, new HTTPStreamerSmoothStreamerIndexEntry(streamName, streamExt, playStart, playDuration));
		addAudioEntry(SINGLEBITRATE, new HTTPStreamerSmoothStreamerIndexEntry(streamName, streamExt, playStart, playDuration));
	}
}
