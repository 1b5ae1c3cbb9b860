package com.lanteza.wms.vhost;

import org.apache.mina.common.IoSession;

/**
 * Bytes of received messages a session still holds for its handler. Stock MINA 1.x sessions keep no
 * such count, so the handler that queues a received message adds its size here and takes it off
 * again once the message is handled.
 */
public class SessionMessageBytes
{
	public static final String ATTR_WAITING = SessionMessageBytes.class.getName() + ".waiting";

	/**
	 * Zero when nothing was added yet or the attribute holds something other than a Long.
	 */
	public static long getWaiting(IoSession session)
	{
		Object value = session.getAttribute(ATTR_WAITING);
		return (value instanceof Long) ? ((Long)value).longValue() : 0L;
	}

	/**
	 * Pass a negative count to take bytes off; the total never drops below zero: 100 plus -150
	 * gives 0. Locking the session keeps concurrent add calls from losing an update.
	 */
	public static void add(IoSession session, long bytes)
	{
		synchronized(session)
		{
			session.setAttribute(ATTR_WAITING, new Long(Math.max(0L, getWaiting(session) + bytes)));
		}
	}
}
