package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.vhost.IVHost;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The HTTP streaming state of a virtual host: its sessions, which it times out while running,
 * and the content keys it made for streams that are encrypted without a key of their own.
 */
public class HTTPStreamerContext
{
	public static final int SESSION_CHECK_FREQUENCY = 1000;
	public static final int ENCKEY_LENGTH = 16;

	private IVHost vhost = null;
	private HTTPStreamerSessions sessions = new HTTPStreamerSessions();
	private Map<String, byte[]> encKeys = new HashMap<String, byte[]>();
	private SecureRandom secureRandom = new SecureRandom();
	private Timer sessionTimer = null;

	public HTTPStreamerContext(IVHost vhost)
	{
		this.vhost = vhost;
	}

	/**
	 * Calling init again while the timer runs does nothing. The lock keeps two concurrent callers
	 * from starting two timers.
	 */
	public synchronized void init()
	{
		if (sessionTimer != null)
			return;

		// A daemon timer, so it never keeps the JVM alive. With SESSION_CHECK_FREQUENCY 1000 the
		// first check runs after 1 s, then once every second.
		sessionTimer = new Timer(true);
		sessionTimer.schedule(new TimerTask()
		{
			public void run()
			{
				sessions.removeExpiredSessions(System.currentTimeMillis());
			}
		}, SESSION_CHECK_FREQUENCY, SESSION_CHECK_FREQUENCY);
	}

	/**
	 * The timer is cancelled under the lock, but sessions are shut down outside it. Since
	 * sessionTimer is set back to null, init can start a new timer afterwards.
	 */
	public void shutdown()
	{
		synchronized (this)
		{
			if (sessionTimer != null)
				sessionTimer.cancel();
			sessionTimer = null;
		}
		sessions.shutdown();
	}

	public HTTPStreamerSessions getSessions()
	{
		return sessions;
	}

	/**
	 * The content key of a stream of an application instance: made at random the first time, the same after.
	 */
	public byte[] getEncKey(IApplicationInstance appInstance, String streamName)
	{
		// The key id holds vhost, application, instance and stream, e.g. "vh1/live/inst1/cam", so
		// equal stream names in other instances get separate keys.
		String keyId = vhost.getName() + "/" + appInstance.getApplication().getName() + "/" + appInstance.getName() + "/" + streamName;
		// Two first requests at once get the same key. The stored array itself is returned, so
		// changing it changes the key for later callers.
		synchronized (encKeys)
		{
			byte[] key = encKeys.get(keyId);
			if (key == null)
			{
				key = new byte[ENCKEY_LENGTH];
				secureRandom.nextBytes(key);
				encKeys.put(keyId, key);
			}
			return key;
		}
	}
}
