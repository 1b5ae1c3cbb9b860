/*
 * Callbacks for a stream store being created, initialized, destroyed, loaded from storage, or
 * deleted; deletion also reports a renamed file system and whether the stream was found.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.dvr.io.IDvrFileSystem;

public interface IDvrStoreListener
{
	public void dvrStreamStoreCreate(IDvrStreamStore streamStore);
	public void dvrStreamStoreInit(IDvrStreamStore streamStore);
	public void dvrStreamStoreDestroy(IDvrStreamStore streamStore);
	public void dvrStreamStorageLoaded(IDvrStreamManager dvrManager, IDvrStreamStore streamStore);
	public void dvrStreamStorageDeleted(IDvrStreamStore streamStore, IDvrFileSystem renamedFileSystem, boolean streamFound);
}
