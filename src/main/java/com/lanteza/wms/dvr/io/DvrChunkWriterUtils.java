/*
 * Stores a chunk as one artifact. It validates the inputs, uses the manager's writer class or else
 * the file writer, serializes the chunk and writes the bytes in a single call. Bad inputs and
 * write failures surface as IOException to the caller.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.impl.io.DvrFileChunkWriter;

import java.io.IOException;

/**
 * Writes a DVR chunk (serialized with its encryption information) as one artifact of the store's file system.
 */
public class DvrChunkWriterUtils
{
	public static void persistChunk(IDvrStreamStore store, IApplicationInstance appInstance, String chunkIdentifier, DvrChunk chunk) throws IOException
	{
		IDvrFileSystem fileSystem = store.getFileSystem();
		if (chunkIdentifier == null || chunk == null || fileSystem == null)
			throw new IOException("DvrChunkWriterUtils.persistChunk: nothing to write: " + chunkIdentifier);
		// Refuses an identifier that resolves, through the file system's absolute path, to an
		// existing directory.
		if (new java.io.File(fileSystem.getAbsolutePath(chunkIdentifier)).isDirectory())
			throw new IOException("DvrChunkWriterUtils.persistChunk: is a directory: " + chunkIdentifier);

		String writerClass = store.getDvrManager() == null ? null : store.getDvrManager().getChunkWriterClass();
		IDvrChunkWriter writer = DvrIOFactoryUtils.newInstance(writerClass, IDvrChunkWriter.class);
		if (writer == null)
			writer = new DvrFileChunkWriter();
		writer.init(appInstance, null, fileSystem, chunkIdentifier);

		// Serializing before open means a failing serialize never opens the writer.
		byte[] bytes = chunk.serialize(true);
		writer.open();
		try
		{
			writer.write(bytes, 0, bytes.length);
		}
		finally
		{
			// Closes even if write throws, so the writer is released.
			writer.close();
		}
	}
}
