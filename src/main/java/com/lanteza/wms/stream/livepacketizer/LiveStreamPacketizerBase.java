/*
 * Provides shared machinery for live stream packetizers: callers on any thread queue packet, start
 * and reset events, and a runner task on the virtual host's handler thread pool drains them in
 * order into the subclass's internal handlers. runnerLock guards the event list and the isRunning
 * flag, so only one runner drains the list at a time, and a runner hands over to a fresh pool task
 * after maxEventsPerRun events. The instance also registers as an idle client, and throttled idle
 * callbacks ask the application to remove the packetizer when no touch arrives within the startup
 * or stream timeout. init must run before events are queued, since scheduling goes through
 * appInstance.
 */
package com.lanteza.wms.stream.livepacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoRepeaterHolder;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseRepeaterHolder;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.IIdleNotify;

import java.util.ArrayList;
import java.util.List;

public abstract class LiveStreamPacketizerBase implements ILiveStreamPacketizer, IIdleNotify, Runnable
{
	public static final int EVENT_PACKET  = 0;
	public static final int EVENT_STARTSTREAM  = 1;
	public static final int EVENT_RESETSTREAM  = 2;
	public static final int MAXEVENTSPERRUN  = 20;

	protected LiveStreamPacketizerItem liveStreamPacketizerItem = null;
	protected IApplicationInstance appInstance = null;

	/**
	 * 12000 ms by default; the startup timeout doubles it through the shift to 24000 ms, computed
	 * from this default, so a configured stream timeout does not change the startup default.
	 */
	protected int streamTimeout = 1000 * 12;
	protected int streamStartupTimeout = streamTimeout << 1;
	protected int maxEventsPerRun = MAXEVENTSPERRUN;
	
	/**
	 * -1 means the stream was never touched, which makes checkTimeout apply the startup timeout
	 * instead of the stream timeout.
	 */
	protected long lastStreamUpdate = -1;
	protected long lastStreamStartTime = -1;

	/**
	 * -1 until the first onIdle call, which is never throttled.
	 */
	protected long lastCheckTime = -1;
	protected int checkTimeoutInterval = 250;
	protected Object timeoutLock = new Object();

	protected String streamName = null;
	protected String packetizerName = null;
	protected boolean isActive = true;

	protected WMSProperties properties = new WMSProperties();
	protected boolean isRepeater = false;
	protected boolean isRepeaterEdge = false;
	
	protected List<PacketizerEventHolder> events = new ArrayList<PacketizerEventHolder>();
	protected boolean isRunning = false;
	protected Object runnerLock = new Object();
	
	protected int id = -1;

	protected boolean packetizeAudio = true;
	protected boolean packetizeVideo = true;
	protected boolean packetizeData = true;
	
	protected IMediaStream startStream = null;
	
	public void init(String streamName, String liveStreamPacketizerName, IApplicationInstance appInstance, LiveStreamPacketizerItem liveStreamPacketizerItem)
	{
		this.streamName = streamName;
		this.packetizerName = liveStreamPacketizerName;
		this.appInstance = appInstance;
		this.liveStreamPacketizerItem = liveStreamPacketizerItem;
		this.isRepeater = liveStreamPacketizerItem.isRepeater();
		
		// Item properties are copied first and the application's second, so a key present in both
		// ends up with the application instance's value.
		this.properties.putAll(liveStreamPacketizerItem.getProperties());
		this.properties.putAll(appInstance.getLiveStreamPacketizerProperties());

		// Each tuning value falls back to the field's current default when its key is absent from
		// the merged properties.
		streamTimeout = properties.getPropertyInt(Base64.equals("", 1117 / 242),streamTimeout);
		streamStartupTimeout = properties.getPropertyInt(Base64.equals("", 61 - -49),streamStartupTimeout);
		checkTimeoutInterval = properties.getPropertyInt(Base64.equals("", -1 - 35),checkTimeoutInterval);
		maxEventsPerRun = properties.getPropertyInt(FileChunk.toString(1401 / 242, ""),maxEventsPerRun);

		// Registration is what makes onIdle, and so timeout checking, run; shutdown unregisters
		// it.
		this.appInstance.getVHost().getIdleWorkers().registerIdleClient(this);
	}

	public void run()
	{
		int eventCount = 0;
		boolean wantMoreRunnerCycles = false;
		PacketizerEventHolder event = null;
		
		while(true)
		{

			// On the first pass event is null, so nothing is handled and the lock block below
			// fetches the first event.
			if(event != null)
			{
				switch(event.eventType)
				{
				case EVENT_PACKET:
					internalHandlePacket(event.stream,event.packet);
					break;
				case EVENT_STARTSTREAM:
					internalStartStream(event.stream);
					break;
				case EVENT_RESETSTREAM:
					internalResetStream(event.stream);
					break;
				}
				
				eventCount++;
			}
			
			synchronized(runnerLock)
			{
				// The count is checked after each handled event with >, so with the default of 20
				// a run handles 21 events: after the 21st, eventCount is 21, the runner stops and
				// schedules a new pool task for the rest.
				if(eventCount > maxEventsPerRun)
				{
					isRunning = false;
					wantMoreRunnerCycles = true;
					break;
				}
				
				if(events.size() > 0)
				{
					// Taking from index 0 keeps events in arrival order.
					event = events.remove(0);
	    			continue;
				}
				
				// Clearing isRunning under the same lock addPacketizerEvent uses means any event
				// added after this point schedules a new runner, so no queued event is left
				// without one.
				isRunning = false;
				break;
			}
		}

		
		if(wantMoreRunnerCycles)
		{
			// isRunning is checked again because an addPacketizerEvent between the loop's exit and
			// here may already have scheduled a runner.
			synchronized(runnerLock)
			{
    			if(!isRunning)
    			{
    				isRunning = true;
        			this.appInstance.getVHost().getHandlerThreadPool().execute(this);
    			}
			}
		}
	}

	protected void addPacketizerEvent(PacketizerEventHolder item)
	{
		synchronized(runnerLock)
		{
			events.add(item);
			// A runner is submitted only when none is active; otherwise the running one picks the
			// event up from the list.
			if(!isRunning)
			{
				isRunning = true;
    			this.appInstance.getVHost().getHandlerThreadPool().execute(this);
			}
		}
	}
	
	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		addPacketizerEvent(new PacketizerEventHolder(EVENT_PACKET, stream,packet));
	}
	
	public IMediaStream getStartStream()
	{
		return startStream;
	}

	public void startStream(IMediaStream stream)
	{
		// startStream is recorded at once on the caller's thread, before the queued event reaches
		// internalStartStream.
		startStream = stream;
		addPacketizerEvent(new PacketizerEventHolder(EVENT_STARTSTREAM, stream));
	}
	
	public void resetStream(IMediaStream stream)
	{
		startStream = stream;
		addPacketizerEvent(new PacketizerEventHolder(EVENT_RESETSTREAM, stream));
	}
	
	public abstract void internalHandlePacket(IMediaStream stream, AMFPacket packet);
	public abstract void internalStartStream(IMediaStream stream);
	public abstract void internalResetStream(IMediaStream stream);


	public IApplicationInstance getApplicationInstance()
	{
		return this.appInstance;
	}
	
	public String getContextStr()
	{
		String context = this.streamName == null ? "":this.streamName;
		if(appInstance != null)
			context = appInstance.getApplication().getName()+ ""+appInstance.getName()+""+this.streamName;
		return context;
	}

	public WMSProperties getProperties()
	{
		return this.properties;
	}

	
	public void onIdle(long currentTimeMillis)
	{
		// the first call always checks; later calls are throttled to checkTimeoutInterval
		if (lastCheckTime != -1)
		{
			if (currentTimeMillis - lastCheckTime < checkTimeoutInterval)
			{
				return;
			}
		}

		lastCheckTime = currentTimeMillis;
		this.checkTimeout(currentTimeMillis);
	}

	public void shutdown()
	{
		synchronized (timeoutLock)
		{
			// Written under timeoutLock so isActive, which reads under the same lock, sees the
			// change.
			this.isActive = false;
		}
        this.appInstance.getVHost().getIdleWorkers().unregisterIdleClient(this);
	}

	public boolean isActive()
	{
		synchronized (timeoutLock)
		{
			return isActive;
		}
	}

	public void touch(long currentTimeMillis)
	{
		synchronized (timeoutLock)
		{
			lastStreamUpdate = currentTimeMillis;
		}
	}

	protected void checkTimeout(long currentTimeMillis)
	{
		boolean removeLiveStreamPkt = false;

		// Repeaters and repeater edges are never removed by this check.
		if(isRepeater)
			return;

		if(isRepeaterEdge)
			return;
		
		synchronized (timeoutLock)
		{
			// check for startup timeout
			if (lastStreamUpdate == -1)
			{
				// The first idle check without any touch starts the startup clock; with the 24000
				// ms default, removal is requested at the first check more than 24000 ms later.
				if (lastStreamStartTime == -1)
					lastStreamStartTime = currentTimeMillis;
				else
				{
					if ((currentTimeMillis - lastStreamStartTime) > streamStartupTimeout)
					{
						removeLiveStreamPkt = true;
					}
				}
			}
			else
			{
				// check for stream timeout
				if ((currentTimeMillis - lastStreamUpdate) > streamTimeout)
				{
					// Example: last touch at 10000 ms with the 12000 ms default is removed at a
					// check at 22001 ms or later.
					removeLiveStreamPkt = true;
				}
			}
		}

		// Removal is requested after timeoutLock is released, so the application's stream list is
		// not called while holding it.
		if(removeLiveStreamPkt)
	    	this.appInstance.getStreams().removeLiveStreamPacketizer(streamName, packetizerName);
	}

	public int getStreamTimeout()
	{
		synchronized (timeoutLock)
		{
			return streamTimeout;
		}
	}

	public void setStreamTimeout(int timeout)
	{
		synchronized (timeoutLock)
		{
			this.streamTimeout = timeout;
		}
	}
	
	public int getStreamStartupTimeout()
	{
		synchronized (timeoutLock)
		{
			return this.streamStartupTimeout;
		}
	}

	public void setStreamStartupTimeout(int timeout)
	{
		synchronized (timeoutLock)
		{
			this.streamStartupTimeout = timeout;
		}
	}
	
	/**
	 * The base class adds no repeater items, and getRepeaterLastSeqence reports -1 when no
	 * sequence exists.
	 */
	public void getRepeaterItems(List<CupertinoRepeaterHolder> items, long startSequence)
	{
	}
	
	public void getRepeaterItemsSanJose(List<SanJoseRepeaterHolder> items, long startSequence)
	{
	}
	
	public long getRepeaterLastSeqence()
	{
		return -1L;
	}
	
	/**
	 * Carries one queued event; packet stays null for start and reset events.
	 */
	class PacketizerEventHolder
	{
		int eventType = 0;
		IMediaStream stream = null;
		AMFPacket packet = null;
		
		public PacketizerEventHolder(int eventType, IMediaStream stream, AMFPacket packet)
		{
			this.eventType = eventType;
			this.stream = stream;
			this.packet = packet;
		}

		public PacketizerEventHolder(int eventType, IMediaStream stream)
		{
			this.eventType = eventType;
			this.stream = stream;
		}
	}
	
	
	public int getLiveStreamPacketizerId()
	{
		return id;
	}
	
	public void setLiveStreamPacketizerId(int id)
	{
		this.id = id;
	}
	
	public boolean isRepeaterEdge()
	{
		return isRepeaterEdge;
	}

	public void setRepeaterEdge(boolean isRepeaterEdge)
	{
		this.isRepeaterEdge = isRepeaterEdge;
	}

	public boolean isPacketizeAudio()
	{
		return packetizeAudio;
	}

	public void setPacketizeAudio(boolean packetizeAudio)
	{
		this.packetizeAudio = packetizeAudio;
	}

	public boolean isPacketizeVideo()
	{
		return packetizeVideo;
	}

	public void setPacketizeVideo(boolean packetizeVideo)
	{
		this.packetizeVideo = packetizeVideo;
	}

	public boolean isPacketizeData()
	{
		return packetizeData;
	}

	public void setPacketizeData(boolean packetizeData)
	{
		this.packetizeData = packetizeData;
	}

	
}
