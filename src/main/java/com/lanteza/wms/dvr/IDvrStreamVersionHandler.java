package com.lanteza.wms.dvr;

import com.lanteza.wms.dvr.io.manifest.DvrManifestHolder;

import java.util.SortedSet;

/**
 * Decides which stored version of a DVR stream is recorded into and played, and what happens to older versions.
 */
public interface IDvrStreamVersionHandler
{
	/**
	 * Recording and playing choose their stores separately, so they can land on different
	 * versions.
	 */
	public IDvrStreamStore determineExistingStoreForRecording(IDvrStreamManager dvrManager, String streamName);
	public IDvrStreamStore determineExistingStoreForPlaying(IDvrStreamManager dvrManager, String streamName);
	/**
	 * Asked separately for each archived store.
	 */
	public boolean shouldDeleteArchivedStream(IDvrStreamManager dvrManager, IDvrStreamStore streamStore);
	public void handleArchivedStream(IDvrStreamManager dvrManager, String streamName, String streamStoreName, SortedSet<Integer> versions, DvrManifestHolder manifest);
}
