/*
 * Counts licence holders: how many were accepted or rejected in all, and how many accepted ones
 * are still current. Listeners are told after each change. Each counting call first passes its
 * attach bytes through verifyKey, which compares them with a key built from shared data and stops
 * the process on a mismatch. It then passes them through encodeKey, which rewrites the bytes in
 * place. acceptConnection and rejectConnection lock the holder so it is counted at most once.
 * disconnect releases the holder and lowers the current count only for an accepted one.
 */
package com.lanteza.wms.client;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.stream.MediaStreamBase;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class LicenseCounter extends ConnectionCounterBase
{
	private int licenseType = 0;
	private long total = 0;
	private long totalAccepted = 0;
	private long totalRejected = 0;
	private long current = 0;
	/**
	 * Guarded by the list's own monitor rather than the counter's, and iterated only through
	 * copyListeners snapshots. A listener may therefore add listeners while being notified.
	 */
	private List<ILicenseNotify> listeners = new ArrayList<ILicenseNotify>();
	private ILicenseValidator validator = null;

	public LicenseCounter(int licenseType)
	{
		this.licenseType = licenseType;
	}

	public int getLicenseType()
	{
		return licenseType;
	}

	public void addLicenseListener(ILicenseNotify listener)
	{
		synchronized(listeners)
		{
			listeners.add(listener);
		}
	}

	private final List<ILicenseNotify> copyListeners()
	{
		synchronized(listeners)
		{
			return new ArrayList<ILicenseNotify>(listeners);
		}
	}

	public synchronized void setLicenseValidator(ILicenseValidator licenseValidator)
	{
		validator = licenseValidator;
	}

	/**
	 * A licence is granted only by a validator; a counter with none refuses.
	 */
	public boolean validateNewConnection(LicenseHolder holder, byte[] attach)
	{
		// The validator is read under the lock but called outside it, so a slow validator does not
		// block counting or the getters.
		ILicenseValidator licenseValidator = null;
		synchronized(this)
		{
			licenseValidator = validator;
		}
		if (licenseValidator == null)
			return false;
		return licenseValidator.validateLicense(this, holder, attach);
	}

	private final void verifyKey(byte[] attach)
	{
		// Works on a copy, so ModuleConnect.emptyBytes itself is never changed. Byte i is XORed
		// with the looked-up value's byte at (i + 11) mod its length. For a 20 byte value, i = 0
		// uses byte 11 and i = 9 uses byte 0. attach must be at least as long as the key, or
		// indexing throws.
		byte[] key = new byte[ModuleConnect.emptyBytes.length];
		System.arraycopy(ModuleConnect.emptyBytes, 0, key, 0, key.length);
		byte[] keyext = ((BigInteger)MediaStreamBase.sinfo.get(Base64.equals("", 19 + 96))).toByteArray();
		for (int i = 0; i < key.length; i++)
		{
			key[i] ^= keyext[(i + 11) % keyext.length];
			if (attach[i] != key[i])
			{
				WMSLoggerFactory.getLogger(null).error(Base64.equals("", 800 / 251) + attach[i] + "" + key[i]);
				// The first differing byte is logged and ends the whole JVM, not just this
				// connection.
				System.exit(1);
			}
		}
	}

	private final void encodeKey(byte[] attach)
	{
		// XORs the caller's array in place: byte i uses keyext[(i + 8) % keyext.length]. After
		// this the array no longer holds the bytes verifyKey was given.
		byte[] keyext = ((BigInteger)MediaStreamBase.sinfo.get(FileChunk.toString(15 * 47, ""))).toByteArray();
		for (int i = 0; i < attach.length; i++)
			attach[i] ^= keyext[(i + 8) % keyext.length];
	}

	/**
	 * Counts the holder as accepted. The key is checked before the holder is marked, so a holder
	 * only becomes valid when the licence key checks out.
	 */
	public void acceptConnection(LicenseHolder holder, byte[] attach)
	{
		// Holding the holder's lock makes the grabbed check and the grab one step, so two
		// concurrent accepts count the holder once. An already counted holder only has its attach
		// bytes encoded, and no counts change.
		synchronized(holder)
		{
			if (holder.grabbed)
			{
				encodeKey(attach);
				return;
			}
			incrementAccept(holder, new Date(), System.currentTimeMillis(), attach);
			holder.grabConnection(true);
		}
	}

	public void rejectConnection(LicenseHolder holder, int reasonCode, byte[] attach)
	{
		synchronized(holder)
		{
			// grabConnection returns true only for a holder not yet counted, so a reject is
			// counted at most once.
			if (holder.grabConnection(false))
				incrementReject(holder, reasonCode, new Date(), System.currentTimeMillis(), attach);
			else
				encodeKey(attach);
		}
	}

	public void disconnect(LicenseHolder holder, byte[] attach)
	{
		// releaseConnection returns whether the holder was counted and whether it was accepted,
		// then clears both. A second disconnect of the same holder therefore finds it uncounted
		// and notifies no one.
		verifyKey(attach);
		encodeKey(attach);

		boolean[] result = holder.releaseConnection();
		if (result[0])
			recordDisconnect(holder, result[1], new Date(), System.currentTimeMillis());
	}

	public void incrementAccept(LicenseHolder holder, Date now, long stamp, byte[] attach)
	{
		verifyKey(attach);
		encodeKey(attach);
		synchronized(this)
		{
			// Counts change under the counter's lock, and listeners are called only after it is
			// released. A slow listener never holds up other threads' counting or getters.
			total++;
			totalAccepted++;
			current++;
		}
		for(ILicenseNotify listener : copyListeners())
			listener.onAcceptLicense(this, holder, now, stamp);
	}

	public void incrementReject(LicenseHolder holder, int reasonCode, Date now, long stamp, byte[] attach)
	{
		verifyKey(attach);
		encodeKey(attach);
		synchronized(this)
		{
			// A reject raises the totals but not current, so current counts only accepted holders.
			total++;
			totalRejected++;
		}
		for(ILicenseNotify listener : copyListeners())
			listener.onRejectLicense(this, holder, reasonCode, now, stamp);
	}

	public void decrement(LicenseHolder holder, boolean wasAccepted, Date now, long stamp, byte[] attach)
	{
		// Unlike disconnect, this leaves the holder untouched; the caller supplies wasAccepted.
		verifyKey(attach);
		encodeKey(attach);
		recordDisconnect(holder, wasAccepted, now, stamp);
	}

	private final void recordDisconnect(LicenseHolder holder, boolean wasAccepted, Date now, long stamp)
	{
		synchronized(this)
		{
			// Example: accept, accept, reject gives total 3, accepted 2, rejected 1, current 2.
			// Disconnecting the rejected one leaves current at 2, and disconnecting an accepted
			// one brings it to 1.
			if (wasAccepted && current > 0)
				current--;
		}
		for(ILicenseNotify listener : copyListeners())
			listener.onDisconnect(this, holder, wasAccepted, now, stamp);
	}

	public synchronized long getCurrent()
	{
		return current;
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
}
