/*
 * Keeps an ordered log of repeater commands with consecutive sequence numbers, so readers can ask
 * for everything from a given sequence onward. addRepeaterItem also follows each fragment through
 * its commands: a start item opens it, media packets add to its duration, and an end item parks it
 * in pendingFragments. The header item with the same start time then moves it into the completed
 * list. trim uses that completed list to drop the oldest fragments and their log items. Every
 * method works under the lock passed to the constructor, shared with the caller.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SmoothStreamingRepeaterList
{
	/**
	 * All reads and changes synchronize on this caller-supplied object, so other code holding it
	 * can make several calls atomically.
	 */
	private Object lock = null;
	private int maxItems = 0;
	private List<SmoothStreamingRepeaterHolder> repeaterItems = new ArrayList<SmoothStreamingRepeaterHolder>();
	
	/**
	 * Never reset, even by a clear, so sequences keep rising and the item list stays gap-free.
	 * getRepeaterItems relies on this to compute indexes.
	 */
	private long nextSequence = 0;
	private FragmentHolder currentFragment = null;
	/**
	 * Completed fragments, oldest first; totalDuration is the sum of their durations.
	 */
	private List<FragmentHolder> fragmentHolders = new ArrayList<FragmentHolder>();
	private long totalDuration = 0;
	
	/**
	 * Ended fragments waiting for their header item, keyed by fragment start time.
	 */
	private Map<Long, FragmentHolder> pendingFragments = new HashMap<Long, FragmentHolder>();
	
	private int counter = 0;
	
	public SmoothStreamingRepeaterList(Object lock, int maxItems)
	{
		this.lock = lock;
		this.maxItems = maxItems;
	}

	/**
	 * Returns -1 when the log is empty.
	 */
	public long getRepeaterLastSeqence()
	{
		long lastSequence = -1;
		
		synchronized(this.lock)
		{
			int size = this.repeaterItems.size();
			if (size > 0)
			{
				SmoothStreamingRepeaterHolder holder = this.repeaterItems.get(size-1);
				lastSequence = holder.getSequence();
			}
		}
		
		return lastSequence;
	}
	
	/**
	 * Appends items from the given sequence onward to itemsList; a negative sequence copies the
	 * whole log.
	 */
	public void getRepeaterItems(List<SmoothStreamingRepeaterHolder> itemsList, long sequence)
	{
		synchronized(this.lock)
		{
			if (sequence < 0)
			{
				itemsList.addAll(this.repeaterItems);
			}
			else
			{
				int size = this.repeaterItems.size();
				if (size > 0)
				{
					SmoothStreamingRepeaterHolder startHolder = this.repeaterItems.get(0);
					
					// Because sequences are consecutive from the first kept item, the offset is
					// the index. For example, with the first item at 100, a request for 103 starts
					// at index 3. A sequence older than the first item gives a negative index and
					// adds nothing.
					int startIndex = (int)(sequence - startHolder.getSequence());
					
					if (startIndex >= 0)
					{
						for(int i=startIndex;i<size;i++)
						{
							SmoothStreamingRepeaterHolder holder = this.repeaterItems.get(i);
							itemsList.add(holder);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Does nothing until there are more completed fragments than maxFragments. It then removes at
	 * most the excess, oldest first, plus the log items up to the last removed fragment's end
	 * item.
	 */
	public void trim(int maxFragments, int maxTimeInSeconds, long lastSequenceToTrim)
	{
		synchronized(this.lock)
		{
			if (this.fragmentHolders.size() > maxFragments)
			{
				FragmentHolder lastFragment = this.fragmentHolders.get(this.fragmentHolders.size()-1);
				long lastFragmentTime = lastFragment.endTime;
				
				long maxTime = (maxTimeInSeconds * 3)/2;
				
				int maxRemove = ((this.fragmentHolders.size()) - maxFragments);
				long trimSequence = -1;
				
				// drop the oldest fragments while the remaining duration stays above the limit
				for(int i=0;i<maxRemove;i++)
				{
					FragmentHolder holder = this.fragmentHolders.get(0);
					
					long newDuration = this.totalDuration - holder.duration;
					// For example, with maxTimeInSeconds 10 the limit is 100000. If the total is
					// 250000 and each old fragment lasts 50000, two removals leave 150000, and a
					// third would stop at exactly 100000.
					if (newDuration <= (maxTimeInSeconds * 10000))
						break;
					
					this.totalDuration -= holder.duration;
					this.fragmentHolders.remove(0);
					trimSequence = Math.max(trimSequence, holder.endSequence);
				}
				
				// remove repeater items up to and including the last trimmed sequence
				if (trimSequence >= 0)
				{
					// The first item newer than the trimmed sequence has already been removed, so
					// it is put back at the front.
					int idx = 0;
					do
					{
						SmoothStreamingRepeaterHolder repeaterHolder = this.repeaterItems.remove(0);
						idx++;
						
						if (repeaterHolder.getSequence() > trimSequence)
						{
							this.repeaterItems.add(0, repeaterHolder);
							idx--;
							break;
						}
						
					} while(true);
				}
			}
		}
	}
	
	public void addRepeaterItem(SmoothStreamingRepeaterHolder holder)
	{
		synchronized(this.lock)
		{
			// remove items after clear fragment cmd
			int repeaterType = holder.getRepeaterType();
			// A clear drops all log items and fragment state, and the clear item then becomes the
			// first entry of the new log.
			if (repeaterType == SmoothStreamingRepeaterHolder.REPEATER_CLEARFRAGMENT)
			{
				// reset all fragment state
				this.repeaterItems.clear();
				this.fragmentHolders.clear();
				this.totalDuration = 0;
				this.currentFragment = null;
				this.pendingFragments.clear();
			}
			
			// set sequence and add to repeaterItems
			holder.setSequence(this.nextSequence);
			this.nextSequence++;
			this.repeaterItems.add(holder);
			
			long itemTime = holder.getStartTime();
			switch(repeaterType)
			{
			case SmoothStreamingRepeaterHolder.REPEATER_STARTFRAGMENT:
				
				if (this.currentFragment != null)
					WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(FileChunk.toString(783 / 246, "")+itemTime);
				
				this.currentFragment = new FragmentHolder();
				this.currentFragment.startTime = itemTime;
				this.currentFragment.lastTime = itemTime;
				// The start item's own sequence, as nextSequence was already advanced.
				this.currentFragment.startSequence = this.nextSequence-1;

				break;
			case SmoothStreamingRepeaterHolder.REPEATER_ENDFRAGMENT:

				if (this.currentFragment == null)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(Base64.equals("", 172 / 38)+itemTime);
					break;
				}
				else if (this.currentFragment.startTime != itemTime)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(FileChunk.toString(59 * 23, "")+this.currentFragment.startTime+""+itemTime);
				}
				
				long startTime = holder.getStartTime();
				// The fragment's duration grows by the gap from the last packet, clamped at zero,
				// plus the end item's end time minus its start time.
				if (this.currentFragment.lastTime >= 0)
				{
					// time interval
					long interval = startTime - this.currentFragment.lastTime;
					if (interval < 0)
						interval = 0;
					this.currentFragment.duration += interval;
					
					interval = holder.getEndTime() - startTime;
					if (interval < 0)
						interval = 0;
					this.currentFragment.duration += interval;
				}
				
				if (this.currentFragment.duration < 0)
					this.currentFragment.duration = 0;

				this.currentFragment.endTime = holder.getEndTime();
				this.currentFragment.endSequence = this.nextSequence-1;
				// The fragment stays pending, and out of totalDuration and trim, until a header
				// item with the same start time arrives.
				this.pendingFragments.put(new Long(this.currentFragment.startTime), this.currentFragment);
				this.currentFragment = null;

				break;
			case SmoothStreamingRepeaterHolder.REPEATER_ADDFRAGMENTMEDIAPACKET:
				
				if (this.currentFragment == null)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(Base64.equals("", 21 * 35)+itemTime);
					break;
				}
				else if (this.currentFragment.startTime != itemTime)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(FileChunk.toString(1036 / 156, "")+this.currentFragment.startTime+""+itemTime);
					
				}
				
				startTime = holder.getStartTime();
				// Duration is the sum of gaps between successive packet start times. For example,
				// a start at 1000 and packets at 1000, 1400 and 1800 give 0 + 400 + 400 = 800.
				if (this.currentFragment.lastTime >= 0)
				{
					// time interval
					long interval = startTime - this.currentFragment.lastTime;
					if (interval < 0)
						interval = 0;
					this.currentFragment.duration += interval;
				}
				
				this.currentFragment.lastTime = startTime;
				
				break;
			case SmoothStreamingRepeaterHolder.REPEATER_SETFRAGMENTHEADER:
				// This only promotes a fragment already ended; a header that arrives before its
				// end item finds nothing here.
				FragmentHolder fragmentHolder = this.pendingFragments.remove(new Long(itemTime));
				if (fragmentHolder != null)
				{
					this.fragmentHolders.add(fragmentHolder);
					this.totalDuration += fragmentHolder.duration;
				}				
				break;
			}
		}
	}
	
	/**
	 * One fragment's timing and the sequences of its start and end log items; -1 means the value
	 * is not yet known.
	 */
	class FragmentHolder
	{
		long startTime = -1;
		long lastTime = -1;
		long endTime = -1;
		long duration = 0;
		long startSequence = -1;
		long endSequence = -1;
	}
}
