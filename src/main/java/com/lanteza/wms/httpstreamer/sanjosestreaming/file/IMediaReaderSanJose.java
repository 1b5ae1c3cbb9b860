package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;

/**
 * A media reader that indexes a file into HDS fragments and fills a fragment with its packets.
 */
public interface IMediaReaderSanJose
{
	/**
	 * indexFile fills the given index item. fillChunk then writes the packets of one indexed
	 * fragment into the chunk.
	 */
	public void indexFile(HTTPStreamerSanJoseIndexItem indexItem);

	public void fillChunk(IHTTPStreamerSanJoseIndexItem indexItem, LiveStreamPacketizerSanJoseChunk chunk);

	public void close();
}
