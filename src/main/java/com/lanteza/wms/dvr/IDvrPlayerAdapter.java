/*
 * Contract for one HTTP streaming format that turns playlist query pairs into a DvrPlaylistRequest
 * and checks whether the stores can serve it. It also reports a channel's bitrate from a start
 * time, a stream's version and the multi-bitrate playlist alignment for a session. The request and
 * readiness methods come in single-store and list-of-stores forms.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.dvr.mbr.DvrMbrPlaylistAlignment;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;

import java.util.List;
import java.util.Map;

/**
 * Builds DVR playlists for one HTTP streaming format.
 */
public interface IDvrPlayerAdapter
{
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext context, IDvrStreamStore store, Map<String, String> queryPairs);
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext context, List<IDvrStreamStore> stores, Map<String, String> queryPairs);
	public boolean isPlaylistReady(IDvrStreamStore store, DvrPlaylistRequest playlistRequest);
	public boolean isPlaylistReady(List<IDvrStreamStore> stores, DvrPlaylistRequest playlistRequest);
	public int calcBitrate(IDvrStreamStore store, int type, long startTime);
	public String determineStreamVersion(IDvrStreamManager dvrStreamManager, String streamName);
	public DvrMbrPlaylistAlignment getPlaylistAlignment(IHTTPStreamerSession httpSession);
	/**
	 * Two separate flags: a general debug flag and one for multi-bitrate handling.
	 */
	public boolean isDebug();
	public void setDebug(boolean debug);
	public boolean isMbrDebug();
	public void setMbrDebug(boolean mbrDebug);
}
