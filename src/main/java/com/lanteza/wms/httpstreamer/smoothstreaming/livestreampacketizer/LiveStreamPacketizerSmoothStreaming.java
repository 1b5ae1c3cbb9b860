/*
 * Cuts a live stream into Smooth Streaming fragments kept per track, keeps a cached client
 * manifest built from those fragments, and copies every fragment event into repeater lists that
 * consumers poll by sequence number. Incoming packets pass through internalHandlePacket to a
 * SmoothStreamingPacketHandler, which receives this packetizer in init. Fragments are built by
 * public calls keyed by start time in the order start, media packets, end, header, because the
 * header call reads the duration that end stores. Only the header call moves a pending fragment
 * into the finished list and rebuilds the manifest. ismcXMLLock guards the manifest text and is
 * handed to the data tracks; reapeaterItemsLock guards both repeater lists, their shared sequence
 * counter and the PlayReady key and encryptors.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.smoothstreaming.model.SmoothStreamingDataTracks;
import com.lanteza.wms.httpstreamer.smoothstreaming.util.LiveStreamPacketizerSmoothStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragmentList;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LiveStreamPacketizerSmoothStreaming extends LiveStreamPacketizerBase
{
	/**
	 * Factor between the configured millisecond durations and fragment timecodes: code in this
	 * class multiplies by 10000 going into timecodes and divides by 10000 coming out.
	 */
	public static final int MILLISTOSILVERLIGHT = 10000;

	/**
	 * Finished video fragments, keyed by start timecode. The tag 9 passed here is also the type
	 * stamped on every video repeater item.
	 */
	protected SmoothStreamingFragments videoFragments = new SmoothStreamingFragments(9);
	/**
	 * Finished audio fragments, tagged 8 to match the type stamped on audio repeater items.
	 */
	protected SmoothStreamingFragments audioFragments = new SmoothStreamingFragments(8);
	/**
	 * Video fragments that have been started but not yet given a header, keyed by start time. A
	 * second start with the same start time replaces the earlier entry.
	 */
	protected Map<Long, SmoothStreamingPendingFragment> pendingVideoFragments = new HashMap<Long, SmoothStreamingPendingFragment>();
	protected Map<Long, SmoothStreamingPendingFragment> pendingAudioFragments = new HashMap<Long, SmoothStreamingPendingFragment>();

	/**
	 * Full manifest text, replaced as a whole under ismcXMLLock each time updateISMCXML completes
	 * a rebuild.
	 */
	protected String xmlISMC = Base64.equals("", 3 * 11);
	/**
	 * The remaining xml fields cache each part of the last built manifest separately so that
	 * getters can return single parts; they are only written together under ismcXMLLock.
	 */
	protected String xmlSmoothStreamingMedia = "";
	protected boolean xmlIsVideo = false;
	protected String xmlStreamIndexVideo = "";
	protected String xmlQualityLevelVideo = "";
	protected String xmlSamplesVideo = "";
	protected boolean xmlIsAudio = false;
	protected String xmlStreamIndexAudio = "";
	protected String xmlQualityLevelAudio = "";
	protected String xmlSamplesAudio = "";
	protected boolean xmlIsData = false;
	protected String xmlData = "";
	protected boolean xmlIsProtection = false;
	protected String xmlProtection = "";

	/**
	 * Guards the cached manifest strings and flags; getManifestLock exposes it to callers that
	 * need several parts to come from the same build.
	 */
	protected Object ismcXMLLock = new Object();

	/**
	 * Receives every packet and is given this packetizer in init; internalResetStream replaces it
	 * with a fresh instance.
	 */
	protected SmoothStreamingPacketHandler packetHandler = new SmoothStreamingPacketHandler();

	/**
	 * Defaults below apply until init overrides them from properties; durations are in
	 * milliseconds and are multiplied by 10000 wherever they are compared with timecodes.
	 */
	protected int readAheadSize = 2;
	protected int smoothStreamingMediaMajorVersion = 2;
	protected int smoothStreamingMediaMinorVersion = 1;
	protected int smoothBufferTargetDuration = 50000;
	protected int smoothMinimumVideoFragmentDuration = 0;
	protected int smoothBufferMinFragmentCount = 4;
	protected int smoothManifestTargetDuration = 24000;
	protected int smoothManifestMinFragmentCount = 4;
	protected int smoothRepeaterTargetDuration = 24000;
	protected int smoothRepeaterMinFragmentCount = 4;
	protected int smoothPlayReadyH264ClearSize = 5;

	protected int smoothFragmentTargetAudioDuration = 2000;
	protected int smoothFragmentMaximumAudioDuration = 20000;

	/**
	 * Per-track fragment id counters. They start at 0, rise by one on each start call and are not
	 * reset by the clear methods.
	 */
	protected long nextFragmentIdVideo = 0;
	protected long nextFragmentIdAudio = 0;
	/**
	 * Zero logs every finished fragment; otherwise only fragments whose id is at most this value
	 * are logged.
	 */
	protected int maxChunkLogCount = 10;
	
	protected int packetSortTime = 0;
	
	/**
	 * Shared by both repeater lists so that appending to either list and raising repeaterSeq
	 * happen as one step.
	 */
	protected Object reapeaterItemsLock = new Object();
	/**
	 * Counts repeater items added to either list since construction; consumers compare it with the
	 * last value they saw to detect new items.
	 */
	protected long repeaterSeq = 0;
	protected SmoothStreamingRepeaterList repeaterListAudio = null;
	protected SmoothStreamingRepeaterList repeaterListVideo = null;

	/**
	 * Data tracks share the manifest lock, so changes to them and manifest rebuilds cannot
	 * interleave.
	 */
	protected SmoothStreamingDataTracks dataTracks = new SmoothStreamingDataTracks(ismcXMLLock);

	/**
	 * Stays null unless init or setPlayReadKeyInfo supplies complete key info; updateISMCXML adds
	 * a protection section only while it is set.
	 */
	protected PlayReadyKeyInfo playReadyKeyInfo = null;
	protected PlayReadyEncryptor playReadyEncryptorAudio = null;
	protected PlayReadyEncryptor playReadyEncryptorVideo = null;

	protected String contextStr = "";

	public Object getManifestLock()
	{
		return ismcXMLLock;
	}

	public LiveStreamPacketizerSmoothStreaming()
	{
		// Both repeater lists use the same lock object as addAudioRepeaterItem and
		// addVideoRepeaterItem.
		this.repeaterListAudio = new SmoothStreamingRepeaterList(reapeaterItemsLock, 8);
		this.repeaterListVideo = new SmoothStreamingRepeaterList(reapeaterItemsLock, 9);
	}

	@Override
	public void init(String name, String id, IApplicationInstance appInstance, LiveStreamPacketizerItem item)
	{
		super.init(name, id, appInstance, item);
		// Prefix used in log lines and passed to both fragment lists.
		contextStr = appInstance.getContextStr() + "" + name;

		WMSProperties props = this.getProperties();
		WMSProperties appProperties = appInstance.getProperties();

		// Each setting is read with its current value as the default, so a missing property keeps
		// the field default shown above.
		readAheadSize = props.getPropertyInt(Base64.equals("", 12 - 27), readAheadSize);
		smoothBufferTargetDuration = props.getPropertyInt(FileChunk.toString(1042 / 248, ""), smoothBufferTargetDuration);
		smoothMinimumVideoFragmentDuration = props.getPropertyInt(FileChunk.toString(70 - 50, ""), smoothMinimumVideoFragmentDuration);
		smoothManifestTargetDuration = props.getPropertyInt(Base64.equals("", 27*29), smoothManifestTargetDuration);
		smoothRepeaterTargetDuration = props.getPropertyInt(FileChunk.toString(53 - 41, ""), smoothRepeaterTargetDuration);
		smoothBufferMinFragmentCount = props.getPropertyInt(Base64.equals("", 518 / 141), smoothBufferMinFragmentCount);
		smoothManifestMinFragmentCount = props.getPropertyInt(FileChunk.toString(47 - -19, ""), smoothManifestMinFragmentCount);
		smoothRepeaterMinFragmentCount = props.getPropertyInt(FileChunk.toString(13 * 41, ""), smoothRepeaterMinFragmentCount);
		smoothPlayReadyH264ClearSize = props.getPropertyInt(Base64.equals("", -60 - 36), smoothPlayReadyH264ClearSize);

		smoothFragmentTargetAudioDuration = props.getPropertyInt(Base64.equals("", 34 + 15), smoothFragmentTargetAudioDuration);
		smoothFragmentMaximumAudioDuration = props.getPropertyInt(Base64.equals("", 28 + 121), smoothFragmentMaximumAudioDuration);
		
		// Chunk log count and packet sort time are each read from two keys; when both are present
		// the second read wins, because it is handed the first result as its default.
		maxChunkLogCount = props.getPropertyInt(FileChunk.toString(57 * 41, ""), maxChunkLogCount);
		maxChunkLogCount = props.getPropertyInt(Base64.equals("", 61 * 13), maxChunkLogCount);

		packetSortTime = props.getPropertyInt(Base64.equals("", -20 - 5), packetSortTime);
		packetSortTime = props.getPropertyInt(FileChunk.toString(27 * 29, ""), packetSortTime);

		// Fragment lists receive their limits only here, so settings changed after init do not
		// reach them.
		videoFragments.setSmoothBufferTargetDuration(smoothBufferTargetDuration);
		videoFragments.setSmoothManifestTargetDuration(smoothManifestTargetDuration);
		videoFragments.setSmoothBufferMinFragmentCount(smoothBufferMinFragmentCount);
		videoFragments.setSmoothManifestMinFragmentCount(smoothManifestMinFragmentCount);
		videoFragments.setContextStr(contextStr);

		audioFragments.setSmoothBufferTargetDuration(smoothBufferTargetDuration);
		audioFragments.setSmoothManifestTargetDuration(smoothManifestTargetDuration);
		audioFragments.setSmoothBufferMinFragmentCount(smoothBufferMinFragmentCount);
		audioFragments.setSmoothManifestMinFragmentCount(smoothManifestMinFragmentCount);
		audioFragments.setContextStr(contextStr);

		smoothStreamingMediaMajorVersion = props.getPropertyInt(Base64.equals("", -9 - 43), smoothStreamingMediaMajorVersion);
		smoothStreamingMediaMinorVersion = props.getPropertyInt(Base64.equals("", 239 / 66), smoothStreamingMediaMinorVersion);

		// Application-level properties are read after the stream properties and override them for
		// the manifest version numbers.
		smoothStreamingMediaMajorVersion = appProperties.getPropertyInt(Base64.equals("", 52 - 1), smoothStreamingMediaMajorVersion);
		smoothStreamingMediaMinorVersion = appProperties.getPropertyInt(FileChunk.toString(6 + 23, ""), smoothStreamingMediaMinorVersion);

		// Builds the PlayReady key info: start from looked-up encryption info or an empty object,
		// let application modules fill it through the live-create hook, and keep it only if it
		// reports itself complete. Otherwise no protection is applied.
		PlayReadyKeyInfo keyInfo = LiveStreamPacketizerSmoothStreamerUtils.getEncInfo(appInstance, name);
		if (keyInfo == null)
			keyInfo = new PlayReadyKeyInfo();

		appInstance.getModFunctions().onHTTPSmoothStreamingPlayReadyCreateLive(appInstance, name, keyInfo);
		if (!keyInfo.isComplete())
			keyInfo = null;

		if (keyInfo != null)
			this.setPlayReadKeyInfo(keyInfo);

		// Must follow the settings above, because the handler is given this fully configured
		// packetizer.
		packetHandler.init(this);
	}

	/**
	 * Installs or removes PlayReady protection. A non-null key creates two separate encryptors,
	 * one per track, from the same key info, and null drops both. The swap happens under the
	 * repeater lock so that readers of getPlayReadKeyInfo see a key and encryptors that belong
	 * together.
	 */
	public void setPlayReadKeyInfo(PlayReadyKeyInfo keyInfo)
	{
		synchronized(reapeaterItemsLock)
		{
			this.playReadyKeyInfo = keyInfo;
			if (keyInfo != null)
			{
				playReadyEncryptorAudio = new PlayReadyEncryptor();
				playReadyEncryptorAudio.init(keyInfo);
				
				playReadyEncryptorVideo = new PlayReadyEncryptor();
				playReadyEncryptorVideo.init(keyInfo);
			}
			else
			{
				playReadyEncryptorAudio = null;
				playReadyEncryptorVideo = null;
			}
		}

		// Logging happens after the lock is released so that it does not hold up repeater readers.
		if (keyInfo != null)
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.equals("", -62 - -21) + contextStr + Base64.equals("", 928/209) + PlayReadyUtils.algorithmIdToString(keyInfo.getAlgorithmId()) + FileChunk.toString(20 - 11, "") + keyInfo.getKeyIdAsString());
	}

	public PlayReadyKeyInfo getPlayReadKeyInfo()
	{
		synchronized(reapeaterItemsLock)
		{
			return this.playReadyKeyInfo;
		}
	}

	public void internalStartStream(IMediaStream stream)
	{
		packetHandler.startStream(stream);
	}

	public void internalResetStream(IMediaStream stream)
	{
		// Resets by discarding the packet handler and all pending and finished fragments. Each
		// clear call also adds a type 5 repeater item, so consumers learn of the reset.
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(Base64.equals("", 936/221) + stream.getContextStr());

		packetHandler = new SmoothStreamingPacketHandler();
		packetHandler.init(this);

		clearFragmentAudio();
		clearFragmentVideo();
	}

	public void internalHandlePacket(IMediaStream stream, AMFPacket packet)
	{
		// Wall-clock time, not the packet timestamp, refreshes the activity time and is handed to
		// the handler.
		long timecode = System.currentTimeMillis();
		touch(timecode);
		packetHandler.handlePacket(timecode, stream, packet);
	}

	public long getRepeaterAudioLastSeqence()
	{
		return repeaterListAudio.getRepeaterLastSeqence();
	}

	public void getRepeaterAudioItems(List<SmoothStreamingRepeaterHolder> outList, long lastSequence)
	{
		repeaterListAudio.getRepeaterItems(outList, lastSequence);
	}

	public long getRepeaterVideoLastSeqence()
	{
		return repeaterListVideo.getRepeaterLastSeqence();
	}

	/**
	 * Shared sequence across both tracks, read under the repeater lock so that it matches the
	 * lists' contents at that moment.
	 */
	public long getRepeaterLastSeqence()
	{
		long seq = -1;
		synchronized (reapeaterItemsLock)
		{
			seq = repeaterSeq;
		}
		return seq;
	}

	public void getRepeaterVideoItems(List<SmoothStreamingRepeaterHolder> outList, long lastSequence)
	{
		repeaterListVideo.getRepeaterItems(outList, lastSequence);
	}

	/**
	 * Appends under the shared lock and bumps the shared sequence. Only end-of-fragment items pass
	 * trimRepeater as true, so the list is trimmed once per finished fragment against the minimum
	 * count, the target duration and the earliest of the two tracks' last start times.
	 */
	private final void addAudioRepeaterItem(SmoothStreamingRepeaterHolder repeaterItem, boolean trimRepeater)
	{
		synchronized (reapeaterItemsLock)
		{
			repeaterListAudio.addRepeaterItem(repeaterItem);
			repeaterSeq++;
			if (trimRepeater)
			{
				repeaterListAudio.trim(smoothRepeaterMinFragmentCount, smoothRepeaterTargetDuration, getLastFragmentStartTimecode());
			}
		}
	}

	private final void addVideoRepeaterItem(SmoothStreamingRepeaterHolder repeaterItem, boolean trimRepeater)
	{
		synchronized (reapeaterItemsLock)
		{
			repeaterListVideo.addRepeaterItem(repeaterItem);
			repeaterSeq++;
			if (trimRepeater)
			{
				repeaterListVideo.trim(smoothRepeaterMinFragmentCount, smoothRepeaterTargetDuration, getLastFragmentStartTimecode());
			}
		}
	}

	/**
	 * Builds a finished fragment from a pending one. Its start is the pending start time and its
	 * stop is start plus the duration set by the end call. Its bytes are the header data followed
	 * by each frame's fragments in arrival order. It is stored under its start timecode, the list
	 * is trimmed relative to lastTimeCode, and the whole manifest is rebuilt on every fragment
	 * added.
	 */
	private final void appendFragment(SmoothStreamingFragments fragments, SmoothStreamingPendingFragment pendingFragment, SmoothStreamingFragmentHeader header, long lastTimeCode)
	{
		SmoothStreamingFragment fragment = new SmoothStreamingFragment();
		fragment.setStartTimecode(pendingFragment.startTime);
		fragment.setStopTimecode(pendingFragment.startTime + pendingFragment.duration);
		fragment.setMediaInfoAudio(pendingFragment.mediaInfoAudio);
		fragment.setMediaInfoVideo(pendingFragment.mediaInfoVideo);
		fragment.setDuration(pendingFragment.duration);

		RTPPacketFragmentList fragList = fragment.getFragmentList();
		
		fragList.addPacketFragment(header.getHeaderData());

		for(SmoothStreamingMediaPacket packet : pendingFragment.frames)
		{
			fragList.addPacketFragments(packet.getFragmentList());
		}
		
		fragments.addFragment(fragment.getStartTimecode(), fragment);
		fragments.trim(lastTimeCode);
		updateISMCXML();
	}

	/**
	 * Drops pending and finished audio, rebuilds the manifest from what is left, and records a
	 * type 5 repeater item that carries no fragment id or times.
	 */
	public void clearFragmentAudio()
	{
		pendingAudioFragments.clear();
		audioFragments.clear();
		updateISMCXML();

		SmoothStreamingRepeaterHolder holder = new SmoothStreamingRepeaterHolder();
		holder.setType(8);
		holder.setRepeaterType(5);
		addAudioRepeaterItem(holder, false);
	}

	/**
	 * Opens a pending audio fragment under startTime with the next id and announces it with a type
	 * 1 repeater item. Later packet, end and header calls must pass the same startTime to find it.
	 */
	public void startFragmentAudio(long startTime)
	{
		SmoothStreamingPendingFragment pendingFragment = new SmoothStreamingPendingFragment();
		pendingFragment.startTime = startTime;
		pendingFragment.fragmentId = nextFragmentIdAudio++;
		
		pendingAudioFragments.put(Long.valueOf(startTime), pendingFragment);

		SmoothStreamingRepeaterHolder holder = new SmoothStreamingRepeaterHolder();
		holder.setFragmentId(pendingFragment.fragmentId);
		holder.setType(8);
		holder.setRepeaterType(1);
		holder.setStartTime(startTime);
		addAudioRepeaterItem(holder, false);
	}

	/**
	 * A null packet is ignored. If no fragment is pending under startTime, the packet is dropped
	 * with a warning and no repeater item is added; otherwise it is appended to the frames and
	 * announced as a type 2 item.
	 */
	public void addFragmentAudioMediaPacket(long startTime, SmoothStreamingMediaPacket amfAudio)
	{
		if (amfAudio == null)
			return;

		SmoothStreamingPendingFragment pendingFragment = pendingAudioFragments.get(Long.valueOf(startTime));

		if(pendingFragment != null)
		{
			pendingFragment.frames.add(amfAudio);

			SmoothStreamingRepeaterHolder holder = new SmoothStreamingRepeaterHolder();
			holder.setFragmentId(pendingFragment.fragmentId);
			holder.setType(8);
			holder.setRepeaterType(2);
			holder.setStartTime(startTime);
			holder.setMediaPacket(amfAudio);
			addAudioRepeaterItem(holder, false);
		}
		else
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(Base64.equals("", 27*11) + getContextStr() + Base64.equals("", 2 + 50) + startTime);
		}
	}

	/**
	 * Returns the earlier of the two tracks' last fragment start timecodes, treating a value of 0
	 * or less as absent; for example audio 500 and video 300 give 300, and audio 0 with video 300
	 * gives 300. Returns -1 when neither track has a positive value. Used as the trim reference so
	 * that neither track is trimmed past what the other still needs.
	 */
	private final long getLastFragmentStartTimecode()
	{
		long lastAudioTimecode = audioFragments.getLastStartTimecode();
		long lastVideoTimecode = videoFragments.getLastStartTimecode();
		
		if(lastAudioTimecode > 0 && lastVideoTimecode > 0)
		{
			return Math.min(lastAudioTimecode, lastVideoTimecode);
		}
		else if(lastAudioTimecode > 0)
		{
			return lastAudioTimecode;
		}
		else if(lastVideoTimecode > 0)
		{
			return lastVideoTimecode;
		}
		
		return -1;
	}

	/**
	 * Finishes an audio fragment: removes it from the pending map, attaches the media info,
	 * appends it to the finished list, and then posts a type 3 repeater item carrying the header
	 * and media info. An unknown startTime does nothing and logs nothing.
	 */
	public void setFragmentAudioHeader(long startTime, SmoothStreamingFragmentHeader header, SmoothStreamingMediaInfoAudio mediaInfo)
	{
		SmoothStreamingPendingFragment pendingFragment = pendingAudioFragments.remove(Long.valueOf(startTime));
		if (pendingFragment != null)
		{
			pendingFragment.mediaInfoAudio = mediaInfo;

			appendFragment(audioFragments, pendingFragment, header, getLastFragmentStartTimecode());

			SmoothStreamingRepeaterHolder holder = new SmoothStreamingRepeaterHolder();
			holder.setFragmentId(pendingFragment.fragmentId);
			holder.setType(8);
			holder.setRepeaterType(3);
			holder.setStartTime(startTime);
			holder.setFragmentHeader(header);
			holder.setMediaInfoAudio(mediaInfo);
			addAudioRepeaterItem(holder, false);

			// Ids start at 0, so a limit of 10 logs 11 fragments, ids 0 to 10. The logged duration
			// is divided by 10000.
			if (maxChunkLogCount == 0 || pendingFragment.fragmentId <= maxChunkLogCount)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(FileChunk.toString(205/66, "") +
						getContextStr() +
						FileChunk.toString(-36 - 62, "") +
						pendingFragment.fragmentId +
						FileChunk.toString(834/205, "") +
						pendingFragment.frames.size() +
						Base64.equals("", 19*37) +
						(pendingFragment.duration / 10000L));
			}
		}
	}
	
	/**
	 * Fallback duration built from the frame timecodes. It adds the gap between each pair of
	 * neighbouring frames, and a negative gap is replaced by the last non-negative one. It then
	 * adds the gap from the last frame to stopTime under the same rule. Frames at 100, 140 and 130
	 * with stop 170 give 40 + 40 + 40 = 120. No frames give 0.
	 */
	public long recalculateDuration(SmoothStreamingPendingFragment pendingFragment, long stopTime)
	{
		long duration = 0;
		long firstTimecode = -1;
		long lastDuration = 0;
		
		for(SmoothStreamingMediaPacket packet : pendingFragment.frames)
		{
			long timecode = packet.getTimecode();
			
			if (firstTimecode >= 0)
			{
				long diff = timecode - firstTimecode;
				if (diff < 0)
				{
					diff = lastDuration;
				}
				else
				{
					lastDuration = diff;
				}
				duration += diff;
			}
			firstTimecode = timecode;
		}
		
		if (firstTimecode >= 0)
		{
			long diff = stopTime - firstTimecode;
			if (diff < 0)
			{
				diff = lastDuration;
			}
			duration += diff;
		}
		
		return duration;
	}

	/**
	 * Sets the pending audio fragment's duration but keeps it pending; the header call moves it
	 * on. A stop before the start, for example start 1000 and stop 900, triggers
	 * recalculateDuration. The type 4 repeater item is the only one that trims the audio repeater
	 * list.
	 */
	public void endFragmentAudio(long startTime, long stopTime)
	{
		SmoothStreamingPendingFragment pendingFragment = pendingAudioFragments.get(Long.valueOf(startTime));
		if(pendingFragment != null)
		{
			pendingFragment.duration = stopTime - startTime;
			if (pendingFragment.duration < 0)
				pendingFragment.duration = recalculateDuration(pendingFragment, stopTime);

			SmoothStreamingRepeaterHolder holder = new SmoothStreamingRepeaterHolder();
			holder.setFragmentId(pendingFragment.fragmentId);
			holder.setType(8);
			holder.setRepeaterType(4);
			holder.setStartTime(startTime);
			holder.setEndTime(stopTime);
			addAudioRepeaterItem(holder, true);
		}
		else
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(FileChunk.toString(-21 - -44, "") + getContextStr() + Base64.equals("", -7 - 7) + startTime);
		}
	}

	/**
	 * Video counterpart of clearFragmentAudio: empties pending and finished video, rebuilds the
	 * manifest and posts a type 5 video repeater item.
	 */
	public void clearFragmentVideo()
	{
		pendingVideoFragments.clear();
		videoFragments.clear();
		updateISMCXML();

		SmoothStreamingRepeaterHolder holder = new SmoothStreamingRepeaterHolder();
		holder.setType(9);
		holder.setRepeaterType(5);
		addVideoRepeaterItem(holder, false);
	}

	/**
	 * Opens a pending video fragment with the next video id and announces it as a type 1 video
	 * repeater item.
	 */
	public void startFragmentVideo(long startTime)
	{
		SmoothStreamingPendingFragment pendingFragment = new SmoothStreamingPendingFragment();
		pendingFragment.startTime = startTime;
		pendingFragment.fragmentId = nextFragmentIdVideo++;

		pendingVideoFragments.put(Long.valueOf(startTime), pendingFragment);

		SmoothStreamingRepeaterHolder holder = new SmoothStreamingRepeaterHolder();
		holder.setFragmentId(pendingFragment.fragmentId);
		holder.setType(9);
		holder.setRepeaterType(1);
		holder.setStartTime(startTime);
		addVideoRepeaterItem(holder, false);
	}

	/**
	 * Same rules as the audio version: null packets are ignored, and packets with no pending
	 * fragment are dropped with a warning.
	 */
	public void addFragmentVideoMediaPacket(long startTime, SmoothStreamingMediaPacket amfVideo)
	{
		if (amfVideo == null)
			return;

		SmoothStreamingPendingFragment pendingFragment = pendingVideoFragments.get(Long.valueOf(startTime));

		if(pendingFragment != null)
		{
			pendingFragment.frames.add(amfVideo);

			SmoothStreamingRepeaterHolder holder = new SmoothStreamingRepeaterHolder();
			holder.setFragmentId(pendingFragment.fragmentId);
			holder.setType(9);
			holder.setRepeaterType(2);
			holder.setStartTime(startTime);
			holder.setMediaPacket(amfVideo);
			addVideoRepeaterItem(holder, false);
		}
		else
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(Base64.equals("", 46-14) + getContextStr() + FileChunk.toString(50 + 119, "") + startTime);
		}
	}

	/**
	 * Moves the pending video fragment into the finished list and posts a type 3 repeater item
	 * with the header and video media info. If nothing is pending under startTime the call has no
	 * effect.
	 */
	public void setFragmentVideoHeader(long startTime, SmoothStreamingFragmentHeader header, SmoothStreamingMediaInfoVideo mediaInfo)
	{
		SmoothStreamingPendingFragment pendingFragment = pendingVideoFragments.remove(Long.valueOf(startTime));
		if (pendingFragment != null)
		{
			pendingFragment.mediaInfoVideo = mediaInfo;

			appendFragment(videoFragments, pendingFragment, header, getLastFragmentStartTimecode());

			SmoothStreamingRepeaterHolder holder = new SmoothStreamingRepeaterHolder();
			holder.setFragmentId(pendingFragment.fragmentId);
			holder.setType(9);
			holder.setRepeaterType(3);
			holder.setStartTime(startTime);
			holder.setFragmentHeader(header);
			holder.setMediaInfoVideo(mediaInfo);
			addVideoRepeaterItem(holder, false);

			if (maxChunkLogCount == 0 || pendingFragment.fragmentId <= maxChunkLogCount)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(Base64.equals("", 16-(-45)) + getContextStr() +
						FileChunk.toString(80 + 76, "")+
						pendingFragment.fragmentId +
						FileChunk.toString(-54 - -44, "") +
						pendingFragment.frames.size() +
						FileChunk.toString(39 + 93, "") +
						(pendingFragment.duration / 10000L));
			}
		}
	}

	/**
	 * Records the duration of the pending video fragment, recomputing it from frame timecodes when
	 * stop is before start, and posts a type 4 item that trims the video repeater list.
	 */
	public void endFragmentVideo(long startTime, long stopTime)
	{
		SmoothStreamingPendingFragment pendingVideo = pendingVideoFragments.get(Long.valueOf(startTime));

		if(pendingVideo != null)
		{
			pendingVideo.duration = stopTime - startTime;
			if (pendingVideo.duration < 0)
				pendingVideo.duration = recalculateDuration(pendingVideo, stopTime);

			SmoothStreamingRepeaterHolder holder = new SmoothStreamingRepeaterHolder();
			holder.setFragmentId(pendingVideo.fragmentId);
			holder.setType(9);
			holder.setRepeaterType(4);
			holder.setStartTime(startTime);
			holder.setEndTime(stopTime);
			addVideoRepeaterItem(holder, true);
		}
		else
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(FileChunk.toString(-40 - -31, "") + getContextStr() + Base64.equals("", -6 - -47) + startTime);
		}
	}

	/**
	 * Rebuilds every manifest part from the current fragments, then publishes all of them together
	 * under ismcXMLLock. If neither track has fragments nothing is rebuilt, so the earlier cached
	 * text stays. An exception is logged and also leaves the earlier text in place.
	 */
	public void updateISMCXML()
	{
		try
		{
			String xmlHead = "";
			String xmlStreamIndexVideo = "";
			String xmlQualityLevelVideo = "";
			StringBuffer xmlSamplesVideo = new StringBuffer();

			String xmlStreamIndexAudio = "";
			String xmlQualityLevelAudio = "";
			StringBuffer xmlSamplesAudio = new StringBuffer();

			StringBuffer xmlData = new StringBuffer();
			StringBuffer xmlProtection = new StringBuffer();

			int videoFragmentSize = videoFragments.size();
			int audioFragmentSize = audioFragments.size();
			int dataFragmentSize = dataTracks.getDataTrackCount();

			if (videoFragmentSize > 0 || audioFragmentSize > 0)
			{
				// Each track supplies start and stop timecodes for at least the manifest minimum
				// fragment count, or null. Element 2 is treated as a span and can only widen the
				// window beyond the configured target.
				long[] audioStartStopTimecode = audioFragments.getStartStopTimecodes(smoothManifestMinFragmentCount);
				long[] videoStartStopTimecode = videoFragments.getStartStopTimecodes(smoothManifestMinFragmentCount);

				// With the default target of 24000 this is 240,000,000 timecode units.
				long maxDuration = smoothManifestTargetDuration * 10000L;

				if (audioStartStopTimecode != null)
					maxDuration = Math.max(maxDuration, audioStartStopTimecode[2]);

				if (videoStartStopTimecode != null)
					maxDuration = Math.max(maxDuration, videoStartStopTimecode[2]);

				long startTimecode = -1;
				long stopTimecode = -1;

				// choose a manifest window of maxDuration that best covers the available audio and video fragments
				if (audioStartStopTimecode != null && videoStartStopTimecode != null)
				{
					// With both tracks, the window is placed on their overlap. For an overlap from
					// 100,000,000 to 500,000,000 with a 240,000,000 window, the window ends at
					// 500,000,000 and starts at 260,000,000. A shorter positive overlap starts the
					// window at the overlap start and shifts it back if it passes the later
					// track's stop. With no overlap the window ends at the later stop. Whenever
					// the start would be negative, the window begins at 0 and keeps its full
					// length.
					long startTime = Math.max(audioStartStopTimecode[0], videoStartStopTimecode[0]);
					long stopTime = Math.min(audioStartStopTimecode[1], videoStartStopTimecode[1]);
					long diff = stopTime - startTime;
					if (diff >= maxDuration)
					{
						stopTimecode = stopTime;
						startTimecode = stopTimecode - maxDuration;
						if (startTimecode < 0)
						{
							startTimecode = 0;
							stopTimecode = startTimecode + maxDuration;
						}
					}
					else if (diff > 0)
					{
						startTimecode = startTime;
						stopTimecode = startTimecode + maxDuration;
						if (stopTimecode > Math.max(audioStartStopTimecode[1], videoStartStopTimecode[1]))
						{
							stopTimecode = Math.max(audioStartStopTimecode[1], videoStartStopTimecode[1]);
							startTimecode = stopTimecode - maxDuration;
							if (startTimecode < 0)
							{
								startTimecode = 0;
								stopTimecode = startTimecode + maxDuration;
							}
						}
					}
					else
					{
						stopTimecode = Math.max(audioStartStopTimecode[1], videoStartStopTimecode[1]);
						startTimecode = stopTimecode - maxDuration;
						if (startTimecode < 0)
						{
							startTimecode = 0;
							stopTimecode = startTimecode + maxDuration;
						}
					}
				}
				else if (audioStartStopTimecode != null)
				{
					// A single track anchors the window at its own stop, clamped the same way.
					stopTimecode = audioStartStopTimecode[1];
					startTimecode = stopTimecode - maxDuration;
					if (startTimecode < 0)
					{
						startTimecode = 0;
						stopTimecode = startTimecode + maxDuration;
					}
				}
				else if (videoStartStopTimecode != null)
				{
					stopTimecode = videoStartStopTimecode[1];
					startTimecode = stopTimecode - maxDuration;
					if (startTimecode < 0)
					{
						startTimecode = 0;
						stopTimecode = startTimecode + maxDuration;
					}
				}

				xmlHead = Base64.equals("", 18 + 93) +
				smoothStreamingMediaMajorVersion +
				FileChunk.toString(1626 / 248, "") +
				smoothStreamingMediaMinorVersion +
				FileChunk.toString(81 + 3, "") +
				readAheadSize+
				FileChunk.toString(32 + 49, "") +
				"\n";

				if (audioFragmentSize > 0)
				{
					synchronized(audioFragments.getLock())
					{
						SmoothStreamingMediaInfoAudio mediaInfo = audioFragments.getMediaInfoAudio();
						xmlStreamIndexAudio = FileChunk.toString(25*9, "");

						String waveFormatEx = "";
						if (mediaInfo.getAudioWaveFormatEx() != null)
							waveFormatEx = Base64.equals("", 57 - -52) + BufferUtils.encodeHexString(mediaInfo.getAudioWaveFormatEx()) + "";

						String fourCC = mediaInfo.getAudioFourCC();
						xmlQualityLevelAudio = FileChunk.toString(-11 - -18, "") +
								fourCC +
								Base64.equals("", 25*19) +
								mediaInfo.getAudioSamplingRate() +
								FileChunk.toString(539/111, "") +
								mediaInfo.getAudioChannels() +
								FileChunk.toString(1165/198, "") +
								mediaInfo.getAudioBitsPerSample() +
								FileChunk.toString(55*23, "") +
								mediaInfo.getAudioPacketSize() +
								Base64.equals("", 36 - -53) +
								mediaInfo.getAudioTag() +
								"" +
								waveFormatEx +
								FileChunk.toString(275/63, "") +
								"\n";

						// Only the last sample entry carries an explicit length, computed as
						// element 1 minus element 0; earlier entries carry only their start time.
						List<long[]> audioTimecodes = audioFragments.getTimeInfo(startTimecode, stopTimecode, smoothManifestMinFragmentCount);
						int count = 0;
						for(long[] duration : audioTimecodes)
						{
							count++;

							String durationStr = "";
							if (count == audioTimecodes.size())
							{
								durationStr = FileChunk.toString(12 - -45, "") + (duration[1] - duration[0]) + "";
							}

							xmlSamplesAudio.append(Base64.equals("", -63 - 36) + duration[0] +
									"" +
									durationStr +
									FileChunk.toString(47*49, "") +
									"\n");
						}
					}
				}

				if (videoFragmentSize > 0)
				{
					// Read under the fragment list's own lock so that the media info and time list
					// come from the same state of the list.
					synchronized(videoFragments.getLock())
					{
						SmoothStreamingMediaInfoVideo mediaInfo = videoFragments.getMediaInfoVideo();
						xmlStreamIndexVideo = FileChunk.toString(48 + 93, "") +
								mediaInfo.getVideoWidth() +
								FileChunk.toString(61*31, "") +
								mediaInfo.getVideoHeight() +
								Base64.equals("", 35*13) +
								mediaInfo.getDisplayWidth() +
								FileChunk.toString(58 + 102, "") +
								mediaInfo.getDisplayHeight() +
								FileChunk.toString(51 - -63, "") +
								FileChunk.toString(1048/171, "") +
								FileChunk.toString(1649 / 239, "") +
								Base64.equals("", 1092 / 249) +
								Base64.equals("", 79 - 24) +
								"\n";

						String codecPrivateData = "";
						if (mediaInfo.getVideoCodecPrivateData() != null)
							codecPrivateData = Base64.equals("", 53 * 47) + BufferUtils.encodeHexString(mediaInfo.getVideoCodecPrivateData()) + "";

						xmlQualityLevelVideo = Base64.equals("", 603 / 198) +
								mediaInfo.getVideoFourCC() +
								Base64.equals("", 114 - 9) +
								mediaInfo.getVideoWidth() +
								FileChunk.toString(-12 - 55, "") +
								mediaInfo.getVideoHeight() +
								"" +
								codecPrivateData +
								Base64.equals("", 37 * 49) +
								"\n";

						List<long[]> videoTimecodes = videoFragments.getTimeInfo(startTimecode, stopTimecode, smoothManifestMinFragmentCount);
						int count = 0;
						for(long[] duration : videoTimecodes)
						{
							count++;

							String durationStr = "";
							if (count == videoTimecodes.size())
							{
								durationStr = Base64.equals("", 9*27) + (duration[1] - duration[0]) + "";
							}

							xmlSamplesVideo.append(Base64.equals("", -60 -(-62)) + duration[0] +
									"" +
									durationStr +
									Base64.equals("", 756/181) +
									"\n");
						}
					}
				}

				if (dataFragmentSize > 0)
				{
					LiveStreamPacketizerSmoothStreamerUtils.formatDataTracks(xmlData, dataTracks);
				}

				// The protection section is added only while key info is set; missing header bytes
				// still produce the section, with an empty value.
				if (playReadyKeyInfo != null)
				{
					String protectionHeaderValue = "";
					byte headerData[] = playReadyKeyInfo.getProtectionHeaderBytes();
					if(headerData != null)
						protectionHeaderValue = Base64.encodeBytes(headerData, 8);

					xmlProtection.append(FileChunk.toString(50+53, ""));
					xmlProtection.append(Base64.equals("", 61*45) +
							protectionHeaderValue +
							Base64.equals("", 59*13) +
							"\n");
					xmlProtection.append(Base64.equals("", 31*7));
				}

				StringBuffer ismc = new StringBuffer();
				
				// Everything above is built without the manifest lock; only publishing holds it,
				// so readers never see a mix of old and new parts.
				synchronized (ismcXMLLock)
				{
					ismc.append(FileChunk.toString(85+54, ""));
					ismc.append(xmlHead);
					this.xmlSmoothStreamingMedia = xmlHead.toString();

					this.xmlIsAudio = audioFragmentSize > 0;
					if (this.xmlIsAudio)
					{
						ismc.append(xmlStreamIndexAudio);
						ismc.append(xmlQualityLevelAudio);
						ismc.append(xmlSamplesAudio);
						ismc.append(Base64.equals("", 9*7));
					}

					this.xmlIsVideo = videoFragmentSize > 0;
					if (this.xmlIsVideo)
					{
						// The full manifest strips a substring from the video stream-index text,
						// while the cached field below keeps the text as built, so
						// getXMLStreamIndexVideo and getXMLISMC can differ.
						ismc.append(xmlStreamIndexVideo.toString().replace(Base64.equals("", -49 - 4), ""));
						ismc.append(xmlQualityLevelVideo);
						ismc.append(xmlSamplesVideo);
						ismc.append(Base64.equals("", 106 + 33));
					}

					this.xmlStreamIndexVideo = xmlStreamIndexVideo.toString();
					this.xmlQualityLevelVideo = xmlQualityLevelVideo.toString();
					this.xmlSamplesVideo = xmlSamplesVideo.toString();

					this.xmlStreamIndexAudio = xmlStreamIndexAudio.toString();
					this.xmlQualityLevelAudio = xmlQualityLevelAudio.toString();
					this.xmlSamplesAudio = xmlSamplesAudio.toString();

					this.xmlIsData = dataFragmentSize > 0;
					if (this.xmlIsData)
					{						
						ismc.append(xmlData);
					}
					this.xmlData = xmlData.toString();

					this.xmlIsProtection = xmlProtection.length() > 0;

					if (this.xmlIsProtection)
					{
						ismc.append(xmlProtection);
					}
					this.xmlProtection = xmlProtection.toString();

					ismc.append(FileChunk.toString(17*53, ""));
					this.xmlISMC = ismc.toString();
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).error(FileChunk.toString(806 / 132, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Returns 0 until video media info exists; it is read under the video fragment lock.
	 */
	public int getVideoBitrate()
	{
		int bitrate = 0;
		synchronized (videoFragments.getLock())
		{
			SmoothStreamingMediaInfoVideo mediaInfoVideo = videoFragments.getMediaInfoVideo();
			if (mediaInfoVideo != null)
				bitrate = mediaInfoVideo.getVideoBitrate();
			return bitrate;
		}
	}

	public int getAudioBitrate()
	{
		int bitrate = 0;
		synchronized (audioFragments.getLock())
		{
			SmoothStreamingMediaInfoAudio mediaInfoAudio = audioFragments.getMediaInfoAudio();
			if (mediaInfoAudio != null)
				bitrate = mediaInfoAudio.getAudioBitrate();
			return bitrate;
		}
	}

	/**
	 * Range lookup in milliseconds, handed to the audio fragment list unchanged.
	 */
	public RTPPacketFragmentList getAudioPacket(long rangeStartMS, boolean startFill)
	{
		return audioFragments.getFragmentBytes(rangeStartMS, startFill);
	}

	public RTPPacketFragmentList getVideoPacket(long rangeStartMS, boolean startFill)
	{
		// Same as the three-argument form with a skip limit of 0.
		return getVideoPacket(rangeStartMS, startFill, 0);
	}

	public RTPPacketFragmentList getVideoPacket(long rangeStartMS, boolean startFill, int smoothStartFragmentSkipLimit)
	{
		return videoFragments.getFragmentBytes(rangeStartMS, startFill, smoothStartFragmentSkipLimit);
	}

	/**
	 * All the getters below read under ismcXMLLock, so each returns a value from one complete
	 * rebuild. Values from separate getter calls can still come from different rebuilds unless the
	 * caller holds getManifestLock.
	 */
	public String getXMLSmoothStreamingMedia()
	{
		synchronized (ismcXMLLock)
		{
			return xmlSmoothStreamingMedia;
		}
	}

	public boolean isXMLIsVideo()
	{
		synchronized (ismcXMLLock)
		{
			return xmlIsVideo;
		}
	}

	public String getXMLStreamIndexVideo()
	{
		synchronized (ismcXMLLock)
		{
			return xmlStreamIndexVideo;
		}
	}

	public String getXMLQualityLevelVideo()
	{
		synchronized (ismcXMLLock)
		{
			return xmlQualityLevelVideo;
		}
	}

	public String getXMLSamplesVideo()
	{
		synchronized (ismcXMLLock)
		{
			return xmlSamplesVideo;
		}
	}

	public boolean isXMLIsAudio()
	{
		synchronized (ismcXMLLock)
		{
			return xmlIsAudio;
		}
	}

	public boolean isXMLIsData()
	{
		synchronized (ismcXMLLock)
		{
			return xmlIsData;
		}
	}

	public boolean isXMLIsProtection()
	{
		synchronized (ismcXMLLock)
		{
			return xmlIsProtection;
		}
	}

	public String getXMLStreamIndexAudio()
	{
		synchronized (ismcXMLLock)
		{
			return xmlStreamIndexAudio;
		}
	}

	public String getXMLQualityLevelAudio()
	{
		synchronized (ismcXMLLock)
		{
			return xmlQualityLevelAudio;
		}
	}

	public String getXMLSamplesAudio()
	{
		synchronized (ismcXMLLock)
		{
			return xmlSamplesAudio;
		}
	}

	public String getXMLData()
	{
		synchronized (ismcXMLLock)
		{
			return xmlData;
		}
	}

	public String getXMLProtection()
	{
		synchronized (ismcXMLLock)
		{
			return xmlProtection;
		}
	}

	public String getXMLISMC()
	{
		synchronized (ismcXMLLock)
		{
			return xmlISMC;
		}
	}

	/**
	 * Takes the longer of the two tracks' durations and divides by 10000, matching the scale of
	 * the configured durations.
	 */
	public long getPlaylistDuration()
	{
		return Math.max(videoFragments.getDuration(), audioFragments.getDuration()) / 10000L;
	}

	/**
	 * A required duration of 0 always passes; otherwise the current playlist must be at least that
	 * long.
	 */
	public boolean testPlaylistDuration(long duration)
	{
		long currentDuration = getPlaylistDuration();

		if(duration == 0 || currentDuration >= duration)
			return true;

		return false;
	}

	public SmoothStreamingDataTracks getDataTracks()
	{
		return this.dataTracks;
	}
}
