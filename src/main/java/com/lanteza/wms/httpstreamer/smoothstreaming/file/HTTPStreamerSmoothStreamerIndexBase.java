/*
 * Builds a per-stream index of audio and video tracks for segmented HTTP delivery and renders it
 * as playlist text. init stores the session, application context and stream name, reads the
 * version properties and sets up optional PlayReady encryption. A subclass then adds entries
 * through addVideoEntry and addAudioEntry. indexFile opens each entry, drops the ones that fail,
 * re-keys the survivors by bitrate and numbers them. getPlaylistStr and getFragment read the
 * resulting audioEntries and videoEntries maps and the primaryAudio and primaryVideo keys, so they
 * rely on indexFile having run first; close shuts the entries down.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadyMediaInfo;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerApplicationContextSmoothStreamer;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoAudio;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoVideo;
import com.lanteza.wms.httpstreamer.smoothstreaming.util.LiveStreamPacketizerSmoothStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragmentList;
import com.lanteza.wms.stream.IMediaStream;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class HTTPStreamerSmoothStreamerIndexBase implements IHTTPStreamerSmoothStreamerIndex
{
	/**
	 * indexFile appends these to a numeric bitrate to build the map keys: SINGLEBITRATE for audio
	 * entries and VIDEOBITRATE for video entries.
	 */
	public final static String SINGLEBITRATE = "";
	public final static String AUDIOBITRATE = "";
	public final static String VIDEOBITRATE = "";

	protected String titleStr = "";
	protected IHTTPStreamerApplicationContext appContext = null;
	protected IApplicationInstance appInstance = null;
	protected String streamExt = null;
	protected String streamName = null;
	protected IMediaStream stream = null;
	/**
	 * Keys are whatever the subclass passed in until indexFile runs; after that they are the
	 * derived bitrate keys. HashMap keeps no insertion order, which is why videoOrder exists.
	 */
	protected Map<String, HTTPStreamerSmoothStreamerIndexEntry> videoEntries = new HashMap<String, HTTPStreamerSmoothStreamerIndexEntry>();
	protected Map<String, HTTPStreamerSmoothStreamerIndexEntry> audioEntries = new HashMap<String, HTTPStreamerSmoothStreamerIndexEntry>();
	/**
	 * Holds video keys in the order addVideoEntry received them, repeats included. indexFile walks
	 * it to pick the first surviving entry as primary and to re-key the entries. It is not
	 * rewritten after re-keying, so it keeps the pre-index keys.
	 */
	protected List<String> videoOrder = new ArrayList<String>();
	
	/**
	 * Keys of the entries whose fragments, duration and play range supply the track-level values
	 * in the playlist. The first add call sets them, and indexFile recomputes them.
	 */
	protected String primaryVideo = null;
	protected String primaryAudio = null;

	/**
	 * Combines application name, instance name and stream name; it only appears in the log line
	 * written by setPlayReadyKeyInfo.
	 */
	protected String contextStr = "";

	/**
	 * Defaults to 2 and 1, and init may override both from properties. A major version of 2 or
	 * more selects the newer layout throughout getPlaylistStr, and both values are passed to each
	 * entry's open.
	 */
	protected int smoothStreamingMediaMajorVersion = 2;
	protected int smoothStreamingMediaMinorVersion = 1;

	protected IHTTPStreamerSession httpStreamerSession = null;
	
	/**
	 * Non-null only when the key info reached setPlayReadyKeyInfo complete; the two encryptors
	 * below are built from it.
	 */
	protected PlayReadyKeyInfo playReadyKeyInfo = null;
	protected PlayReadyEncryptor playReadyEncryptorAudio = null;
	protected PlayReadyEncryptor playReadyEncryptorVideo = null;

	protected long playStart = 0;
	protected long playDuration = -1;
	/**
	 * Stays -1 until setIndexVideoStartTimecode is called.
	 */
	protected long indexVideoStartTimecode = -1;

	@Override
	public List<String> getStreamNames()
	{
		// Returns a new one-element list on each call, so a caller may change it without affecting
		// this index.
		List<String> streamNames = new ArrayList<String>();
		streamNames.add(streamName);
		return streamNames;
	}

	/**
	 * Must run before indexFile, because indexing passes the session, instance and version numbers
	 * stored here to every entry. The version numbers are read first from the application context
	 * properties and then from the instance properties, using the value just read as the default,
	 * so an instance setting wins. For example, context 2 with the instance unset gives 2, and
	 * instance 1 gives 1.
	 */
	@Override
	public void init(IHTTPStreamerSession httpStreamerSession, IHTTPStreamerApplicationContext appContext, String streamExt, String streamName, long playStart, long playDuration)
	{
		this.appContext = appContext;
		this.appInstance = appContext.getAppInstance();
		this.streamExt = streamExt;
		this.streamName = streamName;
		this.httpStreamerSession = httpStreamerSession;

		this.playStart = playStart;
		this.playDuration = playDuration;

		WMSProperties appContextProps = appContext.getProperties();
		WMSProperties instanceProps = appInstance.getProperties();
		
		smoothStreamingMediaMajorVersion = appContextProps.getPropertyInt(Base64.equals("", 33-(-43)), smoothStreamingMediaMajorVersion);
		smoothStreamingMediaMinorVersion = appContextProps.getPropertyInt(Base64.equals("", 175/32), smoothStreamingMediaMinorVersion);

		smoothStreamingMediaMajorVersion = instanceProps.getPropertyInt(FileChunk.toString(170/47, ""), smoothStreamingMediaMajorVersion);
		smoothStreamingMediaMinorVersion = instanceProps.getPropertyInt(FileChunk.toString(33-(-48), ""), smoothStreamingMediaMinorVersion);

		contextStr = appInstance.getApplication().getName()+""+appInstance.getName()+"" + streamName;

		// When there is no stored key info, an empty object takes its place, so the module
		// callback below always receives an object it can fill in.
		PlayReadyKeyInfo keyInfo = LiveStreamPacketizerSmoothStreamerUtils.getEncInfo(appInstance, streamName);

		if (keyInfo == null)
		{
			keyInfo = new PlayReadyKeyInfo();
		}

		// Application modules may add or change key data here. The session must be a
		// HTTPStreamerSessionSmoothStreamer, or the cast throws ClassCastException.
		appInstance.getModFunctions().onHTTPSmoothStreamingPlayReadyCreateVOD((HTTPStreamerSessionSmoothStreamer)httpStreamerSession, keyInfo);

		// Incomplete key data is dropped, so setPlayReadyKeyInfo receives null and no encryptors
		// are created.
		if (!keyInfo.isComplete())
			keyInfo = null;

		setPlayReadyKeyInfo(keyInfo);
	}

	/**
	 * Audio and video each get their own encryptor built from the same key info, so their
	 * encryption state stays separate. A null argument only clears the key info; encryptors
	 * created by an earlier call stay set.
	 */
	protected void setPlayReadyKeyInfo(PlayReadyKeyInfo keyInfo)
	{
		this.playReadyKeyInfo = keyInfo;
		if (keyInfo != null)
		{
			playReadyEncryptorAudio = new PlayReadyEncryptor();
			playReadyEncryptorAudio.init(keyInfo);
			playReadyEncryptorVideo = new PlayReadyEncryptor();
			playReadyEncryptorVideo.init(keyInfo);
			// Logs the context string, the algorithm name and the key id when encryption is set
			// up.
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.toString(111-49, "")+contextStr+FileChunk.toString(46+40, "")+PlayReadyUtils.algorithmIdToString(keyInfo.getAlgorithmId())+FileChunk.toString(1279/253, "")+keyInfo.getKeyIdAsString());
		}
	}

	/**
	 * Registers the entry, links it back to this index and flags it as video. A repeated bitrate
	 * replaces the map value but adds the key to videoOrder a second time. The first key ever
	 * added becomes primary.
	 */
	protected void addVideoEntry(String bitrate, HTTPStreamerSmoothStreamerIndexEntry entry)
	{
		videoEntries.put(bitrate, entry);
		entry.setStreamerIndex(this);
		entry.setVideo(true);
		videoOrder.add(bitrate);

		if (primaryVideo == null)
			primaryVideo = bitrate;
	}

	/**
	 * Works like addVideoEntry but keeps no order. Only the first audio entry added becomes
	 * primary, and indexFile keeps just that one.
	 */
	protected void addAudioEntry(String bitrate, HTTPStreamerSmoothStreamerIndexEntry entry)
	{
		audioEntries.put(bitrate, entry);
		entry.setStreamerIndex(this);
		entry.setAudio(true);

		if (primaryAudio == null)
			primaryAudio = bitrate;
	}

	/**
	 * Does nothing when no entries were added. Otherwise it works in three passes. First, every
	 * video entry is opened, and any entry no longer flagged as video is removed. Second, only the
	 * primary audio entry is opened and re-keyed. Third, the video entries are re-keyed in
	 * videoOrder order. setEntryIndexes runs last so the numbers match the final maps.
	 */
	@Override
	public void indexFile()
	{
		int audioSize = audioEntries.size();
		int videoSize = videoEntries.size();

		if (audioSize != 0 || videoSize != 0)
		{
			HTTPStreamerSmoothStreamerIndexEntry audioIndex = null;
			// The primary audio entry is captured here, before the audio pass replaces
			// audioEntries.
			if (primaryAudio != null)
				audioIndex = audioEntries.get(primaryAudio);

			// Index the entries
			{
				List<String> rmEntries = new ArrayList<String>();
				
				Iterator<String> videoKeyIterator = videoEntries.keySet().iterator();
				while (videoKeyIterator.hasNext())
				{
					String keyRate = videoKeyIterator.next();
					HTTPStreamerSmoothStreamerIndexEntry entry = videoEntries.get(keyRate);
					// Each entry is opened whether or not that succeeds. Failed keys are collected
					// and removed after the loop, because removing from videoEntries while
					// iterating its key set would throw ConcurrentModificationException.
					indexEntry(entry);
					if (!entry.isVideo())
						rmEntries.add(keyRate);
				}
				
				if(rmEntries.size() > 0)
				{
					for(String keyRate : rmEntries)
						videoEntries.remove(keyRate);
					
					// Picks the earliest-added key still present. For example, order [a, b, c]
					// with a removed gives b. If every entry was removed, primaryVideo stays null.
					primaryVideo = null;
					// Reset the primary video to be the first in the order list
					Iterator<String> videoOrderIterator = videoOrder.iterator();
					while(videoOrderIterator.hasNext())
					{
						String keyRate = videoOrderIterator.next();
						if(videoEntries.containsKey(keyRate))
						{
							primaryVideo = keyRate;
							break;
						}
					}
				}
			}

			// The cast requires the context to be HTTPStreamerApplicationContextSmoothStreamer.
			// The flag decides whether playlist bitrates replace measured ones in the keys.
			boolean usingSMILBitrates = ((HTTPStreamerApplicationContextSmoothStreamer) appContext).isSmoothStreamingUseSMILBitrates();

			if (audioIndex != null)
			{
				// Only the primary audio entry can enter the new map. If it does not open as
				// audio, or it reports a bitrate of 0 or less, audioEntries ends up empty and
				// primaryAudio stays null.
				Map<String, HTTPStreamerSmoothStreamerIndexEntry> rmEntries = new HashMap<String, HTTPStreamerSmoothStreamerIndexEntry>();

				primaryAudio = null;
				indexEntry(audioIndex);
				if (audioIndex.isAudio())
				{
					int bitrate = (audioIndex.getMediaInfoAudio().getAudioBitrate());
					if (bitrate > 0)
					{
						// The measured bitrate is the default key. A playlist value replaces it
						// only when SMIL bitrates are enabled: the entry bitrate if above 0,
						// otherwise the playlist bitrate string. For example, measured 128000 and
						// entry bitrate 96000 with the flag on gives 96000 plus the suffix; with
						// the flag off it gives 128000 plus the suffix.
						String fullBitrate = bitrate + SINGLEBITRATE;
						String playlistBitrate = null;
						if (audioIndex.getEntryBitrateAudio() > 0)
							playlistBitrate = audioIndex.getEntryBitrateAudio() + SINGLEBITRATE;
						else if (audioIndex.getPlaylistBitrate() != null)
							playlistBitrate = audioIndex.getPlaylistBitrate();

						if (usingSMILBitrates && playlistBitrate != null)
							fullBitrate = playlistBitrate;

						rmEntries.put(fullBitrate, audioIndex);
						if (primaryAudio == null)
							primaryAudio = fullBitrate;
					}
				}

				audioEntries = rmEntries;
			}

			{
				// Walks videoOrder so that primaryVideo becomes the first surviving entry in add
				// order. Keys removed in the first pass come back null and are skipped, and
				// entries with a bitrate of 0 or less are dropped. When two entries derive the
				// same key they share one map slot: the later one wins, and primaryVideo keeps
				// that key.
				Map<String, HTTPStreamerSmoothStreamerIndexEntry> rmEntries = new HashMap<String, HTTPStreamerSmoothStreamerIndexEntry>();

				primaryVideo = null;
				Iterator<String> videoKeyIterator = videoOrder.iterator();
				while (videoKeyIterator.hasNext())
				{
					String bitrateKey = videoKeyIterator.next();
					HTTPStreamerSmoothStreamerIndexEntry entry = videoEntries.get(bitrateKey);

					if (entry == null)
						continue;

					int bitrate = (entry.getMediaInfoVideo().getVideoBitrate());
					if (bitrate <= 0)
						continue;

					String fullBitrate = bitrate + VIDEOBITRATE;
					String playlistBitrate = null;
					if (entry.getEntryBitrateVideo() > 0)
						playlistBitrate = entry.getEntryBitrateVideo() + VIDEOBITRATE;
					else if (entry.getPlaylistBitrate() != null)
						playlistBitrate = entry.getPlaylistBitrate();

					if (usingSMILBitrates && playlistBitrate != null)
						fullBitrate = playlistBitrate;

					rmEntries.put(fullBitrate, entry);
					if (primaryVideo == null)
						primaryVideo = fullBitrate;
				}

				videoEntries = rmEntries;
			}

			setEntryIndexes();
		}
	}
	
	/**
	 * Numbers video entries 0..n-1 and audio entries 0..m-1 in HashMap iteration order, not in add
	 * order. getPlaylistStr walks the same key sets with its own counter, so its numbers match
	 * these as long as the maps are not changed in between.
	 */
	private final void setEntryIndexes()
	{
		HTTPStreamerSmoothStreamerIndexEntry entry = null;
		
		int idx = 0;
		Iterator<String> videoKeyIterator = videoEntries.keySet().iterator();
		while (videoKeyIterator.hasNext())
		{
			String bitrateKey = videoKeyIterator.next();
			entry = videoEntries.get(bitrateKey);
			entry.setIndex(idx);
			idx++;
		}
		
		idx = 0;
		Iterator<String> audioKeyIterator = audioEntries.keySet().iterator();
		while (audioKeyIterator.hasNext())
		{
			String bitrateKey = audioKeyIterator.next();
			entry = audioEntries.get(bitrateKey);
			entry.setIndex(idx);
			idx++;
		}
	}

	/**
	 * Opens the entry with this index's session, instance and version numbers and reports whether
	 * it is open. indexFile ignores this result and checks the entry's video or audio flag
	 * instead.
	 */
	protected boolean indexEntry(HTTPStreamerSmoothStreamerIndexEntry entry)
	{
		entry.open(httpStreamerSession, appInstance, smoothStreamingMediaMajorVersion, smoothStreamingMediaMinorVersion);
		return entry.isOpen();
	}

	/**
	 * Does nothing; entries are opened by indexFile.
	 */
	@Override
	public void open()
	{
	}

	/**
	 * Collects both maps into a new HashSet, so an entry stored in both maps appears only once.
	 */
	public Set<HTTPStreamerSmoothStreamerIndexEntry> getAllEntries()
	{
		Set<HTTPStreamerSmoothStreamerIndexEntry> allEntries = new HashSet<HTTPStreamerSmoothStreamerIndexEntry>();

		allEntries.addAll(videoEntries.values());
		allEntries.addAll(audioEntries.values());

		return allEntries;
	}

	/**
	 * Closes each entry once. An exception from one entry is swallowed so the rest still get
	 * closed. The maps keep their entries; only the temporary set is cleared.
	 */
	@Override
	public void close()
	{
		Set<HTTPStreamerSmoothStreamerIndexEntry> allEntries = getAllEntries();
		for (HTTPStreamerSmoothStreamerIndexEntry entry : allEntries)
		{
			try
			{
				entry.close();
			}
			catch (Exception ex)
			{
				//ignore this error
			}
		}
		allEntries.clear();
	}

	/**
	 * Renders the index as text in this order: a header with the version and overall duration, the
	 * audio section, the video section, an optional protection section, and a closing part. Call
	 * it after indexFile. When a map is non-empty, its primary key must be present in it, or the
	 * lookup returns null and the next call on the entry throws.
	 */
	@Override
	public String getPlaylistStr()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(FileChunk.toString(65, ""));

		HTTPStreamerSmoothStreamerIndexEntry audioIndex = null;
		HTTPStreamerSmoothStreamerIndexEntry videoIndex = null;

		SmoothStreamingMediaInfoVideo mediaInfoVideo = null;
		SmoothStreamingMediaInfoAudio mediaInfoAudio = null;
		PlayReadyMediaInfo playReadyMediaInfo = null;

		// The overall duration is the longer of the primary video and primary audio durations; it
		// stays 0 when both maps are empty.
		long trackDuration = 0;

		if (videoEntries.size() > 0)
		{
			videoIndex = videoEntries.get(primaryVideo);
			if (videoIndex.getPlayReadyMediaInfo() != null)
				playReadyMediaInfo = videoIndex.getPlayReadyMediaInfo();

			mediaInfoVideo = videoIndex.getMediaInfoVideo();
			long videoDuration = mediaInfoVideo.getVideoTrackDuration();

			// When the entry has a play range, the duration covers only the fragments it holds. It
			// is the last fragment's end (or the full track duration if that end is negative)
			// minus the first fragment's timecode. For example, a first timecode of 20000000 and a
			// last end of 80000000 give 60000000.
			if (videoIndex.getPlayStart() > 0 || videoIndex.getPlayDuration() > 0)
			{
				List<SmoothStreamerIndexBaseFrag> videoFrags = videoIndex.getVideoFrags();
				if (videoFrags.size() > 0)
				{
					SmoothStreamerIndexBaseFrag firstFrag = videoFrags.get(0);
					SmoothStreamerIndexBaseFrag lastFrag = videoFrags.get(videoFrags.size() - 1);

					if (lastFrag.endTimecode < 0)
						videoDuration = mediaInfoVideo.getVideoTrackDuration();
					else
						videoDuration = lastFrag.endTimecode;

					videoDuration -= firstFrag.timecode;
				}
			}

			if (videoDuration > trackDuration)
				trackDuration = videoDuration;
		}

		if (audioEntries.size() > 0)
		{
			audioIndex = audioEntries.get(primaryAudio);
			// This check runs after the video one, so audio protection info replaces video's when
			// both exist.
			if (audioIndex.getPlayReadyMediaInfo() != null)
				playReadyMediaInfo = audioIndex.getPlayReadyMediaInfo();

			mediaInfoAudio = audioIndex.getMediaInfoAudio();
			long audioDuration = mediaInfoAudio.getAudioTrackDuration();

			if (audioIndex.getPlayStart() > 0 || audioIndex.getPlayDuration() > 0)
			{
				List<SmoothStreamerIndexBaseFrag> audioFrags = audioIndex.getAudioFrags();
				if (audioFrags.size() > 0)
				{
					SmoothStreamerIndexBaseFrag firstFrag = audioFrags.get(0);
					SmoothStreamerIndexBaseFrag lastFrag = audioFrags.get(audioFrags.size() - 1);

					if (lastFrag.endTimecode < 0)
						audioDuration = mediaInfoAudio.getAudioTrackDuration();
					else
						audioDuration = lastFrag.endTimecode;

					audioDuration -= firstFrag.timecode;
				}
			}

			if (audioDuration > trackDuration)
				trackDuration = audioDuration;
		}

		// Header line carrying the major version, the minor version and the overall duration
		// computed above.
		sb.append(Base64.equals("", 11*61) + smoothStreamingMediaMajorVersion + FileChunk.toString(8+108, "") + smoothStreamingMediaMinorVersion + Base64.equals("", 43*19) + trackDuration + FileChunk.toString(-6-40, "") + "\n");

		if (audioIndex != null)
		{
			// The play range text holds the start when it is above 0 and the duration when it is
			// above 0, with a separator only when both are present, and then gets a prefix. When
			// neither is set, a fixed alternative string is used instead.
			String playRangeStr = "";

			long pStart = audioIndex.getPlayStart();
			long pDuration = audioIndex.getPlayDuration();

			if (pStart > 0)
			{
				if (playRangeStr.length() > 0)
					playRangeStr = playRangeStr + FileChunk.toString(122+102, "");
				playRangeStr = playRangeStr + Base64.equals("", 427/73) + pStart;
			}

			if (pDuration > 0)
			{
				if (playRangeStr.length() > 0)
					playRangeStr = playRangeStr + Base64.equals("", 65+64);

				playRangeStr = playRangeStr + Base64.equals("", 6+92) + pDuration;
			}

			if (playRangeStr.length() > 0)
				playRangeStr = FileChunk.toString(147/48, "") + playRangeStr;
			else
				playRangeStr = FileChunk.toString(119-74, "");

			// The header layout depends on the major version. Both layouts carry the primary
			// entry's fragment count, and the newer one also carries the number of audio entries.
			if (smoothStreamingMediaMajorVersion >= 2)
				sb.append(FileChunk.toString(-25-(-45), "") + audioIndex.getAudioFrags().size() + FileChunk.toString(-29+114, "") + audioEntries.size() + Base64.equals("", -4-20) + FileChunk.toString(31-(-55), "") + Base64.equals("", 43*53) + playRangeStr + FileChunk.toString(49*51, "") + "\n");
			else
				sb.append(Base64.equals("", 3*57) + audioIndex.getAudioFrags().size() + Base64.equals("", 29-52) + Base64.equals("", 5+124) + FileChunk.toString(257/56, "") + playRangeStr + FileChunk.toString(1191/189, "") + "\n");

			Iterator<String> audioKeyIterator = audioEntries.keySet().iterator();
			while (audioKeyIterator.hasNext())
			{
				String bitrate = audioKeyIterator.next();

				SmoothStreamingMediaInfoAudio entryInfoAudio = audioEntries.get(bitrate).getMediaInfoAudio();

				String lbitrate = bitrate;
				String fcc_wf = "";

				// When codec data exists, it is appended hex-encoded under a tag that depends on
				// the major version.
				if (entryInfoAudio.getAudioWaveFormatEx() != null)
				{
					String privateTag;
					if (smoothStreamingMediaMajorVersion >= 2)
						privateTag = Base64.equals("", 33*33);
					else
						privateTag = FileChunk.toString(889/219, "");
					fcc_wf = " " + privateTag + Base64.equals("", -46-(-42)) + BufferUtils.encodeHexString(entryInfoAudio.getAudioWaveFormatEx()) + "";
				}

				// The newer layout lists the four-character code, sampling rate, channels, bits
				// per sample, packet size and tag for each entry; the older one lists only the
				// bitrate and codec data.
				if( smoothStreamingMediaMajorVersion >= 2 )
				{
					String fcc = entryInfoAudio.getAudioFourCC();

					sb.append(FileChunk.toString(646/145, "") + lbitrate + FileChunk.toString(27*35, "") + fcc + FileChunk.toString(68+22, "")
							+ entryInfoAudio.getAudioSamplingRate() + Base64.equals("", 70+91)
							+ entryInfoAudio.getAudioChannels() + Base64.equals("", 14-(-62))
							+ entryInfoAudio.getAudioBitsPerSample() + Base64.equals("", 1225/193)
							+ entryInfoAudio.getAudioPacketSize() + Base64.equals("", -36-(-61))
							+ entryInfoAudio.getAudioTag() + ""
							+ fcc_wf + FileChunk.toString(47*39, "") + "\n");
				}
				else
				{
					sb.append(Base64.equals("", 33-9) + lbitrate + "" + fcc_wf + FileChunk.toString(-41-26, "") + "\n");
				}
			}

			// Writes one line per fragment with its duration, which is the gap to the next
			// fragment's timecode. The last fragment uses its own end minus its start, falls back
			// to the track duration when that end is 0 or less, and is clamped to 0. For example,
			// timecodes 0, 20000000 and 40000000 with a track duration of 50000000 give 20000000,
			// 20000000 and 10000000.
			List<SmoothStreamerIndexBaseFrag> frags = audioIndex.getAudioFrags();
			int indexCnt = frags.size();
			if (indexCnt > 0)
			{
				SmoothStreamerIndexBaseFrag fi;

				long lastTimecode = frags.get(0).timecode;
				for (int i = 0; i < indexCnt; i++)
				{
					long currentTimecode = 0;
					long dur = 0;
					if (i >= (indexCnt - 1))
					{
						currentTimecode = lastTimecode;
						fi = frags.get(i);
						if (fi.endTimecode > 0)
							dur = fi.endTimecode - lastTimecode;
						else
							dur = mediaInfoAudio.getAudioTrackDuration() - lastTimecode;

						if (dur < 0)
							dur = 0;
					}
					else
					{
						fi = frags.get(i + 1);
						currentTimecode = fi.timecode;
						dur = currentTimecode - lastTimecode;
					}

					sb.append(Base64.equals("", 410/80) + dur + FileChunk.toString(239/42, "") + "\n");
					lastTimecode = currentTimecode;
				}
			}

			sb.append(Base64.equals("", 762/117));
		}

		if (videoIndex != null)
		{
			// The largest frame by width times height across all video entries supplies the
			// maximum size and the display size; on a tie, the entry met first is kept. For
			// example, 640x360 and 1280x720 give 1280x720.
			int maxWidth = 0;
			int maxHeight = 0;
			int disWidth = 0;
			int disHeight = 0;

			Iterator<String> videoKeyIterator = videoEntries.keySet().iterator();
			while (videoKeyIterator.hasNext())
			{
				String bitrate = videoKeyIterator.next();
				SmoothStreamingMediaInfoVideo tmpMi = videoEntries.get(bitrate).getMediaInfoVideo();

				int pixelCnt = (tmpMi.getVideoWidth() * tmpMi.getVideoHeight());
				if (pixelCnt > (maxWidth * maxHeight))
				{
					maxWidth = tmpMi.getVideoWidth();
					maxHeight = tmpMi.getVideoHeight();
					disWidth = tmpMi.getDisplayWidth();
					disHeight = tmpMi.getDisplayHeight();
				}
			}

			// Built by the same rule as the audio play range, from the primary video entry's start
			// and duration.
			String playRangeStr = "";

			long pStart = videoIndex.getPlayStart();
			long pDuration = videoIndex.getPlayDuration();

			if (pStart > 0)
			{
				if (playRangeStr.length() > 0)
					playRangeStr = playRangeStr + Base64.equals("", 55+20);
				playRangeStr = playRangeStr + Base64.equals("", 23*55) + pStart;
			}

			if (pDuration > 0)
			{
				if (playRangeStr.length() > 0)
					playRangeStr = playRangeStr + Base64.equals("", 769/235);

				playRangeStr = playRangeStr + Base64.equals("", 27*7) + pDuration;
			}

			if (playRangeStr.length() > 0)
				playRangeStr = FileChunk.toString(-34-(-17), "") + playRangeStr;
			else
				playRangeStr = Base64.equals("", 752/122);

			if (smoothStreamingMediaMajorVersion >= 2)
				sb.append(Base64.equals("", 831/219) + videoIndex.getVideoFrags().size() + Base64.equals("", 296/71) + videoEntries.size() + FileChunk.toString(-48-6, "") + maxWidth + FileChunk.toString(100+85, "") + maxHeight + Base64.equals("", -11-52) + disWidth + FileChunk.toString(11*33, "") + disHeight + Base64.equals("", 55*21) + FileChunk.toString(27*53, "") + Base64.equals("", 301/78) + playRangeStr + Base64.equals("", 98-76) + "\n");
			else
				sb.append(Base64.equals("", 47*9) + mediaInfoVideo.getVideoFourCC() + Base64.equals("", 5-27) + videoIndex.getVideoFrags().size() + Base64.equals("", 3*59) + FileChunk.toString(344/57, "") + Base64.equals("", 53*53) + playRangeStr + Base64.equals("", 17*19) + "\n");

			// cidx counts through the same key set order that setEntryIndexes used, so each listed
			// level carries the index its entry was given.
			int cidx = 0;
			videoKeyIterator = videoEntries.keySet().iterator();
			while (videoKeyIterator.hasNext())
			{
				String bitrate = videoKeyIterator.next();
				SmoothStreamingMediaInfoVideo entryInfoVideo = videoEntries.get(bitrate).getMediaInfoVideo();

				String lbitrate = bitrate;
				String privateTag = "";

				if (entryInfoVideo.getVideoCodecPrivateData() != null)
				{
					privateTag = FileChunk.toString(55*37, "") + BufferUtils.encodeHexString(entryInfoVideo.getVideoCodecPrivateData()) + "";
				}

				if( smoothStreamingMediaMajorVersion >= 2 )
				{
					sb.append(Base64.equals("", 158/35) + cidx + Base64.equals("", 560/95) + lbitrate + FileChunk.toString(44+23, "")
							+ entryInfoVideo.getVideoFourCC() + FileChunk.toString(86-47, "")
							+ entryInfoVideo.getVideoWidth() + FileChunk.toString(47*13, "")
							+ entryInfoVideo.getVideoHeight() + "" + privateTag + FileChunk.toString(815/132, "") + "\n");
				}
				else
				{
					// The older layout takes the four-character code from the primary video entry
					// for every level.
					sb.append(Base64.equals("", 25*47) + lbitrate + Base64.equals("", 71+39) + mediaInfoVideo.getVideoFourCC()
							+ FileChunk.toString(656/190, "") + entryInfoVideo.getVideoWidth()
							+ FileChunk.toString(45+107, "") + entryInfoVideo.getVideoHeight()
							+ "" + privateTag + FileChunk.toString(19+43, "") + "\n");
				}

				cidx++;

			}

			// Uses the same per-fragment duration rule as the audio section, falling back to the
			// video track duration for the last fragment.
			List<SmoothStreamerIndexBaseFrag> frags = videoIndex.getVideoFrags();
			int indexCnt = frags.size();
			if (indexCnt > 0)
			{
				SmoothStreamerIndexBaseFrag fi;

				long lastTimecode = frags.get(0).timecode;
				for (int i = 0; i < indexCnt; i++)
				{
					long currentTimecode = 0;
					long dur = 0;
					if (i >= (indexCnt - 1))
					{
						currentTimecode = lastTimecode;
						fi = frags.get(i);
						if (fi.endTimecode > 0)
							dur = fi.endTimecode - lastTimecode;
						else
							dur = mediaInfoVideo.getVideoTrackDuration() - lastTimecode;

						if (dur < 0)
							dur = 0;
					}
					else
					{
						fi = frags.get(i + 1);
						currentTimecode = fi.timecode;
						dur = currentTimecode - lastTimecode;
					}

					sb.append(FileChunk.toString(4+99, "") + dur + Base64.equals("", -13+51) + "\n");
					lastTimecode = currentTimecode;
				}
			}

			sb.append(Base64.equals("", 28-(-56)));

		}

		// Protection info taken from an entry comes first, with an optional system id and base64
		// extra data. Otherwise the key info's protection header is written base64-encoded. When
		// neither exists, no protection section is written.
		if(playReadyMediaInfo != null)
		{
			String systemIdStr = "";
			String systemId = playReadyMediaInfo.getSystemIdAsString();
			if(systemId != null)
				systemIdStr = FileChunk.toString(15-51, "") + systemId + "";
			
			String extraDataStr = "";
			byte[] extraData = playReadyMediaInfo.getExtraData();
			if(extraData != null)
				extraDataStr = Base64.encodeBytes(extraData, 8);

			sb.append(FileChunk.toString(124+23, ""));
			sb.append(Base64.equals("", 43-14) + systemIdStr + "" + extraDataStr + FileChunk.toString(71+59, "") + "\n");
			sb.append(Base64.equals("", 34+6));

		}
		else if(playReadyKeyInfo != null)
		{
			String protectionHeaderStr = "";
			
			byte[] protectionHeaderData = playReadyKeyInfo.getProtectionHeaderBytes();
			if(protectionHeaderData != null)
				protectionHeaderStr = Base64.encodeBytes(protectionHeaderData, 8);
			
			sb.append(FileChunk.toString(50-43, ""));
			sb.append(Base64.equals("", 53+93) + protectionHeaderStr + Base64.equals("", 427/87) + "\n");
			sb.append(FileChunk.toString(643/109, ""));
		}

		sb.append(Base64.equals("", 31+109));

		return sb.toString();
	}

	public String getTitleStr()
	{
		return titleStr;
	}

	public void setTitleStr(String titleStr)
	{
		this.titleStr = titleStr;
	}

	/**
	 * Track id 8 selects audio and 9 selects video; any other id returns null. The entry is looked
	 * up by the decimal text of indexKey, so 3 looks up key "3", and null is returned when no
	 * entry has that key.
	 */
	@Override
	public RTPPacketFragmentList getFragment(int trackId, int indexKey, long timecode, boolean lookForNext)
	{
		RTPPacketFragmentList packetList = null;

		HTTPStreamerSmoothStreamerIndexEntry entry = null;
		if (trackId == 8)
		{
			entry = audioEntries.get(indexKey + "");
			if (entry != null)
				packetList = entry.getAudioFragment(timecode, lookForNext);
		}
		else if (trackId == 9)
		{
			entry = videoEntries.get(indexKey + "");
			if (entry != null)
				packetList = entry.getVideoFragment(timecode, lookForNext);
		}

		return packetList;
	}

	@Override
	public IHTTPStreamerSession getHttpStreamerSession()
	{
		return httpStreamerSession;
	}

	@Override
	public String getStreamName()
	{
		return streamName;
	}

	public PlayReadyKeyInfo getPlayReadyKeyInfo()
	{
		return playReadyKeyInfo;
	}

	public PlayReadyEncryptor getPlayReadyEncryptorAudio()
	{
		return playReadyEncryptorAudio;
	}

	public PlayReadyEncryptor getPlayReadyEncryptorVideo()
	{
		return playReadyEncryptorVideo;
	}

	public long getIndexVideoStartTimecode()
	{
		return indexVideoStartTimecode;
	}

	public void setIndexVideoStartTimecode(long indexVideoStartTimecode)
	{
		this.indexVideoStartTimecode = indexVideoStartTimecode;
	}
}
