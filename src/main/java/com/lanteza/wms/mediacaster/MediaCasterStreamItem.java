/*
 * Tracks one stream's use of a lazily created media caster and decides when it may be shut down.
 * The caster is built through MediaCasterFactory on first acquire, acquireAndRelease or
 * registerPlayer, and the application instance is told of creation, player changes and
 * destruction. Every mutable field that others read under contention is guarded by the private
 * lock object, which getLock exposes. Players and lockCount mark the caster busy; release,
 * unregisterPlayer and acquireAndRelease stamp lastActivityTime. doWatchdog shuts down the caster
 * once it has been idle past the item's keep-alive time.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.stream.IMediaStreamPlay;

import java.util.ArrayList;
import java.util.List;

public class MediaCasterStreamItem
{
	private String mediaCasterId = "";
	private String streamExt = FileChunk.toString(1055 / 173, "");
	private String liveStreamPacketizer = null;
	private String liveStreamRepeater = null;
	private MediaCasterItem mediaCasterItem = null;
	private MediaCasterStreamMap mediaCasterStreamMap = null;
	private IMediaCaster mediaCaster = null;
	private boolean shutdownOnRelease = false;
	private boolean valid = true;
	private List<IMediaStreamPlay> players = new ArrayList<IMediaStreamPlay>();
	/**
	 * Incremented by acquire and decremented by release; callers must pair them, since the
	 * watchdog expires the caster only at zero.
	 */
	private int lockCount = 0;
	/**
	 * Zero until the first release, unregisterPlayer or acquireAndRelease; while zero the watchdog
	 * never expires the caster.
	 */
	private long lastActivityTime = 0;
	private Object lock = new Object();
	private long uniqueId = -1;
	
	public MediaCasterStreamItem(long _uniqueId)
	{
		uniqueId = _uniqueId;
	}
	
	public Object getLock()
	{
		return lock;
	}
	
	public long getUniqueId()
	{
		return uniqueId;
	}
	
	public boolean isValid()
	{
		synchronized (lock)
		{
			return valid;
		}
	}
	
	public void setValid(boolean valid)
	{
		synchronized (lock)
		{
			this.valid = valid;
		}
	}
	
	public void init(String mediaCasterId, String streamExt, MediaCasterItem mediaCasterItem, MediaCasterStreamMap mediaCasterStreamMap, String liveStreamPacketizer, String liveStreamRepeater)
	{
		this.mediaCasterId = mediaCasterId;
		this.streamExt = streamExt;
		this.mediaCasterItem = mediaCasterItem;
		this.mediaCasterStreamMap = mediaCasterStreamMap;
		this.liveStreamPacketizer = liveStreamPacketizer;
		this.liveStreamRepeater = liveStreamRepeater;
	}
	
	public String getMediaCasterId()
	{
		return mediaCasterId;
	}
	
	public IMediaCaster getMediaCaster()
	{
		synchronized (lock)
		{
			return mediaCaster;
		}
	}
	
	/**
	 * Creation happens under the lock, so concurrent callers build at most one caster; if the
	 * factory returns null, the next call with doCreate true tries again.
	 */
	private final IMediaCaster getOrCreateMediaCaster(boolean doCreate)
	{
		synchronized (lock)
		{
			if (mediaCaster == null && doCreate)
			{
				mediaCaster = MediaCasterFactory.createMediaCaster(this, mediaCasterItem, mediaCasterStreamMap.getApplicationInstance(), mediaCasterId, streamExt);
				((ApplicationInstance)mediaCasterStreamMap.getApplicationInstance()).notifyMediaCasterCreate(mediaCaster);
			}
			return mediaCaster;
		}
	}

	/**
	 * The local list ignores a duplicate player, but the caster and the application are told of
	 * the registration on every call.
	 */
	public void registerPlayer(IMediaStreamPlay mediaStreamPlay)
	{
		IMediaCaster mediaCaster = getOrCreateMediaCaster(true);
		if (mediaCaster == null)
			return;
		
		synchronized (lock)
		{
			if (!players.contains(mediaStreamPlay))
				players.add(mediaStreamPlay);
		}

		mediaCaster.registerPlayer(mediaStreamPlay);
		((ApplicationInstance)mediaCasterStreamMap.getApplicationInstance()).notifyMediaCasterRegisterPlayer(mediaCaster,mediaStreamPlay);
	}
	
	/**
	 * Passes false so unregistering never creates a caster; with none, it returns without touching
	 * the player list.
	 */
	public void unregisterPlayer(IMediaStreamPlay mediaStreamPlay)
	{
		IMediaCaster mediaCaster = getOrCreateMediaCaster(false);
		if (mediaCaster == null)
			return;

		synchronized (lock)
		{
			if (players.contains(mediaStreamPlay))
				players.remove(mediaStreamPlay);
			lastActivityTime = System.currentTimeMillis();
		}

		mediaCaster.unregisterPlayer(mediaStreamPlay);
		((ApplicationInstance)mediaCasterStreamMap.getApplicationInstance()).notifyMediaCasterUnRegisterPlayer(mediaCaster,mediaStreamPlay);
	}
	
	/**
	 * Returns true when this item expired here or the caster's own watchdog reports expiry.
	 * Example with the default keep-alive of 2000: released at 10000 ms with no players and
	 * lockCount 0, a check at 12500 sees 2500 > 2000, so it marks the item invalid and shuts down.
	 */
	public boolean doWatchdog()
	{
		IMediaCaster mediaCaster = getOrCreateMediaCaster(false);
		if (mediaCaster == null)
			return false;
		
		boolean isExpired = false;
    	long currentTimeMillis = System.currentTimeMillis();
    	int keepAliveTime = mediaCasterItem.getKeepAliveTime();

    	synchronized (lock)
		{
    		// Any player, any outstanding acquire or a keep-alive of zero or less keeps the caster
    		// alive.
    		if (lockCount == 0 && players.size() == 0 && keepAliveTime > 0)
        	{
    			if (lastActivityTime > 0 && (currentTimeMillis - lastActivityTime) > keepAliveTime)
    			{
	    			isExpired = true;
	    			valid = false;
    			}
        	}
		}
    	
    	// Shutdown runs outside the lock because it calls into the caster and application.
    	if (isExpired)
    		shutdown(false);
    	else
    		isExpired = mediaCaster.doWatchdog();
    	
    	return isExpired;
	}
	
	public void reset()
	{
		IMediaCaster mediaCaster = getOrCreateMediaCaster(false);
		if (mediaCaster != null)
			mediaCaster.forceReset();
	}
	
	public void shutdown(boolean waitForShutdown)
	{
		IMediaCaster mediaCaster = getOrCreateMediaCaster(false);
		if (mediaCaster == null)
			return;

		synchronized (lock)
		{
			// Marked invalid and cleared before the caster is stopped, so no new player is tracked
			// against a caster being shut down.
			valid = false;
			players.clear();
		}
		
		try
		{
			// Both steps swallow exceptions so a failing caster shutdown still lets the destroy
			// notification run.
			mediaCaster.shutdown(waitForShutdown);
		}
		catch (Exception e) {}
		
		try
		{
			((ApplicationInstance)mediaCasterStreamMap.getApplicationInstance()).notifyMediaCasterDestroy(mediaCaster);
		}
		catch (Exception e) {}
	}

	public int getPlayerCount()
	{
		synchronized (lock)
		{
			return players.size();
		}
	}
	
	public int getLockCount()
	{
		synchronized (lock)
		{
			return lockCount;
		}
	}

	/**
	 * Creates the caster if needed and stamps activity without touching lockCount, so the
	 * keep-alive timer starts immediately.
	 */
	public void acquireAndRelease()
	{
		synchronized (lock)
		{
			lastActivityTime = System.currentTimeMillis();
		}
		getOrCreateMediaCaster(true);
	}
	
	/**
	 * The count is raised before the caster is created, so the watchdog cannot expire it between
	 * the two steps.
	 */
	public void acquire()
	{
		synchronized (lock)
		{
			lockCount++;
		}
		getOrCreateMediaCaster(true);
	}
	
	public void release()
	{
		synchronized (lock)
		{
			lockCount--;
			lastActivityTime = System.currentTimeMillis();
		}
	}
	
	public String getStreamExt()
	{
		return streamExt;
	}

	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}

	public boolean isShutdownOnRelease()
	{
		return shutdownOnRelease;
	}

	public void setShutdownOnRelease(boolean shutdownOnRelease)
	{
		this.shutdownOnRelease = shutdownOnRelease;
	}
	
	public String getLiveStreamPacketizer()
	{
		return liveStreamPacketizer;
	}

	public void setLiveStreamPacketizer(String liveStreamPacketizer)
	{
		this.liveStreamPacketizer = liveStreamPacketizer;
	}

	public String getLiveStreamRepeater()
	{
		return liveStreamRepeater;
	}

	public void setLiveStreamRepeater(String liveStreamRepeater)
	{
		this.liveStreamRepeater = liveStreamRepeater;
	}
}
