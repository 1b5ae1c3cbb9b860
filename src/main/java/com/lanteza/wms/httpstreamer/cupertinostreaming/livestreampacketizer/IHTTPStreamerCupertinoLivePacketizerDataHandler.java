package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;

/**
 * Turns the data packets (metadata events) of a live stream into ID3 frames that go into the HLS chunks.
 */
public interface IHTTPStreamerCupertinoLivePacketizerDataHandler
{
	/**
	 * Fills id3Frames from the data packet, for the chunk the holder's packet goes into.
	 */
	public void onFillChunkDataPacket(CupertinoPacketHolder holder, AMFPacket packet, ID3Frames id3Frames);
}
