/*
 * Represents one RTP/RTSP stream: its tracks, the server-side media stream it feeds or reads, and
 * the RTSP settings copied from the application instance. createStream builds a clientless
 * IMediaStream and, for on-demand content, a media reader. describe builds the SDP and creates the
 * tracks from the newest audio and video packets, and play or record then start the stream through
 * startStream. idle enforces the RTSP session timeout and drives playback, and shutdown tears
 * everything down in a fixed order. Most mutable state is guarded by streamLock, which
 * createStream also installs as the RTP player's lock; timeout bookkeeping uses its own
 * timeoutLock.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.CodecConfigInfoUtils;
import com.lanteza.wms.media.model.ICodecConfigInfoVideo;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.rtp.packetizer.IRTPPacketizer;
import com.lanteza.wms.rtp.transport.IUDPTransport;
import com.lanteza.wms.rtp.transport.RTPMulticastTransport;
import com.lanteza.wms.rtp.transport.RTPUDPTransportMina;
import com.lanteza.wms.rtsp.RTSPCore;
import com.lanteza.wms.rtsp.RTSPRequestAdapter;
import com.lanteza.wms.rtsp.RTSPStatics;
import com.lanteza.wms.rtsp.RTSPTunnelingSession;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.stream.rtp.MediaStreamRTPPlay;
import com.lanteza.wms.stream.rtp.RTPPlayer;
import com.lanteza.wms.transport.udp.UDPPortSharingManager;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.VHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.IoSession;

public class RTPStream {

	public static final int AVSYNCMETHODS_UNKNOWN = 0;
	public static final int AVSYNCMETHODS_SENDERREPORT = 1;
	public static final int AVSYNCMETHODS_SYSTEMCLOCK = 2;
	public static final int AVSYNCMETHODS_RTPTIMECODE = 3;

	public static final int SDPLOCATION_STREAM = 0;
	public static final int SDPLOCATION_AUDIO = 1;
	public static final int SDPLOCATION_VIDEO = 2;

	public static final int MODE_UNKNOWN = 0;
	public static final int MODE_PLAY = 1;
	public static final int MODE_PUBLISH = 2;

	public static final String STREAMINFO_SESSIONPROTOCOLVERSION = "";
	public static final String STREAMINFO_SESSIONPORIGIN = "";
	public static final String STREAMINFO_SESSIONNAME = "";
	public static final String STREAMINFO_SESSIONINFORMATION = "";
	public static final String STREAMINFO_SESSIONURI = "uri";
	public static final String STREAMINFO_SESSIONEMAILADDRESS = "";
	public static final String STREAMINFO_SESSIONPHONENUMBER = "";
	public static final String STREAMINFO_SESSIONCONNECTIONDATA = "";
	public static final String STREAMINFO_SESSIONBANDWIDTH = "";
	public static final String STREAMINFO_SESSIONTIMING = "";
	public static final String STREAMINFO_SESSIONREPEATTIMES = "";
	public static final String STREAMINFO_SESSIONTIMEZONES = "";
	public static final String STREAMINFO_SESSIONATTRIBUTES = "";

	/**
	 * Negotiated tracks keyed by track id; describe, play, pause, shutdown and formatRTPInfo
	 * iterate these. HashMap order is unspecified, so methods that return the first matching track
	 * may return any one of several matches.
	 */
	private Map<String, RTPTrack> tracks = new HashMap<String, RTPTrack>();
	/**
	 * A second set of tracks that, when non-empty, replaces tracks as the source of per-track
	 * entries in getMetadataPacket; clearTracks and shutdown leave it untouched.
	 */
	private Map<String, RTPTrack> internalTracks = new HashMap<String, RTPTrack>();

	/**
	 * Maps a track id to a path; addTrackId fills it and getTrackId reads it, returning the stored
	 * path rather than an id.
	 */
	private Map<String, String> trackIds = new HashMap<String, String>();
	private RTPSession session = null;
	private RTPContext rtpContext = null;
	private IMediaStream stream = null;
	private String streamId = null;

	/**
	 * Monitor for tracks, the media stream reference and most play state; exposed by getStreamLock
	 * and given to the RTP player in createStream, so player and stream serialize on the same
	 * object.
	 */
	private Object streamLock = new Object();

	private boolean resyncAudioVideoOnSR = false;

	private Map<String, String> streamInfo = new HashMap<String, String>();
	private Map<String, String> streamAttributes = new HashMap<String, String>();
	/**
	 * Track ids whose metadata packet has already been written; checkSendMetadata adds to it and
	 * resetSentMetadataFlag empties it so that metadata is sent again for each track.
	 */
	private Set<String> sentMetadataTrackIds = new HashSet<String>();

	private String streamType = null;
	private String host = null;
	private String outHost = null;
	private String appName = FileChunk.toString(29 * 25, "");
	private String appInstanceName = Base64.equals("", -55 - 38);
	private String streamName = Base64.equals("", 1445 / 239);
	private String streamNameLogging = FileChunk.toString(616 / 196, "");
	private String streamExt = Base64.equals("", 620 / 128);
	private String streamQueryStr = "";

	/**
	 * Kept null rather than empty, because setRTSPBindIpAddress turns an empty string into null.
	 */
	private String rtspBindIpAddress = null;
	private String rtspConnectionIpAddress = Base64.equals("", 26 - -33);
	private String rtspConnectionAddressType = FileChunk.toString(11 * 33, "");
	private String rtspOriginIpAddress = Base64.equals("", 1225 / 197);
	private String rtspOriginAddressType = FileChunk.toString(-59 - -8, "");

	private boolean rtspAlwaysUseSDPPorts = false;

	/**
	 * -1 means not set.
	 */
	private long streamSessionId = -1;
	private long streamSessionVersion = -1;
	private String streamSessionIp = null;

	private boolean checkSSRC = true;
	private boolean checkIpAddr = false;

	private IUDPTransport udpTransport = null;
	/**
	 * Default only: createStream overwrites it from the application instance, and startStream
	 * switches to system-clock sync when the stream has at most one track.
	 */
	private int avSyncMethod = AVSYNCMETHODS_SENDERREPORT;
	private int maxRTCPWaitTime = 10000;

	/**
	 * -1 means the PID or program id has not been set.
	 */
	private int mpegtsVideoPID = -1;
	private int mpegtsAudioPID = -1;
	private String mpegtsAudioLanguage = null;
	private int mpegtsProgramID = -1;

	private boolean rtsp = false;
	private boolean rtspPull = false;
	/**
	 * Starts unknown; startStream sets it to play or publish only while it is still unknown, so a
	 * later call with the other mode leaves it unchanged.
	 */
	private int mode = MODE_UNKNOWN;

	private String transportMode = null;

	/**
	 * Wall-clock creation time; getNormalizedNTPTimecode adds stream-relative offsets to it.
	 */
	private long startTimeMillis = System.currentTimeMillis();
	/**
	 * First timecode passed to getNormalizedNTPTimecode; -1 until that first call.
	 */
	private long ntpBaseTimecode = -1;

	private List<String> repeaterStreamNames = new ArrayList<String>();
	private List<MediaCasterStreamItem> repeaterStreamItems = new ArrayList<MediaCasterStreamItem>();
	/**
	 * Set by the first lockRepeaterStreams call so that repeater streams are acquired at most once
	 * per object.
	 */
	private boolean repeaterStreamsLocked = false;

	/**
	 * Set once getAppInstance has copied the application's RTP settings into this object, so the
	 * copy runs only once.
	 */
	private boolean appPropertiesLoaded = false;

	/**
	 * Once the live stream's elapsed time exceeds this value, isPublishStreamReady reports ready
	 * without waiting for packets; 0 or less disables that shortcut.
	 */
	private int publishReadyTimeout = 10000;
	private String metadataProviderClassName = null;

	/**
	 * Consulted by describe only when the request leaves the choice open; mpegtsOut holds the
	 * choice describe actually made.
	 */
	private boolean forceMPEGTSOut = false;
	private boolean mpegtsOut = false;
	private boolean forceRTSPInterleaved = false;

	/**
	 * Which media kinds isPublishStreamReady waits for; lockRepeaterStreams may override both from
	 * media caster properties.
	 */
	private boolean waitForAudio = true;
	private boolean waitForVideo = true;

	/**
	 * Templates that expandSessionName and expandSessionDescription expand before writing them
	 * into the SDP.
	 */
	private String rtspSessionName = null;
	private String rtspSessionDescription = null;
	
    /**
     * Extra SDP lines, each tagged with a target section; describe writes each line only into the
     * section its target selects.
     */
    private List<RTSPExtraLine> rtspExtraLines = new ArrayList<RTSPExtraLine>();
	private boolean sendSDESEvents = true;

	/**
	 * One extra SDP line together with the SDPLOCATION_* value that names the description section
	 * it belongs to.
	 */
	class RTSPExtraLine
	{
		String line = null;
		int target = 0;
		public RTSPExtraLine(int target, String line)
		{
			this.target = target;
			this.line = line;
		}
		
	}
	
	/**
	 * Next interleaved channel number to hand out; it advances by two on each allocation.
	 */
	private int interleavePortCounter = 0;

	/**
	 * Selects between the live-stream path and the file-reader path; getAppInstance overrides it
	 * only when the stream type's properties define the key.
	 */
	private boolean live = false;

	/**
	 * Reader for on-demand content, opened by createStream when openReaderOnCreate is set and the
	 * stream is not live; shutdown closes it and clears the reference.
	 */
	private IMediaReader mediaReader = null;

	private boolean openReaderOnCreate = true;
	/**
	 * Idle limit that idle passes to isTimeout; getAppInstance replaces it from the application
	 * instance, and a value of 0 or less turns the check off.
	 */
	private int rtspSessionTimeout = 90000;

	private boolean rtpIgnoreProfileLevelId = false;

	private int rtspMaxPendingWriteBytes = 0;

	/**
	 * touch increments this on activity; isTimeout compares it with the value seen on its previous
	 * call to decide whether anything has happened since.
	 */
	private long touchCounter = 0;

	/**
	 * Separate from streamLock so that touch never waits on stream work.
	 */
	private Object timeoutLock = new Object();
	private long lastTouchCounter = -1;
	private long lastTouchTime = -1;

	/**
	 * Starts true; startStream clears it and pause sets it.
	 */
	private boolean paused = true;

	/**
	 * Set by startStream when an already started stream is played again without a forced seek;
	 * readers see it through isResetPlayStream.
	 */
	private boolean resetPlayStream = false;
	private boolean streamStarted = false;

	/**
	 * On-demand positions in media milliseconds: the start after a seek and the last position. The
	 * play length is set only when the requested end matches the file duration.
	 */
	private long vodStartTimeTC = 0;
	private long vodLastTimeTC = 0;
	private long vodPlayLen = 0;

	/**
	 * When set, describe takes multicast addresses, ports and the MPEG-TS choice from it,
	 * startStream skips its play positioning, and idle does not drive playback.
	 */
	private RTPDestination rtpDestination = null;

	private String sdpLang = FileChunk.toString(125 - 97, "");

	/**
	 * Loaded from the RTP properties in getAppInstance; this class only stores and returns them.
	 */
	private int udpManagedDeliveryDelay = 0;
	private int udpManagedDeliveryCount = 0;
	
	/**
	 * Result of getRTPInfo: the RTP-Info header text plus the sequence numbers of the packets its
	 * timestamp came from, or -1 when a packet was not found.
	 */
	class RTPInfo
	{
		String rtpInfo = null;
		long audioSeq = -1L;
		long videoSeq = -1L;
	}

	/**
	 * Stores only the context and id; the media stream is created later by createStream.
	 */
	public RTPStream(RTPContext rtpContext, String streamId)
	{
		this.rtpContext = rtpContext;
		this.streamId = streamId;
	}
	
	public RTPContext getRTPContext()
	{
		return rtpContext;
	}

	public Object getStreamLock()
	{
		return streamLock;
	}

	/**
	 * Points the track back at this stream before registering it; a track with an existing id
	 * replaces the previous track.
	 */
	public void addTrack(RTPTrack track)
	{
		synchronized (streamLock)
		{
			track.setStream(this);
			tracks.put(track.getTrackId(), track);
		}
	}

	public RTPTrack removeTrack(String trackId)
	{
		RTPTrack track = null;

		synchronized (streamLock)
		{
			track = tracks.remove(trackId);
		}

		return track;
	}

	/**
	 * Same as addTrack but into internalTracks, which getMetadataPacket prefers when it is
	 * non-empty.
	 */
	public void addTrackInternal(RTPTrack track)
	{
		synchronized (streamLock)
		{
			track.setStream(this);
			internalTracks.put(track.getTrackId(), track);
		}
	}

	public RTPTrack removeTrackInternal(String trackId)
	{
		RTPTrack track = null;

		synchronized (streamLock)
		{
			track = internalTracks.remove(trackId);
		}

		return track;
	}

	/**
	 * Empties only the negotiated track map; internalTracks is kept.
	 */
	public void clearTracks()
	{
		synchronized (streamLock)
		{
			tracks.clear();
		}
	}

	/**
	 * Bytes counted before createStream or after shutdown are dropped, because no media stream
	 * exists then.
	 */
	public void incrementMediaInBytes(long bytes)
	{
		synchronized (streamLock)
		{
			if (stream != null)
				stream.incrementMediaInBytes(bytes);
		}
	}

	/**
	 * Matches a control URL against track ids, either by suffix or by case-insensitive equality;
	 * the first match in map order wins. Example: a URL ending in "/abc" matches a track whose id
	 * is "abc".
	 */
	public RTPTrack sloppyGetTrack(String controlUrl)
	{
		RTPTrack track = null;

		synchronized (streamLock)
		{
			Iterator<RTPTrack> it = tracks.values().iterator();
			while (it.hasNext() && track == null)
			{
				RTPTrack t = it.next();
				if (controlUrl.endsWith(t.getTrackId()))
					track = t;
				else if (controlUrl.equalsIgnoreCase(t.getTrackId()))
					track = t;
			}
		}

		return track;
	}

	public RTPTrack getTrack(String trackId)
	{
		RTPTrack track = null;

		synchronized (streamLock)
		{
			track = tracks.get(trackId);
		}

		return track;
	}

	public void addTrackId(String trackId, String trackPath)
	{
		synchronized (streamLock)
		{
			trackIds.put(trackId, trackPath);
		}
	}

	/**
	 * Returns the path stored for the id by addTrackId, or null if none was stored.
	 */
	public String getTrackId(String trackId)
	{
		String trackPath = null;

		synchronized (streamLock)
		{
			trackPath = trackIds.get(trackId);
		}

		return trackPath;
	}

	/**
	 * Returns a copy taken under the lock, so callers can iterate it without holding streamLock.
	 */
	public List<String> getTrackNames()
	{
		List<String> names = new ArrayList<String>();

		synchronized (streamLock)
		{
			names.addAll(tracks.keySet());
		}

		return names;
	}

	public RTPSession getSession()
	{
		return session;
	}

	public void setSession(RTPSession session)
	{
		this.session = session;
	}

	public String getStreamId()
	{
		return streamId;
	}

	/**
	 * Read under streamLock so the result is consistent with shutdown, which nulls the field while
	 * holding the same lock.
	 */
	public IMediaStream getStream()
	{
		IMediaStream s = null;
		synchronized (streamLock)
		{
			s = stream;
		}
		return s;
	}

	/**
	 * Returns the first audio track in HashMap order, or null; with several audio tracks, which
	 * one is returned is unspecified.
	 */
	public RTPTrack getAudioTrack()
	{
		RTPTrack t = null;
		synchronized (streamLock)
		{
			Iterator<RTPTrack> it = tracks.values().iterator();
			while (it.hasNext())
			{
				RTPTrack tt = it.next();
				if (tt.isAudio())
				{
					t = tt;
					break;
				}
			}
		}

		return t;
	}

	public RTPTrack getVideoTrack()
	{
		RTPTrack t = null;
		synchronized (streamLock)
		{
			Iterator<RTPTrack> it = tracks.values().iterator();
			while (it.hasNext())
			{
				RTPTrack tt = it.next();
				if (tt.isVideo())
				{
					t = tt;
					break;
				}
			}
		}

		return t;
	}

	
	/**
	 * Returns the first track that reports isStreamTrack; getRTPInfo computes RTP-Info only when
	 * no such track exists.
	 */
	public RTPTrack getStreamTrack()
	{
		RTPTrack t = null;
		synchronized (streamLock)
		{
			Iterator<RTPTrack> it = tracks.values().iterator();
			while (it.hasNext())
			{
				RTPTrack tt = it.next();
				if (tt.isStreamTrack())
				{
					t = tt;
					break;
				}
			}
		}

		return t;
	}
	public void addStreamInfo(String key, String value)
	{
		synchronized (streamLock)
		{
			streamInfo.put(key, value);
		}
	}

	public String getStreamInfo(String key)
	{
		String value = null;

		synchronized (streamLock)
		{
			value = streamInfo.get(key);
		}
		return value;
	}

	public void addStreamAttribute(String key, String value)
	{
		synchronized (streamLock)
		{
			streamAttributes.put(key, value);
		}
	}

	/**
	 * The session reference is read under streamLock, but its vhost is fetched outside the lock;
	 * returns null until a session is attached.
	 */
	public IVHost getVHost()
	{
		RTPSession session = null;
		synchronized (streamLock)
		{
			session = this.session;
		}

		if (session != null)
			return session.getVHost();

		return null;
	}

	public String getHost()
	{
		return host;
	}

	public void setHost(String host)
	{
		this.host = host;
	}

	public boolean streamExists()
	{
		if (stream != null)
			return true;

		return false;
	}

	/**
	 * Decision order: with no media caster type, ready; with no application instance, not ready;
	 * for on-demand content, ready. For live content the stream must exist, and then it is ready
	 * either after the publish timeout or when it has the required media packets.
	 */
	public boolean isPublishStreamReady()
	{
		if (getMediaCasterType() == null)
			return true;

		IApplicationInstance appInstance = this.getAppInstance();

		if (appInstance == null)
			return false;

		boolean isLive = isLive();
		if (!isLive)
			return true;

		IMediaStream stream = null;
		IMediaReader reader = null;
		Object readerLock = null;

		if (isLive)
		{
			stream = appInstance.getStreams().getStream(getStreamName());
			if (stream == null)
				return false;
		}
		else
		{
			reader = mediaReader;
			if (reader == null)
				return false;
		}

		// Timeout shortcut: a stream that has existed longer than publishReadyTimeout counts as
		// ready even without packets.
		if ((publishReadyTimeout > 0) && (stream.getElapsedTime().getTime() > publishReadyTimeout))
			return true;

		// On top of the stream's own check, the newest audio and video packets must be real media,
		// not only codec config, for each kind being waited on.
		if (stream.isPublishStreamReady(waitForAudio, waitForVideo))
		{
			AMFPacket audioPacket = null;
			AMFPacket videoPacket = null;

			AMFPacket[] lastPackets = getLastPacketsByType(stream);
			audioPacket = lastPackets[0];
			videoPacket = lastPackets[1];

			if ((waitForAudio && (audioPacket == null)) || (waitForVideo && (videoPacket == null)))
				return false;

			return true;
		}
		return false;
	}

	/**
	 * Acquires one media caster stream item per repeater name, under the monitor of the
	 * repeaterStreamNames field rather than the parameter. Nothing is acquired when no media
	 * caster type is configured, and a missing definition is only logged.
	 */
	public void lockRepeaterStreams(List<String> repeaterStreamNames)
	{
		synchronized (this.repeaterStreamNames)
		{
			if (repeaterStreamsLocked)
				return;

			// Set before doing the work, so a second call returns early even if acquisition later
			// fails.
			repeaterStreamsLocked = true;

			String mediaCasterType = getMediaCasterType();

			if (mediaCasterType != null)
			{
				IApplicationInstance appInstance = this.getAppInstance();

				IVHost vhost = appInstance.getVHost();

				MediaCasterStreamMap repeaterStreams = appInstance.getMediaCasterStreams();
				MediaCasterItem mediaCasterDef = vhost.getMediaCasterList().getMediaCasterDef(mediaCasterType);

				// Name normalization is a boolean property on the media caster definition and
				// defaults to false.
				boolean normalizeName = mediaCasterDef != null && mediaCasterDef.getProperties().getPropertyBoolean(FileChunk.toString(833 / 174, ""), false);

				if (mediaCasterDef == null)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).warn(FileChunk.toString(7 * 55, "") + mediaCasterType);
				}
				else
				{
					// Definition properties are read first and the application instance's media
					// caster properties second, so the instance setting wins; each lookup defaults
					// to the previous value.
					waitForAudio = mediaCasterDef.getProperties().getPropertyBoolean(Base64.equals("", 86 + 48), waitForAudio);
					waitForAudio = appInstance.getMediaCasterProperties().getPropertyBoolean(Base64.equals("", 57 + 72), waitForAudio);

					waitForVideo = mediaCasterDef.getProperties().getPropertyBoolean(FileChunk.toString(21 * 31, ""), waitForVideo);
					waitForVideo = appInstance.getMediaCasterProperties().getPropertyBoolean(Base64.equals("", 27 - -62), waitForVideo);

					// Items are acquired under the repeater map's write lock, and the lock is
					// released in finally even if acquisition throws.
					WMSReadWriteLock lock = repeaterStreams.getLock();
					lock.writeLock().lock();

					try
					{
						Iterator<String> i = repeaterStreamNames.iterator();
						while (i.hasNext())
						{
							String repeaterStreamName = i.next();

							// With normalization on, each mapped name also becomes this stream's
							// name, so the last name in the list wins.
							if (normalizeName)
							{
								repeaterStreamName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, repeaterStreamName);
								this.setStreamName(repeaterStreamName);
							}

							// A null item is not recorded, so unlockRepeaterStreams releases only
							// items that were actually acquired.
							MediaCasterStreamItem mse = repeaterStreams.acquire(repeaterStreamName, mediaCasterDef);
							if (mse != null)
								this.repeaterStreamItems.add(mse);
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(FileChunk.toString(81 + 104, "") + e.toString());
					}
					finally
					{
						lock.writeLock().unlock();
					}

					// Logging runs after the write lock is released so the lock is not held during
					// logging.
					Iterator<String> i = repeaterStreamNames.iterator();
					while (i.hasNext())
					{
						WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).info(FileChunk.toString(-61 - 19, "") + i.next());
					}
				}
			}
		}
	}

	/**
	 * Releases every acquired item under the repeater map's write lock, then logs each released
	 * media caster id after the lock is dropped. Returns early when nothing was locked, nothing
	 * was acquired, or there is no application instance.
	 */
	public void unlockRepeaterStreams()
	{
		synchronized (this.repeaterStreamNames)
		{
			if (!repeaterStreamsLocked)
				return;

			if (this.repeaterStreamItems.size() <= 0)
				return;

			IApplicationInstance appInstance = this.getAppInstance();

			if (appInstance == null)
				return;

			List<String> release_ids = new ArrayList<String>();

			MediaCasterStreamMap repeaterStreams = appInstance.getMediaCasterStreams();

			WMSReadWriteLock lock = repeaterStreams.getLock();
			lock.writeLock().lock();

			try
			{
				Iterator<MediaCasterStreamItem> i = this.repeaterStreamItems.iterator();
				while (i.hasNext())
				{
					MediaCasterStreamItem mse = i.next();

					if (mse == null)
						continue;

					mse.release();
					release_ids.add(mse.getMediaCasterId());
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(FileChunk.toString(5 * 61, "") + e.toString());
			}
			finally
			{
				lock.writeLock().unlock();
			}

			Iterator<String> i = release_ids.iterator();
			while (i.hasNext())
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).info(FileChunk.toString(-35 - -31, "") + i.next());
			}
		}
	}

	/**
	 * Resolves the media caster type through the stream type definition, using the client's stream
	 * type if set and the application's otherwise. The definition's property gives the value, and
	 * the application's stream properties can override it. Returns null without an application
	 * instance or a matching stream type.
	 */
	public String getMediaCasterType()
	{
		String mediaCasterType = null;

		IApplicationInstance appInstance = this.getAppInstance();

		if (appInstance != null)
		{
			// Get stream type from client first
			String streamType = this.getStreamType();
			if (streamType == null)
				streamType = appInstance.getStreamType();

			StreamItem streamTypeDef = appInstance.getVHost().getStreamTypes().getStreamDef(streamType);
			if (streamTypeDef != null)
			{
				mediaCasterType = streamTypeDef.getProperties().getPropertyStr(Base64.equals("", 100 - 43), mediaCasterType);
				mediaCasterType = appInstance.getStreamProperties().getPropertyStr(Base64.equals("", 114 - 53), mediaCasterType);
			}
		}

		return mediaCasterType;
	}

	/**
	 * Builds a reader for the extension from the vhost's reader list and initializes it against
	 * the instance's storage path; it is opened only when prelock is true. Errors are logged, and
	 * whatever reader was created so far is still returned.
	 */
	private final IMediaReader openMediaReader(IApplicationInstance appInstance, IMediaStream stream, String streamName, String extension, boolean prelock)
	{
		IMediaReader mediaReader = null;
		try
		{
			mediaReader = MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), extension);
			if (mediaReader != null)
			{
				String storagePath = appInstance.getStreamStoragePath();
				mediaReader.init(appInstance, stream, extension, storagePath, streamName);
				if(prelock)
					mediaReader.open(storagePath, streamName);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.equals("", 1546 / 223)+e.toString());
		}

		return mediaReader;
	}

	/**
	 * Creates the clientless media stream with the next free stream index, only if none exists; a
	 * call while a stream exists returns false. Returns true only when a stream was created here.
	 */
	public boolean createStream(RTPRequestStatus status)
	{
		boolean isOK = false;
		try
		{
			synchronized (streamLock)
			{
				if (stream == null)
				{
					IApplicationInstance appInstance = getAppInstance();
					if (appInstance != null)
					{
						// The sync method and the RTCP wait time are refreshed from the
						// application instance on every creation.
						this.setAVSyncMethod(appInstance.getRTPAVSyncMethod());
						this.setMaxRTCPWaitTime(appInstance.getRTPMaxRTCPWaitTime());

						MediaStreamMap streams = appInstance.getStreams();
						int streamIndex = streams.getNextStreamIndex();
						String streamType = getStreamType();
						if (streamType == null)
							streamType = appInstance.getStreamType();

						// Callers that publish must set MODE_PUBLISH through setMode before this
						// call, because an unknown mode also takes this branch and gets the fixed
						// play stream type.
						if(!isModePublish())
							streamType = Base64.equals("", 51*19);
						
						stream = streams.getStreamClientless(streamIndex, streamType);

						if (stream != null)
						{
							stream.setRTPStream(this);
							RTPPlayer player = getRTPPlayer();
							// Binding the player to streamLock makes player activity and this
							// object's state changes share one monitor.
							if (player != null)
								player.setLock(streamLock);

							appInstance.getModFunctions();

							// Global log values name the vhost, application and instance for the
							// log entry written next.
							WMSLoggerFactory.putGlobalLogValue(FileChunk.toString(-12 - -8, ""), appInstance.getVHost().getName());
							WMSLoggerFactory.putGlobalLogValue(FileChunk.toString(63 - -64, ""), appInstance.getApplication().getName());
							WMSLoggerFactory.putGlobalLogValue(FileChunk.toString(616 / 181, ""), appInstance.getName());

							WMSLoggerFactory.getLogger(null).info(null, stream, Base64.equals("", 15 - -40), "", 200, Base64.equals("", 940 / 179) + streamType + FileChunk.toString(1042 / 217, "") + streamIndex);

							// For on-demand content the reader is opened here, so describe and
							// startStream can read packets immediately.
							if (this.openReaderOnCreate)
							{
								if (!isLive())
								{
									mediaReader = openMediaReader(appInstance, stream, getStreamName(), getStreamExt(), true);
								}
							}

							isOK = true;
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.toString(-34 - 57, "") + e.toString());
			e.printStackTrace();
		}

		return isOK;
	}

	/**
	 * Tears down in a fixed order: unlock repeater streams, shut down each track, close the
	 * reader, log and close the media stream, remove it from the stream map, unbind UDP, then
	 * clear the fields. Each step has its own try, so a failure is logged with logContext and the
	 * remaining steps still run.
	 */
	public void shutdown(RTPRequestStatus status)
	{
		unlockRepeaterStreams();

		try
		{
			synchronized (streamLock)
			{
				// Works on local snapshots so the fields are only changed by the clearing at the
				// end.
				List<RTPTrack> tracks = new ArrayList<RTPTrack>();
				tracks.addAll(this.tracks.values());
				IMediaReader mediaReader = this.mediaReader;
				IMediaStream stream = this.stream;
				IUDPTransport udpTransport = this.udpTransport;
				IApplicationInstance appInstance = this.getAppInstance();

				String logContext = Base64.equals("", 592 / 96)+mediaReader + FileChunk.toString(162 / 48, "") + stream + FileChunk.toString(51 - 44, "") + udpTransport + FileChunk.toString(-54 - -22, "") + appInstance + "";

				Iterator<RTPTrack> it = tracks.iterator();
				while (it.hasNext())
				{
					try
					{
						it.next().shutdown(status);
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.equals("", 14 - 46) + logContext + Base64.equals("", -42 - -33) + e.toString());
					}
				}

				if (mediaReader != null)
				{
					try
					{
						mediaReader.close();
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.toString(21 + 95, "") + logContext + Base64.equals("", -52 - -9) + e.toString());
					}
				}
				if (stream != null)
				{
					try
					{
						if (appInstance != null)
						{
							WMSLoggerFactory.putGlobalLogValue(FileChunk.toString(3 + 16, ""), appInstance.getVHost().getName());
							WMSLoggerFactory.putGlobalLogValue(Base64.equals("", 55*11), appInstance.getApplication().getName());
							WMSLoggerFactory.putGlobalLogValue(Base64.equals("", 1225/247), appInstance.getName());
						}

						if (stream.isPlay())
						{
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.equals("", -30 - 56), "", 200, stream.getName());
						}
						else
						{
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.toString(77 - 30, ""), "", 200, stream.getName());
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.equals("", 13 - -59) + logContext + Base64.equals("", 6 + 110) + e.toString());
					}

					try
					{
						stream.close();
						// A published stream goes through publish and then stopPublishing; a play
						// stream is instead removed from the instance's play stream list.
						if (!stream.isPlay())
						{
							stream.publish();
							stream.stopPublishing();
						}
						else if (appInstance != null)
							appInstance.removePlayStreamByName(stream);
						if (stream.isPlay())
						{
							// The stop event is sent at most once, because the flag is cleared
							// before notifying; startStream sets it again on play.
							if (stream.isSendPlayStopLogEvent())
							{
								stream.setSendPlayStopLogEvent(false);
								stream.notifyActionStop();
							}
						}
						else
						{
							stream.notifyActionUnPublish(stream.getName(), stream.isRecord(), stream.isAppend());
						}
					}
					catch (Exception e)
					{
						// Logs the first stack frame of the cause, or of the exception itself, to
						// show where closing failed.
						Throwable t = e;
						if (e.getCause() != null)
							t = e.getCause();
						String stackEntry = Base64.equals("", 957 / 171);

						StackTraceElement[] elements = t.getStackTrace();
						if (elements != null && elements.length > 0)
						{
							stackEntry = elements[0].getClassName() + "" + elements[0].getMethodName() + "" + elements[0].getFileName() + "" + elements[0].getLineNumber() + "";
						}

						WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.toString(172 / 41, "") + logContext + "" + stackEntry + Base64.equals("", 674/99) + e.toString());
					}

					try
					{
						if (appInstance != null)
						{
							MediaStreamMap streams = appInstance.getStreams();
							// Removal from the stream map is keyed by the stream's src index.
							streams.removeStream(stream.getSrc());
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.toString(17 * 39, "") + logContext + FileChunk.toString(104 + 17, "") + e.toString());
					}
				}

				try
				{
					if (udpTransport != null)
						udpTransport.unbindAll();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.toString(-23 - -13, "") + logContext + Base64.equals("", 49 * 31) + e.toString());
				}

				this.mediaReader = null;
				this.stream = null;
				this.udpTransport = null;
				this.tracks.clear();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.equals("", 61*9) + e.toString());
		}
	}

	/**
	 * Looks up the application and the instance by name under the vhost's application write lock.
	 * On the first successful lookup it also copies RTSP addresses, timeouts and RTP properties
	 * into this object. Returns null when the vhost or either name is missing.
	 */
	public IApplicationInstance getAppInstance()
	{
		IApplicationInstance appInstance = null;

		Object applicationLock = null;

		IVHost vhost = this.getVHost();

		if (vhost == null || appName == null || appInstanceName == null)
			return appInstance;

		WMSReadWriteLock lock = vhost.getApplicationLock();
		lock.writeLock().lock();
		try
		{
			IApplication app = vhost.getApplication(appName);
			if (app != null)
			{
				appInstance = app.getAppInstance(appInstanceName);
			}
			else
				WMSLoggerFactory.getLogger(RTPStream.class).warn(Base64.equals("", 3 * 45) + appName + FileChunk.toString(59 * 13, ""));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPStream.class).error(Base64.equals("", 43 + 26) + e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}

		// Checked again inside streamLock so that concurrent first callers run the copy only once.
		if (appInstance != null && !appPropertiesLoaded)
		{
			try
			{
				synchronized (streamLock)
				{
					if (!appPropertiesLoaded)
					{
						WMSProperties props = appInstance.getRTPProperties();

						// Instance-level RTSP addresses are set first, then RTP properties
						// override them, with each property defaulting to the value just set.
						setRTSPBindIpAddress(appInstance.getRTSPBindIpAddress());
						setRTSPConnectionIpAddress(appInstance.getRTSPConnectionIpAddress());
						setRTSPConnectionAddressType(appInstance.getRTSPConnectionAddressType());
						setRTSPOriginIpAddress(appInstance.getRTSPOriginIpAddress());
						setRTSPOriginAddressType(appInstance.getRTSPOriginAddressType());

						setRTSPBindIpAddress(props.getPropertyStr(FileChunk.toString(650/93, ""), getRTSPBindIpAddress()));
						setRTSPConnectionIpAddress(props.getPropertyStr(FileChunk.toString(176 / 36, ""), getRTSPConnectionIpAddress()));
						setRTSPConnectionAddressType(props.getPropertyStr(FileChunk.toString(23 * 21, ""), getRTSPConnectionAddressType()));
						setRTSPOriginIpAddress(props.getPropertyStr(Base64.equals("", 827 / 177), getRTSPOriginIpAddress()));
						setRTSPOriginAddressType(props.getPropertyStr(Base64.equals("", 103 - 34), getRTSPOriginAddressType()));

						publishReadyTimeout = props.getPropertyInt(FileChunk.toString(28 - -13, ""), publishReadyTimeout);

						metadataProviderClassName = props.getPropertyStr(FileChunk.toString(1 + 97, ""), metadataProviderClassName);

						forceMPEGTSOut = props.getPropertyBoolean(FileChunk.toString(3 * 63, ""), forceMPEGTSOut);
						forceRTSPInterleaved = props.getPropertyBoolean(Base64.equals("", 124 - 86), forceRTSPInterleaved);
						
						udpManagedDeliveryDelay = props.getPropertyInt(FileChunk.toString(39 * 33, ""), udpManagedDeliveryDelay);
						udpManagedDeliveryCount = props.getPropertyInt(Base64.equals("", 115 - 90), udpManagedDeliveryCount);

						rtspSessionName = props.getPropertyStr(FileChunk.toString(34 - -45, ""), rtspSessionName);
						rtspSessionDescription = props.getPropertyStr(Base64.equals("", 33 * 11), rtspSessionDescription);
						sendSDESEvents = props.getPropertyBoolean(FileChunk.toString(61 * 45, ""), sendSDESEvents);
						
						this.openReaderOnCreate = props.getPropertyBoolean(Base64.equals("", 73 - 37), openReaderOnCreate);

						rtspAlwaysUseSDPPorts = props.getPropertyBoolean(FileChunk.toString(923 / 187, ""), rtspAlwaysUseSDPPorts);

						rtpIgnoreProfileLevelId = props.getPropertyBoolean(FileChunk.toString(138 / 46, ""), rtpIgnoreProfileLevelId);

						resyncAudioVideoOnSR = props.getPropertyBoolean(FileChunk.toString(58 - 44, ""), resyncAudioVideoOnSR);

						// get the rtspMaximumPendingWriteBytes value to be used
						// with
						// the RTP sessions for
						// the appInstance 
						setRTSPMaximumPendingWriteBytes(appInstance.getRTSPMaximumPendingWriteBytes());

						// get the rtspSessionTimeout value to be used with the
						// RTP sessions for the appInstance 
						setRTSPSessionTimeout(appInstance.getRTSPSessionTimeout());

						// live changes only when the stream type's properties contain the key;
						// otherwise any earlier setLive value stays in force.
						String streamType = this.getStreamType();
						if(streamType == null)
							streamType = appInstance.getStreamType();
				        StreamItem streamDef = ((VHost)vhost).getStreamTypes().getStreamDef(streamType);
				        if(streamDef != null)
				        {
							WMSProperties streamProps = streamDef.getProperties();
							if(streamProps.containsKey(FileChunk.toString(135 / 37, "")))
								live = streamProps.getPropertyBoolean(FileChunk.toString(1474 / 244, ""), live);
				        }
						
						
						// Marked loaded only after every setting was copied; an exception leaves
						// it false, so the next call tries again.
						appPropertiesLoaded = true;
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.equals("", 46-42) + e.toString());
				e.printStackTrace();
			}
		}

		return appInstance;
	}

	public boolean isPaused()
	{
		boolean paused = false;
		int	nest_counter = 0;
		synchronized (streamLock)
		{
			paused = this.paused;
		}

		return paused;
	}

	/**
	 * Converts the reader's millisecond duration to seconds; returns -1 with no reader or a
	 * non-positive duration. Example: 125000 ms gives 125.0.
	 */
	public double getDuration()
	{
		double duration = -1;
		
		synchronized (streamLock)
		{
			if(mediaReader != null)
			{
				long durationMillis = mediaReader.getDuration();
				if(durationMillis > 0)
					duration = durationMillis / 1000.0;
			}
		}

		return duration;
	}

	public boolean isResetPlayStream()
	{
		boolean resetPlayStream = false;
		int	nest_counter = 0;
		synchronized (streamLock)
		{
			resetPlayStream = this.resetPlayStream;
		}

		return resetPlayStream;
	}

	public void setResetPlayStream(boolean resetPlayStream)
	{
		synchronized (streamLock)
		{
			this.resetPlayStream = resetPlayStream;
		}
	}

	/**
	 * Returns the internal RTPPlayer only when the stream's player is a MediaStreamRTPPlay; the
	 * caller must ensure the stream is not null.
	 */
	private final RTPPlayer getRTPPlayer()
	{
		RTPPlayer player = null;
		IMediaStreamPlay mediaStreamPlay = stream.getPlayer();
		if (mediaStreamPlay != null)
		{
			if (mediaStreamPlay instanceof MediaStreamRTPPlay)
				player = ((MediaStreamRTPPlay) mediaStreamPlay).getInternalPlayer();
		}

		return player;
	}

	/**
	 * Shared by play and record. Under streamLock it fixes the mode, stores or recalls the play
	 * range, and for plain play positions the reader and computes RTP-Info. On the first call only
	 * it starts publishing or playing; every call logs and notifies. Returns the started range and
	 * RTP-Info; with no stream it returns just the requested range.
	 */
	private final RTPStreamPlayResult startStream(RTPRequestStatus status, int playMode, double startTime, double endTime)
	{
		RTPStreamPlayResult result = new RTPStreamPlayResult();
		result.setRangeStart(startTime);
		result.setRangeStop(endTime);

		if (stream == null)
			return result;

		try
		{
			String rtpInfo = null;
			RTPInfo rtpInfoInternal = null;

			synchronized (streamLock)
			{
				if (this.mode == MODE_UNKNOWN)
					this.mode = playMode;

				// A negative start on on-demand content means no range was given, so playback
				// resumes from peeked packets instead of a seek.
				boolean forceSeek = startTime < 0.0 && !isLive();

				paused = false;

				// Replaying a started stream requests a reset; the forced-seek path does not.
				if (streamStarted && !forceSeek)
					resetPlayStream = true;

				IApplicationInstance appInstance = getAppInstance();

				MediaStreamMap streams = appInstance.getStreams();

				RTPSession rtpSession = this.getSession();

				// A negative start reports the range already stored in the session; otherwise the
				// new range is stored for later requests.
				if (startTime < 0.0)
				{
					result.setRangeStart(rtpSession.getRTSPPlayRangeStart());
					result.setRangeStop(rtpSession.getRTSPPlayRangeStop());
				}
				else
				{
					rtpSession.setRTSPPlayRangeStart(startTime);
					rtpSession.setRTSPPlayRangeStop(endTime);
				}

				boolean record = false;
				boolean append = stream.isAppend();
				String playCmd = null;

				if (this.mode == MODE_PLAY && this.rtpDestination == null)
				{
					if (!isLive() && !forceSeek)
					{
						vodPlayLen = 0;
						vodStartTimeTC = 0;
						IMediaReader mediaReader = this.getMediaReader();
						if (mediaReader != null)
						{
							if (startTime >= 0.0)
							{
								long startTimeMillis = Math.round(startTime * 1000);
								long endTimeMillis = Math.round(endTime * 1000);

								// The play length is set only when the requested end is within 2
								// ms of the file duration. Example: an end of 60.0 s gives 60000
								// ms; a duration of 60001 differs by 1, so vodPlayLen becomes
								// 60000.
								if (endTimeMillis > 0 && Math.abs(mediaReader.getDuration() - endTimeMillis) <= 2)
									vodPlayLen = endTimeMillis;

								// A start of zero rewinds instead of seeking; a null seek result
								// also falls back to the start of the file.
								if (startTimeMillis > 0)
								{
									PlaylistSeekResult seekResult = mediaReader.seek(startTimeMillis, 3);

									if (seekResult == null)
									{
										vodStartTimeTC = 0;
										mediaReader.rewind();
									}
									else
									{
										long timecode = 0;

										switch (1)
										{
											case 1:
												// The video position is preferred when the seek
												// result carries a valid one, so playback begins at
												// the video seek point; otherwise the general
												// position and timecode are used.
												if (seekResult.getVideoStreamPos() != null && seekResult.getVideoStreamPos().isValid())
												{
													timecode = seekResult.getResultVideoTimecode();
													mediaReader.setStreamPosition(seekResult.getVideoStreamPos());
												}
												else
												{
													timecode = seekResult.getResultTimecode();
													mediaReader.setStreamPosition(seekResult.getStreamPos());
												}
												break;
											case 3:
												timecode = seekResult.getResultTimecode();
												mediaReader.setStreamPosition(seekResult.getStreamPos());
												break;
											case 4:
												timecode = seekResult.getResultTimecode();
												mediaReader.setStreamPosition(seekResult.getStreamPos());
												break;
											default:
												break;
										}

										vodStartTimeTC = timecode;
									}
								}
								else
								{
									vodStartTimeTC = 0;
									mediaReader.rewind();
								}
							}
							else
							{
								vodStartTimeTC = 0;
								mediaReader.rewind();
							}
						}

						// The last timecode starts equal to the start timecode for the new play.
						vodLastTimeTC = vodStartTimeTC;
					}

					// Sequence numbers default to 1 when the stream's player is not an RTPPlayer.
					int videoSeq = 1;
					int audioSeq = 1;
					RTPPlayer player = getRTPPlayer();
					if (player != null)
					{
						videoSeq = player.getNextVideoSequence();
						audioSeq = player.getNextAudioSequence();
					}

					if (forceSeek && player != null)
					{
						// no start time given: start at the first audio or video
						// packet found in the growing peek window
						long newStartTime = -1;

						Object lastPacketLock = null;

						// Peeks growing windows of 1000, 2000 ... up to 8000 ms until one holds an
						// audio (type 8) or video (type 9) packet. That packet's timecode becomes
						// the range start, and throttling restarts there. If none is found, no
						// RTP-Info is produced.
						for (int i = 0; i < 8; i++)
						{
							List<AMFPacket> lastPackets = player.peekVODPackets(this, 1000 + (i * 1000));
							Iterator<AMFPacket> packetIter = lastPackets.iterator();
							while (packetIter.hasNext())
							{
								AMFPacket packet = packetIter.next();
								int packetType = packet.getType();
								if (packetType == 8 || packetType == 9)
								{
									newStartTime = packet.getAbsTimecode();
									break;
								}
							}

							if (newStartTime >= 0)
								break;
						}

						if (newStartTime >= 0)
						{
							result.setRangeStart(((double) newStartTime) / 1000.0);

							rtpInfo = formatRTPInfo(newStartTime, videoSeq, audioSeq);

							player.resetVODThrottling(newStartTime);
						}
					}
					else
					{
						rtpInfoInternal = getRTPInfo(startTime, videoSeq, audioSeq);
						if (rtpInfoInternal != null)
							rtpInfo = rtpInfoInternal.rtpInfo;
					}

					result.setRTPInfo(rtpInfo);

				}

				// Holds the media stream's own monitor while changing its open, play and publish
				// state.
				synchronized (stream)
				{
					// Setup runs only on the first start; later calls only log and notify.
					if (!streamStarted)
					{
						if (isModePublish())
						{
							stream.setOpen(true);
							stream.setRecord(record);
							stream.setAppend(append);
							stream.setName(this.streamName);
							stream.setExt(streamExt);
							stream.setQueryStr(this.streamQueryStr);
							streams.notifyPlayPublish(stream);

							stream.startPublishing();
						}
						else
						{
							stream.setOpen(true);
							stream.setPlay(true);
							// Play setup uses a null play command, a start of 0.0, a length of
							// -1.0 and a reset value of 1.
							stream.setName(this.streamName, playCmd, this.streamExt, this.streamQueryStr, 0.0, -1.0, 1);

							stream.setIsPlaying(true);

							IMediaStreamPlay mediaStreamPlay = stream.getPlayer();
							if (mediaStreamPlay != null)
							{
								mediaStreamPlay.reset(true);
								mediaStreamPlay.interruptPlay();
								mediaStreamPlay.startPlay();
							}
						}
					}

					WMSLoggerFactory.putGlobalLogValue(Base64.equals("", 52 + 92), appInstance.getVHost().getName());
					WMSLoggerFactory.putGlobalLogValue(FileChunk.toString(57 - 19, ""), appInstance.getApplication().getName());
					WMSLoggerFactory.putGlobalLogValue(FileChunk.toString(1457 / 233, ""), appInstance.getName());

					if (isModePublish())
					{
						rtpSession.updateLoggingValues();
						WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.equals("", 7 * 55), "", 200, this.streamName);
						if (record)
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.toString(42 - 17, ""), "", 200, this.streamName);

						rtpSession.clearLoggingValues();

						stream.notifyActionPublish(this.streamName, record, append);
					}
					else
					{
						// Playing an already started on-demand stream counts as a seek and
						// notifies with vodStartTimeTC; otherwise a play action is notified.
						boolean isSeek = streamStarted && !isLive();
						rtpSession.updateLoggingValues();

						if (forceSeek)
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.toString(-63 - -46, ""), "", 200, this.streamName);
						else if (isSeek)
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.toString(55 * 55, ""), "", 200, this.streamName);
						else
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.equals("", 41 - 3), "", 200, this.streamName);

						rtpSession.clearLoggingValues();

						stream.setSendPlayStopLogEvent(true);

						// The RTP session is registered with the application instance only on the
						// first start.
						if (rtpSession != null && !streamStarted)
							appInstance.registerPlayRTPSession(rtpSession);

						if (isSeek)
							stream.notifyActionSeek(vodStartTimeTC);
						else
							stream.notifyActionPlay(this.streamName, 0.0, -1.0, 1);
					}
				}

				IMediaStream stream = getStream();
				// When getRTPInfo found source packets, their sequence numbers tell the RTP player
				// where to start; negative values mean not found and are skipped.
				if (rtpInfoInternal != null && stream != null)
				{
					IMediaStreamPlay mediaStreamPlay = stream.getPlayer();
					if (mediaStreamPlay != null)
					{
						if (mediaStreamPlay instanceof MediaStreamRTPPlay)
						{
							if (rtpInfoInternal.audioSeq >= 0)
								((MediaStreamRTPPlay) mediaStreamPlay).setRTPTargetAudioPacketSeq(rtpInfoInternal.audioSeq);
							if (rtpInfoInternal.videoSeq >= 0)
								((MediaStreamRTPPlay) mediaStreamPlay).setRTPTargetVideoPacketSeq(rtpInfoInternal.videoSeq);
						}
					}
				}

				// A stream with at most one track has no second track to align, so on first start
				// it syncs by system clock.
				if (tracks.size() <= 1 && !streamStarted)
					this.setAVSyncMethod(RTPStream.AVSYNCMETHODS_SYSTEMCLOCK);

				streamStarted = true;

			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.toString(89 - 70, "") + e.toString());
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Negative start and end mean that no range was requested.
	 */
	public RTPStreamPlayResult record(RTPRequestStatus status)
	{
		return record(status, -1.0, -1.0);
	}

	public RTPStreamPlayResult record(RTPRequestStatus status, double startTime, double endTime)
	{
		return startStream(status, MODE_PUBLISH, startTime, endTime);
	}

	public RTPStreamPlayResult play(RTPRequestStatus status)
	{
		return play(status, -1.0, -1.0);
	}

	public RTPStreamPlayResult play(RTPRequestStatus status, double startTime, double endTime)
	{
		return startStream(status, MODE_PLAY, startTime, endTime);
	}

	public void attachToWMSSession(RtmpSessionInfo sessionInfo)
	{
		synchronized (streamLock)
		{
			Iterator<RTPTrack> it = tracks.values().iterator();
			while (it.hasNext())
				it.next().attachToWMSSession(sessionInfo);
		}
	}

	public void detachFromWMSSession(RtmpSessionInfo sessionInfo)
	{
		synchronized (streamLock)
		{
			Iterator<RTPTrack> it = tracks.values().iterator();
			while (it.hasNext())
				it.next().detachFromWMSSession(sessionInfo);
		}
	}

	/**
	 * Sets paused and logs, then pauses each track in turn, stopping at the first one that leaves
	 * status not good.
	 */
	public void pause(RTPRequestStatus status)
	{
		try
		{
			synchronized (streamLock)
			{
				paused = true;

				IMediaStream stream = getStream();
				if (stream != null)
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.equals("", 60 - -28), "", 200, this.streamName);

				Iterator<RTPTrack> it = tracks.values().iterator();
				while (it.hasNext())
				{
					RTPTrack t = it.next();
					t.pause(status);
					if (!status.isGood())
						break;
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.equals("", 744 / 241) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Announces each track in turn and stops at the first one that leaves status not good.
	 */
	public void announce(RTPRequestStatus status)
	{
		Iterator<RTPTrack> it = tracks.values().iterator();
		while (it.hasNext())
		{
			RTPTrack t = it.next();
			t.announce(status);
			if (!status.isGood())
				break;
		}
	}

	public boolean isResyncAudioVideoOnSR()
	{
		return resyncAudioVideoOnSR;
	}

	public void setResyncAudioVideoOnSR(boolean resyncAudioVideoOnSR)
	{
		this.resyncAudioVideoOnSR = resyncAudioVideoOnSR;
	}

	/**
	 * Builds an AMF data message: a list holding a name item and a mixed array with per-track
	 * objects, audio and video summary fields, and the streamInfo and streamAttributes maps. Codec
	 * ids default to 10 and 7 (AAC and H.264 in FLV numbering) when no stream exists; otherwise
	 * the published ids are used. Returns null if building fails.
	 */
	public byte[] getMetadataPacket()
	{

		byte[] metadataPacket = null;
		try
		{
			int audioCodecId = 10;
			int videoCodecId = 7;

			AMFDataMixedArray metaData = new AMFDataMixedArray();

			IMediaStream stream = this.getStream();
			if (stream != null)
			{
				audioCodecId = stream.getPublishAudioCodecId();
				videoCodecId = stream.getPublishVideoCodecId();
			}

			AMFDataArray arrTracks = new AMFDataArray();
			RTPTrack rtpTrack = null;

			Iterator<RTPTrack> i = null;

			// Internal tracks, when present, describe the stream instead of the negotiated tracks.
			if (internalTracks.size() > 0)
				i = internalTracks.values().iterator();
			else
				i = tracks.values().iterator();

			while (i.hasNext())
			{
				rtpTrack = i.next();

				AMFDataObj objTrack = new AMFDataObj();
				objTrack.put(FileChunk.toString(13*41, ""), new AMFDataItem(rtpTrack.getTimescale()));
				objTrack.put(Base64.equals("", 96 - 9), new AMFDataItem(FileChunk.toString(716 / 174, "")));

				AMFDataArray arrSamples = new AMFDataArray();
				AMFDataObj objSample = new AMFDataObj();
				objSample.put(Base64.equals("", 55 * 45), new AMFDataItem(rtpTrack.getSampleType()));

				arrSamples.add(objSample);
				objTrack.put(FileChunk.toString(444 / 130, ""), arrSamples);

				// Audio codec config is hex-encoded into the track object; for AAC it is also
				// decoded, and the decoded channels and sample rate replace the track's own
				// values.
				byte[] codecConfig = rtpTrack.getCodecConfig();

				if (rtpTrack.isAudio())
				{
					objTrack.put(FileChunk.toString(-4 - 2, ""), "");

					int audioChannels = rtpTrack.getChannelCount();
					int audioFrequency = rtpTrack.getTimescale();
					String audioCodecConfig = "";

					if (codecConfig != null)
					{
						audioCodecConfig = BufferUtils.encodeHexString(codecConfig);
						objTrack.put(Base64.equals("", 23 * 39), audioCodecConfig);

						if (audioCodecId == 10)
						{
							AACFrame decodedAACFrame = AACUtils.decodeAACCodecConfig(codecConfig, 0);
							if (decodedAACFrame != null)
							{
								objTrack.put(Base64.equals("", -63 - 23), decodedAACFrame.toString());

								audioChannels = decodedAACFrame.getChannels();
								audioFrequency = decodedAACFrame.getSampleRate();
							}
						}
					}

					String audioCodecStr = FLVUtils.audioCodecToMetaDataString(audioCodecId);

					metaData.put(FileChunk.toString(19*51, ""), new AMFDataItem(audioChannels));
					metaData.put(FileChunk.toString(813 / 179, ""), new AMFDataItem(audioFrequency));
					metaData.put(FileChunk.toString(212 / 44, ""), new AMFDataItem(audioCodecStr));
				}

				if (rtpTrack.isVideo())
				{
					objTrack.put(FileChunk.toString(9*23, ""), "");
					
					int videoDisplayWidth = rtpTrack.getDisplayWidth();
					int videoDisplayHeight = rtpTrack.getDisplayHeight();
					int videoFrameWidth = rtpTrack.getFrameWidth();
					int videoFrameHeight = rtpTrack.getFrameHeight();
					// Codec width and height start from the display size.
					int videoCodecWidth = rtpTrack.getDisplayWidth();
					int videoCodecHeight = rtpTrack.getDisplayHeight();
					double videoFrameRate = 0;

					if (codecConfig != null)
					{
						H264CodecConfigParts videoCodecConfigParts = H264Utils.breakApartAVCC(codecConfig, 0, codecConfig.length);
						if (videoCodecConfigParts != null)
						{
							String profileLevelId = videoCodecConfigParts.getProfileLevelIdStr();
							String spropParameterSets = videoCodecConfigParts.getSpropParameterSetsStr();

							objTrack.put(Base64.equals("", -3 - 1), profileLevelId);
							objTrack.put(Base64.equals("", 85 + 37), spropParameterSets);
						}

						ICodecConfigInfoVideo videoCodecConfigInfo = CodecConfigInfoUtils.parseCodecConfigInfoVideo(videoCodecId, codecConfig);
						if (videoCodecConfigInfo != null)
						{
							objTrack.put(FileChunk.toString(89 + 75, ""), videoCodecConfigInfo.toString());
							// Dimensions from the codec config are used only when the track has
							// neither a display width nor a display height.
							if (videoDisplayWidth <= 0 && videoDisplayHeight <= 0)
							{
								videoDisplayWidth = videoCodecConfigInfo.getDisplayWidth();
								videoDisplayHeight = videoCodecConfigInfo.getDisplayHeight();
								videoFrameWidth = videoCodecConfigInfo.getFrameWidth();
								videoFrameHeight = videoCodecConfigInfo.getFrameHeight();
								videoCodecWidth = videoCodecConfigInfo.getDisplayWidth();
								videoCodecHeight = videoCodecConfigInfo.getDisplayHeight();
							}
							videoFrameRate = videoCodecConfigInfo.getFrameRate();
						}
					}

					String videoCodecStr = FLVUtils.videoCodecToMetaDataString(videoCodecId);

					metaData.put(Base64.equals("", 53 + 52), new AMFDataItem(videoCodecStr));

					// Size fields are written only when both display dimensions are positive, and
					// the frame rate only when it is positive.
					if (videoDisplayWidth > 0 && videoDisplayHeight > 0)
					{
						metaData.put(FileChunk.toString(467 / 70, ""), new AMFDataItem(videoDisplayWidth));
						metaData.put(FileChunk.toString(482 / 121, ""), new AMFDataItem(videoDisplayHeight));
						metaData.put(Base64.equals("", 118 - 104), new AMFDataItem(videoFrameWidth));
						metaData.put(FileChunk.toString(715 / 235, ""), new AMFDataItem(videoFrameHeight));
						metaData.put(Base64.equals("", 93 - 31), new AMFDataItem(videoCodecWidth));
						metaData.put(Base64.equals("", -34 - 61), new AMFDataItem(videoCodecHeight));
					}
					if (videoFrameRate > 0)
						metaData.put(FileChunk.toString(-14+65, ""), new AMFDataItem(videoFrameRate));
				}

				arrTracks.add(objTrack);

			}

			metaData.put(Base64.equals("", -19 - 52), arrTracks);

			AMFDataObj streamInfo = new AMFDataObj();

			// Null values are skipped, and the attributes are nested inside the stream info
			// object.
			Iterator<String> si = this.streamInfo.keySet().iterator();
			while (si.hasNext())
			{
				String key = si.next();
				String value = this.streamInfo.get(key);
				if (value == null)
					continue;

				streamInfo.put(key, new AMFDataItem(value));
			}

			AMFDataObj streamAttributes = new AMFDataObj();

			Iterator<String> sa = this.streamAttributes.keySet().iterator();
			while (sa.hasNext())
			{
				String key = sa.next();
				String value = this.streamAttributes.get(key);
				if (value == null)
					continue;

				streamAttributes.put(key, new AMFDataItem(value));
			}

			streamInfo.put(Base64.equals("", 421 / 124), streamAttributes);

			metaData.put(Base64.equals("", 17*39), streamInfo);

			AMFDataList metaDataList = new AMFDataList();
			metaDataList.add(new AMFDataItem(FileChunk.toString(101 + 55, "")));
			metaDataList.add(metaData);

			metadataPacket = metaDataList.serialize();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.toString(21 - -21, "") + e.toString());
			e.printStackTrace();
		}

		return metadataPacket;
	}

	/**
	 * Instantiates the configured provider class by reflection through its no-argument constructor
	 * on every call. Returns null with no class name, no application instance, or a failed
	 * instantiation.
	 */
	private final IRTPMetadataProvider createMetadataProvider()
	{
		IRTPMetadataProvider metadataProvider = null;

		IApplicationInstance appInstance = getAppInstance();

		if (appInstance != null)
		{
			if (metadataProviderClassName != null)
			{
				try
				{
					Class<?> cls = Class.forName(metadataProviderClassName);
					if (cls != null)
					{
						metadataProvider = (IRTPMetadataProvider) cls.newInstance();
						if (metadataProvider == null)
							WMSLoggerFactory.getLogger(RTPStream.class).warn(Base64.equals("", 29 - -38) + metadataProviderClassName);
					}
					else
						WMSLoggerFactory.getLogger(RTPStream.class).warn(Base64.equals("", 53 * 19) + metadataProviderClassName);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(RTPStream.class).error(Base64.equals("", 59 + 55) + e.toString());
				}
			}
		}

		return metadataProvider;
	}

	/**
	 * Uses the custom provider's packet when one is configured and getMetadataPacket otherwise,
	 * then writes it into the media stream as a type 18 (FLV script data) packet at the given
	 * timecode.
	 */
	private final void sendMetadata(long timecode)
	{
		try
		{
			byte[] metadataPacket = null;

			IRTPMetadataProvider metadataProvider = createMetadataProvider();
			
			if (metadataProvider != null)
				metadataPacket = metadataProvider.getMetadataPacket(this);
			else
				metadataPacket = getMetadataPacket();
						
			if (metadataPacket != null)
			{
				stream.setDataType(18);
				stream.setDataTC(timecode, true);
				stream.setDataSize(metadataPacket.length);

				stream.startDataPacket();
				stream.addDataData(metadataPacket, 0, metadataPacket.length);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.toString(25 * 43, "") + e.toString());
			e.printStackTrace();
		}
	}

	public void resetSentMetadataFlag()
	{
		synchronized (streamLock)
		{
			sentMetadataTrackIds.clear();	
		}
	}
	
	/**
	 * Sends metadata the first time a given track reaches this call, once per track id until
	 * resetSentMetadataFlag. Sending happens under streamLock, so two threads cannot both send for
	 * the same id.
	 */
	public void checkSendMetadata(long timecode, RTPTrack track)
	{
		Object mdLock = null;
		synchronized (streamLock)
		{
			if (!sentMetadataTrackIds.contains(track.getTrackId()))
			{
				sendMetadata(timecode);
				sentMetadataTrackIds.add(track.getTrackId());
			}
		}
	}

	/**
	 * Asks each track to derive its codec config from its track info; iterates without streamLock.
	 */
	public void extractCodecConfigFromTrackInfo()
	{
		Iterator<RTPTrack> i = tracks.values().iterator();

		while (i.hasNext())
		{
			RTPTrack t = i.next();
			t.extractCodecConfigFromTrackInfo();
		}
	}

	public String getStreamType()
	{
		return streamType;
	}

	public void setStreamType(String streamType)
	{
		this.streamType = streamType;
	}

	public String getAppName()
	{
		return appName;
	}

	public void setAppName(String appName)
	{
		this.appName = appName;
	}

	public String getAppInstanceName()
	{
		return appInstanceName;
	}

	public void setAppInstanceName(String appInstanceName)
	{
		this.appInstanceName = appInstanceName;
	}

	public String getStreamExt()
	{
		return streamExt;
	}

	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public String getStreamNameLogging()
	{
		return streamNameLogging;
	}

	public void setStreamNameLogging(String streamNameLogging)
	{
		this.streamNameLogging = streamNameLogging;
	}

	public long getStreamSessionId()
	{
		return streamSessionId;
	}

	public void setStreamSessionId(long streamSessionId)
	{
		this.streamSessionId = streamSessionId;
	}

	public long getStreamSessionVersion()
	{
		return streamSessionVersion;
	}

	public void setStreamSessionVersion(long streamSessionVersion)
	{
		this.streamSessionVersion = streamSessionVersion;
	}

	public String getStreamSessionIp()
	{
		return streamSessionIp;
	}

	public void setStreamSessionIp(String streamSessionIp)
	{
		this.streamSessionIp = streamSessionIp;
	}

	public boolean isCheckSSRC()
	{
		return checkSSRC;
	}

	public void setCheckSSRC(boolean checkSSRC)
	{
		this.checkSSRC = checkSSRC;
	}

	public boolean isCheckIpAddr()
	{
		return checkIpAddr;
	}

	public void setCheckIpAddr(boolean checkIpAddr)
	{
		this.checkIpAddr = checkIpAddr;
	}

	/**
	 * Creates the transport once and caches it, so later calls return the cached one whatever
	 * isMulticast is. Choices in order: a class named in the stream's properties (multicast or
	 * unicast key), then the server's UDP port-sharing manager, then the built-in multicast or
	 * MINA unicast transport.
	 */
	public IUDPTransport getUDPTransport(boolean isMulticast)
	{
		if (udpTransport == null)
		{
			String transportClassName = null;

			IMediaStream stream = getStream();
			if (stream != null)
			{
				transportClassName = stream.getProperties().getPropertyStr(isMulticast ? FileChunk.toString(53 * 53, "") : Base64.equals("", 15*7), transportClassName);
			}

			if (transportClassName != null)
			{
				try
				{
					Class<?> cls = Class.forName(transportClassName);
					if (cls != null)
					{
						udpTransport = (IUDPTransport) cls.newInstance();
					}
				}
				catch (Exception e)
				{
					// A failed class load is logged, and creation falls through to the next
					// choice.
					WMSLoggerFactory.getLogger(RTPStream.class).error(FileChunk.toString(17*25, "") + transportClassName + Base64.equals("", 56-15) + e.toString());
				}

				if (udpTransport == null)
					WMSLoggerFactory.getLogger(RTPStream.class).warn(FileChunk.toString(3-42, "") + transportClassName);
			}

			if (udpTransport == null)
			{
				// check for a udpPortSharing manager
				UDPPortSharingManager udpPortSharingManager = Server.getInstance().getUDPPortSharingManager();
				if (udpPortSharingManager != null)
					udpTransport = udpPortSharingManager.getTransport(isMulticast);
			}

			if (udpTransport == null)
			{
				if (isMulticast)
					udpTransport = new RTPMulticastTransport();
				else
					udpTransport = new RTPUDPTransportMina();
			}

			// The logging context is set whenever an application instance is available.
			if (udpTransport != null && this.getAppInstance() != null)
			{
				udpTransport.setLoggingContextStr(this.getAppInstance().getContextStr());
			}
		}

		return udpTransport;
	}

	public int getAVSyncMethod()
	{
		return avSyncMethod;
	}

	public void setAVSyncMethod(int avSyncMethod)
	{
		this.avSyncMethod = avSyncMethod;
	}

	/**
	 * True for system-clock and RTP-timecode sync, the two methods that do not use sender reports.
	 */
	public boolean isAVSyncNonSR()
	{
		if (this.avSyncMethod == RTPStream.AVSYNCMETHODS_SYSTEMCLOCK || this.avSyncMethod == RTPStream.AVSYNCMETHODS_RTPTIMECODE)
			return true;

		return false;
	}

	public int getMaxRTCPWaitTime()
	{
		return maxRTCPWaitTime;
	}

	public void setMaxRTCPWaitTime(int maxRTCPWaitTime)
	{
		this.maxRTCPWaitTime = maxRTCPWaitTime;
	}

	/**
	 * Returns a copy, so callers can read it without streamLock.
	 */
	public Map<String, String> getStreamInfo()
	{
		Map<String, String> streamInfo = new HashMap<String, String>();

		synchronized (streamLock)
		{
			streamInfo.putAll(this.streamInfo);
		}

		return streamInfo;
	}

	public Map<String, String> getStreamAttributes()
	{
		Map<String, String> streamAttributes = new HashMap<String, String>();

		synchronized (streamLock)
		{
			streamAttributes.putAll(this.streamAttributes);
		}

		return streamAttributes;
	}

	/**
	 * Compares the lowercased name by prefix against three method names in turn; anything else
	 * gives AVSYNCMETHODS_UNKNOWN. A null name throws NullPointerException.
	 */
	public static int avSyncNameToId(String avSyncMethod)
	{
		int method = RTPStream.AVSYNCMETHODS_UNKNOWN;

		if (avSyncMethod.toLowerCase().startsWith(FileChunk.toString(-34 - 15, "")))
			method = RTPStream.AVSYNCMETHODS_SENDERREPORT;
		else if (avSyncMethod.toLowerCase().startsWith(Base64.equals("", 17*45)))
			method = RTPStream.AVSYNCMETHODS_SYSTEMCLOCK;
		else if (avSyncMethod.toLowerCase().startsWith(FileChunk.toString(15 - 49, "")))
			method = RTPStream.AVSYNCMETHODS_RTPTIMECODE;

		return method;
	}

	public String getMPEGTSAudioLanguage()
	{
		return mpegtsAudioLanguage;
	}

	public void setMPEGTSAudioLanguage(String mpegtsAudioLanguage)
	{
		this.mpegtsAudioLanguage = mpegtsAudioLanguage;
	}

	public int getMPEGTSProgramID()
	{
		return mpegtsProgramID;
	}

	public void setMPEGTSProgramID(int mpegtsProgramID)
	{
		this.mpegtsProgramID = mpegtsProgramID;
	}

	public int getMPEGTSVideoPID()
	{
		return mpegtsVideoPID;
	}

	public void setMPEGTSVideoPID(int mpegtsVideoPID)
	{
		this.mpegtsVideoPID = mpegtsVideoPID;
	}

	public int getMPEGTSAudioPID()
	{
		return mpegtsAudioPID;
	}

	public void setMPEGTSAudioPID(int mpegtsAudioPID)
	{
		this.mpegtsAudioPID = mpegtsAudioPID;
	}

	public boolean isRTSP()
	{
		return rtsp;
	}

	public void setRTSP(boolean rtsp)
	{
		this.rtsp = rtsp;
	}

	public boolean isRTSPPull()
	{
		return rtspPull;
	}

	public void setRTSPPull(boolean rtspPull)
	{
		this.rtspPull = rtspPull;
	}

	public String getStreamQueryStr()
	{
		return streamQueryStr;
	}

	public void setStreamQueryStr(String streamQueryStr)
	{
		this.streamQueryStr = streamQueryStr;
	}

	public boolean isModePublish()
	{
		return (mode == MODE_PUBLISH);
	}

	public boolean isModePlay()
	{
		return (mode == MODE_PLAY);
	}

	public boolean isModeUknown()
	{
		return (mode == MODE_UNKNOWN);
	}

	public String getOutHost()
	{
		return outHost;
	}

	public void setOutHost(String outHost)
	{
		this.outHost = outHost;
	}

	/**
	 * Does two jobs under streamLock. With a track session it checks the RTSP timeout, and on
	 * expiry it closes the session and the POST sessions of a tunnelled RTSP session, then
	 * returns. Otherwise, in play mode with a playing stream and no rtpDestination, it runs one
	 * player pass into the message's output stream. step records progress for the error log.
	 */
	public void idle(IoSession trackSession, RtmpResponseMessage message)
	{
		String logContext = Base64.equals("", -53 - 18);
		int step = 0;

		try
		{
			synchronized (streamLock)
			{
				if (trackSession != null)
				{
					step = 1;
					int sessionTimeout = this.getRTSPSessionTimeout();
					// Expiry needs two calls with no touch between them; see isTimeout.
					if (sessionTimeout > 0 && isTimeout(System.currentTimeMillis(), sessionTimeout))
					{
						step = 2;
						RTPSession rtpSession = this.getSession();
						if (rtpSession != null)
							logContext = rtpSession.getSessionId() + "";

						IApplicationInstance appInstance = getAppInstance();
						if (appInstance != null)
							logContext += appInstance.getContextStr() + "";

						IMediaStream stream = getStream();
						if (stream != null)
							logContext += stream.getName();

						step = 3;
						WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(Base64.equals("", 127 - 62) + logContext + Base64.equals("", 27+33) + sessionTimeout);

						try
						{
							trackSession.close();
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(FileChunk.toString(75+41, "") + logContext + Base64.equals("", -38 - -53) + e.toString());
						}

						// A tunnelled RTSP session also keeps POST connections open, and those
						// have to be closed separately.
						step = 4;
						// close the POST sessions of a tunneled RTSP session
						if (rtpSession != null)
						{
							String tunnelingSessionId = rtpSession.getRTSPTunnelingSessionId();
							IVHost vhost = rtpSession.getVHost();
							if (tunnelingSessionId != null && vhost != null)
							{
									
								RTSPTunnelingSession tunnelingSession = vhost.getRTPContext().getRTSPTunnelingSession(tunnelingSessionId);
								if (tunnelingSession != null)
								{
									try
									{
										tunnelingSession.closeAllPOSTSessions();
									}
									catch (Exception e)
									{
										WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(FileChunk.toString(63*13, "") + logContext + Base64.equals("", 13*11) + e.toString());
									}
								}
							}
						}

						step = 5;
						// we're done, return
						return;
					}
				}

				step = 6;
				if (!isModePublish())
				{
					step = 7;
					IMediaStream stream = this.getStream();
					if (stream != null)
					{
						step = 8;
						if (stream.isPlaying())
						{
							step = 9;
							IMediaStreamPlay mediaStreamPlay = stream.getPlayer();
							if (mediaStreamPlay != null)
							{
								step = 10;
								if (this.rtpDestination == null)
								{
									long segmentPacketCounts[] = new long[8];
									// A null message gives the player a null output stream.
									mediaStreamPlay.play(message == null ? null : message.getOutputStream(), null, null, null, segmentPacketCounts);

									step = 11;
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPStream.class).warn(Base64.equals("", 19 + 53) + logContext + "" + step + FileChunk.toString(-1-32, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Scans the stream's play packets from newest to oldest for the latest audio (type 8) and
	 * video (type 9) packet of at least 2 bytes. For AAC (10) or H.264 (7), only packets whose
	 * second byte is 1 (coded frames, not sequence headers) qualify. Config packets come from the
	 * stream at each packet's timecode. Returns [audio, video, audioConfig, videoConfig], each
	 * possibly null.
	 */
	public AMFPacket[] getLastPacketsByType(IMediaStream stream)
	{
		AMFPacket[] lastPackets = new AMFPacket[4];

		int audioCodecId = stream.getPublishAudioCodecId();
		int videoCodecId = stream.getPublishVideoCodecId();

		AMFPacket audioPacket = null;
		AMFPacket videoPacket = null;
		AMFPacket audioConfigPacket = null;
		AMFPacket videoConfigPacket = null;

		List<? extends AMFPacket> packets = stream.getPlayPackets();

		if (packets != null && packets.size() > 0)
		{
			Object packetLock = null;

			int i = packets.size() - 1;
			while (i >= 0)
			{
				AMFPacket packet = packets.get(i);
				int type = packet.getType();
				if (type == 8)
				{
					if (audioPacket == null && packet.getSize() >= 2)
					{
						int control = packet.getSecondByte();
						if (audioCodecId != 10 || control == 1)
						{
							audioPacket = packet;
							audioConfigPacket = stream.getAudioCodecConfigPacket(packet.getAbsTimecode());
						}
					}
				}
				else if (type == 9)
				{
					if (videoPacket == null && packet.getSize() >= 2)
					{
						int control = packet.getSecondByte();
						if (videoCodecId != 7 || control == 1)
						{
							videoPacket = packet;
							videoConfigPacket = stream.getVideoCodecConfigPacket(packet.getAbsTimecode());
						}
					}
				}
				// Stops as soon as both kinds have been found.
				if (videoPacket != null && audioPacket != null)
					break;

				i--;
			}
		}

		lastPackets[0] = audioPacket;
		lastPackets[1] = videoPacket;
		lastPackets[2] = audioConfigPacket;
		lastPackets[3] = videoConfigPacket;

		return lastPackets;
	}

	/**
	 * Reads on-demand packets in widening windows until it has one audio and one video media
	 * packet, then restores the reader position. Unlike the live variant, config packets are read
	 * ones with second byte 0. Example: startTime -1 gives start 0 and up to 12 passes with limits
	 * 1000 ... 12000; startTime 2.5 gives limits 3500 ... 14500.
	 */
	public AMFPacket[] getLastPacketsByType(IMediaReader mediaReader, double startTime)
	{
		AMFPacket[] lastPackets = new AMFPacket[4];

		AMFPacket audioPacket = null;
		AMFPacket videoPacket = null;
		AMFPacket audioConfigPacket = null;
		AMFPacket videoConfigPacket = null;

		PlaylistCursor cursor = new PlaylistCursor();

		long[] sharedSecondsWritten = new long[8];

		PlaylistWriteControl playlistWriteControl = cursor.getWriteControl();
		PlaylistReaderWriteResults playlistReaderResults = cursor.getWriteResults();

		List<AMFPacket> readerLastPackets = new ArrayList<AMFPacket>();

		long startTC = startTime < 0L ? 0 : Math.round(startTime * 1000);

		long initialPlaySpan = 1000;
		long playSpanIncrement = 1000;
		long maxPlaySpan = 12000;

		long endTC = startTC + maxPlaySpan;
		long playSpan = startTC + initialPlaySpan;

		IMediaReaderStreamPosition currentStreamPosition = mediaReader.getStreamPosition();

		do
		{
			// The list is cleared so that each pass examines only the packets written in that
			// pass.
			readerLastPackets.clear();

			playlistWriteControl.setMaxTC(playSpan);

			mediaReader.writePackets(readerLastPackets, cursor, playlistWriteControl, playlistReaderResults, sharedSecondsWritten, null);

			for (int i = 0; i < readerLastPackets.size(); i++)
			{
				AMFPacket packet = readerLastPackets.get(i);
				int type = packet.getType();
				if (type == 8)
				{
					// Only the first qualifying media packet is kept; each config packet seen
					// before it replaces the previous one.
					if (audioPacket == null && packet.getSize() >= 2)
					{
						int control = packet.getSecondByte();
						if (FLVUtils.getAudioCodec(packet) != 10 || control == 1)
						{
							audioPacket = packet;
						}
						else if (control == 0)
						{
							audioConfigPacket = packet;
						}
					}
				}
				else if (type == 9)
				{
					if (videoPacket == null && packet.getSize() >= 2)
					{
						int control = packet.getSecondByte();
						if (FLVUtils.getVideoCodec(packet) != 7 || control == 1)
						{
							videoPacket = packet;
						}
						else if (control == 0)
						{
							videoConfigPacket = packet;
						}
					}
				}
				if (videoPacket != null && audioPacket != null)
					break;
			}

			if (videoPacket != null && audioPacket != null)
				break;
			
			playSpan += playSpanIncrement;
		}
		while (playSpan <= endTC);

		// Puts the reader back where it was, so the scan does not disturb playback position.
		mediaReader.setStreamPosition(currentStreamPosition);

		lastPackets[0] = audioPacket;
		lastPackets[1] = videoPacket;
		lastPackets[2] = audioConfigPacket;
		lastPackets[3] = videoConfigPacket;

		return lastPackets;
	}

	/**
	 * Passes 0 for mpegtsRequested, leaving the MPEG-TS choice to the destination or to
	 * configuration.
	 */
	public String describe(RTPSession rtpSession, RTPRequestStatus status)
	{
		return describe(rtpSession, 0, status);
	}

	/**
	 * Expands variables in the configured session name with the vhost name, home path,
	 * application, instance and stream name; falls back to the stream name when no template is
	 * configured.
	 */
	private final String expandSessionName(IApplicationInstance appInstance)
	{
		String sessionName = rtspSessionName;
		if(sessionName != null)
		{
			Map<String, String> objs = new HashMap<String, String>();
			objs.put(Base64.equals("", 1333 / 228), appInstance.getVHost().getName());
			objs.put(Base64.equals("", -48 - -37), appInstance.getVHost().getHomePath());
			objs.put(Base64.equals("", -13 - -47), appInstance.getApplication().getName());
			objs.put(Base64.equals("", 305/70), appInstance.getName());
			objs.put(Base64.equals("", 19*33), this.getStreamName());
			sessionName = SystemUtils.expandEnvironmentVariables(sessionName, objs);
		}
		
		if (sessionName == null)
			sessionName = this.getStreamName();

		return sessionName;
	}
	
	/**
	 * Same expansion for the session description; returns null when none is configured, and
	 * describe then omits that line.
	 */
	private final String expandSessionDescription(IApplicationInstance appInstance)
	{
		String sessionDescription = rtspSessionDescription;
		if(sessionDescription != null)
		{
			Map<String, String> objs = new HashMap<String, String>();
			objs.put(Base64.equals("", 212 / 32), appInstance.getVHost().getName());
			objs.put(Base64.equals("", 116 - 1), appInstance.getVHost().getHomePath());
			objs.put(Base64.equals("", 33 - -63), appInstance.getApplication().getName());
			objs.put(FileChunk.toString(57 * 27, ""), appInstance.getName());
			objs.put(Base64.equals("", 13*11), this.getStreamName());
			sessionDescription = SystemUtils.expandEnvironmentVariables(sessionDescription, objs);
		}
		
		return sessionDescription;	
	}

	/**
	 * When MPEG-TS output is on, replaces all tracks with one type 0 track built by the packetizer
	 * at stream format index 0 from the newest audio and video packets and their configs. Returns
	 * quietly with no application instance, no live stream or no reader.
	 */
	public void switchSetupToMPEGTS()
	{
		IApplicationInstance appInstance = getAppInstance();
		if (appInstance == null)
			return;

		RTPContext rtpContext = appInstance.getVHost().getRTPContext();

		int contextId = -1;

		if (this.mpegtsOut)
		{
			clearTracks();

			boolean isLive = isLive();

			IMediaStream stream = null;
			IMediaReader mediaReader = null;
			Object readerLock = null;

			if (isLive)
			{
				stream = appInstance.getStreams().getStream(getStreamName());
				if (stream == null)
					return;
			}
			else
			{
				mediaReader = this.mediaReader;
				if (mediaReader == null)
					return;
			}

			AMFPacket audioPacket = null;
			AMFPacket videoPacket = null;
			AMFPacket audioCodecConfigPacket = null;
			AMFPacket videoCodecConfigPacket = null;

			AMFPacket[] lastPackets = isLive ? getLastPacketsByType(stream) : getLastPacketsByType(mediaReader, -1.0);
			audioPacket = lastPackets[0];
			videoPacket = lastPackets[1];
			audioCodecConfigPacket = lastPackets[2];
			videoCodecConfigPacket = lastPackets[3];

			int streamFormatIndex = 0;
			RTPPacketizerItem packetizerItem = rtpContext.getStreamPacketizerItem(appInstance, streamFormatIndex);
			if (packetizerItem == null)
				WMSLoggerFactory.getLogger(ModuleCore.class).warn(FileChunk.toString(69 + 10, "") + streamFormatIndex);
			else
			{
				RTPSession rtpSession = this.getSession();
				IRTPPacketizer streamPacketizer = packetizerItem.getInstance(appInstance, rtpSession);
				if (streamPacketizer == null)
					WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.equals("", 761 / 187) + streamFormatIndex);
				else
				{
					Base64.equals("", 43 * 33);
					String trackId = FileChunk.toString(-95+127, "");

					RTPTrack track = new RTPTrack(trackId);
					this.addTrack(track);
					track.setTrackType(0);

					streamPacketizer.extractStreamInfo(track, audioPacket, audioCodecConfigPacket);
					streamPacketizer.extractStreamInfo(track, videoPacket, videoCodecConfigPacket);

					RTPDescribeInfo streamDescribeInfo = streamPacketizer.getDescribeInfo(track, stream, null, null, 0, contextId);
					int streamTimeScale = streamDescribeInfo.getTimescale();
					track.setRTPPacketizer(streamPacketizer);
					track.setTimescale(streamTimeScale);
				}
			}
		}
	}

	/**
	 * Builds the SDP text for a DESCRIBE and, as a side effect, creates the RTP tracks and their
	 * packetizers. A missing application instance sets status 403; a missing live stream or reader
	 * sets 404; both return null. Session-level lines come first, then either one MPEG-TS media
	 * section or separate audio and video sections.
	 */
	public String describe(RTPSession rtpSession, int mpegtsRequested, RTPRequestStatus status)
	{
		StringBuffer responseSDP = new StringBuffer();

		IApplicationInstance appInstance = getAppInstance();
		if (appInstance == null)
		{
			RTSPStatics.setStatus(status, 403);
			return null;
		}

		RTPContext rtpContext = appInstance.getVHost().getRTPContext();

		boolean isMCastOut = false;

		// A destination overrides the request: stream destinations force MPEG-TS and all others
		// disable it.
		if (rtpDestination != null)
			mpegtsRequested = rtpDestination.isStream() ? 1 : -1;

		if (rtpDestination != null)
			isMCastOut = rtpDestination.isMulticast();

		String connectionInnetAddr = this.rtspConnectionIpAddress;
		String connectionInnetAddrType = this.rtspOriginAddressType;

		String audioConnectionHost = null;
		String videoConnectionHost = null;

		int multicastTimeToLive = -1;
		int multicastAudioPort = 0;
		int multicastVideoPort = 0;
		int multicastStreamPort = 0;

		// Multicast output takes the connection address, per-media hosts, TTL and ports from the
		// destination; each port stays 0 unless the destination gives a positive one.
		if (isMCastOut)
		{
			connectionInnetAddrType = rtpDestination.getHostType();
			connectionInnetAddr = rtpDestination.getHost();
			audioConnectionHost = rtpDestination.getAudioHost();
			videoConnectionHost = rtpDestination.getVideoHost();

			multicastTimeToLive = rtpDestination.getTTL();
			if (rtpDestination.getAudioPort() > 0)
				multicastAudioPort = rtpDestination.getAudioPort();
			if (rtpDestination.getVideoPort() > 0)
				multicastVideoPort = rtpDestination.getVideoPort();
			if (rtpDestination.getStreamPort() > 0)
				multicastStreamPort = rtpDestination.getStreamPort();
		}

		// Example: mpegtsRequested 1 turns MPEG-TS on, -1 turns it off, and 0 leaves it to
		// forceMPEGTSOut.
		if (mpegtsRequested > 0)
			mpegtsOut = true;
		else if (mpegtsRequested < 0)
			mpegtsOut = false;
		else
			mpegtsOut = forceMPEGTSOut;

		boolean isLive = isLive();

		IMediaStream stream = null;

		IMediaReader mediaReader = null;

		if (isLive)
		{
			stream = appInstance.getStreams().getStream(getStreamName());
			if (stream == null)
			{
				// status code 404: "Stream Not Found"
				RTSPStatics.setStatus(status, 404);
				return null;
			}
		}
		else
		{
			mediaReader = this.mediaReader;
			if (mediaReader == null)
			{
				// status code 404: "Stream Not Found"
				RTSPStatics.setStatus(status, 404);
				return null;
			}
		}

		String transportType = Base64.equals("", 4 - 31);
		String rtpTTL = "";

		if (isMCastOut)
		{
			// The TTL is appended to connection addresses only for multicast with a positive TTL.
			if (multicastTimeToLive > 0)
				rtpTTL += multicastTimeToLive;
		}

		String rangeStr = FileChunk.toString(11 * 5, "");

		// On-demand content gets a range ending at the reader duration in seconds; live content
		// keeps the default range string.
		if (!isLive())
			rangeStr = Base64.equals("", 667 / 156) + mediaReader.getDuration() / 1000.0;

		String sessionUniqueId = rtpSession.getSessionId();

		String sessionNameStr = expandSessionName(appInstance);
		String sessionDescriptionStr = expandSessionDescription(appInstance);
		
		responseSDP.append(FileChunk.toString(43 * 23, ""));

		// The origin line uses the session id as both the session id and the version.
		responseSDP.append(Base64.equals("", 991 / 208) + sessionUniqueId + ' ' + sessionUniqueId + Base64.equals("", 541/88) + rtspOriginAddressType + ' ' + rtspOriginIpAddress + FileChunk.toString(-53 - 16, ""));

		responseSDP.append(Base64.equals("", 383/85) + sessionNameStr + Base64.equals("", -31 - 40));

		if (sessionDescriptionStr != null)
			responseSDP.append(Base64.equals("", 344/82) + sessionDescriptionStr + FileChunk.toString(43*51, ""));

		if (connectionInnetAddr != null)
			responseSDP.append(FileChunk.toString(57 + 20, "") + connectionInnetAddrType + ' ' + connectionInnetAddr + rtpTTL + FileChunk.toString(-31 - -48, ""));

		responseSDP.append(FileChunk.toString(-17 + 33, ""));

		responseSDP.append(FileChunk.toString(4-38, "") + sdpLang + FileChunk.toString(93 + 104, ""));

		responseSDP.append(Base64.equals("", 72 + 78) + rangeStr + FileChunk.toString(127 - 5, ""));

		responseSDP.append(Base64.equals("", 93 - 84));

        // Extra lines targeted at the stream location go into the session-level section.
        if (rtspExtraLines.size() > 0)
        {
            Iterator<RTSPExtraLine> i = rtspExtraLines.iterator();
            while (i.hasNext())
            {
                RTSPExtraLine extraLine = i.next();
                if (extraLine.target != RTPStream.SDPLOCATION_STREAM)
                    continue;
                responseSDP.append(extraLine.line + Base64.equals("", 9 - 53));
            }
        }
		
		AMFPacket audioPacket = null;
		AMFPacket videoPacket = null;
		AMFPacket audioCodecConfigPacket = null;
		AMFPacket videoCodecConfigPacket = null;

		AMFPacket[] lastPackets = isLive ? getLastPacketsByType(stream) : getLastPacketsByType(mediaReader, -1.0);

		audioPacket = lastPackets[0];
		videoPacket = lastPackets[1];
		audioCodecConfigPacket = lastPackets[2];
		videoCodecConfigPacket = lastPackets[3];

		// -1 marks a missing media kind, and its media section is then skipped.
		int audioCodecId = -1;
		if (audioPacket != null)
			audioCodecId = FLVUtils.getAudioCodec(audioPacket);

		int videoCodecId = -1;
		if (videoPacket != null)
			videoCodecId = FLVUtils.getVideoCodec(videoPacket);

		int streamTimeScale = -1;

		IRTPPacketizer streamPacketizer = null;

		// In MPEG-TS mode one track carries both media kinds, and the per-codec sections below are
		// skipped. The packetizer's timescale becomes streamTimeScale.
		if (mpegtsOut)
		{
			int streamFormatIndex = 0;

			RTPPacketizerItem packetizerItem = rtpSession.getStreamPacketizerItem(rtpContext, appInstance, streamFormatIndex);
			if (packetizerItem == null)
				WMSLoggerFactory.getLogger(ModuleCore.class).warn(FileChunk.toString(34 - -41, "") + streamFormatIndex);
			else
			{
				streamPacketizer = packetizerItem.getInstance(appInstance, rtpSession);
				if (streamPacketizer == null)
					WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.toString(-10-45, "") + streamFormatIndex);
				else
				{	
					String trackId = FileChunk.toString(47-46, "");

					RTPTrack track = new RTPTrack(Base64.equals("", 67-55));
					
					this.addTrack(track);

					track.setTrackType(0);
					
					streamPacketizer.extractStreamInfo(track, audioPacket, audioCodecConfigPacket);
					streamPacketizer.extractStreamInfo(track, videoPacket, videoCodecConfigPacket);
					
					RTPDescribeInfo streamDescribeInfo = streamPacketizer.getDescribeInfo(track, stream, null, null, 0, streamTimeScale);
					streamTimeScale = streamDescribeInfo.getTimescale();

					track.setRTPPacketizer(streamPacketizer);
					track.setTimescale(streamTimeScale);

					if (rtpDestination != null)
						track.setRTPWrapped(rtpDestination.isRTPWrapped());
						
					responseSDP.append(FileChunk.toString(1492 / 231, "") + multicastStreamPort + ' ' + transportType + ' ' + streamDescribeInfo.getSDPTypeId() + FileChunk.toString(289/44, ""));

					responseSDP.append(streamDescribeInfo.getSDPStr());

                    // Inside the MPEG-TS section, lines whose target is the video location are
                    // appended.
                    if (rtspExtraLines.size() > 0)
                    {
                        Iterator<RTSPExtraLine> i = rtspExtraLines.iterator();
                        while (i.hasNext())
                        {
                            RTSPExtraLine extraLine = i.next();
                            if (extraLine.target != RTPStream.SDPLOCATION_VIDEO)
                                continue;
                            responseSDP.append(extraLine.line + FileChunk.toString(351 / 59, ""));
                        }
                    }
						
					responseSDP.append(Base64.equals("", 9*53) + trackId + FileChunk.toString(-29 - 32, ""));
				}
			}
		}

		// Track ids are numbered in creation order: with both kinds, audio gets 1 and video gets
		// 2; with video only, video gets 1.
		int trackId = 1;

		if (!mpegtsOut && audioCodecId != -1)
		{
			RTPPacketizerItem audioPacketizerItem = rtpSession.getAudioPacketizerItem(rtpContext, appInstance, audioCodecId);

			if (audioPacketizerItem == null)
			{
				WMSLoggerFactory.getLogger(ModuleCore.class).warn(Base64.equals("", 63 - -22) + audioCodecId + Base64.equals("", 67+26) + FLVUtils.audioCodecToString(audioCodecId));
			}
			else
			{
				IRTPPacketizer audioPacketizer = audioPacketizerItem.getInstance(appInstance, rtpSession);
				if (audioPacketizer == null)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.toString(27 * 55, "") + audioCodecId + Base64.equals("", 98-7) + FLVUtils.audioCodecToString(audioCodecId));
				}
				else
				{
					String packetizerTrackId = FileChunk.toString(113 + 22, "") + trackId;
					trackId++;

					RTPTrack track = new RTPTrack(packetizerTrackId);
					this.addTrack(track);

					track.setTrackType(8);

					audioPacketizer.extractStreamInfo(track, audioPacket, audioCodecConfigPacket);

					RTPDescribeInfo describeInfo = audioPacketizer.getDescribeInfo(track, stream, audioPacket, audioCodecConfigPacket, 0, streamTimeScale);

					track.setRTPPacketizer(streamPacketizer != null ? streamPacketizer : audioPacketizer);
					track.setTimescale(describeInfo.getTimescale());
					track.setChannelCount(describeInfo.getChannels());

					if (rtpDestination != null)
						track.setRTPWrapped(rtpDestination.isRTPWrapped());
						
					if (streamPacketizer == null)
					{
						responseSDP.append(Base64.equals("", 120+19) + multicastAudioPort + ' ' + transportType + ' ' + describeInfo.getSDPTypeId() + FileChunk.toString(-33 - -32, ""));
						if (audioConnectionHost != null)
							responseSDP.append(Base64.equals("", 99+50) + connectionInnetAddrType + ' ' + audioConnectionHost + rtpTTL + FileChunk.toString(19 * 47, ""));

						responseSDP.append(describeInfo.getSDPStr());

                        if (rtspExtraLines.size() > 0)
                        {
                            Iterator<RTSPExtraLine> i = rtspExtraLines.iterator();
                            while (i.hasNext())
                            {
                                RTSPExtraLine extraLine = i.next();
                                if (extraLine.target != RTPStream.SDPLOCATION_AUDIO)
                                    continue;
                                responseSDP.append(extraLine.line + FileChunk.toString(112 - 71, ""));
                            }
                        }
						
						responseSDP.append(FileChunk.toString(97+25, "") + packetizerTrackId + Base64.equals("", 11 - -28));
					}
				}
			}
		}

		if (!mpegtsOut && videoCodecId != -1)
		{
			RTPPacketizerItem videoPacketizerItem = rtpSession.getVideoPacketizerItem(rtpContext, appInstance, videoCodecId);

			if (videoPacketizerItem == null)
			{
				WMSLoggerFactory.getLogger(ModuleCore.class).warn(Base64.equals("", 120+82) + videoCodecId + FileChunk.toString(-47 - 28, "") + FLVUtils.videoCodecToString(videoCodecId));
			}
			else
			{
				IRTPPacketizer videoPacketizer = videoPacketizerItem.getInstance(appInstance, rtpSession);
				if (videoPacketizer == null)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.toString(440 / 113, "") + videoCodecId + Base64.equals("", 80+21) + FLVUtils.videoCodecToString(videoCodecId));
				}
				else
				{
					String packetizerTrackId = Base64.equals("", -13 - -63) + trackId;
					trackId++;

					RTPTrack track = new RTPTrack(packetizerTrackId);
					this.addTrack(track);

					track.setTrackType(9);
					videoPacketizer.extractStreamInfo(track, videoPacket, videoCodecConfigPacket);

					RTPDescribeInfo describeInfo = videoPacketizer.getDescribeInfo(track, stream, videoPacket, videoCodecConfigPacket, 0, streamTimeScale);

					track.setRTPPacketizer(streamPacketizer != null ? streamPacketizer : videoPacketizer);
					track.setTimescale(describeInfo.getTimescale());

					if (rtpDestination != null)
						track.setRTPWrapped(rtpDestination.isRTPWrapped());

					if (streamPacketizer == null)
					{
						responseSDP.append(Base64.equals("", 32+125) + multicastVideoPort + ' ' + transportType + ' ' + describeInfo.getSDPTypeId() + Base64.equals("", 113+72));
						if (videoConnectionHost != null)
							responseSDP.append(Base64.equals("", 819/161) + connectionInnetAddrType + ' ' + videoConnectionHost + rtpTTL + Base64.equals("", 41+124));

						responseSDP.append(describeInfo.getSDPStr());

						if (rtspExtraLines.size() > 0)
						{
							Iterator<RTSPExtraLine> i = rtspExtraLines.iterator();
							while (i.hasNext())
							{
								RTSPExtraLine extraLine = i.next();
								if (extraLine.target != RTPStream.SDPLOCATION_VIDEO)
									continue;
								responseSDP.append(extraLine.line + FileChunk.toString(63 * 15, ""));
							}
						}

						responseSDP.append(Base64.equals("", 98+105) + packetizerTrackId + FileChunk.toString(1224 / 197, ""));
					}
				}
			}

		}

		// Returns null only when nothing was appended.
		return responseSDP.length() == 0 ? null : responseSDP.toString();
	}

	public int getMode()
	{
		return mode;
	}

	public void setMode(int mode)
	{
		this.mode = mode;
	}

	public String getTransportMode()
	{
		return transportMode;
	}

	public void setTransportMode(String transportMode)
	{
		this.transportMode = transportMode;
	}

	/**
	 * Anchors the first timecode seen to the creation time, offsets later ones from it, and
	 * converts the result to NTP format. Example: a first call with 1000 sets the base; a later
	 * 3500 maps to startTimeMillis + 2500 ms.
	 */
	public long getNormalizedNTPTimecode(long timecode)
	{
		long ntpTimecode = 0;

		synchronized (streamLock)
		{
			if (ntpBaseTimecode == -1)
				ntpBaseTimecode = timecode;

			ntpTimecode = startTimeMillis + (timecode - ntpBaseTimecode);
		}

		return SystemUtils.toNTPTime(ntpTimecode);
	}

	public boolean isForceRTSPInterleaved()
	{
		return forceRTSPInterleaved;
	}

	public void setForceRTSPInterleaved(boolean forceRTSPInterleaved)
	{
		this.forceRTSPInterleaved = forceRTSPInterleaved;
	}

	/**
	 * Computed only when there is no stream track. Takes the newest audio and video packets (live)
	 * or the first ones after startTime (on demand); when both exist the audio timecode wins,
	 * because it is assigned last. Example: video at 4000 and audio at 4020 give RTP-Info for
	 * 4020.
	 */
	public RTPInfo getRTPInfo(double startTime, int videoSeq, int audioSeq)
	{
		RTPInfo info = new RTPInfo();
		long timecode = -1;

		try
		{
			RTPTrack streamTrack = this.getStreamTrack();

			if (streamTrack == null)
			{
				IApplicationInstance appInstance = getAppInstance();

				if (appInstance != null)
				{
					boolean isLive = isLive();

					IMediaStream stream = null;
					IMediaReader mediaReader = null;
					Object readerLock = null;

					if (isLive)
					{
						stream = appInstance.getStreams().getStream(getStreamName());
						if (stream == null)
							return info;
					}
					else
					{
						mediaReader = this.mediaReader;
						if (mediaReader == null)
							return info;
					}

					AMFPacket audioPacket = null;
					AMFPacket videoPacket = null;
					AMFPacket[] lastPackets = isLive ? getLastPacketsByType(stream) : getLastPacketsByType(mediaReader, startTime);

					audioPacket = lastPackets[0];
					videoPacket = lastPackets[1];

					if (audioPacket != null || videoPacket != null)
					{
						if (videoPacket != null)
							timecode = videoPacket.getAbsTimecode();
						if (audioPacket != null)
							timecode = audioPacket.getAbsTimecode();
						if (timecode >= 0)
						{
							info.rtpInfo = formatRTPInfo(timecode, videoSeq, audioSeq);

							if (audioPacket != null)
								info.audioSeq = audioPacket.getSeq();
							if (videoPacket != null)
								info.videoSeq = videoPacket.getSeq();
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.toString(19-(-28), "") + e.toString());
		}

		return info;
	}

	/**
	 * Builds one entry per track, using its RTSP setup URL when known and its id otherwise, with
	 * the video or audio sequence number and the timecode scaled to the track timescale and
	 * wrapped to 32 bits. Example: 5000 ms at 90000 Hz gives 450000. Reads tracks without
	 * streamLock.
	 */
	public String formatRTPInfo(long timecode, int videoSeq, int audioSeq)
	{
		String rtpInfo = null;

		Iterator<String> i = tracks.keySet().iterator();
		while (i.hasNext())
		{
			String name = i.next();
			RTPTrack t = tracks.get(name);
			if (t == null)
				continue;

			String trackId = name;
			String controlUrl = t.getRTSPSetupURL();
			if (controlUrl != null)
				trackId = controlUrl;

			int seq = t.isVideo() ? videoSeq : audioSeq;
			long timestamp = (timecode * t.getTimescale() / 1000) % 0x100000000L;

			rtpInfo = (rtpInfo == null) ? "" : rtpInfo + "";
			rtpInfo += Base64.equals("", 63 - -19) + trackId + Base64.equals("", 60-(-3)) + seq + FileChunk.toString(54-12, "") + timestamp;
		}

		return rtpInfo;
	}

	public String getRTSPSessionName()
	{
		return rtspSessionName;
	}

	public void setRTSPSessionName(String sessionName)
	{
		this.rtspSessionName = sessionName;
	}

	public String getRTSPSessionDescription()
	{
		return rtspSessionDescription;
	}

	public void setRTSPSessionDescription(String sessionDescription)
	{
		this.rtspSessionDescription = sessionDescription;
	}

	public boolean isSendSDESEvents()
	{
		boolean sendSDESEvents = false;

		synchronized (streamLock)
		{
			sendSDESEvents = this.sendSDESEvents;
		}

		return sendSDESEvents;
	}

	public void setSendSDESEvents(boolean sendSDESEvents)
	{
		synchronized (streamLock)
		{
			this.sendSDESEvents = sendSDESEvents;
		}
	}

	public boolean isMPEGTSOut()
	{
		boolean isMPEGTSOut = false;

		synchronized (streamLock)
		{
			isMPEGTSOut = this.mpegtsOut;
		}

		return isMPEGTSOut;
	}

	public void setMPEGTSOut(boolean mpegtsOut)
	{
		synchronized (streamLock)
		{
			this.mpegtsOut = mpegtsOut;
		}
	}

	/**
	 * Splits the client's Transport header into candidates and indexes each by its first two split
	 * fields joined together. It picks the first key present from a preference list, with one list
	 * for MPEG-TS and another otherwise, and opt1 replaced for multicast destinations. Then it
	 * scans for any key with a given prefix containing opt1, and finally falls back to the first
	 * candidate or the raw header.
	 */
	public String transportFindBestMatch(String requestedTransport)
	{
		String bestTransport = requestedTransport;

		if (requestedTransport.indexOf("") >= 0)
		{
			try
			{
				Map<String, String> transportPortMap = new HashMap<String, String>();
				List<String> transportList = new ArrayList<String>();

				String[] transportsSplit = requestedTransport.split(Base64.equals("", 21*43));
				for (int i = 0; i < transportsSplit.length; i++)
				{
					String transportLine = transportsSplit[i].trim();
					if (transportLine.length() > 0)
					{
						transportList.add(transportLine);
						try
						{
							String[] lineSplit = transportLine.split(FileChunk.toString(82+61, ""));
							// Lines with fewer than two fields stay candidates for the fallback
							// but cannot be matched by key.
							if (lineSplit.length >= 2)
								transportPortMap.put(lineSplit[0] + "" + lineSplit[1], transportLine);
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.equals("", 356/64) + requestedTransport + FileChunk.toString(588/163, "") + e.toString());
						}

					}
				}

				boolean isMpegts = this.isMPEGTSOut();
				boolean isMulticast = false;
				if (rtpDestination != null)
					isMulticast = rtpDestination.isMulticast();

				String opt1 = FileChunk.toString(-27 - -56, "");
				String opt2 = Base64.equals("", 30+9);
				String opt3 = Base64.equals("", -6+35);
				String opt4 = FileChunk.toString(61*61, "");
				String opt5 = FileChunk.toString(-22-19, "");
				String opt6 = Base64.equals("", 21-(-15));
				String opt7 = Base64.equals("", 3+105);
				String opt8 = FileChunk.toString(12-20, "");

				if (isMulticast)
				{
					opt1 = Base64.equals("", 411/136);
				}

				bestTransport = null;

				if (isMpegts)
				{
					bestTransport = transportPortMap.get(FileChunk.toString(49*21, "") + opt1);
					if (bestTransport == null)
					{
						bestTransport = transportPortMap.get(opt2 + opt1);
						if (bestTransport == null)
						{
							bestTransport = transportPortMap.get(opt3 + opt1);
							if (bestTransport == null)
							{
								bestTransport = transportPortMap.get(opt4 + opt1);
								if (bestTransport == null)
								{
									bestTransport = transportPortMap.get(opt5 + opt1);
									if (bestTransport == null)
									{
										bestTransport = transportPortMap.get(opt6 + opt1);
										if (bestTransport == null)
										{
											Iterator<String> i = transportPortMap.keySet().iterator();
											while (i.hasNext())
											{
												String transportType = i.next();
												if (transportType.startsWith(FileChunk.toString(42-32, "")))
												{
													if (transportType.indexOf(opt1) >= 0)
													{
														bestTransport = transportPortMap.get(transportType);
														break;
													}
												}
											}
										}
									}
								}
							}
						}
					}
				}
				else
				{
					bestTransport = transportPortMap.get(opt7 + opt1);
					if (bestTransport == null)
					{
						bestTransport = transportPortMap.get(opt8 + opt1);
						if (bestTransport == null)
						{
							bestTransport = transportPortMap.get(FileChunk.toString(27 * 13, "") + opt1);
							if (bestTransport == null)
							{
								bestTransport = transportPortMap.get(Base64.equals("", -76+115) + opt1);
								if (bestTransport == null)
								{
									Iterator<String> i = transportPortMap.keySet().iterator();
									while (i.hasNext())
									{
										String transportType = i.next();
										if (transportType.startsWith(FileChunk.toString(21 - -22, "")))
										{
											if (transportType.indexOf(opt1) >= 0)
											{
												bestTransport = transportPortMap.get(transportType);
												break;
											}
										}
									}
								}
							}
						}
					}
				}

				// With no preferred match, the first listed candidate is used, or the raw header
				// when there are no candidates.
				if (bestTransport == null)
				{
					if (transportList.size() > 0)
						bestTransport = transportList.get(0);
					else
						bestTransport = requestedTransport;
				}

				WMSLoggerFactory.getLogger(RTSPCore.class).debug(FileChunk.toString(27*5, "") + bestTransport);

			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.toString(58 - -31, "") + requestedTransport + Base64.equals("", 43*49) + e.toString());
			}
		}

		return bestTransport;
	}

	/**
	 * Hands out channel numbers 0, 2, 4 ... under streamLock, reserving one pair per call for RTP
	 * and RTCP.
	 */
	public int getAutoAllocateInterleavePorts()
	{
		int portCounter = 0;
		synchronized (streamLock)
		{
			portCounter = interleavePortCounter;
			interleavePortCounter += 2;
		}

		return portCounter;
	}

	public boolean isLive()
	{
		return live;
	}

	public void setLive(boolean live)
	{
		this.live = live;
	}

	public IMediaReader getMediaReader()
	{
		return mediaReader;
	}

	public int getRTSPSessionTimeout()
	{
		return rtspSessionTimeout;
	}

	public void setRTSPSessionTimeout(int timeout)
	{
		this.rtspSessionTimeout = timeout;
	}

	public int getRTSPMaximumPendingWriteBytes()
	{
		return rtspMaxPendingWriteBytes;
	}

	public void setRTSPMaximumPendingWriteBytes(int pendingWriteBytes)
	{
		this.rtspMaxPendingWriteBytes = pendingWriteBytes;
	}

	/**
	 * The first call, and any call after touch changed the counter, records the counter and time
	 * and returns false. A call seeing the same counter returns true once more than timeout ms
	 * have passed since that record. Example: record at 0, timeout 90000: a call at 90001 times
	 * out, one at 90000 does not.
	 */
	public boolean isTimeout(long currTime, int timeout)
	{
		boolean timedOut = false;
		long touchTime = 0;
		
		synchronized (this.timeoutLock)
		{
			if (this.lastTouchCounter >= 0 && this.touchCounter == this.lastTouchCounter)
			{
				long elapsedTime = currTime - lastTouchTime;
				if (elapsedTime > timeout)
				{
					timedOut = true;
				}
			}
			else
			{
				this.lastTouchCounter = this.touchCounter;
				this.lastTouchTime = currTime;
			}
		}

		return timedOut;
	}

	/**
	 * Marks activity, so the next isTimeout call restarts the idle clock instead of timing out.
	 */
	public void touch()
	{
		synchronized (this.timeoutLock)
		{
			this.touchCounter++;
		}
	}

	public String getRTSPBindIpAddress()
	{
		return rtspBindIpAddress;
	}

	/**
	 * Empty strings are stored as null.
	 */
	public void setRTSPBindIpAddress(String rtspBindIpAddress)
	{
		if (rtspBindIpAddress != null && rtspBindIpAddress.length() <= 0)
			rtspBindIpAddress = null;

		this.rtspBindIpAddress = rtspBindIpAddress;
	}

	public String getRTSPConnectionIpAddress()
	{
		return rtspConnectionIpAddress;
	}

	public void setRTSPConnectionIpAddress(String rtspConnectionIpAddress)
	{
		this.rtspConnectionIpAddress = rtspConnectionIpAddress;
	}

	public String getRTSPConnectionAddressType()
	{
		return rtspConnectionAddressType;
	}

	public void setRTSPConnectionAddressType(String rtspConnectionAddressType)
	{
		this.rtspConnectionAddressType = rtspConnectionAddressType;
	}

	public String getRTSPOriginIpAddress()
	{
		return rtspOriginIpAddress;
	}

	public void setRTSPOriginIpAddress(String rtspOriginIpAddress)
	{
		this.rtspOriginIpAddress = rtspOriginIpAddress;
	}

	public String getRTSPOriginAddressType()
	{
		return rtspOriginAddressType;
	}

	public void setRTSPOriginAddressType(String rtspOriginAddressType)
	{
		this.rtspOriginAddressType = rtspOriginAddressType;
	}

	/**
	 * Read under streamLock because startStream writes the VOD positions while holding it.
	 */
	public long getVODStartTimeTC()
	{
		long startTime = -1;

		synchronized (this.streamLock)
		{
			startTime = this.vodStartTimeTC;
		}

		return startTime;
	}

	public void setVODStartTimeTC(long startTime)
	{
		synchronized (this.streamLock)
		{
			this.vodStartTimeTC = startTime;
		}
	}

	public long getVODLastTimeTC()
	{
		long endTime = -1;

		synchronized (this.streamLock)
		{
			endTime = this.vodLastTimeTC;
		}

		return endTime;
	}

	public void setVODLastTimeTC(long endTime)
	{
		synchronized (this.streamLock)
		{
			this.vodLastTimeTC = endTime;
		}
	}

	public long getVODPlayLen()
	{
		long playLen = -1;

		synchronized (this.streamLock)
		{
			playLen = this.vodPlayLen;
		}

		return playLen;
	}

	public void setVODPlayLen(long playLen)
	{
		synchronized (this.streamLock)
		{
			this.vodPlayLen = playLen;
		}
	}

	public boolean isStreamStarted()
	{
		boolean started = false;
		int nest_counter = 0;
		synchronized (this.streamLock)
		{
			started = this.streamStarted;
		}

		return started;
	}

	public boolean isRTSPAlwaysUseSDPPorts()
	{
		boolean rtspAlwaysUseSDPPorts = false;

		synchronized (this.streamLock)
		{
			rtspAlwaysUseSDPPorts = this.rtspAlwaysUseSDPPorts;
		}

		return rtspAlwaysUseSDPPorts;
	}

	public void setRTSPAlwaysUseSDPPorts(boolean rtspAlwaysUseSDPPorts)
	{
		synchronized (this.streamLock)
		{
			this.rtspAlwaysUseSDPPorts = rtspAlwaysUseSDPPorts;
		}
	}

    /**
     * Adds an extra SDP line for the given SDPLOCATION_* section; describe writes matching lines
     * in insertion order.
     */
    public void putRTSPSessionExtraLine(int target, String line)
    {
        synchronized (this.streamLock)
        {
            this.rtspExtraLines.add(new RTSPExtraLine(target, line));
        }
    }

    public void clearRTSPSessionExtraLines()
    {
        synchronized (this.streamLock)
        {
            this.rtspExtraLines.clear();
        }
    }

    /**
     * Returns a copy taken under the lock.
     */
    public List<RTSPExtraLine> getRTSPSessionExtraLines()
    {
        List<RTSPExtraLine> rtspExtraLines = new ArrayList<RTSPExtraLine>();

        synchronized (this.streamLock)
        {
        	rtspExtraLines.addAll(this.rtspExtraLines);
        }

        return rtspExtraLines;
    }
    
	public RTPDestination getRTPDestination()
	{
		RTPDestination rtpDestination = null;

		synchronized (this.streamLock)
		{
			rtpDestination = this.rtpDestination;
		}

		return rtpDestination;
	}

	public void setRTPDestination(RTPDestination rtpDestination)
	{
		synchronized (this.streamLock)
		{
			this.rtpDestination = rtpDestination;
		}
	}

	public String getSDPLang()
	{
		String sdpLang = null;

		synchronized (this.streamLock)
		{
			sdpLang = this.sdpLang;
		}

		return sdpLang;
	}

	public void setSDPLang(String sdpLang)
	{
		synchronized (this.streamLock)
		{
			this.sdpLang = sdpLang;
		}
	}

	public boolean isRTPIgnoreProfileLevelId()
	{
		return rtpIgnoreProfileLevelId;
	}

	public void setRTPIgnoreProfileLevelId(boolean rtpIgnoreProfileLevelId)
	{
		this.rtpIgnoreProfileLevelId = rtpIgnoreProfileLevelId;
	}

	public int getUDPManagedDeliveryDelay()
	{
		return udpManagedDeliveryDelay;
	}

	public void setUDPManagedDeliveryDelay(int udpManagedDeliveryDelay)
	{
		this.udpManagedDeliveryDelay = udpManagedDeliveryDelay;
	}

	public int getUDPManagedDeliveryCount()
	{
		return udpManagedDeliveryCount;
	}

	public void setUDPManagedDeliveryCount(int udpManagedDeliveryCount)
	{
		this.udpManagedDeliveryCount = udpManagedDeliveryCount;
	}

	public boolean isForceMPEGTSOut()
	{
		return forceMPEGTSOut;
	}

	public void setForceMPEGTSOut(boolean forceMPEGTSOut)
	{
		this.forceMPEGTSOut = forceMPEGTSOut;
	}
	
}
