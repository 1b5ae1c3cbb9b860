package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndexItem;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;

/**
 * A VOD listener that also sees each data packet of a chunk, and can add ID3 frames for it.
 */
public interface IHTTPStreamerCupertinoVODActionNotify2 extends IHTTPStreamerCupertinoVODActionNotify
{
	/**
	 * Called for each data packet while a chunk is filled. The id3Frames passed in belong to that
	 * packet.
	 */
	public void onFillChunkDataPacket(IHTTPStreamerCupertinoIndex vod, IHTTPStreamerCupertinoIndexItem chunkItem, LiveStreamPacketizerCupertinoChunk chunk, boolean audioOnly, AMFPacket dataPacket, ID3Frames id3Frames);
}
