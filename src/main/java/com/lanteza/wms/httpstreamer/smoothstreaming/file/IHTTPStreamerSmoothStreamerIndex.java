package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragmentList;

import java.util.List;

/**
 * The Smooth Streaming index of a file or of a multi-bitrate playlist of files: its client manifest and its fragments.
 */
public interface IHTTPStreamerSmoothStreamerIndex
{
	/**
	 * Must run before open. The play start and duration are passed through to the entries that
	 * open creates.
	 */
	public void init(IHTTPStreamerSession httpStreamerSession, IHTTPStreamerApplicationContext appContext, String streamExt, String streamName, long playStart, long playDuration);

	public void open();

	/**
	 * Builds the fragment tables that getFragment looks up.
	 */
	public void indexFile();

	public void close();

	public String getPlaylistStr();

	/**
	 * @param trackId 8 audio, 9 video
	 * @param indexKey the bitrate of the track's quality level
	 * @param timecode the fragment's start time (100 ns units)
	 * @param lookForNext take the next fragment if none starts there
	 */
	public RTPPacketFragmentList getFragment(int trackId, int indexKey, long timecode, boolean lookForNext);

	public IHTTPStreamerSession getHttpStreamerSession();

	public String getStreamName();

	/**
	 * The playlist index returns a new copy on each call.
	 */
	public List<String> getStreamNames();
}
