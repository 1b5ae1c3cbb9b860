/*
 * Purges manifest entries that fall further behind the current DVR time than the window. init must
 * run first: it stores the store and takes the manager's window seconds times 1000. Each
 * setCurrentDvrTime call may then trigger purge. purge asks the manifest which entries to drop and
 * hands them to the manager, or to the store itself when there is no manager.
 */
package com.lanteza.wms.dvr;

/**
 * Removes the entries of a stream store that have fallen out of the DVR window (the manager's window seconds).
 * A window of 0 keeps everything.
 */
public abstract class DvrPurgeControllerBase implements IDvrPurgeController
{
	protected IDvrStreamStore streamStore = null;
	protected long dvrWindowSize = 0;
	protected long currentDvrTime = 0;
	protected long lastPurgeTime = 0;
	protected long nextPurgeTime = 0;
	protected long purgeInterval = 1000;

	public DvrPurgeControllerBase()
	{
	}

	public void init(IDvrStreamStore streamStore)
	{
		this.streamStore = streamStore;
		IDvrStreamManager manager = streamStore.getDvrManager();
		if (manager != null)
			this.dvrWindowSize = manager.getDvrStorageWindowSeconds() * 1000L;
	}

	public long getCurrentTime()
	{
		return currentDvrTime;
	}

	public long getLastPurgeTime()
	{
		return lastPurgeTime;
	}

	public long getDvrWindowSize()
	{
		return dvrWindowSize;
	}

	public void setCurrentDvrTime(long currentDvrTime)
	{
		this.currentDvrTime = currentDvrTime;
		if (dvrWindowSize <= 0)
			return;
		long purgeTime = currentDvrTime - dvrWindowSize;
		// Example: with window 60000 and current time 125000, the purge time is 65000. With
		// purgeInterval 1000, the next purge waits until the purge time reaches 66000, so at most
		// one purge runs per interval of DVR time.
		if (purgeTime > 0 && purgeTime >= nextPurgeTime)
			purge(purgeTime);
	}

	protected void purge(long purgeTime)
	{
		IDvrManifest manifest = streamStore.getManifest();
		if (manifest == null)
			return;
		DvrManifestEntryRangeGroup rangeGroup = manifest.getEntriesToPurge(purgeTime);
		lastPurgeTime = purgeTime;
		// This is set even when the group turns out empty, so an empty check still delays the next
		// one by an interval.
		nextPurgeTime = purgeTime + purgeInterval;
		if (rangeGroup.isEmpty())
			return;
		IDvrStreamManager manager = streamStore.getDvrManager();
		if (manager != null)
			manager.purgeManifestEntries(streamStore.getStreamName(), rangeGroup);
		else
			streamStore.purgeEntries(rangeGroup);
	}
}
