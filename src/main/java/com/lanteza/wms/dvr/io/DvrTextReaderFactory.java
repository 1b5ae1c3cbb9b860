/*
 * Returns the text reader named by class, or DvrTextFileReader when none loads. It is initialized
 * before it is returned, and init takes the stream ahead of the file system and file name.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrTextReader;
import com.lanteza.wms.dvr.impl.io.DvrTextFileReader;
import com.lanteza.wms.stream.IMediaStream;

public class DvrTextReaderFactory
{
	public static IDvrTextReader createInstance(IApplicationInstance appInstance, String readerClass, IDvrFileSystem fileSystem, String fileName, IMediaStream stream)
	{
		IDvrTextReader reader = DvrIOFactoryUtils.newInstance(readerClass, IDvrTextReader.class);
		if (reader == null)
			reader = new DvrTextFileReader();
		reader.init(appInstance, stream, fileSystem, fileName);
		return reader;
	}
}
