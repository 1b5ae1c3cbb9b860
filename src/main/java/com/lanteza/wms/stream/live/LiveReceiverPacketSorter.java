/*
 * Buffers AMF packets in separate audio, video and data queues. Once packets fall behind a latency
 * window, they are released as one list ordered by absolute timecode. Producers call addPacket or
 * the typed add methods, and a consumer calls getPackets with the current timecode and latency.
 * All queue access goes through a single lock, so adds and a drain never interleave.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class LiveReceiverPacketSorter
{
	private Object lock = new Object();
	private LinkedList<SorterPacket> audioPackets = new LinkedList<SorterPacket>();
	private LinkedList<SorterPacket> videoPackets = new LinkedList<SorterPacket>();
	private LinkedList<SorterPacket> dataPackets = new LinkedList<SorterPacket>();

	public LiveReceiverPacketSorter()
	{
	}

	public void addPacket(AMFPacket packet, long timecode)
	{
		// Types 15 and 18 both go to the data queue. Any type other than 8, 9, 15 or 18 is dropped
		// without notice.
		switch (packet.getType())
		{
			case 8:
				this.addAudio(packet, timecode);
				break;
			case 9:
				this.addVideo(packet, timecode);
				break;
			case 15:
			case 18:
				this.addData(packet, timecode);
		}
	}

	public void addAudio(AMFPacket packet, long timecode)
	{
		synchronized (this.lock)
		{
			this.audioPackets.add(new SorterPacket(packet, timecode));
		}
	}

	public void addVideo(AMFPacket packet, long timecode)
	{
		synchronized (this.lock)
		{
			this.videoPackets.add(new SorterPacket(packet, timecode));
		}
	}

	public void addData(AMFPacket packet, long timecode)
	{
		synchronized (this.lock)
		{
			this.dataPackets.add(new SorterPacket(packet, timecode));
		}
	}

	public List<AMFPacket> getPackets(long timecode, int latency)
	{
		List<AMFPacket> packets = new ArrayList<AMFPacket>();
		// This is the cutoff for the timecode stored at add time. For example, timecode 5000 with
		// latency 1000 gives a cutoff of 4000.
		long testTC = timecode - latency;
		int audioSent = 0;
		int videoSent = 0;
		int dataSent = 0;

		synchronized (this.lock)
		{
			int audioSize = this.audioPackets.size();
			int videoSize = this.videoPackets.size();
			int dataSize = this.dataPackets.size();
			boolean audioDone = audioSize > 0 ? this.audioPackets.peek().timecode > testTC : true;
			boolean videoDone = videoSize > 0 ? this.videoPackets.peek().timecode > testTC : true;
			boolean dataDone = dataSize > 0 ? this.dataPackets.peek().timecode > testTC : true;
			// Ordering uses the packet's own absolute timecode, not the stored one. Long.MAX_VALUE
			// stands for an empty queue, so any lower timecode beats it.
			long audioTC = audioSize > 0 ? this.audioPackets.peek().packet.getAbsTimecode() : 9223372036854775807L;
			long videoTC = videoSize > 0 ? this.videoPackets.peek().packet.getAbsTimecode() : 9223372036854775807L;
			long dataTC = dataSize > 0 ? this.dataPackets.peek().packet.getAbsTimecode() : 9223372036854775807L;

			// merge the three queues in timecode order, preferring data, then audio, then video on ties
			while ((audioSize > 0 || videoSize > 0 || dataSize > 0) && (!audioDone || (!videoDone || !dataDone)))
			{
				// The loop runs while any head is within the cutoff, yet each step takes the
				// lowest absolute timecode among all heads, so a head past the cutoff can still go
				// out if it sorts first. Example: audio head at 3900, video head at 4100, cutoff
				// 4000. Audio is taken; if the next audio head is 4050, every queue is past the
				// cutoff and the loop stops.
				if (dataTC <= audioTC && dataTC <= videoTC)
				{
					packets.add((this.dataPackets.remove()).packet);
					--dataSize;
					dataDone = dataSize > 0 ? this.dataPackets.peek().timecode > testTC : true;
					dataTC = dataSize > 0 ? this.dataPackets.peek().packet.getAbsTimecode() : 9223372036854775807L;
					++dataSent;
				} else if (audioTC <= dataTC && audioTC <= videoTC)
				{
					packets.add((this.audioPackets.remove()).packet);
					--audioSize;
					audioDone = audioSize > 0 ? this.audioPackets.peek().timecode > testTC : true;
					audioTC = audioSize > 0 ? this.audioPackets.peek().packet.getAbsTimecode() : 9223372036854775807L;
					++audioSent;
				} else
				{
					packets.add((this.videoPackets.remove()).packet);
					--videoSize;
					videoDone = videoSize > 0 ? this.videoPackets.peek().timecode > testTC : true;
					videoTC = videoSize > 0 ? this.videoPackets.peek().packet.getAbsTimecode() : 9223372036854775807L;
					++videoSent;
				}
			}

			return packets;
		}
	}

	/**
	 * Pairs a packet with the timecode given when it was added; that timecode is the one compared
	 * against the cutoff.
	 */
	class SorterPacket
	{
		AMFPacket packet;
		long timecode;

		public SorterPacket(AMFPacket packet, long timecode)
		{
			this.packet = null;
			this.timecode = -1L;
			this.packet = packet;
			this.timecode = timecode;
		}
	}
}
