/*
 * Abstract base for a stream index: it keeps an ordered list of index items, builds a playlist
 * text from their start and stop timecodes, and maps chunk file names back to items. Call the
 * seven-argument init first, because it stores the application context, instance, stream names and
 * play range that later calls read, and it also reads two boolean flags from application and
 * instance properties. The no-argument init then reads the chunk duration target once, the first
 * time getPlaylistStr runs. getChunk turns a chunk file name into a 1-based position, looks up the
 * item there and passes it to the subclass's fillChunk. The codec and resolution strings are built
 * from the codecInfoVideo and codecInfoAudio objects.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.ModuleUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class HTTPStreamerCupertinoIndexBase implements IHTTPStreamerCupertinoIndex
{
	/**
	 * Ordered index items; position i serves chunk number i+1 in getChunk and the (i+1)th entry
	 * written by getPlaylistStr.
	 */
	protected List<IHTTPStreamerCupertinoIndexItem> items = new ArrayList<IHTTPStreamerCupertinoIndexItem>();
	protected String											titleStr						= "";

	protected CupertinoEncInfo									encInfo							= null;
	protected IHTTPStreamerApplicationContext appContext						= null;
	protected IApplicationInstance								appInstance						= null;
	protected String											streamExt						= null;
	protected String											streamName						= null;
	protected IMediaStream										stream							= null;
	protected IHTTPStreamerSession 										httpStreamerSession = null;
	/**
	 * Target chunk length in milliseconds; getPlaylistStr divides it by 1000 to get the minimum
	 * playlist maximum duration.
	 */
	protected int												chunkDurationTarget				= 10000;
	/**
	 * Stays true until the no-argument init has read chunkDurationTarget from properties, so that
	 * read happens at most once.
	 */
	protected boolean 											init 							= true;
	protected boolean relativePlaylistItems = true;
	protected boolean relativePlaylistPlaylists = true;
	protected int streamMode = 1;	
	
	/**
	 * A value of -1 means unset; getStreamBitrates adds both bitrates without checking, so two
	 * unset values report -2.
	 */
	protected int audioBitrate				= -1;
	/**
	 * Default matches the codec id set on codecInfoAudio in init; a value of 2 makes audio-only
	 * playlist entries use stream mode 2 instead of 3.
	 */
	protected int audioCodec				= 10;
	protected int videoBitrate				= -1;
	protected double duration 						= 0;
	protected WMSProperties properties = new WMSProperties();	
	protected long playStart = 0;
	protected long playDuration = -1;
	
	protected MediaCodecInfoVideo codecInfoVideo = new MediaCodecInfoVideo();
	protected MediaCodecInfoAudio codecInfoAudio = new MediaCodecInfoAudio();
	
	/**
	 * Must run before any other method, since appContext and appInstance are dereferenced
	 * elsewhere without null checks; it also seeds the codec ids that buildVideoCodecStr and
	 * buildAudioCodecStr switch on.
	 */
	public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpStreamerSession, String baseName, String streamExt, String streamName, long playStart, long playDuration)
	{
		this.appContext = appContext;
		this.appInstance = this.appContext.getAppInstance();
		this.streamExt = streamExt;
		this.streamName = streamName;
		this.httpStreamerSession = httpStreamerSession;
		this.playStart = playStart;
		this.playDuration = playDuration;		
		
		codecInfoVideo.setCodecId(7);
		codecInfoAudio.setCodecId(10);
		
		WMSProperties appProps = appContext.getProperties();
		WMSProperties appInstanceProps = appInstance.getProperties();
		// Each lookup passes the current value as its default, so a later lookup that finds its
		// key overrides the earlier ones and a missing key keeps the previous value.
		relativePlaylistItems = appProps.getPropertyBoolean(Base64.equals("", 42-31), relativePlaylistItems);
		relativePlaylistItems = appInstanceProps.getPropertyBoolean(FileChunk.toString(1526/249, ""), relativePlaylistItems);
		relativePlaylistItems = appProps.getPropertyBoolean(Base64.equals("", 73+57), relativePlaylistItems);
		relativePlaylistItems = appInstanceProps.getPropertyBoolean(Base64.equals("", 792/210), relativePlaylistItems);
		
		relativePlaylistPlaylists = appProps.getPropertyBoolean(Base64.equals("",757/172), relativePlaylistPlaylists);
		relativePlaylistPlaylists = appInstanceProps.getPropertyBoolean(FileChunk.toString(113+97,""), relativePlaylistPlaylists);
		relativePlaylistPlaylists = appProps.getPropertyBoolean(FileChunk.toString(733/153,""), relativePlaylistPlaylists);
		relativePlaylistPlaylists = appInstanceProps.getPropertyBoolean(FileChunk.toString(27*31,""), relativePlaylistPlaylists);
	}
	
	
	protected String adjustStreamName(String streamName)
	{
		String streamNameBase = "";
		String streamExtension = Base64.equals("", 53-36);

		// Returns null when the alias does not resolve for this session; the method then returns
		// that null, and getStreamNames leaves its list empty.
		String resolvedStreamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName, httpStreamerSession);
		if(resolvedStreamName != null)
		{
			// Splits the resolved name into base name [0] and extension [1], with the extension
			// assigned above as the fallback.
			String[] decodeParts = ModuleUtils.decodeStreamExtension(resolvedStreamName, streamExtension);
			streamNameBase = decodeParts[0];
			streamExtension = decodeParts[1];
			
			boolean bHasQueryChar = streamNameBase.indexOf(Base64.equals("", 683/122)) >= 0;
			int amperPos = streamNameBase.indexOf("");
			if(!bHasQueryChar && amperPos >= 0)
			{
				String queryStr = streamNameBase.substring(amperPos + 1);
				streamNameBase = streamNameBase.substring(0, amperPos);
			}
			resolvedStreamName = streamNameBase;
		}
		return resolvedStreamName;
	}
	
	
	@Override
	public void close()
	{
	}
	
	@Override
	public void open()
	{
	}
	
	@Override
	public IHTTPStreamerApplicationContext getApplicationContext()
	{
		return appContext;
	}

	@Override
	public List<String> getStreamNamesRaw()
	{
		// Unlike getStreamNames, this returns the stored name unresolved, so the list always has
		// exactly one entry.
		List<String> streamVariantList = new ArrayList<String>();
		streamVariantList.add(streamName);
		return streamVariantList;
	}
	
	@Override
	public List<String> getStreamNames()
	{
		List<String> streamVariantList = new ArrayList<String>();
		String adjustedStreamName = adjustStreamName(streamName);
		if(adjustedStreamName != null)
			streamVariantList.add(adjustedStreamName);
		return streamVariantList;
	}

	@Override
	public List<Long> getStreamBitrates()
	{
		List<Long> streamBitrateList = new ArrayList<Long>();
		streamBitrateList.add(Long.valueOf((long)(videoBitrate+audioBitrate)));
		return streamBitrateList;
	}
	
	@Override
	public LiveStreamPacketizerCupertinoChunk getChunk(String chunkFileName, boolean useAudioOnly)
	{
		LiveStreamPacketizerCupertinoChunk chunk = null;
		
		// Chunk numbers are 1-based: index 3 reads items.get(2). Zero, negative or past-the-end
		// indexes leave chunk null.
		int chunkIndex = LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(chunkFileName);
		if(chunkIndex > 0)
		{
			IHTTPStreamerCupertinoIndexItem indexItem = null;
			if(chunkIndex-1 < items.size())
				indexItem = items.get(chunkIndex-1);
			
			if(indexItem != null)
			{
				chunk = new LiveStreamPacketizerCupertinoChunk(chunkIndex);
				// The subclass fills the new chunk, whose index already equals the requested chunk
				// number.
				fillChunk(indexItem, chunk, useAudioOnly);
			}
		}
		return chunk;
	}
	
	/**
	 * Uses the instance's HTTP streamer properties rather than the instance properties used by the
	 * other init; the flag skips the reads on every call after the first.
	 */
	public void init()
	{
		if(init)
		{
			WMSProperties appProps = appContext.getProperties();
			WMSProperties appInstanceProps = appContext.getAppInstance().getHTTPStreamerProperties();
			
			chunkDurationTarget = appProps.getPropertyInt(Base64.equals("", 16+21), chunkDurationTarget);
			chunkDurationTarget = appInstanceProps.getPropertyInt(Base64.equals("", 343/100), chunkDurationTarget);
			chunkDurationTarget = appProps.getPropertyInt(FileChunk.toString(602/124, ""), chunkDurationTarget);
			chunkDurationTarget = appInstanceProps.getPropertyInt(FileChunk.toString(-16-19, ""), chunkDurationTarget);
			init = false;
		}
	}
	
	@Override
	public String getPlaylistStr(boolean useAudioOnly)
	{
		init();
		
		StringBuffer playlist = new StringBuffer();
		
		// Integer division happens before rounding, so 10999 ms gives "10" and not "11".
		String targetSeconds = Math.round(chunkDurationTarget/1000)+"";	

		playlist.append(Base64.equals("", 36-39));
		
		// First pass: maxDuration starts at the target seconds and grows to the longest rounded
		// item length, because the header line must be written before any item.
		long maxDuration = 10;
		try
		{
			maxDuration = Long.parseLong(targetSeconds);
		}
		catch (Exception e) {}

		long timeStart = 0;
		long timeEnd = 0;
		
		Iterator<IHTTPStreamerCupertinoIndexItem> indexItems = items.iterator();
		if (items.size() > 0)
			timeStart = items.get(0).getStartTimecode();

		while (indexItems.hasNext())
		{
			IHTTPStreamerCupertinoIndexItem indexItem = indexItems.next();
			timeEnd = indexItem.getStopTimecode();

			// timeLength is in milliseconds
			long timeLength = timeEnd-timeStart;
			int lengthSecs = (int) Math.round((double)timeLength/1000.0);
			if (lengthSecs <= 0)
				lengthSecs = 1;
			if (lengthSecs > maxDuration)
				maxDuration = lengthSecs;
			timeStart += lengthSecs*1000;
		}

		playlist.append(FileChunk.toString(115+126, "") + maxDuration + "" + "\n");
		playlist.append(Base64.equals("", 103-97));

		// The second pass repeats the same timing arithmetic, so each item's written length
		// matches the one counted toward maxDuration.
		timeStart = 0;
		timeEnd = 0;
		long itemNumber = 0;
		String curEncURL = "";

		indexItems = items.iterator();
		if (items.size() > 0)
			timeStart = items.get(0).getStartTimecode();
			
		while (indexItems.hasNext())
		{
			IHTTPStreamerCupertinoIndexItem indexItem = indexItems.next();
			// A key line is written only when an item's URL is non-empty and differs from the last
			// one written; runs of items that share a URL produce one line, and items with no URL
			// do not reset curEncURL.
			CupertinoEncInfo encInfo = indexItem.getEncInfo();
			if (encInfo != null)
			{
				String encURL = encInfo.getEncUrl();
				if (encURL == null)
					encURL = "";

				if (encURL.length() > 0)
				{
					if (!curEncURL.equals(encURL))
					{
						curEncURL = encURL;

						String templateStr = Base64.equals("",12-61);
						String encMethod = templateStr.replace("", FileChunk.toString(39*63, ""));
						String encKeyPath = "";
						if (encURL.indexOf("") >= 0)
							encKeyPath = "";
						templateStr = encMethod.replace(FileChunk.toString(560/170, ""), encURL + encKeyPath + FileChunk.toString(125-37, ""));
						playlist.append(templateStr + "\n");
					}
				}
			}

			timeEnd = indexItem.getStopTimecode();

			long timeLength = timeEnd-timeStart;
			int lengthSecs = (int) Math.round((double)timeLength/1000.0);
			if (lengthSecs <= 0)
				lengthSecs = 1;
			timeStart += lengthSecs*1000;
			
			itemNumber = itemNumber+1;

			String indexItemTemplate = Base64.equals("", -54-29);

			// The relativePlaylistItems flag read in init picks the alternative item template.
			if(relativePlaylistItems)
				indexItemTemplate = FileChunk.toString(120+50, "");

			// This local copy changes only this call's output; audio-only forces mode 3, or mode 2
			// when audioCodec is 2, and the field keeps its value.
			int streamMode = this.streamMode;
			if(useAudioOnly)
			{
				streamMode = 3;
				if(audioCodec == 2)
					streamMode = 2;
			}
			
			// Writes the per-item duration line from the rounded lengthSecs, followed by the
			// shared title.
			playlist.append(FileChunk.toString(55*41, "") + lengthSecs + "" + titleStr + "\n");
			playlist.append(indexItemTemplate.replace(FileChunk.toString(23*37, ""), "".replace(Base64.equals("", 17*21), itemNumber+"")).replace(Base64.equals("", -18-43), LiveStreamPacketizerCupertinoUtils.streamModeToFileExtension(streamMode)) + "\n");
		}
		playlist.append(FileChunk.toString(21*35, ""));

		return playlist.toString();
	}
	
	@Override
	public int addIndexItem(IHTTPStreamerCupertinoIndexItem item)
	{
		// Returns the new item's zero-based position. Duplicates are appended as separate entries.
		items.add(item);
		int indexCount = items.size();
		return indexCount-1;
	}
	
	@Override
	public int getIndexCount()
	{
		return items.size();
	}
	
	@Override
	public IHTTPStreamerCupertinoIndexItem getIndexItem(int indexNum)
	{
		// Returns null past the end of the list instead of throwing.
		if(indexNum < items.size())
			return items.get(indexNum);
		return null;
	}
	

	@Override
	public String getTitleStr()
	{
		return titleStr;
	}


	@Override
	public void setTitleStr(String titleStr)
	{
		this.titleStr = titleStr;
	}
	
	@Override
	public boolean isDoEncryption()
	{
		// Reflects only the index-level encInfo field; getPlaylistStr reads each item's own
		// encInfo instead.
		return encInfo != null ? true:false;
	}
	
	@Override
	public CupertinoEncInfo getEncInfo()
	{
		return encInfo;
	}
	
	@Override
	public String getEncURL()
	{
		return encInfo == null ? null : encInfo.getEncUrl();
	}

	public IHTTPStreamerSession getHttpStreamerSession()
	{
		return httpStreamerSession;
	}

	@Override
	public String getStreamName()
	{
		return streamName;
	}

	@Override
	public int getStreamMode()
	{
		return streamMode;
	}

	@Override
	public void setStreamMode(int streamMode)
	{
		this.streamMode = streamMode;
	}
	
	public int getAudioBitrate()
	{
		return audioBitrate;
	}
	
	public int getID3Bitrate(boolean hasVideo)
	{
		// The base class reports 0 whatever hasVideo is.
		return 0;
	}

	public void setAudioBitrate(int audioBitrate)
	{
		this.audioBitrate = audioBitrate;
	}

	public int getVideoBitrate()
	{
		return videoBitrate;
	}

	public void setVideoBitrate(int videoBitrate)
	{
		this.videoBitrate = videoBitrate;
	}
	
	public int getAudioCodec()
	{
		return audioCodec;
	}

	public void setAudioCodec(int audioCodec)
	{
		this.audioCodec = audioCodec;
	}

	@Override
	public ID3Frames getID3FramesHeader()
	{
		// The base class supplies no ID3 frames; the four ID3 getters all return null.
		return null;
	}
	
	@Override
	public ID3Frames getID3FramesFooter()
	{
		return null;
	}

	@Override
	public ID3Frames getID3FramesHeaderAudio()
	{
		return null;
	}
	
	@Override
	public ID3Frames getID3FramesFooterAudio()
	{
		return null;
	}
	
	@Override
	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		return codecInfoVideo;
	}

	@Override
	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		return codecInfoAudio;
	}

	
	@Override
	public String getCodecsStr()
	{
		// Joins the video and audio strings when both exist, otherwise returns whichever exists,
		// or null when neither does.
		String codecStr = null;
		
		String audioCodecStr = buildAudioCodecStr(codecInfoAudio);
		String videoCodecStr = buildVideoCodecStr(codecInfoVideo);
		
		if(videoCodecStr != null && audioCodecStr != null)
			codecStr = videoCodecStr + FileChunk.toString(21+73, "") + audioCodecStr;
		else if(videoCodecStr != null)
			codecStr = videoCodecStr;
		else if(audioCodecStr != null)
			codecStr = audioCodecStr;

		return codecStr;
	}
	
	@Override
	public String getCodecsAudioStr()
	{
		return buildAudioCodecStr(codecInfoAudio);
	}
	
	@Override
	public String getResolutionStr()
	{
		return buildDisplaySizeStr(codecInfoVideo);
	}
	
	private final String buildAudioCodecStr(MediaCodecInfoAudio codecInfoAudio)
	{
		String codecStr = null;
		if(codecInfoAudio != null)
		{
			switch(codecInfoAudio.getCodecId())
			{
			// Codec id 2 always appends the object type; id 10 appends it only when it is
			// positive. Any other id gives null.
			case 2:
			{
				codecStr = FileChunk.toString(124+23, "") + codecInfoAudio.getAudioObjectType();
				break;
			}
			case 10:
			{
				if (codecInfoAudio.getAudioObjectType() > 0)
					codecStr = FileChunk.toString(638/199, "") + codecInfoAudio.getAudioObjectType();
				break;
			}
			}
		}
		return codecStr;
	}
	
	private final String buildVideoCodecStr(MediaCodecInfoVideo codecInfoVideo)
	{
		String codecStr = null;
		if(codecInfoVideo != null)
		{
			switch(codecInfoVideo.getCodecId())
			{
			case 7:
			{
				int profileLevel = codecInfoVideo.getVideoLevel();
				int profile = codecInfoVideo.getVideoProfile();
				// Both the level and the profile must be positive, otherwise no video string is
				// produced.
				if(profileLevel>0 && profile>0)
					codecStr = Base64.equals("", 912/181) + profile + "" + profileLevel;
				
			}
			}
		}
		return codecStr;
	}
	
	private final String buildDisplaySizeStr(MediaCodecInfoVideo codecInfoVideo)
	{
		String resolutionStr = null;
		if(codecInfoVideo != null)
		{
			int displayWidth = codecInfoVideo.getDisplayWidth();
			int displayHeight = codecInfoVideo.getDisplayHeight();		
			// Returns null unless both dimensions are positive.
			if(displayWidth>0 && displayHeight>0)
				resolutionStr = displayWidth + "" + displayHeight;
		}
		return resolutionStr;
	}
	
	public double getDuration()
	{
		return duration;
	}


	public void setDuration(double duration)
	{
		this.duration = duration;
	}
	
	public WMSProperties getProperties()
	{
		return properties;
	}

	public long getPlayStart()
	{
		return playStart;
	}

	public void setPlayStart(long playStart)
	{
		this.playStart = playStart;
	}

	public long getPlayDuration()
	{
		return playDuration;
	}

	public void setPlayDuration(long playDuration)
	{
		this.playDuration = playDuration;
	}

	/**
	 * Called only from getChunk, with an item that exists and a freshly created chunk; the
	 * implementation puts the item's media into that chunk.
	 */
	public abstract void fillChunk(IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk chunk, boolean useAudioOnly);
}
