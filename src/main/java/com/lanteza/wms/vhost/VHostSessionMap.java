/*
 * Tracks the I/O sessions of one vhost, each wrapped in a VHostSessionHolder keyed by the session
 * object. A session is added first; notifySessionOpen then picks an idle checker by connection
 * type and registers it with the vhost's idle workers, and removeSession unregisters it. The other
 * methods gather write and read backlog figures across all sessions. They copy the key set under
 * the map lock and query each session outside it.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.util.IIdleNotify;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.BaseIoSession;

public class VHostSessionMap
{
	private IVHost vhost = null;
	/**
	 * Guarded by this object's monitor. The keys are the raw session objects, which are also cast
	 * to BaseIoSession and IoSession elsewhere.
	 */
	private Map<Object, VHostSessionHolder> sessionHolders = new HashMap<Object, VHostSessionHolder>();

	public VHostSessionMap(IVHost vhost)
	{
		this.vhost = vhost;
	}

	public synchronized void addSession(Object session)
	{
		VHostSessionHolder sessionHolder = new VHostSessionHolder();
		// The cast requires every added session to be a BaseIoSession; anything else throws
		// ClassCastException before the holder is stored.
		sessionHolder.session = (BaseIoSession)session;
		sessionHolder.vhost = vhost;
		sessionHolders.put(session, sessionHolder);
	}

	public synchronized void removeSession(Object session)
	{
		// Unregistering the idle checker stops idle callbacks for a removed session. A session
		// that was never opened has no checker to unregister.
		VHostSessionHolder sessionHolder = sessionHolders.remove(session);
		if (sessionHolder != null)
		{
			if (sessionHolder.idleNotify != null)
				vhost.getIdleWorkers().unregisterIdleClient(sessionHolder.idleNotify);
		}
	}

	public synchronized void notifySessionOpen(Object session, int type, IClient clientObj)
	{
		VHostSessionHolder sessionHolder = sessionHolders.get(session);
		// Only the first open with a recognized type attaches a checker. An unrecognized type
		// leaves idleNotify null, so a later open call for the same session can still assign one.
		if (sessionHolder != null && sessionHolder.idleNotify == null)
		{
			// pick the idle handler that matches the connection type
			IIdleNotify idleNotify = null;
			switch (type)
			{
				case 1:
					idleNotify = new VHostSessionIdleRTMP(sessionHolder);
					break;
				case 3:
				case 32:
				case 33:
					idleNotify = new VHostSessionIdleHTTP(sessionHolder);
					break;
				case 17:
					idleNotify = new VHostSessionIdleNetConnection(sessionHolder);
					break;
				case 16:
					idleNotify = new VHostSessionIdleMediaCaster(sessionHolder);
					break;
				case 37:
					idleNotify = new VHostSessionIdleHTTPStreamer(sessionHolder);
					break;
				case 34:
				case 38:
					idleNotify = new VHostSessionIdleRTSP(sessionHolder);
					break;
			}
			
			// Client, protocol and checker are set together under the holder's lock, before the
			// checker is registered and can start being called.
			synchronized(sessionHolder)
			{
				sessionHolder.client = (Client)clientObj;
				sessionHolder.protocol = type;
				sessionHolder.idleNotify = idleNotify;
			}
			
			if (idleNotify!=null)
				vhost.getIdleWorkers().registerIdleClient(idleNotify);
		}
	}

	public synchronized List<Object> getSessions()
	{
		// Returns a copy, so callers can iterate while sessions are added or removed.
		return new ArrayList<Object>(sessionHolders.keySet());
	}
	
	public long getScheduledWriteMaxSessionBytes()
	{
		long scheduledWriteMaxSessionBytes = 0;
		List<IoSession> sessions = null;
		synchronized(this)
		{
			// Copying the keys under the lock and iterating outside it keeps per-session queries
			// from holding the map lock; each statistics method below does the same.
			sessions = new ArrayList(sessionHolders.keySet());
		}
		if (sessions != null)
		{
			for(IoSession session : sessions)
			{
				int scheduledWriteBytes = session.getScheduledWriteBytes();
				if (scheduledWriteBytes > scheduledWriteMaxSessionBytes)
					scheduledWriteMaxSessionBytes = scheduledWriteBytes;
			}
		}
		return scheduledWriteMaxSessionBytes;
	}

	public int getScheduledWriteMaxSessionClientId()
	{
		long scheduledWriteMaxSessionBytes = 0;
		int scheduledWriteMaxSessionClientId=0;
		List<IoSession> sessions = null;
		synchronized(this)
		{
			sessions = new ArrayList(sessionHolders.keySet());
		}
		if (sessions != null)
		{
			for(IoSession session : sessions)
			{
				int scheduledWriteBytes = session.getScheduledWriteBytes();
				// Because the comparison is strict, the first session seen wins a tie. With
				// backlogs 10, 40, 40 in iteration order, the client of the first 40-byte session
				// is returned. A winning session without session info reports client id 0, as does
				// an empty map.
				if (scheduledWriteBytes > scheduledWriteMaxSessionBytes)
				{
					RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(FileChunk.toString(9*41, ""));
					if (sessionInfo != null)
						scheduledWriteMaxSessionClientId = sessionInfo.getClientId();
					else
						scheduledWriteMaxSessionClientId = 0;
					
					scheduledWriteMaxSessionBytes = scheduledWriteBytes;
				}
			}
		}
		return scheduledWriteMaxSessionClientId;
	}

	public long getScheduledReadMaxSessionBytes()
	{
		long scheduledReadMaxSessionBytes = 0;
		List<IoSession> sessions = null;
		synchronized(this)
		{
			sessions = new ArrayList(sessionHolders.keySet());
		}
		if (sessions != null)
		{
			for(IoSession session : sessions)
			{
				// The read backlog for each session comes from SessionMessageBytes, not from the
				// IoSession itself.
				long messageBytesWaiting = SessionMessageBytes.getWaiting(session);
				if (messageBytesWaiting > scheduledReadMaxSessionBytes)
					scheduledReadMaxSessionBytes = messageBytesWaiting;
			}
		}
		return scheduledReadMaxSessionBytes;
	}

	public long getScheduledWriteSessions()
	{
		long scheduledWriteSessions = 0;
		List<IoSession> sessions = null;
		synchronized(this)
		{
			sessions = new ArrayList(sessionHolders.keySet());
		}
		if (sessions != null)
		{
			for(IoSession session : sessions)
			{
				// Counts sessions with at least one queued write request, not the requests
				// themselves.
				if (session.getScheduledWriteRequests() > 0)
					scheduledWriteSessions += 1;
			}
		}
		return scheduledWriteSessions;
	}
	
	public long getScheduledWriteRequests()
	{
		long scheduledWriteRequests = 0;
		List<IoSession> sessions = null;
		synchronized(this)
		{
			sessions = new ArrayList(sessionHolders.keySet());
		}
		if (sessions != null)
		{
			for(IoSession session : sessions)
			{
				scheduledWriteRequests += session.getScheduledWriteRequests();
			}
		}
		return scheduledWriteRequests;
	}
	
	public long getScheduledWriteBytes()
	{
		long scheduledWriteBytes = 0;
		List<IoSession> sessions = null;
		synchronized(this)
		{
			sessions = new ArrayList(sessionHolders.keySet());
		}
		if (sessions != null)
		{
			for(IoSession session : sessions)
			{
				scheduledWriteBytes += session.getScheduledWriteBytes();
			}
		}
		return scheduledWriteBytes;
	}
	
	public long getWaitingReadBytes()
	{
		long waitingReadBytes = 0;
		List<IoSession> sessions = null;
		synchronized(this)
		{
			sessions = new ArrayList(sessionHolders.keySet());
		}
		if (sessions != null)
		{
			for(IoSession session : sessions)
			{
				waitingReadBytes += SessionMessageBytes.getWaiting(session);
			}
		}
		return waitingReadBytes;
	}


}
