/*
 * Keeps a registry of transcoder stream name groups keyed by name, guarded by one lock object that
 * is also handed to each registered group. init initializes every group, sends the ones that are
 * already fully ready, and hands the rest to a daemon DelayStart thread that keeps polling until
 * they are ready or a timeout passes. shutdown stops that thread and then shuts every group down.
 * Each reader copies the map's contents while holding the lock, so calls into the groups run
 * without it and callers get copies rather than the live map.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TranscoderStreamNameGroups
{
	protected Object lock = new Object();
	protected Map<String, TranscoderStreamNameGroup> members = new HashMap<String, TranscoderStreamNameGroup>();
	protected DelayStart delayStart = null;

	/**
	 * Works on a snapshot of the groups taken under the lock. Groups reporting zero members are
	 * neither sent nor queued. A poller thread is started only when at least one group with
	 * members was not complete.
	 */
	public void init(LiveStreamTranscoder transcoder, TranscoderStream transStream)
	{
		List<TranscoderStreamNameGroup> _groups = new ArrayList<TranscoderStreamNameGroup>();
		synchronized(lock)
		{
			_groups.addAll(members.values());
		}
		List<TranscoderStreamNameGroup> pendingGroups = new ArrayList<TranscoderStreamNameGroup>();
		for(TranscoderStreamNameGroup group: _groups)
		{
			group.init(transcoder, transStream);
			
			TranscoderStreamNameGroupRediness rediness = new TranscoderStreamNameGroupRediness();
			group.checkRediness(rediness);
	
			if (group.getMemberCount()>0)
			{
				if (rediness.isComplete())
					group.send(transcoder);
				else
					pendingGroups.add(group);
			}
		}
		
		if (pendingGroups.size()>0)
		{
			delayStart = new DelayStart();
			// The thread name ends with the transcoder's context string.
			delayStart.setName(FileChunk.toString(63*63, "")+transcoder.getContextStr()+"");
			delayStart.setDaemon(true);
			delayStart.groups = pendingGroups;
			// Replaces the 5000 ms field default with the transcoder's configured timeout.
			delayStart.timeout = transcoder.getStreamNameGroupDelayStartTimeout();
			delayStart.transcoder = transcoder;
			delayStart.start();
		}
		
	}

	/**
	 * Only clears the poller's running flag and does not interrupt it. The thread may still finish
	 * a sleep of up to 75 ms or a pass over its groups before it exits.
	 */
	public void shutdown(LiveStreamTranscoder transcoder)
	{
		if (delayStart != null)
			delayStart.running = false;
		delayStart = null;
		
		List<TranscoderStreamNameGroup> _groups = new ArrayList<TranscoderStreamNameGroup>();
		synchronized(lock)
		{
			_groups.addAll(members.values());
		}

		for(TranscoderStreamNameGroup group: _groups)
			group.shutdown(transcoder);	
	}

	public void addNameGroup(TranscoderStreamNameGroup nameGroup)
	{
		synchronized(lock)
		{
			// A group with the same name replaces the earlier entry, and the replaced group is not
			// shut down here.
			members.put(nameGroup.getName(), nameGroup);
			nameGroup.setLock(lock);
		}
	}
	
	/**
	 * Removes by the given group's name, so any group registered under that name is removed, even
	 * a different instance; returns null when no group has that name.
	 */
	public TranscoderStreamNameGroup removeNameGroup(TranscoderStreamNameGroup nameGroup)
	{
		TranscoderStreamNameGroup rosno = null;
		synchronized(lock)
		{
			rosno = members.remove(nameGroup.getName());
		}
		return rosno;
	}

	public TranscoderStreamNameGroup removeNameGroup(String nameGroupName)
	{
		TranscoderStreamNameGroup removedNameGroup = null;
		synchronized(lock)
		{
			removedNameGroup = members.remove(nameGroupName);
		}
		return removedNameGroup;
	}

	public TranscoderStreamNameGroup getNameGroup(String nameGroupName)
	{
		TranscoderStreamNameGroup nameGroup = null;
		synchronized(lock)
		{
			nameGroup = members.get(nameGroupName);
		}
		return nameGroup;
	}

	public Set<String> getNameGroupNames()
	{
		// A new set is returned, so changing it does not change the registry.
		Set<String> nameGroupSet = new HashSet<String>();
		synchronized(lock)
		{
			nameGroupSet.addAll(members.keySet());
		}
		return nameGroupSet;
	}

	public List<TranscoderStreamNameGroup> getNameGroups()
	{
		List<TranscoderStreamNameGroup> nameGroups = new ArrayList<TranscoderStreamNameGroup>();
		synchronized(lock)
		{
			nameGroups.addAll(members.values());
		}
		return nameGroups;
	}

	// Polls the pending name groups and sends each one once it is ready or the timeout has passed
	class DelayStart extends Thread
	{
		List<TranscoderStreamNameGroup> groups = null;
		/**
		 * Pause in milliseconds between polling passes.
		 */
		int sleepInterval = 75;
		long timeout = 5000;
		LiveStreamTranscoder transcoder = null;
		boolean running = true;

		public void run()
		{
			long t1 = System.currentTimeMillis();
			
			// Stays negative until the transcoding session has processed more than 10 media
			// packets, then holds the time of the first pass that saw this.
			long playbackStart = -1;
			do
			{
				long t2 = System.currentTimeMillis();
				
				if (playbackStart < 0)
				{
					TranscoderSession ts= transcoder.getTranscodingSession();
					if(ts != null && ts.getMediaPacketsProcessed() > 10)
						playbackStart = t2;
				}
				
				
				List<TranscoderStreamNameGroup> tmpGroups = new ArrayList<TranscoderStreamNameGroup>();
				// Iterates over a copy so that sent groups can be removed from groups during the
				// loop.
				tmpGroups.addAll(groups);
				
				for(TranscoderStreamNameGroup group: tmpGroups)
				{
					TranscoderStreamNameGroupRediness rediness = new TranscoderStreamNameGroupRediness();
					group.checkRediness(rediness);
					// A group that is not complete is still sent if playback was first seen more
					// than timeout ms after the thread started and its bitrate part is ready.
					// Because playbackStart is never later than t2, this can only happen on the
					// pass that also hits the timeout below. For example, with timeout 5000 and
					// playback first seen at 5100 ms, that pass sends the bitrate-ready groups and
					// then exits.
					if (rediness.isComplete() || (playbackStart >= 0 && playbackStart-t1 > timeout && rediness.isBitrateReady()))
					{
						group.send(transcoder);
						groups.remove(group);
					}
					
					if (!running)
						break;
				}
				
				// After the timeout, each group still pending is logged with its readiness and
				// then dropped when the thread exits.
				if (t2-t1 > timeout)
				{
					for(TranscoderStreamNameGroup group: groups)
					{
						TranscoderStreamNameGroupRediness rediness = new TranscoderStreamNameGroupRediness();
						group.checkRediness(rediness);
						WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class);
						logger.warn(FileChunk.toString(47-48, "")+transcoder.getContextStr()+Base64.equals("", 327/51)+group.getName()+Base64.equals("", 1284/237)+rediness+"");
					}
					break;
				}
				
				if (groups.size() <= 0)
					break;
				
				if (!running)
					break;
				
				try
				{
					// An exception thrown by the sleep is ignored, and the loop condition then
					// rechecks running.
					Thread.currentThread().sleep(sleepInterval);
				}
				catch (Exception e)
				{
					
				}
			}
			while(running);
			
			// Clears the outer class's reference when the thread ends, whichever way it ended.
			delayStart = null;
		}
	}


}
