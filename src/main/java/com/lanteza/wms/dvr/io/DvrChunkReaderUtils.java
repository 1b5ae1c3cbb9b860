/*
 * Loads one stored chunk. It checks that the artifact exists, uses the manager's reader class or
 * else the file reader, reads the whole artifact into memory and deserializes it. A missing
 * artifact, a short read or any exception gives null, and exceptions are logged rather than
 * thrown.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.impl.io.DvrFileChunkReader;
import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * Reads a DVR chunk artifact written by {@link DvrChunkWriterUtils}.
 */
public class DvrChunkReaderUtils
{
	public static DvrChunk retrieveChunk(IDvrStreamStore store, IApplicationInstance appInstance, String chunkIdentifier)
	{
		IDvrFileSystem fileSystem = store.getFileSystem();
		if (fileSystem == null || chunkIdentifier == null || !fileSystem.exists(chunkIdentifier))
			return null;

		String readerClass = store.getDvrManager() == null ? null : store.getDvrManager().getChunkReaderClass();
		IDvrChunkReader reader = DvrIOFactoryUtils.newInstance(readerClass, IDvrChunkReader.class);
		if (reader == null)
			reader = new DvrFileChunkReader();
		reader.init(appInstance, null, fileSystem, chunkIdentifier);

		try
		{
			reader.open();
			try
			{
				byte[] bytes = new byte[(int)reader.length()];
				int pos = 0;
				// A read may return fewer bytes than asked, so it loops until the buffer is full;
				// a count of zero or less stops early.
				while (pos < bytes.length)
				{
					int len = reader.read(bytes, pos, bytes.length - pos);
					if (len <= 0)
						break;
					pos += len;
				}
				// A short read means the artifact was truncated, so null is returned instead of
				// deserializing partial bytes.
				if (pos != bytes.length)
					return null;
				DvrChunk chunk = new DvrChunk();
				chunk.deserialize(bytes);
				return chunk;
			}
			finally
			{
				// Runs even when deserialize throws, so the reader is always released.
				reader.close();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(DvrChunkReaderUtils.class).error("DvrChunkReaderUtils.retrieveChunk[" + store.getContextStr() + "]: " + chunkIdentifier + ": " + e.toString());
		}
		return null;
	}
}
