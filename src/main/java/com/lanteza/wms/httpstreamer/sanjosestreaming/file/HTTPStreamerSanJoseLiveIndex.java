/*
 * Index for live streams that lists the renditions a player can switch between, rather than the
 * chunks of a file. init() sets up a disconnected placeholder stream named after the request. When
 * the extension's content type code is 2, it also parses the media list and records each
 * qualifying rendition by name and total bitrate. Renditions are kept in a map keyed by bitrate
 * string, used by bitrateStrToStreamName. They are also kept in a list in media-list order, used
 * by getStreamNames, getStreamNamesRaw and getBitrates. The file operations, including chunk
 * fetching, do nothing or return null here.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.util.MediaListUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HTTPStreamerSanJoseLiveIndex  extends HTTPStreamerSanJoseIndexBase
{
	/**
	 * Keyed by the decimal string of the total bitrate. Two renditions with the same bitrate share
	 * a key, so the later one replaces the earlier one here while both remain in order.
	 */
	protected Map<String, HTTPStreamerSanJoseLiveIndexItem> items = new HashMap<String, HTTPStreamerSanJoseLiveIndexItem>();
	protected List<HTTPStreamerSanJoseLiveIndexItem> order = new ArrayList<HTTPStreamerSanJoseLiveIndexItem>();

	@Override
	public void init(IHTTPStreamerApplicationContext ctx, IHTTPStreamerSession httpSession, String url, String streamExt, String streamName, long playStart, long playDuration)
	{		
		super.init(ctx, httpSession, url, streamExt, streamName, playStart, playDuration);

		MediaStreamMap targetStreams = appInstance.getStreams();
		// A placeholder stream with no live source behind it, so that getStream() returns a named
		// stream for this index.
		stream = new MediaStreamDisconnected();
		stream.init(targetStreams, 0, new WMSProperties());
		stream.setName(streamName, null, streamExt, null, 0.0, -1.0, 1);
		
		if (appInstance.getMediaReaderContentType(streamExt) == 2)
			indexPlaylist();
	}	

	/**
	 * Logs a warning and leaves the index empty when the media list, its first segment, or its
	 * renditions are missing. Any exception is logged and ends indexing at that point.
	 */
	public void indexPlaylist()
	{
		String streamPath = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamExt + "" + streamName;

		try
		{
			MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, httpStreamerSession);
			
			if (mediaList == null)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseLiveIndex.class).warn(FileChunk.toString(279, "") + streamPath + Base64.equals("", 127));
			}
			else
			{
				MediaListSegment segment = mediaList.getFirstSegment();

				if (segment == null)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerSanJoseLiveIndex.class).warn(Base64.equals("", 5) + streamPath + Base64.equals("", -113));
				}
				else
				{
					List<MediaListRendition> renditions = segment.getRenditions();

					if (renditions.size() <= 0)
					{
						WMSLoggerFactory.getLogger(HTTPStreamerSanJoseLiveIndex.class).warn(FileChunk.toString(201, "") + streamPath + FileChunk.toString(6, ""));
					}
					else
					{
						for (MediaListRendition rendition : renditions)
						{
							// Only renditions of type 9 that are not flagged audio-only are
							// indexed.
							if (rendition.getType() == 9 && !rendition.isWowzaAudioOnly())
							{
								String liveStreamName = rendition.getName();
								long totalBW = rendition.getBitrateTotal();

								HTTPStreamerSanJoseLiveIndexItem i = new HTTPStreamerSanJoseLiveIndexItem(this);
								i.setStreamName(liveStreamName);
								i.setBitrate(totalBW);

								// The map and the list are updated together under the map's lock.
								synchronized(items)
								{
									items.put(totalBW + "",i);
									order.add(i);
								}
							}
						}
					}
				}
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(FileChunk.toString(74, "") + streamPath + FileChunk.toString(-101, "") + ex.toString());
		}
	}
	
	public void indexFile(IHTTPStreamerSession httpSession)
	{
		// do nothing
	}

	public byte[] getABSTData(String s)
	{
		return null;
	}

	public void close()
	{
		// do nothing
	}

	public void open()
	{
		// do nothing
	}

	public List<String> getStreamNamesRaw()
	{
		List<String> snList = new ArrayList<String>();
		
		for(HTTPStreamerSanJoseLiveIndexItem i : order)
			snList.add(i.getStreamName());
		
		return snList;
	}
	
	/**
	 * Unlike getStreamNamesRaw, this passes names through alias resolution and extension stripping
	 * and drops entries that resolve to null. The result can therefore be shorter than
	 * getBitrates, and positions then no longer line up.
	 */
	public List<String> getStreamNames()
	{
		List<String> snList = new ArrayList<String>();
		
		for(HTTPStreamerSanJoseLiveIndexItem i : order)
		{
			String name = adjustStreamName(i.getStreamName());
			if (name != null)
				snList.add(name);
		}
		
		return snList;
	}
	
	public List<Long> getBitrates()
	{
		List<Long> brList = new ArrayList<Long>();
		
		for(HTTPStreamerSanJoseLiveIndexItem i : order)
			brList.add(new Long(i.getBitrate()));
		
		return brList;
	}
	
	/**
	 * Looks up the rendition by its exact bitrate string, for example "800000" for a rendition
	 * indexed at 800000. Returns null when nothing matches or when the name resolves to null.
	 */
	public String bitrateStrToStreamName(String brStr)
	{
		String resolvedStreamName = null;
		HTTPStreamerSanJoseLiveIndexItem i = items.get(brStr);
		if (i != null)
			resolvedStreamName = adjustStreamName(i.getStreamName());
		return resolvedStreamName;
}
		
	/**
	 * Live indexes serve no chunks through this method; it returns null.
	 */
	public LiveStreamPacketizerSanJoseChunk getChunk(int trackId, long chunkNbr)
	{
		return null;
	}

	public String getPlaylistStr()
	{
		return null;
	}

}
