/*
 * Builds the Smooth Streaming index of a media list parsed through MediaListUtils. Each type-9
 * rendition in the first segment that is not flagged audio-only becomes a video entry keyed by its
 * total bitrate. A single audio entry comes from an audio-only rendition, or else from the first
 * type-9 rendition seen. Rendition names are also collected for getStreamNames.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.util.MediaListUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The Smooth Streaming index of a multi-bitrate media list (SMIL and the like): a video quality level per video
 * rendition, and the audio of the audio-only rendition (else of the first rendition).
 */
public class HTTPStreamerSmoothStreamerIndexPlaylist extends HTTPStreamerSmoothStreamerIndexBase
{
	/**
	 * Holds distinct rendition names in the order they were seen; getStreamNames returns a copy.
	 */
	private List<String> streamNames = new ArrayList<String>();

	@Override
	public List<String> getStreamNames()
	{
		return new ArrayList<String>(streamNames);
	}

	private HTTPStreamerSmoothStreamerIndexEntry createEntry(MediaListRendition rendition)
	{
		String[] nameAndExt = ModuleUtils.decodeStreamExtension(rendition.getName(), streamExt);
		HTTPStreamerSmoothStreamerIndexEntry entry = new HTTPStreamerSmoothStreamerIndexEntry(nameAndExt[0], nameAndExt[1], rendition.getPlayStart(), rendition.getPlayDuration());
		// The playlist bitrate is the rendition's total bitrate with SINGLEBITRATE concatenated
		// after it.
		entry.setPlaylistBitrate(rendition.getBitrateTotal() + SINGLEBITRATE);
		entry.setEntryBitrateAudio(rendition.getBitrateAudio());
		entry.setEntryBitrateVideo(rendition.getBitrateVideo());
		return entry;
	}

	@Override
	public void open()
	{
		super.open();
		MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, httpStreamerSession);
		MediaListSegment segment = mediaList == null ? null : mediaList.getFirstSegment();
		// With no list or no first segment, a warning is logged and no entries are added here.
		if (segment == null)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexPlaylist.class).warn(contextStr);
			return;
		}

		MediaListRendition audioRendition = null;
		for (MediaListRendition rendition : segment.getRenditions())
		{
			// Renditions of any type other than 9 are skipped entirely, including for the name
			// list.
			if (rendition.getType() != 9)
				continue;
			if (!streamNames.contains(rendition.getName()))
				streamNames.add(rendition.getName());
			// An audio-only rendition overwrites the audio choice, so the last one wins, and it
			// gets no video entry. Other renditions set the choice only while it is still unset.
			// For example, with A (video), B (audio-only) and C (video), A and C become video
			// entries and B supplies the audio.
			if (rendition.isWowzaAudioOnly())
			{
				audioRendition = rendition;
				continue;
			}
			if (audioRendition == null)
				audioRendition = rendition;
			addVideoEntry(rendition.getBitrateTotal() + VIDEOBITRATE, createEntry(rendition));
		}

		// At most one audio entry is added, and none when no type-9 rendition exists.
		if (audioRendition != null)
			addAudioEntry(audioRendition.getBitrateTotal() + AUDIOBITRATE, createEntry(audioRendition));
	}
}
