/*
 * Abstract base holding the state that publishing and playing streams share: membership in a
 * MediaStreamMap under a src id, the owning client, the name, extension and query string, play and
 * publish flags, and the sizes and timecodes of the message being received. Subclasses supply
 * packet handling (addAudioData, getAudioMissing and the like). packetStart counts message starts
 * and reports the previous message as complete. Many calls are forwarded to the attached
 * IMediaStreamPlay, which is read into a local before each use. Status messages either go straight
 * into an OutputStream as data messages (sendDataMessage) or are queued on the client as onStatus
 * responses (queueStatus). Both callback lists share one lock.
 */
package com.lanteza.wms.stream;

import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.util.StreamUtils;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The common state of every stream: its place in the stream map (src id, owning client or net
 * connection), its name and play/publish flags, the sizes and timecodes of the message being
 * received, the RTMP channels its responses go out on, and the status messages it sends to a player.
 * Subclasses receive the media (live, record) or play it.
 */
public abstract class MediaStream extends MediaStreamBase implements IMediaStream
{
	/**
	 * User control event types. userControlMessage writes them into bytes 12-13, and
	 * getBurstStartStop chooses between the two.
	 */
	public static final int USERCONTROL_BUFFEREMPTY = 31;
	public static final int USERCONTROL_BUFFERREADY = 32;

	/**
	 * May be null. Every method that uses it checks first, falling back to no app instance, no
	 * name registration and no direct messages.
	 */
	protected MediaStreamMap streams = null;
	/**
	 * Stream id. It goes big-endian into bytes 14-17 of user control messages, onto queued status
	 * responses, into direct output and into the seek description.
	 */
	protected int src = 0;
	/**
	 * Owned instance. init copies values into it; nothing here replaces it.
	 */
	protected WMSProperties properties = new WMSProperties();
	protected IClient client = null;
	protected INetConnection netConnection = null;
	protected RTPStream rtpStream = null;
	protected IHTTPStreamerSession httpStreamerSession = null;
	/**
	 * Read into a local before each use, so it is checked and called on the same value even if
	 * setPlayer runs meanwhile.
	 */
	protected IMediaStreamPlay player = null;
	protected IMediaStreamMetaDataProvider metaDataProvider = null;
	/**
	 * Restarted by init and startPublishing; updateLoggingDuration reports its seconds.
	 */
	protected ElapsedTimer elapsedTime = new ElapsedTimer();
	/**
	 * Counts incoming bytes (incrementMediaInBytes) and incoming messages (packetComplete).
	 */
	protected IOPerformanceCounter mediaIOPerformance = new IOPerformanceCounter();

	protected String streamType = null;
	protected String name = null;
	protected String ext = null;
	protected String queryStr = null;

	/**
	 * Cleared by shutdown and not by close.
	 */
	protected boolean open = false;
	/**
	 * Marks a player. setName and shutdown touch the name map only when this is false, and
	 * processSendDirectMessages looks for streams where it is true.
	 */
	protected boolean play = false;
	/**
	 * Set by notifyActionPlay, cleared by close and notifyActionStop, and flipped by pause
	 * notifications.
	 */
	protected boolean isPlaying = false;
	/**
	 * record and append are filled in by notifyActionPublish.
	 */
	protected boolean record = false;
	protected boolean append = false;
	protected boolean mediaCasterPlay = true;
	protected boolean transcodeResult = false;
	protected boolean mergeOnMetadata = false;
	protected boolean receiveAudio = true;
	protected boolean receiveVideo = true;
	protected int receiveVideoFPS = -1;
	protected int bufferTime = 0;
	protected FastPlaySettings fastPlaySettings = null;
	protected boolean sendPlayStopLogEvent = false;
	protected boolean sendPublishStopLogEvent = false;
	protected boolean sendRecordStopLogEvent = false;
	/**
	 * Loaded from the "sendDirectMessages" property in init.
	 */
	protected boolean sendDirectMessages = false;
	protected int tss = -1;

	protected String liveStreamPacketizer = null;
	protected String liveStreamRepeater = null;
	protected String liveStreamPacketizerList = null;
	protected String liveStreamTranscoderList = null;
	protected String dvrRecorderList = null;
	/**
	 * Both maps are guarded by locking the map itself. Putting null removes the entry.
	 */
	protected Map<String, ILiveStreamTranscoder> liveStreamTranscoders = new HashMap<String, ILiveStreamTranscoder>();
	protected Map<String, ILiveStreamDvrRecorder> dvrRecorders = new HashMap<String, ILiveStreamDvrRecorder>();

	/**
	 * Fallback channel objects, used when the client is not a Client or returns none for this
	 * stream.
	 */
	protected AMFObj respAMFAudioObj = new AMFObj(6, 0);
	protected AMFObj respAMFVideoObj = new AMFObj(7, 0);
	protected AMFObj respAMFDataObj = new AMFObj(5, 0);

	// the message being received
	protected int headerSize = 0;
	/**
	 * Sizes and timecodes of the message in progress. reset() zeroes them but leaves headerSize
	 * and dataType.
	 */
	protected int audioSize = 0;
	protected int videoSize = 0;
	protected int dataSize = 0;
	/**
	 * Defaults to 18, the same type sendDataMessage uses when the object encoding is not 3.
	 */
	protected int dataType = 18;
	protected long audioTC = 0;
	protected long videoTC = 0;
	protected long dataTC = 0;
	/**
	 * Number of message starts since the last stopPublishing. packetStart uses it to skip a
	 * completion for the first message.
	 */
	protected long packetsStarted = 0;
	/**
	 * -1 means the codec is not known yet. isPublishStreamReady needs a value of 0 or more, and
	 * notifyActionUnPublish sets both back to -1.
	 */
	protected int publishAudioCodecId = -1;
	protected int publishVideoCodecId = -1;

	protected AMFPacket lastMetaData = null;
	protected MediaCodecInfoAudio codecInfoAudio = null;
	protected MediaCodecInfoVideo codecInfoVideo = null;
	protected double lastSeekLocation = 0;
	protected long lastPauseLocation = 0;

	/**
	 * Both callback lists are guarded by the onStatusCallbacks lock, including the play status
	 * list.
	 */
	protected List<IMediaStreamCallback> onStatusCallbacks = new ArrayList<IMediaStreamCallback>();
	protected List<IMediaStreamCallback> onPlayStatusCallbacks = new ArrayList<IMediaStreamCallback>();

	/**
	 * Prepares a stream for its map. streams may be null, in which case only the passed properties
	 * are copied.
	 */
	public void init(MediaStreamMap streams, int src, WMSProperties properties)
	{
		this.streams = streams;
		this.src = src;
		if (properties != null)
			WMSProperties.cloneProperties(properties, this.properties);
		IApplicationInstance appInstance = streams == null ? null : streams.getAppInstance();
		if (appInstance != null && appInstance.getStreamProperties() != null)
			WMSProperties.cloneProperties(appInstance.getStreamProperties(), this.properties);
		// Each flag keeps its current field value when the property is absent.
		this.mergeOnMetadata = this.properties.getPropertyBoolean("mergeOnMetadata", mergeOnMetadata);
		this.sendDirectMessages = this.properties.getPropertyBoolean("sendDirectMessages", sendDirectMessages);
		// Restarts the timer that was created with the field, so elapsed time runs from init.
		this.elapsedTime = new ElapsedTimer();
	}

	public void shutdown()
	{
		// Stops the player before clearing callbacks. Unlike close, this also drops the callbacks
		// and marks the stream not open.
		IMediaStreamPlay localPlayer = this.player;
		if (localPlayer != null)
			localPlayer.shutdown();
		// Takes the lock that register and handleCallback use for both lists.
		synchronized(onStatusCallbacks)
		{
			onStatusCallbacks.clear();
			onPlayStatusCallbacks.clear();
		}
		open = false;
		// a destroyed publishing stream leaves the name map it joined in setName
		if (!play && streams != null && name != null)
			streams.clearStreamName(name, this);
	}

	public void close()
	{
		// Closes the player and stops counting as playing, but open, name and callbacks stay as
		// they were.
		IMediaStreamPlay localPlayer = this.player;
		if (localPlayer != null)
			localPlayer.close();
		isPlaying = false;
	}

	public void reset()
	{
		// Clears only the sizes and timecodes of the message in progress; the started-message
		// count is kept.
		audioSize = 0;
		videoSize = 0;
		dataSize = 0;
		audioTC = 0;
		videoTC = 0;
		dataTC = 0;
	}

	public void startPublishing()
	{
		// A fresh timer makes the logged x-duration measure from the start of publishing.
		elapsedTime = new ElapsedTimer();
	}

	public void stopPublishing()
	{
		// Zeroing the count means the first message of the next publish does not complete one left
		// over from the previous run.
		packetsStarted = 0;
	}

	public abstract void publish();
	public abstract void trim();
	public abstract void addAudioData(byte[] data, int offset, int size);
	public abstract void addVideoData(byte[] data, int offset, int size);
	public abstract void addDataData(byte[] data, int offset, int size);
	public abstract int getAudioMissing();
	public abstract int getVideoMissing();
	public abstract int getDataMissing();

	/**
	 * Called when the next message of the stream starts, so the one before it is complete.
	 */
	public void packetComplete()
	{
		mediaIOPerformance.incrementMessagesIn(0, 1);
	}

	protected void packetStart()
	{
		// Post-increment: the first start sees 0 and reports nothing, and each later start
		// completes the message before it. Example: three starts give two completions, and the
		// third message counts only when a fourth starts.
		if (packetsStarted++ > 0)
			packetComplete();
	}

	public void startAudioPacket()
	{
		// Audio, video and data starts share one counter, so interleaved messages complete each
		// other.
		packetStart();
	}

	public void startVideoPacket()
	{
		packetStart();
	}

	public void startDataPacket()
	{
		packetStart();
	}

	public MediaStreamMap getStreams()
	{
		return streams;
	}

	public IClient getClient()
	{
		return client;
	}

	public void setClient(IClient client)
	{
		this.client = client;
	}

	public int getClientId()
	{
		// -1 when no client is attached.
		return client == null ? -1 : client.getClientId();
	}

	public INetConnection getNetConnection()
	{
		return netConnection;
	}

	public void setNetConnection(INetConnection netConnection)
	{
		this.netConnection = netConnection;
	}

	public RTPStream getRTPStream()
	{
		return rtpStream;
	}

	public void setRTPStream(RTPStream rtpStream)
	{
		this.rtpStream = rtpStream;
	}

	public void setHTTPStreamerSession(IHTTPStreamerSession httpStreamerSession)
	{
		this.httpStreamerSession = httpStreamerSession;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public String getContextStr()
	{
		// Without an app instance only the name is returned. Otherwise it is context + "/" + name,
		// for example "app/inst" and "cam1" give "app/inst/cam1", and a null name becomes the text
		// "null".
		IApplicationInstance appInstance = streams == null ? null : streams.getAppInstance();
		return (appInstance == null ? "" : appInstance.getContextStr() + "/") + name;
	}

	public ElapsedTimer getElapsedTime()
	{
		return elapsedTime;
	}

	public IOPerformanceCounter getMediaIOPerformance()
	{
		return mediaIOPerformance;
	}

	public void incrementMediaInBytes(long bytes)
	{
		mediaIOPerformance.incrementBytesIn(bytes);
	}

	public int getSrc()
	{
		return src;
	}

	public void setSrc(int src)
	{
		this.src = src;
	}

	public String getStreamType()
	{
		return streamType;
	}

	public void setStreamType(String streamType)
	{
		this.streamType = streamType;
	}

	public String getName()
	{
		return name;
	}

	/**
	 * Names a published stream and enters it in the stream map under that name.
	 */
	public void setName(String name)
	{
		// setPlay must come first. play defaults to false, so a stream named before setPlay(true)
		// is entered in the map as a publisher.
		this.name = name;
		if (!play && streams != null && name != null)
			streams.setStreamName(this, name);
	}

	/**
	 * Sets the name without touching the stream map (a live player switching source).
	 */
	public void setJustName(String name)
	{
		this.name = name;
	}

	public void setName(String name, String alternateName, String ext, String queryStr, double start, double len, int reset)
	{
		// Unlike setName(String), this does not enter the name in the stream map.
		this.name = name;
		// A null ext keeps the previous extension, but a null queryStr does replace the old one.
		if (ext != null)
			this.ext = ext;
		this.queryStr = queryStr;
		IMediaStreamPlay localPlayer = this.player;
		if (localPlayer != null)
			localPlayer.setName(name, alternateName, ext, queryStr, start, len, reset);
	}

	public void switchName(String name, String alternateName, String ext, String queryStr, double start, double len, int reset)
	{
		// Only forwarded; this stream's own name, ext and queryStr stay as they were.
		IMediaStreamPlay localPlayer = this.player;
		if (localPlayer != null)
			localPlayer.switchName(name, alternateName, ext, queryStr, start, len, reset);
	}

	public void stopName(String name, String alternateName, String ext, String queryStr, double start, double len, int reset)
	{
		IMediaStreamPlay localPlayer = this.player;
		if (localPlayer != null)
			localPlayer.stopName(name, alternateName, ext, queryStr, start, len, reset);
	}

	public String getExt()
	{
		return ext;
	}

	public void setExt(String ext)
	{
		this.ext = ext;
	}

	public String getQueryStr()
	{
		return queryStr;
	}

	public void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}

	private IMediaStreamFileMapper getFileMapper()
	{
		IApplicationInstance appInstance = streams == null ? null : streams.getAppInstance();
		IMediaStreamFileMapper mapper = appInstance == null ? null : appInstance.getStreamFileMapper();
		// With no app instance or no configured mapper, each call makes a new
		// MediaStreamFileMapperBase.
		return mapper == null ? new MediaStreamFileMapperBase() : mapper;
	}

	public File getStreamFileForRead()
	{
		return getFileMapper().streamToFileForRead(this);
	}

	public File getStreamFileForRead(String name, String ext, String queryStr)
	{
		return getFileMapper().streamToFileForRead(this, name, ext, queryStr);
	}

	public File getStreamFileForWrite()
	{
		return getFileMapper().streamToFileForWrite(this);
	}

	/**
	 * Play ([0]) and publish ([1]) rights of a client for a stream name: an empty access list allows
	 * every name, otherwise the name must start with one of the comma separated entries.
	 */
	public boolean[] getAccess(IClient client, String name)
	{
		// No client means both rights are granted.
		boolean[] ret = new boolean[]{true, true};
		if (client == null)
			return ret;
		// Index 0 is checked against the read access list, index 1 against the write access list.
		ret[0] = hasAccess(client.getStreamReadAccess(), name);
		ret[1] = hasAccess(client.getStreamWriteAccess(), name);
		return ret;
	}

	/**
	 * Prefix match against a comma-separated list. Example: with "live/, vod/", the name
	 * "live/cam" passes, but "vodcam" fails because "vod/" is not its prefix.
	 */
	private static boolean hasAccess(String accessList, String name)
	{
		// A null or blank list allows every name, even a null one.
		if (accessList == null || accessList.trim().length() == 0)
			return true;
		// Once a list exists, a null name is denied.
		if (name == null)
			return false;
		for (String part : accessList.split(","))
		{
			part = part.trim();
			// Empty entries such as the middle of "a,,b" are skipped, because startsWith("") would
			// match every name; "*" matches any name.
			if (part.equals("*") || (part.length() > 0 && name.startsWith(part)))
				return true;
		}
		return false;
	}

	public boolean isOpen()
	{
		return open;
	}

	public void setOpen(boolean open)
	{
		this.open = open;
	}

	public boolean isPlay()
	{
		return play;
	}

	public void setPlay(boolean play)
	{
		this.play = play;
	}

	public boolean isPlaying()
	{
		return isPlaying;
	}

	public void setIsPlaying(boolean isPlaying)
	{
		this.isPlaying = isPlaying;
	}

	public boolean isRecord()
	{
		return record;
	}

	public void setRecord(boolean record)
	{
		this.record = record;
	}

	public boolean isAppend()
	{
		return append;
	}

	public void setAppend(boolean append)
	{
		this.append = append;
	}

	public boolean isMediaCasterPlay()
	{
		return mediaCasterPlay;
	}

	public void setMediaCasterPlay(boolean mediaCasterPlay)
	{
		this.mediaCasterPlay = mediaCasterPlay;
	}

	public boolean isTranscodeResult()
	{
		return transcodeResult;
	}

	public void setTranscodeResult(boolean transcodeResult)
	{
		this.transcodeResult = transcodeResult;
	}

	public int getTss()
	{
		return tss;
	}

	public void setTss(int tss)
	{
		this.tss = tss;
	}

	public boolean isMergeOnMetadata()
	{
		return mergeOnMetadata;
	}

	public boolean isReceiveAudio()
	{
		return receiveAudio;
	}

	public void setReceiveAudio(boolean receiveAudio)
	{
		this.receiveAudio = receiveAudio;
	}

	public boolean isReceiveVideo()
	{
		return receiveVideo;
	}

	public void setReceiveVideo(boolean receiveVideo)
	{
		this.receiveVideo = receiveVideo;
	}

	public int getReceiveVideoFPS()
	{
		return receiveVideoFPS;
	}

	public void setReceiveVideoFPS(int receiveVideoFPS)
	{
		this.receiveVideoFPS = receiveVideoFPS;
	}

	public int getBufferTime()
	{
		return bufferTime;
	}

	public void setBufferTime(int bufferTime)
	{
		this.bufferTime = bufferTime;
		IMediaStreamPlay localPlayer = this.player;
		if (localPlayer != null)
			localPlayer.setBufferTime(bufferTime);
	}

	public FastPlaySettings getFastPlaySettings()
	{
		return fastPlaySettings;
	}

	public void setFastPlaySettings(FastPlaySettings fastPlaySettings)
	{
		this.fastPlaySettings = fastPlaySettings;
	}

	public boolean isSendPlayStopLogEvent()
	{
		return sendPlayStopLogEvent;
	}

	public void setSendPlayStopLogEvent(boolean sendPlayStopLogEvent)
	{
		this.sendPlayStopLogEvent = sendPlayStopLogEvent;
	}

	public boolean isSendPublishStopLogEvent()
	{
		return sendPublishStopLogEvent;
	}

	public void setSendPublishStopLogEvent(boolean sendPublishStopLogEvent)
	{
		this.sendPublishStopLogEvent = sendPublishStopLogEvent;
	}

	public boolean isSendRecordStopLogEvent()
	{
		return sendRecordStopLogEvent;
	}

	public void setSendRecordStopLogEvent(boolean sendRecordStopLogEvent)
	{
		this.sendRecordStopLogEvent = sendRecordStopLogEvent;
	}

	public boolean isSendDirectMessages()
	{
		return sendDirectMessages;
	}

	/**
	 * Hands what this stream received so far to its players at once, without waiting for their
	 * next play pass.
	 */
	public void processSendDirectMessages()
	{
		// Nothing to do without a map or a name.
		if (streams == null || name == null)
			return;
		for (IMediaStream playStream : streams.getStreams())
		{
			// Skips this stream, non-players, and players of another name. The name comparison is
			// case-sensitive.
			if (playStream == this || !playStream.isPlay() || !name.equals(playStream.getName()))
				continue;
			IMediaStreamPlay playStreamPlayer = playStream.getPlayer();
			IClient playClient = playStream.getClient();
			// play() is called for every matching player. The stream is queued for response only
			// if play() returns true and the client is a Client.
			if (playStreamPlayer != null && playStreamPlayer.play() && playClient instanceof Client)
				((Client)playClient).getRespStreams().addStreamResponse(playStream);
		}
	}

	public IMediaStreamPlay getPlayer()
	{
		return player;
	}

	public void setPlayer(IMediaStreamPlay player)
	{
		this.player = player;
	}

	public IMediaStreamMetaDataProvider getMetaDataProvider()
	{
		return metaDataProvider;
	}

	public void setMetaDataProvider(IMediaStreamMetaDataProvider metaDataProvider)
	{
		this.metaDataProvider = metaDataProvider;
	}

	public void initLiveStreamRepeating(String liveStreamPacketizer, String liveStreamRepeater)
	{
		// The values are stored here even with no player, and forwarded when one is attached.
		this.liveStreamPacketizer = liveStreamPacketizer;
		this.liveStreamRepeater = liveStreamRepeater;
		IMediaStreamPlay localPlayer = this.player;
		if (localPlayer != null)
			localPlayer.initLiveStreamRepeating(liveStreamPacketizer, liveStreamRepeater);
	}

	public String getLiveStreamPacketizer()
	{
		return liveStreamPacketizer;
	}

	public void setLiveStreamPacketizer(String liveStreamPacketizer)
	{
		this.liveStreamPacketizer = liveStreamPacketizer;
	}

	public String getLiveStreamRepeater()
	{
		return liveStreamRepeater;
	}

	public void setLiveStreamRepeater(String liveStreamRepeater)
	{
		this.liveStreamRepeater = liveStreamRepeater;
	}

	public String getLiveStreamPacketizerList()
	{
		return liveStreamPacketizerList;
	}

	public void setLiveStreamPacketizerList(String liveStreamPacketizerList)
	{
		this.liveStreamPacketizerList = liveStreamPacketizerList;
	}

	public String getLiveStreamTranscoderList()
	{
		return liveStreamTranscoderList;
	}

	public void setLiveStreamTranscoderList(String liveStreamTranscoderList)
	{
		this.liveStreamTranscoderList = liveStreamTranscoderList;
	}

	public String getDvrRecorderList()
	{
		return dvrRecorderList;
	}

	public void setDvrRecorderList(String dvrRecorderList)
	{
		this.dvrRecorderList = dvrRecorderList;
	}

	/**
	 * The packetizer of this stream's name in the stream map, when one runs.
	 */
	public ILiveStreamPacketizer getLiveStreamPacketizer(String packetizerName)
	{
		// The packetizer is looked up by this stream's name, so it returns null until a name is
		// set.
		if (streams == null || name == null)
			return null;
		return streams.getLiveStreamPacketizer(name, packetizerName, false);
	}

	public ILiveStreamTranscoder getLiveStreamTranscoder(String transcoderName)
	{
		synchronized(liveStreamTranscoders)
		{
			return liveStreamTranscoders.get(transcoderName);
		}
	}

	public void putLiveStreamTranscoder(String transcoderName, ILiveStreamTranscoder liveStreamTranscoder)
	{
		synchronized(liveStreamTranscoders)
		{
			// Passing null removes the transcoder under that name.
			if (liveStreamTranscoder == null)
				liveStreamTranscoders.remove(transcoderName);
			else
				liveStreamTranscoders.put(transcoderName, liveStreamTranscoder);
		}
	}

	public ILiveStreamDvrRecorder getDvrRecorder(String recorderName)
	{
		synchronized(dvrRecorders)
		{
			return dvrRecorders.get(recorderName);
		}
	}

	public void putDvrRecorder(String recorderName, ILiveStreamDvrRecorder dvrRecorder)
	{
		synchronized(dvrRecorders)
		{
			// Passing null removes the recorder under that name.
			if (dvrRecorder == null)
				dvrRecorders.remove(recorderName);
			else
				dvrRecorders.put(recorderName, dvrRecorder);
		}
	}

	public AMFObj getRespAMFAudioObj()
	{
		// The client's per-stream object is preferred; the field is the fallback.
		AMFObj obj = client instanceof Client ? ((Client)client).getRespAMFAudioObj(this) : null;
		return obj == null ? respAMFAudioObj : obj;
	}

	public AMFObj getRespAMFVideoObj()
	{
		AMFObj obj = client instanceof Client ? ((Client)client).getRespAMFVideoObj(this) : null;
		return obj == null ? respAMFVideoObj : obj;
	}

	public AMFObj getRespAMFDataObj()
	{
		AMFObj obj = client instanceof Client ? ((Client)client).getRespAMFDataObj(this) : null;
		return obj == null ? respAMFDataObj : obj;
	}

	public void setHeaderSize(int headerSize)
	{
		this.headerSize = headerSize;
	}

	public int getAudioSize()
	{
		return audioSize;
	}

	public void setAudioSize(int audioSize)
	{
		this.audioSize = audioSize;
	}

	public int getVideoSize()
	{
		return videoSize;
	}

	public void setVideoSize(int videoSize)
	{
		this.videoSize = videoSize;
	}

	public int getDataSize()
	{
		return dataSize;
	}

	public void setDataSize(int dataSize)
	{
		this.dataSize = dataSize;
	}

	public int getDataType()
	{
		return dataType;
	}

	public void setDataType(int dataType)
	{
		this.dataType = dataType;
	}

	public long getAudioTC()
	{
		return audioTC;
	}

	/**
	 * An absolute timecode replaces the current one, otherwise it is a delta added to it.
	 */
	public void setAudioTC(long audioTC, boolean isAbsolute)
	{
		// Example: with audioTC 1000, setAudioTC(40, false) gives 1040 and setAudioTC(40) gives
		// 40.
		this.audioTC = isAbsolute ? audioTC : this.audioTC + audioTC;
	}

	public void setAudioTC(long audioTC)
	{
		setAudioTC(audioTC, true);
	}

	public long getVideoTC()
	{
		return videoTC;
	}

	public void setVideoTC(long videoTC, boolean isAbsolute)
	{
		// Same rule as setAudioTC: absolute replaces the value, otherwise the argument is added.
		this.videoTC = isAbsolute ? videoTC : this.videoTC + videoTC;
	}

	public void setVideoTC(long videoTC)
	{
		setVideoTC(videoTC, true);
	}

	public long getDataTC()
	{
		return dataTC;
	}

	public void setDataTC(long dataTC, boolean isAbsolute)
	{
		// Same rule as setAudioTC: absolute replaces the value, otherwise the argument is added.
		this.dataTC = isAbsolute ? dataTC : this.dataTC + dataTC;
	}

	public void setDataTC(long dataTC)
	{
		setDataTC(dataTC, true);
	}

	public int getPublishAudioCodecId()
	{
		return publishAudioCodecId;
	}

	public void setPublishAudioCodecId(int codecId)
	{
		this.publishAudioCodecId = codecId;
	}

	public int getPublishVideoCodecId()
	{
		return publishVideoCodecId;
	}

	public void setPublishVideoCodecId(int codecId)
	{
		this.publishVideoCodecId = codecId;
	}

	/**
	 * Ready once the codecs asked for are known.
	 */
	public boolean isPublishStreamReady(boolean checkAudio, boolean checkVideo)
	{
		// Example: checkAudio true with audio id -1 is false even if the video id is known; with
		// both checks false it is always true.
		return (!checkAudio || getPublishAudioCodecId() >= 0) && (!checkVideo || getPublishVideoCodecId() >= 0);
	}

	// a stream that keeps no packets (played, recorded) has none to hand out
	public AMFPacket getLastPacket()
	{
		return null;
	}

	public AMFPacket getLastKeyFrame()
	{
		return null;
	}

	public List<AMFPacket> getPlayPackets()
	{
		// A new empty list on every call, so callers can change it freely.
		return new ArrayList<AMFPacket>();
	}

	public AMFPacket getAudioCodecConfigPacket(long timecode)
	{
		return null;
	}

	public AMFPacket getVideoCodecConfigPacket(long timecode)
	{
		return null;
	}

	/**
	 * A user control message (chunk stream 2, type 4) with the given event for this stream.
	 */
	protected byte[] userControlMessage(int eventType)
	{
		// Layout: byte 0 is the chunk header byte, bytes 1-3 (timestamp) stay zero, bytes 4-6 hold
		// payload length 6 (only byte 6 is set), byte 7 is type 4, and bytes 8-11 stay zero.
		byte[] msg = new byte[18];
		msg[0] = 0x02;
		msg[6] = 6;
		msg[7] = 4;
		// Payload: the event type big-endian in bytes 12-13, then src big-endian in 14-17.
		// Example: event 32 and src 1 give 00 20 00 00 00 01.
		msg[12] = (byte)(eventType >> 8);
		msg[13] = (byte)eventType;
		msg[14] = (byte)(src >> 24);
		msg[15] = (byte)(src >> 16);
		msg[16] = (byte)(src >> 8);
		msg[17] = (byte)src;
		return msg;
	}

	/**
	 * Bursting data to a player is framed by buffer-empty (start) and buffer-ready (stop) events.
	 */
	public byte[] getBurstStartStop(boolean start)
	{
		return userControlMessage(start ? USERCONTROL_BUFFEREMPTY : USERCONTROL_BUFFERREADY);
	}

	public int sendControlBytes(int type, OutputStream out)
	{
		// type is an event type, not a message type. It returns the 18 bytes written, or 0 after
		// logging a failed write; the exception is not rethrown.
		byte[] msg = userControlMessage(type);
		try
		{
			out.write(msg);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStream.class).error("MediaStream.sendControlBytes: " + e.toString());
			return 0;
		}
		return msg.length;
	}

	protected int getObjectEncoding()
	{
		// 0 when no client is attached.
		return client == null ? 0 : client.getObjectEncoding();
	}

	protected AMFDataObj statusBody(String level, String code, String description, String details)
	{
		AMFDataObj body = new AMFDataObj();
		body.put("level", new AMFDataItem(level));
		body.put("code", new AMFDataItem(code));
		body.put("description", new AMFDataItem(description));
		// details is left out when null. clientid is sent as a double, the AMF number type.
		if (details != null)
			body.put("details", new AMFDataItem(details));
		if (client != null)
			body.put("clientid", new AMFDataItem((double)client.getClientId()));
		return body;
	}

	/**
	 * Writes a data message (handler name and body) on this stream's data channel.
	 */
	protected int sendDataMessage(OutputStream out, long timecode, String handler, AMFDataObj body)
	{
		// A null stream writes nothing and returns 0.
		if (out == null)
			return 0;
		int objectEncoding = getObjectEncoding();
		AMFDataList message = new AMFDataList();
		message.add(handler);
		message.add(body);
		byte[] data = message.serialize();
		// For object encoding 3, one leading zero byte (the array's default) is put before the
		// serialized body. Example: a 100-byte body becomes 101 bytes.
		if (objectEncoding == 3)
		{
			byte[] amf3 = new byte[data.length + 1];
			System.arraycopy(data, 0, amf3, 1, data.length);
			data = amf3;
		}
		// Header is {type, length, timecode}: type 15 for encoding 3, otherwise 18, and only the
		// low 32 bits of the timecode, so 0x100000005 is sent as 5.
		int[] header = new int[]{objectEncoding == 3 ? 15 : 18, data.length, (int)(timecode & 0xFFFFFFFFL)};
		// Uses the Client's send chunk size, or 128 for other clients. The scratch buffer is the
		// chunk size plus 18 bytes.
		int chunkSize = client instanceof Client ? ((Client)client).getSendChunkSize() : 128;
		// The return value is whatever StreamUtils.directOutput returns.
		return StreamUtils.directOutput(data, header, true, src, out, getRespAMFDataObj(), new byte[chunkSize + 18], chunkSize);
	}

	/**
	 * Queues an onStatus message to the stream's client.
	 */
	protected void queueStatus(String code, String level, String description, String details)
	{
		// Queued instead of written. Nothing is sent when there is no client or it is
		// disconnected. Note the argument order (code, level) is the reverse of statusBody's
		// (level, code).
		IClient localClient = this.client;
		if (localClient == null || !localClient.isConnected())
			return;
		ResponseFunction resp = new ResponseFunction(localClient, getRespAMFDataObj());
		resp.createDefaultMessage("onStatus", 0.0);
		resp.setSrc(src);
		resp.addBody(statusBody(level, code, description, details));
		localClient.getRespFunctions().add(resp);
	}

	public int sendPlayStart(OutputStream out, String name, boolean isSwitch, long timecode, List<Integer> types)
	{
		// This overload treats the source as not live.
		return sendPlayStart(out, name, isSwitch, false, timecode, types);
	}

	/**
	 * Play start of a named item: a first item is announced with a reset, a following one (switch)
	 * and a live source only with the start.
	 */
	public int sendPlayStart(OutputStream out, String name, boolean isSwitch, boolean isLive, long timecode, List<Integer> types)
	{
		int len = 0;
		// Only a first, non-live item gets a Reset, at timecode 0, before the Start at the given
		// timecode. types is not read. The return value is the sum of both writes.
		if (!isSwitch && !isLive)
			len += sendPlayReset(out, name);
		len += sendDataMessage(out, timecode, "onStatus", statusBody("status", "NetStream.Play.Start", "Started playing " + name + ".", name));
		return len;
	}

	/**
	 * A live player starts on the live stream's first packet (firstPacketTC) at timecode.
	 */
	public int sendLivePlayStart(OutputStream out, String name, long timecode, long firstPacketTC)
	{
		// Sent without a Reset, because it goes through the live path.
		return sendPlayStart(out, name, false, true, timecode, null);
	}

	public int sendLivePlaySwitch(OutputStream out, String name, long timecode)
	{
		// Sends onPlayStatus Switch (status 1), then Start without a Reset; the return value is
		// the sum of both writes.
		int len = sendPlayStatus(out, timecode, 1, 0.0, 0.0);
		len += sendPlayStart(out, name, true, true, timecode, null);
		return len;
	}

	public int sendLivePlaySeek(OutputStream out, String name, long timecode)
	{
		// The live seek location is the timecode itself.
		return sendPlaySeek(out, timecode, timecode, name, null);
	}

	public int sendPlayReset(OutputStream out, String name)
	{
		return sendDataMessage(out, 0, "onStatus", statusBody("status", "NetStream.Play.Reset", "Playing and resetting " + name + ".", name));
	}

	public int sendPlaySeek(OutputStream out, long seekLocation, long timecode, String name, List<Integer> types)
	{
		// Seek.Notify and then Play.Start, both at the same timecode.
		int len = sendDataMessage(out, timecode, "onStatus", statusBody("status", "NetStream.Seek.Notify", "Seeking " + seekLocation + " (stream ID: " + src + ").", name));
		len += sendDataMessage(out, timecode, "onStatus", statusBody("status", "NetStream.Play.Start", "Started playing " + name + ".", name));
		return len;
	}

	public int sendUnpauseNotify(OutputStream out, long timecode, String name, List<Integer> types)
	{
		return sendDataMessage(out, timecode, "onStatus", statusBody("status", "NetStream.Unpause.Notify", "Un-pausing " + name + ".", name));
	}

	public int sendPauseNotify(long timecode, String name)
	{
		// Records the pause position, then queues the notice. It returns 0 because nothing is
		// written to a stream here, as with the other queued variants below.
		lastPauseLocation = timecode;
		queueStatus("NetStream.Pause.Notify", "status", "Pausing " + name + ".", name);
		return 0;
	}

	/**
	 * onPlayStatus: 1 switches to the next item, 2 completes the play with its duration and bytes.
	 */
	public int sendPlayStatus(OutputStream out, long timecode, int status, double duration, double bytes)
	{
		AMFDataObj body = new AMFDataObj();
		body.put("level", new AMFDataItem("status"));
		// Any status other than 2 (for example 0 or 3) is sent as Switch. This body has no
		// description or clientid.
		if (status == 2)
		{
			body.put("code", new AMFDataItem("NetStream.Play.Complete"));
			body.put("duration", new AMFDataItem(duration));
			body.put("bytes", new AMFDataItem(bytes));
		}
		else
			body.put("code", new AMFDataItem("NetStream.Play.Switch"));
		return sendDataMessage(out, timecode, "onPlayStatus", body);
	}

	public int sendPlayStop(OutputStream out, long timecode, String name)
	{
		return sendDataMessage(out, timecode, "onStatus", statusBody("status", "NetStream.Play.Stop", "Stopped playing " + name + ".", name));
	}

	public int sendPlayStop(long timecode, String name)
	{
		// Queued variant: returns 0 because the message goes through the client's response queue.
		queueStatus("NetStream.Play.Stop", "status", "Stopped playing " + name + ".", name);
		return 0;
	}

	public int sendStreamNotFound(String name)
	{
		// Queued at error level, not status.
		queueStatus("NetStream.Play.StreamNotFound", "error", "Failed to play " + name + "; stream not found.", name);
		return 0;
	}

	public int sendVODPlaySwitch(OutputStream out, String name, long timecode)
	{
		return sendDataMessage(out, timecode, "onStatus", statusBody("status", "NetStream.Play.Transition", "Transitioning to " + name + ".", name));
	}

	public void registerOnStatus(IMediaStreamCallback callback)
	{
		synchronized(onStatusCallbacks)
		{
			// Duplicates are kept, so a callback registered twice runs twice.
			onStatusCallbacks.add(callback);
		}
	}

	public void registerOnPlayStatus(IMediaStreamCallback callback)
	{
		// Uses the onStatusCallbacks lock even though this is the play status list.
		synchronized(onStatusCallbacks)
		{
			onPlayStatusCallbacks.add(callback);
		}
	}

	/**
	 * A data message that arrived on this stream: onStatus and onPlayStatus go to the callbacks
	 * registered for them.
	 */
	public void handleCallback(RequestFunction function)
	{
		AMFDataList params = function.getMessage();
		// Ignores messages whose first element is missing or is not a string handler name.
		if (params == null || params.size() == 0 || params.get(0).getType() != AMFData.DATA_TYPE_STRING)
			return;
		String handler = params.getString(0);
		// The callbacks are copied under the lock and run outside it, so a callback can register
		// another one without changing the list being iterated, and other threads are not blocked
		// meanwhile.
		List<IMediaStreamCallback> callbacks = new ArrayList<IMediaStreamCallback>();
		synchronized(onStatusCallbacks)
		{
			// Handlers other than onStatus and onPlayStatus reach no callback.
			if ("onStatus".equals(handler))
				callbacks.addAll(onStatusCallbacks);
			else if ("onPlayStatus".equals(handler))
				callbacks.addAll(onPlayStatusCallbacks);
		}
		for (IMediaStreamCallback callback : callbacks)
			callback.onCallback(this, function, params);
	}

	public void notifyActionPlay(String name, double start, double len, int reset)
	{
		isPlaying = true;
		WMSLoggerFactory.getLogger(MediaStream.class).debug("MediaStream.play: " + getContextStr() + " start:" + start + " len:" + len + " reset:" + reset);
	}

	public void notifyActionPublish(String name, boolean record, boolean append)
	{
		// Stores the publish mode given by the caller.
		this.record = record;
		this.append = append;
		WMSLoggerFactory.getLogger(MediaStream.class).debug("MediaStream.publish: " + getContextStr() + " record:" + record + " append:" + append);
	}

	public void notifyActionUnPublish(String name, boolean record, boolean append)
	{
		// Resets the codecs, so isPublishStreamReady reports false until new ids are set.
		publishAudioCodecId = -1;
		publishVideoCodecId = -1;
		WMSLoggerFactory.getLogger(MediaStream.class).debug("MediaStream.unpublish: " + getContextStr());
	}

	public void notifyActionStop()
	{
		isPlaying = false;
	}

	public void notifyActionSeek(double location)
	{
		lastSeekLocation = location;
	}

	public void notifyActionPause(boolean isPause, long location)
	{
		// Pausing clears isPlaying and resuming sets it; either way the location is kept.
		isPlaying = !isPause;
		lastPauseLocation = location;
	}

	public void notifyActionPauseRaw(boolean isPause, long location)
	{
		// Raw pause updates the same state as a normal pause.
		notifyActionPause(isPause, location);
	}

	public void notifyActionOnMetaData(AMFPacket metaData)
	{
		this.lastMetaData = metaData;
	}

	public void notifyActionOnCodecInfoAudio(MediaCodecInfoAudio codecInfo)
	{
		this.codecInfoAudio = codecInfo;
	}

	public void notifyActionOnCodecInfoVideo(MediaCodecInfoVideo codecInfo)
	{
		this.codecInfoVideo = codecInfo;
	}

	public void updateLoggingValues()
	{
		IMediaStreamPlay localPlayer = this.player;
		// The player adds its values only when this stream is a player.
		if (isPlay() && localPlayer != null)
			localPlayer.updateLoggingValues();
		// A null name is logged as "-", but x-suri-stem comes from getContextStr, which writes
		// "null".
		WMSLoggerFactory.putGlobalLogValue("x-sname", name == null ? "-" : name);
		WMSLoggerFactory.putGlobalLogValue("x-suri-stem", getContextStr());
	}

	public void updateLoggingDuration()
	{
		// Seconds since init or the last startPublishing.
		WMSLoggerFactory.putGlobalLogValue("x-duration", elapsedTime.getTimeSeconds() + "");
	}

	public void clearLoggingValues()
	{
		// Removes the three keys that updateLoggingValues and updateLoggingDuration set.
		WMSLoggerFactory.removeGlobalLogValue("x-sname");
		WMSLoggerFactory.removeGlobalLogValue("x-suri-stem");
		WMSLoggerFactory.removeGlobalLogValue("x-duration");
	}

	public double length()
	{
		IMediaStreamPlay localPlayer = this.player;
		// 0 without a player; size() behaves the same way.
		return localPlayer == null ? 0.0 : localPlayer.length();
	}

	public long size()
	{
		IMediaStreamPlay localPlayer = this.player;
		return localPlayer == null ? 0L : localPlayer.size();
	}
}
