/*
 * Text writer bound to a DVR file system. The parent text writer is initialised with the file
 * system's base path, and then the file and its absolute path are set from that base.
 */
package com.lanteza.wms.dvr.impl.io;

import com.lanteza.io.DirectTextFileWriter;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrTextWriter;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.stream.IMediaStream;

import java.io.File;

public class DvrTextFileWriter extends DirectTextFileWriter implements IDvrTextWriter
{
	protected IDvrFileSystem fileSystem;

	public DvrTextFileWriter()
	{
	}

	public void init(IApplicationInstance appInstance, IMediaStream stream, IDvrFileSystem fileSystem, String fileName)
	{
		super.init(appInstance, stream, fileSystem.getBasePath(), fileName);
		this.fileSystem = fileSystem;
		// These run after super.init, so file and fullPath replace any values the parent set,
		// using basePath plus fileName.
		this.file = new File(basePath, fileName);
		this.fullPath = file.getAbsolutePath();
	}	
}
