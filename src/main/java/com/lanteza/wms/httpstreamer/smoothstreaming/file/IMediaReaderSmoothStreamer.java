/*
 * Setters give a reader its manifest major and minor versions, whether its video and audio are
 * smooth, and its HTTP streamer session. indexEntry builds an entry's fragment index, from which
 * getAudioFragment and getVideoFragment return one fragment's data by fragIndex, and close ends
 * the reader.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragmentList;

/**
 * A media reader that indexes a file's tracks into Smooth Streaming fragments and writes a fragment on request.
 */
public interface IMediaReaderSmoothStreamer
{
	public void setSmoothStreamingMediaMajorVersion(int smoothStreamingMediaMajorVersion);

	public void setSmoothStreamingMediaMinorVersion(int smoothStreamingMediaMinorVersion);

	public void setSmoothVideo(boolean isSmoothVideo);

	public void setSmoothAudio(boolean isSmoothAudio);

	public void setHttpStreamerSession(IHTTPStreamerSession httpStreamerSession);

	public void indexEntry(HTTPStreamerSmoothStreamerIndexEntry indexEntry);

	public RTPPacketFragmentList getAudioFragment(HTTPStreamerSmoothStreamerIndexEntry indexEntry, long fragIndex);

	public RTPPacketFragmentList getVideoFragment(HTTPStreamerSmoothStreamerIndexEntry indexEntry, long fragIndex);

	public void close();
}
