/*
 * Returns the text writer named by class, or DvrTextFileWriter when none loads. It is initialized
 * before it is returned; init takes the stream first and the file name last.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrTextWriter;
import com.lanteza.wms.dvr.impl.io.DvrTextFileWriter;
import com.lanteza.wms.stream.IMediaStream;

public class DvrTextWriterFactory
{
	public static IDvrTextWriter createInstance(IApplicationInstance appInstance, IMediaStream stream, String writerClass, IDvrFileSystem fileSystem, String fileName)
	{
		IDvrTextWriter writer = DvrIOFactoryUtils.newInstance(writerClass, IDvrTextWriter.class);
		if (writer == null)
			writer = new DvrTextFileWriter();
		writer.init(appInstance, stream, fileSystem, fileName);
		return writer;
	}
}
