package com.lanteza.wms.transcoder.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

/**
 * Puts each destination's audio, video and data packets back in timecode order before they are
 * published: a packet is let go once the destination has a packet sortBufferSize ms newer, or once it
 * has waited sortBufferSize ms (flush, every sortFlushInterval ms); packets of equal timecode keep
 * their order.
 */
public class TranscoderPacketSorterSession
{
	private int sortBufferSize = 750;
	private Map<String, LinkedList<TranscoderPacketSorterHolder>> queues = new LinkedHashMap<String, LinkedList<TranscoderPacketSorterHolder>>();
	private Map<String, Long> newestTimecodes = new LinkedHashMap<String, Long>();
	private Object lock = new Object();

	public TranscoderPacketSorterSession(int sortBufferSize)
	{
		this.sortBufferSize = sortBufferSize;
	}

	public void addAudioPacket(String destinationName, TranscoderPacketSorterHolder sorterHolder)
	{
		addPacket(destinationName, sorterHolder);
	}

	public void addVideoPacket(String destinationName, TranscoderPacketSorterHolder sorterHolder)
	{
		addPacket(destinationName, sorterHolder);
	}

	public void addDataPacket(String destinationName, TranscoderPacketSorterHolder sorterHolder)
	{
		addPacket(destinationName, sorterHolder);
	}

	private void addPacket(String destinationName, TranscoderPacketSorterHolder sorterHolder)
	{
		List<TranscoderPacketSorterHolder> ready = new ArrayList<TranscoderPacketSorterHolder>();
		synchronized(lock)
		{
			LinkedList<TranscoderPacketSorterHolder> queue = queues.get(destinationName);
			if (queue == null)
			{
				queue = new LinkedList<TranscoderPacketSorterHolder>();
				queues.put(destinationName, queue);
			}

			// Walks back from the tail, so a packet already in order costs one step.
			ListIterator<TranscoderPacketSorterHolder> iter = queue.listIterator(queue.size());
			while (iter.hasPrevious())
			{
				if (iter.previous().packetTimecode <= sorterHolder.packetTimecode)
				{
					// Steps forward past the last packet with an equal or lower timecode, so ties
					// keep their arrival order. If no packet is lower, the iterator sits at the
					// head and the packet goes first.
					iter.next();
					break;
				}
			}
			iter.add(sorterHolder);

			Long newest = newestTimecodes.get(destinationName);
			// The newest timecode never goes back, even when a late packet comes in.
			long newestTimecode = newest == null ? sorterHolder.packetTimecode : Math.max(newest.longValue(), sorterHolder.packetTimecode);
			newestTimecodes.put(destinationName, new Long(newestTimecode));

			// With sortBufferSize 750 and newest 2000, every packet up to timecode 1250 is let go.
			while (queue.size() > 0 && queue.getFirst().packetTimecode <= newestTimecode-sortBufferSize)
				ready.add(queue.removeFirst());
		}
		// Senders are called outside the lock, so a slow sender does not hold up other threads
		// adding packets.
		send(ready);
	}

	/**
	 * Lets go of the packets that have waited sortBufferSize ms or more.
	 */
	public void flush()
	{
		flush(System.currentTimeMillis()-sortBufferSize);
	}

	/**
	 * Lets go of every packet still held.
	 */
	public void flushAll()
	{
		// Long.MAX_VALUE makes every packet's arrival time qualify.
		flush(Long.MAX_VALUE);
	}

	private void flush(long arrivedBefore)
	{
		List<TranscoderPacketSorterHolder> ready = new ArrayList<TranscoderPacketSorterHolder>();
		synchronized(lock)
		{
			for (LinkedList<TranscoderPacketSorterHolder> queue : queues.values())
			{
				long oldestHeld = Long.MIN_VALUE;
				for (TranscoderPacketSorterHolder holder : queue)
				{
					// The newest timecode among packets that have waited long enough sets the cut.
					// Packets with older timecodes go too, even if they arrived later.
					if (holder.arrivalTime <= arrivedBefore)
						oldestHeld = Math.max(oldestHeld, holder.packetTimecode);
				}
				while (queue.size() > 0 && queue.getFirst().packetTimecode <= oldestHeld)
					ready.add(queue.removeFirst());
			}
		}
		send(ready);
	}

	private void send(List<TranscoderPacketSorterHolder> ready)
	{
		for (TranscoderPacketSorterHolder holder : ready)
			holder.sender.addSorterPacket(holder);
	}

	public int getSortBufferSize()
	{
		return sortBufferSize;
	}
}
