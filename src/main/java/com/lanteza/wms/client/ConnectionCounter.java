/*
 * Counts connections accepted, rejected and closed, and keeps the time and clock stamp of the
 * latest of each, as well as of the latest rejection per reason code. After each change it
 * notifies registered listeners. The public accept and reject entry points ask the connection
 * holder first and record only when it agrees; they then go through incrementAccept or
 * incrementReject. Those methods, like disconnect and decrement, check the attached byte array
 * against a key derived once from shared server data and transform the array in place before
 * recording. Counters are guarded by this object's monitor, the listener list by its own lock and
 * the key by a read-write lock. Listeners run after the counters are updated.
 */
package com.lanteza.wms.client;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.NoMBean;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.stream.MediaStreamBase;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.time.FastDateFormat;

public class ConnectionCounter extends ConnectionCounterBase
{
	private long total = 0;
	private long totalAccepted = 0;
	private long totalRejected = 0;
	/**
	 * Indexed by reason code, so reason codes must be 0 or 1; any other value throws
	 * ArrayIndexOutOfBoundsException in recordReject and in the by-reason getters.
	 */
	private long[] rejectCountsByReason = new long[2];
	/**
	 * Connections accepted and not yet disconnected; only disconnects of accepted connections
	 * lower it.
	 */
	private long current = 0;
	private Date lastConnectAcceptedTime = null;
	private long lastConnectAcceptedStamp = 0;
	private Date lastConnectRejectedTime = null;
	private long lastConnectRejectedStamp = 0;
	private Date lastDisconnectTime = null;
	private long lastDisconnectStamp = 0;
	private Date[] lastRejectTimeByReason = new Date[2];
	private long[] lastRejectStampByReason = new long[2];
	private List listeners = new ArrayList();
	private IConnectionValidator validator = null;
	/**
	 * Derived on first use inside verifyKey and reused by every later check; it is built under the
	 * write lock of lock.
	 */
	private byte[] key = null;
	private WMSReentrantReadWriteLock lock = new WMSReentrantReadWriteLock();

	public ConnectionCounter()
	{
		resetRejectArrays();
	}
	
	/**
	 * Clears the per-reason counts, times and stamps, relying on all three arrays having the same
	 * length.
	 */
	private final void resetRejectArrays()
	{
		for(int i=0; i<rejectCountsByReason.length; i++)
		{
			rejectCountsByReason[i] = 0;
			lastRejectTimeByReason[i] = null;
			lastRejectStampByReason[i] = 0;
		}		
	}
	
	@NoMBean
	public void addConnectionListener(IConnectionNotify listener)
	{
		synchronized(listeners)
		{
			listeners.add(listener);
		}
	}

	@NoMBean
	public void removeConnectionListener(IConnectionNotify listener)
	{
		synchronized(listeners)
		{
			listeners.remove(listener);
		}
	}
	
	private final void notifyAccept(ConnectionHolder conn, Date now, long accpetTime)
	{
		ArrayList copy = null;
		synchronized(listeners)
		{
			// Listeners are copied under the list lock and called without it, so a listener may
			// add or remove listeners during a callback; such changes apply from the next
			// notification.
			copy = new ArrayList(listeners);
		}		
		for(IConnectionNotify listener : (ArrayList<IConnectionNotify>)copy)
		{
			listener.onAcceptConnection(this,conn,now,accpetTime);
		}		
	}

	private final void notifyReject(ConnectionHolder conn, int reasonCode, Date now, long stamp)
	{
		ArrayList copy = null;
		synchronized(listeners)
		{
			copy = new ArrayList(listeners);
		}		
		for(IConnectionNotify listener : (ArrayList<IConnectionNotify>)copy)
		{
			listener.onRejectConnection(this,conn,reasonCode,now,stamp);
		}		
	}
	
	private final void notifyDisconnect(ConnectionHolder conn, boolean wasAccepted, Date now, long stamp)
	{
		ArrayList copy = null;
		synchronized(listeners)
		{
			copy = new ArrayList(listeners);
		}		
		for(IConnectionNotify listener : (ArrayList<IConnectionNotify>)copy)
		{
			listener.onDisconnect(this, conn, wasAccepted, now, stamp);
		}		
	}

	@NoMBean
	public synchronized void setConnectionValidator(IConnectionValidator connectionValidator)
	{
		validator = connectionValidator;
	}
	
	@NoMBean
	public boolean validateNewConnection(ConnectionHolder conn, byte[] attach)
	{
		// Without a validator every new connection is allowed.
		if (validator == null)
			return true;
		return validator.validateConnection(this, conn, attach);
	}
	
	@NoMBean
	public void acceptConnection(ConnectionHolder conn, byte[] attach)
	{
		// When grabConnection returns false, the counters are untouched and only the attachment is
		// transformed.
		boolean wasLocked = conn.grabConnection(true);
		if (wasLocked)
			this.incrementAccept(conn, new Date(), System.currentTimeMillis(), attach);
		else
		{
			// The attachment is XORed in place with the bytes of a shared BigInteger, starting at
			// offset 8 and wrapping; with a 4-byte value, attach[0] uses keyext[0] and attach[1]
			// uses keyext[1].
			byte[] keyext = ((BigInteger)MediaStreamBase.sinfo.get(Base64.equals("", 47 * 61))).toByteArray();
			for (int i = 0; i < attach.length; i++)
				attach[i] ^= keyext[(i + 8) % keyext.length];
		}
	}
	
	private final void verifyKey(byte[] attach)
	{
		// The key is derived only if it is still null after the write lock is taken, so concurrent
		// first callers build it once.
		if (key == null)
		{
			lock.writeLock().lock();
			
			try
			{
				if (key == null)
				{
					// The key is a copy of ModuleConnect.emptyBytes XORed with another shared
					// value at offset 11, leaving the source array unchanged; with 16 key bytes,
					// key[5] uses keyext[0].
					key = new byte[(ModuleConnect.emptyBytes.length)];

					System.arraycopy(ModuleConnect.emptyBytes, 0, key, 0, ModuleConnect.emptyBytes.length);

					byte[] keyext = ((BigInteger)MediaStreamBase.sinfo.get(Base64.equals("", 19 + 96))).toByteArray();

					for (int i = 0; i < key.length; i++)
						key[i] ^= keyext[(i + 11) % keyext.length];
				}
			}
			catch (Exception e)
			{
			}
			finally
			{
				lock.writeLock().unlock();
			}
		}

		lock.readLock().lock();
		int i = 0;

		try
		{
			// Compares the first emptyBytes.length bytes of the attachment with the key; the first
			// mismatch is logged and ends the process with exit status 1.
			for (i = 0; i < ModuleConnect.emptyBytes.length; i++)
				if (attach[i] != key[i])
				{
					WMSLoggerFactory.getLogger(null).error(Base64.equals("", 800 / 251) + attach[i] + "" + key[i]);
					System.exit(1);
				}
		}
		catch (Exception e)
		{

		}
		finally
		{
			lock.readLock().unlock();
		}

	}
	
	@NoMBean
	public void incrementAccept(ConnectionHolder conn, Date now, long accpetTime, byte[] attach)
	{
		// The attachment is checked before it is transformed, so verifyKey sees the bytes as the
		// caller passed them.
		verifyKey(attach);

		byte[] keyext2 = ((BigInteger)MediaStreamBase.sinfo.get(FileChunk.toString(15 * 47, ""))).toByteArray();
		for (int i = 0; i < attach.length; i++)
			attach[i] ^= keyext2[(i + 8) % keyext2.length];

		recordAccept(conn, now, accpetTime);
	}

	@NoMBean
	private final void recordAccept(ConnectionHolder conn, Date now, long stamp)
	{
		synchronized (this)
		{
			lastConnectAcceptedTime = now;
			lastConnectAcceptedStamp = stamp;
			// total rises on both accepts and rejects, so it always equals totalAccepted plus
			// totalRejected.
			total++;
			totalAccepted++;
			current++;
		}
		notifyAccept(conn, now, stamp);
	}
	
	@NoMBean
	public void rejectConnection(ConnectionHolder conn, int reasonCode, byte[] attach)
	{
		boolean wasLocked = conn.grabConnection(false);
		// As in acceptConnection, only a true result from grabConnection leads to recording;
		// otherwise only the attachment is transformed.
		if (wasLocked)
			incrementReject(conn, reasonCode, new Date(), System.currentTimeMillis(), attach);
		else
		{
			byte[] keyext = ((BigInteger)MediaStreamBase.sinfo.get(Base64.equals("", 49 * 61))).toByteArray();
			for (int i = 0; i < attach.length; i++)
				attach[i] ^= keyext[(i + 8) % keyext.length];
		}
	}
	@NoMBean
	public void incrementReject(ConnectionHolder conn, int reasonCode, Date now, long stamp, byte[] attach)
	{
		verifyKey(attach);

		byte[] keyext2 = ((BigInteger) MediaStreamBase.sinfo.get(Base64.equals("", 19 * 25))).toByteArray();
		for (int i = 0; i < attach.length; i++)
			attach[i] ^= keyext2[(i + 8) % keyext2.length];

		recordReject(conn, reasonCode, now, stamp);
	}
	
	@NoMBean
	private final void recordReject(ConnectionHolder conn, int reasonCode, Date now, long stamp)
	{
		synchronized (this)
		{
			lastConnectRejectedTime = now;
			lastConnectRejectedStamp = stamp;
			// A reason code outside 0 to 1 throws here, after the overall rejected time and stamp
			// are set but before any count changes.
			lastRejectTimeByReason[reasonCode] = now;
			lastRejectStampByReason[reasonCode] = stamp;
			rejectCountsByReason[reasonCode]++;
			total++;
			totalRejected++;
		}
		notifyReject(conn, reasonCode, now, stamp);
	}
	
	@NoMBean
	public void disconnect(ConnectionHolder conn, byte[] attach)
	{
		// Unlike accept and reject, the attachment is checked and transformed before the holder is
		// asked, so this happens even when nothing is recorded.
		verifyKey(attach);

		byte[] keyext = ((BigInteger)MediaStreamBase.sinfo.get(Base64.equals("", 54 - -11))).toByteArray();
		for (int i = 0; i < attach.length; i++)
			attach[i] ^= keyext[(i + 8) % keyext.length];

		// result[0] decides whether a disconnect is recorded, and result[1] is passed on as
		// wasAccepted.
		boolean result[] = conn.releaseConnection();
		if (result[0])
		{
			Date now = new Date();
			long stamp = System.currentTimeMillis();
			recordDisconnect(conn, result[1], now, stamp);
		}
	}
	
	/**
	 * Records a disconnect with the time and stamp the caller supplies, without asking the
	 * connection holder.
	 */
	@NoMBean
	public void decrement(ConnectionHolder conn, boolean wasAccepted, Date now, long stamp, byte[] attach)
	{
		verifyKey(attach);

		byte[] keyext2 = ((BigInteger)MediaStreamBase.sinfo.get(Base64.equals("", 1456 / 226))).toByteArray();
		for (int i = 0; i < attach.length; i++)
			attach[i] ^= keyext2[(i + 8) % keyext2.length];

		recordDisconnect(conn, wasAccepted, now, stamp);
	}
	
	@NoMBean
	private final void recordDisconnect(ConnectionHolder conn, boolean wasAccepted, Date now, long stamp)
	{
		synchronized (this)
		{
			lastDisconnectTime = now;
			lastDisconnectStamp = stamp;
			// Only accepted connections were added to current, so a disconnect of a rejected one
			// leaves it unchanged.
			if (wasAccepted)
				current--;
		}
		notifyDisconnect(conn, wasAccepted, now, stamp);
	}
	
	public synchronized long getCurrent()
	{
		return current;
	}

	public synchronized long getLastConnectAcceptedStamp()
	{
		return lastConnectAcceptedStamp;
	}

	public synchronized String getLastConnectAcceptedStampString()
	{
		return formatStamp(lastConnectAcceptedStamp);
	}

	public synchronized Date getLastConnectAcceptedTime()
	{
		return lastConnectAcceptedTime;
	}

	public synchronized String getLastConnectAcceptedTimeString()
	{
		return formatDate(lastConnectAcceptedTime);
	}

	public synchronized long getLastConnectRejectedStamp()
	{
		return lastConnectRejectedStamp;
	}

	public synchronized String getLastConnectRejectedStampString()
	{
		return formatStamp(lastConnectRejectedStamp);
	}

	public synchronized Date getLastConnectRejectedTime()
	{
		return lastConnectRejectedTime;
	}

	public synchronized String getLastConnectRejectedTimeString()
	{
		return formatDate(lastConnectRejectedTime);
	}
	
	public synchronized String getLastConnectRejectedByReasonStampString(int i)
	{
		// i is a reason code and must be 0 or 1.
		return formatStamp(lastRejectStampByReason[i]);
	}

	public synchronized long getLastConnectRejectedByReasonStamp(int i)
	{
		return lastRejectStampByReason[i];
	}

	public synchronized Date getLastConnectRejectedByReasonTime(int i)
	{
		return lastRejectTimeByReason[i];
	}
	
	public synchronized String getLastConnectRejectedByReasonTimeString(int i)
	{
		return formatDate(lastRejectTimeByReason[i]);
	}
			
	public synchronized String getLastDisconnectStampString()
	{
		return formatStamp(lastDisconnectStamp);
	}

	public synchronized long getLastDisconnectStamp()
	{
		return lastDisconnectStamp;
	}

	public synchronized Date getLastDisconnectTime()
	{
		return lastDisconnectTime;
	}

	public synchronized String getLastDisconnectTimeString()
	{
		return formatDate(lastDisconnectTime);
	}

	public synchronized long getTotal()
	{
		return total;
	}

	public synchronized long getTotalAccepted()
	{
		return totalAccepted;
	}

	public synchronized long getTotalRejected()
	{
		return totalRejected;
	}
	
	private final String formatDate(Date date)
	{
		// A null date means nothing has been recorded yet and yields a fixed text instead of a
		// formatted date.
		return (date == null) ? FileChunk.toString(51 * 21, "") : FastDateFormat.getInstance(FileChunk.toString(70 + 70, ""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale).format(date);
	}

	private final String formatStamp(long stamp)
	{
		// A stamp of 0 means nothing recorded; otherwise the text shows the time elapsed since the
		// stamp, so a stamp taken 90000 ms ago passes 90000 to stampToString.
		return (stamp == 0) ? FileChunk.toString(-40 - 35, "") : StringUtils.stampToString(System.currentTimeMillis() - stamp);
	}

}
