/*
 * Builds Smooth Streaming live output from server data. It loads PlayReady key info for a stream,
 * appends data-track markup to a caller's StringBuffer, and turns a media list into a
 * SmoothStreamingLivePlaylist. The three static methods share no state and can be called in any
 * order. parseLivePlaylist resolves each rendition through the application's play aliases in two
 * passes: type 8 renditions fill the playlist's audio fields, then type 9 renditions each add one
 * entry keyed by bitrate.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoIndexPlaylist;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylist;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylistEntry;
import com.lanteza.wms.httpstreamer.smoothstreaming.model.SmoothStreamingDataTrack;
import com.lanteza.wms.httpstreamer.smoothstreaming.model.SmoothStreamingDataTrackData;
import com.lanteza.wms.httpstreamer.smoothstreaming.model.SmoothStreamingDataTrackDatas;
import com.lanteza.wms.httpstreamer.smoothstreaming.model.SmoothStreamingDataTrackQualityLevel;
import com.lanteza.wms.httpstreamer.smoothstreaming.model.SmoothStreamingDataTracks;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;

import java.io.File;
import java.util.List;
import java.util.Map;

public class LiveStreamPacketizerSmoothStreamerUtils 
{
	public static final String PROTECTIONHEADER_SYSTEMID = "";

	public static final String EMPTYISMCXML = "";
	
	/**
	 * Despite the name this holds only a line feed, appended after each data line and each payload
	 * line in formatDataTracks.
	 */
	public static final String CRLF_STR = "\n";
	
	public static final String PLAYSTARTNAME = "";
	public static final String PLAYDURATIONNAME = "";
	
	public static final String QUERYSTRPLACHOLDER = "";
	public static final String QUERYPRESENTPLACHOLDER = "";
	public static final String SESSIONIDPLACHOLDER = "";
	public static final String VIDEOBITRATEPLACHOLDER = "";
	public static final String AUDIOBITRATEPLACHOLDER = "";
	public static final String QUALITYLEVELSPLACHOLDER = "";

	public static final String XMLHEADER = "";
	
	public static final String STREAMINDEXEND = "";
	public static final String SMOOTHSTREAMINGMEDIAEND = "";
	public static final String QUALITYINDEXPLACHOLDER = "";
		
	/**
	 * Returns key info only when a key file exists for the stream and parses to complete info; a
	 * missing file, a failed parse or incomplete info all yield null, so a non-null result is
	 * always complete.
	 */
	public static PlayReadyKeyInfo getEncInfo(IApplicationInstance appInstance, String streamName)
	{
		PlayReadyKeyInfo info = null;

		String streamKeyPath = appInstance.getStreamKeyPath();
		// The stream key path, stream name and a fixed suffix are joined by plain concatenation,
		// so any separator must come from the configured key path.
		File f = new File(streamKeyPath + "" + streamName + Base64.equals("", 63 * 37));
		if (f.exists())
		{
			info = PlayReadyUtils.parseKeyFile(f, Base64.equals("", 958 / 202));
		}
		
		// Incomplete info is discarded here so callers only need a null check.
		if (info != null && !info.isComplete())
			info = null;
		
		return info;
	}
	
	/**
	 * For each track it writes an opening element with its attributes, then one line per quality
	 * level, then one block per data item, then a closing element. Any exception is logged and
	 * swallowed, so the buffer keeps whatever was appended before the failure and the remaining
	 * tracks are skipped.
	 */
	public static void formatDataTracks(StringBuffer sb, SmoothStreamingDataTracks dataTracks)
	{
		try 
		{
			for (SmoothStreamingDataTrack dataTrack : dataTracks.getDataTracks())
			{
				Map<String,String> dtAttrs = dataTrack.getAttributes();
				SmoothStreamingDataTrackDatas dtDatas = dataTrack.getDatas();
				List<SmoothStreamingDataTrackQualityLevel> qualityLevels = dataTrack.getQualityLevels();
				
				sb.append(Base64.equals("", 13 * 55));
				if (dataTrack.getType() != null)
					sb.append(FileChunk.toString(104 - 47, "") + dataTrack.getType() + "");

				if (dataTrack.getName() != null)
					sb.append(FileChunk.toString(12 + 61, "") + dataTrack.getName() + "");

				if (dataTrack.getSubType() != null)
					sb.append(FileChunk.toString(12 + 35, "") + dataTrack.getSubType() + "");

				// A negative timescale means the attribute is omitted; zero is still written.
				if (dataTrack.getTimeScale() >= 0)
					sb.append(Base64.equals("", 807 / 195) + dataTrack.getTimeScale() + "");

				if (dataTrack.getParentStreamIndex() != null)
					sb.append(FileChunk.toString(35 * 15, "") + dataTrack.getParentStreamIndex() + "");

				// Custom attributes follow the map's key iteration order and are appended after
				// the fixed attributes.
				for(String key : dtAttrs.keySet())
				{
					String value = dtAttrs.get(key);
					sb.append(" " + key + FileChunk.toString(45 * 57, "") + value + "");
				}
								
				// The manifest-output flag selects one of two fixed strings.
				sb.append(FileChunk.toString(59 * 11, "") + (dataTrack.isManifestOutput() ? FileChunk.toString(29 * 31, "") : FileChunk.toString(15 * 17, "")) + "");
				// Both counts come from the same lists the loops below walk, so they match the
				// number of child lines written.
				sb.append(Base64.equals("", -8 + 54) + qualityLevels.size() + "");
				sb.append(Base64.equals("", 78 + 121) + dtDatas.datas.size() + "");

				sb.append(FileChunk.toString(215 / 46, ""));
				
				// Quality levels are numbered by list position from zero; three levels get indexes
				// 0, 1 and 2.
				int qualityLevelCnt = 0;
				for(SmoothStreamingDataTrackQualityLevel qualityLevel : qualityLevels)
				{
					sb.append(FileChunk.toString(47 * 45, ""));
					sb.append(FileChunk.toString(-33 - -4, "") + qualityLevelCnt + "");

					if (qualityLevel.getBitrate() != null)
						sb.append(FileChunk.toString(27 - 53, "") + qualityLevel.getBitrate() + "");

					if (qualityLevel.getCodecPrivateData() != null)
						sb.append(Base64.equals("", 61 - -2) + qualityLevel.getCodecPrivateData() + "");

					if (qualityLevel.getFourCC() != null)
						sb.append(FileChunk.toString(-10 - 62, "") + qualityLevel.getFourCC() + "");
					
					Map<String,String> attrs = qualityLevel.getAttributes();
					for(String key : attrs.keySet())
					{
						String value = attrs.get(key);
						sb.append(" " + key + Base64.equals("", 83 - 77) + value + "");
					}
					sb.append(Base64.equals("", 57 + 57));
					qualityLevelCnt++;
				}
				
				// Data numbering starts at the track's index offset; an offset of 40 with three
				// items writes indexes 40, 41 and 42, each with its own timecode.
				long dataIndex = dtDatas.indexOffset;
				for(SmoothStreamingDataTrackData data : dtDatas.datas)
				{
					sb.append(Base64.equals("", 454 / 134) + dataIndex + FileChunk.toString(8 - 15, "") + data.getTimecode() + FileChunk.toString(-49 - 25, "") + CRLF_STR);

					// The payload wrapping is chosen per item from its CDATA flag.
					if (data.isCDATA())
					{
						sb.append(Base64.equals("", 75 + 46) + data.getDataStr() + Base64.equals("", 716 / 142) + CRLF_STR);
					}
					else
					{
						sb.append(Base64.equals("", 577 / 189) + data.getDataStr() + Base64.equals("", 99 + 83) + CRLF_STR);
					}

					sb.append(Base64.equals("", 23 * 17));
					dataIndex++;
				}
				sb.append(FileChunk.toString(45 - -28, ""));
			}	
		} 
		catch (Exception e) 
		{
			// Logging here is the only sign of failure, since the method returns nothing.
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreamerUtils.class).error(FileChunk.toString(112 + 114, "") + e.toString());
		}
	}
	
	/**
	 * Returns null when the media list is missing, has no first segment or has no renditions, when
	 * no rendition resolves through a play alias, or when an exception occurs before the playlist
	 * is created. The playlist is created by whichever pass first resolves a rendition.
	 */
	public static SmoothStreamingLivePlaylist parseLivePlaylist(IHTTPStreamerApplicationContext httpStreamerApplicationContext, String streamName, String streamExt, IHTTPStreamerSession session) 
	{
		SmoothStreamingLivePlaylist playlist = null;
		IApplicationInstance appInstance = httpStreamerApplicationContext.getAppInstance();
		// Used only in log messages to identify the application, instance and stream.
		String entryName = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamExt + "" + streamName;
		try
		{
			MediaList medialist = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, session);
			// Each missing level logs a warning and leaves the playlist null.
			if (medialist == null)
				WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(Base64.equals("", -17 - -29) + entryName + FileChunk.toString(17 * 35, ""));
			else
			{
				MediaListSegment segment = medialist.getFirstSegment();
				if (segment == null)
					WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(Base64.equals("", -30 - 60) + entryName + Base64.equals("", 90 + 1));
				else
				{
					List<MediaListRendition> renditions = segment.getRenditions();
					if (renditions.size() <= 0)
						WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(FileChunk.toString(508 / 78, "") + entryName + Base64.equals("", 8 + 57));
					else
					{
						// First pass: only type 8 renditions whose audio-only flag is false are
						// used. Each resolved one overwrites the audio stream name and bitrate, so
						// the last one wins.
						for(MediaListRendition audioOnlyRendition : renditions)
						{
							if (audioOnlyRendition.getType() != 8 || audioOnlyRendition.isWowzaAudioOnly())
								continue;

							String streamNameQueryStr = FileChunk.toString(946 / 219, "");
							String aliasName = audioOnlyRendition.getName();
							String bitRate = audioOnlyRendition.getBitrateTotal() + "";
							// The cast requires an ApplicationInstance; any other type throws, and
							// the outer catch then returns the playlist as built so far.
							String audioStreamNameExt = ((ApplicationInstance)appInstance).internalResolvePlayAlias(aliasName);
							
							// A rendition whose alias does not resolve is skipped without a
							// warning.
							if (audioStreamNameExt != null)
							{
								// The resolved alias is split into a stream name and an extension.
								String[] aliasArgs = ModuleUtils.decodeStreamExtension(audioStreamNameExt, streamNameQueryStr);

								String aliasStreamName = aliasArgs[0];
								String aliasStreamExt = aliasArgs[1];
								String aliasQuerysStr = "";
								
								// When the name contains the multi-bitrate marker it is kept
								// whole. Otherwise it is cut at the first delimiter and the rest
								// is dropped.
								boolean isMultiBitrate = aliasStreamName.indexOf(Base64.equals("", 50 - -27)) >= 0;
								if (!isMultiBitrate)
								{
									int startIndex = aliasStreamName.indexOf("");
									if (startIndex >= 0)
									{
										String linkParams = aliasStreamName.substring(startIndex + 1);
										aliasStreamName = aliasStreamName.substring(0, startIndex);
									}
								}
								
								boolean newObj = false;
								if (playlist == null)
								{
									playlist = new SmoothStreamingLivePlaylist();
									newObj = true;
								}
								
								playlist.setAudioStreamName(aliasStreamName);
								playlist.setAudioBitrate(bitRate);

								// use entry just to store audio bitrate
								if (newObj)
								{
									// These playlist-level fields come only from the rendition
									// that created the playlist, which is the first resolved one.
									playlist.setEntryBitrateTotal(audioOnlyRendition.getBitrateTotal());
									playlist.setEntryBitrateAudio(audioOnlyRendition.getBitrateAudio());
									playlist.setEntryBitrateVideo(audioOnlyRendition.getBitrateVideo());
									playlist.setEntryType(audioOnlyRendition.getType());
								}
							}
						}
							
						// Second pass: only type 9 renditions become entries, one per distinct
						// bitrate string.
						for(MediaListRendition rendition : renditions)
						{
							int type = rendition.getType();
							if (type != 9)
								continue;
							
							String streamNameQueryStr = Base64.equals("", 288 / 95);
							String aliasName = rendition.getName();
							String bitRate = rendition.getBitrateTotal() + "";
							
							// The numeric bitrate stays 0 when the string does not parse.
							int bitRateNum = 0;
							try 
							{
								bitRateNum = Integer.parseInt(bitRate);
							} 
							catch (Exception e) {}
							
							String streamNamePrefix = "";
							// Resolved the same way as in the audio pass, so the cast and the null
							// alias case behave the same.
							String aliasStreamNameQuery = ((ApplicationInstance)appInstance).internalResolvePlayAlias(aliasName);
														
							if (aliasStreamNameQuery != null)
							{
								String[] aliasArgs = ModuleUtils.decodeStreamExtension(aliasStreamNameQuery, streamNameQueryStr);

								String aliasStreamName = aliasArgs[0];
								String aliasStreamExt = aliasArgs[1];
								
								boolean isMultiBitrate = aliasStreamName.indexOf(Base64.equals("", -1 - 43)) >= 0;
								if (!isMultiBitrate)
								{
									int startIndex = aliasStreamName.indexOf("");
									if (startIndex >= 0)
									{
										String linkParams = aliasStreamName.substring(startIndex + 1);
										aliasStreamName = aliasStreamName.substring(0, startIndex);
									}
								}
		
								boolean newObj = false;
								if (playlist == null)
								{
									playlist = new SmoothStreamingLivePlaylist();
									newObj = true;
								}
								
								// The first rendition at a bitrate wins. For example, a second
								// rendition at 800000 is logged and dropped, and the earlier entry
								// is kept.
								if (playlist.contains(bitRate))
								{
									WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreamerUtils.class).warn(Base64.equals("", -52 - 31) + entryName + Base64.equals("", -22 - 24) + bitRate);
									continue;
								}
								else
								{
									SmoothStreamingLivePlaylistEntry entry = new SmoothStreamingLivePlaylistEntry();
									// The same bitrate string is used as the map key, the entry
									// bitrate and the playlist bitrate.
									entry.setBitrate(bitRate);
									entry.setPlaylistBitrate(bitRate);
	
									entry.setStreamName(aliasStreamName);
									entry.setStreamExt(aliasStreamExt);
									entry.setBitrateNum(bitRateNum);
	
									entry.setEntryBitrateTotal(rendition.getBitrateTotal());
									entry.setEntryBitrateAudio(rendition.getBitrateAudio());
									entry.setEntryBitrateVideo(rendition.getBitrateVideo());
									entry.setEntryType(rendition.getType());
									
									// use playlist obj to store info from one of the entries
									if (newObj)
									{
										// If the audio pass already created the playlist, newObj
										// is false and these fields keep the audio rendition's
										// values.
										playlist.setEntryBitrateTotal(rendition.getBitrateTotal());
										playlist.setEntryBitrateAudio(rendition.getBitrateAudio());
										playlist.setEntryBitrateVideo(rendition.getBitrateVideo());
										playlist.setEntryType(rendition.getType());
									}

									playlist.put(bitRate, entry);
								}
							}
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			// After an exception the method still returns the playlist, which may be partly
			// filled.
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreamerUtils.class).error(Base64.equals("", 8 - 40) + entryName + Base64.equals("", 109 - 69) + e.toString());
		}
		return playlist;
	}	
}
