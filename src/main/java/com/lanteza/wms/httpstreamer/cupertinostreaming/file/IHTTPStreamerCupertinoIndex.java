/*
 * Declares the per-stream index used for Cupertino streaming. init supplies the application
 * context, session, stream name, query string and play window. indexFile then fills the index with
 * items that a media reader adds through addIndexItem. Each stored item is later turned into a
 * packetized chunk through getChunk and fillChunk. The codec, bitrate, ID3 and playlist accessors
 * carry the stream description that a reader records while indexing.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;

import java.util.List;

public interface IHTTPStreamerCupertinoIndex
{
	/**
	 * playStart and playDuration bound the part of the file that gets indexed; the MP3 reader
	 * reads them back through getPlayStart and getPlayDuration.
	 */
	public void init(IHTTPStreamerApplicationContext appCtx, IHTTPStreamerSession httpSession, String streamName, String streamTitle, String queryString, long playStart, long playDuration);

	public void indexFile(IHTTPStreamerSession httpSession);

	public void close();

	public void open();

	/**
	 * The MP3 reader calls this once per chunk-length slice, in playback order, numbering items
	 * from 1.
	 */
	public int addIndexItem(IHTTPStreamerCupertinoIndexItem fi);

	public int getIndexCount();

	public IHTTPStreamerCupertinoIndexItem getIndexItem(int index);

	public String getTitleStr();

	public void setTitleStr(String title);

	public boolean isDoEncryption();
	public String getEncURL();	
	public CupertinoEncInfo getEncInfo();

	public LiveStreamPacketizerCupertinoChunk getChunk(String streamName, boolean dvrEnabled);
	public void fillChunk(IHTTPStreamerCupertinoIndexItem index, LiveStreamPacketizerCupertinoChunk chunk, boolean dvrEnabled);

	public IHTTPStreamerApplicationContext getApplicationContext();
	public IHTTPStreamerSession getHttpStreamerSession();
	public String getStreamName();
	public List<String> getStreamNames();
	public List<Long> getStreamBitrates();
	public List<String> getStreamNamesRaw();

	public int getStreamMode();
	public void setStreamMode(int streamMode);

	public int getAudioBitrate();
	public void setAudioBitrate(int audioBitrate);

	public int getVideoBitrate();
	public void setVideoBitrate(int videoBitrate);

	public int getAudioCodec();
	public void setAudioCodec(int audioCodec);
	
	public int getID3Bitrate(boolean bAudio);
	/**
	 * May return null; the MP3 reader checks for null before putting an attached picture frame
	 * into it.
	 */
	public ID3Frames getID3FramesHeader();
	public ID3Frames getID3FramesFooter();	
	public ID3Frames getID3FramesHeaderAudio();
	public ID3Frames getID3FramesFooterAudio();
	
	public MediaCodecInfoVideo getCodecInfoVideo();
	/**
	 * The MP3 reader sets channel, frequency and codec fields on the returned object without a
	 * null check, so it must not be null by indexing time.
	 */
	public MediaCodecInfoAudio getCodecInfoAudio();
	public String getCodecsStr();
	public String getCodecsAudioStr();
	public String getResolutionStr();
	
	public double getDuration();
	public void setDuration(double duration);
	
	public WMSProperties getProperties();
	/**
	 * The MP3 reader compares these values directly with its millisecond duration and timecodes.
	 */
	public long getPlayStart();
	public void setPlayStart(long seconds);

	public long getPlayDuration();
	public void setPlayDuration(long seconds);
	
	public String getPlaylistStr(boolean inMaster);	
}
