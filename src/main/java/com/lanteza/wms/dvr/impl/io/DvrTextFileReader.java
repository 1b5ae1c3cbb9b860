/*
 * Text reader bound to a DVR file system. The parent text reader is initialised with the file
 * system's base path, and then the file and its absolute path are set from that base.
 */
package com.lanteza.wms.dvr.impl.io;

import com.lanteza.io.DirectTextFileReader;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrTextReader;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.stream.IMediaStream;

import java.io.File;

public class DvrTextFileReader extends DirectTextFileReader implements IDvrTextReader
{
	private static final Class<DvrTextFileWriter> CLASS = DvrTextFileWriter.class;

	protected IDvrFileSystem fileSystem;

	public DvrTextFileReader()
	{
	}

	public void init(IApplicationInstance appInstance, IMediaStream stream, IDvrFileSystem fileSystem, String fileName)
	{
		super.init(appInstance, stream, fileSystem.getBasePath(), fileName);
		this.fileSystem = fileSystem;
		// These reassignments run after super.init, so file and fullPath end up derived from the
		// inherited basePath joined with fileName.
		this.file = new File(basePath, fileName);
		this.fullPath = file.getAbsolutePath();
	}
}
