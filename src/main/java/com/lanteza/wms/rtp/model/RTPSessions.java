/*
 * Every lookup, insert and removal locks the session map. addSession stores a session under
 * whatever id it already carries, usually one from getNextSessionId. The notify methods pass
 * create and destroy events to an application instance's module functions and log exceptions
 * rather than rethrowing them.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

// the RTSP/RTP sessions of a virtual host, by session id
public class RTPSessions
{
	private IVHost vhost = null;
	private Map<String, RTPSession> sessions = new HashMap<String, RTPSession>();
	private Random random = new Random();

	public RTPSessions(IVHost vhost)
	{
		this.vhost = vhost;
	}

	// a new random session id no session holds; RTPSession.updateLoggingValues parses it as an int
	public String getNextSessionId()
	{
		synchronized (sessions)
		{
			while (true)
			{
				// The ids fall from 1000000000 to 2147483647, so they always have 10 digits and
				// fit an int. An id is unused only at the moment of the check; nothing reserves it
				// before addSession.
				String id = Long.toString((random.nextLong() & Long.MAX_VALUE) % (Integer.MAX_VALUE - 1000000000L + 1) + 1000000000L);
				if (!sessions.containsKey(id))
					return id;
			}
		}
	}

	public void addSession(RTPSession session)
	{
		// A missing vhost is filled in from this collection; a session already stored under the
		// same id is replaced.
		if (session.getVHost() == null)
			session.setVHost(vhost);
		synchronized (sessions)
		{
			sessions.put(session.getSessionId(), session);
		}
	}

	public RTPSession getSession(String sessionId)
	{
		// A null id returns null without locking the map.
		if (sessionId == null)
			return null;
		synchronized (sessions)
		{
			return sessions.get(sessionId);
		}
	}

	public RTPSession removeSession(String sessionId)
	{
		synchronized (sessions)
		{
			return sessions.remove(sessionId);
		}
	}

	public void removeSession(RTPSession session)
	{
		synchronized (sessions)
		{
			// Removes the entry only if it is this exact instance, so a newer session stored under
			// the same id stays.
			if (sessions.get(session.getSessionId()) == session)
				sessions.remove(session.getSessionId());
		}
	}

	public void notifySessionCreate(IApplicationInstance appInstance, RTPSession session)
	{
		// The session is touched even when no application instance is given.
		session.touch();
		if (appInstance == null)
			return;
		try
		{
			appInstance.getModFunctions().onRTPSessionCreate(session);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessions.class).error(session.getSessionId() + " " + e.toString());
		}
	}

	public void notifySessionDestroy(IApplicationInstance appInstance, RTPSession session)
	{
		if (appInstance == null)
			return;
		try
		{
			appInstance.getModFunctions().onRTPSessionDestroy(session);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessions.class).error(session.getSessionId() + " " + e.toString());
		}
	}
}
