/*
 * Reads one chunk artifact: init names it, open comes before read, length gives its size in bytes
 * and close releases it, the order DvrChunkReaderUtils follows.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;

public interface IDvrChunkReader
{
	public void init(IApplicationInstance appInstance, IMediaStream stream, IDvrFileSystem fileSystem, String fileName);
	public void open() throws IOException;
	public int read(byte[] data, int offset, int length);
	public long length();
	public boolean exists();
	public void close() throws IOException;
}
