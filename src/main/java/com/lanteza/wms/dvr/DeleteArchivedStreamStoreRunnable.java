/*
 * Deletes the storage of an archived stream store when run, then notifies the DVR manager.
 * Deletion failures are logged, not thrown. The manager is notified whether or not the deletion
 * worked.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * Deletes the (renamed) storage of an archived stream store off the caller's thread.
 */
public class DeleteArchivedStreamStoreRunnable implements Runnable
{
	private IDvrStreamManager dvrManager = null;
	private IDvrStreamStore streamStore = null;
	private IDvrFileSystem fileSystem = null;

	public DeleteArchivedStreamStoreRunnable(IDvrStreamManager dvrManager, IDvrStreamStore streamStore, IDvrFileSystem fileSystem)
	{
		this.dvrManager = dvrManager;
		this.streamStore = streamStore;
		this.fileSystem = fileSystem;
	}

	public void run()
	{
		try
		{
			// Nothing is attempted when there is no file system or it no longer exists; only a
			// delete that reports failure is logged as a warning.
			if (fileSystem != null && fileSystem.doesFileSystemExist() && !fileSystem.deleteFileSystem())
				WMSLoggerFactory.getLogger(DeleteArchivedStreamStoreRunnable.class).warn("DeleteArchivedStreamStoreRunnable: not deleted: " + fileSystem.getBasePath());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(DeleteArchivedStreamStoreRunnable.class).error("DeleteArchivedStreamStoreRunnable: " + e.toString());
		}
		// Outside the try, so the manager is still told after an exception; the last argument is
		// just whether a store was given.
		if (dvrManager != null)
			dvrManager.notifyDvrStreamStorageDeleted(streamStore, fileSystem, streamStore != null);
	}
}
