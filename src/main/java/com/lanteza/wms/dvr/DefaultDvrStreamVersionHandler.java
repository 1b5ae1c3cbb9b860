package com.lanteza.wms.dvr;

import com.lanteza.wms.dvr.io.manifest.DvrManifestHolder;

import java.util.SortedSet;

/**
 * Archive strategies: "append" records on into the newest version, "delete" removes older versions once a new
 * recording starts, anything else ("version") starts a new version and keeps the old ones.
 */
public class DefaultDvrStreamVersionHandler implements IDvrStreamVersionHandler
{
	public static final String ARCHIVE_STRATEGY_APPEND = "append";
	public static final String ARCHIVE_STRATEGY_DELETE = "delete";

	public IDvrStreamStore determineExistingStoreForRecording(IDvrStreamManager dvrManager, String streamName)
	{
		// Only the append strategy, in any letter case, reuses an existing store. A newest store
		// that cannot record is not reused either.
		if (!ARCHIVE_STRATEGY_APPEND.equalsIgnoreCase(dvrManager.getArchiveStrategy()))
			return null;
		IDvrStreamStore store = dvrManager.getHighestVersionedStore();
		if (store != null && !store.canRecord())
			return null;
		return store;
	}

	public IDvrStreamStore determineExistingStoreForPlaying(IDvrStreamManager dvrManager, String streamName)
	{
		// Playback uses the newest version whatever the strategy.
		return dvrManager.getHighestVersionedStore();
	}

	public boolean shouldDeleteArchivedStream(IDvrStreamManager dvrManager, IDvrStreamStore streamStore)
	{
		return ARCHIVE_STRATEGY_DELETE.equalsIgnoreCase(dvrManager.getArchiveStrategy());
	}

	public void handleArchivedStream(IDvrStreamManager dvrManager, String streamName, String streamStoreName, SortedSet<Integer> versions, DvrManifestHolder manifest)
	{
		dvrManager.loadArchivedStore(streamStoreName, manifest);
	}
}
