/*
 * Extends the media reader contract with two steps for Cupertino streaming. indexFile first fills
 * an index with time-sliced items. fillChunk then reads the media for one item into a chunk, using
 * separate ID3 frames for audio and video.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.stream.IMediaReader;

public interface IMediaReaderCupertino extends IMediaReader
{
	static public final String MEDIAREADER_POSTFIX = "cupertino";

	public void indexFile(IHTTPStreamerCupertinoIndex ind);
	public void fillChunk(HTTPStreamerApplicationContextCupertinoStreamer appCtx, IHTTPStreamerCupertinoIndex ind, IHTTPStreamerCupertinoIndexItem item, LiveStreamPacketizerCupertinoChunk chunk, boolean dvrEnabled, ID3Frames id3Audio, ID3Frames id3Video);
}
