package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrPlaylistRequest;

import java.util.HashMap;
import java.util.Map;

/**
 * What a HTTP session keeps of its DVR play: the DVR manager, the stream version each stream name
 * plays, the playlist request (start, duration) and the multi-bitrate alignment it uses.
 */
public class DvrSessionInfo
{
	private String dvrManagerId = null;
	/**
	 * The caller's map is copied in, and this map is only reached under its own lock. The other
	 * fields are not locked.
	 */
	private Map<String, String> streamVersions = new HashMap<String, String>();
	private DvrPlaylistRequest playlistRequest = null;
	private String playlistAlignmentId = null;
	private long firstChunkIndex = 0;

	public DvrSessionInfo(IApplicationInstance appInstance, String dvrManagerId)
	{
		this(appInstance, dvrManagerId, null, null, null);
	}

	public DvrSessionInfo(IApplicationInstance appInstance, String dvrManagerId, Map<String, String> streamVersions, DvrPlaylistRequest playlistRequest, String playlistAlignmentId)
	{
		this.dvrManagerId = dvrManagerId;
		if (streamVersions != null)
			this.streamVersions.putAll(streamVersions);
		this.playlistRequest = playlistRequest;
		this.playlistAlignmentId = playlistAlignmentId;
	}

	public String getDvrManagerId()
	{
		return dvrManagerId;
	}

	/**
	 * @param streamName the stream name as requested
	 * @param nameIfUnknown hand back the stream name itself when no version is mapped to it
	 * @return the stream version name the session plays for it
	 */
	public String getStreamVersionName(String streamName, boolean nameIfUnknown)
	{
		// A name mapped to null counts as unknown too.
		String versionName = null;
		synchronized (streamVersions)
		{
			versionName = streamVersions.get(streamName);
		}
		if (versionName == null && nameIfUnknown)
			versionName = streamName;
		return versionName;
	}

	public boolean hasStreamVersion(String streamName)
	{
		// True even for a name mapped to null.
		synchronized (streamVersions)
		{
			return streamVersions.containsKey(streamName);
		}
	}

	public void putStreamVersionMapping(String streamName, String versionName)
	{
		synchronized (streamVersions)
		{
			streamVersions.put(streamName, versionName);
		}
	}

	public DvrPlaylistRequest getPlaylistRequest()
	{
		return playlistRequest;
	}

	public String getPlaylistAlignmentId()
	{
		return playlistAlignmentId;
	}

	public void setPlaylistAlignmentId(String playlistAlignmentId)
	{
		this.playlistAlignmentId = playlistAlignmentId;
	}

	public long getFirstChunkIndex()
	{
		return firstChunkIndex;
	}

	public void setFirstChunkIndex(long firstChunkIndex)
	{
		this.firstChunkIndex = firstChunkIndex;
	}
}
