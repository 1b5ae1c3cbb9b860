/*
 * Chunk writer whose init aims the inherited random-access writer fields at fileName inside the
 * given DVR file system. The appInstance and stream arguments are not used here.
 */
package com.lanteza.wms.dvr.impl.io;

import com.lanteza.io.DirectRandomAccessWriter;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.io.IDvrChunkWriter;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.stream.IMediaStream;

import java.io.File;

public class DvrFileChunkWriter extends DirectRandomAccessWriter implements IDvrChunkWriter
{
	protected IDvrFileSystem fileSystem;

	public DvrFileChunkWriter()
	{
	}

	public void init(IApplicationInstance appInstance, IMediaStream stream, IDvrFileSystem fileSystem, String fileName)
	{
		this.fileSystem = fileSystem;
		// The base path comes from the file system, so fileName is resolved relative to its stream
		// directory rather than to any other root.
		this.basePath = fileSystem.getBasePath();
		this.mediaName = fileName;
		this.file = new File(basePath, fileName);
		this.fullPath = file.getAbsolutePath();
	}	
}
