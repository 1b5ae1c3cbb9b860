/*
 * Builds Smooth Streaming client manifests as text from DVR stream stores, either for one stream
 * (getAbsolutePlaylist, returned as bytes) or for a set of bitrate renditions
 * (getMultibitratePlaylist, returned as a String). Both paths read chunk entries from a store,
 * turn them into shifted entries with the inherited dvrEntriesToShiftedEntries, and pass them to
 * private builders that emit track headers, per-rendition quality descriptions and per-chunk time
 * and duration lines. Durations are in milliseconds, since they are compared with the storage
 * window in seconds times 1000. They are multiplied by 10000 to match the declared time scale of
 * 10,000,000 units per second. Both entry points log and absorb exceptions, returning null or an
 * empty string.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.CollectionUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrPlayerAdapterBase;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.DvrTimeScaleUtils;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrPlaylistAlignment;
import com.lanteza.wms.dvr.mbr.DvrMbrShiftedEntry;
import com.lanteza.wms.dvr.mbr.DvrPlaylistAlignmentEntry;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylist;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylistEntry;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DvrPlayerAdapterSmoothStreaming extends DvrPlayerAdapterBase
{
	/**
	 * Logger category used by every log call in this class.
	 */
	private static final Class<DvrPlayerAdapterSmoothStreaming> logClass = DvrPlayerAdapterSmoothStreaming.class;
	/**
	 * Passed as the first format argument of each log message; it is resolved once, when the class
	 * loads.
	 */
	private static final Object logPrefix = Base64.equals("", 9 + 50);

	/**
	 * Returns null when the store is null, has no video or yields no video entries, and on any
	 * exception. Otherwise it returns the manifest text encoded with the platform default charset.
	 * The header is written first, then the video track, then an audio track only if the store
	 * reports audio.
	 */
	public byte[] getAbsolutePlaylist(IHTTPStreamerApplicationContext appContext, IDvrStreamStore streamStore, DvrPlaylistRequest playlistRequest)
	{
		if (streamStore == null)
		{
			return null;
		}

		try
		{
			// Without a request, the codec entry is looked up at time 0.
			long startTime = 0;
			boolean isLive = true;
			if (playlistRequest != null)
			{
				// The start comes from the request converted to the DVR time scale, because the
				// codec lookup below works on that scale. A null conversion keeps the start at 0,
				// but the request's own live flag is still read.
				DvrPlaylistRequest convertedRequest = DvrTimeScaleUtils.convertToDvrTimeScale(streamStore, playlistRequest);
				if (convertedRequest != null)
					startTime = convertedRequest.getPlaylistStart();
				isLive = playlistRequest.isLiveRequest();
			}
			// A live request against a store that is no longer live is treated as non-live, which
			// switches the header to the total-duration form.
			isLive = isLive && streamStore.isLive();

			IDvrStreamManager streamManager = streamStore.getDvrManager();
			// This value minus one is written into the header in both the live and the non-live
			// form.
			int minimumChunks = streamManager.getMinimumAvailableChunks();

			StringBuffer playlist = new StringBuffer();

			String tab = Base64.equals("", 31 * 23);
			playlist.append(tab).append("\n");

			// general stuff
			boolean hasVideo = streamStore.hasVideo();
			// A store without video produces no manifest at all, even if it has audio.
			if (!hasVideo)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.toString(123 + 38, ""), logPrefix, streamStore));
				return null;
			}

			// Entries requested with type 9 feed the video track; type 8 is used for audio below.
			List dvrEntries = this.getEntries(9, streamStore, playlistRequest, true);

			if (dvrEntries == null || dvrEntries.isEmpty())
				return null;

			IDvrManifest manifest = streamStore.getManifest();
			DvrManifestCodecEntry codecEntry = manifest.getCodecEntryForTime(startTime);
			DvrManifestCodecEntry dvrCodecEntry = null;
			if (codecEntry != null && codecEntry instanceof DvrManifestCodecEntry)
				dvrCodecEntry = codecEntry;

			// No alignment entry is passed, so the chunk lists built from these entries are
			// written without index offsets.
			List<DvrMbrShiftedEntry> playlistVideoEntries = dvrEntriesToShiftedEntries(streamStore, dvrEntries, playlistRequest, null);
			long duration = this.calculateDuration(playlistVideoEntries);
			// Example: a 60 second storage window gives a cap of 60000, so 45000 of entries yields
			// 45000 and 90000 yields 60000.
			long dvrWindowDuration = determineDvrWindowDuration(streamManager.getDvrStorageWindowSeconds(), duration);

			// Manifest-specific stuff
			long timeScale = 10000000L;
			// Scaling by 10000 puts milliseconds on the 10,000,000-per-second scale; 45000 becomes
			// 450,000,000.
			duration = duration * 10000L;
			dvrWindowDuration = dvrWindowDuration * 10000L;
			playlist.append(String.format(Base64.equals("", 55 + 21), timeScale));

			if (isLive)
			{
				// Live manifests advertise the DVR window length; non-live ones, in the other
				// branch, advertise the full entry duration.
				playlist.append(String.format(Base64.equals("", 21 * 35), minimumChunks - 1, dvrWindowDuration));
			}
			else
			{
				playlist.append(String.format(Base64.equals("", -22 - 10),  minimumChunks - 1, duration));

			}
			playlist.append("\n");

			// A bitrate of zero or less falls back to 400000 for video here and to 12500 for audio
			// below.
			int bitrate = calcBitrate(dvrEntries);
			if (bitrate <= 0)
				bitrate = 400000;

			// The track's dimensions and codec data come from the codec entry in effect at
			// startTime.
			playlist.append(buildVideoTrack(playlistVideoEntries, dvrCodecEntry, bitrate, null));

			if (streamStore.hasAudio())
			{
				List dvrAudioEntries = getEntries(8, streamStore, playlistRequest, true);
				List<DvrMbrShiftedEntry> playlistAudioEntries = dvrEntriesToShiftedEntries(streamStore, dvrAudioEntries, playlistRequest, null);

				bitrate = calcBitrate(dvrAudioEntries);
				if (bitrate <= 0)
					bitrate = 12500;

				playlist.append(buildAudioTrack(playlistAudioEntries, dvrCodecEntry, bitrate, null));
			}
			// The closing template ends the manifest after all tracks.
			playlist.append(FileChunk.toString(19 - 5, ""));

			return playlist.toString().getBytes();
		}
		catch (Exception e)
		{
			// streamStore cannot be null here, because the null case returned before the try
			// block.
			WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.toString(1304 / 225, ""), logPrefix, streamStore.getContextStr()), e);
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns 0 when no positive storage window is set; otherwise the duration is capped at the
	 * window converted to milliseconds. Example: a 30 second window with a duration of 90000 gives
	 * 30000, while a window of 0 gives 0 whatever the duration.
	 */
	protected long determineDvrWindowDuration(int dvrStorageWindowSeconds, long duration)
	{
		long dvrWindowDuration = 0;
		if (dvrStorageWindowSeconds > 0)
			dvrWindowDuration = Math.min(duration, dvrStorageWindowSeconds * 1000L);
		return dvrWindowDuration;
	}

	/**
	 * Builds one manifest that covers every bitrate in unalignedPlaylist. It first picks a store
	 * for the audio track and then resolves a store for each bitrate. It then writes one audio
	 * track and a video section: the first rendition with entries supplies the shared header and
	 * chunk list, and each rendition adds its own quality description. Any exception yields "".
	 */
	public String getMultibitratePlaylist(IHTTPStreamerApplicationContext appContext, Map<String, String> queryStr, IApplicationInstance appInstance, DvrSessionInfo dvrSessionInfo,
			String playlistName, boolean aliased, SmoothStreamingLivePlaylist unalignedPlaylist, DvrPlaylistRequest playlistRequest, DvrMbrPlaylistAlignment playlistAlignment)
	{
		StringBuffer playlistBuffer;
		try
		{
			IDvrStreamStore requestStore = null;
			playlistBuffer = new StringBuffer();
			if (debug)
			{
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.equals("", 37 + 2), logPrefix,
						playlistRequest, appInstance.getName(), dvrSessionInfo, playlistName));
			}
			String dvrManagerId = dvrSessionInfo.getDvrManagerId();

			// Starts at 12500, is replaced by the first named rendition's bitrate, and may be
			// overridden by the playlist's audio bitrate before the audio track is written.
			int manifestBitrate = 12500;
			String firstAudioStreamName = null;
			String firstVideoStreamName = null;
			String playlistAudioStreamName;

			playlistAudioStreamName = unalignedPlaylist.getAudioStreamName();

			List<String> bitrates = unalignedPlaylist.getBitrates();
			// Bitrate strings must parse as integers; otherwise a NumberFormatException ends the
			// call with "". Renditions without a stream name are skipped.
			for (String bitrateStr : bitrates)
			{
				int bitrate = Integer.parseInt(bitrateStr);
				SmoothStreamingLivePlaylistEntry unalignedPlaylistEntry = unalignedPlaylist.get(bitrateStr);
				String streamName = unalignedPlaylistEntry.getStreamName();

				if (streamName == null)
				{
					continue;
				}

				if (firstVideoStreamName == null)
				{
					manifestBitrate = bitrate;
					firstVideoStreamName = streamName;
				}

				// Audio comes from the rendition whose name equals the playlist's audio stream
				// name. Failing that, it comes from the first named rendition.
				if (streamName.equals(playlistAudioStreamName))
					firstAudioStreamName = streamName;
			}

			if (firstAudioStreamName == null)
				firstAudioStreamName = firstVideoStreamName;

			// If no manager or store resolves for the chosen audio stream, requestStore stays null
			// and the next loop may pick a replacement.
			IDvrStreamManager audioStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrManagerId, firstAudioStreamName, false);
			if (audioStreamManager == null)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.equals("", -27 - -12), logPrefix,
						appInstance == null ? "" : appInstance.getContextStr(), firstAudioStreamName));
				requestStore = null;
			}
			else
			{
				String version = determineStreamVersion(audioStreamManager, firstAudioStreamName);
				requestStore = audioStreamManager.getStreamStore(version);
				if (requestStore == null)
				{
					WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.equals("", 765 / 149), logPrefix, appInstance == null ? "" : appInstance.getContextStr(), firstAudioStreamName,
							version));
				}
			}

			// get all streams and check the live state on each of them
			Map<String, IDvrStreamStore> dvrStreamsEntries = new HashMap<String, IDvrStreamStore>();
			boolean isLiveDvr = true;
			List<String> bitratesStreams = unalignedPlaylist.getBitrates();
			// Only renditions whose manager and store both resolve enter dvrStreamsEntries, keyed
			// by the bitrate string; the video loop skips the rest.
			for (String bitrateStr : bitratesStreams)
			{
				SmoothStreamingLivePlaylistEntry unalignedPlaylistEntry = unalignedPlaylist.get(bitrateStr);
				String streamName = null;
				streamName = unalignedPlaylistEntry.getStreamName();

				IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrManagerId, streamName, false);
				if (dvrStreamManager == null)
				{
					WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.equals("", 916 / 133), logPrefix,
							appInstance == null ? "" : appInstance.getContextStr(), streamName));
					continue;
				}

				String version = determineStreamVersion(dvrStreamManager, streamName);
				IDvrStreamStore dvrStream = dvrStreamManager.getStreamStore(version);
				if (dvrStream == null)
				{
					WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.toString(59 * 19, ""), logPrefix,
							appInstance == null ? "" : appInstance.getContextStr(), streamName, version));
					continue;

				}
				dvrStreamsEntries.put(bitrateStr, dvrStream);

				// any stream that is not live makes the manifest non-live
				if (!dvrStream.isLive())
					isLiveDvr = false;

				// When the preferred audio stream did not resolve, the first resolved store that
				// reports audio becomes the audio source.
				if (requestStore == null && dvrStream.hasAudio())
					requestStore = dvrStream;

			}

			// The manifest is live only if every resolved store is live and the request, when
			// present, asks for live.
			if (playlistRequest != null)
				isLiveDvr = isLiveDvr && playlistRequest.isLiveRequest();

			long dvrWindowDuration = 0;

			// chunk information
			long duration = 0;

			long timeScale = 10000000L;
			String audioTrack = "";
			// -1 marks this value as unset; the audio store fills it, or else the first video
			// store reached. If no store is reached it stays -1, and the header receives -2.
			int minimumChunks = -1;

			if (requestStore != null && requestStore.hasAudio())
			{
				IDvrManifest manifest = requestStore.getManifest();
				// Each store has its own time map, so the request is converted for each store
				// before its entries and codec entry are looked up.
				DvrPlaylistRequest convertedRequest = DvrTimeScaleUtils.convertToDvrTimeScale(manifest.getTimeMap(), playlistRequest);

				DvrManifestCodecEntry codecEntry = manifest.getCodecEntryForTime(convertedRequest.getPlaylistStart());
				DvrManifestCodecEntry dvrCodecEntryAudio = null;
				if (codecEntry != null && codecEntry instanceof DvrManifestCodecEntry)
					dvrCodecEntryAudio = codecEntry;

				if (minimumChunks == -1)
					minimumChunks = requestStore.getDvrManager().getMinimumAvailableChunks();

				// The converted request selects the entries, while the original request is used
				// when shifting them. An empty result only logs a warning and leaves audioTrack
				// empty, so the manifest is written without audio.
				List dvrEntriesAudio = getEntries(8, requestStore, convertedRequest, false);
				if (dvrEntriesAudio == null || dvrEntriesAudio.isEmpty())
				{
					WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.toString(33 * 55, ""), logPrefix, requestStore.getContextStr()));
				}
				else
				{

					// For a non-aliased playlist, the audio bitrate is the playlist's entry audio
					// bitrate when positive, else its parsed audio bitrate string, else the
					// earlier manifestBitrate.
					if (!aliased)
					{
						if (unalignedPlaylist.getEntryBitrateAudio() > 0)
							manifestBitrate = unalignedPlaylist.getEntryBitrateAudio();
						else if (unalignedPlaylist.getAudioBitrate() != null)
							manifestBitrate = Integer.parseInt(unalignedPlaylist.getAudioBitrate());
					}

					DvrPlaylistAlignmentEntry alignmentEntry = null;
					// An alignment entry is found by stream name; when one exists, the chunk lines
					// carry entry indexes.
					if (playlistAlignment != null)
						alignmentEntry = playlistAlignment.get(requestStore.getStreamName());

					List<DvrMbrShiftedEntry> playlistAudioEntries = dvrEntriesToShiftedEntries(requestStore, dvrEntriesAudio, playlistRequest, alignmentEntry);

					int bitrate = manifestBitrate;
					// For an aliased playlist, the bitrate is measured from the audio entries and
					// falls back to manifestBitrate when that gives zero or less.
					if (aliased)
					{
						bitrate = calcBitrate(dvrEntriesAudio);
						if (bitrate <= 0)
							bitrate = manifestBitrate;
					}

					audioTrack = buildAudioTrack(playlistAudioEntries, dvrCodecEntryAudio, bitrate, alignmentEntry);
				}
			}

			StringBuffer videoStreamsChunklist = new StringBuffer();
			String videoStreamsInfo = "";
			String compositeRequestChunklist = "";
			boolean hasVideoInfo = false;
			// Holds the first chunk index, not a time; -1 means it has not been set yet.
			long startTime = -1L;

			int streamIndex = 0;
			// Walks the same bitrate list in the same order as the resolution loop, so renditions
			// keep their playlist order.
			for (String bitrateStr : bitratesStreams)
			{
				int bitrate = Integer.parseInt(bitrateStr);
				IDvrStreamStore dvrStream = dvrStreamsEntries.get(bitrateStr);

				if (dvrStream == null)
				{
					WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.equals("", 7 * 53), logPrefix,
							appInstance == null ? "" : appInstance.getContextStr(), bitrateStr));
					continue;
				}

				if (minimumChunks == -1)
					minimumChunks = dvrStream.getDvrManager().getMinimumAvailableChunks();

				IDvrManifest manifest = dvrStream.getManifest();
				DvrPlaylistRequest convertedRequest = DvrTimeScaleUtils.convertToDvrTimeScale(manifest.getTimeMap(), playlistRequest);

				List dvrEntries = getEntries(9, dvrStream, convertedRequest, false);
				DvrManifestCodecEntry codecEntry = manifest.getCodecEntryForTime(convertedRequest.getPlaylistStart());
				DvrManifestCodecEntry dvrCodecEntry = null;
				if (codecEntry != null && codecEntry instanceof DvrManifestCodecEntry)
					dvrCodecEntry = codecEntry;

				// Renditions with no entries are skipped without taking a streamIndex, so the
				// indexes stay contiguous among the written renditions.
				if (dvrEntries.size() <= 0)
					continue;

				DvrPlaylistAlignmentEntry alignmentEntry = null;
				if (playlistAlignment != null)
					alignmentEntry = playlistAlignment.get(dvrStream.getStreamName());

				List<DvrMbrShiftedEntry> playlistVideoEntries = dvrEntriesToShiftedEntries(dvrStream, dvrEntries, playlistRequest, alignmentEntry);
				// The first rendition with shifted entries sets the session's first chunk index;
				// later renditions do not change it.
				if (startTime == -1L && !CollectionUtils.isEmpty(playlistVideoEntries))
				{
					startTime = getFirstChunkIndex(playlistVideoEntries);
					dvrSessionInfo.setFirstChunkIndex(startTime);
				}

				// only the first stream supplies the stream info, duration and chunk list
				if (!hasVideoInfo)
				{
					hasVideoInfo = true;
					// The count passed is the number of resolved stores, which includes any
					// rendition later skipped for having no entries.
					videoStreamsInfo = videoStreamInfo(dvrStreamsEntries.size(), playlistVideoEntries, dvrCodecEntry, alignmentEntry != null);
					videoStreamsChunklist.append(videoStreamsInfo).append("\n");

					duration = this.calculateDuration(playlistVideoEntries);
					dvrWindowDuration = determineDvrWindowDuration(dvrStream.getDvrManager().getDvrStorageWindowSeconds(), duration);
					// Only the first rendition's entries produce the chunk list, so every quality
					// level shares its timeline and duration.
					compositeRequestChunklist = buildChunkList(playlistVideoEntries, alignmentEntry != null);
				}

				String videoStreamChunksStr = buildVideoChunks(streamIndex, playlistVideoEntries, dvrCodecEntry, bitrate);
				videoStreamsChunklist.append(videoStreamChunksStr).append("\n");
				streamIndex++;
			}

			// The shared chunk list follows all the per-rendition descriptions, and the closing
			// template follows it.
			videoStreamsChunklist.append(compositeRequestChunklist);
			videoStreamsChunklist.append(FileChunk.toString(32 - 27, ""));
			videoStreamsChunklist.append("\n");

			// manifest info
			duration = duration * 10000L;
			// Uses the same millisecond scaling as the single-stream path. The header is built
			// last because it needs the first rendition's duration.
			dvrWindowDuration = dvrWindowDuration * 10000L;

			playlistBuffer.append(String.format(Base64.equals("", 51 * 47), timeScale));

			if (isLiveDvr)
				playlistBuffer.append(String.format(Base64.equals("", 55 * 59), minimumChunks - 1, dvrWindowDuration));
			else
				playlistBuffer.append(String.format(FileChunk.toString(-33 - 5, ""), minimumChunks - 1, duration));

			playlistBuffer.append("\n");

			// Final order: header, audio track (possibly empty), video section, closing template.
			playlistBuffer.append(audioTrack);

			playlistBuffer.append(videoStreamsChunklist);
			playlistBuffer.append(FileChunk.toString(77 + 57, ""));

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.equals("", 8 - 18), logPrefix, playlistName), e);
			e.printStackTrace();
			return "";
		}

		return playlistBuffer.toString();
	}

	/**
	 * Returns "" for an empty list. Otherwise it writes a header with the entry count, a fixed 1
	 * and a template chosen by whether an alignment entry exists. That is followed by the
	 * description for track 0, the chunk list (with indexes when aligned) and a closing template.
	 */
	private final String buildAudioTrack(List<DvrMbrShiftedEntry> playlist, DvrManifestCodecEntry codecEntry, int bitrate, DvrPlaylistAlignmentEntry alignmentEntry)
	{
		StringBuffer chunklist = new StringBuffer();

		// build our chunklist
		int playlistSize;
		playlistSize = playlist.size();
		if (playlistSize > 0)
		{
			int chunklistEntries;
			chunklistEntries = playlistSize;

			String chunkListAuto = "";
			String audioTrackInfo = "";
			boolean hasOffset = alignmentEntry != null;
			if (hasOffset)
				audioTrackInfo = String.format(FileChunk.toString(113 + 101, ""));
			else
				audioTrackInfo = String.format(FileChunk.toString(11 * 9, ""));

			chunklist.append(String.format(Base64.equals("", 834 / 120), chunklistEntries, 1, audioTrackInfo)).append("\n");
			chunklist.append(audioStreamInfo(0, playlist, codecEntry, bitrate));
			chunklist.append("\n");
			chunkListAuto = buildChunkList(playlist, hasOffset);
			chunklist.append(chunkListAuto);
			chunklist.append(Base64.equals("", 17 - -53)).append("\n");
		}
		return chunklist.toString();
	}

	/**
	 * Requires a non-empty list; returns the index of the first shifted entry.
	 */
	private final long getFirstChunkIndex(List<DvrMbrShiftedEntry> playlistEntries)
	{
		return playlistEntries.get(0).index;
	}

	/**
	 * Keeps the default fourCC and tag unless the codec id is 10 or 2, each of which selects its
	 * own pair. The codec config bytes are written as hex after the channel count. Requires a
	 * codec entry that has an audio codec.
	 */
	private final String audioStreamInfo(int trackId, List<DvrMbrShiftedEntry> dvrEntries, DvrManifestCodecEntry dvrCodecEntry, int bitrate)
	{
		String result = "";

		// determine codec used
		String fourCC = Base64.equals("", -43 - 4);
		String tag = FileChunk.toString(427 / 141, "");

		MediaCodecInfoAudio codecAudio = dvrCodecEntry.getAudioCodec();
		int audioCodecType = codecAudio.getCodecId();
		int audioSampleRate = codecAudio.getAudioSampleFrequency();
		String hexCodecConfig = BufferUtils.encodeHexString(codecAudio.getCodecConfig());

		// make computed fourCC string and tag here
		if (audioCodecType == 10)
		{
			fourCC = FileChunk.toString(-56 - 59, "");
			tag = FileChunk.toString(111 + 120, "");
		}
		else if (audioCodecType == 2)
		{
			fourCC = FileChunk.toString(542 / 126, "");
			tag = FileChunk.toString(267 / 52, "");
		}

		result = String.format(FileChunk.toString(45 * 43, ""), trackId, bitrate, fourCC, audioSampleRate, codecAudio.getAudioChannels(), tag, hexCodecConfig);

		return result + Base64.equals("", -15 - -19);
	}

	/**
	 * Works like buildAudioTrack, but the header carries the display width and height twice. The
	 * quality description comes from buildVideoChunks for stream 0.
	 */
	private final String buildVideoTrack(List<DvrMbrShiftedEntry> playlist, DvrManifestCodecEntry codecEntry, int bitrate, DvrPlaylistAlignmentEntry alignmentEntry)
	{
		StringBuffer chunklist = new StringBuffer();

		// build our chunklist
		int playlistSize;
		playlistSize = playlist.size();
		if (playlistSize > 0)
		{
			MediaCodecInfoVideo codecVideo = codecEntry.getVideoCodec();
			int videoHeight = codecVideo.getDisplayHeight();
			int videoWidth = codecVideo.getDisplayWidth();

			String videoInfo = "";
			String videoTrackInfo = "";
			boolean hasOffset = alignmentEntry != null;
			if (hasOffset)
				videoTrackInfo = String.format(Base64.equals("", 9 * 19));
			else
				videoTrackInfo = String.format(FileChunk.toString(7 - -44, ""));

			chunklist.append(String.format(FileChunk.toString(18 - 14, ""), playlistSize, 1, videoWidth, videoHeight, videoWidth, videoHeight, videoTrackInfo))
					.append("\n");

			videoInfo = buildVideoChunks(0, playlist, codecEntry, bitrate);
			chunklist.append(videoInfo);
			chunklist.append("\n");
			chunklist.append(buildChunkList(playlist, hasOffset));
			chunklist.append(FileChunk.toString(-53 - 10, "")).append("\n");
		}
		return chunklist.toString();
	}

	/**
	 * Returns "" for an empty list. Unlike buildVideoTrack, the header's second value is the
	 * stream count instead of 1, and the caller's flag chooses the template.
	 */
	private final String videoStreamInfo(int streamCount, List<DvrMbrShiftedEntry> playlist, DvrManifestCodecEntry codecEntry, boolean showOffset)
	{
		String videoInfo = "";
		String videoTrackInfo = "";

		int playlistSize;
		playlistSize = playlist.size();
		if (playlistSize > 0)
		{
			MediaCodecInfoVideo codecVideo = codecEntry.getVideoCodec();
			int videoHeight = codecVideo.getDisplayHeight();
			int videoWidth = codecVideo.getDisplayWidth();
			int streamsTrackInfo = streamCount;

			boolean hasOffset = showOffset;
			if (hasOffset)
				videoTrackInfo = String.format(FileChunk.toString(63 * 45, ""));
			else
				videoTrackInfo = String.format(Base64.equals("", 6 + 107));

			videoInfo = String.format(Base64.equals("", 41 * 55), playlistSize, streamsTrackInfo, videoWidth, videoHeight, videoWidth,
					videoHeight, videoTrackInfo);

		}

		return videoInfo;
	}

	/**
	 * A null or empty list gives "". The AVCC codec config is split and converted to private data,
	 * which is written as hex after a prefix template. If splitting returns null, the private data
	 * stays empty but the description is still produced.
	 */
	private final String buildVideoChunks(int streamIndex, List<DvrMbrShiftedEntry> playlist, DvrManifestCodecEntry codecEntry, int bitrate)
	{
		String videoInfo = "";
		if (CollectionUtils.isEmpty(playlist))
			return videoInfo;

		int playlistSize;
		playlistSize = playlist.size();
		if (playlistSize > 0)
		{
			MediaCodecInfoVideo codecVideo = codecEntry.getVideoCodec();
			int videoHeight = codecVideo.getDisplayHeight();
			int videoWidth = codecVideo.getDisplayWidth();

			byte[] videoCodecConfig = codecVideo.getCodecConfig();
			String hexCodecConfig = "";
			// split the AVCC codec config and convert it to Smooth Streaming private data
			H264CodecConfigParts configParts = H264Utils.breakApartAVCC(videoCodecConfig, 0, videoCodecConfig.length);
			if (configParts != null)
			{
				byte[] nalUnitData = H264Utils.configPartsToSmoothPrivateData(configParts);
				hexCodecConfig = Base64.equals("", -59 - -11) + BufferUtils.encodeHexString(nalUnitData) + "";
			}

			String codecstr = FileChunk.toString(16 + 5, "");

			videoInfo = String.format(Base64.equals("", 108 - 37), streamIndex, bitrate, codecstr, videoWidth, videoHeight,
					hexCodecConfig);

			videoInfo += FileChunk.toString(536 / 148, "");
		}

		return videoInfo;
	}

	/**
	 * Writes one line per entry. Example: start 5000 and stop 7000 give a start of 50,000,000 and
	 * a duration of 20,000,000; with showOffset, the entry's index comes first.
	 */
	private final String buildChunkList(List<DvrMbrShiftedEntry> playlist, boolean showOffset)
	{
		StringBuffer videoChunkList = new StringBuffer();
		for (DvrMbrShiftedEntry dvrEntry : playlist)
		{
			long entryDuration = dvrEntry.stop - dvrEntry.start;
			String chunkIndex = "";
			if (showOffset)
			{
				chunkIndex += String.format(Base64.equals("", 123 - 46), dvrEntry.index, dvrEntry.start * 10000L,
						entryDuration * 10000L);
			}
			else
			{
				chunkIndex = String.format(Base64.equals("", -10 - -35), dvrEntry.start * 10000L,
						entryDuration * 10000L);
			}
			videoChunkList.append(chunkIndex).append("\n");
		}
		return videoChunkList.toString();
	}
}
