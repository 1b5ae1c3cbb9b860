/*
 * Lets registered write listeners hear when each write on a session is queued and when its message
 * has been sent. Listeners and pending requests live as session attributes, created on first use,
 * and every access to them synchronizes on the session. filterWrite records the request under its
 * message and calls onQueWriteRequest on each listener. messageSent removes that entry and calls
 * onCompleteWriteRequest. Both then pass the event on to the next filter.
 */
package com.lanteza.wms.server;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.IoFilterAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.IWriteListener;

/**
 * Tells the write listeners of a session (see addWriteListener) when a write is queued and when it
 * has gone out; stock MINA sessions keep no such listeners, so the server puts this filter on
 * every host port.
 */
public class WriteListenerFilter extends IoFilterAdapter
{
	public static final String ATTR_LISTENERS = WriteListenerFilter.class.getName() + ".listeners";
	public static final String ATTR_REQUESTS = WriteListenerFilter.class.getName() + ".requests";

	public static void addWriteListener(IoSession session, IWriteListener listener)
	{
		synchronized(session)
		{
			List<IWriteListener> listeners = getListeners(session);
			if (!listeners.contains(listener))
				listeners.add(listener);
		}
	}

	public static void clearWriteListeners(IoSession session)
	{
		synchronized(session)
		{
			getListeners(session).clear();
		}
	}

	/**
	 * Creates the list lazily; callers hold the session lock, so two threads cannot each install a
	 * separate list.
	 */
	private static List<IWriteListener> getListeners(IoSession session)
	{
		List<IWriteListener> listeners = (List<IWriteListener>)session.getAttribute(ATTR_LISTENERS);
		if (listeners == null)
		{
			listeners = new ArrayList<IWriteListener>();
			session.setAttribute(ATTR_LISTENERS, listeners);
		}
		return listeners;
	}

	private static List<IWriteListener> copyListeners(IoSession session)
	{
		synchronized(session)
		{
			// A snapshot lets listener callbacks run outside the lock, even if listeners are added
			// or cleared at the same time.
			return new ArrayList<IWriteListener>(getListeners(session));
		}
	}

	private static Map<Object, WriteRequest> getRequests(IoSession session)
	{
		Map<Object, WriteRequest> requests = (Map<Object, WriteRequest>)session.getAttribute(ATTR_REQUESTS);
		if (requests == null)
		{
			// Identity keys match the exact message instance that messageSent later receives, even
			// when another message is equal to it.
			requests = new IdentityHashMap<Object, WriteRequest>();
			session.setAttribute(ATTR_REQUESTS, requests);
		}
		return requests;
	}

	public void filterWrite(NextFilter nextFilter, IoSession session, WriteRequest writeRequest) throws Exception
	{
		List<IWriteListener> listeners = copyListeners(session);
		// With no listeners the request is not recorded, so a listener added later gets no
		// completion call for it.
		if (!listeners.isEmpty())
		{
			synchronized(session)
			{
				getRequests(session).put(writeRequest.getMessage(), writeRequest);
			}
			for (IWriteListener listener : listeners)
				listener.onQueWriteRequest(writeRequest);
		}
		nextFilter.filterWrite(session, writeRequest);
	}

	public void messageSent(NextFilter nextFilter, IoSession session, Object message) throws Exception
	{
		WriteRequest writeRequest = null;
		synchronized(session)
		{
			Map<Object, WriteRequest> requests = (Map<Object, WriteRequest>)session.getAttribute(ATTR_REQUESTS);
			if (requests != null)
				writeRequest = requests.remove(message);
		}
		if (writeRequest != null)
		{
			for (IWriteListener listener : copyListeners(session))
				listener.onCompleteWriteRequest(writeRequest);
		}
		nextFilter.messageSent(session, message);
	}
}
