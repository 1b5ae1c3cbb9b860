/*
 * Builds a media list for a stream by picking a list reader for the URI from the virtual host's
 * registered media readers. The reader runs against a freshly initialised disconnected stream that
 * carries the stream name and URI.
 */
package com.lanteza.wms.util;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.stream.IMediaListReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaListReaderFactory;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;

public class MediaListUtils
{
	public static MediaList parseMediaList(IApplicationInstance appInstance, String streamName, String uri, IHTTPStreamerSession session)
	{
		MediaList mediaList = null;
		IVHost vhost = appInstance.getVHost();
		MediaStreamMap streams = appInstance.getStreams();
		IMediaListReader mediaListReader = MediaListReaderFactory.getInstance(appInstance, vhost.getMediaReaders(), uri);
		
		// When no reader matches the URI, null is returned. Otherwise the reader is used in a
		// fixed order: init with the stream and storage path, open, take the list, then close.
		if (mediaListReader != null)
		{
			IMediaStream stream = new MediaStreamDisconnected();
			stream.init(streams, 0, new WMSProperties());
			stream.setName(streamName, null, uri, null, 0.0, -1.0, 1);
			
			String streamFilePath = appInstance.getStreamStoragePath();
			mediaListReader.init(appInstance, stream, uri, streamFilePath, streamName, session);
			mediaListReader.open(streamFilePath, streamName);
			mediaList = mediaListReader.getMediaList();
			mediaListReader.close();
		}
		
		return mediaList;
	}
}
