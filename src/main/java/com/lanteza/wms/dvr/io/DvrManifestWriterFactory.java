/*
 * Returns the manifest persister named by class, or DvrManifestPersister when the name is empty or
 * fails to load, already initialized with the application, file system and store.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.impl.DvrManifestPersister;

public class DvrManifestWriterFactory
{
	public static IDvrManifestPersister createInstance(IApplicationInstance appInstance, String persisterClass, IDvrFileSystem fileSystem, IDvrStreamStore store)
	{
		IDvrManifestPersister persister = DvrIOFactoryUtils.newInstance(persisterClass, IDvrManifestPersister.class);
		if (persister == null)
			persister = new DvrManifestPersister();
		persister.init(appInstance, fileSystem, store);
		return persister;
	}
}
