package com.lanteza.wms.dvr.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.impl.io.DvrDefaultFileSystem;

/**
 * Creates the DVR file system named by class; without a class name (or with one that fails) the default file system.
 */
public class DvrFileSystemFactory
{
	public static IDvrFileSystem createInstance(IApplicationInstance appInstance, String fileSystemClass, String basePath, String streamContainer)
	{
		IDvrFileSystem fileSystem = DvrIOFactoryUtils.newInstance(fileSystemClass, IDvrFileSystem.class);
		if (fileSystem == null)
			fileSystem = new DvrDefaultFileSystem();
		// init runs on the default as well as on a configured instance, so callers always get an
		// initialised file system.
		fileSystem.init(appInstance, basePath, streamContainer);
		return fileSystem;
	}
}
