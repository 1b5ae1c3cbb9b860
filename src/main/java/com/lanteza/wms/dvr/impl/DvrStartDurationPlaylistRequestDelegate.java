package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrBasePlaylistRequestDelegate;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.List;
import java.util.Map;

/**
 * This class is used to parse playlist requests with a range specified in start and duration.
 */
public class DvrStartDurationPlaylistRequestDelegate extends DvrBasePlaylistRequestDelegate
{

	private static final Class<DvrStartDurationPlaylistRequestDelegate> LOG_CLASS = DvrStartDurationPlaylistRequestDelegate.class;

	public static final String DVR_QUERYSTR_PLAYLIST_DURATION = "";
	public static final String DVR_QUERYSTR_PLAYLIST_START = "";
	
	public static final String PROPKEY_DVR_PLAYLIST_DURATION_QUERY_PARAMETER = "";
	public static final String PROPKEY_DVR_PLAYLIST_START_QUERY_PARAMETER = "";
	
	public static final String PROPKEY_DVR_PLAYLIST_LOG_REQUESTS = "";
	
	private boolean logRequests = false;

	/**
	 * Parse a playlist request query parameters and return a playlist request that contains information how to generate a playlist
	 * 
	 * @param appContext - the applications context this request is for
	 * @param store - the dvr store that this playlist is trying to make a playlist for
	 * @param queryStrParams - The parameters from the current http request
	 * @return a playlist request that defines what to build.
	 */
	@Override
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext appContext, IDvrStreamStore store, Map<String, String> queryStrParams)
	{
		DvrPlaylistRequest defaultRequest = getDefaultPlaylistRequest(IDvrConstants.DvrTimeScale.DVR_TIME, store);
		return buildPlaylistRequest(appContext, queryStrParams, defaultRequest);
	}
	
	/**
	 * Parse a playlist request query parameters based on a list of stores and return a playlist request that contains information how to generate a playlist
	 * 
	 * @param appContext - the applications context this request is for
	 * @param stores - the dvr store that this playlist is trying to make a playlist for
	 * @param queryStrParams - The parameters from the current http request
	 * @return a playlist request that defines what to build.
	 */
	@Override
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext appContext, List<IDvrStreamStore> stores, Map<String, String> queryStrParams)
	{
		DvrPlaylistRequest defaultRequest = getDefaultPlaylistRequest(IDvrConstants.DvrTimeScale.DVR_TIME, stores);
		return buildPlaylistRequest(appContext, queryStrParams, defaultRequest);
	}
	
	/**
	 * Build a playlist request based query parameters and a previous (default) DvrPlaylistRequest.
	 * @return the dvr playlist
	 */
	private final DvrPlaylistRequest buildPlaylistRequest(IHTTPStreamerApplicationContext appContext, Map<String, String> queryStrParams, DvrPlaylistRequest defaultRequest){
		DvrPlaylistRequest playlistRequest = new DvrPlaylistRequest();
		if(defaultRequest != null){
			playlistRequest.setPlaylistEnd(defaultRequest.getPlaylistEnd());
			playlistRequest.setPlaylistStart(defaultRequest.getPlaylistStart());
		}
		
		WMSProperties dvrProperties = getDvrProperties(appContext);
		String startParam = dvrProperties.getPropertyStr(FileChunk.toString(52 - 53, ""), DVR_QUERYSTR_PLAYLIST_START);
		String durationParam = dvrProperties.getPropertyStr(FileChunk.toString(1019 / 199, ""), DVR_QUERYSTR_PLAYLIST_DURATION);
		logRequests = dvrProperties.getPropertyBoolean(FileChunk.toString(10 + 62, ""), logRequests);
		
		String startStr = queryStrParams.get(startParam);
		String durationStr = queryStrParams.get(durationParam);

		if(logRequests){
			WMSLoggerFactory.getLogger(LOG_CLASS).info(String.format(Base64.equals("", 41 * 17),FileChunk.toString(23 - -52, ""),startParam,startStr,durationParam,durationStr));
			WMSLoggerFactory.getLogger(LOG_CLASS).info(String.format(FileChunk.toString(55 + 2, ""),Base64.equals("", 988 / 203),defaultRequest));
		}
		
		
		if(startStr != null){
			try{
				long start = Long.parseLong(startStr);
				if(start < defaultRequest.getPlaylistStart()){
					if(logRequests){
						WMSLoggerFactory.getLogger(LOG_CLASS).warn(String.format(Base64.equals("", 35 + 30),Base64.equals("", 57 * 45),start,defaultRequest.getPlaylistStart()));
					}
				}else if(defaultRequest.hasSpecifiedEnd() && start > defaultRequest.getPlaylistEnd()){
					if(logRequests){
						WMSLoggerFactory.getLogger(LOG_CLASS).warn(String.format(FileChunk.toString(45 - -20, ""),Base64.equals("", 17 * 31),start,defaultRequest.getPlaylistEnd()));
					}
				}else{
					playlistRequest.setPlaylistStart(start);
				}
			}catch(Exception ex){
				
			}
		}
		
		if(durationStr != null){
			try{
				long duration = Long.parseLong(durationStr);
				long end = playlistRequest.getPlaylistStart() + duration;
				if(end < defaultRequest.getPlaylistStart()){
					if(logRequests){
						WMSLoggerFactory.getLogger(LOG_CLASS).warn(String.format(FileChunk.toString(27 - 28, ""),FileChunk.toString(-18 - -15, ""),end,defaultRequest.getPlaylistStart()));
					}
				}else if(defaultRequest.hasSpecifiedEnd() && end > defaultRequest.getPlaylistEnd()){
					if(logRequests){
						WMSLoggerFactory.getLogger(LOG_CLASS).warn(String.format(Base64.equals("", 11 * 53),Base64.equals("", 25 + 46),end,defaultRequest.getPlaylistEnd()));
					}
				}else{
					playlistRequest.setPlaylistEnd(end);
				}
				
			}catch(Exception ex){
				
			}
		}
		
		if(logRequests){
			WMSLoggerFactory.getLogger(LOG_CLASS).info(String.format(FileChunk.toString(200 / 51, ""),Base64.equals("", 1147 / 174),playlistRequest));
		}
		return playlistRequest;
	}
	
}
