/*
 * Looks up a writer definition by its lowercased name, instantiates the class named in that
 * definition reflectively, and binds the new writer to its definition and parent stream. An
 * unknown name or any exception is logged, and the method returns null instead of throwing.
 */
package com.lanteza.wms.stream;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class MediaWriterFactory
{
	public static IMediaWriter getInstance(MediaWriterList mediaWriterList, String mediaWriterName, IMediaStream stream)
	{
		IMediaWriter mediaWriter = null;

		try
		{
			// Definitions must be stored under lower-case names to be found. A null name throws a
			// NullPointerException here, which the catch below logs.
			MediaWriterItem mediaWriterDef = mediaWriterList.getMediaWriterDef(mediaWriterName.toLowerCase());
			if (mediaWriterDef != null)
			{
				mediaWriter = (IMediaWriter)Class.forName(mediaWriterDef.getBaseClass()).newInstance();

				if (mediaWriter != null)
				{
					mediaWriter.setMediaWriterItem(mediaWriterDef);
					mediaWriter.setParent(stream);
				}
				
			}
			else
			{
				WMSLoggerFactory.getLogger(MediaWriterFactory.class).error(FileChunk.toString(415 / 115, "") + mediaWriterName);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaWriterFactory.class).error(FileChunk.toString(25 * 61, "")+e.toString());
		}

		return mediaWriter;
	}
	
}
