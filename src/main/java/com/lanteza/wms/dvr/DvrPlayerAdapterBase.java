/*
 * Shared base of the DVR player adapters. Playlist requests come from a replaceable delegate.
 * Entries are picked from one channel (audio only when the store has audio but no video) in DVR
 * time, then placed on the playlist as shifted entries, directly or through an alignment.
 * Readiness compares the entry count with the manager's minimum, and the bit rate divides stored
 * chunk sizes by chunk durations.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignmentManager;
import com.lanteza.wms.dvr.mbr.DvrMbrPlaylistAlignment;
import com.lanteza.wms.dvr.mbr.DvrMbrShiftedEntry;
import com.lanteza.wms.dvr.mbr.DvrPlaylistAlignmentEntry;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Common work of the DVR player adapters: choosing the entries of a playlist request, placing them on an
 * (aligned) playlist and the playlist readiness and bit rate figures.
 */
public abstract class DvrPlayerAdapterBase implements IDvrPlayerAdapter
{
	/**
	 * Both debug flags are only stored and exposed here.
	 */
	protected boolean debug = false;
	protected boolean mbrDebug = false;
	protected DvrBasePlaylistRequestDelegate playlistRequestDelegate = new DvrBasePlaylistRequestDelegate();

	public DvrPlayerAdapterBase()
	{
	}

	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext context, IDvrStreamStore store, Map<String, String> queryPairs)
	{
		return playlistRequestDelegate.getDvrPlaylistRequest(context, store, queryPairs);
	}

	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext context, List<IDvrStreamStore> stores, Map<String, String> queryPairs)
	{
		return playlistRequestDelegate.getDvrPlaylistRequest(context, stores, queryPairs);
	}

	protected int chooseManifestType(IDvrStreamStore store)
	{
		// A store with neither video nor audio still gets the video channel.
		return !store.hasVideo() && store.hasAudio() ? IDvrConstants.MANIFEST_TYPE_AUDIO : IDvrConstants.MANIFEST_TYPE_VIDEO;
	}

	/**
	 * A store is ready to play when the request range holds at least the manager's minimum number of chunks.
	 */
	public boolean isPlaylistReady(IDvrStreamStore store, DvrPlaylistRequest playlistRequest)
	{
		if (store == null || store.getManifest() == null || playlistRequest == null)
			return false;
		// Without a DVR manager, one chunk is enough.
		int minimumChunks = store.getDvrManager() == null ? 1 : store.getDvrManager().getMinimumAvailableChunks();
		// The request is converted to the store's DVR time scale before its start and end are
		// compared with entry times.
		DvrPlaylistRequest request = DvrTimeScaleUtils.convertToDvrTimeScale(store, playlistRequest);
		List<DvrManifestEntry> entries = getEntries(store, request, true);
		// A store that is no longer live is ready with any entries at all. For example, with a
		// minimum of 3 and 2 entries, a live store is not ready but an ended one is.
		return entries.size() >= minimumChunks || (!store.isLive() && !entries.isEmpty());
	}

	public boolean isPlaylistReady(List<IDvrStreamStore> stores, DvrPlaylistRequest playlistRequest)
	{
		if (stores == null || stores.isEmpty())
			return false;
		// Every store must be ready; the first one that is not makes the whole group not ready.
		for (IDvrStreamStore store : stores)
		{
			if (!isPlaylistReady(store, playlistRequest))
				return false;
		}
		return true;
	}

	protected List<DvrManifestEntry> getEntries(IDvrStreamStore store, DvrPlaylistRequest playlistRequest, boolean live)
	{
		return getEntries(chooseManifestType(store), store, playlistRequest, live);
	}

	/**
	 * The entries of one channel in the request's (DVR time) range; for a live request on a live store, with
	 * live set, the live entries from the start on.
	 */
	protected List<DvrManifestEntry> getEntries(int type, IDvrStreamStore store, DvrPlaylistRequest playlistRequest, boolean live)
	{
		List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		IDvrManifest manifest = store == null ? null : store.getManifest();
		DvrChannelManifest channel = manifest == null ? null : manifest.getManifestChannel(type);
		if (channel == null || playlistRequest == null)
			return entries;
		long start = playlistRequest.getPlaylistStart();
		// With no end: live entries from the start, when both the flag and the store are live,
		// else recorded entries from the start. With an end, recorded entries between start and
		// end, whatever the live state.
		if (!playlistRequest.hasSpecifiedEnd())
			entries.addAll(live && store.isLive() ? channel.getLiveEntries(start) : channel.getRecordedEntries(start));
		else
			entries.addAll(channel.getRecordedEntries(start, playlistRequest.getPlaylistEnd()));
		return entries;
	}

	/**
	 * Places entries on the playlist: as they are without an alignment entry, else by the alignment.
	 */
	protected List<DvrMbrShiftedEntry> dvrEntriesToShiftedEntries(IDvrStreamStore store, List<DvrManifestEntry> entries, DvrPlaylistRequest playlistRequest, DvrPlaylistAlignmentEntry alignmentEntry)
	{
		if (alignmentEntry != null)
			return alignmentEntry.toShiftedEntries(entries);
		List<DvrMbrShiftedEntry> shifted = new ArrayList<DvrMbrShiftedEntry>();
		if (entries == null)
			return shifted;
		for (DvrManifestEntry entry : entries)
			shifted.add(new DvrMbrShiftedEntry(entry, store, entry.getIndex(), entry.getStartTimecode(), entry.getStopTimecode()));
		return shifted;
	}

	protected long calculateDuration(List<DvrMbrShiftedEntry> entries)
	{
		if (entries == null || entries.isEmpty())
			return 0;
		// The span runs from the first entry's start to the last one's stop, so gaps count. For
		// example, entries 0–2000 and 4000–6000 give 6000.
		return entries.get(entries.size() - 1).stop - entries.get(0).start;
	}

	/**
	 * @return the bit rate (bits per second) of the chunk entries: their stored size over their duration
	 */
	protected int calcBitrate(List<DvrManifestEntry> entries)
	{
		long bytes = 0;
		long duration = 0;
		if (entries != null)
		{
			for (DvrManifestEntry entry : entries)
			{
				// Non-chunk entries and chunks without an artifact add neither bytes nor duration.
				if (!(entry instanceof DvrManifestChunkEntry))
					continue;
				DvrChunkArtifact artifact = ((DvrManifestChunkEntry)entry).getDvrArtifact();
				if (artifact == null)
					continue;
				bytes += artifact.size;
				duration += entry.getDuration();
			}
		}
		// Durations are in milliseconds, as the factor 1000 implies. For example, 250000 bytes
		// over 2000 give 250000*8*1000/2000 = 1000000. The math is done in long before the cast,
		// and a zero duration gives 0.
		return duration <= 0 ? 0 : (int)(bytes * 8L * 1000L / duration);
	}

	public int calcBitrate(IDvrStreamStore store, int type, long startTime)
	{
		if (store == null)
			return 0;
		// At most 10 recorded entries from startTime are sampled.
		return calcBitrate(store.getRecordedEntriesWithLimit(type, startTime, 10));
	}

	public String determineStreamVersion(IDvrStreamManager dvrStreamManager, String streamName)
	{
		if (dvrStreamManager == null)
			return null;
		// The default streaming store is preferred, then the highest versioned one; null when
		// there is neither.
		IDvrStreamStore store = dvrStreamManager.getDefaultStreamingStore();
		if (store == null)
			store = dvrStreamManager.getHighestVersionedStore();
		return store == null ? null : store.getStreamName();
	}

	public DvrMbrPlaylistAlignment getPlaylistAlignment(IHTTPStreamerSession httpSession)
	{
		DvrSessionInfo dvrSessionInfo = httpSession == null ? null : httpSession.getDvrSessionInfo();
		// No session or no DVR session info means no alignment; otherwise it is looked up by the
		// session's alignment ID.
		if (dvrSessionInfo == null)
			return null;
		return DvrMbrAlignmentManager.getDvrMbrPlaylistAlignment(dvrSessionInfo.getPlaylistAlignmentId());
	}

	protected DvrBaseEncryptionInfoDelegate getChunkEncryptionDelegate(IDvrStreamStore store)
	{
		if (store == null || store.getDvrManager() == null)
			return null;
		return store.getDvrManager().getEncryptionDelegate();
	}

	protected WMSProperties getDvrProperties(IHTTPStreamerApplicationContext context)
	{
		IApplicationInstance appInstance = context == null ? null : context.getAppInstance();
		WMSProperties props = appInstance == null ? null : appInstance.getDvrProperties();
		// Never null: an empty property set stands in when the context has none.
		return props == null ? new WMSProperties() : props;
	}

	public boolean isDebug()
	{
		return debug;
	}

	public void setDebug(boolean debug)
	{
		this.debug = debug;
	}

	public boolean isMbrDebug()
	{
		return mbrDebug;
	}

	public void setMbrDebug(boolean mbrDebug)
	{
		this.mbrDebug = mbrDebug;
	}
}
