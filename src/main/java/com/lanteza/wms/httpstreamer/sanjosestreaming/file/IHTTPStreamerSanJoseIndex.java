/*
 * Contract for San Jose stream indexes. Implementations take the request context in init and offer
 * open, indexing, chunk fetching by track and number, and close. They also expose the renditions
 * by stream name and bitrate, the playlist text, bootstrap data for a requested version, and the
 * play window.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;

import java.util.List;

public interface IHTTPStreamerSanJoseIndex
{
	void init(IHTTPStreamerApplicationContext ctx, IHTTPStreamerSession httpSession, String url, String streamExt, String streamName, long playStart, long playDuration);

	void indexFile(IHTTPStreamerSession httpSession);

	void close();

	void open();

	LiveStreamPacketizerSanJoseChunk getChunk(int trackId, long chunkNbr);

	IHTTPStreamerApplicationContext getApplicationContext();

	IHTTPStreamerSession getHttpStreamerSession();

	String getStreamName();

	List<String> getStreamNames();

	List<String> getStreamNamesRaw();

	List<Long> getBitrates();
	
	String getPlaylistStr();

	byte[] getABSTData(String bootStrapVersion);

	String bitrateStrToStreamName(String brStr);
	
	long getPlayStart();
	
	void setPlayStart(long playStart);
	
	long getPlayDuration();
	
	void setPlayDuration(long playDuration);
}
