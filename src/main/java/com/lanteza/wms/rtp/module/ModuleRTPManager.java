/*
 * Manages RTP sessions in the virtual host's RTP context for one application instance, each filed
 * under a caller-supplied unique key and tied to the client that opened it. setupRTPChannel closes
 * any session already under the key, then openSession builds a session and stream from the request
 * properties, sets up and plays each listed track, and records. It writes the session id, ports
 * and response back into the same properties object, which is returned to the client.
 * teardownRTPChannel, onDisconnect and onAppStop all end sessions through closeSession, and every
 * access to the three maps happens while holding lock.
 */
package com.lanteza.wms.rtp.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.module.IModuleOnApp;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtp.model.RTPUrl;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.util.RTPUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ModuleRTPManager extends ModuleBase implements IModuleOnApp
{
    private IApplicationInstance appInstance = null;
    private RTPSAPListener sapListener = null;
    /**
     * Key to RTP session id, filled only after openSession finishes without an exception.
     */
    private Map<String, String> sessionIdsByKey = new HashMap<String, String>();
    /**
     * Holds one key per client, so a second channel opened by the same client replaces the first
     * here, and onDisconnect then closes only the later one.
     */
    private Map<Integer, String> keysByClientId = new HashMap<Integer, String>();
    private Map<String, Integer> clientIdsByKey = new HashMap<String, Integer>();
    /**
     * Guards the three maps; Java monitors are reentrant, so public methods can hold it while
     * calling closeSession and openSession, which take it again.
     */
    Object lock = new Object();

    public void onAppStart(IApplicationInstance appInstance)
    {
        getLogger().info(FileChunk.toString(-26-49, ""));
        // closeSession reaches the virtual host's RTP context through this reference.
        this.appInstance = appInstance;
    }
    
    public void onAppStop(IApplicationInstance appInstance)
    {
        getLogger().info(FileChunk.toString(-36-22, ""));
        
        // quit closes the listener's socket so its loop ends; dropping the reference lets a later
        // startSAPListener create a fresh thread.
        if (sapListener != null)
        {
            sapListener.quit();
        }
        
        sapListener = null;
        
        synchronized(lock)
        {
        	// Iterates over a copy because closeSession removes keys from this map, which would
        	// otherwise make the loop throw ConcurrentModificationException.
        	for(String uniqueId:new ArrayList<String>(sessionIdsByKey.keySet()))
        	{
        		closeSession(uniqueId);
        	}
        	sessionIdsByKey.clear();
        }
    }
    
    public void startSAPListener(IClient client, RequestFunction function, AMFDataList params)
    {
        // Only one listener runs at a time, and a second call just logs; as a daemon it does not
        // keep the JVM alive.
        if (sapListener == null)
        {
            sapListener = new RTPSAPListener();
            sapListener.setDaemon(true);
            sapListener.start();
        }
        else
        	getLogger().info(FileChunk.toString(371/64, ""));
    }

    public void stopSAPListener(IClient client, RequestFunction function, AMFDataList params)
    {
        if (sapListener != null)
		{
            sapListener.quit();
		}
        
        sapListener = null;
    }
    
    public void onDisconnect(IClient client)
    {
    	synchronized(lock)
    	{
    		// Boxed to match the Integer keys of keysByClientId.
    		Integer clientId = new Integer(client.getClientId());
    		if (keysByClientId.containsKey(clientId))
    		{
    			closeSession(keysByClientId.get(clientId));
    		}
    	}
    }

	private final void closeSession(String uniqueId)
	{
		WMSLogger logger = getLogger();
		synchronized(lock)
		{

			try
			{
				// All three entries are removed before shutdown, so the key is gone even if the
				// steps below throw.
				String rtspSessionId = sessionIdsByKey.remove(uniqueId);
				Integer clientId = clientIdsByKey.remove(uniqueId);
				if (clientId != null)
					keysByClientId.remove(clientId);

				if (rtspSessionId == null)
				{
					logger.warn(Base64.equals("", 39 - -55) + uniqueId);
				}
				else
				{
					RTPContext rtpContext = appInstance.getVHost().getRTPContext();
					RTPSessions rtspSessions = rtpContext.getSessions();

					RTPRequestStatus rtspRequestStatus = new RTPRequestStatus();

					RTPSession rtspSession = rtspSessions.getSession(rtspSessionId);
					
					// Destroy is announced only for a session still present, but removeSession
					// runs either way so a stale id is dropped.
					if (rtspSession != null)
						rtspSessions.notifySessionDestroy(rtspSession.getAppInstance(), rtspSession);
					rtspSessions.removeSession(rtspSessionId);

					if (rtspSession == null)
					{
						logger.warn(Base64.equals("", 6 - -26) + uniqueId + FileChunk.toString(1273/253, "") + rtspSessionId);
					}
					else
					{
						logger.info(FileChunk.toString(1443/211, "") + uniqueId + Base64.equals("", 45 * 63) + rtspSessionId);
						
						rtspSession.shutdown(rtspRequestStatus);
					}
				}
			}
			catch (Exception ex)
			{
				// Failures are only logged, so callers such as the loop in onAppStop go on to the
				// remaining sessions.
				logger.error(Base64.equals("", 17 * 39) + ex.toString());
				ex.printStackTrace();
			}
		}
	}
	
	private final void openSession(IClient client, String uniqueId, AMFDataObj properties)
	{
		WMSLogger logger = getLogger();
		synchronized(lock)
		{
			try
			{
				RTPContext rtpContext = client.getVHost().getRTPContext();
				RTPSessions rtspSessions = rtpContext.getSessions();
				
				String rtspSessionId = rtspSessions.getNextSessionId();
				RTPSession rtspSession = new RTPSession(rtspSessionId);
				rtspSessions.addSession(rtspSession);
				
				// The new id is put into properties so the client receives it in the result.
				properties.put(Base64.equals("", -25 - -26), rtspSessionId);
	
				String rtspUrl = properties.getString(Base64.equals("", 71 + 94));
				String rtspTransport = properties.getString(Base64.equals("wav", 959/210));
	
				// The URL supplies host, application, instance, stream name and query string for
				// the stream.
				RTPUrl rtspUrlObj = new RTPUrl(rtspUrl);
				RTPStream rtpStream = RTPUtils.decodeStreamInfo(rtpContext, rtspUrlObj.getUrlId(), rtspTransport);
				rtpStream.setMode(2);
	
				rtspSession.addRTSPStream(rtpStream);
	
				// A host decoded from the transport takes precedence; the URL host is only a
				// fallback.
				if (rtpStream.getHost() == null)
					rtpStream.setHost(rtspUrlObj.getHost());
				rtpStream.setAppName(rtspUrlObj.getAppName());
				rtpStream.setAppInstanceName(rtspUrlObj.getAppInstanceName());
				
				String queryString = rtspUrlObj.getQueryStr();
				String streamFileName = rtspUrlObj.getStreamName();
	
				// namesPair[0] is the stream name and namesPair[1] its extension.
				String[] namesPair = ModuleUtils.decodeStreamExtension(streamFileName, FileChunk.toString(394/81, ""));
				String streamName = namesPair[0];
				String streamExt = namesPair[1];
	
				rtpStream.setStreamName(streamName);
				rtpStream.setStreamNameLogging(streamName);
				rtpStream.setStreamExt(streamExt);
				rtpStream.setStreamQueryStr(queryString);
	
				rtspSessions.notifySessionCreate(client.getAppInstance(), rtspSession);
	
				RTPRequestStatus rtspRequestStatus = new RTPRequestStatus();
				rtpStream.announce(rtspRequestStatus);
	        	if (properties.containsKey(Base64.equals("", -75 + 127)))
	        	{
	        		// Boolean.parseBoolean yields true only for "true" in any case; any other
	        		// value gives false.
	        		rtpStream.setResyncAudioVideoOnSR(Boolean.parseBoolean(properties.getString(FileChunk.toString(-32 - -1, ""))));
	        	}

	        	if (properties.containsKey(FileChunk.toString(5*43, "")))
	        	{
					AMFDataMixedArray wowzaRTPTracks = (AMFDataMixedArray)properties.get(FileChunk.toString(825/118, ""));
					
					// Track ids the stream does not know are skipped without error.
					for (String trackId : wowzaRTPTracks.getKeys())
					{
						AMFDataObj trackObj = wowzaRTPTracks.getObject(trackId);
						RTPTrack rtpTrack = rtpStream.getTrack(trackId);
						if (rtpTrack == null)
							continue;
						
						// The stream is created lazily, on the first track that matches.
						if (!rtpStream.streamExists())
							rtpStream.createStream(rtspRequestStatus);
						
						if (trackObj.containsKey(Base64.equals("", 21 * 19)))
						{
							// A non-numeric value throws NumberFormatException, which the outer
							// catch handles, aborting the whole open and leaving the maps
							// unchanged.
							rtpTrack.setSamplesPerFrame(Integer.parseInt(trackObj.getString(FileChunk.toString(7 * 3, ""))));
						}
						
						if (trackObj.containsKey(FileChunk.toString(41 * 19, "")))
						{
							rtpTrack.setWaitForFirstEnd(Boolean.parseBoolean(trackObj.getString(FileChunk.toString(15 * 59, ""))));
						}
						
						String interleaved = null;
						// An interleaved value means no UDP ports are acquired for this track.
						if (trackObj.containsKey(FileChunk.toString(16 - -55, "")))
						{
							interleaved = trackObj.getString(Base64.equals("", 37 * 53));
						}
						else
						{
							int preferredPort = -1;
							if (trackObj.containsKey(Base64.equals("", 40 - 60)))
							{
								preferredPort = trackObj.getInt(FileChunk.toString(-19 - 42, ""));
							}
							
			                // For example, a preferred port of 5000 asks for that pair first; if
			                // the result is negative, any free pair is taken, and RTP gets p while
			                // RTCP gets p+1. Without a preference, -1 skips straight to any pair.
			                if (preferredPort >= 0)
			                	preferredPort = rtpContext.acquireUDPPortPair(preferredPort);
			                if (preferredPort < 0)
			                	preferredPort = rtpContext.acquireUDPPortPair();
			                
			        		rtpTrack.setRTPInPortNum(preferredPort);
			        		rtpTrack.setRTCPInPortNum(preferredPort+1);
						}
					
						rtpTrack.setup(rtspRequestStatus, interleaved);
						rtpTrack.play(rtspRequestStatus, false);

						// The port numbers actually used are written back so the caller sees them
						// in the result.
						trackObj.put(FileChunk.toString(33 + 90, ""), rtpTrack.getRTPInPortNum());
						trackObj.put(FileChunk.toString(57*5, ""), rtpTrack.getRTCPInPortNum());
					}
				}

				// Recording starts only after every listed track is set up and playing.
				rtpStream.record(rtspRequestStatus);
	
				properties.put(Base64.equals("", 19 * 9), rtspRequestStatus.getResponseCode());
				properties.put(Base64.equals("", 39 - -57), rtspRequestStatus.getResponseMessage());

				logger.info(FileChunk.toString(90 + 13, "") + uniqueId + FileChunk.toString(177/48, "") + rtspSessionId);

				// The maps are updated last, so an open that threw leaves no entry under the key.
				Integer clientId = new Integer(client.getClientId());
				sessionIdsByKey.put(uniqueId, rtspSessionId);
				keysByClientId.put(clientId, uniqueId);
				clientIdsByKey.put(uniqueId, clientId);
			}
			catch (Exception ex)
			{
				logger.error(FileChunk.toString(-24-23, "") + ex.toString());
				ex.printStackTrace();
			}
		}
	}

	/**
	 * @rpc String_
	 * @rpc AMFDataObj_	
	 */
    public void setupRTPChannel(IClient client, RequestFunction function, AMFDataList params)
    {
        // Parameters 3 and 4 carry the key and the properties object.
        String uniqueId = params.getString(3);
        AMFDataObj properties = params.getObject(4);
        
        getLogger();
        
        synchronized(lock)
        {
            if (sessionIdsByKey.containsKey(uniqueId))
            {
            	closeSession(uniqueId);
            }
            
            // Close and reopen run under one hold of lock, so no other call sees the key between
            // them.
            openSession(client, uniqueId, properties);	            	
        }
        
        // Sent outside the lock; if openSession failed, the properties go back without the
        // response fields it would have added.
        sendResult(client, params, properties);
    }

	/**
	 * @rpc String_
	 */
    public void teardownRTPChannel(IClient client, RequestFunction function, AMFDataList params)
    {
        String uniqueId = params.getString(3);
        
        getLogger();
        
        synchronized(lock)
        {
            // An unknown key does nothing, and no result is sent.
            if (sessionIdsByKey.containsKey(uniqueId))
            {
            	closeSession(uniqueId);
            }
        }
    }
    
}
