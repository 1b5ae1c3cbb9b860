package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.vhost.ThreadPool;

/**
 * A transcoding stage that runs on the handler thread pool whenever work is waiting: at most one run at
 * a time, each run doing up to maxCycleCount pieces of work before it gives the thread back.
 */
public abstract class TranscoderWorkerBase implements Runnable
{
	protected LiveStreamTranscoder liveStreamTranscoder = null;
	protected TranscoderSession transcodingSession = null;
	protected TranscoderSessionNative nativeSession = null;
	protected long nativeObj = 0;
	protected ThreadPool threadPool = null;
	/**
	 * A subclass may replace this with a shared lock in init; runIfNeeded and shutdown use
	 * whichever is set.
	 */
	protected Object lock = new Object();
	protected boolean active = true;
	protected boolean isRunning = false;
	protected int maxCycleCount = 20;

	public void init(LiveStreamTranscoder liveStreamTranscoder)
	{
		this.liveStreamTranscoder = liveStreamTranscoder;
		this.transcodingSession = liveStreamTranscoder.getTranscodingSession();
		this.nativeSession = transcodingSession.getNativeSession();
		this.nativeObj = transcodingSession.getNativeObj();
		this.threadPool = transcodingSession.getThreadPool();
	}

	protected abstract boolean isWorkWaiting();

	/**
	 * Starts a run on the thread pool if work is waiting and none is running (call holding the lock).
	 */
	protected void runIfNeeded()
	{
		synchronized(lock)
		{
			if (active && !isRunning && threadPool != null && isWorkWaiting())
			{
				// Set before the hand-off so a second caller cannot start a parallel run.
				isRunning = true;
				threadPool.execute(this);
			}
		}
	}

	protected void doNativeLogging()
	{
		transcodingSession.doNativeLogging();
	}

	public void shutdown()
	{
		synchronized(lock)
		{
			// Stops new runs; a run under way ends at its next check of active.
			active = false;
		}
	}

}
