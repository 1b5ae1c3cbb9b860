/*
 * Represents one track of one file in a Smooth Streaming index and owns the media reader that
 * supplies its fragments. open looks up a reader by extension through MediaReaderFactory and tells
 * it the version and which track to serve. It then opens the file from the application's storage
 * path and hands this entry to the reader's indexEntry. The audio and video fragment lookups map a
 * timecode to a position in the fragment lists and ask the reader for that fragment. close
 * releases the reader, and open calls it first.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.drm.playready.PlayReadyMediaInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoAudio;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoVideo;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragmentList;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.MediaReaderFactory;

import java.util.List;

/**
 * One track (audio or video) of one file of a Smooth Streaming index: the file's reader, the track's
 * fragments and media info, and the bitrates the playlist gives it.
 */
public class HTTPStreamerSmoothStreamerIndexEntry
{
	/**
	 * The owning index. Its stream is passed to the reader's init, or null is passed when no index
	 * is set.
	 */
	private HTTPStreamerSmoothStreamerIndexBase streamerIndex = null;
	private String streamName = null;
	private String streamExt = null;
	private int index = 0;
	private boolean video = false;
	private boolean audio = false;
	private long playStart = 0;
	private long playDuration = -1;
	private String playlistBitrate = null;
	private int entryBitrateAudio = 0;
	private int entryBitrateVideo = 0;
	/**
	 * Both are created here, so their getters never return null, unlike the PlayReady info and the
	 * fragment lists.
	 */
	private SmoothStreamingMediaInfoAudio mediaInfoAudio = new SmoothStreamingMediaInfoAudio();
	private SmoothStreamingMediaInfoVideo mediaInfoVideo = new SmoothStreamingMediaInfoVideo();
	private PlayReadyMediaInfo playReadyMediaInfo = null;
	/**
	 * These stay null until set. A null list makes every fragment lookup on that track return
	 * null.
	 */
	private List<SmoothStreamerIndexBaseFrag> audioFrags = null;
	private List<SmoothStreamerIndexBaseFrag> videoFrags = null;
	/**
	 * Non-null only while the entry is open; isOpen tests exactly this.
	 */
	private IMediaReaderSmoothStreamer mediaReader = null;

	public HTTPStreamerSmoothStreamerIndexEntry(String streamName, String streamExt, long playStart, long playDuration)
	{
		this.streamName = streamName;
		this.streamExt = streamExt;
		this.playStart = playStart;
		this.playDuration = playDuration;
	}

	/**
	 * Opens the file with the Smooth Streaming reader of its extension and indexes the entry's track.
	 */
	public void open(IHTTPStreamerSession httpStreamerSession, IApplicationInstance appInstance, int smoothStreamingMediaMajorVersion, int smoothStreamingMediaMinorVersion)
	{
		// Closes the reader from an earlier open so that reopening does not leave it open.
		close();
		try
		{
			// The factory is keyed by the stream extension with a fixed suffix from FileChunk
			// appended.
			String readerExt = streamExt + FileChunk.toString(61 * 13, "");
			IMediaReader reader = MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), readerExt);
			// With no reader for that key, the entry stays closed and nothing is logged.
			if (reader == null)
				return;
			// A reader that is not a Smooth Streaming reader is closed, the key and stream name
			// are logged, and the entry stays closed.
			if (!(reader instanceof IMediaReaderSmoothStreamer))
			{
				reader.close();
				WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexEntry.class).error(readerExt + " " + streamName);
				return;
			}

			IMediaReaderSmoothStreamer smoothReader = (IMediaReaderSmoothStreamer)reader;
			// setVideo and setAudio must be called before open, because their values are copied
			// into the reader here; both default to false.
			smoothReader.setSmoothStreamingMediaMajorVersion(smoothStreamingMediaMajorVersion);
			smoothReader.setSmoothStreamingMediaMinorVersion(smoothStreamingMediaMinorVersion);
			smoothReader.setSmoothVideo(video);
			smoothReader.setSmoothAudio(audio);
			smoothReader.setHttpStreamerSession(httpStreamerSession);

			String path = appInstance.getStreamStoragePath();
			reader.init(appInstance, streamerIndex == null ? null : streamerIndex.stream, readerExt, path, streamName);
			reader.open(path, streamName);
			// The reader is stored before indexEntry runs, so if indexEntry throws, the catch
			// closes it and clears the field.
			mediaReader = smoothReader;
			mediaReader.indexEntry(this);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexEntry.class).error(streamName + " " + e.toString());
			close();
		}
	}

	public boolean isOpen()
	{
		return mediaReader != null;
	}

	/**
	 * Calling it again once the reader has been cleared does nothing.
	 */
	public void close()
	{
		if (mediaReader != null)
			mediaReader.close();
		mediaReader = null;
	}

	/**
	 * The index of the fragment that starts at timecode, or with lookForNext the first that starts after it; -1 if none.
	 */
	private static int findFragment(List<SmoothStreamerIndexBaseFrag> frags, long timecode, boolean lookForNext)
	{
		if (frags == null)
			return -1;
		// Scans in list order and returns the first fragment that matches either test. For
		// example, with starts 0, 20000000 and 40000000 and a timecode of 30000000, the result is
		// -1 without lookForNext and 2 with it.
		for (int i = 0; i < frags.size(); i++)
		{
			long fragTimecode = frags.get(i).timecode;
			if (fragTimecode == timecode || (lookForNext && fragTimecode > timecode))
				return i;
		}
		return -1;
	}

	public RTPPacketFragmentList getAudioFragment(long timecode, boolean lookForNext)
	{
		// The position found in audioFrags is passed to the reader as the fragment number.
		int fragIndex = findFragment(audioFrags, timecode, lookForNext);
		// Returns null when no fragment matches or the entry is not open.
		if (fragIndex < 0 || mediaReader == null)
			return null;
		return mediaReader.getAudioFragment(this, fragIndex);
	}

	public RTPPacketFragmentList getVideoFragment(long timecode, boolean lookForNext)
	{
		// Works the same way as the audio lookup, but on videoFrags.
		int fragIndex = findFragment(videoFrags, timecode, lookForNext);
		if (fragIndex < 0 || mediaReader == null)
			return null;
		return mediaReader.getVideoFragment(this, fragIndex);
	}

	public HTTPStreamerSmoothStreamerIndexBase getStreamerIndex()
	{
		return streamerIndex;
	}

	public void setStreamerIndex(HTTPStreamerSmoothStreamerIndexBase streamerIndex)
	{
		this.streamerIndex = streamerIndex;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public int getIndex()
	{
		return index;
	}

	public void setIndex(int index)
	{
		this.index = index;
	}

	public boolean isVideo()
	{
		return video;
	}

	public void setVideo(boolean video)
	{
		this.video = video;
	}

	public boolean isAudio()
	{
		return audio;
	}

	public void setAudio(boolean audio)
	{
		this.audio = audio;
	}

	public long getPlayStart()
	{
		return playStart;
	}

	public long getPlayDuration()
	{
		return playDuration;
	}

	public String getPlaylistBitrate()
	{
		return playlistBitrate;
	}

	public void setPlaylistBitrate(String playlistBitrate)
	{
		this.playlistBitrate = playlistBitrate;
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

	public SmoothStreamingMediaInfoAudio getMediaInfoAudio()
	{
		return mediaInfoAudio;
	}

	public SmoothStreamingMediaInfoVideo getMediaInfoVideo()
	{
		return mediaInfoVideo;
	}

	public PlayReadyMediaInfo getPlayReadyMediaInfo()
	{
		return playReadyMediaInfo;
	}

	public void setPlayReadyMediaInfo(PlayReadyMediaInfo playReadyMediaInfo)
	{
		this.playReadyMediaInfo = playReadyMediaInfo;
	}

	public List<SmoothStreamerIndexBaseFrag> getAudioFrags()
	{
		return audioFrags;
	}

	public void setAudioFrags(List<SmoothStreamerIndexBaseFrag> audioFrags)
	{
		this.audioFrags = audioFrags;
	}

	public List<SmoothStreamerIndexBaseFrag> getVideoFrags()
	{
		return videoFrags;
	}

	public void setVideoFrags(List<SmoothStreamerIndexBaseFrag> videoFrags)
	{
		this.videoFrags = videoFrags;
	}
}
