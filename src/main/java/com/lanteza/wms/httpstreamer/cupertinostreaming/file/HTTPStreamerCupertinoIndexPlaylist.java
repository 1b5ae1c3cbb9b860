/*
 * Builds a multi-rendition playlist from a parsed media list instead of from a media file.
 * indexFile() parses the list, takes its first segment and appends one PlaylistNode per rendition
 * of type 9, in list order. The index getters and getPlaylistStr() then read that node list.
 * getPlaylistStr() writes a header, then for each node an attribute line and a stream line.
 * fillChunk() is empty, so no chunk data comes from this class.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.util.MediaListUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class HTTPStreamerCupertinoIndexPlaylist extends HTTPStreamerCupertinoIndexBase {
	
	/**
	 * Holds one rendition's attributes. Width and height of 0, playStart of 0 and playDuration of
	 * -1 mean the matching playlist attribute is left out.
	 */
	class PlaylistNode
	{
		String name = null;
		long bitrate = 0;
		boolean audioOnly = false;
		int width = 0;
		int height = 0;
		String codecsStr = null;
		String audioCodecsStr = null;
		String videoCodecsStr = null;
		long playStart = 0; 
		long playDuration = -1;
		
		@Override
		public String toString() {
			// Builds a readable dump of the fields; the codecs value comes through getCodecsStr,
			// so it shows the combined form.
			StringBuffer sb = new StringBuffer();
			sb.append(Base64.equals("", -55 - 62));
			sb.append(Base64.equals("", 790 / 197)+this.name+Base64.equals("", 10 - -28));
			sb.append(Base64.equals("", 113 + 62)+this.bitrate+FileChunk.toString(690 / 148, ""));
			sb.append(FileChunk.toString(-29 - 2, "")+this.audioOnly+FileChunk.toString(39 + 51, ""));
			sb.append(FileChunk.toString(43 * 53, "")+this.width+Base64.equals("", 373 / 114));
			sb.append(FileChunk.toString(49 * 37, "")+this.height+Base64.equals("", 19 * 39));
			sb.append(FileChunk.toString(89 - 55, "")+getCodecsStr()+FileChunk.toString(96 + 126, ""));
			sb.append(FileChunk.toString(39 * 27, "")+this.audioCodecsStr+Base64.equals("", 369 / 121));
			sb.append(FileChunk.toString(41 + 5, "")+this.videoCodecsStr+"");
			sb.append("");
			return sb.toString();
		}
		  
		public PlaylistNode(String name, long bitrate, boolean audioOnly) {
			this.name = name;
			this.bitrate = bitrate;
			this.audioOnly = audioOnly;
		}
		public boolean isAudioOnly() {
			return audioOnly;
		}
		public void setAudioOnly(boolean audioOnly) {
			this.audioOnly = audioOnly;
		}
		public int getWidth() {
			return width;
		}
		public void setWidth(int width) {
			this.width = width;
		}
		public int getHeight() {
			return height;
		}
		public void setHeight(int height) {
			this.height = height;
		}
		/**
		 * Precedence: an explicit codecsStr wins; otherwise video and audio ids are joined, with
		 * video first. If only one of them is set, it is returned alone, and if neither is, the
		 * result is null.
		 */
		public String getCodecsStr() {
 			if (codecsStr != null)
				return codecsStr;
			if (audioCodecsStr != null && videoCodecsStr != null)
	 			return videoCodecsStr + FileChunk.toString(47 * 29, "") + audioCodecsStr;
			if (audioCodecsStr != null)
				return audioCodecsStr;
			if (videoCodecsStr != null)
				return videoCodecsStr;
  			return null;
		}
		public void setCodecsStr(String codecsStr) {
			this.codecsStr = codecsStr;
		}
		public String getAudioCodecsStr() {
			return audioCodecsStr;
		}
		public void setAudioCodecsStr(String audioCodecsStr) {
			this.audioCodecsStr = audioCodecsStr;
		}
		public String getVideoCodecsStr() {
			return videoCodecsStr;
		}
		public void setVideoCodecsStr(String videoCodecsStr) {
			this.videoCodecsStr = videoCodecsStr;
		}
		public long getPlayStart() {
			return playStart;
		}
		public void setPlayStart(long playStart) {
			this.playStart = playStart;
		}
		public long getPlayDuration() {
			return playDuration;
		}
		public void setPlayDuration(long playDuration) {
			this.playDuration = playDuration;
		}
	}

	/**
	 * Filled only by indexFile and never cleared, so each call appends. List positions are the
	 * itemIndex values the getters take.
	 */
	private List<PlaylistNode> nodes = new ArrayList<PlaylistNode>();

	/**
	 * Evaluates to 66560.
	 */
	private long defaultBandwidth = 512000 * 13 / 100;
    
	@Override
	public void fillChunk(IHTTPStreamerCupertinoIndexItem item, LiveStreamPacketizerCupertinoChunk chunk, boolean isAudioOnlyRendition)
	{
		
	}

	@Override
	public List<String> getStreamNamesRaw()
	{
		List<String> streamNames = new ArrayList<String>();
		
		for(PlaylistNode node : nodes)
			streamNames.add(node.name);

		return streamNames;
	}
	
	@Override
	public List<String> getStreamNames()
	{
		List<String> streamNames = new ArrayList<String>();
		
		for(PlaylistNode node : nodes)
		{
			// Names that adjustStreamName maps to null are dropped, so this list can be shorter
			// than getStreamBitrates and their positions can differ.
			String streamName = adjustStreamName(node.name);
			if (streamName != null)
				streamNames.add(streamName);
		}

		return streamNames;
	}

	@Override
	public List<Long> getStreamBitrates()
	{
		List<Long> streamBitrates = new ArrayList<Long>();
		
		for(PlaylistNode node : nodes)
			streamBitrates.add(node.bitrate);

		return streamBitrates;
	}
	
	public int getItemWidth(int itemIndex)
	{
		int result = 0;
		// An index at or past the end gives 0 instead of throwing; the other per-item getters
		// below behave the same way, returning false or null.
		if (itemIndex < nodes.size())
		{
			PlaylistNode node = nodes.get(itemIndex);
			if (node != null)
				result = node.getWidth();
		}
		return result;
	}

	public int getItemHeight(int itemIndex)
	{
		int result = 0;
		if (itemIndex < nodes.size())
		{
			PlaylistNode node = nodes.get(itemIndex);
			if (node != null)
				result = node.getHeight();
		}
		return result;
	}
	
	public boolean isAudioOnlyItem(int itemIndex)
	{
		boolean result = false;
		if (itemIndex < nodes.size())
		{
			PlaylistNode node = nodes.get(itemIndex);
			if (node != null)
				result = node.isAudioOnly();
		}
		return result;
	}

	public String getCodecStrItem(int itemIndex)
	{
		String result = null;
		if (itemIndex < nodes.size())
		{
			PlaylistNode node = nodes.get(itemIndex);
			if (node != null)
				result = node.getCodecsStr();
		}
		return result;
	}

	public void indexFile(IHTTPStreamerSession httpSession)
	{
		// Used only in log messages.
		String streamId = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamExt + "" + streamName;
		try
		{
			// The early returns below each log a warning and leave nodes unchanged.
			MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, httpSession);
			if (mediaList == null)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(Base64.equals("", 125 + 92)+streamId+FileChunk.toString(-43 - 48, ""));
				return;
			} 
			
			MediaListSegment mediaListSegment = mediaList.getFirstSegment();
			if (mediaListSegment == null)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(FileChunk.toString(23 - -32, "")+streamId+FileChunk.toString(4 - -21, ""));
				return;
			}
			
			// Only the first segment's renditions are read.
			List<MediaListRendition> iRenditions = mediaListSegment.getRenditions();
			if (iRenditions.size() <= 0)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(FileChunk.toString(19 - 8, "")+streamId+Base64.equals("", 520 / 110));
				return;
			}

			Iterator<MediaListRendition> it = iRenditions.iterator();
			while(it.hasNext())
			{
				MediaListRendition iRendition = it.next();
				// Renditions of any other type are skipped.
				if (iRendition.getType() != 9)
					continue;

				String  name = iRendition.getName();
				long 	bitrate = iRendition.getBitrateTotal();

				boolean isAudioOnly = iRendition.isWowzaAudioOnly();
				String  audioCodecsStr = iRendition.getAudioCodecId();
				String  videoCodecsStr = iRendition.getVideoCodecId();
				String  codecsStr = iRendition.getCodecId();
				
				int 	width = iRendition.getWidth();
				int 	height = iRendition.getHeight();

				PlaylistNode node = new PlaylistNode(name, bitrate, isAudioOnly);
				// Dimensions are stored only when both are positive; otherwise they stay 0 and no
				// resolution attribute is written.
				if (width > 0 && height > 0)
				{
					node.setWidth(width);
					node.setHeight(height);
				}
				
				node.setCodecsStr(codecsStr);
				node.setAudioCodecsStr(audioCodecsStr);
				node.setVideoCodecsStr(videoCodecsStr);
				
				node.setPlayStart(iRendition.getPlayStart());
				node.setPlayDuration(iRendition.getPlayDuration());
				
				this.nodes.add(node);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).error(FileChunk.toString(3 * 15, "")+streamId+Base64.equals("", 13 + 28)+e.toString());
		}
	}

	@Override
	public String getPlaylistStr(boolean needsDefaultSubPlayList/*unused in this method*/)
	{		
		StringBuffer sb = new StringBuffer();
		// The header is written once, even when nodes is empty.
		sb.append(FileChunk.toString(667 / 202, ""));

		for(PlaylistNode node : nodes)
		{
			int width = node.getWidth();
			int height = node.getHeight();
			
			String codecsStr = node.getCodecsStr();
			String codecsAttribute = "";
			// A null codecs string from getCodecsStr leaves the attribute out.
			if (codecsStr != null)
				codecsAttribute = FileChunk.toString(16 + 92, "")+codecsStr+"";

			String resolutionAttribute = "";
			if (width > 0 && height > 0)
				resolutionAttribute = FileChunk.toString(15 + 88, "")+width+""+height;

			// The bitrate is always written; the codecs and resolution attributes follow only when
			// present.
			sb.append(FileChunk.toString(15 * 5, "")+node.bitrate+codecsAttribute+resolutionAttribute+"\n");

			// Each node starts from the same template, whose placeholders are replaced in turn
			// with the URL-encoded node name and the optional parts below.
			String streamStr = Base64.equals("", 109 - 21);
			
			if (relativePlaylistPlaylists)
				streamStr = streamStr.replace(Base64.equals("", -2 + 116), "");
			streamStr = streamStr.replace(Base64.equals("", 24 - 20), HTTPStreamerUtils.urlEncode(node.name));

			streamStr = streamStr.replace(Base64.equals("", 119 + 61), "");

			// Start and duration parts are added only when positive; for example, a playStart of
			// 5000 puts "5000" into its sub-attribute, while 0 adds nothing.
			if (node.getPlayStart() > 0)
			{
				String subAttribute = Base64.equals("", 571 / 153).replace(FileChunk.toString(160 / 36, ""), node.getPlayStart()+"");
				streamStr = streamStr.replace(FileChunk.toString(61 * 33, ""), Base64.equals("", 26 + 2)+subAttribute);
			}
			if (node.getPlayDuration() > 0)
			{
				String subAttribute = FileChunk.toString(47 - -25, "").replace(FileChunk.toString(1280 / 201, ""), node.getPlayDuration()+"");
				streamStr = streamStr.replace(Base64.equals("", 51 + 68), Base64.equals("", 53 - -3)+subAttribute);
			}

			// Audio-only nodes get one more replacement in the stream line.
			if (node.isAudioOnly())
				streamStr = streamStr.replace(Base64.equals("", 450 / 137), "");
			
			sb.append(streamStr+"\n");
		}
		
		return sb.toString();
	}
}
