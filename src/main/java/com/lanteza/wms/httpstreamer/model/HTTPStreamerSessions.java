package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * The HTTP streaming sessions of a virtual host, by session id. Sessions that time out or
 * are no longer active are removed and shut down by {@link #removeExpiredSessions(long)}.
 */
public class HTTPStreamerSessions
{
	private Map<String, IHTTPStreamerSession> sessions = new HashMap<String, IHTTPStreamerSession>();
	private Random random = new Random();

	/**
	 * A new session id: the one the client asks for, if it is a number no session holds, else a new unused number.
	 * @param requestedId the session id from the request, may be null
	 */
	public String getNextSessionId(String requestedId)
	{
		synchronized (sessions)
		{
			// A requested id is taken only if unused and a positive int. "0", "-5", "abc" or
			// "9999999999" (past int range) fall through to a random id.
			if (requestedId != null && !sessions.containsKey(requestedId))
			{
				try
				{
					// The string is returned as given, so "007" and "7" are distinct ids.
					if (Integer.parseInt(requestedId) > 0)
						return requestedId;
				}
				catch (NumberFormatException e)
				{
				}
			}

			while (true)
			{
				// nextInt(MAX_VALUE - 1) + 1 gives 1 to MAX_VALUE - 1, positive like an accepted
				// requested id. The loop retries until the id is unused.
				String id = Integer.toString(random.nextInt(Integer.MAX_VALUE - 1) + 1);
				if (!sessions.containsKey(id))
					return id;
			}
		}
	}

	public void addSession(IHTTPStreamerSession session)
	{
		synchronized (sessions)
		{
			// A session with an id already held replaces the old one, which is not shut down here.
			sessions.put(session.getSessionId(), session);
		}
	}

	public IHTTPStreamerSession getSession(String sessionId)
	{
		synchronized (sessions)
		{
			return sessions.get(sessionId);
		}
	}

	/**
	 * A session was created: its time out counts from now.
	 */
	public void notifySessionCreate(IHTTPStreamerSession session)
	{
		session.touch(System.currentTimeMillis());
	}

	/**
	 * Removes and shuts down the sessions that timed out or were set inactive.
	 * @return how many sessions were removed
	 */
	public int removeExpiredSessions(long now)
	{
		List<IHTTPStreamerSession> expired = new ArrayList<IHTTPStreamerSession>();
		synchronized (sessions)
		{
			// Removal runs in a second loop because removing during iteration over values() throws
			// ConcurrentModificationException.
			for (IHTTPStreamerSession session : sessions.values())
			{
				if (!session.isActive() || session.isTimeout(now))
					expired.add(session);
			}
			for (IHTTPStreamerSession session : expired)
				sessions.remove(session.getSessionId());
		}

		// Shut down outside the lock, so a slow session shutdown does not block other users of the
		// map.
		for (IHTTPStreamerSession session : expired)
			shutdownSession(session);
		return expired.size();
	}

	/**
	 * Removes and shuts down every session.
	 */
	public void shutdown()
	{
		List<IHTTPStreamerSession> all = null;
		synchronized (sessions)
		{
			all = new ArrayList<IHTTPStreamerSession>(sessions.values());
			sessions.clear();
		}
		for (IHTTPStreamerSession session : all)
			shutdownSession(session);
	}

	private void shutdownSession(IHTTPStreamerSession session)
	{
		// An exception from one session is logged and the rest are still shut down. This also
		// keeps the Timer thread alive, since an uncaught exception in a TimerTask ends it.
		try
		{
			session.shutdown();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).error(session.getSessionId() + " " + e.toString());
		}
	}
}
