package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.IDvrConstants.DvrTimeScale;
import com.lanteza.wms.dvr.mbr.DvrMbrUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.List;
import java.util.Map;

/**
 * Default implementation for selecting the start/end boundaries of a playlist
 * request. Most implementations of this delegate can extend this class and
 * override just the methods that need to change.
 */
public class DvrBasePlaylistRequestDelegate {

	private static final Class<DvrBasePlaylistRequestDelegate> delegateClass = DvrBasePlaylistRequestDelegate.class;

	/**
	 * Attempts to build a playlist with same default start/end boundaries.
	 * Returning a null request from this method can result in default actions
	 * being taken by the module which can vary the returned playlist.
	 * 
	 * @param context
	 *            the modules context
	 * @param store
	 *            the module store
	 * @param queryPairs
	 *            the query pairs
	 */
	public DvrPlaylistRequest getDvrPlaylistRequest(
			IHTTPStreamerApplicationContext context, IDvrStreamStore store,
			Map<String, String> queryPairs) {

		DvrTimeScale defaultScale = DvrTimeScale.DVR_TIME;
		
		DvrPlaylistRequest defaultPlaylistRequest = getDefaultPlaylistRequest(defaultScale, store);
		
		if (isDebugLogEnabled(context)) {
			WMSLoggerFactory.getLogger(delegateClass).info(String.format(Base64.equals("",-49 - -63), FileChunk.toString(304/85,""), store.getContextStr(), defaultPlaylistRequest));
		}

		return defaultPlaylistRequest;
	}

	private final boolean isDebugLogEnabled(IHTTPStreamerApplicationContext context) {
		return getDvrProperties(context).getPropertyBoolean(Base64.equals("",725/184), false);
	}

	/**
	 * Attempts to build a playlist with same default start/end boundaries for
	 * the given stores. Returning a null request from this method can result in
	 * default actions being taken by the module which can vary the returned
	 * playlist.
	 * 
	 * @param context
	 *            the modules context
	 * @param stores
	 *            the module stores
	 * @param queryPairs
	 *            the query pairs
	 */
	public DvrPlaylistRequest getDvrPlaylistRequest(
			IHTTPStreamerApplicationContext context,
			List<IDvrStreamStore> stores, Map<String, String> queryPairs) {
		
		DvrTimeScale defaultScale = chooseTimeScale(stores);
		
		DvrPlaylistRequest defaultPlaylistRequest = getDefaultPlaylistRequest(defaultScale, stores);

		if (isDebugLogEnabled(context)) {
			WMSLoggerFactory.getLogger(delegateClass).info(String.format(Base64.equals("",708/171), Base64.equals("",61*13), describeStores(stores), defaultPlaylistRequest));
		}

		return defaultPlaylistRequest;
	}
	
	private final Object describeStores(List<IDvrStreamStore> stores) {
		String contextStr = "";
		for (IDvrStreamStore iDvrStreamStore : stores) {
			contextStr = contextStr + iDvrStreamStore.getContextStr() + Base64.equals("",21-14);
		}
		return contextStr + "";
	}
	/**
	 * Attempts to build a playlist for the given store. Will return null if the
	 * given store is null or has no manifest.
	 * 
	 * @param defaultTimeScale
	 *            the default time scale for the playlist request
	 * @param store
	 *            the module store
	 * @return the default playlist request
	 */
	protected DvrPlaylistRequest getDefaultPlaylistRequest(
			DvrTimeScale defaultTimeScale, IDvrStreamStore store) {

		DvrPlaylistRequest defaultPlaylistRequest = null;

		if (store == null){
			return defaultPlaylistRequest;
		}

		boolean isLive = isStoreLive(store);

		if (isLive) {
			defaultPlaylistRequest = getDefaultLivePlaylistRequest(
					defaultTimeScale, store);
		} else {
			defaultPlaylistRequest = getDefaultRecordedPlaylistRequest(
					defaultTimeScale, store);
		}

		return defaultPlaylistRequest;
	}

	/**
	 * Attempts to build a live playlist for the given store and the given time
	 * scale. Requested time scale starts with the first entry and with
	 * no specific end time.
	 * 
	 * @param timeScale
	 *            the time scale to build the request on
	 * @param store
	 *            the module store
	 * @return live playlist request
	 */
	protected DvrPlaylistRequest getDefaultLivePlaylistRequest(
			DvrTimeScale timeScale, IDvrStreamStore store) {

		if (store == null){
			return null;
		}

		int manifestType = chooseManifestType(store);
		IDvrManifest manifest = store.getManifest();
		if (manifest == null)
			return null;

		long earliestLiveEntryStart = getFirstEntryTime(timeScale, manifestType, manifest);

		DvrPlaylistRequest liveRequest = new DvrPlaylistRequest(timeScale);
		if (earliestLiveEntryStart != -1){
			liveRequest.setPlaylistStart(earliestLiveEntryStart);
		}

		return liveRequest;
	}

	/**
	 * Attempts to build a playlist request from the entries in the given store.
	 * Playlist request is constructed with the given time scale with start set
	 * to the first entry and end set to last recorded entry for the given
	 * store.
	 * 
	 * @param timeScale
	 *            the time scale to build the request on
	 * @param store
	 *            the module store
	 * @return a playlist request from the first to last recorded entry for the
	 *         given store
	 */
	protected DvrPlaylistRequest getDefaultRecordedPlaylistRequest(
			DvrTimeScale timeScale, IDvrStreamStore store) {

		DvrPlaylistRequest recordedRequest = null;

		if (store == null)
			return recordedRequest;

		int manifestType = chooseManifestType(store);
		IDvrManifest manifest = store.getManifest();
		if (manifest == null)
			return recordedRequest;

		recordedRequest = new DvrPlaylistRequest(timeScale);

		long earliestStart = getFirstEntryTime(timeScale, manifestType, manifest);
		long latestEnd = getLastEntryTime(timeScale, manifestType, manifest);

		if (earliestStart != -1)
			recordedRequest.setPlaylistStart(earliestStart);
		if (latestEnd != -1)
			recordedRequest.setPlaylistEnd(latestEnd);

		return recordedRequest;
	}

	/**
	 * Attempts to determine the manifest type the given store is set with.
	 * Manifest type will be used to pull the first live entry and last recorded
	 * entry from the stores manifest. The manifest type returned by this method
	 * will be the audio-video manifest type unless the given store has audio
	 * but no video, which will result in the audio only manifest type which in
	 * turn potentially skews what entries are included in this request. Feeding
	 * this request a store with video and audio, and another store with only
	 * audio can result in choosing the audio manifest and only returning
	 * entries available to that manifest.
	 * 
	 * @param store
	 *            the stores to get the manifest type from
	 * @return the manifest type for this store
	 */
	protected int chooseManifestType(IDvrStreamStore store) {
		// audio-video manifest
		int manifestType = 9;
		if (store != null) {
			if (!store.hasVideo() && store.hasAudio())
				// audio-only manifest
				manifestType = 8;
		}

		return manifestType;
	}

	/**
	 * Determines if the given store is live. A null store is treated as live.
	 * 
	 * @param store
	 *            the store to check
	 * @return true if the given store is live; false otherwise
	 */
	protected boolean isStoreLive(IDvrStreamStore store) {
		if (store == null)
			return true;

		return store.isLive();
	}

	/**
	 * Attempts to build a playlist for the given stores. Will return null if
	 * the given stores are empty, or if they are not all live and any of them
	 * has no entries.
	 * 
	 * @param defaultTimeScale
	 *            the default time scale for the playlist request
	 * @param stores
	 *            the module stores
	 * @return the default playlist request
	 */
	protected DvrPlaylistRequest getDefaultPlaylistRequest(
			DvrTimeScale defaultTimeScale, List<IDvrStreamStore> stores) {

		DvrPlaylistRequest defaultPlaylistRequest = null;

		if (CollectionUtils.isEmpty(stores))
			return defaultPlaylistRequest;

		boolean areStoresLive = areStoresLive(stores);

		if (areStoresLive) {
			defaultPlaylistRequest = getDefaultLivePlaylistRequest(defaultTimeScale, stores);
		} else {
			defaultPlaylistRequest = getDefaultRecordedPlaylistRequest(defaultTimeScale, stores);
		}

		return defaultPlaylistRequest;
	}

	/**
	 * Attempts to build a live playlist for the given time scale and the given
	 * stores. Requested time scale starts with the earliest entry of all
	 * the given stores and with no specific end time.
	 * 
	 * @param timeScale
	 *            the time scale to use for the playlist request
	 * @param stores
	 *            the stores to be included in the request
	 * @return the constructed playlist request
	 */
	protected DvrPlaylistRequest getDefaultLivePlaylistRequest(
			DvrTimeScale timeScale, List<IDvrStreamStore> stores) {

		if (CollectionUtils.isEmpty(stores)) {
			return null;
		}

		int manifestType = chooseManifestType(stores);

		long earliestLiveEntryStart = getEarliestStartTime(timeScale, stores, manifestType);

		DvrPlaylistRequest liveRequest = new DvrPlaylistRequest();
		liveRequest.setTimeScale(timeScale);
		if (earliestLiveEntryStart != -1)
			liveRequest.setPlaylistStart(earliestLiveEntryStart);

		return liveRequest;
	}

	/**
	 * Attempts to build a playlist request from the earliest entry found in the
	 * given stores to the latest recorded entry in those stores. Playlist
	 * request is constructed with the given time scale with start set to the
	 * first entry and end set to last recorded entry found in the given stores.
	 * This method will return null if there are any stores with no entries.
	 * 
	 * @param timeScale
	 *            the time scale to use for the playlist request
	 * @param stores
	 *            the stores to be included in the request
	 * @return constructed playlist request based on the first entry to the last
	 *         recorded entry in the stores
	 */
	protected DvrPlaylistRequest getDefaultRecordedPlaylistRequest(
			DvrTimeScale timeScale, List<IDvrStreamStore> stores) {

		DvrPlaylistRequest recordedRequest = null;

		if (CollectionUtils.isEmpty(stores))
			return recordedRequest;

		boolean storesHaveEntries = allStoresHaveEntries(stores);
		if (!storesHaveEntries)
			return recordedRequest;

		int manifestType = chooseManifestType(stores);

		long earliestStart = getEarliestStartTime(timeScale, stores, manifestType);
		long latestEnd = getLatestEndTime(timeScale, stores, manifestType);

		recordedRequest = new DvrPlaylistRequest();
		if (earliestStart != -1)
			recordedRequest.setPlaylistStart(earliestStart);
		if (latestEnd != -1)
			recordedRequest.setPlaylistEnd(latestEnd);

		recordedRequest.setTimeScale(timeScale);

		return recordedRequest;
	}

	protected DvrTimeScale chooseTimeScale(List<IDvrStreamStore> stores) {
		DvrTimeScale timeScale = DvrTimeScale.PACKET_TIME;
		for (IDvrStreamStore iDvrStreamStore : stores) {
			if (iDvrStreamStore == null) {
				continue;
			}
			
			boolean increasingPacketTimes = DvrMbrUtils.arePacketTimesIncreasing(iDvrStreamStore);
			if (!increasingPacketTimes) {
				timeScale = DvrTimeScale.UTC_TIME;
			}
		}
		
		return timeScale;
	}

	/**
	 * Checks if stores array is empty and if any of the stores in the array
	 * have no entries. This method will return false if one or more of the
	 * given stores has no entries.
	 * 
	 * @param stores
	 *            the stores to check
	 * @return true if stores array is not empty and all the stores have live
	 *         entries; false otherwise
	 */
	private final boolean allStoresHaveEntries(List<IDvrStreamStore> stores) {
		if (CollectionUtils.isEmpty(stores))
			return false;

		for (IDvrStreamStore iDvrStreamStore : stores) {
			if (!hasLiveEntries(iDvrStreamStore)){
				return false;
			}
		}

		return true;
	}

	/**
	 * Determines if the store has live entries.
	 * 
	 * @param store
	 *            the module store
	 * @return true if the store has entries
	 */
	private final boolean hasLiveEntries(IDvrStreamStore store) {
		int manifestType = chooseManifestType(store);
		IDvrManifest manifest = store.getManifest();
		return manifest != null && manifest.getNumberLiveEntries(manifestType, 0) > 0;
	}

	/**
	 * Determines if all of the given stores are currently live.
	 * 
	 * @param stores
	 *            the stores to check
	 * @return true if all the given stores are live
	 */
	protected boolean areStoresLive(List<IDvrStreamStore> stores) {
		if (CollectionUtils.isEmpty(stores)){
			return false;
		}

		boolean isLive = true;
		for (IDvrStreamStore iDvrStreamStore : stores) {
			if (!isStoreLive(iDvrStreamStore)){
				isLive = false;
				break;
			}
		}

		return isLive;
	}

	/**
	 * Attempts to choose the manifest type for the given stores. Manifest type
	 * is taken from the last store in the list; audio-video if the list is
	 * empty.
	 * 
	 * @param stores
	 *            the stores to check
	 * @return manifest type
	 */
	protected int chooseManifestType(List<IDvrStreamStore> stores) {
		// audio-video manifest
		int manifestType = 9;

		if (CollectionUtils.isEmpty(stores))
			return manifestType;

		for (IDvrStreamStore iDvrStreamStore : stores) {
			manifestType = chooseManifestType(iDvrStreamStore);
			if (!iDvrStreamStore.hasVideo()
					&& iDvrStreamStore.hasAudio()) {
				// audio-only manifest
				manifestType = 8;
			}
		}

		return manifestType;
	}
	
	protected WMSProperties getDvrProperties(IHTTPStreamerApplicationContext context) {
		WMSProperties dvrProperties = new WMSProperties();
		if (context == null) {
			return dvrProperties;
		}
		
		IApplicationInstance appInstance = context.getAppInstance();
		if (appInstance == null) {
			return dvrProperties;
		}
		
		WMSProperties props = appInstance.getDvrProperties();
		if (props == null) {
			return dvrProperties; 
		}

		return props;
	}

	/**
	 * Get start of first entry using the given type and time scale.
	 * 
	 * @param timeScale
	 *            the time scale to use
	 * @param manifestType
	 *            the type of manifest
	 * @param manifest
	 *            the actual manifest
	 * @return the manifests first entry based on given type and manifest; -1 if
	 *         a first entry cannot be found
	 */
	private final long getFirstEntryTime(DvrTimeScale timeScale, int manifestType, IDvrManifest manifest) {
		long firstStart = -1;

		if (manifest != null) {
			DvrManifestEntry firstEntry = manifest
					.getFirstEntry(manifestType);
			if (firstEntry != null) {
				switch (timeScale) {
				case DVR_TIME:
					firstStart = firstEntry.getStartTimecode();
					break;
				case PACKET_TIME:
					firstStart = firstEntry.getPacketStartTime();
					break;
				case UTC_TIME:
					firstStart = firstEntry.getUtcStartTime();
					break;
				}

			}
		}

		return firstStart;
	}

	/**
	 * Get end of last recorded entry using the given type and time scale.
	 * 
	 * @param timeScale
	 *            the time scale to use
	 * @param manifestType
	 *            the type of manifest
	 * @param manifest
	 *            the actual manifest
	 * @return the end of the manifests last recorded entry based on given type
	 *         and manifest; -1 if a last recorded entry cannot be found
	 */
	private final long getLastEntryTime(DvrTimeScale timeScale, int manifestType, IDvrManifest manifest) {
		long lastEnd = -1;

		if (manifest != null) {
			DvrManifestEntry lastEntry = manifest.getLastRecordedEntry(manifestType);
			if (lastEntry != null) {
				switch (timeScale) {
				case DVR_TIME:
					lastEnd = lastEntry.getStopTimecode();
					break;
				case PACKET_TIME:
					lastEnd = lastEntry.getPacketStartTime() + lastEntry.getDuration();
					break;
				case UTC_TIME:
					lastEnd = lastEntry.getUtcStartTime() + lastEntry.getDuration();
					break;
				}
			}
		}
		return lastEnd;
	}

	private final long getEarliestStartTime(DvrTimeScale timeScale, List<IDvrStreamStore> stores, int manifestType) {
		long earliestStart = -1;

		for (IDvrStreamStore iDvrStreamStore : stores) {
			IDvrManifest manifest = iDvrStreamStore.getManifest();
			if (manifest == null)
				continue;

			long firstStart = getFirstEntryTime(timeScale, manifestType, manifest);

			if (firstStart == -1)
				continue;
			else if (earliestStart == -1)
				earliestStart = firstStart;
			else
				earliestStart = Math.min(earliestStart, firstStart);
		}

		return earliestStart;
	}

	private final long getLatestEndTime(DvrTimeScale timeScale, List<IDvrStreamStore> stores, int manifestType) {
		long latestEnd = -1;

		for (IDvrStreamStore iDvrStreamStore : stores) {
			IDvrManifest manifest = iDvrStreamStore.getManifest();
			if (manifest == null)
				continue;

			long lastEnd = getLastEntryTime(timeScale, manifestType, manifest);

			if (lastEnd == -1)
				continue;
			else if (latestEnd == -1)
				latestEnd = lastEnd;
			else
				latestEnd = Math.max(latestEnd, lastEnd);
		}

		return latestEnd;
	}
}
