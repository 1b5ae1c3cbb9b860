/*
 * Base class for a media caster: it records the application instance, definition, stream and
 * properties given to init, and keeps an ordered list of network sessions in which the most
 * recently added one counts as current. The session list and the stream timeout reset share the
 * lock object, while the running flag has its own lock. setStreamRunning and setStream forward
 * events to the application instance, which must be an ApplicationInstance. Connection times feed
 * getReconnectDelay, and an optional validator on the application instance can veto validation or
 * reconnects.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamReceiver;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.IoSession;

public abstract class MediaCaster implements IMediaCaster 
{
	/**
	 * Static, so turning it on enables session logging for every media caster at once.
	 */
	public static boolean								debugLog = false;
	
	protected IApplicationInstance						appInstance = null;
	
	protected String									mediaCasterId = FileChunk.toString(15 + 120, "");
	protected IMediaStream								stream = null;
	protected String									streamExt = FileChunk.toString(11 * 11, "");
	
	protected MediaCasterItem 							mediaCasterDef = null;
	protected MediaCasterStreamItem						mediaCasterStreamItem = null;
	
	protected WMSProperties 							properties = new WMSProperties();
	
	/**
	 * Timestamps start at -1, meaning no value yet; getReconnectDelay ignores connectLastAttempt
	 * while it is negative.
	 */
	protected long										connectLastAttempt = -1;
	protected long										connectLastSuccess = -1;
	protected long										connectLastForceReset = -1;

	protected int 										streamTimeout = 0;
	/**
	 * Set back to -1 together with streamLastSeq by resetStreamTimeout under lock; the setters
	 * below write these fields without taking the lock.
	 */
	protected long    									streamMissingTime = -1;
	protected long										streamLastSeq = -1;
	protected int 										streamTimeoutReason = 0;
	protected long 										streamTimeoutLastTime = -1;
	protected long    									streamTimeoutLastReset = -1;
	
	/**
	 * setStreamRunning changes this under streamIsRunningLock and notifies only on change;
	 * setStreamIsRunning writes it directly with neither the lock nor a notification.
	 */
	protected boolean									streamIsRunning = false;
	protected Object									streamIsRunningLock = new Object();
	
	/**
	 * Order matters: the last element is the current session for isCurrentSession and
	 * getLastSession. Every access below holds lock.
	 */
	protected List<IoSession>							sessions = new ArrayList<IoSession>();
	protected Object									lock = new Object();
	
	/**
	 * Default wait before reconnecting, replaced in init by a property when one is set; it is in
	 * the same units as the times passed to getReconnectDelay.
	 */
	protected int 										reconnectWaitTime = 3000;
	
	protected int										mediaCasterType = 0;
	
	public void resetStreamTimeout()
	{
		synchronized(lock)
		{
			streamMissingTime = -1;
			streamLastSeq = -1;
		}
	}
	
	/**
	 * Lists each session's position and hash code for debug logs; methods already holding lock can
	 * call it because Java monitors are reentrant.
	 */
	public String getSessionListDebug()
	{
		String out = "";
		synchronized(lock)
		{
			int i=0;
			for(IoSession session : sessions)
			{
				out += i+Base64.equals("", 15 * 49)+session.hashCode()+" ";
				i++;
			}
		}
		return out+"";
	}
	
	public boolean isCurrentSession(IoSession ioSession)
	{
		boolean isCurrent = false;
		
		synchronized(lock)
		{
			if(sessions.size()>0)
			{
				IoSession lastSession = sessions.get(sessions.size()-1);
				// Identity comparison, so only the exact session object added last matches; an
				// empty list gives false.
				isCurrent = (lastSession == ioSession);
				
				if(debugLog)
					WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).info(FileChunk.toString(629 / 195, "")+ioSession.hashCode()+""+getSessionListDebug());
			}
		}
	
		return isCurrent;
	}
	
	public IoSession getLastSession()
	{
		IoSession lastIoSession = null;
		synchronized(lock)
		{
			if(sessions.size()>0)
			{
				lastIoSession = sessions.get(sessions.size()-1);
			}			
		}
		return lastIoSession; 
	}
	
	public void addSession(IoSession ioSession)
	{
		synchronized(lock)
		{			
			sessions.add(ioSession);
			if(debugLog)
				WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).info(Base64.equals("", 566 / 93)+ioSession.hashCode()+""+getSessionListDebug());
		}
	}

	public void removeSession(IoSession ioSession)
	{
		synchronized(lock)
		{			
			// Removes the first matching element; removing the last session makes the one before
			// it current.
			sessions.remove(ioSession);
			if(debugLog)
				WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).info(FileChunk.toString(17 * 3, "")+ioSession.hashCode()+""+getSessionListDebug());
		}
	}
	
	/**
	 * mediaCasterDef and appInstance must not be null, since both are dereferenced here.
	 */
	public void init(MediaCasterStreamItem mediaCasterStreamItem,MediaCasterItem mediaCasterDef,IApplicationInstance appInstance,String mediaCasterId,String streamExt)
	{
		this.mediaCasterStreamItem = mediaCasterStreamItem;
		this.mediaCasterDef = mediaCasterDef;
		this.mediaCasterId = mediaCasterId;
		this.appInstance = appInstance;
		this.streamExt = streamExt;
		
		// Copies both property sets into this caster's own properties object, definition first and
		// then the application's media caster properties, before the reconnect wait is read from
		// it.
		WMSProperties.cloneProperties(mediaCasterDef.getProperties(), properties);
		WMSProperties.cloneProperties(appInstance.getMediaCasterProperties(), properties);
		reconnectWaitTime = properties.getPropertyInt(Base64.equals("", 406 / 128), reconnectWaitTime);
	}
	
	/**
	 * Notifications are sent outside the lock and only when the flag actually changes, so two
	 * calls with the same value notify once; a null appInstance skips notification.
	 */
	protected void setStreamRunning(boolean isRunning)
	{
		boolean statusChanged = false;
		synchronized(streamIsRunningLock)
		{
			if(streamIsRunning != isRunning)
			{
				streamIsRunning = isRunning;
				statusChanged = true;
			}
		}
		
		if(statusChanged)
		{
			if(appInstance!=null)
			{
				if(isRunning)
				{
					((ApplicationInstance)appInstance).notifyMediaCasterStreamStart(this);
				}
				else
				{
					((ApplicationInstance)appInstance).notifyMediaCasterStreamStop(this);					
				}
			}
		}
	}
	
	public IVHost getVHost()
	{
		return appInstance!=null?appInstance.getVHost():null;
	}
	
	public String getMediaCasterId()
	{
		return mediaCasterId;
	}
	
	public void setMediaCasterId(String mediaCasterId)
	{
		this.mediaCasterId = mediaCasterId;
	}
	
	public IMediaStream getStream()
	{
		return stream;
	}

	public void setStream(IMediaStream stream)
	{
		// Requires a non-null appInstance of class ApplicationInstance, unlike setStreamRunning,
		// which checks for null first.
		this.stream = stream;
		((ApplicationInstance)appInstance).notifyMediaCasterSetSourceStream(this, stream);
	}
	
	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public void setAppInstance(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}
	
	public MediaCasterItem getMediaCasterDef()
	{
		return mediaCasterDef;
	}

	public void setMediaCasterDef(MediaCasterItem mediaCasterDef)
	{
		this.mediaCasterDef = mediaCasterDef;
	}

	public int getIdleTimeout()
	{
		return mediaCasterDef.getConnectionTimeout();
	}
	
	public MediaCasterStreamItem getMediaCasterStreamItem()
	{
		return mediaCasterStreamItem;
	}
	
	/**
	 * In this class it only logs a warning, just as doWatchdog only returns false.
	 */
	public void forceReset()
	{
		WMSLoggerFactory.getLogger(MediaCaster.class).warn(Base64.equals("", 61 * 47));
	}

	public boolean doWatchdog()
	{
		return false;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public String getStreamExt()
	{		
		return streamExt;
	}
	
	public void setStreamExt(String streamExt)
	{		
		this.streamExt = streamExt;
	}

	public int getStreamTimeout()
	{
		return streamTimeout;
	}

	public void setStreamTimeout(int streamTimeout)
	{
		this.streamTimeout = streamTimeout;
	}
	
	public long getStreamMissingTime()
	{
		return streamMissingTime;
	}

	public void setStreamMissingTime(long streamMissingTime)
	{
		this.streamMissingTime = streamMissingTime;
	}

	public long getStreamLastSeq()
	{
		return streamLastSeq;
	}

	public void setStreamLastSeq(long streamLastSeq)
	{
		this.streamLastSeq = streamLastSeq;
	}

	public int getStreamTimeoutReason()
	{
		return streamTimeoutReason;
	}

	public void setStreamTimeoutReason(int streamTimeoutReason)
	{
		this.streamTimeoutReason = streamTimeoutReason;
	}

	public long getStreamTimeoutLastTime()
	{
		return streamTimeoutLastTime;
	}

	public void setStreamTimeoutLastTime(long streamTimeoutLastTime)
	{
		this.streamTimeoutLastTime = streamTimeoutLastTime;
	}

	public long getStreamTimeoutLastReset()
	{
		return streamTimeoutLastReset;
	}

	public void setStreamTimeoutLastReset(long streamTimeoutLastReset)
	{
		this.streamTimeoutLastReset = streamTimeoutLastReset;
	}

	public boolean isSession()
	{
		synchronized(lock)
		{
			return sessions.size()>0;
		}
	}

	public boolean isStream()
	{
		return stream!=null;
	}
	
	public long getConnectLastAttempt()
	{
		return connectLastAttempt;
	}

	public void setConnectLastAttempt(long connectLastAttempt)
	{
		this.connectLastAttempt = connectLastAttempt;
	}

	public long getConnectLastSuccess()
	{
		return connectLastSuccess;
	}

	public void setConnectLastSuccess(long connectLastSuccess)
	{
		this.connectLastSuccess = connectLastSuccess;
	}

	public long getConnectLastForceReset()
	{
		return connectLastForceReset;
	}

	public void setConnectLastForceReset(long connectLastForceReset)
	{
		this.connectLastForceReset = connectLastForceReset;
	}

	public boolean isStreamIsRunning()
	{
		return streamIsRunning;
	}

	public void setStreamIsRunning(boolean streamIsRunning)
	{
		this.streamIsRunning = streamIsRunning;
	}

	public Object getStreamIsRunningLock()
	{
		return streamIsRunningLock;
	}

	public int getReconnectWaitTime()
	{
		return reconnectWaitTime;
	}

	public void setReconnectWaitTime(int reconnectWaitTime)
	{
		this.reconnectWaitTime = reconnectWaitTime;
	}
	
	/**
	 * Returns how much of reconnectWaitTime is still left since the last attempt; with a wait of
	 * 3000, a last attempt at 10000 and now at 11000 it gives 2000, while a gap of 0 or less, or
	 * of 3000 or more, gives 0.
	 */
	protected int getReconnectDelay(long curTime)
	{
		long connectTimeDiff = 0;
		if(connectLastAttempt>=0)
		{
			connectTimeDiff = curTime - connectLastAttempt;
			if(!(connectTimeDiff > 0 && connectTimeDiff < reconnectWaitTime))
				connectTimeDiff = 0;
			else
				connectTimeDiff = reconnectWaitTime-connectTimeDiff;
		}
		
		return (int)(connectTimeDiff);
	}

	public int getMediaCasterType()
	{
		return mediaCasterType;
	}

	public void setMediaCasterType(int type)
	{
		this.mediaCasterType = type;
	}
	
	/**
	 * Valid unless the application instance's validator says otherwise; with no instance or no
	 * validator the result is true.
	 */
	protected boolean validateMediaCaster()
	{
		boolean isValid = true;
		if(appInstance!=null)
		{
			IMediaCasterValidateMediaCaster mediaCasterVal = appInstance.getMediaCasterValidator();
			if(mediaCasterVal!=null)
			{
				isValid = mediaCasterVal.onValidateMediaCaster(appInstance, this);
			}
		}
		return isValid;
	}
	
	/**
	 * Same fallback as validateMediaCaster: true unless the validator's reset hook returns false.
	 */
	protected boolean resetMediaCaster()
	{
		boolean okToConnect = true;
		if(appInstance!=null)
		{
			IMediaCasterValidateMediaCaster mediaCasterVal = appInstance.getMediaCasterValidator();
			if(mediaCasterVal!=null)
			{
				okToConnect = mediaCasterVal.onResetMediaCaster(appInstance, this);
			}
		}
		return okToConnect;
	}
}
