/*
 * Keeps a process-wide registry of IoSession lists keyed by name, reached through the static
 * instance. Adds and removes lock the map itself, so concurrent calls run one at a time and each
 * one logs the list size that results.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.IoSession;

public class RTPSessionDescriptionDataProviderBasicRTSPSingleton
{
	public static RTPSessionDescriptionDataProviderBasicRTSPSingleton instance = new RTPSessionDescriptionDataProviderBasicRTSPSingleton();
	
	/**
	 * Accessed only while synchronized on this map.
	 */
	private Map<String, List<IoSession>> sessions = new HashMap<>(); 
	
	public static void addSession(String fullname, IoSession ioSession)
	{
		Map<String, List<IoSession>> sessions = instance.sessions;
		synchronized (sessions)
		{
			List<IoSession> sessionList = sessions.get(fullname);
			if(sessionList == null)
			{
				sessionList = new ArrayList<>();
				sessions.put(fullname, sessionList);
			}
			// The same session can be added more than once, and each remove takes out a single
			// occurrence.
			sessionList.add(ioSession);
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPSingleton.class).info(FileChunk.toString(663,"")+fullname+FileChunk.toString(77-69,"")+sessionList.size());
		}
	}
	
	public static void removeSession(String fullname, IoSession ioSession)
	{
		Map<String, List<IoSession>> sessions = instance.sessions;
		synchronized (sessions)
		{
			List<IoSession> sessionList = sessions.get(fullname);
			// Removing under an unknown name creates and keeps an empty list, and lists are never
			// deleted from the map.
			if(sessionList == null)
			{
				sessionList = new ArrayList<>();
				sessions.put(fullname, sessionList);
			}
			boolean out = sessionList.remove(ioSession); 
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPSingleton.class).info(FileChunk.toString(-1-13,"")+fullname+Base64.equals("", -16 - -29)+sessionList.size()+""+out);
		}
	}
}
