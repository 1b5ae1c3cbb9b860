/*
 * Records one stream through a DVR stream manager found by store and stream name, and keeps that
 * manager once found. Subclasses supply start, reset and packet handling; the base links the
 * recorder to the manager on a reset or a repeated start and begins recording there. Registered as
 * an idle client at init, it measures the time since the last touch and has the application's
 * streams remove it after a quiet spell; shutdown deregisters it.
 */
package com.lanteza.wms.stream.livedvr;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.IIdleNotify;

/**
 * Base of the live stream DVR recorders. The recorder is driven by the stream's DVR runner thread: it hands packets
 * on directly and records into the DVR stream manager (the live stream packetizer named by the recorder's DVR store).
 */
public abstract class LiveStreamDvrRecorderBase implements ILiveStreamDvrRecorder, IIdleNotify
{
	private static final Class<LiveStreamDvrRecorderBase> logClass = LiveStreamDvrRecorderBase.class;

	/**
	 * Guards stream and dvrManager; timeoutLock separately guards lastStreamUpdate and isActive,
	 * so touch and idle checks never wait on a manager look-up.
	 */
	protected Object lock = new Object();
	protected Object timeoutLock = new Object();

	protected IApplicationInstance appInstance = null;
	protected DvrRecorderItem dvrRecorderItem = null;
	protected WMSProperties properties = new WMSProperties();
	protected String streamName = null;
	protected String recorderName = null;
	protected String recordingStreamName = null;
	protected IMediaStream stream = null;
	protected IDvrStreamManager dvrManager = null;
	protected int id = -1;
	protected boolean isActive = true;

	protected boolean canRecordAudio = true;
	protected boolean canRecordVideo = true;
	protected boolean canRecordData = true;
	protected boolean startRecordingOnStartup = true;

	/**
	 * 5 * 60 * 1000 = 300000 ms, five minutes without a touch before the recorder is removed;
	 * checks run at most every 250 ms.
	 */
	protected int streamTimeout = 5 * 60 * 1000;
	protected int checkTimeoutInterval = 250;
	/**
	 * Stays -1 until the first touch, and onIdle never times out a recorder that was never
	 * touched; lastCheckTime at -1 makes the first onIdle call check.
	 */
	protected long lastStreamUpdate = -1;
	protected long lastCheckTime = -1;

	public void init(String streamName, String recorderName, IApplicationInstance appInstance, DvrRecorderItem dvrRecorderItem)
	{
		this.streamName = streamName;
		this.recordingStreamName = streamName;
		this.recorderName = recorderName;
		this.appInstance = appInstance;
		this.dvrRecorderItem = dvrRecorderItem;

		// Item properties are copied first and the application's DVR properties after them;
		// appInstance must not be null here, unlike in the other methods.
		if (dvrRecorderItem != null)
			this.properties.putAll(dvrRecorderItem.getProperties());
		this.properties.putAll(appInstance.getDvrProperties());

		// This registration is what makes onIdle run; shutdown undoes it.
		if (appInstance.getVHost() != null)
			appInstance.getVHost().getIdleWorkers().registerIdleClient(this);
	}

	public abstract void internalStartStream(IMediaStream stream);
	public abstract void internalResetStream(IMediaStream stream);
	public abstract void internalHandlePacket(IMediaStream stream, AMFPacket packet);

	/**
	 * A stream that is new to the recorder runs the recorder's own start (internalStartStream); starting the
	 * current stream again connects the recorder to the DVR stream manager and starts recording, as resetting
	 * the recorder onto a stream does.
	 */
	public void startStream(IMediaStream stream)
	{
		boolean isNewStream;
		// The comparison and the store happen under one lock, but the subclass start and the
		// manager link run outside it.
		synchronized(lock)
		{
			isNewStream = this.stream != stream;
			this.stream = stream;
		}
		if (isNewStream)
		{
			internalStartStream(stream);
			return;
		}
		connectDvrManager();
	}

	/**
	 * Connects the recorder to its DVR stream manager, and starts recording there if the recorder starts on startup.
	 */
	protected void connectDvrManager()
	{
		synchronized(lock)
		{
			// The manager is looked up once and kept; a failed look-up is retried on the next
			// repeated start or reset.
			if (dvrManager == null)
				dvrManager = findDvrManager();
			// The recording check stops a repeated start or reset from restarting a manager that
			// is already recording.
			if (dvrManager != null && !dvrManager.isRecording() && shouldStartRecordingOnStartup())
				startRecording();
		}
	}

	protected IDvrStreamManager findDvrManager()
	{
		// With no application or no recorder definition there is no look-up, so such a recorder
		// never links a manager.
		if (appInstance == null || dvrRecorderItem == null)
			return null;
		IDvrStreamManager manager = DvrStreamManagerUtils.getDvrManagerByStreamName(appInstance.getStreams(), dvrRecorderItem.getDvrStoreName(), recordingStreamName, true);
		if (manager == null)
			WMSLoggerFactory.getLogger(logClass).warn("LiveStreamDvrRecorderBase.startStream[" + getContextStr() + "]: no DVR stream manager: " + dvrRecorderItem.getDvrStoreName());
		return manager;
	}

	public void resetStream(IMediaStream stream)
	{
		synchronized(lock)
		{
			this.stream = stream;
		}
		// The subclass reset runs before the manager link, so recording begins on the reset state.
		internalResetStream(stream);
		connectDvrManager();
	}

	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		internalHandlePacket(stream, packet);
	}

	public boolean shouldStartRecordingOnStartup()
	{
		return startRecordingOnStartup;
	}

	public boolean isRecording()
	{
		// Read into a local once, so the null check and the call use the same manager even if
		// setDvrManager runs meanwhile.
		IDvrStreamManager manager = dvrManager;
		return manager != null && manager.isRecording();
	}

	public boolean startRecording()
	{
		IDvrStreamManager manager = dvrManager;
		return manager != null && manager.startRecording() != null;
	}

	public void setDvrManager(IDvrStreamManager dvrManager)
	{
		synchronized(lock)
		{
			this.dvrManager = dvrManager;
		}
	}

	public boolean canRecordAudio()
	{
		return canRecordAudio;
	}

	public boolean canRecordVideo()
	{
		return canRecordVideo;
	}

	public boolean canRecordData()
	{
		return canRecordData;
	}

	public void touch(long currentTimeMillis)
	{
		synchronized(timeoutLock)
		{
			lastStreamUpdate = currentTimeMillis;
		}
	}

	public void onIdle(long currentTimeMillis)
	{
		// Throttles checks: after a check at 1000, a call at 1200 returns early and one at 1250
		// checks again.
		if (lastCheckTime != -1 && currentTimeMillis - lastCheckTime < checkTimeoutInterval)
			return;
		lastCheckTime = currentTimeMillis;

		boolean timedOut;
		synchronized(timeoutLock)
		{
			// The comparison is strictly greater: for a stream touched at 0, a check at 300000
			// keeps the recorder and one at 300001 removes it.
			timedOut = lastStreamUpdate != -1 && (currentTimeMillis - lastStreamUpdate) > streamTimeout;
		}
		if (timedOut && appInstance != null)
			appInstance.getStreams().removeDvrRecorder(streamName, recorderName);
	}

	public void shutdown()
	{
		synchronized(timeoutLock)
		{
			isActive = false;
		}
		if (appInstance != null && appInstance.getVHost() != null)
			appInstance.getVHost().getIdleWorkers().unregisterIdleClient(this);
	}

	public boolean isActive()
	{
		synchronized(timeoutLock)
		{
			return isActive;
		}
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public void setDvrRecorderId(int id)
	{
		this.id = id;
	}

	public IMediaStream getStream()
	{
		return stream;
	}

	public String getContextStr()
	{
		// Yields the stream name alone (or empty) without an application, otherwise the
		// application context, a slash and the stream name.
		if (appInstance == null)
			return streamName == null ? "" : streamName;
		return appInstance.getContextStr() + "/" + streamName;
	}

	@Override
	public String toString()
	{
		return "LiveStreamDvrRecorder{" + getContextStr() + " recorder:" + recorderName + " recording:" + isRecording() + "}";
	}
}
