package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A live multi-bitrate Smooth Streaming playlist: its renditions by bitrate (in the order of the media list),
 * the audio rendition, and the bitrates of one of its renditions.
 */
public class SmoothStreamingLivePlaylist
{
	/**
	 * Insertion order is the playlist order. Putting an existing bitrate again keeps its place.
	 */
	private Map<String, SmoothStreamingLivePlaylistEntry> entries = new LinkedHashMap<String, SmoothStreamingLivePlaylistEntry>();
	private String audioStreamName = null;
	private String audioBitrate = null;
	private int entryBitrateTotal = 0;
	private int entryBitrateAudio = 0;
	private int entryBitrateVideo = 0;
	private int entryType = 0;

	public synchronized boolean contains(String bitrate)
	{
		return entries.containsKey(bitrate);
	}

	public synchronized void put(String bitrate, SmoothStreamingLivePlaylistEntry entry)
	{
		// A new bitrate gets the next place. The third distinct bitrate put gets index 2.
		entry.setIndex(entries.containsKey(bitrate) ? entry.getIndex() : entries.size());
		entries.put(bitrate, entry);
	}

	public synchronized SmoothStreamingLivePlaylistEntry get(String bitrate)
	{
		return entries.get(bitrate);
	}

	/**
	 * @return the entry at that place in the playlist, null if there is none
	 */
	public synchronized SmoothStreamingLivePlaylistEntry get(int index)
	{
		if (index < 0 || index >= entries.size())
			return null;
		// Copies the values on every call, so lookup by place costs one pass over the entries.
		return new ArrayList<SmoothStreamingLivePlaylistEntry>(entries.values()).get(index);
	}

	public synchronized List<String> getBitrates()
	{
		return new ArrayList<String>(entries.keySet());
	}

	/**
	 * The stream names of the renditions and of the audio rendition.
	 */
	public synchronized List<String> getStreamNames()
	{
		List<String> streamNames = new ArrayList<String>();
		for (SmoothStreamingLivePlaylistEntry entry : entries.values())
		{
			// Null names are skipped and repeats listed once. The audio stream comes last unless a
			// rendition already named it.
			if (entry.getStreamName() != null && !streamNames.contains(entry.getStreamName()))
				streamNames.add(entry.getStreamName());
		}
		if (audioStreamName != null && !streamNames.contains(audioStreamName))
			streamNames.add(audioStreamName);
		return streamNames;
	}

	/**
	 * Puts each rendition under another bitrate (old to new); renditions not in the map keep theirs.
	 */
	public synchronized void remapBitrates(Map<String, String> bitrateMap)
	{
		// Rebuilt in the old order, so each entry's index still matches its place.
		Map<String, SmoothStreamingLivePlaylistEntry> remapped = new LinkedHashMap<String, SmoothStreamingLivePlaylistEntry>();
		for (Map.Entry<String, SmoothStreamingLivePlaylistEntry> entry : entries.entrySet())
		{
			String bitrate = bitrateMap.containsKey(entry.getKey()) ? bitrateMap.get(entry.getKey()) : entry.getKey();
			// The entry's bitrate is kept equal to its new key.
			entry.getValue().setBitrate(bitrate);
			remapped.put(bitrate, entry.getValue());
		}
		entries = remapped;
	}

	public String getAudioStreamName()
	{
		return audioStreamName;
	}

	public void setAudioStreamName(String audioStreamName)
	{
		this.audioStreamName = audioStreamName;
	}

	public String getAudioBitrate()
	{
		return audioBitrate;
	}

	public void setAudioBitrate(String audioBitrate)
	{
		this.audioBitrate = audioBitrate;
	}

	public void setEntryBitrateTotal(int entryBitrateTotal)
	{
		this.entryBitrateTotal = entryBitrateTotal;
	}

	public int getEntryBitrateAudio()
	{
		return entryBitrateAudio;
	}

	public void setEntryBitrateAudio(int entryBitrateAudio)
	{
		this.entryBitrateAudio = entryBitrateAudio;
	}

	public int getEntryBitrateVideo()
	{
		return entryBitrateVideo;
	}

	public void setEntryBitrateVideo(int entryBitrateVideo)
	{
		this.entryBitrateVideo = entryBitrateVideo;
	}

	public void setEntryType(int entryType)
	{
		this.entryType = entryType;
	}
}
