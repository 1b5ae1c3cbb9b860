/*
 * Keeps lock-guarded running totals of message counts and bytes in three groups: inbound (plus
 * file-in bytes), outbound (plus file-out bytes) and loss. Each group has its own lock, so updates
 * to one group never wait on another. Increment methods add to a group and return its new total.
 * add, addDifference, doSet, clear and clone move whole totals between instances one group at a
 * time, so a result matches a single moment only within a group. Rate getters pass the current
 * total to computeRate, whose sliding window moves only when a rate getter is called.
 */
package com.lanteza.util;

import com.lanteza.io.FileChunk;

public class IOPerformanceCounter
{
	/**
	 * Turns on console output in the increment methods for in and out bytes; it is read before any
	 * lock is taken.
	 */
	private boolean debugLog = false;

	private long messagesInCount = 0;
	private long messagesOutCount = 0;
	private long messagesLossCount = 0;

	private long messagesInBytes = 0;
	private long fileInBytes = 0;
	private long messagesOutBytes = 0;
	private long fileOutBytes = 0;
	private long messagesLossBytes = 0;

	/**
	 * inLock guards the In totals and rate slots 0, 3 and 6, outLock guards the Out totals and
	 * slots 1, 4 and 7, and lossLock guards the loss totals and slots 2 and 5.
	 */
	private Object inLock = new Object();
	private Object outLock = new Object();
	private Object lossLock = new Object();
	
	/**
	 * Minimum age in milliseconds a baseline or pending baseline must reach before computeRate
	 * moves it forward.
	 */
	private long rateWindowMillis = 2000;
	/**
	 * Rate state is indexed by slot: 0, 1 and 2 for the in, out and loss counts, 3, 4 and 5 for
	 * the in, out and loss message bytes, and 6 and 7 for file-in and file-out bytes. windowValues
	 * and windowStarts hold the baseline total and its time, while the pending arrays hold the
	 * next baseline; -1 in pendingStarts means there is none yet.
	 */
	private long windowValues[] = new long[8];
	private long pendingValues[] = new long[8];
	private long windowStarts[] = new long[8];
	private long pendingStarts[] = new long[8];
	
	public IOPerformanceCounter()
	{
		// Every window begins at construction time with a baseline of zero, so the first rate is
		// the total since construction divided by the elapsed time.
		long millis = System.currentTimeMillis();
		for(int i=0;i<8;i++)
		{
			windowValues[i] = 0;
			pendingValues[i] = 0;
			windowStarts[i] = millis;
			pendingStarts[i] = -1;
		}
	}
	
	/**
	 * Copies one slot's window and pending state into x; the caller must hold the lock of the
	 * slot's group.
	 */
	private final void copySlot(int slot,IOPerformanceCounter x)
	{
		x.windowValues[slot] = this.windowValues[slot];
		x.pendingValues[slot] = this.pendingValues[slot];
		x.windowStarts[slot] = this.windowStarts[slot];
		x.pendingStarts[slot] = this.pendingStarts[slot];
	}
	
	@Override
	@NoMBean
	public IOPerformanceCounter clone()
	{
		// Each group and its rate slots are copied under that group's lock, so an increment to
		// another group can land between blocks.
		IOPerformanceCounter x = new IOPerformanceCounter();
		synchronized(inLock)
		{
			x.messagesInCount = this.messagesInCount;
			x.messagesInBytes = this.messagesInBytes;
			x.fileInBytes = this.fileInBytes;
			this.copySlot(0, x);
			this.copySlot(3, x);
		}
		
		synchronized(outLock)
		{
			x.messagesOutCount = this.messagesOutCount;
			x.messagesOutBytes = this.messagesOutBytes;
			x.fileOutBytes = this.fileOutBytes;
			this.copySlot(1, x);
			this.copySlot(4, x);
		}
		synchronized(lossLock)
		{
			x.messagesLossCount = this.messagesLossCount;
			x.messagesLossBytes = this.messagesLossBytes;
			this.copySlot(2, x);
			this.copySlot(5, x);
		}
		
		return x;
	}

	
	/**
	 * Adds x minus y to each total, counting a null y as zero; for example, an in-count of 150 in
	 * x and 100 in y adds 50. Rate windows are not touched.
	 */
	@NoMBean
	public void addDifference(IOPerformanceCounter x,IOPerformanceCounter y)
	{
		synchronized(inLock)
		{
			this.messagesInCount += x.messagesInCount - (y==null?0:y.messagesInCount);
			this.messagesInBytes += x.messagesInBytes - (y==null?0:y.messagesInBytes);
			this.fileInBytes += x.fileInBytes - (y==null?0:y.fileInBytes);
		}
		
		synchronized(outLock)
		{
			this.messagesOutCount += x.messagesOutCount - (y==null?0:y.messagesOutCount);
			this.messagesOutBytes += x.messagesOutBytes - (y==null?0:y.messagesOutBytes);
			this.fileOutBytes += x.fileOutBytes - (y==null?0:y.fileOutBytes);
		}
		synchronized(lossLock)
		{
			this.messagesLossCount += x.messagesLossCount - (y==null?0:y.messagesLossCount);
			this.messagesLossBytes += x.messagesLossBytes - (y==null?0:y.messagesLossBytes);
		}
	}

	/**
	 * Zeroes the totals one group at a time; rate-window state is left as it is.
	 */
	@NoMBean
	public void clear()
	{
		synchronized(inLock)
		{
			this.messagesInCount = 0;
			this.messagesInBytes = 0;
			this.fileInBytes = 0;
		}
		
		synchronized(outLock)
		{
			this.messagesOutCount = 0;
			this.messagesOutBytes = 0;
			this.fileOutBytes = 0;
		}
		synchronized(lossLock)
		{
			this.messagesLossCount = 0;
			this.messagesLossBytes = 0;
		}
	}
	
	/**
	 * Reads perf through its getters, so perf's own group lock is taken while this instance's lock
	 * is held; only totals are added, not rate state.
	 */
	@NoMBean
	public void add(IOPerformanceCounter perf)
	{
		synchronized(inLock)
		{
			this.messagesInCount += perf.getMessagesInCount();
			this.messagesInBytes += perf.getMessagesInBytes();
			this.fileInBytes += perf.getFileInBytes();
		}
		
		synchronized(outLock)
		{
			this.messagesOutCount += perf.getMessagesOutCount();
			this.messagesOutBytes += perf.getMessagesOutBytes();
			this.fileOutBytes += perf.getFileOutBytes();
		}
		synchronized(lossLock)
		{
			this.messagesLossCount += perf.getMessagesLossCount();
			this.messagesLossBytes += perf.getMessagesLossBytes();
		}
	}

	/**
	 * Replaces the totals with perf's, group by group, using the same locking as add.
	 */
	@NoMBean
	public void doSet(IOPerformanceCounter perf)
	{
		synchronized(inLock)
		{
			this.messagesInCount = perf.getMessagesInCount();
			this.messagesInBytes = perf.getMessagesInBytes();
			this.fileInBytes = perf.getFileInBytes();
		}
		
		synchronized(outLock)
		{
			this.messagesOutCount = perf.getMessagesOutCount();
			this.messagesOutBytes = perf.getMessagesOutBytes();
			this.fileOutBytes = perf.getFileOutBytes();
		}
		synchronized(lossLock)
		{
			this.messagesLossCount = perf.getMessagesLossCount();
			this.messagesLossBytes = perf.getMessagesLossBytes();
		}
	}

	/**
	 * Counts one message and adds amount to the in bytes; returns the byte total, not the message
	 * count.
	 */
	@NoMBean
	public long incrementMessagesIn(long amount)
	{
		if (debugLog)
			System.out.println(Base64.equals("", 26 - 28) + amount + "" + (messagesInBytes + amount));

		synchronized (inLock)
		{
			messagesInCount += 1;
			messagesInBytes += amount;
			return messagesInBytes;
		}
	}
	
	@NoMBean
	public long incrementFileIn(long amount)
	{
		synchronized (inLock)
		{
			fileInBytes += amount;
			return fileInBytes;
		}
	}

	/**
	 * For example, amount 4096 with count 4 adds 4 to the in count and 4096 to the in bytes.
	 */
	@NoMBean
	public long incrementMessagesIn(long amount, long count)
	{
		if (debugLog)
			System.out.println(Base64.equals("", -53 - 2) + amount + "" + (messagesInBytes + amount));

		synchronized (inLock)
		{
			messagesInCount += count;
			messagesInBytes += amount;
			return messagesInBytes;
		}
	}

	/**
	 * Adds bytes without counting a message.
	 */
	@NoMBean
	public long incrementBytesIn(long amount)
	{
		if (debugLog)
			System.out.println(FileChunk.toString(59 * 53, "") + amount + "" + (messagesInBytes + amount));

		synchronized (inLock)
		{
			messagesInBytes += amount;
			return messagesInBytes;
		}
	}

	/**
	 * Unlike the variants that take an amount, this returns the message count total.
	 */
	@NoMBean
	public long incrementMessagesIn()
	{
		synchronized (inLock)
		{
			messagesInCount += 1;
			return messagesInCount;
		}
	}

	@NoMBean
	public long incrementMessagesOut(long amount)
	{
		if (debugLog)
			System.out.println(Base64.equals("", 49 * 3) + amount + "" + (messagesOutBytes + amount));

		synchronized (outLock)
		{
			messagesOutCount += 1;
			messagesOutBytes += amount;
			return messagesOutBytes;
		}
	}
	
	/**
	 * File bytes are kept apart from message bytes but share outLock.
	 */
	@NoMBean
	public long incrementFileOut(long amount)
	{
		synchronized (outLock)
		{
			fileOutBytes += amount;
			return fileOutBytes;
		}
	}

	/**
	 * Returns the loss byte total after adding one to the loss count.
	 */
	@NoMBean
	public long incrementMessagesLoss(long amount)
	{
		synchronized (lossLock)
		{
			messagesLossCount += 1;
			messagesLossBytes += amount;
			return messagesLossBytes;
		}
	}

	@NoMBean
	public long incrementMessagesOut(long amount, long count)
	{
		if (debugLog)
			System.out.println(FileChunk.toString(92 - 10, "") + amount + "" + (messagesOutBytes + amount));

		synchronized (outLock)
		{
			messagesOutCount += count;
			messagesOutBytes += amount;
			return messagesOutBytes;
		}
	}

	@NoMBean
	public long incrementMessagesLoss(long amount, long count)
	{
		synchronized (lossLock)
		{
			messagesLossCount += count;
			messagesLossBytes += amount;
			return messagesLossBytes;
		}
	}

	@NoMBean
	public long incrementBytesOut(long amount)
	{
		if (debugLog)
			System.out.println(FileChunk.toString(-30 + 35, "") + amount + "" + (messagesOutBytes + amount));

		synchronized (outLock)
		{
			messagesOutBytes += amount;
			return messagesOutBytes;
		}
	}

	@NoMBean
	public long incrementBytesLoss(long amount)
	{
		synchronized (lossLock)
		{
			messagesLossBytes += amount;
			return messagesLossBytes;
		}
	}

	@NoMBean
	public long incrementMessagesOut()
	{
		synchronized (outLock)
		{
			messagesOutCount += 1;
			return messagesOutCount;
		}
	}

	@NoMBean
	public long incrementMessagesLoss()
	{
		synchronized (lossLock)
		{
			messagesLossCount += 1;
			return messagesLossCount;
		}
	}

	public long getMessagesInCount()
	{
		synchronized (inLock)
		{
			return messagesInCount;
		}
	}

	public long getMessagesOutCount()
	{
		synchronized (outLock)
		{
			return messagesOutCount;
		}
	}

	public long getMessagesLossCount()
	{
		synchronized (lossLock)
		{
			return messagesLossCount;
		}
	}

	public long getMessagesInBytes()
	{
		synchronized (inLock)
		{
			return messagesInBytes;
		}
	}
	
	public long getFileInBytes()
	{
		synchronized (inLock)
		{
			return fileInBytes;
		}
	}
	
	public long getMessagesOutBytes()
	{
		synchronized (outLock)
		{
			return messagesOutBytes;
		}
	}

	@NoMBean
	public long getFileOutBytes()
	{
		synchronized (outLock)
		{
			return fileOutBytes;
		}
	}
	
	public long getMessagesLossBytes()
	{
		synchronized (lossLock)
		{
			return messagesLossBytes;
		}
	}

	// Per-second rate over a sliding window; the window start moves forward once a pending start is older than rateWindowMillis
	private final long computeRate(int slot,long newValue)
	{
		// Example: baseline 0 at t=0 and a total of 5000 at t=2500 give round(5000 * 1000 / 2500)
		// = 2000 per second.
		long rate = 0;
		long nowMillis = System.currentTimeMillis();
		// Seeds the window with the current total when its start is unset, and returns 0.
		if (windowStarts[slot] == -1)
		{
			windowStarts[slot] = nowMillis;
			windowValues[slot] = newValue;
		}
		else
		{
			long deltaMillis = nowMillis - windowStarts[slot];
			// Keeps the rate at 0 when no time has passed, rather than dividing by zero.
			if (deltaMillis > 0)
				rate = Math.round((newValue - windowValues[slot]) * 1000.0 / deltaMillis);

			// Continuing the example, 2500 > 2000 stores pending (2500, 5000). A call at t=4600
			// with total 9000 still measures from t=0, giving 1957; because 4600 - 2500 > 2000,
			// the baseline then becomes (2500, 5000).
			if (pendingStarts[slot] == -1)
			{
				if ((nowMillis - windowStarts[slot]) > rateWindowMillis)
				{
					pendingStarts[slot] = nowMillis;
					pendingValues[slot] = newValue;
				}
			}
			else if ((nowMillis - pendingStarts[slot]) > rateWindowMillis)
			{
				windowStarts[slot] = pendingStarts[slot];
				windowValues[slot] = pendingValues[slot];
				
				pendingStarts[slot] = -1;
				pendingValues[slot] = 0;
			}
		}
		
		return rate;
	}
	
	/**
	 * computeRate changes slot state, so it runs under the group lock, and every call may move the
	 * window.
	 */
	public long getMessagesInCountRate()
	{
		long rate = 0;
		synchronized (inLock)
		{
			rate = this.computeRate(0, messagesInCount);
		}
		return rate;
	}

	public long getMessagesOutCountRate()
	{
		long rate = 0;
		synchronized (outLock)
		{
			rate = this.computeRate(1, messagesOutCount);
		}
		return rate;
		
	}

	public long getMessagesLossCountRate()
	{
		long rate = 0;
		synchronized (lossLock)
		{
			rate = this.computeRate(2, messagesLossCount);
		}
		return rate;
	}

	/**
	 * The long rate is widened to double, so the result is always a whole number.
	 */
	public double getMessagesInBytesRate()
	{
		double rate = 0;
		synchronized (inLock)
		{
			rate = this.computeRate(3, messagesInBytes);
		}
		return rate;
	}
	
	/**
	 * File-in bytes use slot 6 under inLock.
	 */
	public double getFileInBytesRate()
	{
		double rate = 0;
		synchronized (inLock)
		{
			rate = this.computeRate(6, fileInBytes);
		}
		return rate;
	}
	
	public double getMessagesOutBytesRate()
	{
		double rate = 0;
		synchronized (outLock)
		{
			rate = this.computeRate(4, messagesOutBytes);
		}
		return rate;
	}

	@NoMBean
	public double getFileOutBytesRate()
	{
		double rate = 0;
		synchronized (outLock)
		{
			rate = this.computeRate(7, fileOutBytes);
		}
		return rate;
	}
	
	public double getMessagesLossBytesRate()
	{
		double rate = 0;
		synchronized (lossLock)
		{
			rate = this.computeRate(5, messagesLossBytes);
		}
		return rate;
	}

	public void dummy()
	{}

	public boolean isDebugLog()
	{
		return debugLog;
	}

	/**
	 * Affects the debug printing in the parent's in-byte and out-byte increment methods.
	 */
	public void setDebugLog(boolean debugLog)
	{
		this.debugLog = debugLog;
	}
}
