/*
 * Listener contract for a file index served as HLS. The four setup callbacks share one signature:
 * the index, the application context, the streaming session, and the mode, HTTP variables and URL
 * pass-through strings. The two chunk callbacks bracket the filling of one chunk, and onDestroy
 * gets only the index.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndexItem;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;

/**
 * Listens to the life of an HLS file index (video on demand): made, set up, opened, indexed, each chunk filled, destroyed.
 */
public interface IHTTPStreamerCupertinoVODActionNotify
{
	public void onCreate(IHTTPStreamerCupertinoIndex vod, IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpStreamerSession, String mode, String httpVars, String urlPassThru);

	public void onInit(IHTTPStreamerCupertinoIndex vod, IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpStreamerSession, String mode, String httpVars, String urlPassThru);

	public void onOpen(IHTTPStreamerCupertinoIndex vod, IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpStreamerSession, String mode, String httpVars, String urlPassThru);

	public void onIndex(IHTTPStreamerCupertinoIndex vod, IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpStreamerSession, String mode, String httpVars, String urlPassThru);

	/**
	 * Receives the index item, the chunk being filled and whether that chunk is audio only.
	 */
	public void onFillChunkStart(IHTTPStreamerCupertinoIndex vod, IHTTPStreamerCupertinoIndexItem chunkItem, LiveStreamPacketizerCupertinoChunk chunk, boolean audioOnly);

	/**
	 * Takes the same arguments as onFillChunkStart, for the end of filling.
	 */
	public void onFillChunkEnd(IHTTPStreamerCupertinoIndex vod, IHTTPStreamerCupertinoIndexItem chunkItem, LiveStreamPacketizerCupertinoChunk chunk, boolean audioOnly);

	public void onDestroy(IHTTPStreamerCupertinoIndex vod);
}
