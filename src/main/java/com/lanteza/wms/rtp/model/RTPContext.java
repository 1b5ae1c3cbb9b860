/*
 * Holds the RTP state for one virtual host and is the entry point other RTP code uses to reach it.
 * It keeps a session registry, a cache of streams keyed by stream id, the depacketizer list,
 * default packetizer items per audio, video and stream codec id, and the RTSP tunneling sessions.
 * Port and socket-address bookkeeping is handed straight to the UDP port manager taken from the
 * Server instance. The stream and tunneling maps are guarded by synchronizing on the map objects
 * themselves. doWatchdog must be called periodically, because it is what removes tunneling
 * sessions that have been closed for more than ten seconds.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.depacketizer.IRTPDePacketizer;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerList;
import com.lanteza.wms.rtp.transport.UDPTransportManager;
import com.lanteza.wms.rtsp.RTSPTunnelingSession;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.transport.udp.UDPPortManager;
import com.lanteza.wms.vhost.IVHost;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RTPContext
{
	/**
	 * Built in the constructor from the same vhost, so it is never null once construction
	 * finishes.
	 */
	private RTPSessions sessions = null;
	private IVHost vHost = null;

	/**
	 * Keyed by RTPStream.getStreamId(); every access synchronizes on this map.
	 */
	private Map<String, RTPStream> streams = new HashMap<String, RTPStream>();

	private RTPDePacketizerList dePacketizerList = new RTPDePacketizerList();

	private UDPPortManager udpPortManager = null;

	/**
	 * Defaults keyed by codec id, filled by the constructor; the get methods below consult
	 * application RTP properties before falling back to these maps.
	 */
	private Map<Integer, RTPPacketizerItem> audioPacketizerItems = new HashMap<Integer, RTPPacketizerItem>();
	private Map<Integer, RTPPacketizerItem> videoPacketizerItems = new HashMap<Integer, RTPPacketizerItem>();
	private Map<Integer, RTPPacketizerItem> streamPacketizerItems = new HashMap<Integer, RTPPacketizerItem>();

	/**
	 * Keyed by tunneling session id; this map is also the lock object handed out by
	 * getRTSPTunnelingLock, so outside callers and this class block each other.
	 */
	private Map<String, RTSPTunnelingSession> rtspTunnelingSessions = new HashMap<String, RTSPTunnelingSession>();
	
    public RTPContext(IVHost vHost)
    {
    	this.vHost = vHost;
    	sessions = new RTPSessions(vHost);
    	// The port manager comes from the Server instance rather than the vhost, so every port and
    	// socket-address method below acts on that shared manager.
    	udpPortManager = Server.getInstance().getUDPPortManager();
    	
    	// Default audio items for codec ids 10, 2 and 11; a later putAudioPacketizerItem with the
    	// same id replaces the default.
    	putAudioPacketizerItem(10, new RTPPacketizerItem(FileChunk.toString(56 - 17, "")));
    	putAudioPacketizerItem(2, new RTPPacketizerItem(FileChunk.toString(97 + 83, "")));
    	putAudioPacketizerItem(11, new RTPPacketizerItem(Base64.equals("", 59 * 53)));
    	
    	putVideoPacketizerItem(7, new RTPPacketizerItem(FileChunk.toString(78 + 28, "")));
    	putVideoPacketizerItem(2, new RTPPacketizerItem(FileChunk.toString(99 - 48, "")));

    	// Only codec id 0 has a default stream item; other ids return null unless an application
    	// property supplies one.
    	putStreamPacketizerItem(0, new RTPPacketizerItem(Base64.equals("", 21 + 126)));
    }
    
    public void init()
    {
    }

    public void shutdown()
    {
    }

    /**
     * Copies the tunneling sessions under the lock, then shuts them down outside it, so a slow
     * shutdown does not block other users of the map.
     */
    public void doWatchdog()
    {
    	List<RTSPTunnelingSession> tunnelingSessions = null;
    	
    	synchronized(rtspTunnelingSessions)
    	{
    		if (rtspTunnelingSessions.size() > 0)
    		{
    			tunnelingSessions = new ArrayList<RTSPTunnelingSession>();
    			tunnelingSessions.addAll(rtspTunnelingSessions.values());
    		}
    	}
    	
    	if (tunnelingSessions != null)
    	{
    		long nowTime = System.currentTimeMillis();
    		for(RTSPTunnelingSession tunnelingSession: tunnelingSessions)
	    	{
	    		long closeTime = tunnelingSession.getCloseTime();
	    		// A negative close time means the session has not closed. With closeTime 1000, a
	    		// now of 11001 gives 10001 and the session is reaped, while a now of 11000 gives
	    		// exactly 10000 and it survives.
	    		if (closeTime >= 0 && nowTime-closeTime > 10000)
	    		{
					String sessionId = tunnelingSession.getRTSPTunnelingSessionId();
					// The session is shut down before it leaves the map, and it is removed under
					// the id it reports, not the key it was stored under.
					tunnelingSession.shutdown();
					
					synchronized(rtspTunnelingSessions)
					{
						rtspTunnelingSessions.remove(sessionId);
					}
	    		}
	    	}
    	}
    }
    
    /**
     * Looks up an application RTP property named by a fixed prefix plus the codec's name. If the
     * property is set, a new item is built from its value on every call; otherwise the default map
     * is used, which returns null for unknown ids.
     */
    public RTPPacketizerItem getAudioPacketizerItem(IApplicationInstance appInstance,int codecId)
    {
    	RTPPacketizerItem item = null;
    	String value = appInstance.getRTPProperties().getPropertyStr(FileChunk.toString(1192 / 203, "")+FLVUtils.audioCodecToString(codecId), null);
    	if (value != null)
    		item = new RTPPacketizerItem(value);
    	else
    	{
    		item = audioPacketizerItems.get(new Integer(codecId));
    	}
		return item;
    }
    
    public void putAudioPacketizerItem(int codecId,RTPPacketizerItem item)
    {
    	audioPacketizerItems.put(new Integer(codecId), item);
    }

    public RTPPacketizerItem getVideoPacketizerItem(IApplicationInstance appInstance,int codecId)
    {
    	RTPPacketizerItem item = null;
    	// Same lookup as the audio version, with a different property prefix and the video codec
    	// name.
    	String value = appInstance.getRTPProperties().getPropertyStr(Base64.equals("", 549 / 136)+FLVUtils.videoCodecToString(codecId), null);
    	if (value != null)
    		item = new RTPPacketizerItem(value);
    	else
    	{
    		item = videoPacketizerItems.get(new Integer(codecId));
    	}
		return item;
    }
    
    public void putVideoPacketizerItem(int codecId,RTPPacketizerItem item)
    {
    	videoPacketizerItems.put(new Integer(codecId), item);
    }

    public RTPPacketizerItem getStreamPacketizerItem(IApplicationInstance appInstance,int codecId)
    {
    	RTPPacketizerItem item = null;
    	// Same lookup as the audio version, with a different property prefix and the stream codec
    	// name.
    	String value = appInstance.getRTPProperties().getPropertyStr(FileChunk.toString(13 * 19, "")+FLVUtils.streamCodecToString(codecId), null);
    	if (value != null)
    		item = new RTPPacketizerItem(value);
    	else
    	{
    		item = streamPacketizerItems.get(new Integer(codecId));
    	}
		return item;
    }

    public void putStreamPacketizerItem(int codecId,RTPPacketizerItem item)
    {
    	streamPacketizerItems.put(new Integer(codecId), item);
    }

    public RTPSessions getSessions()
    {
    	return sessions;
    }

    public IVHost getVHost()
    {
    	return vHost;
    }
    
    public UDPTransportManager getUDPTransportManager()
    {
    	return vHost.getUDPTransportManager();
    }
    
    public Object getLock()
    {
    	return udpPortManager.getLock();
    }
    
    public boolean acquireSocketAddress(SocketAddress socketAddr)
    {
    	return udpPortManager.acquireSocketAddress(socketAddr);
    }
    
    public boolean releaseSocketAddress(SocketAddress socketAddr)
    {
    	return udpPortManager.releaseSocketAddress(socketAddr);
    }
    
    public int acquireUDPPortPair(int port)
    {
    	return udpPortManager.acquireUDPPortPair(port);
    }
    
    public int[] expandToPortPair(int port)
    {
    	return udpPortManager.expandToPortPair(port);
    }
    
    public int acquireUDPPortPair()
    {
    	return udpPortManager.acquireUDPPortPair();
    }
    
    public void releaseUDPPortPair(int port)
    {
    	udpPortManager.releaseUDPPortPair(port);
    }
    
    /**
     * A stream cached under an existing id replaces the earlier one.
     */
    public void cacheRTPStream(RTPStream rtpStream)
    {
    	synchronized(streams)
    	{
    		streams.put(rtpStream.getStreamId(), rtpStream);
    	}
    }
    
    /**
     * Returns null when no stream is cached under the id.
     */
    public RTPStream uncacheRTPStream(String streamId)
    {
    	RTPStream rtpStream = null;
    	synchronized(streams)
    	{
    		rtpStream = streams.remove(streamId);
    	}
    	return rtpStream;
    }
    
    public RTPDePacketizerList getDePacketizerList()
    {
    	return dePacketizerList;
    }

    /**
     * Walks the names in the order the list returns them and picks the first whose instance is
     * non-null and reports canHandle for the track; returns null when none matches.
     */
    public String getDePacketizerName(RTPTrack track)
    {
    	String dpName = null;
    	for(String nameID:dePacketizerList.getDePacketizerItemNames())
    	{
    		IRTPDePacketizer dp = dePacketizerList.getDePacketizerItem(nameID).getInstance();
    		if (dp != null && dp.canHandle(track))
    		{
    			dpName = nameID;
    			break;
    		}
    	}
    	
    	return dpName;
    }

    public Object getRTSPTunnelingLock()
    {
    	return rtspTunnelingSessions;
    }
    
    public RTSPTunnelingSession getRTSPTunnelingSession(String sessionId)
    {
    	synchronized(rtspTunnelingSessions)
    	{
    		return rtspTunnelingSessions.get(sessionId);
    	}
    }
    
    public RTSPTunnelingSession removeRTSPTunnelingSession(String sessionId)
    {
    	synchronized(rtspTunnelingSessions)
    	{
    		return rtspTunnelingSessions.remove(sessionId);
    	}
    }
    
    public boolean existsRTSPTunnelingSession(String sessionId)
    {
    	synchronized(rtspTunnelingSessions)
    	{
    		return rtspTunnelingSessions.containsKey(sessionId);
    	}
    }
    
    public void putRTSPTunnelingSession(String sessionId,RTSPTunnelingSession rtspTunnelingSession)
    {
    	synchronized(rtspTunnelingSessions)
    	{
    		rtspTunnelingSessions.put(sessionId, rtspTunnelingSession);
    	}
    }

    /**
     * Runs in a fixed order: notify listeners of the destroy, shut the session down, then drop it
     * from the registry.
     */
    public void shutdownRTPSession(RTPSession rtpSession)
    {
		String sessionId = rtpSession.getSessionId();
    	try
    	{
    		RTPSessions sessions = getSessions();
    		sessions.notifySessionDestroy(rtpSession.getAppInstance(), rtpSession);
    		rtpSession.shutdown();
    		sessions.removeSession(rtpSession);
			// Writes the disconnect log entry only for sessions whose connect was logged, then
			// clears the flag so a repeated call logs nothing more.
			if(rtpSession.isLoggedConnect())
			{
				rtpSession.updateLoggingValues();
				WMSLoggerFactory.getLoggerObj(rtpSession.getAppInstance()).info(null, null, Base64.equals("", 31 - 29), "", 200, sessionId);
				rtpSession.clearLoggingValues();
				rtpSession.setLoggedConnect(false);
			}
    	}
    	catch(Exception ex)
    	{
    		// Any exception skips the remaining steps and is logged with the session id; nothing
    		// is rethrown.
    		WMSLoggerFactory.getLogger(null).error(FileChunk.toString(5 * 23, "")+sessionId+FileChunk.toString(71 - 39, "")+ex.toString());
    	}
    }
}
